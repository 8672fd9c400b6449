package at.brirono.android.r2mail2.transport;

import android.content.Context;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.CallbackHandler;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.crypto.CustomKeyManager;
import at.brirono.android.r2mail2.crypto.CustomSSLSocketFactory;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.javamailext.NonClosingPOPStore;

import com.sun.mail.pop3.POP3Folder;
import com.sun.mail.pop3.POP3Store;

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
import java.util.Date;
import java.util.HashMap;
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
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Handles receiving messages via POP3 protocol
 *
 */
public class PopTransport extends Transport {

    private static final String FOLDER = "INBOX";  //pop can only have one folder
    private POP3Store store; // store connection instance
    private POP3Folder folder = null; // folder instance
    CustomSSLSocketFactory sf = null;
    private MessageDatabase msgDb; //message database instance

    /**
     * Constructor which generates a pop3 specific java mail store
     * @param context context
     * @param account used account
     * @param oCommLis activity callback interface
     */
    public PopTransport(Context context, Account account, CallbackHandler oCommLis) {
        super(context, account, oCommLis);
        msgDb = R2Mail2.getMsgDb(context);
        Properties props = new Properties();

        // create new SSLSocketFactory, which implements custom server certificate verification
        try {
            if(account.getInSecurity().endsWith("(trust all)")) {
                sf = new CustomSSLSocketFactory(context, account.getInHost(), true);
            } else {
                if(account.getSSLTrustedCertIn() != null) {
                    //custom cert is set
                    sf = new CustomSSLSocketFactory(context, account.getInHost(), account.getSSLTrustedCertIn());
                } else {
                    //no custom cert set
                    sf = new CustomSSLSocketFactory(context, account.getInHost());
                }
            }
            if(R2Mail2.ENABLE_WEAK_CIPHERS) {
                sf.enableWeakCiphersAndProtocols(true);
            }

            if(account.getSslClientCertID() > -1 && account.getSslClientCertPass() != null) {
                try {
                    sf.setKeyManagers(new KeyManager[]{new CustomKeyManager(context, oCommLis,account.getSslClientCertID(),account.getSslClientCertPass())});
                } catch (Exception e) {
                    log.e(TAG, "Error setting up certificate for client authentictaion: " + e.getMessage(),e.getStackTrace());
                    showError(context.getString(R.string.transport_error_setting_ssl_client_cert));
                }
            }
        } catch (GeneralSecurityException e) {
            log.e(TAG, "Error creating new Trustmanager for custom cert verification: " + e.getMessage(), e.getStackTrace());
        }

        //resolve the ip of the hostname if a specific ip version is forced
        String host = account.getInHost();
        if (account.getForceIPvX() > 0) {
            try {
                InetAddress[] addresses = InetAddress.getAllByName(account.getInHost());
                log.d("Found following ips for hostname " + host);
                for (InetAddress ip : addresses) {
                    log.d("IP: " + ip.getHostAddress());
                    if (ip instanceof Inet4Address && account.getForceIPvX() == 4) {
                        System.setProperty("java.net.preferIPv4Stack", "true");
                        System.setProperty("java.net.preferIPv6Addresses", "false");
                        host = ip.getHostAddress(); //use ipv4 address
                        break;
                    } else if (ip instanceof Inet6Address && account.getForceIPvX() == 6) {
                        System.setProperty("java.net.preferIPv4Stack", "false");
                        System.setProperty("java.net.preferIPv6Addresses", "true");
                        host = "[" + ip.getHostAddress() + "]"; //use ipv6 address
                        break;
                    }
                }
                log.d("Using IP: " + host);
            } catch (UnknownHostException e) {
                log.e("Error getting IP for hostname " + host + ": " + e.getMessage(), e.getStackTrace());
            }
        }
        String pop3protocol = "pop3";
        //swithc to pop3s protocol if ssl mode "ssl/tls" is set
        if(account.getInSecurity().startsWith("SSL/TLS") || account.getInSecurity().equals(Account.SECURITY_TLS)) {
            pop3protocol = "pop3s";
            props.setProperty("mail." + pop3protocol + ".ssl.enable", "true");
        } else if(account.getInSecurity().startsWith("STARTTLS") || account.getInSecurity().equals(Account.SECURITY_STARTTLS)) {
            props.setProperty("mail." + pop3protocol + ".starttls.enable", "true");
            props.setProperty("mail." + pop3protocol + ".starttls.required", "true");
        } else {
            props.setProperty("mail." + pop3protocol + ".ssl.enable", "false");
        }

        props.setProperty("mail.store.protocol", pop3protocol);
        if(sf != null) {
            //set enabled cipher suites if set
            if(account.getSslEnabledCiphersIn() != null) {
                sf.setEnabledCipherSuites(account.getSslEnabledCiphersIn()); //set cipher suites setting in socket factory
                props.put("mail." + pop3protocol + ".ssl.ciphersuites", sf.getJavamailCipherSuitesString()); //set cipher suite setting for javamail
            }
            //set enabled ssl/tls protocols for java mail
            props.setProperty("mail." + pop3protocol + ".ssl.protocols", sf.getJavamailProtocolString());
            //use custom ssl socket factory for cipher/protocol and cert pining support
            props.put("mail." + pop3protocol + ".ssl.socketFactory", sf);
        }
        //enable apop if auth method is apop
        String[] authMethods = context.getResources().getStringArray(R.array.accountAuthMethodsNoNone);
        if(account.getInAuthentication().equalsIgnoreCase(authMethods[1])) { //apop
            props.setProperty("mail." + pop3protocol + ".apop.enable", "true");
        }
        props.setProperty("mail." + pop3protocol + ".socketFactory.fallback", "false");

        props.setProperty("mail."+pop3protocol+".host", host); //host in dns name or ip
        props.setProperty("mail."+pop3protocol+".port", account.getInPort()); //port for pop3 server
        //timeout settings
        props.setProperty("mail."+pop3protocol+".timeout", "30000");
        props.setProperty("mail."+pop3protocol+".connectiontimeout", "15000");
        props.setProperty("mail."+pop3protocol+".writetimeout", "10000");

        Session session = Session.getInstance(props); //create java mail session

        //create new NonClosingPOPStore
        if(account.getInSecurity().startsWith("SSL/TLS") || account.getInSecurity().equals(Account.SECURITY_TLS)) {
            store = new NonClosingPOPStore(session, new URLName(pop3protocol, null, -1, null, null, null));
        } else {
            store = new NonClosingPOPStore(session, new URLName("pop3", null, -1, null, null, null));
        }
    }

