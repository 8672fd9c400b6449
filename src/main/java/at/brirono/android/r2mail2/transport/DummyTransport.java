/*
 * Transport that does no work: no method opens a connection or touches a server. Every void
 * operation returns at once, getFolderList returns a new empty map, and both moveMessage overloads
 * and getMessage return null. Callers that use these return values must handle an empty map or
 * null.
 */
package at.brirono.android.r2mail2.transport;

import android.content.Context;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.CallbackHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

public class DummyTransport extends Transport {

    public DummyTransport(Context c, Account a, CallbackHandler callbackHandler) {
        super(c, a, callbackHandler);
    }

    @Override
    public void testConnection() throws MessagingException {
        // Never throws, so a connection test through this transport always succeeds.
        return;
    }

    @Override
    public HashMap<String, Folder> getFolderList() throws MessagingException {
        // A fresh empty map on every call, so callers see no folders and may add to it freely.
        return new HashMap<>();
    }

    @Override
    public void getMoreMessages(String folder, int days) throws InvalidKeyException, NoSuchAlgorithmException, FileNotFoundException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, MessagingException, IOException {
        return;
    }

    @Override
    public void refreshFolder(String dbFolderName) throws FileNotFoundException, MessagingException, IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {

    }

    @Override
    public void syncFolder(String folder) throws MessagingException {
        return;
    }

    @Override
    public HashMap<String, String> moveMessage(String dbFolder, String newDbFolder, String uids[], boolean mustNOTreturnUIDs) throws MessagingException {
        // Returns null, not an empty map, so callers must null-check before reading old-to-new UID
        // pairs.
        return null;
    }

    @Override
    public HashMap<String, String> moveMessage(String dbFolder, String newDbFolder, String[] uids) throws MessagingException {
        return null;
    }

    @Override
    public void expungeFolder(String dbFolder) throws MessagingException {

    }

    @Override
    public void changeFlagsOnServer(String uid) throws MessagingException {
        return;
    }

    @Override
    public Message getMessage(String folder, String uid) throws NoSuchAlgorithmException, MessagingException {
        // Always null; no message can be retrieved through this transport.
        return null;
    }

    @Override
    public void appendMessage(String dbFolder, Message message, int flags) throws MessagingException, FileNotFoundException, IOException {
        return;
    }

    @Override
    public void createFolder(String name, String nameRoot) throws MessagingException {
        return;
    }

    @Override
    public void deleteFolder(String dbFolderName) throws MessagingException {

    }

    @Override
    public void disconnect() {
        return;
    }

    @Override
    public void resyncRemoteUIDs(String dbFolderName) throws MessagingException {

    }
}
