/*
 * Defines the common base for the mail-store backends: getInstance picks a subclass from the
 * account type, and the abstract methods cover sync, fetching, moving, appending and folder
 * management. The base keeps the account, the context and an optional callback handler. Its
 * protected helpers forward progress, errors and list refreshes to that handler only when one is
 * set. It also supplies an authenticator for the incoming server that works out credentials at
 * each request.
 */
package at.brirono.android.r2mail2.transport;

import android.content.Context;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.CallbackHandler;
import at.brirono.android.r2mail2.FileLogger;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.mail.Authenticator;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;

public abstract class Transport {

    public final String TAG;
    protected FileLogger log = FileLogger.getInstance();
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean idle;
    private final Account account;
    private final Context context;
    /**
     * Not final, because setHandler can swap or clear it; every UI helper checks for null, so a
     * transport can run without a listener.
     */
    private CallbackHandler handler;

    public Transport(Context context, Account account, CallbackHandler handler) {
        this.account = account;
        this.context = context;
        this.handler = handler;
        // A null account gives the tag "Transport null" instead of throwing.
        TAG = "Transport " + (account != null ? account.getAccountName() : null);
    }

    /**
     * Compares the account type exactly and case-sensitively against IMAP, POP and EXCHANGE; a
     * null account or any other type yields a DummyTransport.
     */
    public static Transport getInstance(Context context, Account account, CallbackHandler handler) {
        if (account == null) {
            //currently no account is selected
            return new DummyTransport(context, account, handler);
        }
        Transport result;
        if (account.getAccountType().equals("IMAP")) {
            result = new ImapTransport(context, account, handler);
        } else if (account.getAccountType().equals("POP")) {
            result = new PopTransport(context, account, handler);
        } else if (account.getAccountType().equals("EXCHANGE")) {
            result = new ExchangeTransport(context, account, handler);
        } else {
            result = new DummyTransport(context, account, handler);
        }
        return result;
    }

    public abstract void disconnect();

    public abstract void changeFlagsOnServer(String destinationFolderId) throws MessagingException;

    public abstract void syncFolder(String sourceFolderId) throws MessagingException;

    public Account getAccount() {
        return account;
    }

    public abstract Message getMessage(String folderId, String messageUID) throws NoSuchAlgorithmException, MessagingException;

    public abstract void refreshFolder(String sourceFolderId) throws MessagingException, IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, NumberFormatException, InvalidAlgorithmParameterException;

    public abstract HashMap<String, String> moveMessage(String srcFolderId, String destFolderId, String[] messageIds) throws MessagingException;

    public abstract HashMap<String, String> moveMessage(String srcFolderId, String destFolderId, String[] messageIds, boolean isReplyForward) throws MessagingException;

    public abstract HashMap<String, Folder> getFolderList() throws MessagingException;

    public abstract void testConnection() throws MessagingException;

    public abstract void resyncRemoteUIDs(String folderId) throws MessagingException;

    public abstract void getMoreMessages(String folderId, int wantedMessageCount) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, MessagingException, IOException, NumberFormatException, InvalidAlgorithmParameterException;

    public abstract void appendMessage(String folderId, Message message, int flags) throws MessagingException, IOException;

    public abstract void createFolder(String newFolder, String type) throws MessagingException;

    public abstract void deleteFolder(String folderToDelete) throws MessagingException;

    public abstract void expungeFolder(String destinationFolderId) throws MessagingException;

    public Context getContext() {
        return context;
    }

    public CallbackHandler getHandler() {
        return handler;
    }

    public void setHandler(CallbackHandler handler) {
        this.handler = handler;
    }

    public boolean isIdle() {
        return idle;
    }

    public void setIdle(boolean idle) {
        this.idle = idle;
    }

    /**
     * Does the same as showProgressBar: both pass the text to handler.showProgressBar.
     */
    protected void setProgressText(final String text) {
        if (handler != null) handler.showProgressBar(text);
    }

    protected void showProgressBar(final String text) {
        if (handler != null) handler.showProgressBar(text);
    }

    protected void hideProgressBar() {
        if (handler != null) handler.hideProgressBar();
    }

    /**
     * Asks the handler to refresh the list for this account's ID and the given folder; the account
     * must be non-null whenever a handler is set.
     */
    protected void updateUI(String folderId) {
        if (handler != null) handler.updateMessageList(account.getId(), folderId);
    }

    protected void showError(String error) {
        if (handler != null) handler.showError(error);
    }

    /**
     * Create a new password authenticator.
     *
     * @return the authenticator
     */
    protected Authenticator createAuthenticator() {
        // The type check runs on each credential request, so for OAUTH2 a valid token is fetched
        // every time JavaMail asks, unlike SmtpTransport, which fixes its token when the session
        // is built. Any other method returns the stored incoming username and password.
        return new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                if (account.getInAuthentication().equalsIgnoreCase("OAUTH2")) {
                    OAuthHelper helper = new OAuthHelper(context, account);
                    String accessToken = helper.getValidAccessToken();
                    helper.dispose();
                    return new PasswordAuthentication(account.getInUsername(), accessToken);
                } else {
                    return new PasswordAuthentication(account.getInUsername(), account.getInPassword());
                }
            }
        };
    }
}
