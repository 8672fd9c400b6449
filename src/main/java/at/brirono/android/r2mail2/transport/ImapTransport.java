/*
 * Keeps a local message database in step with an IMAP server through JavaMail. The constructor
 * turns the account's security, authentication, address-family and TLS settings into Session
 * properties and builds one store. Public operations call checkConnection, which connects that
 * store on demand, then get a folder by name, open it, work on it and close it, mostly in a
 * finally block. refreshFolder is the main path: it pushes pending local flag changes, downloads
 * new headers newest first in batches of 50 through getMessages, then reconciles deletions and
 * read state using QRESYNC events, a full syncFolder, or a quick check plus two searches.
 * startPushMail blocks in IDLE, and the two listener fields feed server events into the same
 * database calls.
 */
package at.brirono.android.r2mail2.transport;

import android.content.Context;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.CallbackHandler;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.crypto.CustomKeyManager;
import at.brirono.android.r2mail2.crypto.CustomSSLSocketFactory;
import at.brirono.android.r2mail2.exceptions.PushMailNotSupportedException;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.service.NotificationHelper;
import at.brirono.javamailext.NonClosingIMAPStore;
import at.brirono.javamailext.R2IMAPProtocol;
import at.brirono.javamailext.auth.SaslProvider;

import com.sun.mail.imap.AppendUID;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.imap.MessageVanishedEvent;
import com.sun.mail.imap.ResyncData;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.UIDFolder;
import javax.mail.URLName;
import javax.mail.event.MailEvent;
import javax.mail.event.MessageChangedEvent;
import javax.mail.event.MessageChangedListener;
import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;
import javax.mail.search.AndTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Every operation works on the single store built in the constructor, so all of them share its
 * connection and its Session properties.
 */
public class ImapTransport extends Transport {

	/**
	 * Local message database taken from R2Mail2 when the object is built; disconnect closes it
	 * through R2Mail2.closeMsgDb, so any later call that uses it depends on that shared instance
	 * being usable again.
	 */
	private MessageDatabase msgDb;
	/**
	 * Created once in the constructor and never replaced; checkConnection reconnects this same
	 * store whenever it has dropped.
	 */
	private IMAPStore store;
	/**
	 * Header names fetched together with the envelope for new messages in getMessages, so
	 * storeMessage can read them without another round trip per message.
	 */
	private final static String[] MYHEADERS = { 
		"From", "To", "Reply-To", "Cc", "Bcc", "Message-ID", "Content-Type", "Subject", "In-Reply-To", "References", "Importance", "Date"
	};
	/**
	 * Loop condition for startPushMail; stopPushMail clears it, and the IDLE loop ends when the
	 * current idle call returns.
	 */
	private boolean doPushMail;
	/**
	 * Kept across startPushMail calls and reused if already set; both push listeners read and
	 * reopen this field rather than the folder an event came from.
	 */
	private IMAPFolder pushFolder=null;
	/**
	 * Always true here, so the constructor sets the peek property and content downloads leave the
	 * \Seen flag alone; getMessages restores \Seen by hand only when this is false.
	 */
	private boolean usePeek = true;	
	/**
	 * Null only when the constructor's socket factory setup threw; testConnection later reuses it
	 * to probe which protocol and cipher the server accepts.
	 */
	CustomSSLSocketFactory sf=null;
	
	/**
	 * Only the Session and store are prepared here; nothing connects until checkConnection or
	 * testConnection calls store.connect.
	 */
	public ImapTransport(Context context, Account account,
			CallbackHandler callback) {
		super(context, account, callback);
		this.msgDb = R2Mail2.getMsgDb(context);
		Properties props = new Properties();

		// Every property name below is built from this value, so it must match the URL scheme
		// chosen near the end of the constructor or JavaMail ignores the settings.
		String protocol = "imap";
		// Starts as the account's host name and may be replaced by a literal IP address when the
		// account forces an address family.
		String connectionHostName = account.getInHost();
		
		//create the SSL socket factory, optionally trusting all certificates or a pinned certificate
		try {
			// Three trust modes: any certificate when the security label ends in "(trust all)", a
			// pinned certificate when the account stores one, otherwise the default checks.
			if(account.getInSecurity().endsWith("(trust all)")) {
				this.sf = new CustomSSLSocketFactory(context,account.getInHost(),true);
			}else if(account.getSSLTrustedCertIn() != null)  this.sf = new CustomSSLSocketFactory(context,account.getInHost(),account.getSSLTrustedCertIn());
			else this.sf = new CustomSSLSocketFactory(context,account.getInHost());
			
			// A client certificate is only set up when an ID of 0 or more and a password are both
			// present; if that setup fails, the error is shown and the connection goes ahead
			// without one.
			if(account.getSslClientCertID() >-1 && account.getSslClientCertPass() != null) {
				try {
					KeyManager [] keyManager = new KeyManager[1]; 
					keyManager[0] = new CustomKeyManager(context,callback,account.getSslClientCertID(),account.getSslClientCertPass());
				  	this.sf.setKeyManagers(keyManager);
				} catch (Exception e) {
				  	 log.e(TAG, "Error setting up certificate for client authentictaion: "+e.getMessage(),e.getStackTrace());
				  	 showError(context.getString(R.string.transport_error_setting_ssl_client_cert));
				}
			}
		} catch (GeneralSecurityException e) {
			// If a factory constructor itself threw, sf stays null and the socket factory,
			// protocol and cipher properties further down are skipped.
			log.e( TAG, "Error creating new Trustmanager for custom cert verification: "+e.getMessage(),e.getStackTrace());
		} 
		
		//force IPV4 or IPV6 address if set for this account
		if(account.getForceIPvX() > 0){
			try {  
				InetAddress[] hostAddresses = InetAddress.getAllByName(account.getInHost());
				log.d("Found following ips for hostname "+connectionHostName);
				for(InetAddress ia : hostAddresses){
			    	log.d("IP: "+ia.getHostAddress());
			    	if(ia instanceof Inet4Address && account.getForceIPvX() == 4){
			    		System.setProperty("java.net.preferIPv4Stack" , "true");
			    		System.setProperty("java.net.preferIPv6Addresses" , "false");
			    		connectionHostName = ia.getHostAddress();
						break;
			    	} else if(ia instanceof Inet6Address && account.getForceIPvX() == 6) {
			    		System.setProperty("java.net.preferIPv4Stack" , "false");
			    		System.setProperty("java.net.preferIPv6Addresses" , "true");
			    		connectionHostName = "["+ia.getHostAddress()+"]";
			    		break;
			    	}
			    }  
			    log.d("Using IP: " + connectionHostName);  
			} catch(UnknownHostException e) {  
			    // When the name cannot be resolved the original host name is kept, and the connect
			    // attempt reports the failure later.
			    log.e("Error getting IP for hostname "+connectionHostName+": "+e.getMessage(), e.getStackTrace());
			}  
		}
		
		// make sure we can handle malformed MIME headers
		props.setProperty("mail.mime.decodetext.strict", "false");

		// Three cases: implicit TLS switches to the imaps protocol, STARTTLS is made mandatory so
		// the login never goes out over a plain connection, and anything else turns SSL off.
		if (account.getInSecurity().startsWith("SSL/TLS") || account.getInSecurity().equals(Account.SECURITY_TLS)) {
			protocol = "imaps";
			props.setProperty("mail." + protocol + ".ssl.enable", "true");
		} else if (account.getInSecurity().startsWith("STARTTLS") || account.getInSecurity().equals(Account.SECURITY_STARTTLS)) {
			props.setProperty("mail." + protocol + ".starttls.enable", "true");
			props.setProperty("mail." + protocol + ".starttls.required","true");
		}else {
			props.setProperty("mail." + protocol + ".ssl.enable", "false");
		}

		
		props.setProperty("mail.store.protocol", protocol);
		if(sf != null) {
			// Cipher suites are only narrowed when the account lists them; the protocol list is
			// always taken from the factory.
			if(account.getSslEnabledCiphersIn() != null) {
				this.sf.setEnabledCipherSuites(account.getSslEnabledCiphersIn());
				props.setProperty("mail." + protocol + ".ssl.ciphersuites", this.sf.getJavamailCipherSuitesString());
			}
			props.setProperty("mail." + protocol + ".ssl.protocols", sf.getJavamailProtocolString());
			// Uses put rather than setProperty because the value is the factory object itself, not
			// a string.
			props.put("mail." + protocol + ".ssl.socketFactory", sf);
		}
		
		// The chosen method is matched against the account auth-method array: entry 1 selects
		// CRAM-MD5 over SASL, and entry 2, checked only when the array has more than two entries,
		// selects XOAUTH2 with the token sent as the password.
		if (account.getInAuthentication().equalsIgnoreCase(
				context.getResources().getStringArray(
						R.array.accountAuthMethodsNoNone)[1])) { // 1 -> disable
																	// plain,
																	// enable
																	// CRAM
			props.setProperty("mail." + protocol + ".auth.plain.disable", "true");
			SaslProvider.addProvider();
			props.setProperty("mail." + protocol + ".sasl.enable", "true");
			props.setProperty("mail." + protocol + ".sasl.mechanisms", "CRAM-MD5 CRAM-MD5-HASHED");
		} else if (context.getResources().getStringArray(
				R.array.accountAuthMethodsNoNone).length > 2
				&& account.getInAuthentication().equalsIgnoreCase(
						context.getResources().getStringArray(
								R.array.accountAuthMethodsNoNone)[2])) {
			props.setProperty("mail." + protocol + ".auth.plain.disable", "true");
			SaslProvider.addProvider();
			props.setProperty("mail." + protocol + ".auth.mechanisms", "XOAUTH2"); // android-mail does XOAUTH2 itself, the token is the password
			props.setProperty("mail." + protocol + ".sasl.enable", "false"); // android-mail has no SASL: with it enabled the login fails
			props.setProperty("mail." + protocol + ".sasl.mechanisms", "XOAUTH2");
		}
		
		// With fallback off, a failure in the custom factory fails the connection instead of
		// silently retrying with a default socket.
		props.setProperty("mail."+protocol+".socketFactory.fallback", "false"); // don't allow fallback
		
		// connectionHostName may be a literal IPv4 or bracketed IPv6 address from the forcing step
		// above; the port is passed through as the account's string.
		props.setProperty("mail."+protocol+".host", connectionHostName);
		props.setProperty("mail."+protocol+".port", account.getInPort());
		// Timeouts are in milliseconds: 30s read, 15s connect, 10s write.
		props.setProperty("mail."+protocol+".timeout", "30000"); // 30s
		props.setProperty("mail."+protocol+".connectiontimeout","15000"); // 15s
		props.setProperty("mail."+protocol+".writetimeout", "10000"); // 10s
		props.setProperty("mail."+protocol+".appendbuffersize", "8192"); // 8k
		// Peek makes message body fetches leave \Seen unchanged, which getMessages relies on when
		// it downloads content.
		if(usePeek) props.setProperty("mail."+protocol+".peek", "true");

		// Same test as the protocol choice above, so the URL scheme, the minidletime key and the
		// property prefix all name the same protocol.
		if(account.getInSecurity().startsWith("SSL/TLS") || account.getInSecurity().equals(Account.SECURITY_TLS)){
			props.setProperty("mail.imaps.minidletime", "1500");
			Session session = Session.getInstance(props, createAuthenticator());
			// The URLName carries only the scheme; host, port and timeouts come from the Session
			// properties, and credentials come from the authenticator built by
			// createAuthenticator.
			store = new NonClosingIMAPStore(session, new URLName("imaps", null, -1, null, null, null));
		}else {
			props.setProperty("mail.imap.minidletime", "1500");
			Session session = Session.getInstance(props, createAuthenticator());
			store = new NonClosingIMAPStore(session, new URLName("imap", null, -1, null, null, null));
			
		}
	}