    /**
     * Opens the pop3 inbox folder to check for new Messages
     * @throws MessagingException pop3 server error
     * @throws IOException io error
     * @throws NoSuchAlgorithmException unsupported encryption algorithm
     * @throws InvalidKeyException invalid encryption key
     * @throws InvalidKeySpecException unsupported key alogithm
     * @throws NoSuchPaddingException unsupported padding
     * @throws IllegalBlockSizeException unsupported block size
     * @throws BadPaddingException unsupported padding
     */
    public void refreshFolder() throws MessagingException, IOException,
                                       NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException,
                                       NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {

        if(!checkConnection()) {
           log.e("Error refreshing account " + getAccount().getAccountName() + " not connected!");
            return;
        }

        if(folder == null) {
            folder = (POP3Folder) store.getFolder(FOLDER); //get inbox folder
        }

        if(!folder.isOpen()) {
            folder.open(Folder.READ_WRITE); //open folder if not already open
        }

        if(folder.isOpen()) {
            int messageCount = folder.getMessageCount();

            //update message count in database
            msgDb.setFolderTotalMsgCount(getAccount().getId(), FOLDER, messageCount);

            if(messageCount == 0) {
                log.d("no new messages in pop3");
                return;
            } else {
                int toGet;
                if(messageCount >= getAccount().getMaxMessageToDownload() && getAccount().getMaxMessageToDownload() >= 0) {
                    toGet = getAccount().getMaxMessageToDownload(); //load max how many messages are configured to load
                } else {
                    toGet = messageCount; //load all messages
                }
                //wrap new messages array without loading them from remote server
                //messages only loaded when getting header/content
                Message[] newMessages = folder.getMessages(messageCount-toGet+1, messageCount); //get array of the newest messages on the pop server
                //download headers and store new messages to db, in ui callback new mails will be displayed
                getMessages(folder, newMessages);
            }

            //uidl is supported update flags on server (and delete messages)
            if (store.capabilities().containsKey("UIDL")) {
                log.d("update flags on server that changed locally");
                //get uid and delete status from database to prepare deletion
                HashMap<String, HashMap<String, Integer>> deletedMessages = msgDb.getFlagUpdateRemoteUIDs(getAccount().getId(),
                        FOLDER, true);

                if (!deletedMessages.isEmpty()) {
                    Message[] allMessages = folder.getMessages();
                    //load uids of remote pop3 folder
                    FetchProfile fp2 = new FetchProfile();
                    fp2.add(UIDFolder.FetchProfileItem.UID);
                    prefetchMessages(folder, allMessages, fp2.getItems());
                    //mark messages for deletion on server in remote folder
                    for (Message m : allMessages) {
                        if (deletedMessages.containsKey(folder.getUID(m))) {
                            HashMap<String, Integer> id = deletedMessages.get(folder.getUID(m));
                            m.setFlag(Flags.Flag.DELETED, id.get("m_deleted").intValue() > 0);
                        }
                    }
                }
            }

            //update last refresh time
            msgDb.setFolderLastRefresh(getAccount().getId(), FOLDER, new Date().getTime());

        }
    }

