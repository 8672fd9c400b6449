package at.brirono.android.r2mail2.crypto;

import at.brirono.org.apache.commons.codec.binary.Hex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Represents / handles a password encrypted file
 */
public class AESPasswordEncryptedFile extends AESEncryptedFile {

    private static final String DEFAULT_PASSWORD_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA512";
    private static final int DEFAULT_ITERATIONS_COUNT = 20000;
    //Password derivation key-length (bits) when none is provided
    private static final int DEFAULT_AES_LENGTH = 256;
    private static final String DEFAULT_CHARSET = "UTF-8";

    private final String mKeyDerivationAlgorithm;
    private final int mKeyDerivationIterations;

    private static final byte[] NEWLINE = "\r\n".getBytes();

    /**
     * Use this method to initialize an AESPasswordEncryptedFile
     *
     * @param pFile  the file
     * @param pPass the file's password
     * @param pSalt the file's salt
     * @throws InvalidKeySpecException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     */
    public AESPasswordEncryptedFile(File pFile, String pPass, String pSalt) throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException {
        this(pFile, pPass, pSalt, DEFAULT_PASSWORD_DERIVATION_ALGORITHM, DEFAULT_ITERATIONS_COUNT, DEFAULT_AES_LENGTH,
                null, false, false);
    }

    /**
     * Use this method to initialize an AESPasswordEncryptedFile
     *
     * @param pFile                the file
     * @param pPass               the file's password
     * @param pSalt               the file's salt
     * @param pDerivationAlgorithm the derivation algorithm to be used
     * @param pDerivationIteration the derivation iteration
     * @param pAESLength           length (in bits) of the derived AES Key
     * @param pEncryptedFileName   the name of the encrypted file
     * @param pMustExist           whether the file must already exist
     * @param pOverwrite           whether an existing file may be overwritten
     * @throws InvalidKeySpecException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     */
    public AESPasswordEncryptedFile(File pFile, String pPass, String pSalt, String pDerivationAlgorithm, int pDerivationIteration, int pAESLength, String pEncryptedFileName, boolean pMustExist, boolean pOverwrite) throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException {
        // The superclass needs a key at construction, so a zero-filled array of pAESLength bytes
        // is passed; that is longer than the derived key (256 gives 256 bytes, not 32), and it is
        // replaced by setAESKey before the constructor returns.
        super(pFile, new byte[pAESLength], null, pEncryptedFileName, pMustExist, pOverwrite ); //placeholder key, replaced below

        mKeyDerivationAlgorithm = pDerivationAlgorithm;
        mKeyDerivationIterations = pDerivationIteration;


        // Derivation needs mKeyDerivationAlgorithm and mKeyDerivationIterations, so it must run
        // after both fields are assigned.
        SecretKeySpec psKey = getSecretAESKeyFromPass(pPass,pSalt,pAESLength); //finally, derive Key

        super.setAESKey(psKey.getEncoded());

    }


    /**
     * Use this method to generate an EncryptedOutputStream, providing the IV and all Streams
     *
     * @throws EncryptedFileException
     *
     * @return OutputStream of this EncryptedFile
     */
    @Override
    public OutputStream getOutputStream() throws EncryptedFileException {
        try {
            FileOutputStream lFileOS = new FileOutputStream(getEncryptedFile());
            // The file layout is the IV as hex text, then CRLF, then ciphertext; getInputStream
            // reads it back in that order, so both methods must change together.
            lFileOS.write(Hex.encodeHexString(getIV()).getBytes("UTF-8")); //use hex as IV-bytes are not UTF-8

            lFileOS.flush();

            lFileOS.write(NEWLINE);
            lFileOS.flush();

            EncryptedStream lES = getEncryptedStream();
            if ( lES == null) {
                throw new EncryptedStreamException("Error getting EncryptedStream - stream is null");
            }
            return lES.getOutputStream(lFileOS);
        } catch (Exception e) {
            throw new EncryptedFileException("Error getting OutputStream: "+e.getMessage(), e);
        }
    }

    @Override
    public InputStream getInputStream() throws EncryptedFileException {
        try {
            FileInputStream lFileIS = new FileInputStream(mFile);

            // each IV byte was written as two hex chars
            byte[] hexIV = new byte[getIV().length *2];

            // A single read may return fewer bytes than asked for; the return value is not checked
            // here.
            lFileIS.read(hexIV); //first step: read iv
            // Overwrites the IV with the one stored in the file, so the decrypting stream built
            // below uses the file's IV rather than the current one.
            setIV(Hex.decodeHex(new String(hexIV, DEFAULT_CHARSET).toCharArray()));

            byte[] lNewline = new byte[NEWLINE.length];
            // Consumes the CRLF separator so the stream handed on starts exactly at the
            // ciphertext.
            lFileIS.read(lNewline); // read newline



            EncryptedStream lES = getEncryptedStream();

            if ( lES == null) {
                throw new EncryptedStreamException("Error getting EncryptedStream - stream is null");
            }

            return lES.getInputStream(lFileIS);

        } catch (Exception e) {
            throw new EncryptedFileException("Error getting InputStream: "+e.getMessage(), e);
        }
    }



    /**
     * Internal method, used to create an SecretKeySpec (for AES based on a given password)
     *
     * @param pPass password
     * @param pSalt salt
     * @param pKeyLength key-length (bits) of derived key
     * @return a SecretKeySpec AES Key
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    private SecretKeySpec getSecretAESKeyFromPass(String pPass, String pSalt, int pKeyLength) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory lFactory = SecretKeyFactory.getInstance(mKeyDerivationAlgorithm);

        KeySpec lSpecAES = null;

        // A null salt is passed straight through to PBEKeySpec; with a salt, its bytes come from
        // the platform default charset, so the same salt text may derive a different key under
        // another default charset.
        if (pSalt == null) {
            lSpecAES = new PBEKeySpec(pPass.toCharArray(), null,
                    mKeyDerivationIterations, pKeyLength);
        } else {

            lSpecAES = new PBEKeySpec(pPass.toCharArray(), pSalt.getBytes(),
                    mKeyDerivationIterations, pKeyLength);
        }
        SecretKey lAESKey = lFactory.generateSecret(lSpecAES);
        // Only the raw derived bytes are kept, rewrapped under the "AES" algorithm name for use as
        // a cipher key.
        SecretKeySpec lSKeySpec = new SecretKeySpec(lAESKey.getEncoded(), "AES");

        return lSKeySpec;
    }
}
