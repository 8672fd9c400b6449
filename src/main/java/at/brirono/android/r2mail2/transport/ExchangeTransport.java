/*
 * Connects the app's mail transport operations to an Exchange server through the Exchange Web
 * Services API and keeps the local message database in step with the server folders. Most public
 * operations first call checkConnection, which connects the ExchangeStore on demand and throws on
 * failure. They then usually turn a folder name into a server folder: null or "inbox" means the
 * well-known Inbox, and any other name goes through the database's folder-id lookup. Refreshing
 * pushes local read and delete flags to the server, pages newer messages into the database, and
 * then reconciles read state and removals for the newest messages. Push mail keeps a streaming
 * subscription on the Inbox, and two inner listener classes apply server events to the database
 * and reopen the connection when the server closes it.
 */
package at.brirono.android.r2mail2.transport;

import android.content.Context;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.CRLFInputStream;
import at.brirono.android.r2mail2.CallbackHandler;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.crypto.CustomKeyManager;
import at.brirono.android.r2mail2.crypto.CustomTrustManager;
import at.brirono.android.r2mail2.exceptions.PushMailNotSupportedException;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.service.NotificationHelper;
import at.brirono.ews.ExchangeFolder;
import at.brirono.ews.ExchangeMessage;
import at.brirono.ews.ExchangeServices;
import at.brirono.ews.ExchangeStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import microsoft.exchange.webservices.data.ConflictResolutionMode;
import microsoft.exchange.webservices.data.DeleteMode;
import microsoft.exchange.webservices.data.EmailMessage;
import microsoft.exchange.webservices.data.EmailMessageSchema;
import microsoft.exchange.webservices.data.EventType;
import microsoft.exchange.webservices.data.ExchangeServerInfo;
import microsoft.exchange.webservices.data.FindItemsResults;
import microsoft.exchange.webservices.data.FolderId;
import microsoft.exchange.webservices.data.GetItemResponse;
import microsoft.exchange.webservices.data.Item;
import microsoft.exchange.webservices.data.ItemEvent;
import microsoft.exchange.webservices.data.ItemId;
import microsoft.exchange.webservices.data.ItemSchema;
import microsoft.exchange.webservices.data.ItemView;
import microsoft.exchange.webservices.data.LogicalOperator;
import microsoft.exchange.webservices.data.MimeContent;
import microsoft.exchange.webservices.data.NotificationEvent;
import microsoft.exchange.webservices.data.NotificationEventArgs;
import microsoft.exchange.webservices.data.PropertySet;
import microsoft.exchange.webservices.data.SearchFilter;
import microsoft.exchange.webservices.data.ServiceLocalException;
import microsoft.exchange.webservices.data.SortDirection;
import microsoft.exchange.webservices.data.StreamingSubscription;
import microsoft.exchange.webservices.data.StreamingSubscriptionConnection;
import microsoft.exchange.webservices.data.SubscriptionErrorEventArgs;
import microsoft.exchange.webservices.data.WellKnownFolderName;

/**
 * Transport for Exchange accounts. A single ExchangeStore is created per instance and is reused by
 * every call, reconnecting through checkConnection whenever it reports itself disconnected.
 */
public class ExchangeTransport extends Transport implements Constants {
	/**
	 * True from startPushMail until stopPushMail. The error listener reopens a server-closed
	 * streaming connection only while this is set.
	 */
	private boolean doPushMail = false;
	private ExchangeStore store;
	private MessageDatabase msgDb;
	/**
	 * The streaming connection and its Inbox subscription are created once by startPushMail and
	 * reused on later calls. stopPushMail closes both and sets them back to null.
	 */
	private StreamingSubscriptionConnection ssc = null;
	private StreamingSubscription subs = null;
	/**
	 * Listener instances are held in fields so the same objects are registered with the streaming
	 * connection. The error listener is registered both for subscription errors and for
	 * disconnects.
	 */
	private PushNotification onNotificationEventListener = new PushNotification();
	private ErrorNotification onEventEventListener = new ErrorNotification();
	/**
	 * Holds the Inbox's unique id once push starts. Moved events compare the item's new parent
	 * folder against this id to tell whether the item moved in or out of the Inbox.
	 */
	private String pushFolderID = ""; // the current folder which is handled by push
	
	/**
	 * Constructor
	 * @param context
	 * @param account
	 * @param cbHandler
	 */
	public ExchangeTransport (Context context,Account account, CallbackHandler cbHandler) {
		// Sets up the store's temp directory, certificate trust and optional client key before any
		// connection is made, because the store connects lazily on first use.
		super(context, account, cbHandler);
		store = new ExchangeStore(account.getInHost(), new File(R2Mail2.TEMP_DIR));
		msgDb = R2Mail2.getMsgDb(context);
		
		// When the incoming security setting ends with "(trust all)", the store is told to accept
		// any server certificate. Otherwise a CustomTrustManager bound to the host name checks the
		// certificate.
		if(account.getInSecurity().endsWith("(trust all)")) { // add unsecure trust manager
			store.setTrustAll(true);
		} else {
			String serverName = account.getInHost();
			try {
				if(serverName.startsWith("http"))
					serverName = new URL(serverName).getHost();
			} catch (MalformedURLException e) {
				//not so important
			}

			CustomTrustManager trustManager = new CustomTrustManager(context, serverName);
			store.setTrustManager(trustManager);
		}
		
		// A client certificate is used only when its id is zero or more and a password is set. If
		// loading it fails, the error is shown to the user, and the transport is still built
		// without a key manager.
		if(account.getSslClientCertID() > -1 && account.getSslClientCertPass() != null) {
			try {
				store.setKeyManager(new CustomKeyManager(context, cbHandler, account.getSslClientCertID(), account.getSslClientCertPass()));
			} catch (Exception e) {
				log.e(TAG, "Error setting up certificate for client authentictaion: " + e.getMessage(), e.getStackTrace());
				showError(context.getString(R.string.transport_error_setting_ssl_client_cert));
			}
		}
}
	
