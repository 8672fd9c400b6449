/*
 * Finds the mail server settings for an address's domain in a bundled provider XML resource and
 * turns them into an object that can fill in an Account. getForEmail scans the XML for the first
 * provider entry listing the domain, then reads its incoming/outgoing server elements and its
 * oauth element into this object and its Server children. updateAccount then copies the servers'
 * host, port, security, authentication and username rules onto the account. The query methods tell
 * account setup whether a username, a password or an app password is needed, and whether OAuth can
 * be offered.
 */
package at.brirono.android.r2mail2;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class EmailProvider {
	// Possible values for ProtocolType
	public static final String PROTOCOL_IMAP = "imap";
	public static final String PROTOCOL_POP = "pop";
	public static final String PROTOCOL_EWS = "ews";
	public static final String PROTOCOL_SMTP = "smtp";
	// Possible value for serverType
	public static final int SERVER_INCOMING = 0;
	public static final int SERVER_OUTGOING = 1;
	// Possible Value for security
	public static final String SECURITY_STARTTLS = "starttls";
	public static final String SECURITY_TLS = "tls";
	public static final String SECURITY_NONE = "none";
	// Possible Value for AuthMethod
	public static final String AUTH_OAUTH2 = "oauth2";
	public static final String AUTH_PLAIN = "plain";
	public static final String AUTH_ENCRYPTED = "encrypted";
	public static final String AUTH_NONE = "none";
	// Password Format
	public static final String APP_PASSWORD_OPTIONAL = "optional";
	public static final String APP_PASSWORD_REQUIRED = "required";
	public static final String APP_PASSWORD_NA = "na";
	// Username Format
	public static final String USER_NAME_EMAIL = "email";
	public static final String USER_NAME_EMAIL_NO_DOMAIN = "email_without_domain";
	public static final String USER_NAME_OTHER = "other";

	private String name;
	/**
	 * Domain strings copied from the matching provider entry's domain attribute.
	 */
	private ArrayList domains = new ArrayList();
	/**
	 * Holds NA only until getForEmail sets the appPass attribute, which leaves null when that
	 * attribute is absent.
	 */
	private String appPassword = APP_PASSWORD_NA;
	private String appPassInfo;
	private boolean oauthEnabled = false;
	private String oauthAuthEndpoint;
	private String oauthTokenEndpoint;
	private String oauthAppId;
	private String oauthClientId;
	private String oauthClientIdDebug;
	private String oauthClientSecret;
	private boolean oauthRedirectHttps = false;
	/**
	 * isOauthAvailable needs at least one scope in this list.
	 */
	private ArrayList<String> oauthScopes = new ArrayList<>();
	private String oauthPrompt;
	/**
	 * Parameter name to value pairs parsed from the oauth element's additionalParameters
	 * attribute.
	 */
	private HashMap<String, String> oauthAdditionalParameter = new HashMap<>();
	/**
	 * At most one server per direction; addServer replaces any earlier one of the same type.
	 */
	private Server serverIncoming;
	private Server serverOutgoing;


	/**
	 * Scans the XML from the start. The match is on the address's domain against each provider's
	 * comma-separated domain attribute, compared exactly: case-sensitive and with no trimming, so
	 * "Example.org" does not match "example.org". Returns null when the email has no '@' or no
	 * provider matches. Parser errors are logged, not thrown.
	 */
	public static EmailProvider getForEmail(Context ctx, String email) {
		EmailProvider ret = null;
		String domain;
		XmlResourceParser xmlProvider =  ctx.getResources().getXml(R.xml.provider);
		FileLogger logger = FileLogger.getInstance();

		if (!email.contains("@")){
			return null;
		}

		// Only the text between the first and second '@' is used; "a@b@c" gives domain "b". An
		// address ending in '@' gives an empty domain, which matches no provider.
		domain = email.split("@", -1)[1];

		try {
			boolean found = false;
			// Setting found ends the scan after the first matching provider, so later entries
			// listing the same domain are ignored.
			while (xmlProvider.getEventType() != XmlResourceParser.END_DOCUMENT && !found) {
				if (xmlProvider.getEventType() == XmlResourceParser.START_TAG) {
					if ("provider".equals(xmlProvider.getName())) {
						// For example, "a.org,b.org" gives ["a.org", "b.org"]; spaces around
						// commas are kept and would stop a match.
						List<String> providerDomains = Arrays.asList(xmlProvider.getAttributeValue(null, "domain").split(","));
						if (providerDomains.contains(domain)) {
							found = true;
							ret = new EmailProvider();
							// Calls the List overload, which copies into the provider's own list
							// instead of keeping the fixed-size Arrays.asList result.
							ret.setDomains(providerDomains);
							ret.setName(xmlProvider.getAttributeValue(null, "name"));
							// With no appPass attribute this stores null, so both app password
							// checks return false.
							ret.setAppPassword(xmlProvider.getAttributeValue(null, "appPass"));
							ret.setAppPassInfo(xmlProvider.getAttributeValue(null, "appPassInfo"));
							xmlProvider.next();
							// Reads the entry's child events until the next event named provider,
							// which is this entry's closing tag. Only start tags are acted on.
							while (!xmlProvider.getName().equals("provider")) {
								if (xmlProvider.getEventType() == XmlResourceParser.START_TAG) {
									if (xmlProvider.getName().equals("incoming") || xmlProvider.getName().equals("outgoing")) {
										Server server;
										// The tag name alone sets the direction. A second incoming
										// or outgoing element replaces the first through
										// addServer.
										if ("outgoing".equals(xmlProvider.getName())) {
											server = new Server(SERVER_OUTGOING);
										} else {
											server = new Server(SERVER_INCOMING);
										}
										// Without an auth attribute the list stays empty.
										// updateAccount then leaves authentication unchanged, and
										// needPassword finds nothing for this server.
										if (xmlProvider.getAttributeValue(null, "auth") != null){
											server.setAuth(xmlProvider.getAttributeValue(null, "auth").split(","));
										}
										server.setHost(xmlProvider.getAttributeValue(null, "host"));
										// The port is kept as text and passed to the account
										// unchanged.
										server.setPort(xmlProvider.getAttributeValue(null, "port"));
										server.setSecurity(xmlProvider.getAttributeValue(null, "security"));
										server.setProtocol(xmlProvider.getAttributeValue(null, "type"));
										server.setUser(xmlProvider.getAttributeValue(null, "user"));

										ret.addServer(server);

									} else if (xmlProvider.getName().equals("oauth")) {
										ret.setOauthAuthEndpoint(xmlProvider.getAttributeValue(null, "authorizationEndpoint"));
										ret.setOauthTokenEndpoint(xmlProvider.getAttributeValue(null, "tokenEndpoint"));
										ret.setOauthAppId(xmlProvider.getAttributeValue(null, "appId"));
										ret.setOauthClientId(xmlProvider.getAttributeValue(null, "clientId"));
										ret.setOauthClientIdDebug(xmlProvider.getAttributeValue(null, "clientIdDebug"));
										ret.setOauthClientSecret(xmlProvider.getAttributeValue(null, "clientSecret"));
										// A missing attribute counts as false, so OAuth stays off
										// unless the element says enabled="true".
										ret.setOauthEnabled(xmlProvider.getAttributeBooleanValue(null, "enabled", false ));
										ret.setOauthRedirectHttps(xmlProvider.getAttributeBooleanValue(null, "redirectHttps", false));
										if (xmlProvider.getAttributeValue(null, "scopes") != null){
											ret.setOauthScopes(xmlProvider.getAttributeValue(null, "scopes").split(","));
										}
										ret.setOauthPrompt(xmlProvider.getAttributeValue(null, "prompt"));
										if (xmlProvider.getAttributeValue(null, "additionalParameters") != null){
											// entries have the form "name->value"
											for (String value :xmlProvider.getAttributeValue(null, "additionalParameters").split(",")){
												// For example, "a->b,c->d" yields {a: b, c: d}. An
												// entry without "->" is skipped, and "a->b->c" keeps
												// only a -> b.
												String[] tmp = value.split("->");
												if (tmp.length > 1){
													ret.putOauthAdditionalParameter(tmp[0], tmp[1]);
												}
											}
										}

									}
								}
								xmlProvider.next();
							}
						}
					}
				}
				// Moves past the current event. After a match this steps past the provider end
				// tag, and the loop then exits on found.
				xmlProvider.next();
			}
		} catch (XmlPullParserException e) {
			logger.e("Error parsing provider XML: "+e.getMessage(), e.getStackTrace());
		} catch (IOException e) {
			logger.e("Error parsing provider XML: "+e.getMessage(), e.getStackTrace());
		}

		return ret;
	}

	/**
	 * update the given account with the setting of this special Provider
	 * @param account
	 */
	public void updateAccount(Account account){
		// The incoming server sets the account type, host, port, security, authentication and
		// username. The outgoing block below sets the same fields except the type.
		if (serverIncoming != null){
			// A missing protocol means IMAP. An unrecognised protocol leaves the account type
			// unchanged.
			if (serverIncoming.getProtocol() == null) {
				account.setAccountType("IMAP");
			} else if (serverIncoming.getProtocol().equalsIgnoreCase(PROTOCOL_IMAP)) {
				account.setAccountType("IMAP");
			} else if (serverIncoming.getProtocol().equalsIgnoreCase(PROTOCOL_POP)) {
				account.setAccountType("POP");
			} else if (serverIncoming.getProtocol().equalsIgnoreCase(PROTOCOL_EWS)) {
				account.setAccountType("EXCHANGE");
			}
			account.setInHost(serverIncoming.getHost());
			account.setInPort(serverIncoming.getPort());
			// A value other than the three constants leaves the account's incoming security
			// unchanged.
			switch (serverIncoming.getSecurity()){
				case SECURITY_NONE:
					account.setInSecurity("none");
					break;
				case SECURITY_TLS:
					account.setInSecurity("tls");
					break;
				case SECURITY_STARTTLS:
					account.setInSecurity("starttls");
					break;
			}
			// Only the first listed method is applied: "oauth2,plain" sets oauth2.
			if (!serverIncoming.getAuth().isEmpty()) {
				switch (serverIncoming.getAuth().get(0)) {
					case AUTH_NONE:
						account.setInAuthentication("none");
						break;
					case AUTH_PLAIN:
						account.setInAuthentication("plain");
						break;
					case AUTH_ENCRYPTED:
						account.setInAuthentication("encrypted");
						break;
					case AUTH_OAUTH2:
						account.setInAuthentication("oauth2");
						break;
				}
			}
			if (serverIncoming.getUser() == null){
				account.setInUsername(account.getAccountEmail());
			}else if (serverIncoming.getUser().equalsIgnoreCase(USER_NAME_EMAIL)){
				account.setInUsername(account.getAccountEmail());
			}else if (serverIncoming.getUser().equalsIgnoreCase(USER_NAME_EMAIL_NO_DOMAIN) && account.getAccountEmail() != null){
				account.setInUsername(account.getAccountEmail().split("@")[0]);
			}
		}
		if (serverOutgoing != null){
			account.setOutHost(serverOutgoing.getHost());
			account.setOutPort(serverOutgoing.getPort());

			// As for incoming: an unrecognised value leaves the outgoing security unchanged.
			switch (serverOutgoing.getSecurity()){
				case SECURITY_TLS:
					account.setOutSecurity("tls");
					break;
				case SECURITY_NONE:
					account.setOutSecurity("none");
					break;
				case SECURITY_STARTTLS:
					account.setOutSecurity("starttls");
					break;
			}
			// Same rule as incoming: only the first listed method is applied.
			if (!serverOutgoing.getAuth().isEmpty()) {
				switch (serverOutgoing.getAuth().get(0)) {
					case AUTH_NONE:
						account.setOutAuthentication("none");
						break;
					case AUTH_PLAIN:
						account.setOutAuthentication("plain");
						break;
					case AUTH_ENCRYPTED:
						account.setOutAuthentication("encrypted");
						break;
					case AUTH_OAUTH2:
						account.setOutAuthentication("oauth2");
						break;
				}
			}
			// Same username rules as the incoming server, applied to the outgoing username.
			if (serverOutgoing.getUser() == null){
				account.setOutUsername(account.getAccountEmail());
			}else if (serverOutgoing.getUser().equalsIgnoreCase(USER_NAME_EMAIL)){
				account.setOutUsername(account.getAccountEmail());
			}else if (serverOutgoing.getUser().equalsIgnoreCase(USER_NAME_EMAIL_NO_DOMAIN) && account.getAccountEmail() != null){
				account.setOutUsername(account.getAccountEmail().split("@")[0]);
			}
		}
	}


	/**
	 * Returns false when the provider had no appPass attribute, since the stored value is then
	 * null.
	 */
	public boolean isAppPasswordRequired(){
		return APP_PASSWORD_REQUIRED.equals(getAppPassword());
	}

	public boolean isAppPasswordOptional(){
		return APP_PASSWORD_OPTIONAL.equals(getAppPassword());
	}

	/**
	 * Every condition must hold. An empty endpoint or client id, or no scopes, gives false. The
	 * app id and client secret are not checked.
	 */
	public boolean isOauthAvailable(){
		return oauthEnabled && getAllAuthMethods().contains(AUTH_OAUTH2) && !TextUtils.isEmpty(oauthAuthEndpoint)
		&& !TextUtils.isEmpty(oauthTokenEndpoint) && !TextUtils.isEmpty(oauthClientId) && !oauthScopes.isEmpty();
	}

	/**
	 * True when either server's user attribute is "other", ignoring case.
	 */
	public boolean needUsername(){
		for (Server server : getAllServer()){
			if (USER_NAME_OTHER.equalsIgnoreCase(server.getUser())){
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks the whole auth list, not only its first entry. So "oauth2,plain" still asks for a
	 * password, even though updateAccount picks oauth2.
	 */
	public boolean needPassword(){
		for (Server server : getAllServer()){
			if (server.getAuth().contains(AUTH_PLAIN) || server.getAuth().contains(AUTH_ENCRYPTED)){
				return true;
			}
		}
		return false;
	}

	public boolean needAdditionalInfo(){
		return needPassword() || needUsername();
	}

	/**
	 * The result starts as the incoming server's own auth list object rather than a copy, or a new
	 * empty list when there is no incoming server.
	 */
	public ArrayList<String> getAllAuthMethods(){
		ArrayList<String> ret = new ArrayList<>();
		if (serverIncoming != null){
			ret = serverIncoming.getAuth();
		}
		if (serverOutgoing != null){
			for (String item : serverOutgoing.getAuth()){
				if (!ret.contains(item)){
					ret.remove(item);
				}
			}
		}

		return ret;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		// Maps null to "", so callers can display the name without a null check.
		return name == null ? "" : name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the domains
	 */
	public ArrayList getDomains() {
		// Returns the live list, so changes to it change this provider.
		return domains;
	}

	/**
	 * @param domains the domains to set
	 */
	public void setDomains(ArrayList<String> domains) {
		// Replaces the reference, so the caller's list and this provider share one list.
		this.domains = domains;
	}

	/**
	 * Clears the current list and copies each item into it, keeping the list object itself.
	 */
	public void setDomains(List<String> domains){
		this.domains.clear();
		for (String item: domains){
			this.domains.add(item);
		}
	}

	/**
	 * @return the appPassword
	 */
	public String getAppPassword() {
		return appPassword;
	}

	/**
	 * @param appPassword the appPassword to set
	 */
	public void setAppPassword(String appPassword) {
		this.appPassword = appPassword;
	}

	/**
	 * @return the appPassInfo
	 */
	public String getAppPassInfo() {
		return appPassInfo;
	}

	/**
	 * @param appPassInfo the appPassInfo to set
	 */
	public void setAppPassInfo(String appPassInfo) {
		this.appPassInfo = appPassInfo;
	}

	/**
	 * @return the oauthEnabled
	 */
	public boolean isOauthEnabled() {
		return oauthEnabled;
	}

	/**
	 * @param oauthEnabled the oauthEnabled to set
	 */
	public void setOauthEnabled(boolean oauthEnabled) {
		this.oauthEnabled = oauthEnabled;
	}

	/**
	 * @return the oauthAuthEndpoint
	 */
	public String getOauthAuthEndpoint() {
		return oauthAuthEndpoint;
	}

	/**
	 * @param oauthAuthEndpoint the oauthAuthEndpoint to set
	 */
	public void setOauthAuthEndpoint(String oauthAuthEndpoint) {
		this.oauthAuthEndpoint = oauthAuthEndpoint;
	}

	/**
	 * @return the oauthTokenEndpoint
	 */
	public String getOauthTokenEndpoint() {
		return oauthTokenEndpoint;
	}

	/**
	 * @param oauthTokenEndpoint the oauthTokenEndpoint to set
	 */
	public void setOauthTokenEndpoint(String oauthTokenEndpoint) {
		this.oauthTokenEndpoint = oauthTokenEndpoint;
	}

	/**
	 * @return the oauthAppId
	 */
	public String getOauthAppId() {
		return oauthAppId;
	}

	/**
	 * @param oauthAppId the oauthAppId to set
	 */
	public void setOauthAppId(String oauthAppId) {
		this.oauthAppId = oauthAppId;
	}

	/**
	 * @return the oauthClientId
	 */
	public String getOauthClientId() {
		return oauthClientId;
	}

	/**
	 * @param oauthClientId the oauthClientId to set
	 */
	public void setOauthClientId(String oauthClientId) {
		this.oauthClientId = oauthClientId;
	}

	/**
	 * @return the oauthClientIdDebug
	 */
	public String getOauthClientIdDebug() {
		return oauthClientIdDebug;
	}

	/**
	 * @param oauthClientIdDebug the oauthClientIdDebug to set
	 */
	public void setOauthClientIdDebug(String oauthClientIdDebug) {
		this.oauthClientIdDebug = oauthClientIdDebug;
	}

	/**
	 * @return the oauthClientSecret
	 */
	public String getOauthClientSecret() {
		return oauthClientSecret;
	}

	/**
	 * @param oauthClientSecret the oauthClientSecret to set
	 */
	public void setOauthClientSecret(String oauthClientSecret) {
		this.oauthClientSecret = oauthClientSecret;
	}

	/**
	 * @return the oauthRedirectHttps
	 */
	public boolean isOauthRedirectHttps() {
		return oauthRedirectHttps;
	}

	/**
	 * @param oauthRedirectHttps the oauthRedirectHttps to set
	 */
	public void setOauthRedirectHttps(boolean oauthRedirectHttps) {
		this.oauthRedirectHttps = oauthRedirectHttps;
	}

	/**
	 * @return the oauthScopes
	 */
	public ArrayList<String> getOauthScopes() {
		return oauthScopes;
	}

	/**
	 * @param oauthScopes the oauthScopes to set
	 */
	public void setOauthScopes(ArrayList<String> oauthScopes) {
		this.oauthScopes = oauthScopes;
	}

	/**
	 * Clears and refills the current list. If a list was earlier handed in through the ArrayList
	 * overload, that caller's list is what gets changed.
	 */
	public void setOauthScopes(String[] items){
		this.oauthScopes.clear();
		for (String item: items){
			this.oauthScopes.add(item);
		}
	}

	/**
	 * @return the oauthPrompt
	 */
	public String getOauthPrompt() {
		return oauthPrompt;
	}

	/**
	 * @param oauthPrompt the oauthPrompt to set
	 */
	public void setOauthPrompt(String oauthPrompt) {
		this.oauthPrompt = oauthPrompt;
	}

	/**
	 * @return the oauthAdditionalParameter
	 */
	public HashMap<String, String> getOauthAdditionalParameter() {
		return oauthAdditionalParameter;
	}

	/**
	 * @param oauthAdditionalParameter the oauthAdditionalParameter to set
	 */
	public void setOauthAdditionalParameter(HashMap<String, String> oauthAdditionalParameter) {
		this.oauthAdditionalParameter = oauthAdditionalParameter;
	}

	/**
	 * Putting a name that is already present replaces its earlier value.
	 */
	public void putOauthAdditionalParameter(String name, String value){
		this.oauthAdditionalParameter.put(name, value);
	}

	/**
	 * Builds a new list on each call, incoming first. It holds zero, one or two entries, depending
	 * on which servers are set.
	 */
	public ArrayList<Server> getAllServer(){
		ArrayList<Server> ret = new ArrayList<>();
		if (serverIncoming != null){
			ret.add(serverIncoming);
		}

		if (serverOutgoing != null){
			ret.add(serverOutgoing);
		}

		return ret;
	}

	/**
	 * Any type other than SERVER_INCOMING goes to the outgoing slot.
	 */
	public void addServer(Server server){
		if (server.getServerType() == SERVER_INCOMING){
			serverIncoming = server;
		}else {
			serverOutgoing = server;
		}
	}

	/**
	 * Raw attribute text of one incoming or outgoing XML element, with a direction fixed at
	 * construction.
	 */
	public static class Server{
		private ArrayList<String> auth = new ArrayList<>();
		private String host;
		private String port;
		private String security;
		private String protocol;
		private String user;
		private final int serverType;

		public Server(int serverType){
			this.serverType = serverType;
		}

		public int getServerType(){
			return serverType;
		}

		/**
		 * @return the auth
		 */
		public ArrayList<String> getAuth() {
			return auth;
		}

		/**
		 * @param auth the auth to set
		 */
		public void setAuth(ArrayList<String> auth) {
			this.auth = auth;
		}

		/**
		 * Clears the current list and appends the items, so earlier methods are dropped. The order
		 * is kept, so the first item is the one updateAccount applies.
		 */
		public void setAuth(String[] items){
			this.auth.clear();
			for (String item: items){
				this.auth.add(item);
			}
		}

		/**
		 * @return the host
		 */
		public String getHost() {
			return host;
		}

		/**
		 * @param host the host to set
		 */
		public void setHost(String host) {
			this.host = host;
		}

		/**
		 * @return the port
		 */
		public String getPort() {
			return port;
		}

		/**
		 * @param port the port to set
		 */
		public void setPort(String port) {
			this.port = port;
		}

		/**
		 * @return the security
		 */
		public String getSecurity() {
			return security;
		}

		/**
		 * @param security the security to set
		 */
		public void setSecurity(String security) {
			this.security = security;
		}

		/**
		 * @return the protocol
		 */
		public String getProtocol() {
			return protocol;
		}

		/**
		 * @param protocol the protocol to set
		 */
		public void setProtocol(String protocol) {
			this.protocol = protocol;
		}

		/**
		 * @return the user
		 */
		public String getUser() {
			return user;
		}

		/**
		 * @param user the user to set
		 */
		public void setUser(String user) {
			this.user = user;
		}
	}


}
