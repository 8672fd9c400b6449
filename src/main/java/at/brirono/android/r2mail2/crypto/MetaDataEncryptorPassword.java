package at.brirono.android.r2mail2.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Simple {@link MetaDataEncryptor} implementation for encrypting MetaData with passwords.<br>
 * If no algorithm or encryption mode is provided the default PBKDF2WithHmacSHA512 and the first
 * supported of the default AES modes (GCM/no padding preferred) are used.
 */
public class MetaDataEncryptorPassword implements MetaDataEncryptor {
    /**
     * Used when no salt is given, so every such instance with the same passphrase derives the same
     * key.
     */
    private static final String SALT = "45bYxnL8qFEM4XXtG8Ip0LnIVM6IQNaOCzedpdwC";
    private static final String SALT_IV = "qKyDycXAXiSCtteVJRMTrpkXV2DecHGqnopdKvR1";
    private static final int DEFAULT_ITERATIONS_COUNT = 20000;
    private static final int DEFAULT_AES_LENGTH = 256;
    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final int DEFAULT_IV_LENGTH = 16;
    private static final String[] DEFAULT_AES_ENC_MODES = new String[]{"AES/GCM/NoPadding", "AES/CBC/PKCS7Padding", "AES/CBC/PKCS5Padding"};
    private static final String DEFAULT_PASSWORD_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA512";

    private final String IDENTIFIER = "MetaDataEncryptorPassword";

    private final String mKeyDerivationAlgorithm;
    private final int mKeyDerivationIterations;

    private final SecretKeySpec mAesKey;

    private byte[] mIV;
    private String mAESEncMode;

