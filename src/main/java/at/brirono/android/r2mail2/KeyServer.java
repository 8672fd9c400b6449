/*
 * Keeps the settings of one key server (an LDAP directory or an HTTP key server) in the app's
 * default SharedPreferences and searches that server for X.509 certificates or PGP public keys. A
 * KeyServer either loads its fields for an existing id or takes the first free id. Setters stage
 * changes in a shared Editor, which only save(), delete() and setEnabled() commit. search()
 * applies the optional regex filter and then passes the query to the LDAP or the HTTP path, and
 * both return KeySearchResult wrappers. Static helpers list, enable or delete every stored server
 * by scanning the numbered slots.
 */
package at.brirono.android.r2mail2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import at.brirono.android.r2mail2.crypto.CustomSSLSocketFactory;
import at.brirono.android.r2mail2.crypto.FullPGPPublicKeyRing;
import at.brirono.android.r2mail2.crypto.FullX509Certificate;
import at.brirono.android.r2mail2.exceptions.HttpException;
import at.brirono.android.r2mail2.exceptions.KeyServerException;

import com.unboundid.ldap.sdk.DereferencePolicy;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.net.ssl.HttpsURLConnection;

import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;

public class KeyServer {

    /**
     * Every preference key is PREFS_PREFIX + id + "_" + one of the suffixes below, for example
     * "keyserver_3_host" for server 3.
     */
    private static final String PREFS_PREFIX = "keyserver_";
    private static final String NAME = "name";
    private static final String HOST = "host";
    private static final String PORT = "port";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "pass";
    private static final String BASEDN = "basedn";
    private static final String TYPE = "type";
    private static final String KEYATT = "keyatt";
    /**
     * Values are read and written under this exact string, so changing it would leave earlier
     * stored values unread.
     */
    private static final String SERIALATT = "serailatt";
    private static final String EMAILATT = "emailatt";
    private static final String CNATT = "cnatt";
    private static final String KEYTYPE = "keytype";
    private static final String SSL = "isssl";
    private static final String ENABLED = "enabled";
    private static final String FILTER = "searchFilter";
    private static final String FILTER_NOT = "searchFilterNot";
    
    private FileLogger log = FileLogger.getInstance();

    private String name;
    private String host;
    /**
     * -1 means no port is stored; each search path replaces it with a protocol default before it
     * connects.
     */
    private int port;
    private String username;
    private String password;
    private String basedn;
    private String type;
    private String keyAttribute;
    private String serialAttribute;
    private String emailAttribute;
    private String cnAttribute;
    private String keytype;
    private boolean isSSL = false;
    private boolean isEnabled = true;
    private String filter;
    private boolean filterNot;
    
    /**
     * Slot number; it fixes PREFIX and so every preference key this instance touches.
     */
    private int id;
    /**
     * Holds "keyserver_<id>_", the prefix shared by all of this server's keys.
     */
    private String PREFIX;
    /**
     * Collects staged puts and removes; nothing reaches storage until one of the methods here
     * calls commit().
     */
    private Editor editor;
    private Context mContext;

    /**
     * Static, so every constructor call replaces it and all instances share it; load() reads
     * through it.
     */
    private static SharedPreferences settings;

    /**
     * Pairs a key type tag with the parsed key object; as a non-static inner class it is built
     * only through a KeyServer instance.
     */
    public class KeySearchResult {
        private String type;
        private Object key;
        
        KeySearchResult(String type, Object key) {
            this.type = type;
            this.key = key;
        }
        
        public String getType() {
            return type;
        }
        
        /**
         * Returns the key only when the tag is X.509 and the object really has this class,
         * otherwise null, so callers must check for null.
         */
        public FullX509Certificate getCert() {
            if (KeyType.X509.equals(type) && (key instanceof FullX509Certificate))
                return (FullX509Certificate)key;
            else
                return null;
        }
        