	// Folder handling
	@Override
	public void refreshFolder(String folderName) throws MessagingException{
		// checkConnection either returns true or throws, so any connection failure escapes as a
		// MessagingException. Every failure after that point is only logged.
		if(!checkConnection())
			return;
		
		try {
			ExchangeFolder exFolder;
			// Reloads the server's folder id/name map and writes the folder list to the database
			// first. The msgDb.getFolderID lookup below depends on that list being current.
			store.loadFolderIDNameMap();
			msgDb.upateFolderList(getAccount().getId(),getFolderList(), true); //update folderList
			
			log.i(TAG, "trying to get folder with name: " + folderName);
			if (folderName != null && !folderName.equalsIgnoreCase("inbox"))
				exFolder = (ExchangeFolder) store.getFolder(msgDb.getFolderID(getAccount().getId(), folderName));
			else
				exFolder = (ExchangeFolder) store.getFolder(WellKnownFolderName.Inbox);
			
			if(exFolder != null) {
				// Opens the folder, records its server message count, then sends local flag
				// changes to the server before fetching, so the newest-50 sync below sees the
				// updated read states.
				exFolder.open(0);
				if(!exFolder.isOpen()) {
					log.e(TAG, "error opening folder: " + folderName );
					return; //unable to open: next step null pointer ex.
				}
				log.i(TAG, "opened folder to refresh: " + folderName );
				
				int msgToFetch = exFolder.getMessageCount();
				msgDb.setFolderTotalMsgCount(getAccount().getId(), exFolder.getFullName(), msgToFetch);
				//update Flags
				changeFlagsOnServer(exFolder);
				
				// A negative download limit means no cap. With 300 messages on the server, a limit
				// of 100 gives 100, and a limit of -1 leaves 300.
				if (msgToFetch >= getAccount().getMaxMessageToDownload() && getAccount().getMaxMessageToDownload() >= 0) {
					msgToFetch = getAccount().getMaxMessageToDownload();
				}
				
				if (msgToFetch > 0) { // Get recent messages
					Date lastStoredDate = msgDb.getNewestRemoteUIDDate(getAccount().getId(), exFolder.getFullName());

					// Date(1), one millisecond after the epoch, serves as the cutoff when nothing
					// is stored yet, so the IsGreaterThan filter matches every message.
					if (lastStoredDate == null) { // if folder never was synced
						lastStoredDate = new Date(1);
					}

					
					// loop through messages of folder to get all new ones
					int startIndex = 0;
					// lastIndex is where the previous batch ended. Each ItemView therefore asks
					// only for the difference between the two indexes.
					int lastIndex = 0;
					Date lastFetchedMail = null; // date of the oldest message fetched so far
					int perFetch = 25;
					// Pages newest-first. For msgToFetch 60, startIndex goes 25, 50, 60 and the
					// view sizes are 25, 25, 10. The loop stops early when a batch is empty, or
					// when the oldest fetched date is no longer after the newest stored date.
					while(startIndex < msgToFetch && (lastFetchedMail == null || lastStoredDate.before(lastFetchedMail))) {
						int msgToFetchInLoop = msgToFetch - startIndex;
						if(msgToFetchInLoop > perFetch) {
							startIndex +=perFetch;
						} else {
							startIndex +=msgToFetchInLoop;
						}
							
						ItemView view =  new ItemView(startIndex - lastIndex);
						view.getOrderBy().add(ItemSchema.DateTimeReceived, SortDirection.Descending);
						// Keeps only messages newer than the newest stored one. After the first
						// batch, it also keeps only those older than the oldest one already
						// fetched, so each batch continues further back in time without overlap.
						SearchFilter sf = new SearchFilter.IsGreaterThan(ItemSchema.DateTimeReceived, lastStoredDate);
						if(lastFetchedMail != null) {
							sf = new SearchFilter.SearchFilterCollection(LogicalOperator.And, sf, 
									new SearchFilter.IsLessThan(ItemSchema.DateTimeReceived, lastFetchedMail));
						}
						ArrayList<ExchangeMessage> msgs = exFolder.getMessages(view , sf);
						if(msgs.size() <= 0) 
							break;
						Item last = msgs.get(msgs.size()-1).getItem();
						if(last == null)
							break;
						lastFetchedMail = last.getDateTimeReceived();
						storeMessages(exFolder, msgs);
						// The last item of a descending batch is the oldest one. Its received date
						// becomes the upper bound for the next batch.
						lastIndex = startIndex;
					}
				}
				
				// Reconciles read state and removals only for the 50 newest locally stored
				// messages, which is cheaper than the full date walk in syncFolder(String).
				syncFolder(exFolder.getFullName(), 50);	

				updateUI(folderName);
				// The last-refresh time and unread count are written only after a successful
				// refresh. An exception skips them.
				msgDb.setFolderLastRefresh(getAccount().getId(), exFolder.getFullName(), new Date().getTime());
				msgDb.setFolderUnreadMsgCount(getAccount().getId(), exFolder.getFullName(), exFolder.getUnreadMessageCount());
			} else {
				log.e("Error getting folder " + folderName +"");
			}

		} catch (Exception e) {
			log.e("Error refreshing folder " + folderName + ": " + e.getMessage(), e.getStackTrace());
			e.printStackTrace();
		}
	}

