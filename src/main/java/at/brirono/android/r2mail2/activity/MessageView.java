package at.brirono.android.r2mail2.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.crypto.ValidationResult;
import at.brirono.android.r2mail2.fragments.EncryptionInfoFragment;
import at.brirono.android.r2mail2.fragments.MessageViewFragment;
import at.brirono.android.r2mail2.fragments.SignatureInfoFragment;
import at.brirono.android.r2mail2sdcard.Constants;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Shows one message in a {@link MessageViewFragment}. Started with the database id of the
 * message (extra "extra_msg_dbid"), optionally with the ids of the list it was opened from
 * ("extra_message_id_list"), which next/previous step through; or with account, folder and local
 * uid; or with the URI of a message file as data.
 * Results it handles for the fragment: the key password (request 1), the master password
 * (request 8), the decryption by the secure SD card (request 19) and the folder chosen for a
 * move (request 2000).
 */
public class MessageView extends BasicFragmentActivity implements
		MessageViewFragment.OnMessageDeleteListener,
		MessageViewFragment.OnNextPreviousClickListener,
		SignatureInfoFragment.SignatureInfoListener,
		EncryptionInfoFragment.EncryptionInfoListener {

	public static final String EXTRA_DATABASEID = MessageViewFragment.EXTRA_DATABASEID;

	public static final String EXTRA_MESSAGE_ID_LIST = "extra_message_id_list";

	private static final String STATE_CURRENT_DBID = "at.brirono.android.r2mail2.messageview.current_dbid";

	private static final int REQUEST_KEY_PASSWORD = 1;

	private static final int REQUEST_SDCARD_DECRYPT = 19;

	private MessageViewFragment messageViewFragment;

	/** ids of the message list this message was opened from, null if none */
	private ArrayList<Integer> messageIdList;

	/** database id of the shown message, -1 if it is not known by id */
	private int currentDbId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		Intent intent = getIntent();
		messageIdList = getIdList(intent.getSerializableExtra(EXTRA_MESSAGE_ID_LIST));

		if (savedInstanceState == null) {
			currentDbId = intent.getIntExtra(EXTRA_DATABASEID, -1);
			MessageViewFragment fragment = null;
			String localUid = intent.getStringExtra(MessageViewFragment.EXTRA_LOCAL_UID);
			String folder = intent.getStringExtra(MessageViewFragment.EXTRA_FOLDER);
			String accountId = intent.getStringExtra(MessageViewFragment.EXTRA_ACCOUNT_ID);
			Uri uri = intent.getData();
			if (currentDbId != -1) {
				fragment = MessageViewFragment.newInstance(currentDbId);
			} else if (localUid != null && folder != null && accountId != null) {
				fragment = MessageViewFragment.newInstance(localUid, folder, accountId);
			} else if (uri != null) {
				fragment = MessageViewFragment.newInstance(uri);
			}
			if (fragment == null) {
				log.e("MessageView started without a message");
				finish();
				return;
			}
			setFragment(fragment, false);
		} else {
			currentDbId = savedInstanceState.getInt(STATE_CURRENT_DBID, -1);
			Fragment f = getSupportFragmentManager().findFragmentById(android.R.id.content);
			if (f instanceof MessageViewFragment) {
				messageViewFragment = (MessageViewFragment) f;
				messageViewFragment.setOnMessageDeleteListener(this);
				messageViewFragment.setOnNextPreviousClickListener(this);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(STATE_CURRENT_DBID, currentDbId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null && item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the message with this database id in a new fragment.
	 */
	private void showMessage(int dbId) {
		currentDbId = dbId;
		setFragment(MessageViewFragment.newInstance(dbId), true);
	}

	private void setFragment(MessageViewFragment fragment, boolean replace) {
		messageViewFragment = fragment;
		messageViewFragment.setOnMessageDeleteListener(this);
		messageViewFragment.setOnNextPreviousClickListener(this);
		FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
		if (replace) {
			tr.replace(android.R.id.content, messageViewFragment);
			tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		} else {
			tr.add(android.R.id.content, messageViewFragment);
		}
		tr.commit();
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<Integer> getIdList(Serializable extra) {
		if (!(extra instanceof ArrayList))
			return null;
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (Object o : (ArrayList<Object>) extra) {
			if (o instanceof Integer)
				ids.add((Integer) o);
		}
		return ids;
	}

	/**
	 * Steps through the id list the message was opened from.
	 */
	@Override
	public void onNextPreviousClick(boolean next, String accountid, int dbId) {
		int index = messageIdList != null ? messageIdList.indexOf(dbId) : -1;
		int newIndex = next ? index + 1 : index - 1;
		if (index != -1 && newIndex >= 0 && newIndex < messageIdList.size()) {
			showMessage(messageIdList.get(newIndex));
		} else {
			Toast.makeText(this, saveGetString(R.string.messageview_no_next_message), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * After a delete the following message of the list is shown; without one the view closes.
	 */
	@Override
	public void onMessageDeleteClick() {
		int index = messageIdList != null ? messageIdList.indexOf(currentDbId) : -1;
		if (index != -1) {
			messageIdList.remove(index);
			if (index < messageIdList.size()) {
				showMessage(messageIdList.get(index));
				return;
			}
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bundle extras = data != null ? data.getExtras() : null;
		switch (requestCode) {
			case REQUEST_KEY_PASSWORD:
				if (resultCode == RESULT_OK && extras != null && messageViewFragment != null) {
					String password = extras.getString("wortpass");
					boolean isPGP = extras.getBoolean("ispgp");
					if (password != null)
						messageViewFragment.decrypt(password, isPGP);
				}
				break;
			case MasterPasswordActivity.REQUEST_MASTER_PASSWORD:
				// a message waiting for the master password is reloaded by the fragment's onStart
				if (resultCode == RESULT_OK && messageViewFragment != null && !messageViewFragment.needsReload()) {
					messageViewFragment.onMasterPassEnter();
				}
				break;
			case REQUEST_SDCARD_DECRYPT:
				if (resultCode == RESULT_OK && data != null && messageViewFragment != null) {
					MimeMessage decrypted = readDecryptedMessage(data);
					if (decrypted != null)
						messageViewFragment.setDecryptedMsg(decrypted);
					else
						handler.showError(saveGetString(R.string.messageview_error_sdcard_decrypt));
				}
				break;
			case FolderDialog.FOLDER_TO_MOVE:
				if (resultCode == RESULT_OK && extras != null && messageViewFragment != null) {
					String folder = extras.getString(FolderDialog.RETURN_KEY_FOLDER);
					int[] msgIds = extras.getIntArray(FolderDialog.RETURN_KEY_MSGID);
					messageViewFragment.moveMessage(folder, msgIds);
				}
				break;
		}
	}

	/**
	 * The card service returns the decrypted MIME message as text, or the path of a file that
	 * holds it, in the extras the request used.
	 */
	private MimeMessage readDecryptedMessage(Intent data) {
		InputStream is = null;
		try {
			String mail = data.getStringExtra(Constants.EXTRA_MAIL_STRING);
			String mailUri = data.getStringExtra(Constants.EXTRA_MAIL_URI);
			if (mail != null) {
				// the request sent the message as text in the default charset; this reverses it
				is = new ByteArrayInputStream(mail.getBytes());
			} else if (mailUri != null) {
				Uri uri = Uri.parse(mailUri);
				if (uri.getScheme() == null || "file".equals(uri.getScheme()))
					is = new FileInputStream(uri.getPath());
				else
					is = getContentResolver().openInputStream(uri);
			}
			if (is == null)
				return null;
			return new MimeMessage((Session) null, is);
		} catch (IOException e) {
			log.e("Error reading message decrypted by the card: " + e.getMessage(), e.getStackTrace());
		} catch (MessagingException e) {
			log.e("Error parsing message decrypted by the card: " + e.getMessage(), e.getStackTrace());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
		return null;
	}

	@Override
	public ValidationResult.SignatureValidationResult getSMIMESignatureValidationResult() {
		return messageViewFragment != null ? messageViewFragment.getSMIMESignatureValidationResult() : null;
	}

	@Override
	public ValidationResult.PGPSignatureValidationResult getPGPSignatureValidationResult() {
		return messageViewFragment != null ? messageViewFragment.getPGPSignatureValidationResult() : null;
	}

	@Override
	public ValidationResult.CertificateValidationResult getSignerCertificateValidationResult() {
		return messageViewFragment != null ? messageViewFragment.getSignerCertificateValidationResult() : null;
	}

	@Override
	public String getFromEmail() {
		return messageViewFragment != null ? messageViewFragment.getFromEmail() : null;
	}

	@Override
	public ValidationResult.SMIMEDecryptionResult getSMIMEDecryptionResult() {
		return messageViewFragment != null ? messageViewFragment.getSMIMEDecryptionResult() : null;
	}

	@Override
	public ValidationResult.PGPDecryptionResult getPGPDecryptionResult() {
		return messageViewFragment != null ? messageViewFragment.getPGPDecryptionResult() : null;
	}
}
