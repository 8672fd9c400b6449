/*
 * Presents a window of a file as a JavaMail SharedInputStream, optionally base64-decoding the
 * bytes and then decrypting them with a javax.crypto Cipher. Each stream opens its own
 * RandomAccessFile and reads through a FileInputStream on its descriptor. getMoreData fills
 * obuffer, and read, skip and decryptSkip hand those bytes out while position counts delivered
 * bytes against length. newStream creates sub-streams that take the parent's key settings; under
 * an encrypted parent they start decrypting at the outermost encrypted ancestor and discard output
 * up to their own start. setCipher must be called before reading and before newStream for the key
 * to apply, and dispose closes every registered sub-stream along with this one.
 */
package at.brirono.android.r2mail2.crypto;

import at.brirono.org.apache.commons.codec.binary.Base64InputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.mail.internet.SharedInputStream;

public class SharedFileCipherInputStream extends InputStream implements SharedInputStream {
	/*
	 * Holds total length of this stream's "window"
	 * On top-level streams reflects length of file
	 * On sub-streams length of sub-stream
	 */
	private final long length;
	
	/*
	 * Holds File object of opened file
	 */
	private final File baseFile;
	
	/*
	 * Holds RandomAccessFile object used for this stream's
	 * read operations
	 */
	private final RandomAccessFile file;
	
	/*
	 * Holds parent stream
	 */
	private final SharedFileCipherInputStream parent;
	
	/*
	 * Holds a linked list of all sub-streams (if any)
	 */
	private List<SharedFileCipherInputStream> subStreams = new LinkedList<SharedFileCipherInputStream>();
	
	/*
	 * Holds start position of the encrypted ancestor stream in the file
	 * (-1 on top-level streams and on sub-streams without an encrypted ancestor)
	 */
	private long cStart;
	
	/*
	 * Holds the Cipher object for possible decryption.
	 */
	private Cipher cipher;
	
	/**
	 * Key, parameters and transformation come from setCipher or are copied from the parent, and
	 * are kept so resetCipher can build a fresh decrypting Cipher after a reset or in a
	 * sub-stream.
	 */
	private Key cKey;
	private AlgorithmParameterSpec cParamSpec;
	private String cTransformation; 
	
	/*
	 * InputStream instance used to actually do the read operations
	 */
	private InputStream input;
	
	/*
	 * Holds start position of the stream in the file.
	 */
	private final long start;
	
	/*
	 * Holds the position of the overall stream
	 * 
	 * Note: position is NOT the same as the position in the input stream.
	 */
	private long position;
	
	/**
	 * When true, file bytes pass through Base64InputStream before the cipher sees them, so
	 * decryption works on decoded data.
	 */
	private boolean base64encodedInput;
	
	/**
	 * Value of position at the last mark call; reset moves position back to it.
	 */
	private long markedPosition;
	
	// Buffer used for reading
	final private int BUFFERSIZE = 16*1024;
	/**
	 * ibuffer receives raw input for the cipher; obuffer holds bytes ready to hand out, with
	 * ostart the next unread index and ofinish one past the last valid one.
	 */
	private byte[] ibuffer = new byte[BUFFERSIZE];
	private byte[] obuffer;
	private int ostart = 0;
	private int ofinish = 0;
	
	// Skipped bytes when attaching to an CBC stream
	private long cSkipMark = 0;
	/**
	 * While cSkipDone is false, the next read first discards cSkip + cSkipMark decrypted bytes;
	 * reset sets cSkipMark so the stream can get back to the mark.
	 */
	private boolean cSkipDone = true;
	private long cSkip;
	
	/**
	 * Set once the underlying input runs out (and doFinal has run, for ciphers); getMoreData then
	 * returns -1 until reset clears the flag.
	 */
	private boolean done = false;

	public SharedFileCipherInputStream(File file, boolean base64encodedInput) throws IOException {
		this(file, 0, file.length(), base64encodedInput);
	}

