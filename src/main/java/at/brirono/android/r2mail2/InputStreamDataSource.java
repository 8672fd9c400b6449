/*
 * Lets JavaMail read an attachment stream more than once. The wrapped stream is read only once and
 * cached as bytes, and each getInputStream call returns a fresh stream over that copy.
 */
package at.brirono.android.r2mail2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class InputStreamDataSource implements DataSource {

	InputStream content;
	String filename;
	String contentType;
	private byte[] data;
	
	public InputStreamDataSource(String name, String contentType, InputStream inputStream) {
		content = inputStream;
		filename= name;
		this.contentType = contentType;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public synchronized InputStream getInputStream() throws IOException {
		// The first call drains and closes the source stream. Being synchronized, two first calls
		// cannot both read it, and later calls reuse the cached bytes.
		if (data == null) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			try {
				while ((n = content.read(chunk)) != -1) {
					buffer.write(chunk, 0, n);
				}
			} finally {
				content.close();
			}
			data = buffer.toByteArray();
		}
		return new ByteArrayInputStream(data);
	}

	@Override
	public String getName() {
		return filename;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return null;
	}

}
