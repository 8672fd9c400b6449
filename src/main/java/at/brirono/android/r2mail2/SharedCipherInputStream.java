package at.brirono.android.r2mail2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NullCipher;
import javax.mail.internet.SharedInputStream;

/**
 * A <code>CipherInputStream</code> is composed of an <code>InputStream</code>
 * and a <code>Cipher</code> so that read() methods return data that are read in
 * from the underlying <code>InputStream</code> but have been additionally
 * processed by the <code>Cipher</code>. The <code>Cipher</code> must be fully
 * initialized before being used by a <code>CipherInputStream</code>.
 * 
 * <p>
 * For example, if the <code>Cipher</code> is initialized for decryption, the
 * <code>CipherInputStream</code> will attempt to read in data and decrypt them,
 * before returning the decrypted data.
 * 
 * <p>
 * This class also implements <code>SharedInputStream</code>, so sub-streams
 * covering a range of the underlying stream can be created with
 * {@link #newStream(long, long)}. Mark/reset is not supported.
 */
public class SharedCipherInputStream extends FilterInputStream implements SharedInputStream {

  /* the cipher engine to use to process stream data */
  private Cipher cipher;

  /**
   * Kept separately from the inherited in, so that sub-streams can share the parent's underlying
   * stream.
   */
  private InputStream input;

  /* the buffer holding data that have been read in from the underlying stream, but have not been processed by the cipher engine. */
  private byte[] ibuffer = new byte[512];

  /**
   * _start is an offset into the underlying stream, and position counts the bytes this stream has
   * returned.
   */
  private long _start = 0;
  /* the number of bytes this stream may return, -1 for no limit */
  private long _length = -1;
  private long position;

  /* a flag indicating whether the underlying input stream has no more data */
  private boolean done = false;

  /*
   * the buffer holding data that have been processed by the cipher engine, but have not been read out
   */
  private byte[] obuffer;
  /* the offset pointing to the next "new" byte */
  private int ostart = 0;

  /* the offset pointing to the last "new" byte */
  private int ofinish = 0;

  /**
   * Sub-streams are kept so dispose() can release them with this stream.
   */
  private List<SharedCipherInputStream> _subStreams = new LinkedList<SharedCipherInputStream>();
  private SharedCipherInputStream _parent;

  /**
   * Sub-streams share the parent's underlying stream and use the parent's cipher. skip(start)
   * moves the shared stream,
   * which also affects the parent and sibling streams.
   */
  private SharedCipherInputStream(SharedCipherInputStream parent, long start, long length) throws IOException {
    super(parent.input);
    this.input = parent.input;
    this.cipher = parent.cipher;
    this._parent = parent;
    this._start = start;
    this._length = length;
    this.in.skip(start);
  }

  /**
   * Returns the number of processed bytes now in obuffer, 0 when the cipher held back output, or
   * -1 at the end. At end of input, doFinal flushes the cipher's remaining bytes. Padding or
   * block-size failures are treated as end of stream, not as errors.
   */
  private int getMoreData() throws IOException {
    if (done)
      return -1;

    int readin = input.read(ibuffer);

    if (readin == -1) {
      done = true;
      try {
        obuffer = cipher.doFinal();
      } catch (IllegalBlockSizeException e) {
        obuffer = null;
      } catch (BadPaddingException e) {
        obuffer = null;
      }
      if (obuffer == null)
        return -1;
      else {
        ostart = 0;
        ofinish = obuffer.length;
        return ofinish;
      }
    }
    try {
      obuffer = cipher.update(ibuffer, 0, readin);
    } catch (IllegalStateException e) {
      obuffer = null;
    }
    ostart = 0;
    if (obuffer == null)
      ofinish = 0;
    else
      ofinish = obuffer.length;
    return ofinish;
  }

  /**
   * Constructs a <code>CipherInputStream</code> from an <code>InputStream</code> that passes
   * the data through unchanged, using a <code>NullCipher</code>.
   * 
   * @param is
   *          the to-be-processed input stream
   */
  protected SharedCipherInputStream(InputStream is) {
    super(is);
    input = is;
    cipher = new NullCipher();
    _start = 0;
    _length = -1;
  }

  /**
   * Constructs a <code>CipherInputStream</code> from an <code>InputStream</code> and any
   * <code>Cipher</code>. Note that the <code>Cipher</code> must be fully initialized before being
   * used by this constructor.
   * 
   * @param is
   *          the to-be-processed input stream
   * @param c
   *          an initialized Cipher object
   */
  public SharedCipherInputStream(InputStream is, Cipher c) {

    super(is);
    input = is;
    cipher = c;
    _start = 0;
    _length = -1;
  }

  /**
   * Reads the next byte of data from this input stream. The value byte is returned as an <code>int</code> in the range <code>0</code> to <code>255</code>. If
   * no byte is available because the end of the stream has been reached, the value <code>-1</code> is returned. This method blocks until input data is
   * available, the end of the stream is detected, or an exception is thrown.
   * 
   * @return the next byte of data, or <code>-1</code> if the end of the stream is reached.
   * @exception java.io.IOException
   *              if an I/O error occurs.
   * @see java.io.FilterInputStream#in
   */
  @Override
  public int read() throws IOException {
    int result = -1;
    if (ostart >= ofinish) {
      // we loop for new data as the spec says we are blocking
      int i = 0;
      while (i == 0)
        i = getMoreData();
      if (i == -1)
        return -1;
    }

    // When the length limit has been reached, the buffered byte is not consumed and -1 is
    // returned.
    if (position != _length) {
      position++;
      result = ((int) obuffer[ostart++] & 0xff);
    }

    return result;
  }