	/**
	 * The RandomAccessFile must be positioned first because the FileInputStream on its descriptor
	 * reads from the current file offset. resetCipher finds no key here, so a top-level stream
	 * starts unencrypted.
	 */
	private SharedFileCipherInputStream(File file, long start, long length, boolean base64encodedInput) throws IOException {
		this.parent = null;
		this.cStart = -1;
		this.position = 0;
		this.baseFile = file;
		this.file = new RandomAccessFile(this.baseFile, "r");
		this.start = start;
		this.length = length;
		this.base64encodedInput = base64encodedInput;
		this.file.seek(this.start);
		if (base64encodedInput)
			this.input = new Base64InputStream(new FileInputStream(this.file.getFD()));
		else
			this.input = new FileInputStream(this.file.getFD());
		try {
			resetCipher();
		} catch (Exception e) {
			throw new IOException("Error re-init cipher: " + e.getMessage());
		}
	}
	
	/**
	 * start is relative to the parent, so this.start becomes an absolute file offset; a length of
	 * -1 leaves the stream unbounded because position never equals it.
	 */
	private SharedFileCipherInputStream(SharedFileCipherInputStream parent, long start, long length, boolean base64encodedInput) throws IOException {
		this.parent = parent;
		this.position = 0;
		this.baseFile = parent.baseFile;
		this.file = new RandomAccessFile(parent.baseFile, "r");
		this.start = parent.start + start;
		this.length = length;
		this.base64encodedInput = base64encodedInput;
		this.cStart = -1;
		cSkip = 0;
		// Decryption has to start at the outermost encrypted ancestor
		SharedFileCipherInputStream mparent = parent;
		while (mparent != null && mparent.cipher != null) {
			this.cStart = mparent.start;
			mparent = mparent.parent;
		}
		// With a cStart of -1 there is no encrypted ancestor and no skip is set up; otherwise
		// reading starts at cStart and skips ahead to this sub-stream's start.
		if (cStart >= 0) {
			// Example: an encrypted parent at file offset 100 and a sub-stream at offset 40 in it
			// give this.start 140 and cSkip 40, and reading begins at 100.
			cSkip = this.start - cStart;
			cSkipDone = false;
		}
		if (cStart == -1)
			this.file.seek(this.start);
		else
			this.file.seek(cStart);
		if (base64encodedInput) {
			this.input = new Base64InputStream(new FileInputStream(this.file.getFD()));
		}
		else
			this.input = new FileInputStream(this.file.getFD());
		try {
			resetCipher();
		} catch (Exception e) {
			throw new IOException("Error re-init cipher: " + e.getMessage());
		}
	}
	
	public SharedFileCipherInputStream(String filename) throws IOException {
		this(new File(filename), false);
	}
	
	public SharedFileCipherInputStream(File file) throws IOException {
		this(file, 0, file.length(), false);
	}
	
	public SharedFileCipherInputStream(File file, long start, long length) throws IOException {
		this(file, start, length, false);;
	}
	
	public SharedFileCipherInputStream(String filename, long start, long length) throws IOException {
		this(new File(filename), start, length, false);;
	}
	
	public SharedFileCipherInputStream(String filename, boolean base64encodedInput) throws IOException {
		this(new File(filename), base64encodedInput);
	}

	@Override
	public long getPosition() {
		return position;
	}
	
	@Override
	public InputStream newStream(long start, long end) {
		return newStream(start, end, base64encodedInput);
	}

	/**
	 * A negative end means to the end of this stream: length - start when length is positive, 0
	 * for an empty stream, and -1 (unbounded) otherwise. A construction failure is swallowed and
	 * returns null. Each new stream is registered so dispose reaches it.
	 */
	public SharedFileCipherInputStream newStream(long start, long end, boolean base64encodedInput) {
		try {
			SharedFileCipherInputStream strm;
			if (end < 0 && length > 0)
				strm = new SharedFileCipherInputStream(this, start, length-start, base64encodedInput);
			else if (end < 0 && length == 0)
				strm = new SharedFileCipherInputStream(this, start, 0, base64encodedInput);
			else if (end < 0)
				strm = new SharedFileCipherInputStream(this, start, -1, base64encodedInput);
			else
				strm = new SharedFileCipherInputStream(this, start, end - start, base64encodedInput);
			subStreams.add(strm);
			return strm;
		} catch (IOException e) {
			return null;
		}
	}
	