	@Override
	public void changeFlagsOnServer(String folderName) throws MessagingException{
		// Resolves the folder the same way refreshFolder does, then delegates to the private
		// overload.
		if(!checkConnection())
			return;
		
		ExchangeFolder ef;
		if (folderName != null && !folderName.equalsIgnoreCase("inbox"))
			ef = (ExchangeFolder) store.getFolder(msgDb.getFolderID(getAccount().getId(), folderName));
		else
			ef = (ExchangeFolder) store.getFolder(WellKnownFolderName.Inbox);
		
		changeFlagsOnServer(ef);
	}
	
	
	// Folder handling
	private void changeFlagsOnServer(ExchangeFolder exFolder) throws MessagingException{
		// Reads the locally pending flag updates as a map of remote uid to flag values, and binds
		// each message on the server to apply them.
		if(!checkConnection())
			return;

		try {
			log.d("update flags on server that changed locally");
			if(exFolder.getFullName() != null) {
				HashMap<String, HashMap<String, Integer>> updateUids =  msgDb.getFlagUpdateRemoteUIDs(getAccount().getId(), exFolder.getFullName(), false);
				for(String uid: updateUids.keySet()) {
					EmailMessage em = EmailMessage.bind(store.getService(), new ItemId(uid));
					if(em != null) {
						HashMap<String, Integer> flags = updateUids.get(uid);
						// m_read above zero marks the message read on the server. AlwaysOverwrite
						// makes the local state win over any server-side change.
						em.setIsRead(flags.get("m_read").intValue() > 0 ? true : false);
						em.update(ConflictResolutionMode.AlwaysOverwrite);
						// m_deleted above zero moves the item to Deleted Items rather than
						// removing it for good.
						if(flags.get("m_deleted").intValue() > 0) {
							em.delete(DeleteMode.MoveToDeletedItems);
						}
					}
				}
				// The pending markers are cleared only when something was sent. Any exception in
				// the loop jumps past this, so the markers stay and the updates are retried on the
				// next call.
				if(updateUids.size() > 0) {
					log.d("remove flagupdateflag from db ...");
					msgDb.removeFlagupdateFlag(getAccount().getId(), exFolder.getFullName());
				}
			}
		} catch (Exception e) {
			log.e("Error updating flags on server: " + e.getMessage(), e.getStackTrace());
		}
	}
	
	/**
	 * Stores, in the database, the messages of one fetched batch that are not stored yet. Then,
	 * when a download size limit is set, it fetches their full content or just a preview. The UI
	 * is refreshed every fifth message and once at the end.
	 */
	private void storeMessages(ExchangeFolder exFolder, ArrayList<ExchangeMessage> msgs) throws MessagingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, IOException {
		HashMap<Integer, ExchangeMessage> storedMessages = new HashMap<Integer, ExchangeMessage>();
		// The uids already stored for this folder. Messages with a null id, or an id in this list,
		// are skipped, so a batch that overlaps earlier ones does not create duplicates.
		ArrayList<String> haveUIDs = msgDb.getRemoteUIDs(getAccount().getId(), exFolder.getFullName(), false, -1);
		HashMap<String, ExchangeMessage> fetchMsgs = new HashMap<String, ExchangeMessage>();
		
		for (ExchangeMessage msg: msgs) {
			if (msg.getId() != null && !haveUIDs.contains(msg.getId())) 
				fetchMsgs.put(msg.getId(), msg);
		}

		if (!fetchMsgs.isEmpty()) { // new messages to get
			int count = 1;
			for (String remoteUID : fetchMsgs.keySet()) {
				ExchangeMessage msg = fetchMsgs.get(remoteUID);
				if (msg == null) {
					continue;
				}

				// Messages flagged DELETED are not stored, but they still count toward the
				// progress text and the UI refresh interval.
				if (!msg.getFlags().contains(Flags.Flag.DELETED)) {
					try {
						setProgressText(getContext().getString(R.string.transport_progress_getting_headers, count, fetchMsgs.size()));
						log.d(TAG, "getting details for message " + count + "/" + fetchMsgs.size());
						storedMessages.put(msgDb.storeMessage(getAccount()
								.getId(), exFolder.getFullName(), msg, remoteUID),
								msg);
					} catch (Exception e) {
						log.e(TAG, "Error store message: " + e.getMessage(), e.getStackTrace());
						// A failure on one message is logged and the loop moves on. It stops only
						// when the store reports it has lost the connection, and in that case the
						// content phase is skipped too.
						if(!store.isConnected()) {
							log.e(TAG, "lost connection and abort!");
							return;
						}
					}
				}
					
				if (count % 5 == 0) // update UI now and then (only every 5th mail)
					updateUI(exFolder.getFullName());
				count++;
			}
		}

		// A limit of -1 skips the content phase entirely. Otherwise the limit is in kilobytes:
		// with 50, messages of 1 to 51199 bytes are fully downloaded, and larger or zero-sized
		// ones get only their content/preview.
		if (getAccount().getMaxDownloadSize() != -1) {
			int count = 1;
			for (int id : storedMessages.keySet()) {
				// Database ids of -1 are skipped and get no content download.
				if (id != -1) {
					setProgressText(getContext().getString(R.string.transport_progress_getting_content, count, storedMessages.size()));
					if (storedMessages.get(id).getSize() > 0
							&& storedMessages.get(id).getSize() < getAccount()
									.getMaxDownloadSize() * 1024) {
						msgDb.downloadAndStore(id, storedMessages.get(id), this);
					} else { // just get the mail's content/preview
						msgDb.getExchangeMessageContent(id, storedMessages.get(id), this);
					}
				}
				count++;
			}
		}
		
		updateUI(exFolder.getFullName());
	}
	
	@Override
	public void appendMessage(String folderName, Message msg, int msgID) {
	}
	