  /**
   * Reads up to <code>b.length</code> bytes of data from this input stream into an array of bytes. This method blocks until some input is available.
   * 
   * @return the actual number of bytes read, or -1 if the end of the stream is reached.
   * @exception java.io.IOException
   *              if an I/O error occurs.
   * @see java.io.FilterInputStream#in
   */
  @Override
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  /**
   * Reads up to <code>len</code> bytes of data from this input stream into an array of bytes. This method blocks until some input is available.
   * 
   * @param b
   *          the buffer into which the data is read.
   * @param off
   *          the start offset of the data.
   * @param len
   *          the maximum number of bytes read.
   * @return the actual number of bytes read, or -1 if the end of the stream is reached.
   * @exception java.io.IOException
   *              if an I/O error occurs.
   * @see java.io.FilterInputStream#in
   */
  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int result = -1;
    if (position == _length)
      return result;

    if (ostart >= ofinish) {
      // we loop for new data as the spec says we are blocking
      int i = 0;
      while (i == 0)
        i = getMoreData();
      if (i == -1)
        return -1;
    }
    // A len of 0 or less still blocks for data first, and returns -1 rather than 0 at end of
    // stream.
    if (len <= 0) {
      return 0;
    }
    result = ofinish - ostart;
    if (len < result)
      result = len;
    // Clamps the result to the remaining length. For example, with _length 100, position 95 and 50
    // buffered bytes, only 5 are returned.
    if (_length >= 0 && result > _length - position) {
      result = (int) (_length - position);
    }
    // A null b still consumes the bytes without copying them.
    if (b != null) {
      System.arraycopy(obuffer, ostart, b, off, result);
    }

    ostart = ostart + result;
    position = position + result;
    return result;
  }

  /**
   * Skips <code>n</code> bytes of input from the bytes that can be read from this input stream
   * without blocking.
   * 
   * <p>
   * The actual number of bytes skipped is equal to <code>n</code> or the result of a call to
   * {@link #available()}, whichever is smaller. If <code>n</code> is less than zero, no bytes are
   * skipped.
   * 
   * The actual number of bytes skipped is returned.
   * 
   * @param n
   *          the number of bytes to be skipped.
   * @return the actual number of bytes skipped.
   * @exception java.io.IOException
   *              if an I/O error occurs.
   */
  @Override
  public long skip(long n) throws IOException {
    // Skips only within the decrypted buffer and never reads further, so it may skip fewer than n
    // bytes. It does not advance position, so the length limit still counts skipped bytes as
    // unread.
    int available = ofinish - ostart;
    if (n > available) {
      n = available;
    }
    if (n < 0) {
      return 0;
    }
    ostart = (int) (ostart + n);
    return n;
  }

  /**
   * Returns the number of bytes remaining to be read in the buffer
   * (<code>ofinish - ostart</code>).
   * 
   * @return the number of bytes that can be read from the buffer without blocking.
   */
  @Override
  public int available() throws IOException {
    return ofinish - ostart;
  }

  /**
   * Closes this input stream and releases any system resources associated with the stream.
   * <p>
   * The <code>close</code> method of <code>CipherInputStream</code> calls the <code>close</code>
   * method of its underlying input stream.
   * 
   * @exception java.io.IOException
   *              if an I/O error occurs.
   */
  @Override
  public void close() throws IOException {
    // doFinal is called only to reset the cipher. Its output is discarded, and its padding errors
    // are ignored.
    input.close();

    try {
      cipher.doFinal();
    } catch (BadPaddingException bpe) {

    } catch (IllegalBlockSizeException ibse) {

    }
    ostart = 0;
    ofinish = 0;
  }

  /**
   * We don't support mark
   */
  @Override
  public boolean markSupported() {
    return false;
  }

  @Override
  public long getPosition() {
    return position;
  }

  @Override
  public InputStream newStream(long start, long finish) {
    try {

      SharedCipherInputStream subStream = null;
      // A negative finish means the sub-stream runs to the end of this stream's range. For
      // example, with _length 100 and start 30, it gets length 70. A _length of 0 stays 0, and an
      // unlimited length stays unlimited.
      if (finish < 0) {

        if (_length > 0) {
          subStream = new SharedCipherInputStream(this, _start + start, _length - start);
        } else if (_length == 0) {
          subStream = new SharedCipherInputStream(this, _start + start, 0);
        } else {
          subStream = new SharedCipherInputStream(this, _start + start, -1);
        }
      } else {

        subStream = new SharedCipherInputStream(this, _start + start, finish - start);
      }
      _subStreams.add(subStream);
      return subStream;
    } catch (IOException is) {
      throw new IllegalStateException("unable to create shared stream: " + is);
    }
  }

  /**
   * Sub-streams share the underlying stream, so it may be closed more than once. Errors from
   * disposing sub-streams are ignored.
   */
  public void dispose() throws IOException {
    Iterator<SharedCipherInputStream> it = _subStreams.iterator();
    while (it.hasNext()) {
      try {
        it.next().dispose();
      } catch (IOException ignore) {
      }
    }
    in.close();
  }
}
