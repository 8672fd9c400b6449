/*
 * Keeps mail messages in append-only mbox-style store files, each message following two newlines
 * and starting on a marker line made of PREFIX and its local id, with "enc" in front when the body
 * is encrypted. store appends a message and returns its [start, end] byte offsets. retrieve and
 * getInputStream reopen the file at those offsets, and move copies a message to another store and
 * overwrites the old range with filler. reorganize rewrites a store, keeping only the messages the
 * message database still lists and updating their offsets in the messages table. export and
 * restore convert each message key between the RSA-encrypted form and plain Base64, and restore
 * ends by running reorganize. The openFiles list marks file names in use within one instance;
 * store, move and replaceByDummyData refuse a name that is already listed.
 */
package at.brirono.android.r2mail2.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.service.MasterKeyCacheService;
import at.brirono.android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.mail.smime.util.SharedFileInputStream;

/**
 * store and retrieves messages from an mbox format file
 */
public class MBoxFileManager implements Constants {

    private FileLogger log = FileLogger.getInstance();

    /**
     * Marker for a plain message; store writes "enc" directly in front of it, so an encrypted
     * message's marker begins with PREFIX_ENC instead.
     */
    private final String PREFIX = "R2Mail2: ";
    private final String PREFIX_ENC = "encR2Mail2: ";
    Context context;

    /**
     * File names currently being written by this instance; entries are added before a write and
     * removed in finally blocks so a failure does not leave the name listed.
     */
    private ArrayList<String> openFiles = new ArrayList<String>();

    /**
     * The context supplies the app-private files directory used when R2Mail2.FILE_STORE_PREFIX is
     * empty.
     */
    public MBoxFileManager(Context context) {
        this.context = context;
    }

    /**
     * store a mime message
     *
     * @param message
     *            - mime message to store
     * @param localId
     *            - uid to identify the message
     * @param fileName
     *            - storage file to append to
     * @param encrypt
     *            - encrypt content?
     * @return long[] with start (postion of "enc"+uid tag) and end (file size after the message)
     * @throws IOException
     * @throws MessagingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidKeySpecException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws InvalidAlgorithmParameterException
     */
    public synchronized  long[] store(Message message, String localId, String fileName, boolean encrypt)
            throws IOException, MessagingException, NoSuchAlgorithmException,
            InvalidKeyException, InvalidKeySpecException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException,
            InvalidAlgorithmParameterException {

        // openFiles acts as a per-instance write lock by file name. On a collision the other
        // holder's entry is left in place and the call fails.
        if (fileName == null || openFiles.contains(fileName)) {
            throw new IOException("Storage file "+fileName+" locked and not writeable!");
        }

		// Added before the try so that the finally block releases the name whatever exception the
		// write throws.
		openFiles.add(fileName);
        try {

        // The outbox store is written in plain form even when the caller asks for encryption.
        if (fileName.endsWith("R2Mail2.OUTBOX")) {
            encrypt = false;
        }

        long[] retval = new long[2];

        // The stream opens in append mode, so the channel size is the current end of the file and
        // new data goes after every existing message.
        FileOutputStream os = getOutStream(fileName);
        FileChannel channel = os.getChannel();
        os.write("\n\n".getBytes());
        os.flush();


        // The start offset is taken after the two separator newlines are flushed, so it points at
        // the marker line; for a 500-byte file it is 502, and for an empty file it is 2.
        retval[0] = channel.size();


        // "enc" followed by PREFIX forms PREFIX_ENC, the text that getInputStream, reorganize and
        // export test to recognise an encrypted message.
        if (encrypt) {
            os.write("enc".getBytes());
        }
        os.write(PREFIX.getBytes());
        os.write(localId.getBytes());

        byte[] secretBytes = new byte[0];
        if (encrypt) {
            // Each message gets its own newly generated key; only its RSA-encrypted Base64 form is
            // written to the file.
            secretBytes = Util.generateNewAES();

            // write the RSA encrypted symmetric key
            String encryptedSymmetricKey = Util.rsaEncrypt(Base64.encodeBase64(secretBytes), R2Mail2.RSA_PUB_KEY);

            // The encrypted key sits on the line after the marker, where getInputStream, export
            // and restore read it back.
            os.write(("\n" + encryptedSymmetricKey).getBytes());
        }

        os.write("\n".getBytes());
        os.flush();

        // The body is written as Base64 of the ciphertext, and closing the cipher stream also
        // closes the Base64 stream and the file stream beneath it.
        if (encrypt && secretBytes.length > 0) {
           CipherOutputStream cos = Util.getCipherOutputStream(new Base64OutputStream(os, 0), secretBytes);
           message.writeTo(cos);
           cos.flush();
           cos.close();
        } else {
            // The plain body gets a trailing newline before the stream is closed.
            message.writeTo(os);
            os.write("\n".getBytes());
            os.flush();
            os.close();
        }
        // The first stream is closed by now, so a fresh append stream is opened only to read the
        // file size, which becomes the end offset.
        FileOutputStream os2 = getOutStream(fileName);
        FileChannel channel2 = os2.getChannel();
        retval[1] = channel2.size();
        os2.close();
        channel2.close();

        return retval;
        } finally {
            openFiles.remove(fileName);
        }

    }

