/*
 * Round-trips one fixed UTF-8 payload through the AES helpers: a stream whose key travels in
 * password-encrypted JSON metadata, a string through Base64, a password-protected file, and a file
 * that is written twice before its metadata is taken. Every ciphertext is searched byte by byte
 * for the word "Secret" to show the plaintext is not stored as is. Every decryption must return
 * the exact input bytes. The wrong-password cases pass either by throwing or by yielding different
 * text.
 */
package at.brirono.android.r2mail2.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The AES string, stream and file encryption that notes, pictures, backups and files rest on. */
@RunWith(RobolectricTestRunner.class)
public class EncryptionRoundTripTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each repeat is 32 chars but 33 UTF-8 bytes because of the ü, so DATA is 16500 bytes. That
	 * covers multibyte characters and both CR LF and LF, and it is far longer than the 1000-byte
	 * read buffer.
	 */
	private static final byte[] DATA = "Secret text, ümlauts and\r\nlines\n".repeat(500).getBytes(StandardCharsets.UTF_8);

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1000];
		int n;
		// read returns -1 at end of stream, which ends the loop; 16500 bytes take at least 17
		// reads.
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		// The stream is closed here, so callers hand over streams they do not use again.
		in.close();
		return out.toByteArray();
	}

	/** as a backup writes its entries: the key travels in password-encrypted metadata */
	@Test
	public void streamWithPasswordMetaDataRoundTripsAndRefusesWrongPassword() throws Exception {
		// The metadata comes from a throwaway stream. Only its JSON is kept for decryption, which
		// rebuilds the metadata from that JSON rather than reusing md.
		AESEncryptedStreamMetaData md = new AESEncryptedStream(null, null, null, false)
				.getMetaData(new MetaDataEncryptorPassword("backup-pass"));
		JSONObject json = md.getJson();

		AESEncryptedStream enc = new AESEncryptedStream();
		enc.setMetaData(md);
		ByteArrayOutputStream cipher = new ByteArrayOutputStream();
		OutputStream out = enc.getOutputStream(cipher);
		out.write(DATA);
		out.close();
		assertEquals(-1, indexOf(cipher.toByteArray(), "Secret".getBytes()));

		AESEncryptedStream dec = new AESEncryptedStream();
		dec.setMetaData(new AESEncryptedStreamMetaData(new MetaDataEncryptorPassword("backup-pass"), json));
		assertArrayEquals(DATA, readAll(dec.getInputStream(new ByteArrayInputStream(cipher.toByteArray()))));

		// Either outcome passes: an exception from the metadata or the stream, or output that
		// differs from DATA.
		try {
			AESEncryptedStream wrong = new AESEncryptedStream();
			wrong.setMetaData(new AESEncryptedStreamMetaData(new MetaDataEncryptorPassword("wrong-pass"), json));
			byte[] got = readAll(wrong.getInputStream(new ByteArrayInputStream(cipher.toByteArray())));
			assertNotEquals(new String(DATA, StandardCharsets.UTF_8), new String(got, StandardCharsets.UTF_8));
		} catch (MetaDataEncryptorException | EncryptedStreamException expected) {
		}
	}

	@Test
	public void stringRoundTripsThroughBase64() throws Exception {
		AESEncryptedString s = new AESEncryptedString();
		String text = new String(DATA, StandardCharsets.UTF_8);
		String b64 = s.encryptToBase64(text);
		assertEquals(-1, b64.indexOf("Secret"));
		// Building a second instance from the first one's key, IV and mode, with null and false
		// for the rest, shows that these three values are enough to decrypt.
		AESEncryptedString other = new AESEncryptedString(s.getAESKey(), s.getIV(), s.getAESEncryptionMode(), null, false);
		assertEquals(text, other.decryptFromBase64(b64));
	}

	@Test
	public void passwordEncryptedFileRoundTripsAndRefusesWrongPassword() throws Exception {
		File f = new File(tmp.getRoot(), "plain.txt");
		AESPasswordEncryptedFile enc = new AESPasswordEncryptedFile(f, "file-pass", "salt");
		OutputStream out = enc.getOutputStream();
		out.write(DATA);
		out.close();
		// The encrypted bytes are read from the File the object reports, which is not assumed to
		// be f.
		File stored = enc.getEncryptedFile();
		assertEquals(-1, indexOf(Files.readAllBytes(stored.toPath()), "Secret".getBytes()));

		assertArrayEquals(DATA, readAll(new AESPasswordEncryptedFile(stored, "file-pass", "salt").getInputStream()));
		try {
			// Any exception counts as a refusal here.
			byte[] got = readAll(new AESPasswordEncryptedFile(stored, "wrong-pass", "salt").getInputStream());
			assertNotEquals(new String(DATA, StandardCharsets.UTF_8), new String(got, StandardCharsets.UTF_8));
		} catch (Exception expected) {
		}
	}

	/** as a note attachment is stored: written, its metadata taken, written again and its metadata taken again */
	@Test
	public void fileWrittenTwiceReadsBackTheSecondContent() throws Exception {
		byte[] second = "the second content".getBytes(StandardCharsets.UTF_8);
		AESEncryptedFile enc = new AESEncryptedFile(new File(tmp.getRoot(), "note.txt"), null, "SHA-256", false, false, true);
		enc.createFromStream(new ByteArrayInputStream(DATA));
		// The result of this first metadata call is discarded. Decrypting with metadata from the
		// second call must yield the second content, not DATA.
		enc.getMetaDataString(null, true);
		enc.createFromStream(new ByteArrayInputStream(second));
		String encInfo = enc.getMetaDataString(null, true);

		AESEncryptedFile dec = new AESEncryptedFile(new File(enc.getEncryptedFilePath()), new AESEncryptedFileMetaData(null, encInfo, true));
		assertArrayEquals(second, readAll(dec.getInputStream()));
	}

	/**
	 * Naive search that returns the first offset where needle matches, or -1. An empty needle
	 * matches at 0; a needle longer than hay never enters the loop and returns -1.
	 */
	private static int indexOf(byte[] hay, byte[] needle) {
		outer:
		for (int i = 0; i + needle.length <= hay.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