	/**
	 * Steps, in order: read stored folder state, open the folder (with QRESYNC when possible),
	 * handle a UIDVALIDITY change, push local flag changes, download new messages, reconcile
	 * deletions and read state, then save the new counters. Does nothing when checkConnection
	 * fails to connect.
	 */
	@Override
	public void refreshFolder(String foldername) throws MessagingException, IOException, NumberFormatException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
		IMAPFolder folder=null;
		if(checkConnection()){
			try{
				long folderUIDNext;
				long folderUIDValidity;
				long highestLocalUID;
				long lowestLocalUID;
			
				long uidnextTmp;
				int totalMessages;
				int totalMessagesStored;
			
				folder = (IMAPFolder)store.getFolder(foldername);
				// Stored state for this folder is read before the folder is opened, so the
				// comparisons below use the values from the previous refresh.
				folderUIDNext = msgDb.getFolderUIDNext(getAccount().getId(), foldername);
				folderUIDValidity = msgDb.getFolderUIDValidity(getAccount().getId(), foldername);
				highestLocalUID = msgDb.getHigestRemoteUID(getAccount().getId(), foldername);
				lowestLocalUID = msgDb.getLowestRemoteUID(getAccount().getId(), foldername);
				totalMessagesStored = msgDb.getFolderTotalMsgCount(getAccount().getId(), foldername);
			
				// Raises the stored UIDNext to the highest UID already stored, so the UID
				// difference below never counts messages that are already local. Example: stored
				// UIDNext 90 with highest local UID 120 gives 120.
				if(folderUIDNext < highestLocalUID) {
					folderUIDNext = highestLocalUID;
				}
				if (folder != null && folder.exists()) {
					// UIDNext is read by status before opening; if that fails, 1 is used, which
					// makes it a harmless lower bound for the value read after opening.
					long uidnextBeforeOpen = 1;
					try {
						uidnextBeforeOpen=folder.getUIDNext();
					}catch(MessagingException ex) { uidnextBeforeOpen=1; }
					
					List<MailEvent> events = null;
					// QRESYNC is used only when the server offers it, a local UID range exists, a
					// UIDVALIDITY has been stored and the account has not turned QRESYNC off.
					if(store.hasCapability("QRESYNC") && (highestLocalUID > 0 && lowestLocalUID > 0) && folderUIDValidity > -1 && !getAccount().isQresyncDisabled()) {
						log.i(TAG, "trying to get folder with qresync: "+foldername);
						
						String tmpTimeStampSrt = msgDb.getFolderSyncTimeStamp(getAccount().getId(), folder.getFullName());
						// The stored mod-sequence is kept as a string; with none stored, 1 is
						// passed, which asks for changes since the start.
						long tmpStamp = (tmpTimeStampSrt != null ? Long.valueOf(tmpTimeStampSrt) : 1);
						
				        // The server reports flag changes and vanished UIDs within
				        // lowestLocalUID..highestLocalUID since tmpStamp, as MailEvents returned
				        // by open.
				        ResyncData resyncData = new ResyncData(folderUIDValidity,tmpStamp, lowestLocalUID,highestLocalUID);
				        try{
				        	// Opening read-write is tried first; on failure the folder opens
				        	// read-only, which also means changeFlagsOnServer below will skip
				        	// pushing flags.
				        	events = folder.open(IMAPFolder.READ_WRITE, resyncData);
				        }catch(MessagingException ex) {
				        	log.e(TAG,"error opening folder writeable - trying readonly");
				        	events = folder.open(IMAPFolder.READ_ONLY, resyncData);
				        	showError(getContext().getString(R.string.transport_error_folder_readonly));
				        }
				        
				        // A non-null list marks the QRESYNC path; on the plain path events stays
				        // null, which selects the search-based reconciliation further down.
				        if(events == null) events = new ArrayList<MailEvent>();
					} else {
						log.i(TAG, "trying to get folder: "+foldername);
						try{
							folder.open(Folder.READ_WRITE);
						}catch(MessagingException ex) {
				        	log.e(TAG,"error opening folder writeable - trying readonly");
				        	folder.open(Folder.READ_ONLY);
				        	showError(getContext().getString(R.string.transport_error_folder_readonly));
				        }
					}
					if(folder.isOpen()){
						log.i(TAG, "opened folder to refresh: "+foldername);
						uidnextTmp = folder.getUIDNext();
						// Uses whichever UIDNext is larger, the one read before opening or the one
						// read after.
						if(uidnextTmp <= uidnextBeforeOpen) uidnextTmp = uidnextBeforeOpen;
					
						// -1 means no UIDVALIDITY has been stored yet, so the current value is
						// simply saved. If it has changed, resyncRemoteUIDs maps stored messages
						// to new UIDs and the stored UIDNext is reset to 0 until the end of this
						// method writes the new one.
						if(folderUIDValidity != -1){
							if(folderUIDValidity != folder.getUIDValidity()){
								log.i(TAG,"UIDValidity changed from "+msgDb.getFolderUIDValidity(getAccount().getId(), foldername)+" to "+folder.getUIDValidity()+" need to resync local messages");
								showError(getContext().getString(R.string.transport_error_uid_validity_change));
								resyncRemoteUIDs(foldername);
								msgDb.setFolderUIDNext(getAccount().getId(), foldername, 0);
								updateUI(foldername);
							}
						} else {
							msgDb.setFolderUIDValidity(getAccount().getId(), foldername, folder.getUIDValidity());
						}
					
						//sync flags first
						changeFlagsOnServer(folder);
					
						//get total message count to check how many msgs we want to download
						totalMessages = folder.getMessageCount();
						log.d(TAG,"folder uid = "+uidnextTmp);
						log.d(TAG,"stored uid = "+folderUIDNext);
						log.d(TAG,"folder msgcount = "+totalMessages);
						log.d(TAG,"stored msgcount = "+totalMessagesStored);
						int nrOfMsgToDownload=-1;
						
						// Three limits: the server message count, the account's download maximum
						// and the number of UIDs assigned since the last refresh.
						int[] msgdwn = new int[3];
						msgdwn[0]=totalMessages;
    					msgdwn[1]=getAccount().getMaxMessageToDownload();
    					msgdwn[2]=(int) (uidnextTmp-folderUIDNext);
    					
    					log.d(TAG, "totalmsg = "+msgdwn[0]+", maxdownload = "+msgdwn[1]+", uid diff = "+msgdwn[2]);
    					// After sorting, the loop keeps the first value and stops at the first
    					// non-negative one, so the smallest non-negative limit wins. Example:
    					// count 500, maximum 100, UID gap 30 gives [30,100,500] and 30 messages; a
    					// gap of -5 gives [-5,100,500] and 100.
    					Arrays.sort(msgdwn);
						
						// take the smallest non-negative value
						for (int msg : msgdwn) {
							if(nrOfMsgToDownload >= 0) break;
							nrOfMsgToDownload = msg;
						}
						
						// All three limits negative ends with a negative value, treated as nothing
						// to download.
						if (nrOfMsgToDownload < 0) nrOfMsgToDownload = 0;
						
					
						if (nrOfMsgToDownload > 0){
							log.d(TAG, "getting " + nrOfMsgToDownload + " new messages");
							int fetched = 0;
							int i = 0;
							// Walks backwards from the newest sequence number in steps of at most
							// 50. Example: 120 messages and 70 to fetch give i=50 for 71..120,
							// then i=70 for 51..70.
							while (i < nrOfMsgToDownload) {
								
								if (nrOfMsgToDownload - i > 50) {
									i = i + 50;
								} else {
									i = i + nrOfMsgToDownload - i;
								}
								
								Message[] messages;
								try {
									log.i("getting messages from seqnr " + (totalMessages - i + 1) + " to " + (totalMessages - fetched));
									
										messages = folder.getMessages(totalMessages - i + 1, totalMessages - fetched);
								}catch (IndexOutOfBoundsException e) {
									log.e("error getting last mails from server: "+ e.getMessage(), e.getStackTrace());
									showError("Error refreshing mailbox: " + e.getMessage());
									// Returning here still runs the finally block that closes the
									// folder, but skips saving the message counts and UIDNext.
									return;
								}
								// fetched and the total are passed so the progress text counts
								// across batches instead of restarting at 1 for each batch.
								getMessages(folder, messages, false, fetched,nrOfMsgToDownload);
								// With steps of 50 this reopens the folder after every fourth full
								// batch, i.e. whenever i reaches 200, 400 and so on.
								if (i % 200 == 0) reopenFolder(folder);
								
								fetched = i;
							}
							
						} else {
							log.d(TAG,"no new messages to download! nrOfMsgToDownload: " + nrOfMsgToDownload);
						}
					
						//sync deleted and seen messages
						Message[] messages;
						FetchProfile.Item[] fps = new FetchProfile.Item[2];
						fps[0]=FetchProfile.Item.FLAGS;
						fps[1]=UIDFolder.FetchProfileItem.UID;

						// Subtracts the account's sync interval in hours from now; a folder whose
						// last full sync is older than that gets a folder list update and a full
						// syncFolder.
						Calendar calendar = Calendar.getInstance();
						calendar.add(Calendar.HOUR_OF_DAY, -getAccount().getSyncFolderInterval());
						
						log.d(TAG, "Lastsync: "+msgDb.getFolderLastSync(getAccount().getId(), folder.getFullName()) + " < " + calendar.getTimeInMillis());
						
						if(msgDb.getFolderLastSync(getAccount().getId(), folder.getFullName()) < calendar.getTimeInMillis()) {
							//sync folder list
							log.d(TAG, "update folder list ...");
							msgDb.upateFolderList(getAccount().getId(), getFolderList(), true);
							log.d(TAG, "synchronize "+folder+" ...");
							//sync all remote uids with fetch
							syncFolder(folder,false);
						}else {
							
	
							ArrayList<String> uids = new ArrayList<String>();
							ArrayList<String> recentUids = new ArrayList<String>();
			
							// QRESYNC path: the events returned by open already describe every
							// change since the stored mod-sequence, so no searches are needed.
							if(events != null){
								setProgressText(getContext().getString(R.string.transport_progress_sync_deleted_unseen));
								for(MailEvent me :events){
									if(me instanceof MessageChangedEvent){
										log.d(TAG,"QRESYNC MessageChangedEvent:");
										MessageChangedEvent mce = (MessageChangedEvent)me;
										// Each MessageChangedEvent carries one message, so this
										// array always has exactly one entry.
										IMAPMessage[] msg = new IMAPMessage[]{(IMAPMessage)mce.getMessage()};
										
										switch(mce.getMessageChangeType()){
										case MessageChangedEvent.FLAGS_CHANGED:
											log.d(TAG,"QRESYNC flag changed");
												for(int j=0; j < msg.length; j++){
													IMAPMessage message = msg[j];
													String uid = String.valueOf(folder.getUID(message));
													log.d(TAG,"... updating flags for message with uid "+uid);
													// Expunged messages are skipped because their UID
													// and flags can no longer be read.
													if(!message.isExpunged()) msgDb.updateMessageFlags(getAccount().getId(),folder.getFullName(), message, uid);
												}
												break;
										case MessageChangedEvent.ENVELOPE_CHANGED:
											log.d(TAG,"QRESYNC envelope changed");
											for(int j=0; j < msg.length; j++){
												IMAPMessage message = msg[j];
												String uid = String.valueOf(folder.getUID(message));
												log.d(TAG,"... changing envelope for message with uid "+uid);
												if(!message.isExpunged()) msgDb.updateMessage(getAccount().getId(),folder.getFullName(), message, uid,false);
											}
											break;
										}
										
									}else if(me instanceof MessageVanishedEvent){
										log.d(TAG,"QRESYNC MessageVanishedEvent:");
										MessageVanishedEvent mve = (MessageVanishedEvent)me;
										long[] uids0 = mve.getUIDs();
										if(uids0 != null){
											for(int j=0; j<uids0.length; j++){
												String uid = String.valueOf(uids0[j]);
												log.d(TAG,"... removing message with uid "+uid);
												msgDb.removeMessage(getAccount().getId(),folder.getFullName(), uid);
											}
										}										
									}
								}
								// The folder's highest mod-sequence is stored as the starting
								// point for the next QRESYNC open.
								msgDb.setFolderSyncTimeStamp(getAccount().getId(), folder.getFullName(), ""+folder.getHighestModSeq());
							} else {
								
								// The quick check for removed messages runs only when messages
								// were downloaded or the stored count differs from the server
								// count.
								if(nrOfMsgToDownload > 0 || totalMessagesStored != totalMessages) {
									log.d(TAG,"checking for expunged messages");
									quickSyncFolder(folder);
								}
								
								setProgressText(getContext().getString(R.string.transport_progress_sync_deleted_unseen));
								
								// Both searches below are limited by received date relative to the
								// oldest stored message; with nothing stored the date is null and
								// both are skipped.
								Date tmpDate = msgDb.getOldestRemoteUIDDate(getAccount().getId(), foldername);
								if(tmpDate != null){
									ReceivedDateTerm beforeToday = new ReceivedDateTerm(5, tmpDate);
		
									Flags f = new Flags(Flags.Flag.SEEN);
									FlagTerm seenFlag = new FlagTerm(f, false);
									AndTerm searchTerm = new AndTerm(seenFlag,beforeToday);
									
									try{
										messages = folder.search(searchTerm);
									}catch(Exception ex) {
										messages = null;
										log.e(TAG,"Error getting unseen messages with search: "+ex.getMessage(), ex.getStackTrace());
									}
			
									// Bulk update: every message in the folder is first marked
									// read, then the unseen UIDs found on the server are set back
									// to unread. The recent UID list is read before the bulk mark
									// and written back after it.
									if(messages != null){
										prefetchMessages(folder, messages, fps);
										recentUids  = msgDb.getRecentUIDs(getAccount().getId());
										msgDb.markAllAsRead(getAccount().getId(), foldername,true);
										for(int j=0; j < messages.length; j++) {
											uids.add(String.valueOf(folder.getUID(messages[j])));
										}
										msgDb.updateMessagesFlags(getAccount().getId(), foldername, uids, Flags.Flag.SEEN, false,false);
										msgDb.setRecentUIDs(recentUids, getAccount().getId());
									}
			
									// The same uids list is reused, so it is cleared before
									// collecting the UIDs of messages flagged deleted on the
									// server.
									uids.clear();
									f = new Flags(Flags.Flag.DELETED);
									FlagTerm delFlag = new FlagTerm(f, true);
									searchTerm = new AndTerm(delFlag,beforeToday);
									
									try{
										messages = folder.search(searchTerm);
									}catch(Exception ex) {
										messages=null;
										log.e(TAG,"Error getting deleted messages with search: "+ex.getMessage(), ex.getStackTrace());
									}
			
									if(messages != null){
										prefetchMessages(folder, messages, fps);
										for(int j=0; j < messages.length; j++) {
											uids.add(String.valueOf(folder.getUID(messages[j])));
										}
										msgDb.updateMessagesFlags(getAccount().getId(), foldername, uids, Flags.Flag.DELETED, true,true);
									}
								}
							}
							
						}
						
						// Saved only when the folder opened: refresh time, server message count,
						// positive UIDNext and, when the server reports one, the unread count.
						updateUI(foldername);
						msgDb.setFolderLastRefresh(getAccount().getId(),foldername,new Date().getTime());
						msgDb.setFolderTotalMsgCount(getAccount().getId(), foldername, totalMessages);
						if(uidnextTmp > 0) msgDb.setFolderUIDNext(getAccount().getId(), foldername, uidnextTmp);
						int unreadMsgCount = folder.getUnreadMessageCount();
						// JavaMail returns -1 when the unread count is not available, in which
						// case the stored count is left as it was.
						if (unreadMsgCount != -1) {
							msgDb.setFolderUnreadMsgCount(getAccount().getId(),foldername, unreadMsgCount);
						}
					}else{
						log.e(TAG, "error opening folder: "+foldername);
					}
				} else if (folder != null) {
					log.e(TAG, "Folder "+foldername+" does not exist!");
				}
			}finally{
				// Whether closing expunges depends on the account setting, so messages flagged
				// deleted are removed now only when it is on.
				if(folder != null && folder.isOpen())  folder.close(getAccount().isExpunge());
			}
		}
	}
	
	/**
	 * Closes without expunging and opens again, read-write when allowed and read-only otherwise;
	 * used between download batches.
	 */
	private void reopenFolder(IMAPFolder folder) throws MessagingException {
		log.d(TAG, "reopening folder");
		folder.close(false);
		try {
			folder.open(IMAPFolder.READ_WRITE);
		} catch (MessagingException ex) {
			log.e(TAG, "error opening folder writeable - trying readonly");
			folder.open(IMAPFolder.READ_ONLY);
			showError(getContext().getString(R.string.transport_error_folder_readonly));
		}
	}
	
	/**
	 * Public wrapper that gets the folder by name and always closes it afterwards without
	 * expunging, also when the inner method opened it.
	 */
	@Override
	public void changeFlagsOnServer(String folderName) throws MessagingException{
		if(checkConnection()){
			IMAPFolder folder = (IMAPFolder)store.getFolder(folderName);
			try{
				changeFlagsOnServer(folder);
			}finally{
				if(folder.isOpen()) folder.close(false);
			}
		}
	}
	
	/**
	 * Writes locally changed flags to the server; runs only when the folder ends up open
	 * read-write, so a folder opened read-only elsewhere is skipped.
	 */
	private void changeFlagsOnServer(IMAPFolder folder) throws MessagingException{
		if(checkConnection()){
			if(!folder.isOpen()) {
				folder.open(IMAPFolder.READ_WRITE);
			}
			
			if(folder.isOpen() && folder.getMode() == Folder.READ_WRITE){
				log.d(TAG, "update flags on server that changed locally for "+folder.getFullName());
				// Maps each pending UID string to its flag columns; the keys are turned into longs
				// below, and a key that is not a number throws NumberFormatException.
				HashMap<String,HashMap<String,Integer>> uids = msgDb.getFlagUpdateRemoteUIDs(getAccount().getId(), folder.getFullName(), false);
				log.d(TAG, uids.size() + " messages to update:" );
				
				long[] uidsLong = new long[uids.size()];
				int i=0;
				
				for (Iterator<String> iterator = uids.keySet().iterator(); iterator.hasNext();) {
					uidsLong[i] = Long.valueOf(iterator.next());
					i++;
				}
				
				Flags flags = folder.getPermanentFlags();
				// UIDs no longer on the server come back as null entries; for those the pending
				// mark stays in the database and is tried again on the next run.
				Message[] msgs = folder.getMessagesByUID(uidsLong);
				for (Message message : msgs) {
					if(message != null){
						String uid = String.valueOf(folder.getUID(message));
						HashMap<String,Integer> flagMap = uids.get(uid);
						
						if(flagMap.get("m_deleted") > 0) log.d(TAG,"mark msg with uid "+uid+" as deleted");
						message.setFlag(Flags.Flag.SEEN, flagMap.get("m_read") > 0 ? true : false);
						// m_processed is a bit field: bit 2 or bit 4 sets \Answered, and bit 1
						// sets $Forwarded only if the server lists that keyword among its
						// permanent flags. Example: value 3 sets both.
						if((flagMap.get("m_processed") & 2) == 2 || (flagMap.get("m_processed") & 4) == 4) {
							message.setFlag(Flags.Flag.ANSWERED, flagMap.get("m_processed") > 0 ? true : false);
						}
						
						if((flagMap.get("m_processed") & 1) == 1 && flags.contains("$Forwarded")) {
							message.setFlags(new Flags("$Forwarded"), true);
						}
						
						message.setFlag(Flags.Flag.FLAGGED, flagMap.get("m_flagged") > 0 ? true : false);
						// \Deleted is only a flag here; the message leaves the server when the
						// folder is closed with expunge on.
						message.setFlag(Flags.Flag.DELETED, flagMap.get("m_deleted") > 0 ? true : false);
						log.d(TAG, "remove flagupdateflag from db for uid "+uid);        							
						// Cleared per message only after its flags were sent, so a failure part
						// way leaves the remaining messages pending.
						msgDb.removeFlagupdateFlag(getAccount().getId(), folder.getFullName(), uid);
					}else{
						log.d(TAG, "flags on server not updates because msg = null");
					}
				}
				
			}
		}
	}
	
	/**
	 * Checks only the 50 UIDs returned by getRemoteUIDs: anything in that list that the server no
	 * longer has is deleted locally.
	 */
	private void quickSyncFolder(IMAPFolder folder) throws MessagingException{

		log.d(TAG, "doing quick sync of top 50 msgs");
		
		if (folder != null && folder.exists() && folder.isOpen()) {
			//we only check if top 50 msgs were removed on server
			ArrayList<String> remoteUids = msgDb.getRemoteUIDs(getAccount().getId(), folder.getFullName(), true,50);
			if(remoteUids.isEmpty()) return;
			
			// The last entry of the list is taken as the lower bound of the UID range to fetch.
			long lowestUid = Long.valueOf(remoteUids.get(remoteUids.size()-1));

			FetchProfile.Item[] fps = new FetchProfile.Item[1];
			fps[0]=UIDFolder.FetchProfileItem.UID;
			
			Message[] messages=null;
			try{
				// An upper bound of -1 is JavaMail's LASTUID, so the range runs to the newest
				// message.
				messages = folder.getMessagesByUID(lowestUid, -1);
			}catch(Exception ex) {
				try {
					log.w(TAG, "Error getting imap messages with getMessagesByUID("+lowestUid+",-1) wait 2 seconds and try again: "+ex.getMessage());
					// One retry after two seconds; if it also fails, messages stays null and
					// nothing is deleted locally.
					Thread.sleep(2000);
					messages = folder.getMessagesByUID(lowestUid, -1);
				} catch (Exception e) {
					log.e(TAG, "Error getting imap messages with getMessagesByUID("+lowestUid+",-1): "+e.getMessage(), e.getStackTrace());
				}
			}
			
			if(messages != null){
				try{
					prefetchMessages(folder, messages,fps);
					for(int j=0; j < messages.length; j++) {
						// What is left after removing every UID found on the server is local only.
						// Example: local 101..150 with server reporting 101..149 leaves 150, which
						// is deleted.
						if(messages[j] != null) remoteUids.remove(String.valueOf(folder.getUID(messages[j])));
					}
					
					if(remoteUids.size() > 0) {
						//those messages are on our device, but not on server -> delete
						log.d(TAG,"deleting "+remoteUids.size()+" messages from "+getAccount()+" since they are not found on server");
						for (String uid : remoteUids) {
							msgDb.removeMessage(getAccount().getId(), folder.getFullName(), uid);
						}
					}
				}catch(Exception ex){
					log.e(TAG, "Error getting imap messages with getMessagesByUID("+lowestUid+",-1): "+ex.getMessage(), ex.getStackTrace());
				}
			}
		} else {
			log.e(TAG,"error syncing folder cause not open, is null or does not exist");
		}
	}
	
	/**
	 * Full sync that closes the folder afterwards; a MessagingException from the sync is logged
	 * here and not passed on.
	 */
	@Override
	public void syncFolder(String folderName) throws MessagingException {
		if(checkConnection()){
			try{
				log.i(TAG, "trying to get folder: "+folderName);
				syncFolder((IMAPFolder)store.getFolder(folderName),true);
			}catch(MessagingException ex){
				log.e(TAG, "Error getting folder "+folderName+" for sync: "+ex.getMessage(), ex.getStackTrace());
			}
		}
	}
	
	/**
	 * Compares every stored UID with the server: flags are updated, server messages not stored yet
	 * are added and stored messages gone from the server are deleted. closeFolder decides whether
	 * the passed folder may be closed at the end.
	 */
	public void syncFolder(IMAPFolder folder, boolean closeFolder) throws MessagingException {
		if (folder != null && folder.exists()) {
			IMAPFolder callerFolder = folder;
			
			log.d(TAG,"doing full sync for "+folder.getFullName());
			
			try{
				HashMap<String,Boolean> remoteUids = msgDb.getRemoteUIDsWithFlags(getAccount().getId(), folder.getFullName(),-1);
				// With nothing stored there is nothing to compare, so the method returns before
				// opening and before setting the last sync time.
				if(remoteUids.isEmpty()) return;
				log.i(TAG, "trying to open folder: "+folder.getFullName());
				// A fresh folder object is got by name and opened read-only, so the caller's
				// folder and its mode are not touched.
				folder = (IMAPFolder)store.getFolder(folder.getFullName());
				log.i(TAG,"opened folder for sync: "+folder.getFullName());
				if (folder != null && folder.exists()) {
					folder.open(Folder.READ_ONLY);
					if(folder.isOpen()){
	
						long lowestUid = msgDb.getLowestRemoteUID(getAccount().getId(), folder.getFullName());
						Message[] messages=null;
	
						log.d(TAG, "doing full sync on folder: "+folder.getFullName());
	
						FetchProfile.Item[] fps = new FetchProfile.Item[2];
						fps[0]=FetchProfile.Item.FLAGS;
						fps[1]=UIDFolder.FetchProfileItem.UID;
	
						try{
							// On failure the UID range is retried once after two seconds, and if
							// that fails every message in the folder is fetched instead.
							messages = folder.getMessagesByUID(lowestUid, -1);
						}catch(Exception ex) {
							log.w(TAG, "Error getting imap messages with getMessagesByUID("+lowestUid+",-1) wait 2 seconds and try again: "+ex.getMessage());
							try {
								Thread.sleep(2000);
								messages = folder.getMessagesByUID(lowestUid, -1);
							} catch (Exception e) {
								log.e(TAG, "Error getting imap messages with getMessagesByUID("+lowestUid+",-1): "+ex.getMessage());
								messages = folder.getMessages();
							}
						}
						
						prefetchMessages(folder, messages,fps);
						log.d(TAG,remoteUids.size()+" local uids "+messages.length+" found on server");
						for(int j=0; j<messages.length; j++){
							if(messages[j] != null){
								String uid = String.valueOf(folder.getUID(messages[j]));
								// A stored message is updated only when its \Seen state differs.
								// Messages flagged deleted on the server stay in remoteUids and
								// are therefore removed from the database below.
								if(remoteUids.containsKey(uid)){
									boolean seen = messages[j].getFlags().contains(Flags.Flag.SEEN);
									boolean deleted	= messages[j].getFlags().contains(Flags.Flag.DELETED);
									if(!deleted && seen != remoteUids.get(uid)){
										msgDb.updateMessageFlags(getAccount().getId(),folder.getFullName(), messages[j], uid);
									}
									if(!deleted) remoteUids.remove(uid);
								}else{
									msgDb.updateMessage(getAccount().getId(),folder.getFullName(), messages[j], uid,false);
								}
	
								// Progress is shown for every tenth message. Example: j=9 of 200
								// messages gives 10*100/200 = 5%.
								if(j % 10 == 0) {
									log.d(TAG,"syncing message "+(j+1)+"/"+messages.length);
									setProgressText(getContext().getString(R.string.transport_progress_sync_all,((j+1)*100/messages.length)+"%"));
								}
							}
						}
	
						if(remoteUids.size() > 0) {
							//those messages are on our device, but not on server -> delete
							log.d(TAG,"deleting "+remoteUids.size()+" messages from "+getAccount()+" since they are not found on server");
							for (String uid : remoteUids.keySet()) {
								msgDb.removeMessage(getAccount().getId(),folder.getFullName(), uid);
							}
						}
						msgDb.setFolderLastSync(getAccount().getId(), folder.getFullName(), new Date().getTime());
						updateUI(folder.getFullName());
					}
				}
			}finally{
				// The folder opened here is closed when the caller asked for it or when it is not
				// the caller's own object, so a folder passed in with closeFolder false stays
				// open.
				if (folder != null && folder.isOpen() && (closeFolder || folder != callerFolder))  folder.close(getAccount().isExpunge());
			}
		}
	}
	
	/**
	 * Downloads older messages below the oldest stored one, or the newest ones when nothing
	 * suitable is stored; nrOfMsgToDownload below 0 means all messages.
	 */
	@Override
	public void getMoreMessages(String folderName,int nrOfMsgToDownload)
			throws MessagingException, IOException, NumberFormatException,
			InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException,
			InvalidAlgorithmParameterException {
		
		setProgressText(getContext().getString(R.string.messagelist_get_more_messages_progress));
		
		if(checkConnection()){
			IMAPFolder folder = null;
			try{
				log.i(TAG, "trying to get folder: "+folderName);
				folder = (IMAPFolder)store.getFolder(folderName);
				if (folder != null && folder.exists()) {
					folder.open(IMAPFolder.READ_ONLY);
					log.i(TAG, "opened folder to get more messages: "+folderName);
					boolean getNew = true;
					if(nrOfMsgToDownload > 0){
	
						long lowestUid = msgDb.getLowestRemoteUID(getAccount().getId(), folderName);
						if (lowestUid > 0) {
							// Finds the sequence number of the first message at or above the
							// oldest stored UID; the older messages lie directly below it.
							Message[] tmpMessages = folder.getMessagesByUID(lowestUid,-1);
	
							//use the sequence number of the first message found on server as upper bound for getMessages
							int i = 0;
							Message lastMsg = null;
							int sequenceNr=0;
							while (sequenceNr == 0 && i < tmpMessages.length) {
								lastMsg = tmpMessages[i];
								if (lastMsg != null) {
									sequenceNr = lastMsg.getMessageNumber();
								}
								i++;
							}
	
							if (sequenceNr > 0) {
								getNew = false;
								
								// Example: sequence number 300 and 50 requested give 250..299; the
								// start is clamped to 1.
								int rangeStart = sequenceNr-nrOfMsgToDownload;
								if(rangeStart < 1) rangeStart = 1;
								
								Message[] messages = folder.getMessages(rangeStart,sequenceNr - 1);
								getMessages(folder, messages,false);
							} 
						}
					}
					
					int totalMessages;
					int msgsToGet;
					// getNew stays true when nothing is stored or the oldest stored UID is not
					// found on the server, and then the newest messages are fetched like a
					// refresh.
					if(getNew){
						//get total message count to check how many msgs we can download
						totalMessages = folder.getMessageCount();
						msgsToGet = totalMessages;
						if(totalMessages >= nrOfMsgToDownload) msgsToGet = nrOfMsgToDownload;
						if(nrOfMsgToDownload < 0) msgsToGet = totalMessages;
						
						
						
						log.d(TAG, "getting "+msgsToGet+" new messages");
						int fetched=0;
						int i=0;
						// Same batching as refreshFolder: up to 50 per step from the newest down,
						// reopening the folder whenever i reaches a multiple of 200.
						while(i<msgsToGet){
							if(msgsToGet-i> 50){
								i=i+50;
							}else {
								i=i+(msgsToGet-i);
							}
	
							Message[] messages;
							try{
								
								log.i(TAG, "getting messages from seqnr "+(totalMessages-i+1) + " to " + (totalMessages-fetched));
								messages = folder.getMessages(totalMessages-i+1,totalMessages-fetched);
							}catch(IndexOutOfBoundsException e) {
								log.e(TAG, "error getting last mails from server: "+e.getMessage(), e.getStackTrace());
								showError("Error refreshing mailbox: "+e.getMessage());
								return;
							}
							
							getMessages(folder, messages,false, fetched,msgsToGet);
							
							if (i % 200 == 0) reopenFolder(folder);
							fetched = i;
						}
					}
				}
			}finally{
				// Always closes without expunging, since this method only reads.
				if(folder != null && folder.isOpen()) folder.close(false);
			}
		}
	}

	/**
	 * Rebuilds the mapping from stored messages to server UIDs after a UIDVALIDITY change,
	 * matching by an identifier computed from each message's envelope.
	 */
	@Override
	public void resyncRemoteUIDs(String folderName) throws MessagingException {
		log.i(TAG, "resyncing all remote UIDs for folder: "+folderName);

		if(checkConnection()){
			IMAPFolder folder = null;
			try{
				log.i(TAG, "trying to get folder: "+folderName);
				folder = (IMAPFolder)store.getFolder(folderName);
				if (folder != null && folder.exists()) {
					folder.open(Folder.READ_ONLY);
					log.i(TAG,"opened folder for resync: "+folderName);
						
					// Stored local IDs; when there are none, only the new UIDVALIDITY is saved.
					ArrayList<String> localUids = msgDb.getLocalUIDs(getAccount().getId(), folderName,false);

					if(localUids.size() > 0){
						Message[] messages = folder.getMessages();
						// All stored server UIDs are dropped before the new ones are written, so
						// stored messages that find no match are left without a server UID.
						msgDb.removeRemoteUIDs(getAccount().getId(), folderName);
	
						FetchProfile.Item[] fps = new FetchProfile.Item[1];
						fps[0]=FetchProfile.Item.ENVELOPE;
						log.d(TAG, "prefetch "+messages.length+" remote messages");
						prefetchMessages(folder, messages,fps);
	
						int i=1;
						for (Message msg : messages) {
							log.d(TAG,"resyncing message "+i+"/"+messages.length);
							// If the identifier cannot be computed, "dummy" is used, which matches
							// no stored message unless the stored list holds that exact string.
							String localUid = "dummy";
							try {
								localUid = Util.getLocalUID(msg);
							} catch (NoSuchAlgorithmException e) {
								
							}
							if(localUids.contains(localUid)) {
								msgDb.updateMessage(getAccount().getId(), folderName, msg, String.valueOf(folder.getUID(msg)),true);
							}
							setProgressText(getContext().getString(R.string.transport_progress_resync_all,((i*100/messages.length)+"%")));
							i++;
						}
					}else{
						log.i(TAG,"local msg db does not contain msg to this folder --> do nothing!");
					}
					
					// Saved even when nothing was resynced, so the next refresh sees no further
					// change.
					msgDb.setFolderUIDValidity(getAccount().getId(), folderName, folder.getUIDValidity());
				}
			}finally{
				if(folder != null && folder.isOpen()) folder.close(false);
			}
		}
	}

	/**
	 * Convenience form with no offset and no total, so the count of new messages becomes the
	 * progress total.
	 */
	private void getMessages(IMAPFolder folder, Message[] messages, boolean skipContent) throws NumberFormatException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, MessagingException, IOException {
		getMessages(folder,messages,skipContent,0,0);
	}
	
	/**
	 * Downloads new messages from the given array: a UID-only fetch for all of them picks out
	 * those not stored yet, and only those get the full fetch, header storage and, depending on
	 * size, content download.
	 */
	private void getMessages(IMAPFolder folder, Message[] messages, boolean skipContent, int offset,int totalMsg) throws NumberFormatException, MessagingException, IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
		HashMap<Integer, Message> storedMessages = new HashMap<Integer, Message>();
		
		if(folder.isOpen()) {
			FetchProfile.Item[] fps = new FetchProfile.Item[1];
			fps[0]=UIDFolder.FetchProfileItem.UID;
			
			prefetchMessages(folder, messages, fps);
			
			ArrayList<String> localUids = msgDb.getRemoteUIDs(getAccount().getId(), folder.getFullName(),true,-1);
			//check which messages need to be downloaded
			HashMap<String,Message> tmpMessages = new HashMap<String, Message>();
			
			//get uid for all new messages
			for (Message message : messages) {
				if(message != null){
					String uid = String.valueOf(folder.getUID(message));
					// tmpMessages is a HashMap keyed by UID, so the messages below are processed
					// in no particular order, not by sequence number.
					if(!localUids.contains(uid)) tmpMessages.put(uid,message);
				}
			}
			
			fps = new FetchProfile.Item[5];
			fps[0]=FetchProfile.Item.SIZE;
			fps[1]=FetchProfile.Item.FLAGS;
			fps[2]=FetchProfile.Item.ENVELOPE;
			fps[3]=FetchProfile.Item.CONTENT_INFO;
			fps[4]=UIDFolder.FetchProfileItem.UID;
			prefetchMessages(folder,tmpMessages.values().toArray(new Message[0]),fps,MYHEADERS);
			
			// A total of 0 means none was given, so the number of new messages is used for the
			// progress text.
			if(totalMsg==0) totalMsg = tmpMessages.size();
	
			if(!tmpMessages.isEmpty()) {
				int i=1;
				for (String uid : tmpMessages.keySet()) {
					Message tmpMsg = tmpMessages.get(uid);
					if(tmpMsg != null){
						if(!tmpMsg.getFlags().contains(Flags.Flag.DELETED) && !tmpMsg.isExpunged()){
							try{
								setProgressText(getContext().getString(R.string.transport_progress_getting_headers,(i+offset),totalMsg));
								log.d(TAG, "getting details for message "+i+"/"+tmpMessages.size());
								// storeMessage returns the local ID; it keys storedMessages for
								// the content pass below.
								storedMessages.put(msgDb.storeMessage(getAccount().getId(), folder.getFullName(), tmpMsg,uid),tmpMsg);
							}catch(Exception e){
								log.e(TAG, "Error store message: "+e.getMessage(), e.getStackTrace());
								// A storing error is skipped unless the connection has dropped, in
								// which case the whole method returns, skipping content download
								// and the last UI update.
								if(!store.isConnected()){
									log.e(TAG, "lost connection and abort!");
									return;
								}
							}
						}
						
						// The UI is refreshed after every fifth new message so the list fills in
						// while downloading.
						if(i%5 == 0) updateUI(folder.getFullName());
						i++;
					}
				}
			}
	
			// A maximum download size of -1 skips content entirely, as does skipContent.
			if(getAccount().getMaxDownloadSize() != -1 && !skipContent) {
				int i=1;
				for (int local_uid : storedMessages.keySet()) {
					if(local_uid != -1){
						boolean seen = storedMessages.get(local_uid).getFlags().contains(Flags.Flag.SEEN);
						
						setProgressText(getContext().getString(R.string.transport_progress_getting_content,(i+offset),totalMsg));
						// The limit is in kilobytes: with 100, a message under 102400 bytes is
						// fully downloaded, and larger ones go through getMessageContent.
						if(storedMessages.get(local_uid).getSize() < getAccount().getMaxDownloadSize() * 1024){
							msgDb.downloadAndStore(local_uid,storedMessages.get(local_uid), this);
						}else {
							msgDb.getMessageContent(local_uid,storedMessages.get(local_uid), this);
						}
						// With peek off, reading content may set \Seen on the server, so the flag
						// read before the download is written back.
						if(!usePeek && folder.getMode() == Folder.READ_WRITE) {
							storedMessages.get(local_uid).setFlag(Flags.Flag.SEEN, seen);
						}
					}
					i++;
				}
			}
		}else {
			log.e(TAG, "Cannot get messages from closed folder!");
		}
		updateUI(folder.getFullName());
	}
	
    private void prefetchMessages(IMAPFolder folder, Message msg[], FetchProfile.Item[] fpItems) throws MessagingException {
    	prefetchMessages(folder,msg,fpItems,new String[]{});
    }

    /**
     * Combines the items and extra header names into one FetchProfile so JavaMail can fetch them
     * for all messages in one FETCH command.
     */
    private void prefetchMessages(IMAPFolder folder, Message msg[], FetchProfile.Item[] fpItems, String[] fpStrings) throws MessagingException{
    	FetchProfile fp = new FetchProfile();
        for (FetchProfile.Item item : fpItems) {
        	fp.add(item);
        }

        for (String item : fpStrings) {
        	fp.add(item);
        }

        folder.fetch(msg, fp);
    }
    
	/**
	 * Throws when no connection can be made and returns null when the folder does not exist or
	 * fetching fails. The folder is left open, so the returned message stays attached to an open
	 * folder.
	 */
	public Message getMessage(String folderName, long uid) throws MessagingException {
		Message msg;
		if(!checkConnection()){
			throw new MessagingException("Error connection to server!");
		}
		IMAPFolder folder = (IMAPFolder)store.getFolder(folderName);
		if(folder != null && folder.exists()) {
			log.i(TAG, "opend folder to get message: "+folderName);
			folder.open(Folder.READ_ONLY);
			try{
				msg = folder.getMessageByUID(uid);
				
				if(msg != null){
				
					FetchProfile.Item[] items = new FetchProfile.Item[3];
					items[0]=FetchProfile.Item.SIZE;
					items[1]=FetchProfile.Item.CONTENT_INFO;
					items[2]=UIDFolder.FetchProfileItem.UID;

					prefetchMessages(folder, new Message[]{msg},items);
				}
					
				
			}catch(Exception ex){
				msg=null;
				log.e(TAG, "Error getting Message with UID "+uid+": "+ex.getMessage(), ex.getStackTrace());
			}
			return msg;
		}
		return null;
	}

	
	@Override
	public HashMap<String, String> moveMessage(String fromFolder,
			String toFolder, String[] uids) throws MessagingException {
		return moveMessage(fromFolder, toFolder, uids, false);
	}

	/**
	 * Empty, null or non-numeric UIDs are logged and skipped, so the result map can have fewer
	 * entries than the input.
	 */
	@Override
	public HashMap<String, String> moveMessage(String fromFolder, String toFolder,
			String[] uids,boolean markAsReadInTarget) throws MessagingException {
		
		ArrayList<Long> tmpUids = new ArrayList<Long>();
		for(int i=0; i<uids.length; i++){
			try{
				if(uids[i] != null && !uids[i].isEmpty()){
					tmpUids.add(Long.parseLong(uids[i]));
				}
			}catch(NumberFormatException ex){
				log.e(TAG, "Cannot parse remoteUID "+uids[i]+" to long value!");
			}
		}
			
		long[] uids0 = new long[tmpUids.size()];
		for(int i=0; i<tmpUids.size(); i++){
			uids0[i]=tmpUids.get(i);
		}
		
		return moveMessage(fromFolder, toFolder, uids0, markAsReadInTarget);
	}
	
	/**
	 * Returns a map from each source UID to its UID in the target folder, or "-99" when no new UID
	 * was obtained; returns an empty map when not connected or a folder is missing.
	 */
	public HashMap<String,String> moveMessage(String fromFolder, String toFolder, long[] uids, boolean markAsReadInTarget) throws MessagingException {
		Message[] messages;
		IMAPFolder folder0 = null;
		IMAPFolder folder1 = null;
		long newUid=-1;
		HashMap<String,String> remoteUids = new HashMap<String,String>();
		
		if (!checkConnection()) return remoteUids;
		folder0 = (IMAPFolder) store.getFolder(fromFolder);
		folder1 = (IMAPFolder) store.getFolder(toFolder);

		log.i(TAG, "moving " + uids.length + " messages from " + fromFolder + " to " + toFolder);

		if (folder0 == null || !folder0.exists() || folder1 == null || !folder1.exists()) {
			log.e(TAG, "One of the following folders does not exist: " + fromFolder + "," + toFolder + "! Cannot move message!");
			return remoteUids;
		}
		
		folder0.open(Folder.READ_WRITE);
		log.d(TAG, "getting messages for uids");
		messages = folder0.getMessagesByUID(uids);
		for(Message message : messages){
			if(message != null){
				long uid = folder0.getUID(message);
				// Order of preference: MOVE, then copy by UID with UIDPLUS, then copy by sequence
				// number. After a copy the source message is flagged deleted unless the command
				// returned -2.
				if(store.hasCapability("MOVE")){
					log.d(TAG, "moving message with MOVE command with uid: "+ uid+" to "+folder1);
					newUid = (Long) folder0.doCommand(R2IMAPProtocol.getMoveMessageByUIDCommand(uid, toFolder)); 
					log.d(TAG,"server returned new uid: "+newUid);
				}else if(store.hasCapability("UIDPLUS")){
					log.d(TAG, "moving message with uid: "+ uid+" to "+folder1);
					newUid = (Long) folder0.doCommand(R2IMAPProtocol.getCopyMessageByUIDCommand(uid, toFolder));
					log.d(TAG,"server returned new uid: "+newUid);
					if(newUid!=-2 && !message.isExpunged()) {
						log.d(TAG,"mark message as deleted");
						message.setFlag(Flags.Flag.DELETED,true);
					}
				}else{
					log.d(TAG, "moving message with sequenceNr: "+ message.getMessageNumber()+" to "+folder1);
					newUid = (Long) folder0.doCommand(R2IMAPProtocol.getCopyMessageBySeqNrCommand(message.getMessageNumber(), toFolder));
					log.d(TAG,"server returned new uid: "+newUid);
					if(newUid!=-2 && !message.isExpunged()) {
						log.d(TAG,"mark message as deleted");
						message.setFlag(Flags.Flag.DELETED, true);
					}
				}
				// All negative results become -99, so callers see one marker for no target UID,
				// and the mark-as-read pass below skips it.
				if(newUid < 0) newUid=-99; 
				remoteUids.put(String.valueOf(uid), String.valueOf(newUid));
			}else{
				log.d(TAG, "message is null - skip move");
			}
		}
		// Whether the copied originals flagged deleted disappear now depends on the account's
		// expunge setting.
		folder0.close(getAccount().isExpunge());
		
		// The target is opened read-write only to set \Seen on the messages that got a known new
		// UID.
		if(markAsReadInTarget) {
			folder1.open(Folder.READ_WRITE);
			if(folder1.isOpen()) {
				for(String newRemoteUid : remoteUids.values()) {
					long uid = Long.valueOf(newRemoteUid);
					if(uid >= 0) {
						Message msg = folder1.getMessageByUID(uid);
						if(msg != null) {
							msg.setFlag(Flags.Flag.SEEN, true);
						}
					}
				}
				folder1.close(false);
			}
		}
		
		return remoteUids;
	}

	/**
	 * Appends the message marked as read and records the server UID it gets; a null message is
	 * ignored.
	 */
	@Override
	public void appendMessage(String folderName, Message message,int accountId) throws MessagingException {
		if(message == null) return;
		if(checkConnection()){
			IMAPFolder folder = (IMAPFolder) store.getFolder(folderName);
			if (folder != null && folder.exists()) {
				folder.open(Folder.READ_WRITE);
				message.setFlag(Flags.Flag.SEEN, true);
				if(store.hasCapability("UIDPLUS")){
					// With UIDPLUS the server reports the new UID directly.
					AppendUID[] tmpAppendUIDs = folder.appendUIDMessages(new Message[]{message});
					log.d(TAG,"append message to folder with uid: "+folderName);
					if(tmpAppendUIDs.length > 0 && tmpAppendUIDs[0] != null){
						msgDb.updateMessage(accountId, message, String.valueOf(tmpAppendUIDs[0].uid));
					}
				}else {
					// Without UIDPLUS the new messages are found by the change in message count.
					// Example: 40 before and 41 after reads sequence 41..41 and stores its UID.
					int lastMsgNr=folder.getMessageCount();
					folder.appendMessages(new Message[]{message});
					log.d(TAG,"append message to folder: "+folderName);
					int newMsgNr=folder.getMessageCount();

					if(newMsgNr > 0 && newMsgNr-lastMsgNr > 0){
						Message[] newMsg = folder.getMessages(lastMsgNr + 1,newMsgNr);

						for(Message nM: newMsg){
							if(nM != null && !nM.isExpunged()) {
								msgDb.updateMessage(getAccount().getId(), folderName, nM,String.valueOf(folder.getUID(nM)),false);
							}
						}
						msgDb.setFolderTotalMsgCount(getAccount().getId(),folderName,newMsgNr);
					}
				}
				folder.close(false);
			}
		}
	}

	/**
	 * Returns folders keyed by full name, collected from subscribed folders, top-level folders,
	 * second-level folders and the shared and user namespaces. A later listing replaces an earlier
	 * entry with the same name; an empty map comes back when not connected.
	 */
	@Override
	public HashMap<String, Folder> getFolderList() throws MessagingException {
		
		log.d(TAG,"Getting folder list ...");
		
		HashMap<String, Folder>folders = new HashMap<String, Folder>();
		if(checkConnection()){
			boolean haschildren = store.hasCapability("CHILDREN");
			
			// The separator is stored on the account first because the second-level pattern below
			// is built from it.
			getAccount().setFodlerSeperatorString(""+store.getDefaultFolder().getSeparator());
			//get user subscribed folders first
			Folder[] tmpFolder = store.getDefaultFolder().listSubscribed("*");
			
			log.d(TAG,"... found "+tmpFolder.length+" subscribed folders");
			for(Folder folder : tmpFolder){
				folders.put(folder.getFullName(), folder);
			}
			
			tmpFolder = store.getDefaultFolder().list("%");
			
			log.d(TAG,"... found "+tmpFolder.length+" default folders");
			for(Folder folder : tmpFolder){
				folders.put(folder.getFullName(), folder);
			}
			
			//try to get subfolders
			tmpFolder = store.getDefaultFolder().list("%"+getAccount().getFodlerSeperatorString()+"%");
				
			log.d(TAG,"... found "+tmpFolder.length+" sub folders");
			for(Folder folder : tmpFolder){
				folders.put(folder.getFullName(), folder);
				addChildFolders(folder,folders,haschildren);
			}
				
			tmpFolder = store.getSharedNamespaces();

			log.d(TAG,"... found "+tmpFolder.length+" folders in shared namespace");
			for(Folder folder : tmpFolder){
				folders.put(folder.getFullName(), folder);
				addChildFolders(folder,folders,haschildren);
			}
				
			tmpFolder = store.getUserNamespaces(null); 

			log.d(TAG,"... found "+tmpFolder.length+" folders in user namespace");
			for(Folder folder : tmpFolder){
				folders.put(folder.getFullName(), folder);
				addChildFolders(folder,folders,haschildren);
			}
		}
	
		log.d(TAG,"... returning a list of "+folders.size()+" folders");

		return folders;
	}
	
	/**
	 * Recursively adds every descendant. When the server has the CHILDREN capability, only folders
	 * whose attributes report children are listed; otherwise every folder is listed.
	 */
	private void addChildFolders(Folder folder, HashMap<String,Folder> folderList,boolean checkForChildren) throws MessagingException{
		if(checkForChildren && folder instanceof IMAPFolder) {
			if(hasChildren(folder)){
				Folder[] tmpFolder = folder.list("%");
				
				for(Folder f : tmpFolder){
					folderList.put(f.getFullName(), f);
					addChildFolders(f,folderList,checkForChildren);
				}
			}
		}else {
			Folder[] tmpFolder = folder.list("%");
			
			for(Folder f : tmpFolder){
				folderList.put(f.getFullName(), f);
				addChildFolders(f,folderList,checkForChildren);
			}
		}
	}
	
	/**
	 * Case-insensitive substring match on the folder's attributes; a lookup error counts as having
	 * no children.
	 */
	private boolean hasChildren(Folder folder){
		if(folder instanceof IMAPFolder){
			IMAPFolder imapFolder = (IMAPFolder)folder;
			try {
				String[] atributes = imapFolder.getAttributes();
				for(String attr : atributes){
					if(attr.toLowerCase().contains("haschildren")) return true;
				}
			} catch (MessagingException e) {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * 
	 * @return list of default foldernames INBOX, DRAFTS, SENT, TRASH id 0-3
	 */
	public String[] getDefaultFolderNames(){
		//get special folders
		Folder[] specialFolders;
		// Index 0 is always INBOX; indexes 1 to 3 are filled from special-use attributes and stay
		// empty strings when no folder carries one. If several folders carry the same attribute,
		// the last one listed wins.
		String[] folderIds={"INBOX","","",""};
		try{
			if(checkConnection()){
				specialFolders = store.getDefaultFolder().list("*");
				for (Folder folder : specialFolders) {
					for (String s : ((IMAPFolder)folder).getAttributes()) {
						if(s.equals("\\Drafts")) {
							folderIds[1]=folder.getFullName();
						}else if(s.equals("\\Sent")){
							folderIds[2]=folder.getFullName();
						}else if(s.equals("\\Trash")){
							folderIds[3]=folder.getFullName();
						}
					}
				}
			}
		}catch(MessagingException ex){
			log.e("error getting default folder ids: "+ex.getMessage(), ex.getStackTrace());
		}
		
		return folderIds;
	}

	@Override
	public void createFolder(String baseFolderName, String folderName) throws MessagingException {
		if(checkConnection()){
			
			Folder baseFolder = store.getFolder(baseFolderName);
			// Folder types are bit flags, so a type of at least HOLDS_FOLDERS means the base
			// folder can contain subfolders.
			if(baseFolder.exists() && baseFolder.getType() >= Folder.HOLDS_FOLDERS) {
				Folder folder = baseFolder.getFolder(folderName);
				log.i(TAG, "trying to create folder  "+baseFolderName+" - "+folderName);
				// An existing folder is not created again, but the stored folder list is refreshed
				// either way.
				if(!folder.exists()) folder.create(Folder.HOLDS_MESSAGES);
				msgDb.upateFolderList(getAccount().getId(), getFolderList(), true);
			}else{
				throw new MessagingException("Basefolder does not exist or cannot contain folders!");
			}
		}
	}
	
	@Override
	public void deleteFolder(String folderName) throws MessagingException{
		if(checkConnection()){
			Folder folder = store.getFolder(folderName);
			if(folder.exists()){
				log.i(TAG, "deleting folder "+folderName);
				// delete(true) also removes subfolders, and the stored folder list is refreshed
				// afterwards.
				folder.delete(true);
				msgDb.upateFolderList(getAccount().getId(), getFolderList(), true);
			}
		}
	}
	
	/**
	 * Empties the folder on the server: every message is flagged deleted and close(true) expunges
	 * them.
	 */
	@Override
	public void expungeFolder(String foldername) throws MessagingException {
		if(checkConnection()){
			IMAPFolder folder = (IMAPFolder) store.getFolder(foldername);
			if(folder.exists()){
				folder.open(Folder.READ_WRITE);
				if(folder.isOpen()){
					Message[] messages = folder.getMessages();
					Flags flags = new Flags();
					flags.add(Flags.Flag.DELETED);
					folder.setFlags(messages, flags, true);
					folder.close(true);
				}else{
					log.e(TAG, "Error expunge Folder: "+foldername+" - folder not open!");
				}
			}else{
				log.e(TAG, "Error expunge Folder: "+foldername+" - folder does not exist!");
			}
			
		}
	}
	
	/**
	 * Connects on demand and returns true once connected. On failure it throws a localized message
	 * naming host, port, user and security but not the password, with an SSL handshake hint when
	 * that caused the failure.
	 */
	private boolean checkConnection() throws MessagingException{
		if (!store.isConnected()) {
			String connectionData = String.format(
					"%s:%s with username '%s' and %s password using %s",
					getAccount().getInHost(), getAccount().getInPort(),
					getAccount().getInUsername(),
					getAccount().getInAuthentication(),
					getAccount().getInSecurity());
			try {
				store.connect();
				log.i(TAG, "connected to " + connectionData);
				return true;
			}catch(MessagingException ex) {
				log.e(TAG,"Error connecting to server "+connectionData);
				log.e(TAG, "Error: "+ex.getMessage(), ex.getStackTrace());
				String message = null;
				message = ex.getMessage();
				
				if(ex.getNextException() != null && ex.getNextException() instanceof SSLHandshakeException){
					message = (message == null ? "" : message+"\n\n") +
						"Error during SSL handshake, please verify that you are connecting to an SSL enabled port and that the used ciphers are compatible." +
						(R2Mail2.ENABLE_WEAK_CIPHERS ? "" : " You can try to enable weak ciphers in security settings if the server only supports old SSL protocols.");
				}
				throw new MessagingException(getContext().getString(R.string.transport_error_connecting,
						getAccount().getInHost(), getAccount().getInPort(), getAccount().getInUsername(), getAccount().getInSecurity(), message));
			}
		}else {
			return true;
		}
	}
	
	/**
	 * Also closes the shared message database before closing the store, so it is called when the
	 * transport is done with both.
	 */
	@Override
	public void disconnect(){
		try{
			R2Mail2.closeMsgDb();
			if(store.isConnected()) store.close();
		}catch(MessagingException ex){
			log.e(TAG, "Error disconnecting from store!",ex.getStackTrace());
		}
	}

	/**
	 * Blocks the calling thread until stopPushMail clears doPushMail, the store disconnects or the
	 * folder closes; throws PushMailNotSupportedException when the server lacks IDLE.
	 */
	public void startPushMail(String folderName) throws MessagingException, PushMailNotSupportedException {
		if(checkConnection()){
			if(store.hasCapability("IDLE")){
				doPushMail = true;

				if(pushFolder == null) {
					pushFolder = (IMAPFolder)store.getFolder(folderName);
				}

				if(pushFolder != null && pushFolder.exists() && !pushFolder.isOpen()) {
					pushFolder.open(Folder.READ_ONLY);
				}
				// Listeners are added on every call and removed after the loop, so the database
				// receives events only while idling.
				pushFolder.addMessageCountListener(pushMailMessageCountAdapter);
				pushFolder.addMessageChangedListener(pushMailMessageChangeAdapter);

				log.d(TAG,"starting IDLE for account ... "+getAccount().getAccountName());
				// Each return from idle re-checks the loop condition; a 2 second wake lock is
				// taken so the device stays awake long enough to start the next idle.
				while (doPushMail && store.isConnected() && pushFolder.isOpen()) {
					log.d(TAG,"before pushmail "+getAccount().getAccountName());
					pushFolder.idle(false);
					R2Mail2.wlh.getWakeLock(2000, "R2Mail2 PushMailService");
					log.d(TAG,"after pushmail "+getAccount().getAccountName());
				}
				log.d(TAG,"... IDLE ENDS for account "+getAccount().getAccountName());

				pushFolder.removeMessageCountListener(pushMailMessageCountAdapter);
				pushFolder.removeMessageChangedListener(pushMailMessageChangeAdapter);
			}else{
				throw new PushMailNotSupportedException("IMAP Server does not support IDLE");
			}
		}
	}
	
	/**
	 * Closing the push folder ends the running idle call; if there is no open folder, the whole
	 * transport disconnects instead. MessagingExceptions here are ignored.
	 */
	public void stopPushMail(){
		try{
			doPushMail = false;
			if(pushFolder != null && pushFolder.isOpen()) {
				pushFolder.close(false);
			}else {
				log.d(TAG,"error stopping pushmail folder NULL or closed - disconnecting ...");
				disconnect();
			}
		}catch(MessagingException ex){
			
		}
	}

	/**
	 * Each handler takes a 20 second wake lock while it updates the database and releases it at
	 * the end, also after a caught error.
	 */
	private MessageCountAdapter pushMailMessageCountAdapter = new MessageCountAdapter(){
		@Override
		public void messagesAdded(MessageCountEvent ev) {
			int wlID = R2Mail2.wlh.getWakeLock(20000, "R2Mail2 PushMailService");
			
			log.d(TAG,"pushmail messagesAdded called!");
			try{
				if(!pushFolder.isOpen()) pushFolder.open(Folder.READ_ONLY);
				if(pushFolder.isOpen()){
					Message[] msg = ev.getMessages();
					// New messages go through the same path as refreshFolder, including content
					// download within the size limit.
					getMessages(pushFolder, msg, false);

					//store new last uid for folder
					if(pushFolder.getUIDNext() > 0) msgDb.setFolderUIDNext(getAccount().getId(), pushFolder.getFullName(), pushFolder.getUIDNext());
				}
			}catch(Exception ex){
				log.e(TAG,"Error getting messages from pushmail: "+ex.getMessage(), ex.getStackTrace());
			}
			hideProgressBar();
			updateUI(pushFolder.getFullName());
			
			NotificationHelper.checkNewMailNotification(getContext());
			
			R2Mail2.wlh.releaseWakeLock(wlID);
		}
		
		@Override
		public void messagesRemoved(MessageCountEvent ev) {
			int wlID = R2Mail2.wlh.getWakeLock(20000, "R2Mail2 PushMailService");
			
			log.d(TAG,"pushmail messagesRemoved called!");
			
			//get deleted messages and remove them from db
			Message[] messages = ev.getMessages();
			FetchProfile.Item[] fps = new FetchProfile.Item[2];
			fps[0]=FetchProfile.Item.FLAGS;
			fps[1]=UIDFolder.FetchProfileItem.UID;
			
			FlagTerm deleted = new FlagTerm(new Flags(Flags.Flag.DELETED), true);
			
			try{
				if(!pushFolder.isOpen()) pushFolder.open(Folder.READ_ONLY);
				if(pushFolder.isOpen()){
					
					// When the event carries no messages, the folder is searched for messages
					// flagged deleted instead.
					if(messages == null){
						messages = pushFolder.search(deleted);
					}
					
					if(messages != null){
						prefetchMessages(pushFolder, messages,fps);
						for(Message msg : messages) {
							// Expunged messages are skipped because their UID can no longer be
							// read.
							if(!msg.isExpunged()) msgDb.removeMessage(getAccount().getId(), pushFolder.getFullName(), String.valueOf(pushFolder.getUID(msg)));
						}
					}
				}
			}catch(Exception ex){
				log.e(TAG,"Error getting deleted messages with search: "+ex.getMessage(), ex.getStackTrace());
			}
			updateUI(pushFolder.getFullName());
			NotificationHelper.checkNewMailNotification(getContext());

			R2Mail2.wlh.releaseWakeLock(wlID);
		}
	};
	
	private MessageChangedListener pushMailMessageChangeAdapter = new MessageChangedListener(){
		@Override
		public void messageChanged(MessageChangedEvent ev) {
			int wlID = R2Mail2.wlh.getWakeLock(20000, "R2Mail2 PushMailService");
			
			log.d(TAG, "pushmail messageChanged called!");
			Message[] msg = new Message[]{ev.getMessage()};
			FetchProfile.Item[] fps = new FetchProfile.Item[2];
			fps[0] = FetchProfile.Item.FLAGS;
			fps[1] = UIDFolder.FetchProfileItem.UID;
			
			try {
				if(!pushFolder.isOpen()) pushFolder.open(Folder.READ_ONLY);
				if(pushFolder.isOpen()){
					prefetchMessages(pushFolder, msg,fps);
					for(int j=0; j<msg.length; j++){
						// Only flags are written back for a changed message; its envelope is not
						// fetched again.
						if(!msg[j].isExpunged()){
							String uid = String.valueOf(pushFolder.getUID(msg[j]));
							if(uid != null) {
								log.d(TAG, "pushmail update message flags for message with uid " + uid);
								msgDb.updateMessageFlags(getAccount().getId(),pushFolder.getFullName(), msg[j], uid);
							}
						}
					}
				}
				updateUI(pushFolder.getFullName());
			} catch (MessagingException e) {
				log.e(TAG,"Error updating message flags from pushmail: "+e.getMessage(), e.getStackTrace());
			}
			NotificationHelper.checkNewMailNotification(getContext());
			R2Mail2.wlh.releaseWakeLock(wlID);
		}
	};

	/**
	 * Parses the UID as a long; a null UID throws, and a non-numeric one throws
	 * NumberFormatException.
	 */
	@Override
	public Message getMessage(String folderName, String uid)
			throws MessagingException {
		if(uid != null){
			return getMessage(folderName, Long.valueOf(uid));
		}else {
			throw new MessagingException("Error getting message UID is NULL!");
		}
	}

	/**
	 * Connects and lists the default folder to check the account, then disconnects, which also
	 * closes the message database. Failures are turned into a localized message naming the likely
	 * cause.
	 */
	@Override
	public void testConnection() throws MessagingException {
		String connectionData = String.format(
				"%s:%s with username '%s' and %s password using %s",
				getAccount().getInHost(), getAccount().getInPort(),
				getAccount().getInUsername(),
				getAccount().getInAuthentication(),
				getAccount().getInSecurity());
		
		try {
			store.connect();
			log.i(TAG, "connected to " + connectionData);
			store.getDefaultFolder();
		}catch(MessagingException ex) {
			log.e(TAG,"Error connecting to server "+connectionData);
			log.e(TAG, "Error: "+ex.getMessage(), ex.getStackTrace());
			String message = null;
			
			// Resolving the host tells an unknown host name apart from other connection errors.
			try {
				InetAddress[] hostAddresses = InetAddress.getAllByName(getAccount().getInHost());
				log.d(TAG,"Found following ips for hostname "+getAccount().getInHost());
				for(InetAddress ia : hostAddresses){
			    	log.d(TAG,"IP: "+ia.getHostAddress());
			    }  
			} catch(UnknownHostException e) {  
			    log.e(TAG,"Error unknown hostname: "+ex.getMessage(), ex.getStackTrace());
			    throw new MessagingException(getContext().getString(R.string.transport_error_connecting,
						getAccount().getInHost(), getAccount().getInPort(), getAccount().getInUsername(), getAccount().getInSecurity(), "Error unknown hostname: "+ex.getMessage()));
			}
			
			Exception next = ex.getNextException();
			// Only an SSL handshake failure goes on to the cipher probe; any other error is
			// rethrown with the server's message.
			if(!(next instanceof SSLHandshakeException)){
				throw new MessagingException(getContext().getString(R.string.transport_error_connecting,
						getAccount().getInHost(), getAccount().getInPort(), getAccount().getInUsername(), getAccount().getInSecurity(), "Error: "+ex.getMessage()));
			}else if(!R2Mail2.ENABLE_WEAK_CIPHERS && sf !=null) {
				// When weak ciphers are off globally, this factory alone is opened to all
				// supported suites and protocols, and a test socket shows what the server settles
				// on. Only a weak suite and protocol pair outside the normally enabled lists
				// produces the hint to enable weak ciphers.
				sf.enableWeakCiphersAndProtocols(true);		//for this single sf
				sf.setEnabledCipherSuites(sf.getSupportedCipherSuites());
				try {
					SSLSocket sock0 = (SSLSocket) sf.createSocket(getAccount().getInHost(), Integer.valueOf(getAccount().getInPort()));
					SSLSession sess = sock0.getSession();
					String protocol = sess.getProtocol();
					String suite = sess.getCipherSuite();
					if(
							Arrays.asList(CustomSSLSocketFactory.WEAK_CIPHERS).contains(suite) && Arrays.asList(CustomSSLSocketFactory.WEAK_PROTOCOLS).contains(protocol) && 
							(!(Arrays.asList(CustomSSLSocketFactory.ENABLED_CIPHERS).contains(suite) && Arrays.asList(CustomSSLSocketFactory.ENABLED_PROTOCOLS).contains(protocol)))
					) {
						message = "The server only support weak ciphers or protocols (i.e.:  "+protocol+" / "+suite+"). "+
								"You can enable weak ciphers in security settings if the server only supports old SSL protocols.";
					}
					log.d(TAG, "successfully created connection to "+getAccount().getInHost()+" with "+protocol+" and "+suite);
				} catch (IOException e) {}
	
			}
			
			// Without a specific finding, the generic handshake hint is appended to the server's
			// message.
			if(message == null) {
				message = ex.getMessage();
				message = (message == null ? "" : message+"\n\n") +
					"Error during SSL handshake, please verify that you are connecting to an SSL enabled port and that the used ciphers are compatible."+
					(R2Mail2.ENABLE_WEAK_CIPHERS ? "" : " You can try to enable weak ciphers in security settings if the server only supports old SSL protocols.");
			}
			
			
			throw new MessagingException(getContext().getString(R.string.transport_error_connecting,
					getAccount().getInHost(), getAccount().getInPort(), getAccount().getInUsername(), getAccount().getInSecurity(), message),next);
		}
		disconnect();
		
	}

}