	@Override
	public int read(byte[] b) throws IOException {
		return this.read(b, 0, b.length);
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int rlen = 0;
		if (!cSkipDone) {
			decryptSkip(cSkip + cSkipMark);
			cSkipDone = true;
			cSkipMark = 0;
		}
		if (position == length)
			return -1;
		if (ostart >= ofinish) {
			int more = 0;
			while (more == 0)
				more = getMoreData();
			if (more == -1)
				return -1;
		}
		if (len <= 0)
			return 0;
		if (len < (ofinish - ostart))
			rlen = len;
		else
			rlen = ofinish - ostart;
		if (length > 0 && rlen > ((int)length - position))
			rlen = (int)(length - position);
		if( b != null )
			System.arraycopy( obuffer, ostart, b, off, rlen );
		ostart += rlen;
		position += rlen;
		return rlen;
	}
	
	@Override
	public int read() throws IOException {
		if (!cSkipDone) {
			decryptSkip(cSkip + cSkipMark);
			cSkipDone = true;
			cSkipMark = 0;
		}
		if (position == length)
			return -1;
		if (ostart >= ofinish) {
			// we're at the end of the input buffer
			// so read more
			int more = 0;
			while (more == 0)
				more = getMoreData();
			if (more == -1)
				return -1;
		}
		position = position + 1;
		return obuffer[ostart++] & 0xff;
	}
	
	/**
	 * Returns the number of bytes now in obuffer, 0 when a cipher update produced none
	 * (Cipher.update gives null until a full block is available), or -1 at the end. At end of
	 * input doFinal flushes the last block, and a padding or block-size failure ends the stream
	 * silently. An empty doFinal result returns 0 once, and the next call returns -1 because done
	 * is set.
	 */
	private int getMoreData() throws IOException {
		int rc;
		if (done)
			return -1;
		
		// When a Cipher object is set, fill internal buffer from decrypted stream
		if (cipher != null) {
			rc = input.read(ibuffer);
			if (rc == -1) {
				done = true;
				try {
					obuffer = cipher.doFinal();
				} catch (IllegalBlockSizeException ibe) {
					obuffer = null;
				} catch (BadPaddingException bpe) {
					obuffer = null;
				}
				if (obuffer == null)
					return -1;
				else {
					ostart = 0;
					ofinish = obuffer.length;
					return ofinish;
				}
			} else {
				try {
					obuffer = cipher.update(ibuffer, 0, rc);
				} catch (IllegalStateException ise) {
					obuffer = null;
				}
				ostart = 0;
				if (obuffer == null)
					ofinish = 0;
				else
					ofinish = obuffer.length;
				return ofinish;
			}
		} else {
			// The plain path allocates a fresh buffer on each refill and takes the input bytes as
			// they are.
			obuffer = new byte[BUFFERSIZE];
			rc = input.read(obuffer);
			if ( rc == -1 ) {
				done = true;
				return -1;
			}
			ostart = 0;
			ofinish = rc;
			return rc;
		}

	}
	
	@Override
	public void mark(int readlimit) {
		markedPosition = position;
		if (input.markSupported() && !base64encodedInput && cipher == null)
			input.mark(readlimit);
	}
	
