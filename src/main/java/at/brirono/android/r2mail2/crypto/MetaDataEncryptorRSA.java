package at.brirono.android.r2mail2.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;

/**
 * {@link MetaDataEncryptor} implementation that encrypts MetaData for the app's RSA key pair, so
 * the data can be written without the master password and read only while the (password
 * protected) private key is available.<br>
 * The keys are given as Base64 strings: the public key in its X.509 (SubjectPublicKeyInfo)
 * encoding, as R2Mail2.RSA_PUB_KEY holds it, and the private key in its PKCS#8 encoding, as
 * MasterKeyCacheService.getMasterPass() returns it. Either may be null; encrypt then needs the
 * public key and decrypt the private key. The keys are only parsed when first used.<br>
 * Every encryption uses a fresh random AES-256 key, which is encrypted with RSA-OAEP (SHA-1,
 * MGF1 with SHA-1, the padding Util.rsaEncrypt uses; the parameters are given explicitly so every
 * provider uses the same ones). The output layout is:
 * <pre>
 * 1 byte   format version (1)
 * 2 bytes  length n of the RSA encrypted AES key, big endian
 * n bytes  RSA encrypted AES key
 * 12 bytes GCM nonce
 * rest     AES/GCM/NoPadding cipher text with its 16 byte tag
 * </pre>
 */
public class MetaDataEncryptorRSA implements MetaDataEncryptor {
    /**
     * Written as the first byte. decrypt rejects any other value there.
     */
    private static final byte FORMAT_VERSION = 1;
    /**
     * 32 random bytes, i.e. an AES-256 key.
     */
    private static final int AES_KEY_LENGTH = 32;
    private static final int GCM_NONCE_LENGTH = 12;
    /**
     * 128 bits, so doFinal appends a 16 byte tag to the cipher text.
     */
    private static final int GCM_TAG_BITS = 128;
    private static final String RSA_ENC_MODE = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
    private static final String AES_ENC_MODE = "AES/GCM/NoPadding";
    private static final OAEPParameterSpec OAEP_PARAMS = new OAEPParameterSpec("SHA-1", "MGF1",
            MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);

    private final String IDENTIFIER = "MetaDataEncryptorRSA";

    private final String mPublicKeyString;
    private final String mPrivateKeyString;

    /**
     * Parsed lazily from the strings and cached. They stay null until the first successful parse.
     */
    private PublicKey mPublicKey;
    private PrivateKey mPrivateKey;

    /**
     * @param publicKey  Base64 of the X.509 encoded RSA public key (R2Mail2.RSA_PUB_KEY), may be
     *                   null if only decrypt is used
     * @param privateKey Base64 of the PKCS#8 encoded RSA private key (the cached master key), may
     *                   be null if only encrypt is used
     */
    public MetaDataEncryptorRSA(String publicKey, String privateKey) {
        mPublicKeyString = publicKey;
        mPrivateKeyString = privateKey;
    }