        /**
         * Same check as getCert but for PGP: both the tag and the object's class must agree, or
         * the result is null.
         */
        public PGPPublicKeyRing getPGPPubKey() {
            if (KeyType.PGP.equals(type) && (key instanceof PGPPublicKeyRing))
                return (PGPPublicKeyRing)key;
            else
                return null;
        }
    }
    
    /**
     * Integer codes passed as searchattribute to search(); searchLDAP maps each code to the
     * configured LDAP attribute name.
     */
    public static class SearchAttribute {
        public static final int EMAIL = 0;
        public static final int CN = 1;
        public static final int SERIAL = 2;
    }
    
    public static class KeyServerType {
        public static final String LDAP = "LDAP";
        public static final String HTTP = "HTTP";
        /**
         * Holds both type names in a fixed order, for callers that need the whole set.
         */
        public static final String types[] = {LDAP, HTTP};
    }
    
    public static class KeyType {
        public static final String X509 = "X.509";
        public static final String PGP = "PGP";
        /**
         * Lists PGP before X.509; callers that index into this array depend on that order.
         */
        public static final String types[] = {PGP, X509};
    }
    
    // create a new key server object with an existing id
    public KeyServer(Context c, int id) throws KeyServerException {
        if (c == null)
            throw new KeyServerException("Context may not be null!");
        
        settings = PreferenceManager.getDefaultSharedPreferences(c);
        editor = settings.edit();
        this.id = id;
        PREFIX = PREFS_PREFIX + id + "_";
        mContext = c;
        load();
    }
    
    // create a new key server with a new id and type
    public KeyServer(Context c, String type) throws KeyServerException {
        if (c == null)
            throw new KeyServerException("Context may not be null!");
        
        settings = PreferenceManager.getDefaultSharedPreferences(c);
        editor = settings.edit();
        id = getNextID();
        this.type = type;
        PREFIX = PREFS_PREFIX + id + "_";
        editor.putString(PREFIX + TYPE, type);
        mContext = c;
    }
    
    /**
     * Defaults for absent keys: name and host "", port -1, type LDAP, key type X.509, SSL and
     * enabled false, and null for the remaining strings.
     */
    private void load() {
        name = settings.getString(PREFIX + NAME, "");
        host = settings.getString(PREFIX + HOST, "");
        port = settings.getInt(PREFIX + PORT, -1);
        username = settings.getString(PREFIX + USERNAME, null);
        password = settings.getString(PREFIX + PASSWORD, null);
        basedn = settings.getString(PREFIX + BASEDN, null);
        type = settings.getString(PREFIX + TYPE, KeyServerType.LDAP);
        keyAttribute = settings.getString(PREFIX + KEYATT, null);
        serialAttribute = settings.getString(PREFIX + SERIALATT, null);
        emailAttribute = settings.getString(PREFIX + EMAILATT, null);
        cnAttribute = settings.getString(PREFIX + CNATT, null);
        keytype = settings.getString(PREFIX + KEYTYPE, KeyType.X509);
        isSSL = settings.getBoolean(PREFIX + SSL, false);
        filter = settings.getString(PREFIX + FILTER, null);
        filterNot = settings.getBoolean(PREFIX + FILTER_NOT, false);
        isEnabled = settings.getBoolean(PREFIX + ENABLED, false);
    }
    
    /**
     * Scans upward from 0 for the first slot with no stored name, which reuses gaps: with slots 0,
     * 1 and 3 stored it returns 2.
     */
    private int getNextID() {
        int i = 0;
        while (settings.contains(PREFS_PREFIX + i + "_" + NAME)) {
            i++;
        }
        return i;
    }
    
    /**
     * Checks only the in-memory name, which is null just for a new server whose name was never
     * set, then commits every staged edit at once.
     */
    public void save() throws KeyServerException {
        if (name == null)
            throw new KeyServerException("Name may not be NULL");
        editor.commit();
    }
    