	@Override
	public void reset() throws IOException {
		// Cheap path: if the mark lies inside the part of obuffer already consumed, step ostart
		// back. Example: position 120, mark 100 and ostart 30 give ostart 10.
		if ((int)(position - markedPosition) <= ostart) {
			ostart -= (int)(position - markedPosition);
		} else {
			if (input.markSupported() && !base64encodedInput && cipher == null) {
				input.reset();
			} else {
				// Plain streams can seek straight to the mark. Encrypted ones must restart
				// decryption at their own start or at the encrypted ancestor's start, then discard
				// output through the pending skip set below.
				if (cStart == -1 && cipher == null)
					file.seek(start + markedPosition);
				else if (cStart == -1)
					file.seek(start);
				else
					file.seek(cStart);
				input.close();
				if (base64encodedInput)
					input = new Base64InputStream(new FileInputStream(file.getFD()));
				else
					input = new FileInputStream(file.getFD());
				try {
					resetCipher();
				} catch (Exception e) {
					throw new IOException("Error re-init cipher: " + e.getMessage());
				}
				// cSkip still holds the distance to this stream's start (0 on top-level streams),
				// so the next read discards cSkip + markedPosition bytes.
				if (cipher != null) {
					cSkipDone = false;
					cSkipMark = markedPosition;
				}
			}
			done = false;
		}
		position = markedPosition;
		return;	
	}
	
	@Override
	public boolean markSupported() {
		return true;
	}
	
	@Override
	public int available() throws IOException {
		return ofinish - ostart;
	}
	
	@Override
	public long skip(long len) throws IOException {
		long skipped = 0;
		while(skipped != len && read() >= 0)
			skipped++;
		return skipped;
	}
	
	/**
	 * Discards len bytes of output without touching position, refilling as needed, and stops
	 * quietly if the data ends first.
	 */
	private void decryptSkip(long len) throws IOException {
		for (int i=0;i<len;i++) {
			if (ostart >= ofinish) {
				int more = 0;
				while (more == 0)
					more = getMoreData();
				if (more == -1)
					return;
			}
			ostart++;
		}
	}
	
	public SharedFileCipherInputStream getRoot() {
		if (parent != null)
			return parent.getRoot();
		else
			return this;
	}
	
	/**
	 * Sub-streams are disposed first and their errors are ignored. doFinal finishes the cipher
	 * with padding and block-size errors discarded, and obuffer is zeroed before the file is
	 * closed.
	 */
	public void dispose() throws IOException {
		for(Iterator<SharedFileCipherInputStream> iterator = subStreams.iterator(); iterator.hasNext();) {
			try {
				iterator.next().dispose();
			} catch (IOException e) {}
		}
		if (cipher != null) {
			try {
				cipher.doFinal();
			} catch (IllegalBlockSizeException ibe) {
			} catch (BadPaddingException bpe) {
			}
		}
		input.close();
		ostart = 0;
		ofinish = 0;
		// wipe buffered (possibly decrypted) data
		if (obuffer != null)
			for (int i=0;i<obuffer.length;i++)
				obuffer[i] = 0;
		file.close();
	}
	
	/**
	 * Builds the decrypting Cipher at once, so bad settings throw here, and stores the settings
	 * for resetCipher. Sub-streams only decrypt if created afterwards, since their cStart is fixed
	 * at construction.
	 */
	public void setCipher(String algorithm, Key key, AlgorithmParameterSpec paramSpec) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		cKey = key;
		cParamSpec = paramSpec;
		cTransformation = algorithm;
		Cipher decCipher = Cipher.getInstance(algorithm);
		decCipher.init(Cipher.DECRYPT_MODE, cKey, cParamSpec);
		cipher = decCipher;
	}
	
	/**
	 * A new Cipher restarts decryption from its initial state, which is why callers reposition the
	 * file before calling this. Settings come from the parent when the parent decrypts; if any
	 * setting is missing, the current cipher is kept. Clearing ostart and ofinish drops stale
	 * output.
	 */
	private void resetCipher() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		if (parent != null && parent.cipher != null) {
			cKey = parent.cKey;
			cParamSpec = parent.cParamSpec;
			cTransformation = parent.cTransformation;
		}
		if (cKey != null && cParamSpec != null && cTransformation != null) {
			Cipher decCipher = Cipher.getInstance(cTransformation);
			decCipher.init(Cipher.DECRYPT_MODE, cKey, cParamSpec);
			cipher = decCipher;
		}
		ostart = 0;
		ofinish = 0;
	}
}