    /**
     * Download the header of the new Messages from the POP3 server and
     * creares an stub message in local database
     * @param folder The pop3 folder to retrieve the Messages from
     * @param newMessages Array of Message objects to retrieve meta data from
     * @throws javax.mail.MessagingException handle messagingexception on pop3 sync
     * @throws java.io.IOException handle io error during pop3 sync
     * @throws NoSuchAlgorithmException unsupported encryption algorithm
     * @throws InvalidKeyException invalid encryption key
     * @throws InvalidKeySpecException unsupported key alogithm
     * @throws NoSuchPaddingException unsupported padding
     * @throws IllegalBlockSizeException unsupported block size
     * @throws BadPaddingException unsupported padding
     */
    private void getMessages(POP3Folder folder, Message[] newMessages) throws MessagingException, IOException,
            NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException,
            NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        if (newMessages.length == 0) return; //abort if live message array is empty
        if (!folder.isOpen()) {
            folder.open(Folder.READ_WRITE);
        }

        HashMap<Integer, Message> messagesToFetch = new HashMap<Integer, Message>();

        //check for new POP3 messages and download the header of the new mails store them in the database...
        ArrayList<String> existingIds = msgDb.getRemoteUIDs(getAccount().getId(), FOLDER, false, -1); //get list of all uid we already have in db