    /**
     * Stages removal of every key under this prefix and commits at once; the in-memory fields keep
     * their values.
     */
    public void delete() {
        editor.remove(PREFIX + NAME);
        editor.remove(PREFIX + HOST);
        editor.remove(PREFIX + PORT);
        editor.remove(PREFIX + USERNAME);
        editor.remove(PREFIX + PASSWORD);
        editor.remove(PREFIX + BASEDN);
        editor.remove(PREFIX + TYPE);
        editor.remove(PREFIX + KEYATT);
        editor.remove(PREFIX + SERIALATT);
        editor.remove(PREFIX + EMAILATT);
        editor.remove(PREFIX + CNATT);
        editor.remove(PREFIX + KEYTYPE);
        editor.remove(PREFIX + SSL);
        editor.remove(PREFIX + FILTER);
        editor.remove(PREFIX + FILTER_NOT);
        editor.remove(PREFIX + ENABLED);
        editor.commit();
    }
    
    /**
     * Only slots 0 to 49 are scanned, and a slot counts as present when its name key exists. A
     * server whose constructor throws is left out.
     */
    public static ArrayList<KeyServer> getAllKeyServers(Context c, boolean enabledOnly) {
        ArrayList<KeyServer> result = new ArrayList<KeyServer>();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
        
        for (int i = 0; i < 50; i++) {
            if (settings.contains(PREFS_PREFIX + i + "_" + NAME)) {
                try {
                    if (! enabledOnly || (enabledOnly && 
                            settings.getBoolean(PREFS_PREFIX + i + "_" + ENABLED, false))) {
                        KeyServer s = new KeyServer(c, i);
                        result.add(s);
                    }
                } catch (KeyServerException kse) {
                    // can't create
                }
            }
        }
        
        // Sorts ascending by String.compareTo, which is case-sensitive; names loaded from storage
        // default to "", so they are never null here.
        Collections.sort(result, new Comparator<KeyServer>() {
            @Override
            public int compare(KeyServer ks1, KeyServer ks2) {
                return ks1.getName().compareTo(ks2.getName());
            }});
        
        return result;
    }
    
