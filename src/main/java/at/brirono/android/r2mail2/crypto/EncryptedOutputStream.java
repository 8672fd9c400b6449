package at.brirono.android.r2mail2.crypto;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NullCipher;

/**
 * This class essentially does exactly the same as CipherOutputStream, except
 * for two things:
 *
 * <ul>
 * <li>The flush() methods does in fact leave the stream in a state where it can
 * still be written to (therefore, it is not final and also does not close the
 * stream)
 * <li>The underlying Cipher is also not closed after calling flush().
 * </ul>
 */
public class EncryptedOutputStream extends FilterOutputStream {
    /**
     * The same stream as the inherited field, kept as a typed final reference for direct writes.
     */
    private final OutputStream mOutput;
    private final Cipher mCipher;

    /*
     * buffer to hold encrypted data
     */
    private byte[] mBuffer;
    /**
     * Once true, all writes fail and later close or finish calls do not run doFinal again.
     */
    private boolean mCipherFinished = false;
    /**
     * Reused for every single-byte write, so one instance must not be written from several
     * threads.
     */
    private byte[] mSingleByteBuffer = new byte[1];

    public EncryptedOutputStream(OutputStream s, Cipher c) {
        super(s);
        mOutput = s;
        mCipher = c;
    }

    public EncryptedOutputStream(OutputStream s) {
        this(s, new NullCipher());
    }

    /**
     * Writes one byte to this stream. The only difference to {@link java.io.OutputStream#write(int)} is that an
     * {@link IOException} is thrown in case any messages are written after {@link #finish()} or
     * {@link #close()} was called
     *
     * @param b byte
     * @throws IOException On error
     */
    @Override public void write(int b) throws IOException {
        if (mCipherFinished) {
            throw new IOException("You cannot write on a finalized cipher - finish() or close() was called before.");
        }
        mSingleByteBuffer[0] = (byte) b;
        write(mSingleByteBuffer, 0, 1);
    }

    /**
     * Writes an array of bytes. The only difference to {@link java.io.OutputStream#write(byte[])} is that an
     * {@link IOException} is thrown in case any messages are written after {@link #finish()} or
     * {@link #close()} was called
     *
     * @param array byte[]
     * @throws IOException On error
     */
    @Override public void write(byte[] array) throws IOException {
        if (mCipherFinished) {
            throw new IOException("You cannot write on a finalized cipher - finish() or close() was called before.");
        }
        write(array, 0, array.length);
    }

    /**
     * Writes a range of bytes. The only difference to {@link java.io.OutputStream#write(byte[], int, int)}
     * is that an {@link IOException} is thrown in case any messages are written after
     * {@link #finish()} or {@link #close()} was called
     *
     * @param b byte[]
     * @param offset int
     * @param length int
     * @throws IOException On error
     */
    @Override
    public void write(byte[] b, int offset, int length) throws IOException {
        if (mCipherFinished) {
            throw new IOException("You cannot write on a finalized cipher - finish() or close() was called before.");
        }
        // update() may return null when the cipher holds back a partial block; those bytes come
        // out on a later update or in doFinal.
        mBuffer = mCipher.update(b, offset, length);
        if (mBuffer != null) {
            mOutput.write(mBuffer);
            mBuffer = null;
        }
    }

    /**
     * Writes any pending encrypted bytes to the underlying stream and then flushes the
     * underlying stream.
     *
     * @throws IOException On error
     */
    @Override
    public void flush() throws IOException {
        // Does not call doFinal, so the cipher can keep accepting data after a flush.
        if (mBuffer != null) {
            mOutput.write(mBuffer);
            mBuffer = null;
        }
        mOutput.flush();
    }

    /**
     * Finishes cipher and closes underlying OutputStream.
     *
     * @throws IOException On error
     */
    @Override
    public void close() throws IOException {
        close(true);
    }

    /**
     * Finishes cipher, but does NOT close underlying OutputStream.
     *
     * @throws IOException On error
     */
    public void finish() throws IOException {
        close(false);
    }

    private void close(boolean closeStream) throws IOException {
        if (!mCipherFinished) {
            // close cipher and write padding (block)
            mCipherFinished = true;
            try {
                // Sends pending ciphertext out before doFinal overwrites mBuffer.
                flush();

                mBuffer = mCipher.doFinal();

                // Writes the final block, including any padding, produced by doFinal.
                flush();

            } catch (IllegalBlockSizeException e) {
                throw new IOException("Error in cipher.doFinal(): " + e.getMessage(),e);
            } catch (BadPaddingException e) {
                throw new IOException("Error in cipher.doFinal(): " + e.getMessage(),e);
            }
        }
        // finish() skips this, so a wrapping stream can keep writing after the ciphertext.
        if (closeStream) {
            mOutput.close();
        }
    }
}