    /**
     * full constructor for {@link MetaDataEncryptorPassword}
     *
     * @param passphrase              passphrase for encryption / decryption
     * @param salt                    salt to use for passphrase handling
     * @param keyDerivationAlgorithm  algorithm for key derivation
     * @param keyDerivationIterations iteration count for key derivation
     * @param keyLength               encryption key length, if unsure use
     *                                {@value MetaDataEncryptorPassword#DEFAULT_AES_LENGTH}
     * @param ivLength                length of the initialisation vector to use, if unsure use
     *                                {@value MetaDataEncryptorPassword#DEFAULT_IV_LENGTH}
     * @param aesEncMode              cipher algorithm, if null the first supported default mode is used
     * @throws java.security.spec.InvalidKeySpecException thrown if given key cannot be used with the
     *                                                    key derivation algorithm
     */
    public MetaDataEncryptorPassword(String passphrase, String salt, String keyDerivationAlgorithm, int keyDerivationIterations,
                                     int keyLength, int ivLength, String aesEncMode)
            throws InvalidKeySpecException, NoSuchAlgorithmException {
        mKeyDerivationAlgorithm = keyDerivationAlgorithm;
        mKeyDerivationIterations = keyDerivationIterations;
        if (salt == null) {
            // The constructor never passes a null salt down, so the null-salt branch in
            // getSecretAESKeyFromPass is not reached from here.
            mAesKey = getSecretAESKeyFromPass(passphrase, SALT, keyLength);
        } else {
            mAesKey = getSecretAESKeyFromPass(passphrase, salt, keyLength);
        }
        // The IV length must be 16 for the AES/CBC modes. The same mIV buffer is later overwritten
        // by each encrypt and decrypt, so one instance must not be used from several threads at
        // once.
        mIV = new byte[ivLength];
        SecureRandom random = new SecureRandom();
        random.nextBytes(mIV);
        if (aesEncMode == null) {
            for (String defaultEncMode : DEFAULT_AES_ENC_MODES) {
                try {
                    // This only probes whether the mode is available. The first available one
                    // wins, in array order.
                    Cipher.getInstance(defaultEncMode);
                    mAESEncMode = defaultEncMode;
                    break;
                } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                    // mode not supported, try the next one
                }
            }
            if (mAESEncMode == null) {
                throw new IllegalArgumentException("Please provide a supported AES-Encryption-Mode, " +
                        "non of the following default modes are supported: " +
                        Arrays.toString(DEFAULT_AES_ENC_MODES));
            }
        } else {
            // A caller-supplied mode is not checked here, so an unsupported one only fails later
            // in encrypt or decrypt.
            mAESEncMode = aesEncMode;
        }
    }

    /**
     * short version of the constructor for instantiating {@link MetaDataEncryptorPassword} without
     * providing a salt
     *
     * @param passphrase passphrase
     * @throws java.security.spec.InvalidKeySpecException thrown if given key cannot be used with the
     *                                                    key derivation algorithm
     */
    public MetaDataEncryptorPassword(String passphrase)
            throws InvalidKeySpecException, NoSuchAlgorithmException {
        this(passphrase, null, DEFAULT_PASSWORD_DERIVATION_ALGORITHM, DEFAULT_ITERATIONS_COUNT,
                DEFAULT_AES_LENGTH, DEFAULT_IV_LENGTH, null);
    }

    /**
     * short version of the constructor for instantiating {@link MetaDataEncryptorPassword} with
     * an individual salt
     *
     * @param passphrase passphrase
     * @param salt              salt to use for passphrase handling
     * @throws java.security.spec.InvalidKeySpecException thrown if given key cannot be used with the
     *                                                    key derivation algorithm
     */
    public MetaDataEncryptorPassword(String passphrase, String salt)
            throws InvalidKeySpecException, NoSuchAlgorithmException {
        this(passphrase, salt, DEFAULT_PASSWORD_DERIVATION_ALGORITHM, DEFAULT_ITERATIONS_COUNT,
                DEFAULT_AES_LENGTH, DEFAULT_IV_LENGTH, null);
    }

    @Override
    public byte[] encrypt(byte[] data) throws MetaDataEncryptorException {
        if (data.length > 0) {
            try {
                // fresh IV for every encryption, it is prepended to the cipher text
                new SecureRandom().nextBytes(mIV);
                Cipher cipher = Cipher.getInstance(mAESEncMode);
                cipher.init(Cipher.ENCRYPT_MODE, mAesKey, new IvParameterSpec(mIV));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Output layout is IV followed by cipher text. For example, a 16-byte IV plus 10
                // bytes under GCM (with its 16-byte tag) gives 42 bytes.
                out.write(mIV);
                out.write(cipher.doFinal(data));
                return out.toByteArray();
            } catch (NoSuchAlgorithmException e) {
                throw new MetaDataEncryptorException("Error encrypting data: " + e.getMessage(), e);
            } catch (NoSuchPaddingException e) {
                throw new MetaDataEncryptorException("Error encrypting data: " + e.getMessage(), e);
            } catch (InvalidAlgorithmParameterException e) {
                throw new MetaDataEncryptorException("Error encrypting data: " + e.getMessage(), e);
            } catch (InvalidKeyException e) {
                throw new MetaDataEncryptorException("Error encrypting data: " + e.getMessage(), e);
            } catch (BadPaddingException e) {
                throw new MetaDataEncryptorException("Error encrypting data: " + e.getMessage(), e);
            } catch (IllegalBlockSizeException e) {
                throw new MetaDataEncryptorException("Error encrypting data: " + e.getMessage(), e);
            } catch (IOException e) {
                throw new MetaDataEncryptorException("Error encrypting data: " + e.getMessage(), e);
            }
        }
        // Empty input is returned unchanged and unencrypted. decrypt mirrors this.
        return data;
    }

    @Override
    public byte[] decrypt(byte[] data) throws MetaDataEncryptorException {
        if (data.length > 0) {
            try {
                // Input of IV length or shorter cannot hold any cipher text. Such input is
                // rejected before the cipher is set up.
                if (data.length <= mIV.length) {
                    throw new MetaDataEncryptorException("Error cipher text does not contain IV");
                }
                byte[] encData = new byte[data.length - mIV.length];
                // The IV is read from the first mIV.length bytes, so the constructor's ivLength
                // must match the one used to encrypt.
                System.arraycopy(data, 0, mIV, 0, mIV.length);
                System.arraycopy(data, mIV.length, encData, 0, data.length - mIV.length);
                Cipher cipher = Cipher.getInstance(mAESEncMode);
                cipher.init(Cipher.DECRYPT_MODE, mAesKey, new IvParameterSpec(mIV));
                return cipher.doFinal(encData);
            } catch (NoSuchAlgorithmException e) {
                throw new MetaDataEncryptorException("Error decrypting data: " + e.getMessage(), e);
            } catch (NoSuchPaddingException e) {
                throw new MetaDataEncryptorException("Error decrypting data: " + e.getMessage(), e);
            } catch (InvalidAlgorithmParameterException e) {
                throw new MetaDataEncryptorException("Error decrypting data: " + e.getMessage(), e);
            } catch (InvalidKeyException e) {
                throw new MetaDataEncryptorException("Error decrypting data: " + e.getMessage(), e);
            } catch (BadPaddingException e) {
                throw new MetaDataEncryptorException("Error decrypting data: " + e.getMessage(), e);
            } catch (IllegalBlockSizeException e) {
                throw new MetaDataEncryptorException("Error decrypting data: " + e.getMessage(), e);
            }
        }
        return data;
    }

    private SecretKeySpec getSecretAESKeyFromPass(String passphrase, String salt, int keyLength)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(mKeyDerivationAlgorithm);
        PBEKeySpec keySpec;
        if (salt != null) {
            // salt.getBytes() uses the platform default charset, so a non-ASCII salt can derive
            // different keys on different platforms.
            keySpec = new PBEKeySpec(passphrase.toCharArray(), salt.getBytes(), mKeyDerivationIterations, keyLength);
        } else {
            keySpec = new PBEKeySpec(passphrase.toCharArray(), null, mKeyDerivationIterations, keyLength);
        }
        SecretKey key = factory.generateSecret(keySpec);
        // This clears only the spec's password copy. The passphrase String itself remains in
        // memory.
        keySpec.clearPassword();
        // The derived bytes are used as the key. keyLength is in bits, so 256 gives a 32-byte AES
        // key.
        return new SecretKeySpec(key.getEncoded(), "AES");
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

}
