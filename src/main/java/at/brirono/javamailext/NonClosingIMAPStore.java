package at.brirono.javamailext;

import com.sun.mail.imap.IMAPStore;

import javax.mail.Session;
import javax.mail.URLName;

/**
 * IMAPStore whose finalize() marks the store as not connected
 * before the superclass finalizer runs.
 */
public class NonClosingIMAPStore extends IMAPStore {

  public NonClosingIMAPStore(Session session, URLName url) {
    super(session, url);
  }

  protected NonClosingIMAPStore(Session session, URLName url, String name, boolean isSSL) {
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
