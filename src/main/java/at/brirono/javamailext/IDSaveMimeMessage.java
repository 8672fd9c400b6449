/*
 * Subclass of MimeMessage that replaces the generated Message-ID header with one whose domain part
 * comes from the account's e-mail address. The constructors only store the account, and it may
 * stay null. MimeMessage calls updateMessageID when it updates its headers, and that method reads
 * the account to pick the domain.
 */
package at.brirono.javamailext;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.R2Mail2;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * MimeMessage that builds its Message-ID from the account's mail domain.
 */
public class IDSaveMimeMessage extends MimeMessage {
  
  Account account;
 
  public IDSaveMimeMessage(Session session, Account account){
    super(session);
    this.account = account;
  }

  public IDSaveMimeMessage(Session session){
    super(session);
  }

  public IDSaveMimeMessage(Session session, InputStream is) throws MessagingException{
    super(session, is);
   }
  
  public IDSaveMimeMessage(Session session, InputStream is, Account account) throws MessagingException{
    super(session, is);
    this.account  = account;
   }
  
  public IDSaveMimeMessage(MimeMessage original, Account account) throws MessagingException {
    super(original);
    this.account  = account;
  }
  
  /*
   * @see javax.mail.internet.MimeMessage#updateMessageID()
   */
  @Override
  protected void updateMessageID() throws MessagingException {
    // modify the generated message ID
    
    String domain;
    // With no account, or an account whose e-mail is null, the domain falls back to "@local".
    if (account != null) domain = account.getAccountEmail(); else domain = null;
    
    if (domain != null){
      String[] splitter = domain.split("@");
      if (splitter.length > 0) domain = "@"+splitter[splitter.length-1]; 
    } else
      domain = "@local";
    
    StringBuffer uid = new StringBuffer();
    // The ID is the hex hash code of this new buffer, then the value of R2Mail2.getUid(), then the
    // current time in hex, all joined by dots. For example, a time of 4096 ms is written as
    // "1000".
    uid.append(Integer.toHexString(uid.hashCode())).append('.');
    uid.append(String.valueOf(R2Mail2.getUid())).append('.');
    uid.append(Long.toHexString(System.currentTimeMillis())).append(domain);
    this.setHeader("Message-ID", "<" + uid.toString() + ">");
  }
  
}
