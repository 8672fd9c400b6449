/*
 * DataHandler that serializes a MimeMultipart by calling the multipart's own writeTo. The
 * StreamAwareMultiPartDataSource given to the superclass serves callers that read the content as a
 * stream instead.
 */
package at.brirono.javamailext;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

/**
 * DataHandler that writes the wrapped MimeMultipart directly to the output stream.
 */
public class MultipartDataHandler extends DataHandler {

  private MimeMultipart multipart;

  public MultipartDataHandler(MimeMultipart mp) {
    super(new StreamAwareMultiPartDataSource(mp));
    this.multipart = mp;
  }

  @Override
  public void writeTo(OutputStream os) throws IOException {

    // The constructor accepts a null multipart, so null is only caught here, at write time.
    if (multipart == null) {
      throw new IOException("Error writing data MimeMultipart is NULL.");
    } else
      try {
        multipart.writeTo(os);
      } catch (MessagingException me) {
        
        // writeTo may only throw IOException, so the MessagingException is wrapped and kept as the
        // cause.
        throw new IOException("Error writing MimeMultipart data to OutputStream: " + me.getMessage(), me);
      }
  }
}