        /** checking which messages not to download
         * POP3 has no message flags -> no way to check which messages have been read
         * read messages can be checked on device (if they are already in local database)
         * if uidl is supported and the fetch is only on uid we can optimize the message list
         * to prevent fetching messages which are already in our database
         * if uidl is not suported we need to load the whole message meta data, to check, which messages are on both sides
         */
        if (newMessages.length > 0 && store.capabilities().containsKey("UIDL")) {
            FetchProfile fp = new FetchProfile();
            fp.add(UIDFolder.FetchProfileItem.UID);
            prefetchMessages(folder, newMessages, fp.getItems()); //get all uids from pop3 at once
            HashMap<String, Message> pendingMessageDownloads = new HashMap<String, Message>(); //map of all messages pending header download
            for (Message m : newMessages) {
                log.d("pop3 message has UID: " + folder.getUID(m));
                //add message to array if uid is not known
                if (!existingIds.contains(folder.getUID(m))) {
                    pendingMessageDownloads.put(folder.getUID(m), m);
                }
            }

            //download message headers
            FetchProfile fp2 = new FetchProfile();
            fp2.add(FetchProfile.Item.ENVELOPE);
            fp2.add(FetchProfile.Item.CONTENT_INFO);
            prefetchMessages(folder, pendingMessageDownloads.values().toArray(new Message[0]), fp2.getItems()); //prefetch messages

            int messagesProgressCount = 1;
            //store messages to database
            for (String remoteUID : pendingMessageDownloads.keySet()) {
                setProgressText(getContext().getString(R.string.transport_progress_getting_headers, messagesProgressCount, pendingMessageDownloads.size()));
                log.d("getting details for message " + messagesProgressCount + "/" + pendingMessageDownloads.size());
                Message localMessage = pendingMessageDownloads.get(remoteUID);
                //store the email stub in the database
                int messageId = msgDb.storeMessage(getAccount().getId(), folder.getName(), localMessage, remoteUID);
                messagesToFetch.put(messageId, localMessage);
                messagesProgressCount++;
                if (messagesProgressCount % 5 == 0) {
                    //show new messages in gui every 5 downloads
                    updateUI(FOLDER);
                }
            }
            if ((getAccount().getMaxDownloadSize() != -1) || getAccount().isDownloadpop3()) {
                int messagesProgressCount1 = 1;
                for (int id : messagesToFetch.keySet()) {
                    if (id != -1) {
                        //download attachments unless download size is zero
                        setProgressText(getContext().getString(R.string.transport_progress_getting_content,
                                messagesProgressCount1,
                                messagesToFetch.size()));
                        if (messagesToFetch.get(id).getSize() >= getAccount().getMaxDownloadSize() * 1024
                                && !getAccount().isDownloadpop3()) {
                            //only get message content if size is bigger than autodw size
                            msgDb.getMessageContent(id, messagesToFetch.get(id), this);
                        } else {
                            msgDb.downloadAndStore(id, messagesToFetch.get(id), this);
                        }

                    }
                    messagesProgressCount1++;
                }
            }
        } else {
            //we don't have uidl... load envelope and content info to load eventual full messages...

            //download message headers with prefetch
            FetchProfile fp2 = new FetchProfile();
            fp2.add(FetchProfile.Item.ENVELOPE);
            fp2.add(FetchProfile.Item.CONTENT_INFO);
            prefetchMessages(folder, newMessages, fp2.getItems()); //prefetch messages

            int messagesProgressCount = 1;
            for (Message localMessage : newMessages) {
                String uid = Util.getLocalUID(localMessage);
                //download only new messages and delete old ones...
                if (localMessage != null && !existingIds.contains(uid)) {
                    //store new message to database
                    int messageId = msgDb.storeMessage(getAccount().getId(), folder.getName(), localMessage, uid);
                    //download attachments
                    msgDb.downloadAndStore(messageId, localMessage, this);
                    messagesToFetch.put(messageId, localMessage);
                    messagesProgressCount++;
                } else {
                    //message is still on the server, keep it in the local database
                    existingIds.remove(uid);
                }

                if (messagesProgressCount % 5 == 0) {
                    //show messages in gui every 5 messages
                    updateUI(FOLDER);
                }
            }

            //delete all messages not on server from database (only when the whole folder was compared)
            if (newMessages.length == folder.getMessageCount()) {
                for (String id : existingIds) {
                    msgDb.removeMessage(getAccount().getId(), folder.getName(), id, true);
                }
            }

        }
        updateUI(FOLDER);
    }

    /**
     * gets one message from physical javamail pop3 folder via pop3 server
     * @param uid uid message identifier
     * @return found java mail Message Object
     * @throws MessagingException handle smtp errors
     */
    public Message getMessage(String uid) throws MessagingException, NoSuchAlgorithmException {
        if(checkConnection() && folder != null) {
            if(!folder.isOpen()) {
                folder.open(Folder.READ_WRITE);
            }
            if(folder.isOpen()) {
                Message localMessage = null;
                Message[] remoteMessages = folder.getMessages();
                //can we use uid based sync?
                if (store.capabilities().containsKey("UIDL")) {
                    FetchProfile fp2 = new FetchProfile();
                    fp2.add(UIDFolder.FetchProfileItem.UID);
                    prefetchMessages(folder, remoteMessages, fp2.getItems()); //get uid
                    for (Message m : remoteMessages) {
                        if (m != null && folder.getUID(m).equalsIgnoreCase(uid)) {
                            localMessage = m;
                            break;
                        }
                    }
                } else {
                    //no we don't have uidl support...
                        //compare the locally generated uid
                        for (Message m : remoteMessages) {
                            if (m != null && Util.getLocalUID(m).equalsIgnoreCase(uid)) {
                                localMessage = m;
                                break;
                            }
                        }

                }
                return localMessage;
            }
        }
        return null;
    }

    /**
     * gets count messages from physical javamail pop3 deleteMessage via pop3 server
     * @param count number of messages to load from server
     * @throws MessagingException javamail error
     * @throws NoSuchAlgorithmException unsupported encryption algorithm
     * @throws InvalidKeyException invalid encryption key
     * @throws InvalidKeySpecException unsupported key alogithm
     * @throws NoSuchPaddingException unsupported padding
     * @throws IllegalBlockSizeException unsupported block size
     * @throws BadPaddingException unsupported padding
     * @throws IOException io error
     */
    public void getMoreMessages(int count) throws MessagingException,
                                                  NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException,
                                                  NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
                                                  IOException, InvalidAlgorithmParameterException {
        if(checkConnection()) {
            int loadFrom = 0; //default load from start
            ArrayList<String> existingIds = msgDb.getRemoteUIDs(getAccount().getId(), FOLDER, false, -1); //get list of all uid we already have in db

            if(folder != null) {
                if(!folder.isOpen()) {
                    folder.open(Folder.READ_WRITE);
                }
                Message[] remoteMessages = folder.getMessages();

                FetchProfile fp2 = new FetchProfile();
                fp2.add(UIDFolder.FetchProfileItem.UID);
                prefetchMessages(folder, remoteMessages, fp2.getItems()); //get uid

                //can we use uid based sync?
                if (store.capabilities().containsKey("UIDL")) {
                    //check which messages are not in our local dastabase
                    for (int i = 0; i < remoteMessages.length; i++) {
                        if (!existingIds.contains(folder.getUID(remoteMessages[i]))) {
                            loadFrom = i;
                        }
                    }
                } else {
                    //no we don't have uidl support...
                    //check which messages are not in our local database
                    for (int i = 0; i < remoteMessages.length; i++) {
                        if (!existingIds.contains(Util.getLocalUID(remoteMessages[i]))) {
                            loadFrom = i;
                        }
                    }
                }

                if(remoteMessages.length <= loadFrom+count) {
                    count = remoteMessages.length-loadFrom;
                }
                //only download the count messages starting at top of all messages not already stored in the local database
                Message[] messagesToDownlad = new Message[count];
                System.arraycopy(remoteMessages, loadFrom, messagesToDownlad, 0, count);
                //download the remaining message headers and store the message stubs in the database
                getMessages(folder, messagesToDownlad);
                if(folder.isOpen()) {
                    folder.close(false);
                }
            }
        }
    }

    /**
     * Downloads certain fetch items from the server to reduce loading time from device
     * @param folder The folder to retrieve the items from
     * @param messages array of Message objects to retrieve items for
     * @param items fetch items to download from server
     * @throws MessagingException javamail error
     * @link javax.mail.FetchProfile for fetchitem details
     */
    private void prefetchMessages(POP3Folder folder, Message[] messages, FetchProfile.Item[] items) throws MessagingException {
        FetchProfile fp = new FetchProfile();
        for (FetchProfile.Item item : items) {
            fp.add(item);
        }
        if (messages != null) {
            folder.fetch(messages, fp);
        }
    }

    /**
     * Connects to the POP3 server.
     * @return returns true if we are connected
     * @throws MessagingException handles POP3 connection error
     */
    private boolean checkConnection() throws MessagingException {
        if(!store.isConnected()) {
            try {
                store.connect(getAccount().getInUsername(), getAccount().getInPassword());
               log.i("connected to " + getAccount().getInHost() + ":" + getAccount().getInPort());
                folder = (POP3Folder) store.getFolder(FOLDER);
                folder.open(Folder.READ_WRITE);

            } catch (MessagingException e) {
                log.e("Error connecting to server " + getAccount().getInHost() + ":"
                        + getAccount().getInPort() + " with username: "
                        + getAccount().getInUsername() + " and security: "
                        + getAccount().getInSecurity() + ": " + e.getMessage(), e.getStackTrace());
                log.e(TAG, "Error: " + e.getMessage(), e.getStackTrace());
                String errMsg = e.getMessage();
                if(e.getNextException() != null) {
                    errMsg += ": "+e.getNextException().getMessage();
                }

                throw new MessagingException(
                        getContext().getString(R.string.transport_error_connecting,
                                getAccount().getInHost(),
                                getAccount().getInPort(),
                                getAccount().getInUsername(),
                                getAccount().getInSecurity(),
                                (errMsg)
                        )
                );
            }
        }
        return true;
    }

    /**
     * Closes the POP3 folder and disconnects from the POP3 server
     */
    @Override
    public void disconnect() {
        log.d("closing pop3 folder in disconnect ...");
        if(folder != null) {
            if(folder.isOpen()) {
                try {
                    R2Mail2.closeMsgDb();
                    folder.close(getAccount().isExpunge());
                    log.d("... folder closed");
                } catch (MessagingException e) {
                    log.e("... error closing folder: " + e.getMessage(), e.getStackTrace());
                }
            }
        }
    }


    /**
     * Opens the pop3 inbox folder to check for new Messages
     * @param folderName dummy
     * @throws MessagingException pop3 server error
     * @throws IOException io error
     * @throws NoSuchAlgorithmException unsupported encryption algorithm
     * @throws InvalidKeyException invalid encryption key
     * @throws InvalidKeySpecException unsupported key alogithm
     * @throws NoSuchPaddingException unsupported padding
     * @throws IllegalBlockSizeException unsupported block size
     * @throws BadPaddingException unsupported padding
     */
    @Override
    public void refreshFolder(String folderName) throws MessagingException, IOException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        refreshFolder();
    }

    /**
     * Sync message flags from local database to server... pop3 does not have any flags (except deleted)
     * @param folderName dummy
     */
    @Override
    public void syncFolder(String folderName) {
        return;
    }

    /**
     * Sync remote uids from local database to server... pop3 uid cant be changed (except deleted)
     * @param folderName dummy
     */
    @Override
    public void resyncRemoteUIDs(String folderName) {
        return;
    }

    /**
     * Change flags on the server... not supported on pop3
     * @param folderName dummy
     */
    @Override
    public void changeFlagsOnServer(String folderName) {
        return;
    }

    /**
     * Expunge a folder... not supported on pop3
     * @param folderName dummy
     */
    @Override
    public void expungeFolder(String folderName) {
        return;
    }

    /**
     * Retrieves a message by UID
     * @param folderName dummy
     * @param uid the uid of the retrieved message
     * @return the retrieved message object
     * @throws NoSuchAlgorithmException pop error
     * @throws MessagingException pop error
     */
    @Override
    public Message getMessage(String folderName, String uid) throws NoSuchAlgorithmException, MessagingException {
        return getMessage(uid);
    }

    /**
     * gets count messages from physical javamail pop3 deleteMessage via pop3 server
     * @param folderName the server folder for retrieving more messages (dummy)
     * @param count number of messages to load from server
     * @throws MessagingException javamail error
     * @throws NoSuchAlgorithmException unsupported encryption algorithm
     * @throws InvalidKeyException invalid encryption key
     * @throws InvalidKeySpecException unsupported key alogithm
     * @throws NoSuchPaddingException unsupported padding
     * @throws IllegalBlockSizeException unsupported block size
     * @throws BadPaddingException unsupported padding
     * @throws IOException io error
     */
    @Override
    public void getMoreMessages(String folderName, int count) throws InvalidKeyException,NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, MessagingException, IOException, InvalidAlgorithmParameterException {
        getMoreMessages(count);
    }


    /**
     * Moving messages is not supported on POP3, shows an error
     * @param sourceFolder the folder to move the messages from
     * @param targetFolder the folder to move the message in
     * @param muids array of message unique IDs of local database
     * @return always null
     */
    @Override
    public HashMap<String,String> moveMessage(String sourceFolder, String targetFolder, String[] muids) {
        showError("Move is not supported on POP3!");
        return null;
    }

    /**
     * Moving messages is not supported on POP3, shows an error
     * @param sourceFolder the source folder
     * @param targetFolder the target folder
     * @param muids array of message unique IDs of local database
     * @param expunge unused parameter
     * @return always null
     */
    @Override
    public HashMap<String,String> moveMessage(String sourceFolder, String targetFolder, String[] muids, boolean expunge) {
        showError("Move is not supported on POP3!");
        return null;
    }

    /**
     * Uploading messages is not supported on POP3, shows an error
     * @param folder target folder
     * @param message the message to send
     * @param flags I flags for Message
     */
    @Override
    public void appendMessage(String folder, Message message, int flags) {
        showError("Uploading Messages to a POP3 account is not supported!");
    }

    @Override
    public void createFolder(String folder, String delimiter) {

    }

    @Override
    public void deleteFolder(String folder) {

    }

    @Override
    public HashMap<String, Folder> getFolderList() throws MessagingException {
        //pop3 only has the fixed INBOX folder
        HashMap<String, Folder> folderArray = new HashMap<String, Folder>();
        if(checkConnection()) {
            folderArray.put(FOLDER,store.getFolder(FOLDER));
        }
        return folderArray;
    }

    /**
     * Tests the server connection configuration, thows an exception if
     * anything goes wrong
     * @throws MessagingException handle mailing errors
     */
    @Override
    public void testConnection() throws MessagingException {
        try {
            store.connect(getAccount().getInUsername(), getAccount().getInPassword());
           log.i(TAG, "connected to " + getAccount().getInHost() + ":" + getAccount().getInPort());
            store.getDefaultFolder();
        } catch (MessagingException e) {
           log.e(TAG, "Error connecting to server " + getAccount().getInHost() + ":" + 
                    getAccount().getInPort() + " with username: " + 
                    getAccount().getInUsername() + " and security: " + 
                    getAccount().getInSecurity());
            log.e(TAG, "Error: " + e.getMessage(), e.getStackTrace());
            //log the ips of the hostname
            try {
                InetAddress[] addresses = InetAddress.getAllByName(getAccount().getInHost());
                log.d("Found following ips for hostname "+getAccount().getInHost());
                for(InetAddress ip : addresses) {
                   log.d("IP: " + ip.getHostAddress());
                }
            } catch (UnknownHostException he) {
           log.e("Error unknown hostname: " + e.getMessage(), e.getStackTrace());
            }
            String message = null;
            if(e.getNextException() != null && e.getNextException() instanceof SSLHandshakeException) {
                if(!R2Mail2.ENABLE_WEAK_CIPHERS) {
                    //check if weak ciphers are needed
                    if(sf != null) {
                        sf.enableWeakCiphersAndProtocols(true);
                        sf.setEnabledCipherSuites(sf.getSupportedCipherSuites());
                        try {
                            SSLSocket sslSocket = (SSLSocket) sf.createSocket(getAccount().getInHost(), Integer.valueOf(getAccount().getInPort()));
                            SSLSession s = sslSocket.getSession();
                            String protocol = s.getProtocol();
                            String cipher = s.getCipherSuite();
                            //connection was successfully established with weak ciphers, check if we need to use weak ciphers
                            if(Arrays.asList(CustomSSLSocketFactory.WEAK_CIPHERS).contains(cipher) &&
                                    Arrays.asList(CustomSSLSocketFactory.WEAK_PROTOCOLS).contains(protocol)) {
                                //weak ciphers are in use, check if we are able to connect
                                if(!Arrays.asList(CustomSSLSocketFactory.ENABLED_CIPHERS).contains(cipher) ||
                                        !Arrays.asList(CustomSSLSocketFactory.ENABLED_PROTOCOLS).contains(protocol)) {
                                    //the old deprecated cipher or protocol is not enabled -> tell user that future communication won't be possible
                                    message = "The server only support weak ciphers or protocols (i.e.: "+
                                            " "+protocol+" / "+cipher+"). " +
                                            "You can enable weak ciphers in security settings if the server only " +
                                            "supports old SSL protocols.";
                                }
                            }
                           log.d("successfully created connection to " + getAccount().getInHost() +
                                            " with " + protocol +
                                            " and " + cipher);
                        } catch (IOException se) {
                            //connection with weak ciphers failed too, use the default message below
                        }
                    }
                }

                if (message == null) {
                    //not customized message -> set custom error
                    message = "Error during SSL handshake, please verify " +
                            "that you are connecting to an SSL enabled port and " +
                            "that the used ciphers are compatible.";
                    if (!R2Mail2.ENABLE_WEAK_CIPHERS) {
                        //if we can't connect try to check if weak ciphers are needed
                        message += " You can try to enable weak ciphers in security settings" +
                                " if the server only supports old SSL protocols.";
                    }
                }
            } else {
                message = e.getMessage();
            }

            throw new MessagingException(
                getContext().getString(R.string.transport_error_connecting,
                    getAccount().getInHost(),
                    getAccount().getInPort(),
                    getAccount().getInUsername(),
                    getAccount().getInSecurity(),
                    (message)
                ),
                    e.getNextException()
            );
        }
        disconnect();
    }

}