	/**
	 * Full sync. It walks the whole folder from the oldest stored received date in ascending pages
	 * of ten, storing unknown mail, collecting read-state changes, and finally removing local mail
	 * that was never seen on the server. Failures are rethrown as MessagingException.
	 */
	@Override
	public void syncFolder(String folderName) throws MessagingException {
		if(!checkConnection()) {
			throw new MessagingException("Error connection to server!");
		}
		
		setProgressText(getContext().getString(R.string.transport_progress_sync_all, " ..."));
		try {
			// Maps every stored remote uid of the folder to its local read flag. Each uid found on
			// the server is removed from this map, so what remains afterwards is mail gone from
			// the server.
			HashMap<String, Boolean> folderUIDs = msgDb.getRemoteUIDsWithFlags(getAccount().getId(), folderName, -1);
			int UIDCount = folderUIDs.size();
			// A folder with nothing stored locally is left untouched. Its new mail comes in
			// through refreshFolder instead.
			if(UIDCount == 0) {
				log.e("no local mail to sync");
				return;
			}
			
			HashMap<String, Boolean> flagChanges = new HashMap<String, Boolean>();
			ExchangeFolder exFolder;
			if (folderName != null && !folderName.equalsIgnoreCase("inbox"))
				exFolder = (ExchangeFolder) store.getFolder(msgDb.getFolderID(getAccount().getId(), folderName));
			else
				exFolder = (ExchangeFolder) store.getFolder(WellKnownFolderName.Inbox);
			
			if (exFolder == null || !exFolder.exists()) {
				log.e("Error getting folder " + folderName +"");
				return;
			}
			
			exFolder.open(0);
			if(!exFolder.isOpen()) {
				log.e(TAG, "error opening folder: " + folderName );
				return; //unable to open: next step null pointer ex.
			}
			
			log.i(TAG, "opened folder to refresh: " + folderName );
			// Starts from the oldest stored date, or Date(1) when no date is stored, so that every
			// older server message lies outside the walk.
			Date lastFetchedMail = msgDb.getOldestRemoteUIDDate(getAccount()
					.getId(), folderName);
			if (lastFetchedMail == null) { // if folder never was synced
				lastFetchedMail = new Date(1);
			}

			// loop through messages of folder to get all new ones
			int startIndex = 0;
			int perFetch = 10;
			Date lastDate = new Date(0);
			// The loop continues while the last received date moved forward in the previous page.
			// When a page ends on the same date as before, or returns no items, the date stops
			// advancing and the loop ends.
			while (lastFetchedMail.after(lastDate)) {
				setProgressText(getContext().getString(R.string.transport_progress_sync_all, " " + (startIndex / UIDCount) + " %"));
				lastDate = lastFetchedMail;
				startIndex = perFetch;

				ItemView view = new ItemView(perFetch);
				view.getOrderBy().add(ItemSchema.DateTimeReceived, SortDirection.Ascending);

				// Uses greater-or-equal, so the last item of one page is included again as the
				// first item of the next page.
				SearchFilter sf = new SearchFilter.IsGreaterThanOrEqualTo(
						ItemSchema.DateTimeReceived, lastFetchedMail);
				FindItemsResults<Item> items = exFolder.findItems(view, sf);

				Item last = null;
				for(Item itm: items) {
					last = itm;
					if (itm instanceof EmailMessage) {
						EmailMessage em = (EmailMessage) itm;
						String uid = em.getId().getUniqueId();
						boolean read = em.getIsRead();
						
						// A uid missing from the map is stored as new. bindTest is checked first
						// so that an item removed from the server in the meantime is not stored.
						if(folderUIDs.get(uid) == null) { //new mail
							ExchangeMessage exM = new ExchangeMessage(store.getService(), em.getId());
							if(exM.bindTest()) { //was deleted in meantime?
								msgDb.storeMessage(getAccount().getId(), folderName, exM, uid);							
							}
						} else { //same mail
							// Only a difference from the local read flag is recorded. The change
							// is applied after the walk, together with the removals.
							if(folderUIDs.get(uid) != read) //flags changed
								flagChanges.put(uid, read);
							folderUIDs.remove(uid); //we had this mail - delete from list
						}
					}
				}
				
				try {
					if(last != null)
						lastFetchedMail = last.getDateTimeReceived();
				} catch (ServiceLocalException sle) {
					log.e("Error getting date of laste item: " + sle);
					log.d("Incrementing last date by 1 millisecond");
					// If the last item's date cannot be read, the cutoff moves forward by one
					// millisecond so the next page still advances.
					lastFetchedMail = new Date(lastFetchedMail.getTime() + 1);
				}
			}
			
			//apply flag changes locally
			Iterator<String> iterator = flagChanges.keySet().iterator();  
			while (iterator.hasNext()) {
				String key = iterator.next();
				msgDb.setMessageReadState(getAccount().getId(), folderName, key, flagChanges.get(key));
			}
			
			//remove mails no longer found on the server
			for (String uid: folderUIDs.keySet() ) {
				// Removes locally every uid that was not matched on the server during the walk.
				msgDb.removeMessage(getAccount().getId(), folderName, uid);
			}
			

			
			updateUI(folderName);
			msgDb.setFolderLastSync(getAccount().getId(), folderName, new Date().getTime());

		} catch (Exception e) {
			log.e(TAG, "Error syncing full folder " + folderName + ": " + e.getMessage(), e.getStackTrace());
			throw new MessagingException("Error syncing full folder " + folderName + ": " + e.getMessage(), e);
		} 
	}
	
