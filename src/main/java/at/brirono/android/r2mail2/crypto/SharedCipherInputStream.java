package at.brirono.android.r2mail2.crypto;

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
 * A CipherInputStream is composed of an InputStream and a Cipher so
 * that read() methods return data that are read in from the
 * underlying InputStream but have been additionally processed by the
 * Cipher.  The Cipher must be fully initialized before being used by
 * a CipherInputStream.
 */
public class SharedCipherInputStream extends FilterInputStream implements SharedInputStream
{
	private InputStream input;
	private long _start;
	private long _length;
	private long position;

	/** the cipher engine to use to process stream data */
	private Cipher cipher;

	/** the buffer holding data that have been read in from the
	 underlying stream, but have not been processed by the cipher
	 engine. */
	private byte[] ibuffer = new byte[512];  // the size 512 Bytes is arbitrary

	/** the buffer holding data that have been processed by the cipher
	 engine, but have not been read out */
	private byte[] obuffer;
	// the offset pointing to the next "new" byte
	private int ostart = 0;
	// the offset pointing to the last "new" byte
	private int ofinish = 0;
	// stream status
	private boolean done = false;

	private List<SharedCipherInputStream> _subStreams = new LinkedList<SharedCipherInputStream>();
	private SharedCipherInputStream _parent;

	/**
	 * A sub-stream shares the parent's underlying input and cipher. The skip below moves the
	 * shared input, and with it every stream built on it.
	 */
	private SharedCipherInputStream(SharedCipherInputStream parent, long start, long length) throws IOException
	{
		super(parent.input);

		this.input = parent.input;
		this.cipher = parent.cipher;
		_parent = parent;

		_start = start;
		_length = length;

		in.skip(start);
	}

	/**
	 * constructs a CipherInputStream from an InputStream.  The
	 * cipher should be already initialized.
	 */
	protected SharedCipherInputStream(InputStream is) {
		// set input to is so that on close we can reset the cipher.
		super(is);
		this.input = is;
		this.cipher = new NullCipher();

		_start = 0;
		// A length of -1 marks an unbounded stream, limited only by end of input.
		_length = -1;
	}

	/**
	 * constructs a CipherInputStream from an InputStream and a
	 * Cipher.
	 */
	public SharedCipherInputStream(InputStream is, Cipher c) {
		super(is);
		this.input = is;
		this.cipher = c;

		_start = 0;
		_length = -1;
	}