    @Override
    public byte[] encrypt(byte[] data) throws MetaDataEncryptorException {
        if (data.length > 0) {
            try {
                // A new key and nonce for every call, so a GCM nonce is never used twice with one
                // key.
                SecureRandom random = new SecureRandom();
                byte[] aesKey = new byte[AES_KEY_LENGTH];
                random.nextBytes(aesKey);
                byte[] nonce = new byte[GCM_NONCE_LENGTH];
                random.nextBytes(nonce);

                Cipher rsa = Cipher.getInstance(RSA_ENC_MODE);
                rsa.init(Cipher.ENCRYPT_MODE, getPublicKey(), OAEP_PARAMS);
                // The wrapped key is as long as the RSA modulus, e.g. 256 bytes for a 2048 bit
                // key. This fits the 2 byte length field.
                byte[] wrappedKey = rsa.doFinal(aesKey);

                Cipher aes = Cipher.getInstance(AES_ENC_MODE);
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(GCM_TAG_BITS, nonce));
                byte[] cipherText = aes.doFinal(data);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(FORMAT_VERSION);
                // Big endian length, e.g. 256 is written as 0x01 0x00. write(int) keeps only the
                // low 8 bits.
                out.write((wrappedKey.length >> 8) & 0xFF);
                out.write(wrappedKey.length & 0xFF);
                out.write(wrappedKey);
                out.write(nonce);
                // Total length is 3 + n + 12 + data.length + 16, e.g. 2048 bit key and 100 bytes
                // of data: 3 + 256 + 12 + 100 + 16 = 387 bytes.
                out.write(cipherText);
                return out.toByteArray();
            } catch (GeneralSecurityException e) {
                throw new MetaDataEncryptorException("Error encrypting data: " + e.getMessage(), e);
            } catch (IOException e) {
                throw new MetaDataEncryptorException("Error encrypting data: " + e.getMessage(), e);
            }
        }
        // Empty input is returned unchanged and unencrypted, as MetaDataEncryptorPassword does.
        // decrypt mirrors this.
        return data;
    }

    @Override
    public byte[] decrypt(byte[] data) throws MetaDataEncryptorException {
        if (data.length > 0) {
            // At least the version byte and both length bytes must be present before they are
            // read.
            if (data.length < 3 || data[0] != FORMAT_VERSION) {
                throw new MetaDataEncryptorException("Error decrypting data: unknown format");
            }
            // The & 0xFF undoes Java's signed bytes, e.g. 0x01 0x00 gives 256, not a negative
            // number.
            int keyLength = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
            int nonceStart = 3 + keyLength;
            int textStart = nonceStart + GCM_NONCE_LENGTH;
            // At least one byte must follow the nonce. A text shorter than the 16 byte tag still
            // fails later, in doFinal.
            if (keyLength == 0 || data.length <= textStart) {
                throw new MetaDataEncryptorException("Error decrypting data: cipher text too short");
            }
            try {
                Cipher rsa = Cipher.getInstance(RSA_ENC_MODE);
                rsa.init(Cipher.DECRYPT_MODE, getPrivateKey(), OAEP_PARAMS);
                // A wrong private key or damaged wrapped key makes this throw, which is reported
                // as a MetaDataEncryptorException.
                byte[] aesKey = rsa.doFinal(data, 3, keyLength);

                Cipher aes = Cipher.getInstance(AES_ENC_MODE);
                aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                        new GCMParameterSpec(GCM_TAG_BITS, data, nonceStart, GCM_NONCE_LENGTH));
                // doFinal checks the GCM tag first. Changed data or a wrong key throws instead of
                // returning plain text.
                return aes.doFinal(data, textStart, data.length - textStart);
            } catch (GeneralSecurityException e) {
                throw new MetaDataEncryptorException("Error decrypting data: " + e.getMessage(), e);
            }
        }
        // Empty input comes back unchanged, mirroring encrypt.
        return data;
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    /**
     * synchronized so that concurrent first calls parse the key once. After a failure the field
     * stays null and the next call tries again.
     */
    private synchronized PublicKey getPublicKey() throws MetaDataEncryptorException {
        if (mPublicKey == null) {
            if (mPublicKeyString == null) {
                throw new MetaDataEncryptorException("No RSA public key to encrypt with");
            }
            try {
                mPublicKey = KeyFactory.getInstance("RSA").generatePublic(
                        new X509EncodedKeySpec(Base64.decode(mPublicKeyString)));
            } catch (GeneralSecurityException e) {
                throw new MetaDataEncryptorException("Error reading RSA public key: " + e.getMessage(), e);
            } catch (RuntimeException e) {
                throw new MetaDataEncryptorException("Error reading RSA public key: " + e.getMessage(), e);
            }
        }
        return mPublicKey;
    }

    private synchronized PrivateKey getPrivateKey() throws MetaDataEncryptorException {
        if (mPrivateKey == null) {
            // The private key string is null while the master password has not been entered.
            if (mPrivateKeyString == null) {
                throw new MetaDataEncryptorException("No RSA private key to decrypt with (master password not entered)");
            }
            try {
                mPrivateKey = KeyFactory.getInstance("RSA").generatePrivate(
                        new PKCS8EncodedKeySpec(Base64.decode(mPrivateKeyString)));
            } catch (GeneralSecurityException e) {
                throw new MetaDataEncryptorException("Error reading RSA private key: " + e.getMessage(), e);
            } catch (RuntimeException e) {
                throw new MetaDataEncryptorException("Error reading RSA private key: " + e.getMessage(), e);
            }
        }
        return mPrivateKey;
    }
}