	/**
	 * only sync the newest messages of the folder
	 * @param folderName
	 * @param newestNumber - the newest number of messages to sync 
	 * @throws MessagingException
	 */
	private void syncFolder(String folderName, int newestNumber) throws MessagingException {
		if(!checkConnection()) {
			throw new MessagingException("Error connection to server!");
		}
		
		setProgressText(getContext().getString(R.string.transport_progress_sync_all, " ..."));
		
		try {
			// Takes only the newestNumber most recently stored uids and checks them on the server
			// by id, instead of walking dates.
			HashMap<String, Boolean> folderUIDs = msgDb.getRemoteUIDsWithFlags(getAccount().getId(), folderName, newestNumber);
			HashMap<String, Boolean> flagChanges = new HashMap<String, Boolean>();
			
			ArrayList<ItemId> uniqueids = new ArrayList<ItemId>();
			for (String uid: folderUIDs.keySet()) {
				uniqueids.add(new ItemId(uid));
			}
			
			int startIndex = 0;
			int endIndex;
			// Binds the ids in groups of at most 20. With 45 ids the ranges are [0,20), [20,40)
			// and [40,45), and the progress text shows 0%, 44% and 88%.
			while(startIndex < uniqueids.size()) {
				if(uniqueids.size() - startIndex > 20) {
					endIndex = startIndex + 20;
				} else {
					endIndex = uniqueids.size();
				}
				
				// Requests only the read flag and the id, which is all this reconciliation
				// compares.
				PropertySet ps = new PropertySet(EmailMessageSchema.IsRead, ItemSchema.Id);
				Iterator<GetItemResponse> collection = store.getService().bindToItems(uniqueids.subList(startIndex, endIndex),ps).iterator();	
				while(collection.hasNext()) {
					GetItemResponse resp = collection.next();
					if(resp.getItem() instanceof EmailMessage) {
						String uid = resp.getItem().getId().getUniqueId();
						boolean read = ((EmailMessage) resp.getItem()).getIsRead();
						
						if(folderUIDs.get(uid) != read) //flags changed
							flagChanges.put(uid, read);

						// Any id the server does not return as an EmailMessage stays in folderUIDs
						// and is removed locally below.
						folderUIDs.remove(uid);
					}
				}
				log.d(TAG, "syncing message " + startIndex + "/" + uniqueids.size());
				setProgressText(getContext().getString(R.string.transport_progress_sync_all, startIndex * 100 / uniqueids.size() + "%"));
				startIndex = endIndex;
			}
			
			//apply flag changes locally
			Iterator<String> iterator = flagChanges.keySet().iterator();  
			while (iterator.hasNext()) {
				String key = iterator.next();
				msgDb.setMessageReadState(getAccount().getId(), folderName, key, flagChanges.get(key));
			}
			
			//remove mails no longer found on the server
			for (String uid: folderUIDs.keySet() ) {
				// Any failure is rethrown without its cause. refreshFolder then logs it and skips
				// its own final updates.
				msgDb.removeMessage(getAccount().getId(), folderName, uid);
			}
			
			hideProgressBar();
			updateUI(folderName);
		} catch (Exception e) {
			throw new MessagingException("Error syncing folder " + folderName + ": " + e.getMessage());
		} 
	}
	
	/**
	 * Builds an ExchangeMessage for the uid, using the store's temp folder. Any failure is
	 * reported with the uid in the message text.
	 */
	@Override
	public ExchangeMessage getMessage(String folderName, String uid)
			throws MessagingException {
		if(!checkConnection()) {
			throw new MessagingException("Error connection to server!");
		}
		
		try { 
			ExchangeMessage msg = new ExchangeMessage(store.getService(), new ItemId(uid), store.getTempFolder());
			return msg;
		} catch (Exception e) {
			throw new MessagingException("Error getting message with id: " + uid);
		} 
	}
	
	/**
	 * Fetches up to count messages older than the oldest stored one, newest-first in batches of
	 * 25. A negative count means the folder's full server message count. A folder with nothing
	 * stored falls back to refreshFolder.
	 */
	@Override
	public void getMoreMessages(String folderName, int count) throws MessagingException {
		log.d("getting " + count + " in folder " + folderName);
		setProgressText(getContext().getString(R.string.messagelist_get_more_messages_progress));

		if(!checkConnection()) {
			throw new MessagingException("Error connecting to server!");
		}

		try {
			ExchangeFolder exFolder;
			store.loadFolderIDNameMap();
			log.d("getting folder");
			if (folderName != null && !folderName.equalsIgnoreCase("inbox"))
				exFolder = (ExchangeFolder) store.getFolder(msgDb.getFolderID(getAccount().getId(), folderName));
			else
				exFolder = (ExchangeFolder) store.getFolder(WellKnownFolderName.Inbox);
			
			if(exFolder == null || !exFolder.exists()) {
				throw new MessagingException("Folder does not exist or is null");
			}
			
			exFolder.open(0);
			if(!exFolder.isOpen()) {
				log.e(TAG, "error opening folder: " + folderName );
				return; //unable to open: next step null pointer ex.
			}
			
			log.i(TAG, "opened folder to get more messages: " + folderName );
		
			String oldestUid = msgDb.getOldestRemoteUID(getAccount().getId(), folderName);

			if (oldestUid == null) { // folder never was synced; no uids so far
				refreshFolder(folderName);
				return;
			}

			// Binds only the received date of the oldest stored message. That date is the starting
			// upper bound for the backward paging.
			Item itm = EmailMessage.bind(store.getService(),new ItemId(oldestUid),new PropertySet(EmailMessageSchema.DateTimeReceived));

			Date lastMailDate = itm.getDateTimeReceived();
			
			log.d("oldest mail date: " + itm.getDateTimeReceived().toString());
			
			int number = exFolder.getMessageCount();
			if(count < 0)
				count = number;
				
			int startIndex = 0;
			int lastIndex = 0;
			int perFetch = 25;
			// Uses the same batch sizing as refreshFolder. For count 30, the views hold 25 and
			// then 5 messages.
			while(startIndex < count) {
				int msgToFetchInLoop = count - startIndex;
				if(msgToFetchInLoop > perFetch) {
					startIndex +=perFetch;
				} else {
					startIndex +=msgToFetchInLoop;
				}
					
				ItemView view =  new ItemView(startIndex - lastIndex);
				view.getOrderBy().add(ItemSchema.DateTimeReceived, SortDirection.Descending);
				ArrayList<ExchangeMessage> msgs;
				
				// Less-than-or-equal includes the boundary message again. storeMessages skips it
				// because its uid is already stored.
				SearchFilter sf = new SearchFilter.IsLessThanOrEqualTo(ItemSchema.DateTimeReceived, lastMailDate);
				msgs = exFolder.getMessages(view, sf);
				if(msgs.size() > 0) {
					// After each non-empty batch, the bound moves to the batch's oldest message.
					// An empty batch leaves the bound as it is and paging simply goes on to the
					// next index.
					storeMessages(exFolder, msgs);				
					//update date of oldest fetched message
					Item last = msgs.get(msgs.size()-1).getItem();
					if(last == null)
						break;
					lastMailDate = last.getDateTimeReceived();
				}
				lastIndex = startIndex;
			}
		} catch (Exception e) {
			throw new MessagingException(e.getMessage());
		} 
	}
	
	/**
	 * Moves without changing the read state.
	 */
	@Override
	public HashMap<String, String> moveMessage(String sourceFolder,String targetFolder, String[] uids) throws MessagingException {
		return moveMessage(sourceFolder, targetFolder, uids, false);
	}
	
