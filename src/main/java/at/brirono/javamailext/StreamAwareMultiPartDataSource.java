/*
 * Exposes a MimeMultipart as a read-only MultipartDataSource. getInputStream rebuilds the
 * multipart's wire form from pieces: the preamble, then for each part a boundary line, a header
 * block and the body, then the closing boundary. The pieces are queued in an
 * InputStreamEnumeration and chained by a SequenceInputStream, so part bodies are read only as the
 * caller consumes the stream. MultipartDataHandler passes an instance to DataHandler.
 */
package at.brirono.javamailext;

import com.sun.mail.util.ASCIIUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.MultipartDataSource;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * Read-only MultipartDataSource that serializes a MimeMultipart as a
 * sequence of streams instead of buffering the whole content.
 */
public class StreamAwareMultiPartDataSource implements MultipartDataSource {

  private static final String NEWLINE = "\r\n";
  
  MimeMultipart multipart; 
  
  public StreamAwareMultiPartDataSource(MimeMultipart multipart){
    this.multipart = multipart;
  }

  @Override
  public String getName() {
    return null;
  }
  
  /**
   * @return The number of BodyParts.
   */
  public int getCount() {
    // Returns -1 when the multipart cannot count its parts, and the part loop in getInputStream
    // then adds nothing.
    try {
      return multipart.getCount();
    } catch (MessagingException e2) {
    }
    return -1;
  }
  
  /**
   * @param index
   * @return The BodyPart at specified index.
   */
  public BodyPart getBodyPart(int index) throws MessagingException {
    return multipart.getBodyPart(index);
  }
  
  @SuppressWarnings("unchecked")
  public java.io.InputStream getInputStream() throws IOException {

    InputStreamEnumeration isEnumeration = new InputStreamEnumeration();
    String multiPartBoundary = null;

    try {
      // Boundary lines are the Content-Type's boundary parameter prefixed with "--", so
      // boundary=abc gives "--abc".
      multiPartBoundary = "--"+new ContentType(multipart.getContentType()).getParameter("boundary");
     
      String preamble = multipart.getPreamble();
      if (preamble != null){
        byte[] preambleBytes = ASCIIUtility.getBytes(preamble);
        isEnumeration.addInputStream(new ByteArrayInputStream(preambleBytes));
        // A CRLF is added after a preamble that does not already end in CR or LF, so the first
        // boundary starts on its own line.
        if (preambleBytes.length > 0){
          if (preambleBytes[preambleBytes.length-1] != '\r' && preambleBytes[preambleBytes.length-1] != '\n'){
            isEnumeration.addInputStream(getNewInputStream(NEWLINE));
          }
        }
      }
      
      for (int i=0; i<getCount(); i++){
        isEnumeration.addInputStream(getNewInputStream(multiPartBoundary+NEWLINE));
        isEnumeration.addInputStream(getHeaderInputStream(multipart.getBodyPart(i)));
        // Body content is streamed in its transfer encoding, without being buffered here; a part
        // built in memory gives its data handler's stream.
        BodyPart bp = multipart.getBodyPart(i);
        InputStream body = null;
        if (bp instanceof MimeBodyPart) {
          try {
            // getRawInputStream gives the body still in its transfer encoding, which matches the
            // Content-Transfer-Encoding header just written. bp.getInputStream would give the
            // decoded data.
            body = ((MimeBodyPart)bp).getRawInputStream();
          } catch (MessagingException e) {
            // no raw content: the part was built in memory
          }
        }
        isEnumeration.addInputStream(body != null ? body : bp.getInputStream());
        isEnumeration.addInputStream(getNewInputStream(NEWLINE));
      }
      // end of multipart
      isEnumeration.addInputStream(getNewInputStream(multiPartBoundary+"--"));
      isEnumeration.addInputStream(getNewInputStream(NEWLINE));
      // NOTE: Postamble is ignored

      return new SequenceInputStream(isEnumeration);

    } catch (MessagingException e) {
      // Only the message text of the MessagingException is carried into the IOException.
      throw new IOException("MessagingException occurred - " + e.getMessage());
    }
   
  }
  
  /**
   * This datasource is not able to return outputsteams.
   */
  @Override
  public OutputStream getOutputStream() throws IOException {
    throw new IOException("This datasource is readonly!");
  }
 
  /**
   * @return The content-type of the source multipart.
   */
  public String getContentType() {
    return multipart.getContentType();
  }

  /**
   * List of streams handed out in insertion order to SequenceInputStream. count marks the next
   * stream to return, and nextElement returns null instead of throwing once all streams are used.
   */
  private class InputStreamEnumeration<InputStream> implements Enumeration {

    private ArrayList<InputStream> isList = new ArrayList<InputStream>();
    private int count = 0;
    
    public void addInputStream(InputStream anInputStream) {
      isList.add(anInputStream);// add the input stream
    }

    public boolean hasMoreElements() {
      return count < isList.size();
    }

    public InputStream nextElement() {
      if (hasMoreElements()) {
        return isList.get(count++);
      } else // return null (doesn't throw exception)
        return null;
    }
  }
  

  
  /**
   * Writes each header as "Name: value" plus CRLF, then a blank line that ends the block. If the
   * headers cannot be read, an empty stream is used and the part gets no header block.
   */
  private ByteArrayInputStream getHeaderInputStream(BodyPart bp){
    ByteArrayInputStream bais = null;
    try {
      StringBuilder sb = new StringBuilder();
      Enumeration<Header> allHeaders = bp.getAllHeaders();
      while (allHeaders.hasMoreElements()){
        Header h = (Header)allHeaders.nextElement();
        sb.append(h.getName()).append(": ").append(h.getValue()).append(NEWLINE);
      }
      sb.append(NEWLINE);
      bais = new ByteArrayInputStream(sb.toString().getBytes());
    } catch (MessagingException e){
      bais = new ByteArrayInputStream(new byte[0]);
    }
    
    return bais;
  }
  
  private ByteArrayInputStream getNewInputStream(String newLine) {
    return new ByteArrayInputStream(newLine.getBytes());
  }

}
