/*
 * Holds one security rule as values set once in the constructor: its database id, order, from and
 * rcpt strings, UI state and key ids. Encryption and signing are kept as integer codes that
 * getEncryptionType and getSignatureType return unchanged, while encrypt() and sign() treat any
 * nonzero code as enabled.
 */
package at.brirono.android.r2mail2.provider;

public class SecurityRule {
	private int dbid;
	private int order;
	private String from;
	private String rcpt;
	private int uistate;
	private int encrypt;
	private int enckeyid;
	private int sign;
	private int signkeyid;

	public SecurityRule(int dbid, int order, String from, String rcpt, int uistate, int encrypt, int enckeyid, int sign, int signkeyid) {
		this.dbid = dbid;
		this.order = order;
		this.from = from;
		this.rcpt = rcpt;
		this.uistate = uistate;
		this.encrypt = encrypt;
		this.enckeyid = enckeyid;
		this.sign = sign;
		this.signkeyid = signkeyid;
	}

	public boolean encrypt() {
		return encrypt != 0;
	}

	public boolean sign() {
		return sign != 0;
	}

	public int getEncryptionType() {
		return encrypt;
	}

	public int getSignatureType() {
		return sign;
	}

	public int getEncryptionKeyID() {
		return enckeyid;
	}

	public int getSignatureKeyID() {
		return signkeyid;
	}

	public int getUIState() {
		return uistate;
	}

	public int getDBid() {
		return dbid;
	}
	
	public int getOrder() {
		return order;
	}

	public String getFrom() {
		return from;
	}

	public String getRcpt() {
		return rcpt;
	}
}