	/**
	 * Returns a map from each old uid to the new uid that Exchange assigns on move. Items whose
	 * move returns null are left out of the map. Any failure aborts the remaining uids.
	 */
	@Override
	public HashMap<String, String> moveMessage(String sourceFolder, String targetFolder, String[] uids, boolean setToRead) throws MessagingException {
		HashMap<String, String> newUids = new HashMap<String, String>();
		if(!checkConnection()) {
			throw new MessagingException("Error connection to server!");
		}

		try {
			for( String uid: uids) {
				Item itm = Item.bind(store.getService(), new ItemId(uid));
				if(itm != null) {
					// The target folder name is turned into a server id through the database.
					// Unlike other methods, "inbox" gets no special case here.
					Item newItm = itm.move(new FolderId(msgDb.getFolderID(getAccount().getId(), targetFolder)));
					if(newItm != null) {
						newUids.put(uid, newItm.getId().getUniqueId());
						// Casts the moved item to EmailMessage, so setToRead assumes every uid
						// refers to a mail item.
						if(setToRead) { // mark as read if necessary 
							((EmailMessage)newItm).setIsRead(true);
							newItm.update(ConflictResolutionMode.AlwaysOverwrite);
						}
					}
				}
			}
		} catch (Exception e) {
			throw new MessagingException("Error moving message: " + e.getMessage());
		} 
			
		return newUids;
	}
	
	/**
	 * Sets the account's folder separator to "/" and reloads the id/name map before listing. The
	 * returned map is keyed by each folder's full name.
	 */
	@Override
	public HashMap<String, Folder> getFolderList() throws MessagingException {
		if(checkConnection()) {
			try {
				getAccount().setFodlerSeperatorString("/");
				store.loadFolderIDNameMap();
				return getMsgFolderList();
			} catch (Exception e) {
				throw new MessagingException(e.getMessage());
			}
		}
		
		return new HashMap<String, Folder>();
	}

	/**
	 * Builds the map from the store's message folders as loaded by the last loadFolderIDNameMap.
	 * Two folders with the same full name would leave only the later one.
	 */
	private HashMap<String, Folder> getMsgFolderList() {
		HashMap<String, Folder> folderList = new HashMap<String, Folder>();
		
		for (ExchangeFolder folder : store.getMessageFolders()) {
			folderList.put(folder.getFullName(), folder);
		}
		
		return folderList;
	}
	
	
	/**
	 * Connects only when the store reports it is not connected. It returns true or throws, and it
	 * never returns false.
	 */
	private boolean checkConnection() throws MessagingException {
		if( ! store.isConnected() ) {
			try {
				store.connect(getAccount().getInUsername(), getAccount().getInPassword(), getAccount().getInPort());
				log.i(TAG, "connected to " + getAccount().getInHost());
			} catch (MessagingException me) {
				log.e(TAG, "Error connecting to server " + getAccount().getInHost() + " with username: " + getAccount().getInUsername() + "@" + getAccount().getInPort());
				log.e(TAG, "Error: " + me.getMessage(), me.getStackTrace());

				//in case of ip exception show resolution of inhost
				try {
					// On failure, logs the addresses the host name resolves to, to help tell name
					// resolution problems apart from server errors. The original connection error
					// is still thrown afterwards.
					InetAddress[] add = InetAddress.getAllByName(getAccount().getInHost());
					log.d("Found following ips for hostname " + getAccount().getInHost());
					for(InetAddress addr: add) {
						log.d("IP: " + addr.getHostAddress());
					}
				} catch (UnknownHostException we) {
					log.e("Error unknown hostname: " + me.getMessage(), me.getStackTrace());
				}
				
				// The error shown to the user carries the host, the user@port text, the security
				// setting and the server message.
				throw new MessagingException(getContext().getString(R.string.transport_error_connecting, getAccount().getInHost(), "", getAccount().getInUsername() + "@" + getAccount().getInPort(), getAccount().getInSecurity(), me.getMessage()));
			}
		}
		
		return true;
	}
	
	/**
	 * Closes the store if it is open and always closes the shared message database. A close error
	 * is only logged.
	 */
	@Override
	public void disconnect() {
		try {
			if( store.isConnected() ) 
				store.close();
			R2Mail2.closeMsgDb();
		} catch (MessagingException me) {
			log.e(TAG, "Error disconnecting from store!", me.getStackTrace());
		}
	}
	
	/**
	 * Returns the display names of the Inbox, Drafts, Sent Items and Deleted Items. A failure part
	 * way leaves the remaining entries as empty strings.
	 */
	public String[] getDefaultFolderNames() {
		String[] names = {"", "", "", ""}; //deliver dummy list to return always the same number of strings
		try {
			if(checkConnection()) {
				//0=inbox, 1=drafts, 2=sent, 3=trash
				WellKnownFolderName[] folderIDs = { 
						WellKnownFolderName.Inbox,  
						WellKnownFolderName.Drafts, 
						WellKnownFolderName.SentItems, 
						WellKnownFolderName.DeletedItems};
				// Each folder is opened before its name is read.
				for(int i=0; i < folderIDs.length; i++) {
					ExchangeFolder folder = (ExchangeFolder) store.getFolder(folderIDs[i]);
					folder.open(0);
					names[i] = folder.getName();
				}
			}
		} catch (MessagingException me) {
			log.e("error getting default folder ids: " + me.getMessage(), me.getStackTrace());
		}
		
		return names;	

	}
	
	/**
	 * Connects, opens the default folder as a check, then closes the store. The next operation
	 * reconnects through checkConnection.
	 */
	@Override
	public void testConnection() throws MessagingException {
		checkConnection();
		store.getDefaultFolder().open(0);
		store.close();
	}

