package at.brirono.android.r2mail2.crypto;

import at.brirono.org.apache.commons.codec.binary.Hex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EncryptedFile {

    protected final File mFile;
    protected boolean mEncryptFilename = false;
    protected String mOriginalFilename = null;
    protected boolean mRandomFilename = false;
    SecureRandom mSecureRandom = null;

    /**
     * Defaults to a fresh SecureRandom, keeps the real file name and does not use a random file
     * name.
     */
    public EncryptedFile(File f, boolean encryptFilename) {
        this(f, null, encryptFilename, false);
    }

    /**
     * Uses a fresh SecureRandom; encryptFilename and randomFilename may not both be true.
     */
    public EncryptedFile(File f, boolean encryptFilename, boolean randomFilename) {
        this(f, null, encryptFilename, randomFilename);
    }

    /**
     * Requires a non-null file; encryptFilename and randomFilename exclude each other. A null
     * secureRandom is replaced by a new instance.
     */
    public EncryptedFile(File f, SecureRandom secureRandom, boolean encryptFilename, boolean randomFilename) {
        if (f == null) {
            throw new IllegalArgumentException("File may not be null.");
        }
        if (encryptFilename && randomFilename) {
            throw new IllegalArgumentException("You can either encrypt filename or use random filename.");
        }
        if (secureRandom == null) {
            mSecureRandom = new SecureRandom();
        } else {
            mSecureRandom = secureRandom;
        }
        // Name encryption is only turned on when the subclass supports it. canEncryptFilename()
        // runs during this constructor, before subclass fields are initialised, so it must not
        // depend on them.
        mEncryptFilename = encryptFilename && canEncryptFilename();
        // The caller's name is kept even when a random name replaces the file on disk, so it can
        // go into the metadata.
        mOriginalFilename = f.getName();
        if (randomFilename) {
            mRandomFilename = true;
            mFile = getNewRandomFile(f.getParentFile());
        } else {
            mRandomFilename = false;
            mFile = f;
        }

    }

    abstract public boolean canEncryptFilename();

    /**
     * Bits are turned into whole bytes by integer division, e.g. 128 gives 16 bytes; bit counts
     * that are not a multiple of 8 are rounded down.
     */
    protected byte[] getRandomByte(int bits) {
        byte bytes[] = new byte[bits / 8];
        mSecureRandom.nextBytes(bytes);
        return bytes;
    }

    /**
     * @see java.io.File#exists()
     */
    public boolean isPersisted() {
        return mFile.exists();
    }

    /**
     * @return the originalFilename
     */
    public String getOriginalFilename() {
        return mOriginalFilename;
    }

    /**
     * @return the file
     */
    public File getEncryptedFile() throws IOException, EncryptedFileException {
        // With random names the generated file is used unchanged. Otherwise only its parent
        // directory is kept and the name comes from the subclass.
        if (mRandomFilename) {
            return mFile;
        } else {
            return new File(mFile.getParentFile().getCanonicalPath(), getEncryptedFilename());
        }
    }

    public String getEncryptedFilePath() throws IOException, EncryptedFileException {
        if (mRandomFilename) {
            return mFile.getCanonicalPath();
        } else {
            return (mFile.getParentFile().getCanonicalPath() + File.separator + getEncryptedFilename());
        }
    }

    public abstract String getEncryptedFilename() throws EncryptedFileException;

    public abstract String getDecryptedFilename() throws EncryptedFileException;

    /**
     * Tries new names until one does not exist yet. The file is not created here, so the name is
     * not reserved.
     */
    private File getNewRandomFile(File parent) {
        File f = new File(parent, getRandomFileName());
        while (f.exists()) {
            f = new File(parent, getRandomFileName());
        }
        return f;
    }

    private String getRandomFileName() {
        // 128 bits give 16 bytes, which become a 32-character hex name.
        byte rb[] = getRandomByte(128);
        return Hex.encodeHexString(rb);
    }

    /**
     * Create a copy with decrypted content of this file. MetaData will not be
     * copied.
     *
     * @param destFile File to write to
     * @throws EncryptedStreamException On error
     * @throws IOException On error
     */
    public void createDecryptedCopy(File destFile) throws EncryptedStreamException, IOException {
        // getInputStream() checks the digest first, so a tampered file fails before anything is
        // written to destFile.
        InputStream is = getInputStream();
        OutputStream os = new FileOutputStream(destFile);
        byte[] buffer = new byte[2048];
        int bytesRead;
        // Copies until read() returns -1 at end of stream.
        while ((bytesRead = is.read(buffer)) > 0) {
            os.write(buffer, 0, bytesRead);
        }
        os.close();
        is.close();
    }

    /**
     * Create and save an encrypted copy of given File.
     *
     * @param f File that will be encrypted
     * @throws EncryptedStreamException On error
     * @throws IOException On error
     */
    public void createFromFile(File f) throws EncryptedStreamException, IOException {
        // A null file is ignored; the input stream is closed by createFromStream.
        if (f != null) {
            createFromStream(new FileInputStream(f));
        }
    }

    /**
     * Create and save an encrypted copy of given File.
     *
     * @param ef File that will be encrypted
     * @throws EncryptedStreamException On error
     * @throws IOException On error
     */
    public void createFromFile(EncryptedFile ef) throws EncryptedStreamException, IOException {
        // A null source is ignored. The source's digest is checked before its content is read.
        if (ef != null) {
            createFromStream(ef.getInputStream());
        }
    }

    /**
     * Save an encrypted copy of given InputStream. Stream will be closed afterwards.
     *
     * @param is InputStream that will be encrypted
     * @throws EncryptedStreamException On error
     * @throws IOException On error
     */
    public void createFromStream(InputStream is) throws IOException, EncryptedStreamException {
        createFromStream(is, true);
    }

    /**
     * Save an encrypted copy of given InputStream. The input stream is only closed afterwards if
     * <code>closeStream==true</code>.
     *
     * @param is InputStream that will be encrypted
     * @param closeStream close the input stream afterwards?
     * @throws EncryptedStreamException On error
     * @throws IOException On error
     */
    public void createFromStream(InputStream is, boolean closeStream) throws IOException, EncryptedStreamException {
        // A null stream writes nothing and creates no file.
        if (is != null) {
            OutputStream os = getOutputStream();
            byte[] buffer = new byte[2048];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) > 0) {
                os.write(buffer, 0, bytesRead);
            }
            os.flush();
            // Closing the encrypting stream finishes the cipher and writes its final block, so the
            // output is incomplete until this line runs.
            os.close();
            if (closeStream) {
                is.close();
            }
        }
    }

    /**
     * @see File#delete()
     */
    public boolean delete() {
        if (mFile != null) {
            return mFile.delete();
        } else {
            return false;
        }
    }

    /**
     * The JSON must name a class with a public no-argument constructor that extends EncryptedFile.
     * Any other class, or any failure while creating it or parsing, gives null. Invalid JSON or a
     * missing "className" throws IllegalArgumentException.
     */
    public static MetaData parseMetadata(MetaDataEncryptor mde, String metaData) {
        JSONObject json;
        try {
            json = new JSONObject(metaData);
            String className = json.getString("className");

            // instantiate the named class to parse the data
            try {
                // The instance only serves to reach the subclass's parseMetaDataImpl.
                Object o = Class.forName(className).newInstance();
                if (o instanceof EncryptedFile) {
                    return ((EncryptedFile) o).parseMetaDataImpl(mde, json);
                }

                // Don't do anything - we will return null

            } catch (Exception e) {
                // Don't do anything - we will return null
            }
            return null;

        } catch (JSONException je) {
            throw new IllegalArgumentException("MetaData JSON does not contain class info 'className'");
        }
    }

    abstract MetaData parseMetaDataImpl(MetaDataEncryptor mde, JSONObject json) throws EncryptedFileException,
            JSONException;

    /**
     * Same lookup as parseMetadata. The temporary instance builds the real one for f through
     * getInstanceImpl.
     */
    public static EncryptedFile getInstance(File f, MetaDataEncryptor mde, String metaData) {
        JSONObject json;
        try {
            json = new JSONObject(metaData);
            String className = json.getString("className");

            // instantiate the named class to create the instance
            try {
                Object o = Class.forName(className).newInstance();

                if (o instanceof EncryptedFile) {
                    return ((EncryptedFile) o).getInstanceImpl(f, mde, json);
                }
                // else return null
            } catch (Exception e) {
                // Don't do anything - we will return null
            }
            return null;

        } catch (JSONException je) {
            throw new IllegalArgumentException("MetaData JSON does not contain class info 'className'");
        }
    }

    abstract EncryptedFile getInstanceImpl(File f, MetaDataEncryptor mde, JSONObject json)
            throws EncryptedFileException, MetaDataEncryptorException;

    abstract EncryptedStream getEncryptedStream();

    public String getMetaDataString(MetaDataEncryptor mde, boolean pretty) throws JSONException,
            MetaDataEncryptorException {
        return getMetaData(mde).generate(pretty);
    }

    public OutputStream getOutputStream() throws IOException, EncryptedStreamException {
        // Writes to the name given by getEncryptedFile(), which may differ from mFile when names
        // are encrypted.
        OutputStream os = new FileOutputStream(getEncryptedFile());
        EncryptedStream eStream = getEncryptedStream();
        if (eStream == null) {
            throw new EncryptedStreamException("Error getting EncryptedStream - stream is null");
        }
        return eStream.getOutputStream(os);
    }

    public InputStream getInputStream() throws IOException, EncryptedStreamException {
        // Reads the whole file once to verify the digest, then opens it again for decryption.
        checkDigest();
        InputStream is = new FileInputStream(mFile);
        EncryptedStream eStream = getEncryptedStream();
        if (eStream == null) {
            throw new EncryptedStreamException("Error getting EncryptedStream - stream is null");
        }
        return eStream.getInputStream(is);
    }

    public void checkDigest() throws IOException, EncryptedStreamException {
        InputStream is = new FileInputStream(mFile);
        EncryptedStream eStream = getEncryptedStream();
        if (eStream == null) {
            throw new EncryptedStreamException("Error getting EncryptedStream - stream is null");
        }
        eStream.checkDigest(is);
    }

    /**
     * Get the default metadata.
     *
     * @param mde MetaDataEncryptor
     * @return MetaData
     * @throws MetaDataEncryptorException On error
     * @throws JSONException On error
     */
    public EncryptedFileMetaData getMetaData(MetaDataEncryptor mde) throws MetaDataEncryptorException, JSONException {
        // File-level fields come first; the stream's fields such as salt and digest are merged
        // into the same object.
        EncryptedFileMetaData metaData = new EncryptedFileMetaData(mde);
        metaData.setEncryptFilename(mEncryptFilename);
        metaData.setFilename(mOriginalFilename);
        if (getEncryptedStream() != null) {
            EncryptedStreamMetaData streamMetaData = getEncryptedStream().getMetaData(mde);
            metaData.combine(streamMetaData);
        }
        return metaData;
    }

    /**
     * Apply the given metadata.
     *
     * @param metaData MetaData
     * @throws EncryptedStreamException On error
     * @throws MetaDataEncryptorException On error
     */
    public void setMetaData(EncryptedFileMetaData metaData) throws EncryptedStreamException,
            MetaDataEncryptorException {
        if (metaData != null) {
            // Restores the original name and flag before passing stream settings on, so later
            // file-name calls use the stored values.
            mOriginalFilename = metaData.getFilename();
            mEncryptFilename = metaData.getEncryptFilename();
            if (getEncryptedStream() != null) {
                getEncryptedStream().setMetaData(metaData);
            }
        }
    }
}