	// one-one input to output
	private int getMoreData() throws IOException {
		if (done) return -1;
		int readin = input.read(ibuffer);

		if (readin == -1) {
			// done is set before doFinal, so the final block is produced at most once; later calls
			// return -1 at once.
			done = true;
			try
			{
				obuffer = cipher.doFinal();
			}
			catch (IllegalBlockSizeException e)
			{
				// A final block with bad padding or size is discarded silently, and the stream
				// ends without reporting an error.
				obuffer = null;
			}
			catch (BadPaddingException e)
			{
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

		try
		{
			obuffer = cipher.update(ibuffer, 0, readin);
		}
		catch (IllegalStateException e)
		{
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
	 * Reads the next byte of data from this input stream. The
	 * value byte is returned as an <code>int</code> in the range
	 * <code>0</code> to <code>255</code>. If no byte is available
	 * because the end of the stream has been reached, the value
	 * <code>-1</code> is returned. This method blocks until input data
	 * is available, the end of the stream is detected, or an exception
	 * is thrown.
	 * <p>
	 * This method
	 * tries to read one more more bytes from the input stream, using
	 * the read method of the underlying stream.  It iteratively tries
	 * to read from the input stream until either enough input data
	 * becomes available, the end-of-file condition on the input
	 * stream is detected, or an exception is thrown.
	 *
	 * @return     the next byte of data, or <code>-1</code> if the end of the
	 *             stream is reached.
	 *
	 * @exception  IOException  if an I/O error occurs.
	 */
	public int read() throws IOException {
		// for speed emulate available() here
		if (ostart >= ofinish) {
			int i = 0;
			while (i == 0)
				i = getMoreData();
			if (i == -1)
				return -1;
		}
		// The length limit is checked after buffering, so a bounded stream may have pulled input
		// past its end.
		if (position == _length)
			return -1;

		position++;
		return obuffer[ostart++] & 0xff;
	}

	/**
	 * Reads up to <code>b.length</code> bytes of data from this input
	 * stream into an array of bytes.  This method blocks until some
	 * input is available.
	 * <p>
	 * This method tries to read in at least one more bytes of data
	 * until either enough input data becomes available, the
	 * end-of-file condition on the input stream is detected, or an
	 * exception is thrown.
	 *
	 * @param      b   the buffer into which the data is read.
	 * @return     the total number of bytes read into the buffer, or
	 *             <code>-1</code> if there is no more data because the end of
	 *             the stream has been reached.
	 *
	 * @exception  NullPointerException  If <code>b</code> is <code>null</code>.
	 * @exception  IOException  if an I/O error occurs.
	 */
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	/**
	 * Reads up to <code>len</code> bytes of data from this input stream
	 * into an array of bytes. This method blocks until some input is
	 * available. If <code>b</code> is <code>null</code>, attempting to read from the stream
	 * will potentially skip up to <code>len</code> bytes of data.
	 * <p>
	 * This method tries to read one more more bytes from the input stream, using
	 * the read method of the underlying stream.  It iteratively tries
	 * to read from the input stream until either enough input data
	 * becomes available, the end-of-file condition on the input
	 * stream is detected, or an exception is thrown.

	 *
	 * @param      b     the buffer into which the data is read.
	 * @param      off   an int specifying the offset into the data.
	 * @param      len   an int specifying the number of bytes to read.
	 * @return     the number of bytes read.
	 * @exception  IOException  if an I/O error occurs.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		// The bound is checked before a refill, so a finished bounded stream triggers no further
		// reads of the input.
		if (position == _length)
			return -1;

		// do not try to read more than we have
		// if we have no more data, we need to get some
		if (ostart >= ofinish) {
			// we loop for new data as the spec says we are blocking
			int i = 0;
			while (i == 0)
				i = getMoreData();
			if (i == -1)
				return -1;
		}
		// A zero length still refills the buffer first, but copies nothing.
		if (len <= 0) {
			return 0;
		}
		int available = ofinish - ostart;
		if (len < available)
			available = len;

		// a negative length means the stream is unbounded
		if (_length >= 0 && available > (int) _length - position)
			available =  (int) (_length - position);

		// A null buffer discards the bytes while still advancing the position.
		if (b != null) {
			System.arraycopy(obuffer, ostart, b, off, available);
		}

		ostart = ostart + available;
		position = position + available;
		return available;
	}

	/**
	 * Skips up to <code>n</code> bytes of the data that has already been
	 * processed by the cipher and is buffered; no further input is read.
	 *
	 * @param      n   the number of bytes to be skipped.
	 * @return     the actual number of bytes skipped.
	 * @exception  IOException   if an I/O error occurs.
	 */
	public long skip(long n) throws IOException {
		// Skips only buffered output and never reads more input; position is advanced and the
		// length bound counts skipped bytes.
		long available = ofinish - ostart;
		if (n > available) {
			n = available;
		}
		if (_length >= 0 && n > _length - position) {
			n = _length - position;
		}
		if (n < 0) {
			return 0;
		}
		ostart += n;
		position += n;
		return n;
	}

	/**
	 * Returns the number of bytes that can be read from this input
	 * stream without blocking.  The <code>available</code> method of
	 * <code>InputStream</code> returns <code>0</code>.  This method
	 * <B>should</B> be overridden by subclasses.
	 * <p>
	 * The actual number of bytes available from CipherInputStream can be
	 * more than what the underlying stream has available as the cipher
	 * may buffer some input.
	 *
	 * @return     the number of bytes that can be read from this input
	 *             stream without blocking.
	 * @exception  IOException  if an I/O error occurs.
	 */
	public int available() throws IOException {
		return ofinish - ostart;
	}

	/**
	 * Closes this input stream and releases any system resources
	 * associated with the stream.
	 * <p>
	 * This method closes the underlying stream, finishes the cipher
	 * and discards the buffered output.
	 *
	 * @exception  IOException  if an I/O error occurs.
	 */
	public void close() throws IOException {
		// doFinal runs after the input is closed only to reset the cipher; padding errors are
		// ignored because the output is thrown away.
		input.close();
		try
		{
			cipher.doFinal();
		}
		catch (BadPaddingException e)
		{
		}
		catch (IllegalBlockSizeException e)
		{
		}
		ostart = 0;
		ofinish = 0;
	}


	/**
	 * return the current position within the stream counting from zero
	 */
	public long getPosition() {
		return position;
	}

	/**
	 * return a new stream starting at start and ending at end - 1
	 *
	 * @param start start position of new stream in this stream.
	 * @param eend end position (exclusive) in this stream.
	 */
	public InputStream newStream(long start, long eend) {
		try
		{
			SharedCipherInputStream stream;

			// A negative end means "to the end of this stream": the new stream keeps the remaining
			// bounded length, length 0, or stays unbounded.
			if (eend < 0)
			{
				if (_length > 0)
					stream = new SharedCipherInputStream(this, _start + start, _length - start);
				else if (_length == 0)
					stream = new SharedCipherInputStream(this, _start + start, 0);
				else
					stream = new SharedCipherInputStream(this, _start + start, -1);
			} else
			{
				// The start is relative to this stream, so it is offset by this stream's own
				// _start when the new stream is created.
				stream = new SharedCipherInputStream(this, _start + start, eend - start);
			}

			// Sub-streams are remembered so that dispose can close them recursively.
			_subStreams.add(stream);

			return stream;
		}
		catch (IOException e)
		{
			throw new IllegalStateException("unable to create shared stream: "
					+ e);
		}
	}


	/*
	 * shut down all streams dependent on this one
	 */
	public void dispose() throws IOException
	{

		// Children are disposed before the shared input is closed; a child's failure is ignored so
		// the rest still close.
		for (Iterator it = _subStreams.iterator(); it.hasNext(); )
		{
			try
			{
				((SharedCipherInputStream)it.next()).dispose();
			}
			catch (IOException e)
			{
				// ignore and let GC clean
			}
		}

		in.close();
	}

	/**
	 * Tests if this input stream supports the <code>markSupported</code>
	 * method, which it doesn't.
	 *
	 * @see     java.io.InputStream#mark(int)
	 * @see     java.io.InputStream#reset()
	 */
	public boolean markSupported() {
		return false;
	}
}
