package at.brirono.android.r2mail2.ui;

import android.net.Uri;

import java.util.Locale;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * A mail address (as stored with a message, e.g. "Name &lt;name@example.org&gt;" or a list of
 * such) and, after {@link #lookup(ContactHelper)}, the address book contact with its first
 * address.
 */
public class Contact {

	/** the address text as given */
	private final String address;
	/** all parsed addresses, null if the text could not be parsed */
	private InternetAddress[] addresses;
	/** the first parsed address */
	private InternetAddress internetAddress;

	private boolean contactFound = false;
	private String displayName;
	private String nickName;
	private Uri photoUri;

	public Contact(String address) {
		this.address = address;
		if (address != null && address.trim().length() > 0) {
			try {
				// Non-strict parsing accepts a comma-separated list and looser syntax. An empty
				// result leaves addresses null, so getEmailUnicode falls back to the text.
				InternetAddress[] parsed = InternetAddress.parse(address, false);
				if (parsed.length > 0) {
					addresses = parsed;
					internetAddress = parsed[0];
				}
			} catch (AddressException e) {
				// not an address: only the text is shown
			}
		}
	}

	/**
	 * Looks the address up in the address book.
	 */
	public void lookup(ContactHelper helper) {
		// Without a parsed address there is nothing to query. contactFound then keeps its value,
		// which is false for a new object.
		if (helper != null && internetAddress != null) {
			contactFound = helper.lookup(this);
		}
	}

	/**
	 * Only ContactHelper.lookup fills these. The getters hide them while contactFound is false.
	 */
	void setContactData(String displayName, String nickName, Uri photoUri) {
		this.displayName = displayName;
		this.nickName = nickName;
		this.photoUri = photoUri;
	}

	public boolean isContactFound() {
		return contactFound;
	}

	/** name of the address book contact, null if none was found */
	public String getDisplayName() {
		return contactFound ? displayName : null;
	}

	/** nickname of the address book contact, null if none was found or it has none */
	public String getNickName() {
		return contactFound ? nickName : null;
	}

	/** photo of the address book contact, null if none was found or it has none */
	public Uri getPhotoUri() {
		return contactFound ? photoUri : null;
	}

	/** the first parsed address, null if the text holds none */
	public InternetAddress getInternetAddress() {
		return internetAddress;
	}

	/** the bare e-mail address (name@example.org), null if the text holds none */
	public String getEmailAddress() {
		if (internetAddress != null) {
			String email = internetAddress.getAddress();
			// An empty address part counts as none, so the fallbacks use the text as given.
			if (email != null && email.length() > 0) {
				return email;
			}
		}
		return null;
	}

	/** the bare e-mail address, or the text as given if it holds none */
	public String getEmailAddressWithFallback() {
		String email = getEmailAddress();
		if (email != null) {
			return email;
		}
		return address != null ? address : "";
	}

	/** the (decoded) personal name of the address, or the e-mail address if it has none */
	public String getEmailPersonalWithFallback() {
		if (internetAddress != null) {
			String personal = internetAddress.getPersonal();
			if (personal != null && personal.trim().length() > 0) {
				return personal;
			}
		}
		return getEmailAddressWithFallback();
	}

	/** all addresses with decoded names, e.g. "Name &lt;name@example.org&gt;, other@example.org" */
	public String getEmailUnicode() {
		if (addresses == null) {
			return address != null ? address : "";
		}
		StringBuilder result = new StringBuilder();
		for (InternetAddress a : addresses) {
			if (result.length() > 0) {
				result.append(", ");
			}
			result.append(a.toUnicodeString());
		}
		return result.toString();
	}

	/**
	 * Two contacts are equal when they have the same e-mail address (case does not matter), or,
	 * without addresses, the same text.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Contact)) {
			return false;
		}
		Contact other = (Contact) o;
		String email = getEmailAddress();
		String otherEmail = other.getEmailAddress();
		if (email != null || otherEmail != null) {
			// Locale.US keeps the lowercasing independent of the device language.
			return email != null && otherEmail != null
					&& email.toLowerCase(Locale.US).equals(otherEmail.toLowerCase(Locale.US));
		}
		return address == null ? other.address == null : address.equals(other.address);
	}

	@Override
	public int hashCode() {
		// This must stay in step with equals (the lowercased address, else the text), so that
		// equal contacts hash alike.
		String email = getEmailAddress();
		if (email != null) {
			return email.toLowerCase(Locale.US).hashCode();
		}
		return address != null ? address.hashCode() : 0;
	}
}