    /**
     *
     * @param skip - start position of the message in the store file
     * @param len - end position of the message in the store file
     * @return
     * @throws IOException
     * @throws InvalidAlgorithmParameterException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     * @throws InvalidKeySpecException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws MessagingException
     */
    public MimeMessage retrieve(String uid, long skip, long len, String fileName) throws IOException, MessagingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        if (fileName == null) {
            return null;
        }
        // An empty property set is enough because the session is used only to parse the message;
        // the stream passed in already starts after the marker line.
        Properties props = new Properties();
        Session sess = Session.getInstance(props);
        // TODO: aktuell wird die uid nicht mit uid aus mailinfo verglichen
        return new MimeMessage(sess, getInputStream(uid, skip, len, fileName));
    }

    /**
     * The source message is parsed first and then written to the destination, possibly switching
     * between plain and encrypted form according to encrypt. Only after that is its old range
     * overwritten. Both this method and store are synchronized on the instance, and the nested
     * store call re-enters the same lock. Null or identical file names return null without
     * touching either file.
     */
    public synchronized long[]  move(String uid, long start, long size, String srcFileName, String dstFileName, boolean encrypt) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, IOException, MessagingException {
        if (srcFileName == null || dstFileName == null || srcFileName.equals(dstFileName)) {
            return null;
        }
        // Message to move
        MimeMessage msg = retrieve(uid, start, size, srcFileName);
        // The destination lock is checked only after the message has been read; store checks it
        // again itself.
        if (openFiles.contains(dstFileName)) {
            throw new IOException("Destination file "+dstFileName+" locked and not writeable!");
        }

        // The returned offsets describe the copy in the destination file, not the original
        // position.
        long[] pos = store(msg, uid, dstFileName, encrypt);
        // delete from old file
        File f = getFile(srcFileName);
        // getFile returns null for names not starting with "_", so such a source is left untouched
        // while the new offsets are still returned.
        if (f != null) {
			openFiles.add(srcFileName);
            try {
            // Mode "rws" makes each write reach the storage device, along with the file metadata,
            // before the call returns.
            RandomAccessFile af = new RandomAccessFile(f, "rws");




            // go to start position of message
            af.seek(start);
            int crlfLen = "\n".getBytes().length;
            byte[] f_bytes = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA\n".getBytes();
            int maxBufLen =  f_bytes.length;
            // The filler goes in whole lines and then single bytes, stopping two bytes before the
            // end offset; the newline is written there and the final byte keeps its value. With
            // start 100 and end 120, a whole filler line does not fit, so "A" fills 100 to 117,
            // the newline lands at 118, and byte 119 is unchanged.
            while (af.getFilePointer() + maxBufLen < size - crlfLen) {
                af.write(f_bytes);
            }
            int letzterA = "A".getBytes().length;


            // fill the remaining bytes with single A
           while (af.getFilePointer() + letzterA < size - crlfLen) {
               af.writeBytes("A");
           }
            // The closing newline lets reorganize read the filler as a line on its own.
            af.writeBytes("\n");
            af.close();
            } finally {
			openFiles.remove(srcFileName);
            }
            return pos;
        }
        return pos;
    }

    /**
     *
     * get inputStream for storage file allows to read from different positions
     *
     * @param uid 
     * @param skip start position of the message in the store file
     * @param len end position of the message in the store file
     * @param fileName
     * @return
     * @throws IOException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws InvalidAlgorithmParameterException
     */
    public InputStream getInputStream(String uid, long skip, long len, String fileName) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        // Returns a stream of the message body only: the marker line, and for encrypted messages
        // the key block, are consumed first. skip and len are absolute file offsets, as returned
        // by store or reorganize. A missing file name gives null; an inverted range or a file
        // shorter than len is reported as a corrupt store.
        if (fileName == null) {
            return null;
        }
        SharedFileInputStream sfis = getInStream(fileName);

        // msgLen is the byte length of the stored range, so with skip 100 and len 2000100 it is
        // 2000000.
        long msgLen = len - skip;
        // available() on the freshly opened stream is the number of unread bytes, so this catches
        // an end offset beyond the file.
        if (msgLen < 0 || sfis.available() < len) {
            throw new IOException("Cannot retrieve message, store file corrupt!");
        }
        // A SharedInputStream treats -1 as the end of the underlying stream, so a message that
        // ends exactly at the end of the file is opened without an upper bound.
        sfis = (SharedFileInputStream) sfis.newStream(skip, (sfis.available() == len) ? -1 : len);

        StringBuffer prefix = new StringBuffer();
        int c = 0;
        // The marker line is read one byte at a time and each byte becomes a one-character string;
        // reading stops at the first newline or at the end of the range.
        while ((c = sfis.read()) != -1 && c != '\n' ) {
            prefix.append(new String(new byte[] { (byte) c}));
        }

        // TODO: prüfen ob das wirklich an dieser stelle sein sollte!
        if (prefix.toString().startsWith("enc")) {
            StringBuffer encryptedKey = new StringBuffer();
            c = -1;
            int preC = c;
            // Key bytes are collected until the end of the range or a newline that directly
            // follows another newline; the first of those two newlines ends up in encryptedKey,
            // and the second is consumed.
            while (!((c = sfis.read()) == -1 || (c == '\n' && preC == '\n'))) {

                encryptedKey.append(new String(new byte[] {(byte) c}));
                preC = c;
            }

            byte[] symmetricKey;
            // Without a cached master password the RSA private key cannot be used, so decryption
            // is refused instead of attempted.
            if (!MasterKeyCacheService.isMasterPassCached()) {
                throw new IOException("Cannot decrypt message rsa private key is null");
            } else {
                symmetricKey = Base64.decodeBase64(Util.rsaDecrypt(encryptedKey.toString(), MasterKeyCacheService.getMasterPass()));
            }
            // The decrypted key must be exactly 48 bytes; any other length is treated as a damaged
            // key block.
            if (symmetricKey.length != 48) {
                throw new IOException("Cannot get symmetric key from mbox file!");
            }

            // prepare decrypted stream
            Base64InputStream b64is = new Base64InputStream(sfis, 0);
            // The stream stacks file range, then Base64 decoding, then the cipher, so without the
            // size check below decryption happens lazily while the caller reads.
            CipherInputStream cis = Util.getCipherInputStream(b64is, symmetricKey);
            FilterInputStream fis = cis;
            // large messages are decrypted into a temporary file
            if (msgLen > 1000000L) {

               // Ranges over 1000000 bytes are decrypted completely into a temporary file with a
               // random UUID name, and the caller then reads that file instead of the cipher
               // stream.
               File out = Util.getDownloadFile(R2Mail2.TEMP_DIR, UUID.randomUUID().toString());

               BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(out), 4096);

               // fill the decrypted data to a file
                BufferedInputStream bis = new BufferedInputStream(fis, 4096);

                // The copy goes one byte at a time through 4096-byte buffers on both sides;
                // closing the streams afterwards flushes the output and releases the source file.
                int si = 0;
                while ((si = bis.read()) != -1) {
                    os.write(si);
                }
                os.close();
                bis.close();
                cis.close();
                // return an inputstream for the tmp file
               fis = new SharedFileInputStream(out);

            }
            // This is either the live cipher stream or the temporary file stream, depending on the
            // size check above.
            return fis;
        } else {
            // return raw data stream
            return sfis;
        }

    }

    /**
     * make a new store file with only the emails which locations vere stored in
     * the database
     *
     * @param fileName
     *            the affected file
     * @throws IOException
     *             if writing is failed or reading failed
     */
    public void reorganize(String fileName) throws IOException {
        log.i("starting reorganization for "+fileName);
        File oldFile;

        File newFile;
        Context ctx = context;
        // The store directory is the app files directory unless FILE_STORE_PREFIX is set; the
        // original and the ".tmp" copy always sit side by side.
        if (R2Mail2.FILE_STORE_PREFIX.length() == 0) {
            File dir = ctx.getFilesDir();
            oldFile = new File(dir, fileName);
            newFile = new File(dir, fileName + ".tmp");

        } else {
            oldFile = new File(R2Mail2.FILE_STORE_PREFIX + fileName);
            newFile = new File(R2Mail2.FILE_STORE_PREFIX + fileName + ".tmp");
        }

        // A missing store ends the call with FileNotFoundException before the name is added to
        // openFiles.
        if (!oldFile.exists()) {
			openFiles.remove(fileName);
            throw new FileNotFoundException("Error file " + fileName + " does not exist");
        }
		openFiles.add(fileName);

        // The old content moves to the ".tmp" name and a new file is built under the original
        // name; if the rename fails, the method logs completion without changing anything.
        if (oldFile.renameTo(newFile)) {

            MessageDatabase mdb = R2Mail2.getMsgDb(ctx);
            SQLiteDatabase db = mdb.getDb();

            SQLiteException sqlError = null;
            boolean rewritten = false;
            // getLocalUIDs lists the ids that the database assigns to this file, and only messages
            // whose marker carries one of these ids are copied.
            ArrayList<String> localUids = new ArrayList<String>();

            // <localId, [start position, end position] in the rewritten file>
            HashMap<String, long[]> retainedUids = new HashMap<String, long[]>();

            FileInputStream readingFile = null;
            FileOutputStream  writingFile = null;
            BufferedReader bufferedReader = null;
            InputStreamReader inputStreamReader = null;

            try {
                readingFile = new FileInputStream(newFile);
                writingFile = new FileOutputStream(oldFile);
                inputStreamReader =  new InputStreamReader(readingFile);
                bufferedReader = new BufferedReader(inputStreamReader);


                localUids = mdb.getLocalUIDs(fileName, true);
                String currLocalUid = null;
                long[] boundaries = null;

                // The two leading newlines match the separator store writes, so the first copied
                // message also starts at offset 2.
                writingFile.write("\n\n".getBytes());
                // Starting as true lets a filler line at the very top of the file count as
                // following a blank line.
                boolean prevBlank = true;

                while (true) {
                    // readLine also ends a line at "\r" or "\r\n", and each line is written back
                    // with "\n" alone, so offsets come from the new file's size, not the old ones.
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        // At end of input the message still being copied is closed, taking its end
                        // offset from the current output size.
                        if (currLocalUid != null && localUids.contains(currLocalUid)) {
                            writingFile.flush();
                            boundaries[1] = writingFile.getChannel().size();
                            retainedUids.put(currLocalUid, boundaries);
                        }
                        break;
                    }
                    boolean afterBlank = prevBlank;
                    prevBlank = line.isEmpty();
                    // A new marker ends the previous retained message before deciding whether the
                    // new one is kept.
                    if (line.startsWith(PREFIX_ENC)) {
                        if (currLocalUid != null) {
                            writingFile.flush();
                            boundaries[1] = writingFile.getChannel().size();
                            retainedUids.put(currLocalUid, boundaries);
                        }
                        // The id is the rest of the marker line with surrounding whitespace
                        // trimmed.
                        currLocalUid = line.substring(PREFIX_ENC.length()).trim();
                        log.d("found local uid "+currLocalUid);
                        boundaries = new long[2];
                        if (localUids.contains(currLocalUid)) {
                            writingFile.flush();
                            // The start offset is the output size right before the marker line is
                            // written, the same position store reports.
                            boundaries[0] = writingFile.getChannel().size();
                            writingFile.write(line.getBytes());
                            writingFile.write("\n".getBytes());
                        } else {
                            log.d("local uid "+currLocalUid+" not in database - skipped");
                            // Clearing the id makes the loop drop every following line until the
                            // next marker or filler.
                            currLocalUid = null;
                        }

                    } else if (line.startsWith(PREFIX)) {
                        // Same bookkeeping as the encrypted branch; only the marker prefix
                        // differs.
                        if (currLocalUid != null) {
                            writingFile.flush();
                            boundaries[1] = writingFile.getChannel().size();
                            retainedUids.put(currLocalUid, boundaries);
                        }
                        currLocalUid = line.substring(PREFIX.length()).trim();
                        log.d("found local uid "+currLocalUid);
                        boundaries = new long[2];

                        if (localUids.contains(currLocalUid)) {
                            writingFile.flush();
                            boundaries[0] = writingFile.getChannel().size();
                            writingFile.write(line.getBytes());
                            writingFile.write("\n".getBytes());
                        } else {
                            log.d("local uid "+currLocalUid+" not in database - skipped");
                            currLocalUid = null;
                        }

                    } else if (afterBlank && line.equals("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA")) {
                        // the filler that move() writes over a moved-out message, from just after
                        // its blank separator line, ends the current one
                        if (currLocalUid != null) {
                            writingFile.flush();
                            boundaries[1] = writingFile.getChannel().size();
                            retainedUids.put(currLocalUid, boundaries);
                        }
                        currLocalUid = null;
                    } else if (currLocalUid != null){
                        writingFile.write(line.getBytes());
                        writingFile.write("\n".getBytes());
                    } else {
                        continue;
                    }
                }

                // Set only when the whole file was read and written without an exception, which
                // decides below whether the ".tmp" copy is deleted or restored.
                rewritten = true;

                // update database
                Set<String> keys = retainedUids.keySet();
                // Each retained message is marked as loaded with its new offsets and then removed
                // from localUids, so the loop after this one sees only ids that had no marker in
                // the file.
                for (String k : keys) {
                    log.d("updating database entry for " + k + " - setting start: "+retainedUids.get(k)[0]+" end: "+retainedUids.get(k)[1]);
                    ContentValues cv = new ContentValues();
                    // The column name is written exactly as the messages table spells it.
                    cv.put("m_lodaed", true);
                    cv.put("m_store_start", retainedUids.get(k)[0]);
                    cv.put("m_store_end", retainedUids.get(k)[1]);
                    db.update("messages", cv, "m_local_uid= ?", new String[] { k });

                    localUids.remove(k);
                }
                // Ids that the database linked to this file but whose message was not found get
                // loaded, start and end set to null.
                for (String uid : localUids) {
                    log.d("updating database entry for " + uid + " - setting not downloaded");
                    ContentValues cv = new ContentValues();
                    cv.putNull("m_lodaed");
                    cv.putNull("m_store_start");
                    cv.putNull("m_store_end");

                    db.update("messages", cv, "m_local_uid= ?", new String[] { uid });
                }

            } catch (SQLiteException sqle) {
                // A database error is held until cleanup has run, and is then rethrown as an
                // IOException.
                sqlError = sqle;

            }finally {

                // The message database is closed before the streams, whether or not the update
                // succeeded.
                R2Mail2.closeMsgDb(ctx);

                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (readingFile != null) {
                    readingFile.close();
                }
                if (writingFile != null) {
                    writingFile.close();
                }
                // Once the rewrite completed, the .tmp copy is deleted even when the database update
                // fails; rows that were not updated keep their old offsets. Otherwise the original
                // is moved back.
                if (rewritten) {
                    newFile.delete();
                } else {
                    oldFile.delete();
                    newFile.renameTo(oldFile);
                }
				openFiles.remove(fileName);

            }
            if (sqlError != null) {
                throw new IOException("Error opening Database: " + sqlError.getMessage());
            }
        }

        log.i("finished reorganization for "+fileName);
    }

    /**
     * replace all data from offset up to the end position
     * via a random bit pattern
     * @param fileName
     * @param offset
     * @param end
     * @param passes
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void replaceByDummyData(String fileName, int offset, int end, int passes) throws IOException {
         // Overwrites the byte range from offset up to end with random data in each pass; every
         // pass uses the same layout as move, so the byte at end minus 1 is kept and a newline is
         // written just before it.
         if (fileName == null) {
             throw new IOException("Filename may not be null");
         }
         // A name already in openFiles is refused so that overwriting does not collide with a
         // write in progress in this instance.
         if (openFiles.contains(fileName)) {
             throw new IOException("File "+fileName+" is locked and not writeable!");
         }

         // Only names starting with "_" resolve to a file; any other name returns without writing
         // anything.
         File oldFile = getFile(fileName);
         if (oldFile != null) {
			 openFiles.add(fileName);
            // initialise random
            SecureRandom rand = new SecureRandom();

             // repeat for the given number of passes, at least once
            if (passes < 1) {
                // A zero or negative pass count becomes one pass.
                passes = 1;
            }
            for (int i = 0; i < passes; i++) {
                // Each pass reopens the file and seeks back to offset, so every pass covers the
                // same range.
                RandomAccessFile rAFile =  new RandomAccessFile(oldFile, "rws");
                rAFile.seek(offset);
                int crlfLen = "\n".getBytes().length;
                // The 74-byte buffer gets new random content for each chunk.
                byte[] f_bytes = new byte[74];
                int maxBufLen =  f_bytes.length;

                while (rAFile.getFilePointer() + maxBufLen < end - crlfLen) {
                    rand.nextBytes(f_bytes);

                    rAFile.write(f_bytes);
                }
                int letzterA = "A".getBytes().length;
                byte[] f_letzterA = new byte[1];

                // Single random bytes fill the gap that is too small for a whole chunk.
                while (rAFile.getFilePointer() + letzterA < end - crlfLen) {
                    rand.nextBytes(f_letzterA);
                    rAFile.write(f_letzterA);
                }
                rAFile.writeBytes("\n");
                rAFile.close();
           }
			openFiles.remove(fileName);
         }
    }

    /**
     * Copies a store line by line to out, prefixed by two newlines, so the copy can be read back
     * without the device's RSA key. After each encrypted marker, the RSA-encrypted key block is
     * replaced by the Base64 text of the decrypted key followed by a blank line. A key that does
     * not decrypt to exactly 48 bytes aborts the export with an IOException. A missing source file
     * writes nothing and returns normally.
     */
    public void export(OutputStream out, String fileName) throws IOException {
        log.i("starting export for "+fileName);
        File srcFile = null;
        // The file is resolved the same way reorganize does it, not through getFile, so the name
        // is used as given.
        if (R2Mail2.FILE_STORE_PREFIX.length() == 0) {
            File dir = context.getFilesDir();
            srcFile = new File(dir, fileName);
        } else {
            srcFile = new File(R2Mail2.FILE_STORE_PREFIX + fileName);
        }

        try {
            if (srcFile.exists()) {
				openFiles.add(fileName);
                FileInputStream fis = null;
                InputStreamReader isr = null;
                BufferedReader br = null;

                    fis = new FileInputStream(srcFile);
                    isr = new InputStreamReader(fis);
                    br = new BufferedReader(isr);

                    String line = null;

                    // write header
                    out.write("\n\n".getBytes());

                    while ((line = br.readLine()) != null) {
                        // The key block is every line after the marker up to the first empty line
                        // or the end of input, joined without separators.
                        if (line.startsWith(PREFIX_ENC)) {
                            out.write(line.getBytes());
                            out.write("\n".getBytes());
                            line = br.readLine();
                            StringBuilder sb = new StringBuilder();
                            while (line != null && !line.isEmpty()) {
                                sb.append(line);
                                line = br.readLine();
                            }
                            byte[] symmetricKey = new byte[0];
                            try {
                                // A failed decryption is only logged, leaving an empty key, which
                                // the length check below turns into an IOException.
                                symmetricKey = Base64.decodeBase64(Util.rsaDecrypt(sb.toString(), MasterKeyCacheService.getMasterPass()));
                            } catch (Exception e) {
                                log.e("Error decrypting key while export store "+fileName, e.getStackTrace());
                            }

                            if (symmetricKey.length != 48) {
                                throw new IOException("Cannot get symmetric key from mbox file!");
                            } else {
                                // The decrypted key is written as Base64, followed by a blank line
                                // that ends the block the same way restore expects.
                                out.write(Base64.encodeBase64(symmetricKey).getBytes());
                                out.write("\n\n".getBytes());
                            }

                        } else {
                            // Lines outside a key block are copied with a "\n" ending, whatever
                            // line ending they had in the source.
                            out.write(line.getBytes());
                            out.write("\n".getBytes());
                        }
                        line = null;
                    }
                }
        } finally {
			openFiles.remove(fileName);
        }
    }

    /**
     * Rebuilds a store from data written by export, encrypting each plain Base64 key again with
     * R2Mail2.RSA_PUB_KEY. Any existing file of that name is deleted first. The result is then
     * passed to reorganize, so its offsets are recomputed and messages the database does not list
     * for this file are dropped.
     */
    public void restore(InputStream is, String fileName) throws IOException {
        log.i("starting restore for "+fileName);
        File dstFile = null;
        if (R2Mail2.FILE_STORE_PREFIX.length() == 0) {
            File dir = context.getFilesDir();
            dstFile = new File(dir, fileName);
        } else {
            dstFile = new File(R2Mail2.FILE_STORE_PREFIX + fileName);
        }

        if (dstFile.exists()) {
            // TODO: ask user if she  really wants to overwrite the old file and re-download the mails
            //       create new file name
            log.i("file already exists - deleting old file");
            dstFile.delete();
        }

        try {

            openFiles.add(fileName);
            // The new file is created in the store directory resolved above, not through
            // getOutStream.
            FileOutputStream fos = new FileOutputStream(dstFile);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line = null;

            while ((line = br.readLine()) != null) {
                // As in export, the key block runs up to the first empty line and its lines are
                // joined into one Base64 string.
                if (line.startsWith(PREFIX_ENC)) {
                    fos.write(line.getBytes());
                    fos.write("\n".getBytes());
                    line = br.readLine();

                    StringBuilder sb = new StringBuilder();
                    while (line != null && !line.isEmpty()) {
                        sb.append(line);
                        line = br.readLine();
                    }
                    byte[] decodedEncryptKey = new byte[0];
                    try {
                        // A decoding failure leaves an empty key, which the length check then
                        // rejects with an IOException.
                        decodedEncryptKey = Base64.decodeBase64(sb.toString());
                    } catch (Exception e) {
                        log.e("Error decrypting key while export store "+fileName, e.getStackTrace());
                    }

                    // The key must decode to exactly 48 bytes, the same length getInputStream
                    // accepts.
                    if (decodedEncryptKey.length != 48) {
                        throw new IOException("Cannot get symmetric key from mbox file!");
                    } else {
                        // The key is encrypted again the same way store does it, followed by a
                        // blank line that ends the key block.
                        String encryptedSymmetricKey = Util.rsaEncrypt(Base64.encodeBase64(decodedEncryptKey), R2Mail2.RSA_PUB_KEY);
                        fos.write(encryptedSymmetricKey.getBytes());
                        fos.write("\n\n".getBytes());
                    }

                } else {
                    fos.write(line.getBytes());
                    fos.write("\n".getBytes());
                }
                line = null;
            }
        } catch (NoSuchAlgorithmException e) {
            log.e("error encrypting symmetric key: "+e.getMessage(), e.getStackTrace());
            throw new IOException("Error encrypting symmetric key: " + e.getMessage(), e);
        } catch (InvalidKeyException e) {
            log.e("error encrypting symmetric key: "+e.getMessage(), e.getStackTrace());
            throw new IOException("Error encrypting symmetric key: " + e.getMessage(), e);
        } catch (NoSuchPaddingException e) {
            log.e("error encrypting symmetric key: "+e.getMessage(), e.getStackTrace());
            throw new IOException("Error encrypting symmetric key: " + e.getMessage(), e);
        } catch (BadPaddingException e) {
            log.e("error encrypting symmetric key: "+e.getMessage(), e.getStackTrace());
            throw new IOException("Error encrypting symmetric key: " + e.getMessage(), e);
        } catch (InvalidKeySpecException e) {
            log.e("error encrypting symmetric key: "+e.getMessage(), e.getStackTrace());
            throw new IOException("Error encrypting symmetric key: " + e.getMessage(), e);
        } catch (IllegalBlockSizeException e) {
            log.e("error encrypting symmetric key: "+e.getMessage(), e.getStackTrace());
            throw new IOException("Error encrypting symmetric key: " + e.getMessage(), e);
        } finally {
			openFiles.remove(fileName);
        }

        // Reorganizing gives the database offsets that match the restored file; it runs only if
        // the copy above finished without an exception.
        reorganize(fileName);
    }

    /**
     * create new SharedFileInputStream
     *
     * @param fileName
     *            Filename to read from - if fileName starts with "/" -
     *            it is read from the sd card
     * @return new input stream to read from
     * @throws FileNotFoundException
     */
    private SharedFileInputStream getInStream(String fileName) throws IOException {
        // Names starting with "_" live in the store directory; an absolute path is cleaned but
        // stays absolute, and any other name is cleaned and opened in the app files directory.
        if (fileName.startsWith("_")) {
            if (R2Mail2.FILE_STORE_PREFIX.length() == 0) {
                return new SharedFileInputStream(context.getFileStreamPath(fileName));
            } else {
                return new SharedFileInputStream(R2Mail2.FILE_STORE_PREFIX + fileName);

            }
        } else if (fileName.startsWith("/")) {
            return new SharedFileInputStream(clearFilename(fileName));
        } else {
            return new SharedFileInputStream(context.getFileStreamPath(clearFilename(fileName)));
        }

    }

    /**
     * get output stream to storage file
     *
     * @param fileName
     *            Filename to store to - if fileName starts with "/" -
     *            it will be stored in sd card
     * @return new output stream to write to
     * @throws FileNotFoundException
     */
    private FileOutputStream getOutStream(String fileName) throws FileNotFoundException {
        // Every branch opens the file for appending, which store relies on to take offsets from
        // the file's end; the branches resolve names exactly as getInStream does.
        if (fileName.startsWith("_")) {

            if (R2Mail2.FILE_STORE_PREFIX.length() == 0) {
                return this.context.openFileOutput(fileName, Context.MODE_APPEND);
            } else {
                return new FileOutputStream(R2Mail2.FILE_STORE_PREFIX + fileName, true);
            }
        } else if (fileName.startsWith("/")) {
            return new FileOutputStream(clearFilename(fileName), true);
        } else {
            return this.context.openFileOutput(clearFilename(fileName), Context.MODE_APPEND);
        }

    }

    /**
     * Only "_" names resolve to a File here; for any other name this returns null, and callers
     * skip their in-place writes.
     */
    private File getFile(String fileName) {
        if (fileName.startsWith("_")) {

            if (R2Mail2.FILE_STORE_PREFIX.length() == 0) {
                File dir = this.context.getFilesDir();
                return new File(dir, fileName);
            } else {
                return new File(R2Mail2.FILE_STORE_PREFIX + fileName);
            }
        } else {
            return null;
        }
    }

    /**
     *
     * clear the String for file-Name restrictions metacharacter to divide
     * directories are replaced by "_"
     *
     * @param toClear
     * @return the cleared String
     */
    private String clearFilename(String toClear) {
        // An absolute name is expected to start with SD_DATA_DIR and a slash, which are stripped
        // before cleaning and restored afterwards; for example, SD_DATA_DIR plus "/a/b,c" becomes
        // SD_DATA_DIR plus "/a_b_c", and a relative "inbox/x;y" becomes "inbox_x_y".
        boolean abs = toClear.startsWith("/");
        if (abs) {
            toClear = toClear.substring((SD_DATA_DIR).length() + 1);
        }
        // TODO: reihenfolge anschauen
        toClear = toClear.replace("/", "_");
        toClear = toClear.replace(",", "_");
        toClear = toClear.replace(";", "_");
        if (abs) {
            // The directory part is added back only after the replacements, so its own slashes are
            // kept.
            toClear = SD_DATA_DIR + "/" + toClear;
        }
        return toClear;
    }


}
