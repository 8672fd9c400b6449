package at.brirono.android.r2mail2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class InputStreamDataSource implements DataSource {

	InputStream content;
	String filename;
	String contentType;
	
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
	public InputStream getInputStream() throws IOException {
		return content;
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
