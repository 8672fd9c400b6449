package at.brirono.javamailext;

import com.sun.mail.pop3.POP3Store;

import javax.mail.Session;
import javax.mail.URLName;

/**
 * POP3Store whose finalize() marks the store as not connected
 * before the superclass finalizer runs.
 */
public class NonClosingPOPStore extends POP3Store {

  public NonClosingPOPStore(Session session, URLName urlname) {
    super(session, urlname);
  }


  protected NonClosingPOPStore(Session session, URLName url, String name, boolean isSSL) {
    super(session, url, name, isSSL);
  }

  /**
   * Destructor
   * 
   */
  @Override
  protected void finalize() throws Throwable {
    // Clearing the connected flag before the superclass finalizer runs keeps that finalizer from
    // treating the store as open during garbage collection.
    super.setConnected(false);
    super.finalize();
  }

}