    /**
     * Marks every slot from 0 to 49 that has a stored name as enabled and writes all of them in
     * one commit.
     */
    public static void enableAllKeyServer(Context c) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
        Editor edit = settings.edit();
        for (int i = 0; i < 50; i++) {
            if (settings.contains(PREFS_PREFIX + i + "_" + NAME)) {
                edit.putBoolean(PREFS_PREFIX + i + "_" + ENABLED, true);
            }
        }
        edit.commit();
    }
    
    public static void deleteAllKeyServers(Context c) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
        deleteAllKeyServers(settings, settings.edit(), true);
    }
    
    /**
     * Removes every key that starts with "keyserver_" for all ids and any suffix, not just the
     * known ones. With commit false the caller can batch these removals with its own edits on the
     * same editor.
     */
    public static void deleteAllKeyServers(SharedPreferences pref, Editor editor, boolean commit) {
        Map<String,?> saved = pref.getAll();
        for (String key : saved.keySet()) {
            if (key.startsWith("keyserver_")) {
                editor.remove(key);
            }
        }
        
        if (commit) 
            editor.commit();
    }
    
    /**
     * Connects without SSL to host:port and reads the root DSE's naming contexts, which are
     * candidates for the base DN. It returns null when host is null.
     */
    public String[] fetchDNs() throws LDAPException {
        if (host != null) {
            LDAPConnection con = new LDAPConnection();
            con.connect(host, port);
            return con.getRootDSE().getNamingContextDNs();
        }
        return null;
    }
    
    public ArrayList<KeySearchResult> search(String searchstring, int searchattribute, boolean hideInvalid) 
            throws LDAPException, HttpException, IOException, GeneralSecurityException {
        
        if (filter != null) {
            try {
                // Compiles only to check the syntax. An invalid pattern is logged and the search
                // runs unfiltered.
                Pattern.compile(filter);
                if (filterNot && searchstring.matches(filter)) {
                    // search string matches filter but we want it to not match -> do not search
                    return new ArrayList<KeySearchResult>();
                } else if (! filterNot && ! searchstring.matches(filter)) {
                    // search string does not match filter but we want it to match -> do not search
                    return new ArrayList<KeySearchResult>();
                }
            } catch (PatternSyntaxException e) {
                // invalid pattern, don't use
                log.e("Error filter is no regular expression: " + filter);
            }
        }
        
        // Any type other than "LDAP" takes the HTTP path.
        if (KeyServerType.LDAP.equals(type)) {
            return searchLDAP(searchstring, searchattribute, hideInvalid);
        } else {
            return searchHTTP(searchstring, searchattribute, hideInvalid);
        }
    }
    
    private ArrayList<KeySearchResult> searchLDAP(String searchstring, int searchattribute, boolean hideInvalid) 
            throws LDAPException, IOException, GeneralSecurityException {
        
        ArrayList<KeySearchResult> result = new ArrayList<KeySearchResult>();
        
        String searchatt = null;
        // An unknown code, or a code whose attribute is not configured, leaves searchatt null; the
        // method then returns an empty list without connecting.
        switch (searchattribute) {
        case SearchAttribute.CN:
            searchatt = cnAttribute;
            break;
        case SearchAttribute.EMAIL:
            searchatt = emailAttribute;
            break;
        case SearchAttribute.SERIAL:
            searchatt = serialAttribute;
            break;
        }
        
        if (searchatt != null) {
            // build filter, escaping the user supplied search string
            Filter filter = Filter.create("(" + searchatt + "=*" + Filter.encodeValue(String.valueOf(searchstring)) + "*)");
            // Searches the whole subtree under the base DN, never dereferences aliases, and stops
            // at 50 entries or 15 seconds. Only keyAttribute is requested, since that is the only
            // value read back.
            SearchRequest sr = new SearchRequest(getBasedn(), SearchScope.SUB, DereferencePolicy.NEVER, 50, 15,
            		false, filter, keyAttribute);
            
            LDAPConnection con;
            if (isSSL) {
                con = new LDAPConnection(new CustomSSLSocketFactory(mContext, host));
            } else {
                con = new LDAPConnection();
            }
            
            // Uses 636 for LDAPS and 389 for plain LDAP; the value is written to the field, not to
            // preferences, so later calls in this instance reuse it.
            if (port == -1) 
                port = (isSSL?636:389);
                    
            try {
            // Waits up to 10000 ms to connect; the finally block closes the connection on every
            // path, including exceptions from bind or search.
            con.connect(host, port, 10000);
            
            // Binds only when a username is set; otherwise the search runs anonymously.
            if (username != null) 
                con.bind(username, password);
            
            if (con.isConnected()) {
                SearchResult res = con.search(sr);
                if (res != null) {
                    List<SearchResultEntry> entries = res.getSearchEntries();
                    for (SearchResultEntry entry : entries) {
                        // Takes the first value of the key attribute as raw bytes; entries without
                        // it are skipped.
                        byte[] keyBytes = entry.getAttributeValueBytes(keyAttribute);
                        if (keyBytes == null)
                            continue;
                        if (KeyType.X509.equals(keytype)) {
                            try {
                                FullX509Certificate cert = new FullX509Certificate(keyBytes);
                                // Invalid certificates are kept only when hideInvalid is false,
                                // while the PGP branch keeps just rings with a valid key whatever
                                // hideInvalid says.
                                if (cert.isValid() || ! hideInvalid)
                                    result.add(new KeySearchResult(KeyType.X509, cert));
                            } catch (CertificateException ce) {
                                // not a valid certificate
                                log.e("Error getting certificate from LDAP: " + ce.getMessage(), ce.getStackTrace());
                            } catch (UnsupportedEncodingException e) {
                                log.e("Error getting certificate from LDAP: " + e.getMessage(), e.getStackTrace());
                            }
                        } else {
                            try {
                                // The decoder stream accepts both ASCII-armored and binary input.
                                InputStream in = PGPUtil.getDecoderStream(new ByteArrayInputStream(keyBytes));
                                boolean done = false;
                                // Keeps building a new object factory on the same stream for as
                                // long as the previous factory returned at least one object. It
                                // stops after a factory yields nothing.
                                while (! done) {
                                    PGPObjectFactory pgpF = new BcPGPObjectFactory(in);
                                    done = true;
                                    Object pgpobject;
                                    while ((pgpobject = pgpF.nextObject()) != null) {
                                        done = false;
                                        // getInstance gives null for objects that are not a usable
                                        // key ring, and those are skipped.
                                        FullPGPPublicKeyRing pgpring = FullPGPPublicKeyRing.getInstance(pgpobject);
                                        if (pgpring != null && pgpring.hasValidKey()) 
                                            result.add(new KeySearchResult(KeyType.PGP, pgpring));
                                    }
                                }
                            } catch (IOException e) {
                                // no public key?
                                log.e("Error getting pgp key from LDAP: " + e.getMessage(), e.getStackTrace());
                            }
                        }
                    }
                }
            } else {
                // connect() returned but the connection is not up, so this is reported as an I/O
                // failure.
                throw new IOException("Error connection to server");
            }
            } finally {
                con.close();
            }
        }
        
        return result;
    }
    
    /**
     * Runs an HKP "op=get" lookup on the raw search string; searchattribute and hideInvalid are
     * not used. Every IOException, including PGP parse errors, comes out as an HttpException with
     * code 500.
     */
    private ArrayList<KeySearchResult> searchHTTP(String searchstring, int searchattribute, boolean hideInvalid) throws HttpException, GeneralSecurityException {
        ArrayList<KeySearchResult> result = new ArrayList<KeySearchResult>();
        try {
            // Uses the HKP port 11371 as the default whether or not SSL is on; like the LDAP path,
            // this writes only the field.
            if (port == -1)
                port = 11371;
            
            // URLEncoder turns a space into "+" and "@" into "%40", so the input "a b" becomes
            // search=a+b.
            String urlString = "/pks/lookup?op=get&search=" + URLEncoder.encode(searchstring, "utf8");
            
            if (isSSL)
                urlString = "https://" + host + ":" + port + urlString;
            else
                urlString = "http://" + host + ":" + port + urlString;
            
            URL url = new URL(urlString);
            
            HttpURLConnection urlConnection;
            if (isSSL) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) url
                        .openConnection();
                // Puts a per-host custom socket factory on this connection only, built from the
                // context and the host name.
                httpsConnection.setSSLSocketFactory(new CustomSSLSocketFactory(mContext, host));
                urlConnection = httpsConnection;
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            
            // Allows 5 seconds to connect and 25 seconds between reads.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(25000);
            
            urlConnection.connect();
            
            int responseCode = urlConnection.getResponseCode();
            // Despite its name, this holds the response body for success and error statuses alike.
            String errorBody = null;
            
            // A 2xx status reads the normal stream, any other status reads the error stream. Two
            // known error texts become HttpExceptions carrying the status, and any other error
            // body is scanned for keys like a success body.
            if (responseCode >= 200 && responseCode < 300) {
                errorBody = readAll(urlConnection.getInputStream(), urlConnection.getContentEncoding());
            } else {
                errorBody = readAll(urlConnection.getErrorStream(), urlConnection.getContentEncoding());
                if (errorBody != null && errorBody.toLowerCase().contains("too many")) {
                    throw new HttpException(responseCode, "Too many results!");
                } else if (errorBody != null && errorBody.toLowerCase().contains("insufficient")) {
                    throw new HttpException(responseCode, "Insufficient search characters!");
                }
            }
            
            // Null here means the error stream was absent.
            if (errorBody == null) {
                throw new HttpException(500, "Error reading result from server - NULL");
            }
            
            // Each find() returns the next armored block, from BEGIN to END inclusive, in group 1;
            // the reluctant quantifiers keep neighbouring blocks apart.
            Matcher m = PGP_PUBLIC_KEY.matcher(errorBody);
            while (m.find()) {
                String pgpKey = m.group(1);
                if (pgpKey != null) {
                    // getBytes uses the platform charset, which is enough for armored text because
                    // it is ASCII.
                    InputStream in = PGPUtil.getDecoderStream(new ByteArrayInputStream(pgpKey.getBytes()));
                    boolean done = false;
                    // Same multi-factory loop as in the LDAP path: it ends after a factory yields
                    // no objects.
                    while (! done) {
                        PGPObjectFactory pgpF = new BcPGPObjectFactory(in);
                        done = true;
                        Object pgpobject;
                        while ((pgpobject = pgpF.nextObject()) != null) {
                            done = false;
                            FullPGPPublicKeyRing pgpring = FullPGPPublicKeyRing.getInstance(pgpobject);
                            if (pgpring != null && pgpring.hasValidKey())
                                result.add(new KeySearchResult(KeyType.PGP, pgpring));
                        }
                    }
                }
            }
        } catch (IOException ioe) {
            throw new HttpException(500, "IO Exception " + ioe.getMessage());
        }
        
        return result;
    }
    
    /**
     * Reads to end of stream in 64 KiB chunks, then decodes the bytes using encoding as the
     * charset name, or utf8 when it is null.
     */
    private String readAll(InputStream inputStream, String encoding) throws IOException {
        // the error stream may be missing
        if (inputStream == null)
            return null;
        
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        
        byte[] buffer = new byte[65536];
        int read = 0;
        while ((read = inputStream.read(buffer)) != -1) {
            bo.write(buffer, 0, read);
        }
        
        return bo.toString(encoding==null?"utf8":encoding);
    }
    
    /**
     * An instance field, so each KeyServer compiles its own copy; DOTALL lets "." match line
     * breaks inside an armored block.
     */
    private Pattern PGP_PUBLIC_KEY = Pattern.compile(".*?(-----BEGIN PGP PUBLIC KEY BLOCK-----.*?-----END PGP PUBLIC KEY BLOCK-----)",Pattern.DOTALL);

    /**
     * Returns the full preference keys of this server, the same set that delete() removes.
     */
    public String[] getPreferencesArray() {
        return new String[] {
                              PREFIX + NAME,
                              PREFIX + HOST,
                              PREFIX + PORT,
                              PREFIX + USERNAME,
                              PREFIX + PASSWORD,
                              PREFIX + BASEDN,
                              PREFIX + TYPE,
                              PREFIX + KEYATT,
                              PREFIX + SERIALATT,
                              PREFIX + EMAILATT,
                              PREFIX + CNATT,
                              PREFIX + KEYTYPE,
                              PREFIX + SSL,
                              PREFIX + FILTER,
                              PREFIX + FILTER_NOT,
                              PREFIX + ENABLED,
        };
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * Null stages removal of the stored name but leaves the in-memory value unchanged; a non-null
     * name is staged until save(). The setters below follow the same pattern.
     */
    public void setName(String name) {
        if (name == null)
            editor.remove(PREFIX + NAME);
        else {
            this.name = name;
            editor.putString(PREFIX + NAME, name);
        }
    }
    
    public String getHost() {
        return host;
    }
    
    public void setHost(String host) {
        if (host == null) 
            editor.remove(PREFIX + HOST);
        else {
            this.host = host;
            editor.putString(PREFIX + HOST, host);
        }
    }
    
    public int getPort() {
        return port;
    }
    
    /**
     * Storing -1 makes the search paths fall back to their protocol default port.
     */
    public void setPort(int port) {
        this.port = port;
        editor.putInt(PREFIX + PORT, port);
    }
    
    public String getUsername() {
        return username;
    }
    
    public void setUsername(String username) {
        if (username == null) 
            editor.remove(PREFIX + USERNAME);
        else {
            this.username = username;
            editor.putString(PREFIX + USERNAME, username);
        }
    }
    
    public String getPassword() {
        return password;
    }
    
    public void setPassword(String password) {
        if (password == null)
            editor.remove(PREFIX + PASSWORD);
        else {
            this.password = password;
            editor.putString(PREFIX + PASSWORD, password);
        }
    }
    
    public String getBasedn() {
        return basedn;
    }
    
    public void setBasedn(String basedn) {
        if (basedn == null) 
            editor.remove(PREFIX + BASEDN);
        else {
            this.basedn = basedn;
            editor.putString(PREFIX + BASEDN, basedn);
        }
    }
    
    public String getKeyAttribute() {
        return keyAttribute;
    }
    
    public void setKeyAttribute(String keyAttribute) {
        if (keyAttribute == null) 
            editor.remove(PREFIX + KEYATT);
        else {
            this.keyAttribute = keyAttribute;
            editor.putString(PREFIX + KEYATT, keyAttribute);
        }
    }
    
    public String getSerialAttribute() {
        return serialAttribute;
    }
    
    public void setSerialAttribute(String serialAttribute) {
        if (serialAttribute == null) 
            editor.remove(PREFIX + SERIALATT);
        else {
            this.serialAttribute = serialAttribute;
            editor.putString(PREFIX + SERIALATT, serialAttribute);
        }
    }
    
    public String getEmailAttribute() {
        return emailAttribute;
    }
    
    public void setEmailAttribute(String emailAttribute) {
        if (emailAttribute == null) 
            editor.remove(PREFIX + EMAILATT);
        else {
            this.emailAttribute = emailAttribute;
            editor.putString(PREFIX + EMAILATT, emailAttribute);
        }
    }
    
    public String getCnAttribute() {
        return cnAttribute;
    }
    
    public void setCnAttribute(String cnAttribute) {
        if (cnAttribute == null) 
            editor.remove(PREFIX + CNATT);
        else {
            this.cnAttribute = cnAttribute;
            editor.putString(PREFIX + CNATT, cnAttribute);
        }
    }
    
    public String getKeytype() {
        return keytype;
    }
    
    public void setKeytype(String keytype) {
        this.keytype = keytype;
        editor.putString(PREFIX + KEYTYPE, keytype);
    }
    
    public boolean isSSL() {
        return isSSL;
    }
    
    public void setSSL(boolean isSSL) {
        this.isSSL = isSSL;
        editor.putBoolean(PREFIX + SSL, isSSL);
    }
    
    public boolean isEnabled() {
        return isEnabled;
    }
    
    /**
     * Commits at once, unlike the other setters, so any other edits staged on this editor are
     * stored too.
     */
    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
        editor.putBoolean(PREFIX + ENABLED, enabled);
        editor.commit();
    }

    public String getFilter() {
        return filter;
    }

    /**
     * An empty string is treated like null: the stored filter is removed and the in-memory value
     * is kept.
     */
    public void setFilter(String filter) {
        if (filter == null || filter.length() == 0) {
            editor.remove(PREFIX + FILTER);
        } else {
            this.filter = filter;
            editor.putString(PREFIX + FILTER, filter);
        }
    }

    public boolean isFilterNot() {
        return filterNot;
    }

    public void setFilterNot(boolean filterNot) {
        this.filterNot = filterNot;
        editor.putBoolean(PREFIX + FILTER_NOT, filterNot);
    }

    public String getType() {
        return type;
    }

    /**
     * The stored value decides the path search() takes; any value other than "LDAP" means HTTP.
     */
    public void setType(String type) {
        this.type = type;
        editor.putString(PREFIX + TYPE, type);
    }
    
    public int getId() {
        return id;
    }
}
