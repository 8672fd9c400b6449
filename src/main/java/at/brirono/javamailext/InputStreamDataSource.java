package at.brirono.javamailext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Read-only DataSource that hands out a given InputStream, so attachments
 * can be streamed instead of loaded into memory.
 */
public class InputStreamDataSource implements DataSource {
  
  InputStream content;
  String filename; 
  String contentType;
  
  public InputStreamDataSource(String filename, String contentType, InputStream content){
    this.content = content;
    this.filename = filename; 
    this.contentType = contentType;
  }

  @Override
  public String getContentType() {
    return contentType;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    // Every call returns the same stream object, so once it has been read a second reader gets it
    // at its end, not from the start.
    return content;
  }

  @Override
  public String getName() {
    return filename;
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    // Read-only: callers get null, not a stream, and must check before writing.
    return null;
  }

}