	/**
	 * Starts streaming notifications for the Inbox. It is meant to be called again after a stop:
	 * an existing subscription and connection are reused, and the connection is reopened only if
	 * closed.
	 */
	public void startPushMail() throws PushMailNotSupportedException, MessagingException {
		if(!checkConnection()) {
			throw new MessagingException("Error connection to server!");
		}
		
		// Reads the server version to decide whether push is supported. It throws
		// PushMailNotSupportedException when the major version is below 14 and the minor build
		// number is below 1.
		ExchangeServerInfo esi  = store.getService().getServerInfo();
		if(esi.getMajorVersion() < 14 && esi.getMinorBuildNumber() < 1) {
			throw new PushMailNotSupportedException("PushMail is supported in Exchange 2010 SP 1 or later not in Build " + esi.getVersionString());
		}
		
		try {
			// Set before subscribing, so a server-side close that arrives later is treated as one
			// to reopen.
			doPushMail = true;
			ArrayList<FolderId> folderList = new ArrayList<FolderId>();
			folderList.add(FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Inbox));
			// Stores the Inbox's unique id for the Moved handling in PushNotification.
			pushFolderID = microsoft.exchange.webservices.data.Folder.bind(store.getService(), WellKnownFolderName.Inbox).getId().getUniqueId();
			if(subs == null)
				subs = store.getService().subscribeToStreamingNotifications(folderList, EventType.Moved , EventType.NewMail, EventType.Modified, EventType.Deleted);
			if(ssc == null && subs != null){
				// Connection lifetime of 25 minutes. One listener receives item events, and the
				// other receives both subscription errors and disconnects.
				ssc = new StreamingSubscriptionConnection(store.getService(), 25);
				ssc.addSubscription(subs);
				ssc.addOnNotificationEvent(onNotificationEventListener);
				ssc.addOnSubscriptionError(onEventEventListener);
				ssc.addOnDisconnect(onEventEventListener);
			}
			// Opens only a closed connection, so repeated calls do not reopen a live stream. Any
			// failure in this block is reported as a generic MessagingException.
			if(!ssc.getIsOpen()) {
					log.d(TAG, "starting IDLE for account ... " + getAccount().getAccountName());
	
					ssc.open();
				
					log.d(TAG, " .. IDLE connection to exchange is open ...");
			}

		} catch (Exception e) {
			throw new MessagingException("Error during pushmail!");
		}
	}

	/**
	 * Clears doPushMail first, so the error listener, which reopens only while that flag is set,
	 * leaves the connection closed. Close and unsubscribe errors are ignored, and both fields are
	 * reset for a later start.
	 */
	public void stopPushMail() {
		doPushMail = false;
		log.d(TAG, "... IDLE ENDS for account " + getAccount().getAccountName());
		if(ssc != null) {
			try {
				if(ssc.getIsOpen())
					ssc.close();
			} catch (Exception e) {
				//ignore
			}
			ssc = null;
		}
		
		if(subs != null) {
			try {
				subs.unsubscribe();
			} catch (Exception e) {
				//ignore
			}
			subs = null;
		}

	}

	/**
	 * Pushes pending local flag changes for the Inbox to the server. It does not call
	 * checkConnection itself.
	 */
	public void updatePushMail() {
		try {
			ExchangeFolder exFolder = (ExchangeFolder) store.getFolder(WellKnownFolderName.Inbox);
			changeFlagsOnServer(exFolder);
		} catch (MessagingException e) {
			log.e("Error updateing flags on server for pushmail: " + e.getMessage(), e.getStackTrace());
		}
		
	}
	
	/**
	 * Handles streaming item events by updating the database and refreshing the UI for the
	 * affected folder. A 20-second wake lock is held while it runs.
	 */
	private class PushNotification implements  StreamingSubscriptionConnection.INotificationEventDelegate {

		@Override
		public void notificationEventDelegate(Object sender,NotificationEventArgs args) {
			log.d("Pushmail notification delegated ...");
			int wl = R2Mail2.wlh.getWakeLock(20000L, "R2Mail2 Pushmail");
			
			try {
				for(NotificationEvent event: args.getEvents()) {
					if(event instanceof ItemEvent) {
						ItemEvent itemevent = (ItemEvent) event;

						// The folder name comes from the event's parent folder id through the
						// database. For a Moved event, that parent is the destination folder.
						String folderName = msgDb.getFolderName(getAccount().getId(), itemevent.getParentFolderId().getUniqueId());
						if(EventType.Deleted.equals(itemevent.getEventType())) {
							msgDb.removeMessage(getAccount().getId(), folderName, itemevent.getItemId().getUniqueId());
						} else if(EventType.NewMail.equals(itemevent.getEventType())) {
							msgDb.storeMessage(getAccount().getId(), folderName, new ExchangeMessage(store.getService(), itemevent.getItemId()), itemevent.getItemId().getUniqueId());
						} else if(EventType.Modified.equals(itemevent.getEventType())) {
							msgDb.updateMessageFlags(getAccount().getId(), folderName, new ExchangeMessage(store.getService(), itemevent.getItemId()), itemevent.getItemId().getUniqueId());
						} else if(EventType.Moved.equals(itemevent.getEventType())){ //moved into or out of the push folder
							// Moved into the push folder: the item is stored under its new id.
							// Moved out: the item is removed from the push folder using its old
							// id, because the new id is unknown locally.
							if(pushFolderID.equals(itemevent.getParentFolderId().getUniqueId())){
								msgDb.storeMessage(getAccount().getId(), folderName, new ExchangeMessage(store.getService(), itemevent.getItemId()), itemevent.getItemId().getUniqueId());
							} else {
								msgDb.removeMessage(getAccount().getId(), msgDb.getFolderName(getAccount().getId(),pushFolderID), itemevent.getOldItemId().getUniqueId());
							}
						}
						
						//we got a push notification - update UI
						updateUI(folderName);
					}
				}
				
			} catch (MessagingException me) {
				log.e("Error storing message from pushmail: " + me.getMessage(), me.getStackTrace());
			}

			// After processing the events, checks whether a new-mail notification is due and
			// releases the wake lock. A MessagingException only stops the remaining events.
			NotificationHelper.checkNewMailNotification(getContext());
			R2Mail2.wlh.releaseWakeLock(wl);
		}
	}
	
	/**
	 * Receives both subscription errors and disconnects. A null exception means the server closed
	 * the stream.
	 */
	private class ErrorNotification implements StreamingSubscriptionConnection.ISubscriptionErrorDelegate {
		@Override
		public void subscriptionErrorDelegate(Object sender, SubscriptionErrorEventArgs args) {
			if(args.getException() == null){ //connection closed by server
				log.i("pushmail connection closed by server!");
				// Reopens only while push is still wanted and the connection object exists. If
				// reopening fails, push is stopped completely.
				if(doPushMail && ssc != null) {
					try {
						ssc.open();
					} catch (ServiceLocalException e) {
						stopPushMail();
					} catch (Exception e) {
						stopPushMail();
					}
				} 
			} else {
				log.e("Error during pushmail " + args.getException().getMessage(), args.getException().getStackTrace());
			}
		}
	}

	@Override
	public void expungeFolder(String folderName) {
	}

	/**
	 * Creates a mail folder on the server under the parent folder, whose id is looked up by name
	 * in the database.
	 */
	@Override
	public void createFolder(String parentName, String folderName)
			throws MessagingException {
		if(!checkConnection()) {
			throw new MessagingException("Error connection to server!");
		}
		
		try {
			microsoft.exchange.webservices.data.Folder exFolder = new microsoft.exchange.webservices.data.Folder(store.getService());
			exFolder.setDisplayName(folderName);
			// "IPF.Note" is the Exchange folder class for mail, so the new folder holds messages.
			exFolder.setFolderClass("IPF.Note");
			exFolder.save(new FolderId(msgDb.getFolderID(getAccount().getId(), parentName)));
			log.d(TAG, "Created folder " + folderName + " in " + parentName);
		} catch (Exception e) {
			throw new MessagingException("Error creating folder: " + e.getMessage());
		} 

	}

	/**
	 * Opens the folder found by its database id, then deletes it with recurse set to true, which
	 * also removes its subfolders.
	 */
	@Override
	public void deleteFolder(String folderName) throws MessagingException {
		if(!checkConnection()) {
			throw new MessagingException("Error connection to server!");
		}
		
		try {
			Folder exFolder = store.getFolder(msgDb.getFolderID(getAccount().getId(), folderName));
			
			exFolder.open(0);
			
			exFolder.delete(true);
			log.d(TAG, "Deleted folder " + folderName);
		} catch (Exception e) {
			throw new MessagingException("Error creating folder: " + e.getMessage());
		} 
	}

	/**
	 * Reads the given MIME stream into an Exchange message and sends it. Where the sent copy goes
	 * depends on the account's sent-folder settings. A null stream is rejected after connecting.
	 */
	public void sendEmail(InputStream mailStream) throws MessagingException {
		if(!checkConnection()) {
			throw new MessagingException("Error connection to server!");
		}
		
		if(mailStream == null) {
			log.e("error sending message - inputStream is NULL");
			throw new MessagingException("Error sending message - input is NULL");
		}
		
		try {
			// The temporary HTTP file cache directory is set for the send and cleared only after a
			// successful send.
			ExchangeServices.setHTTPFileCacheDir(store.getService(), store.getTempFolder());
			log.d(TAG, "creating exchange message and sending ...");

			EmailMessage exMsg = new EmailMessage(store.getService());
			MimeContent mc = new MimeContent();
			// The stream is wrapped in CRLFInputStream before the library parses the MIME content.
			mc = ExchangeServices.readMimeContent(store.getService(), new CRLFInputStream(mailStream));
			exMsg.setMimeContent(mc);
			
			// A sent folder name beginning with "R2Mail2." means a local folder, so the message is
			// sent without a server copy.
			if(getAccount().getFolderSent().startsWith("R2Mail2.")) {
				log.d(TAG, "... send and store locally");
				exMsg.send();
			} else if(getAccount().isFolderExSentIsDefault())  {
				log.d(TAG, "... send and copy to default store");
				exMsg.sendAndSaveCopy();
			} else {
				log.d(TAG, "... send and copy to " + getAccount().getFolderSent());
				String folderID = msgDb.getFolderID(getAccount().getId(), getAccount().getFolderSent());
				if(folderID != null) {
					FolderId fid = FolderId.getFolderIdFromString(folderID);
					exMsg.sendAndSaveCopy(fid);
				} else {
					exMsg.sendAndSaveCopy();
				}
			}
			log.d(TAG, "... message successfuly sent");
			
			
			ExchangeServices.clearHTTPFileCacheDir(store.getService());
		} catch (Exception e) {
			throw new MessagingException("Error sending mail: " + e.getMessage());
		} 
	}
	
	
	/**
	 * Send the MIME message object. We requires the msg object to be an
	 * MimeMessage and write it first to a temp dir.
	 * 
	 * @param msg
	 *            MimeMessage object
	 */
	@SuppressWarnings("resource")
	public void sendEmail(MimeMessage msg) throws MessagingException {
		// Writes the message to a temp file with a random UUID name. A null file from
		// Util.getDownloadFile is reported as a MessagingException.
		File tmp = Util.getDownloadFile(R2Mail2.TEMP_DIR,
				UUID.randomUUID().toString());
		if(tmp == null) {
			throw new MessagingException("Error generating temp file!");
		} else {
			try {
				BufferedOutputStream bout = new BufferedOutputStream(
						new FileOutputStream(tmp));
				// The output stream is closed before the file is read back, so all buffered bytes
				// are on disk.
				msg.writeTo(bout);
				bout.close();
				// Streams the file into sendEmail(InputStream), which does the connection check
				// and the send.
				FileInputStream fin = new FileInputStream(tmp);
				sendEmail(fin);
			} catch (FileNotFoundException fe) {
				throw new MessagingException("Error generating temp file!");
			} catch (IOException ie) {
				throw new MessagingException("Error writing to temp file!");
			}
		}
	}
	
	@Override
	public void resyncRemoteUIDs(String folder) {
	}
}
