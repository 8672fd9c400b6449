/*
 * Builds MIME messages whose generated Message-ID carries the domain of the linked account's
 * email. The account is optional, and constructors without one fall back to a fixed suffix.
 */
package at.brirono.android.r2mail2;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class IDSaveMimeMessage extends MimeMessage {

	Account account;
	public IDSaveMimeMessage(Session session, Account account) {
		super(session);
		this.account = account;
	}

	public IDSaveMimeMessage(Session session) {
		super(session);
	}

	public IDSaveMimeMessage(Session session, InputStream is)
			throws MessagingException {
		super(session, is);
	}
	
	public IDSaveMimeMessage(Session session, InputStream is, Account account)
			throws MessagingException {
		super(session, is);
		this.account = account;
	}

	public IDSaveMimeMessage(MimeMessage message, Account account) throws MessagingException {
		super(message);
		this.account = account;
	}
	/**
	 * override to create a good looking message id
	 */
	@Override
	protected void updateMessageID() throws MessagingException {
		
		String suffix = null;
		if(account != null) {suffix = account.getAccountEmail();}
		
		if(suffix != null) {
			String[] split = suffix.split("@");
			if(split.length > 0) {
				suffix = "@" + (split[split.length-1]);
			}
		} else {
			suffix = "@R2Mail2";
		}
		StringBuffer s = new StringBuffer();
		// Dot-separated id parts: the hex hash code of this buffer object, characters 10 to 15 of
		// R2Mail2.RSA_PUB_KEY, then the current time in hex milliseconds.
		s.append(Integer.toHexString(s.hashCode()))
			.append('.')
			.append(R2Mail2.RSA_PUB_KEY.subSequence(10, 16))
			.append('.')
			.append(Long.toHexString(System.currentTimeMillis()))
			.append(suffix);
		setHeader("Message-ID", "<" + s.toString() + ">");
	}
}
