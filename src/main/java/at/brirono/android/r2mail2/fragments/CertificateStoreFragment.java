/*
 * Lists the certificates and PGP key rings recorded in certDb for one of three tabs (own keys,
 * other certificates, CAs), grouped into expandable sections and optionally narrowed by an SQL
 * condition held in storeFilter. onActivityCreated restores the tab id and filter, then builds the
 * inner adapter, which queries the "pgp_key_rings" and "certificates" tables; onResume and
 * onUpdateUI(0 or 6) make it query again. A long press builds a per-row context menu, and
 * onContextItemSelected acts on it by editing the "private.bks" BKS keystore, the PGP ring files
 * or the database. checkKeyStore offers to create "private.bks" with a random password kept in
 * shared preferences under "keyStoreIntegrityPass", which deleteCert and copyToStore read back to
 * open that keystore.
 */
package at.brirono.android.r2mail2.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.activity.CertificateViewer;
import at.brirono.android.r2mail2.activity.CustomDialog;
import at.brirono.android.r2mail2.activity.PGPViewer;
import at.brirono.android.r2mail2.activity.PasswordDialog;
import at.brirono.android.r2mail2.crypto.FullX509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;

/**
 * This fragment handles Certificatestore queries.
 *
 */
public class CertificateStoreFragment extends BasicFragment implements
		Constants {

	/**
	 * Bundle keys: the tab id is stored both in the creation arguments and in the saved instance
	 * state, while the store filter is stored only in the arguments.
	 */
	private static final String EXTRAS_TAB_ID = "at.brirono.android.r2mail2.intent.cerstore.tabid";
	private static final String EXTRAS_STORE_FILTER = "at.brirono.android.r2mail2.intent.cerstore.storefilter";

	/**
	 * Tab ids used as the switch cases in getCertificates and as indexes into TAB_STRING_IDs, so
	 * the order of the ids and of the label array must match.
	 */
	public static final int TAB_ID_KEY = 0;
	public static final int TAB_ID_OTHER = 1;
	public static final int TAB_ID_CA = 2;
	public static final int TAB_COUNT = 3;
	public static final int[] TAB_STRING_IDs = {
			R.string.certificate_store_button_keys,
			R.string.certificate_store_button_other,
			R.string.certificate_store_button_cas };

	private CertificateListAdapter listAdapter;
	private ExpandableListView listView;

	/**
	 * Defaults to the key tab when neither the arguments nor the saved state carry a tab id.
	 */
	private int tabid = TAB_ID_KEY;
	/**
	 * SQL condition appended to the certificate query; null means no filter, and it also decides
	 * whether PGP rings are queried at all.
	 */
	private String storeFilter = null;

	/**
	 * Builds a fragment for one tab; the filter is put into the arguments only when it is
	 * non-null, so getString returns null later and the list stays unfiltered.
	 */
	public static CertificateStoreFragment newInstance(int tabId,
			String storeFilter) {
		CertificateStoreFragment f = new CertificateStoreFragment();
		Bundle args = new Bundle();
		args.putInt(EXTRAS_TAB_ID, tabId);
		if (storeFilter != null)
			args.putString(EXTRAS_STORE_FILTER, storeFilter);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.certificate_store_fragment,
				container, false);

		// Kept so onActivityCreated can attach the adapter once the activity exists.
		listView = (ExpandableListView) v
				.findViewById(R.id.certificate_store_list);

		return v;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs before the list is built, so the missing-keystore dialog is offered every time this
		// fragment's activity is created until "private.bks" appears in the keystore list.
		checkKeyStore();

		// A fresh start reads tab and filter from the arguments; a restore reads only the tab id,
		// so storeFilter stays null after a restore unless setStoreFilter is called.
		if (savedInstanceState == null) {
			if (getArguments() != null) {
				tabid = getArguments().getInt(EXTRAS_TAB_ID, TAB_ID_KEY);
				storeFilter = getArguments().getString(EXTRAS_STORE_FILTER);
			}
		} else
			tabid = savedInstanceState.getInt(EXTRAS_TAB_ID, TAB_ID_KEY);

		// The adapter queries the database in its constructor, so tabid and storeFilter must be
		// set before this line.
		listAdapter = new CertificateListAdapter(getActivity());
		listView.setAdapter(listAdapter);
		registerForContextMenu(listView);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// getCertificates adds the "PGP" section before any certificate section, so when
				// it exists it is group 0 and its rows hold pgp_key_rings ids; every other group
				// holds certificate ids and opens the X.509 viewer.
				if ((listAdapter.hasPGPkeys()) && (groupPosition <= 0))
					PGPViewer.openPGPViewer(getActivity(), listAdapter.getCertId(groupPosition, childPosition));
				else
					CertificateViewer.openCert(getActivity(), listAdapter.getCertId(groupPosition, childPosition));
				return true;
			}

		});
	}

	public void onResume() {
		super.onResume();
		// 6 is one of the two flag values onUpdateUI accepts, so every resume reloads the list
		// from the database.
		onUpdateUI(6);
	}

	/**
	 * Only the tab id survives recreation; the filter is not saved here.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(EXTRAS_TAB_ID, tabid);
	}

	/**
	 * Before onActivityCreated there is no adapter yet, so the new filter is only stored and used
	 * when the adapter is first built.
	 */
	public void setStoreFilter(String storeFilter) {
		this.storeFilter = storeFilter;
		if (listAdapter != null)
			// if listAdapter is already defined (user switches between tabs)
			listAdapter.dorequery();
	}

	/**
	 * Offers to create an empty private BKS keystore when "private.bks" is not in the shared
	 * R2Mail2.keyStores list; the work runs in the dialog's click handler.
	 */
	private void checkKeyStore() {
		DialogInterface.OnClickListener dialogHandler = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Password is the hex form of a random double's IEEE bits with the first two hex
				// digits dropped; for 0.5 the bits are 0x3FE0000000000000, giving
				// "3fe0000000000000" and then "e0000000000000".
				SecureRandom sr = new SecureRandom();
				String password = Long.toHexString(Double.doubleToLongBits(sr
						.nextDouble()));
				password = password.substring(2);
				log.d("RandomPass generated!");
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor e = sp.edit();
				// The password is committed before the keystore is written, because deleteCert and
				// copyToStore reopen the file with this preference value.
				e.putString("keyStoreIntegrityPass", password);
				e.commit();

				File keyStoreFile = new File(getActivity().getFilesDir(), "private.bks");
				// Any existing file is removed so the new store is written from scratch with the
				// new password.
				if (keyStoreFile.exists())
					// only if keystore already exists
					keyStoreFile.delete();

				FileOutputStream fos;

				try {
					fos = new FileOutputStream(keyStoreFile);
					KeyStore ks = KeyStore.getInstance("BKS", new BouncyCastleProvider());
					// Loading from a null stream creates an empty keystore, which store then
					// writes to the file encrypted with the same password.
					ks.load(null, password.toCharArray());
					ks.store(fos, password.toCharArray());
					fos.flush();
					fos.close();
					// Registering the name makes later checkKeyStore calls stop offering the
					// dialog and lets copyToStore accept "private.bks" as a target.
					R2Mail2.keyStores.add("private.bks");
					handler.showError(getResources().getString(R.string.certificatestore_private_keystore_gen_success, keyStoreFile.getAbsolutePath()));
				} catch (FileNotFoundException e1) {
					log.e("Error generating new private keystore: " + e1.getMessage(), e1.getStackTrace());
					handler.showError(getResources().getString(R.string.certificatestore_error_generating_keystore));
				} catch (KeyStoreException e1) {
					log.e("Error generating new private keystore: " + e1.getMessage(), e1.getStackTrace());
					handler.showError(getResources().getString(R.string.certificatestore_error_generating_keystore));
				} catch (NoSuchAlgorithmException e1) {
					log.e("Error generating new private keystore: " + e1.getMessage(), e1.getStackTrace());
					handler.showError(getResources().getString(R.string.certificatestore_error_generating_keystore));
				} catch (CertificateException e1) {
					log.e("Error generating new private keystore: " + e1.getMessage(), e1.getStackTrace());
					handler.showError(getResources().getString(R.string.certificatestore_error_generating_keystore));
				} catch (IOException e1) {
					log.e("Error generating new private keystore: " + e1.getMessage(), e1.getStackTrace());
					handler.showError(getResources().getString(R.string.certificatestore_error_generating_keystore));
				}
			}
		};
		
		if (!R2Mail2.keyStores.contains("private.bks")) // report every time this happens
			new CustomDialog(getActivity(), getResources().getString(R.string.certificatestore_no_private_keystore_gen_new), dialogHandler, null);			

	}

	/**
	 * Builds the menu for a long-pressed row from the full menu resource and then removes the
	 * items that do not apply to that row, tab and store.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.context_certificate_store, menu);
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int child = ExpandableListView.getPackedPositionChild(info.packedPosition);

		// The tab id is tagged onto the pressed view so onContextItemSelected can tell whether
		// this fragment built the menu.
		info.targetView.setTag(tabid);

		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

			// Looks up the row's database id once; it is a pgp_key_rings id for group 0 when PGP
			// rings exist, otherwise a certificates id.
			int certId = listAdapter.getCertId(group, child);

			// Moving to the private store is offered only on the CA tab.
			if (tabid != TAB_ID_CA) {
				menu.removeItem(R.id.certificate_store_context_move_to_private_store);
				// PGP rows: changing the password stays only on the key tab, and deleting the
				// stored password stays only when certDb has one for this ring.
				if (listAdapter.hasPGPkeys() && (group <= 0)) {
					if (tabid != TAB_ID_KEY)
						// remove "change password" unless on the key tab
						menu.removeItem(R.id.certificate_store_context_change_pass);
					if (!certDb.isPGPKeyPassStored(certId, false))
						// no stored password exists
						menu.removeItem(R.id.certificate_store_context_delete_stored_pass);
				} else {
					// Certificate rows: changing the password is kept only on the key tab and only
					// for entries whose keystore is "private.bks" or unknown.
					String keyStorePath = certDb.getKeyStorePath(certId);
					if ((tabid != TAB_ID_KEY)
							|| ((keyStorePath != null) && (!keyStorePath
									.equalsIgnoreCase("private.bks")))) {
						// undef when not the private keystore
						menu.removeItem(R.id.certificate_store_context_change_pass);
					}
					if (!certDb.isKeyPassStored(certId)) {
						// no stored password exists
						menu.removeItem(R.id.certificate_store_context_delete_stored_pass);
					}
					// Entries without a keystore path, or from the system CA file, get an empty
					// menu, so no action can be chosen for them.
					if ((keyStorePath == null)
							|| keyStorePath.equalsIgnoreCase("/system/etc/security/cacerts.bks")) {
						// no actions for unknown or system keystore entries
						menu.clear();
						return;
					}
				}
			} else {
				// On the CA tab passwords do not apply, and entries already in "private.bks"
				// cannot be moved there again.
				menu.removeItem(R.id.certificate_store_context_change_pass);
				menu.removeItem(R.id.certificate_store_context_delete_stored_pass);
				if ("private.bks".equals(certDb.getKeyStorePath(certId))) {
					menu.removeItem(R.id.certificate_store_context_move_to_private_store);
				}
			}
		} else
			menu.clear();
	}

	/**
	 * Carries out the chosen context action for the pressed row and then asks for a list refresh;
	 * errors are logged and shown through handler.showError instead of being thrown.
	 */
	public boolean onContextItemSelected(MenuItem item) {

		if (item == null)
			return false;

		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item
				.getMenuInfo();

		int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int child = ExpandableListView.getPackedPositionChild(info.packedPosition);

		// Context selections reach each fragment in turn, so a fragment whose tab id differs from
		// the tag hands the item on via super instead of acting on a row it did not build.
		if ((Integer) info.targetView.getTag() != tabid)
			return super.onContextItemSelected(item);

		try {
			int certId = listAdapter.getCertId(group, child);
			// The same group test as in onChildClick picks the PGP actions for the PGP section.
			if ((listAdapter.hasPGPkeys()) && (group <= 0)) {
				switch (item.getItemId()) {
				case R.id.certificate_store_context_delete: {
					// Removes the ring from its file and from the database, then refreshes the
					// list.
					deletePGPKeyRing(certId);
					handler.updateUI(6);
					break;
				}
				case R.id.certificate_store_context_change_pass: {
					PasswordDialog.changeKeyPassword(getActivity(),
							certId, true);
					break;
				}
				case R.id.certificate_store_context_delete_stored_pass: {
					// Clearing with null removes the saved passphrase for this ring; the true flag
					// matches the one used in the isPGPKeyPassStored check.
					certDb.setPGPKeyPass(certId, null, true);
					break;
				}
				case R.id.certificate_store_context_sent_as_att: {
					PGPPublicKeyRing ring = certDb.getPGPPublicKeyRing(certId);
					if (ring != null) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// The armored stream must be closed before baos is read, because closing
						// writes the armor trailer.
						ArmoredOutputStream aos = new ArmoredOutputStream(baos);
						ring.encode(aos);
						aos.flush();
						aos.close();
						// Writes the armored key to a temp file named after the master key id with
						// ".asc" and offers it through a send chooser typed as PGP keys; nothing
						// happens if certDb has no public ring for this id.
						String path = Util.writeToSDTempFile(app,
								baos.toString(), certDb
										.getPGPKeyIdString(ring.getPublicKey()
												.getKeyID())
										+ ".asc");
						final Intent emailIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						emailIntent.setType("application/pgp-keys");
						emailIntent.putExtra(Intent.EXTRA_STREAM,
								Util.getUriFromPath(getActivity(), path));
						startActivity(Intent.createChooser(emailIntent,
								getString(R.string.sent_public_key_as_att)));
					}
					break;
				}
				}

			} else {

				String cerAlias = certDb.getCertAlias(certId);
				String keyStorePath = certDb.getKeyStorePath(certId);

				switch (item.getItemId()) {
				case R.id.certificate_store_context_delete: {
					// Entries kept on the SD card are deleted through a password prompt with its
					// own intent action; private-keystore entries are removed from the keystore
					// and the database; entries without an alias are removed from the database
					// only.
					if (keyStorePath.equalsIgnoreCase("SD Card"))
						// delete from SD card
						PasswordDialog.askPasswordForSDAction(getActivity(), certId,
								"at.brirono.android.r2mail2sdcard.intent.deletekeycert",
								getId());
					else if (cerAlias != null) {
						// delete from private keystore
						deleteCert(cerAlias, keyStorePath);
					} else
						// delete from db, if not found in keystore
						certDb.deleteCertificate(certId);
					break;
				}
				case R.id.certificate_store_context_change_pass: {
					PasswordDialog.changeKeyPassword(getActivity(), certId, false);
					break;
				}
				case R.id.certificate_store_context_delete_stored_pass: {
					certDb.setKeyPass(certId, null);
					break;
				}
				case R.id.certificate_store_context_move_to_private_store: {
					// Copies the certificate into the private BKS store under a free alias.
					copyToStore(certId, "private.bks");
					break;
				}
				case R.id.certificate_store_context_sent_as_att: {
					// Exports the certificate as PEM text in a temp file named from its CN and
					// serial, shared with the X.509 certificate MIME type.
					FullX509Certificate cert = certDb.getCert(certId);
					String path = Util.writeToSDTempFile(app,
							cert.getPemString(), cert.getCnSerialString()
									+ ".cer");
					final Intent emailIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					emailIntent.setType("application/pkix-cert");
					emailIntent.putExtra(Intent.EXTRA_STREAM,
							Util.getUriFromPath(getActivity(), path));
					startActivity(Intent.createChooser(emailIntent,
							getString(R.string.sent_public_key_as_att)));
					break;
				}
				}
			}
			// Runs after every handled action, including the ones that only clear stored
			// passwords, so the menu filters see fresh state next time.
			handler.updateUI(6);
		} catch (KeyStoreException e) {
			log.e("R2Mail2", "Error deleting entry from Keystore: " + e, e.getStackTrace());
			handler.showError(getResources().getString(R.string.certificatestore_error_deleting_entry_from_keystore, e.getMessage()));
		} catch (NoSuchAlgorithmException e) {
			log.e("R2Mail2", "Error deleting entry from Keystore: " + e, e.getStackTrace());
			handler.showError(getResources().getString(R.string.certificatestore_error_deleting_entry_from_keystore, e.getMessage()));
		} catch (CertificateException e) {
			log.e("R2Mail2", "Error deleting entry from Keystore: " + e, e.getStackTrace());
			handler.showError(getResources().getString(R.string.certificatestore_error_deleting_entry_from_keystore, e.getMessage()));
		} catch (FileNotFoundException e) {
			log.e("R2Mail2", "Error deleting entry from Keystore: " + e, e.getStackTrace());
			handler.showError(getResources().getString(R.string.certificatestore_error_deleting_entry_from_keystore, e.getMessage()));
		} catch (IOException e) {
			log.e("R2Mail2", "Error deleting entry from Keystore: " + e, e.getStackTrace());
			handler.showError(getResources().getString(R.string.certificatestore_error_deleting_entry_from_keystore, e.getMessage()));
		} catch (InvalidKeyException e) {
			log.e("R2Mail2", "Error deleting keypass: " + e, e.getStackTrace());
			handler.showError(getResources().getString(R.string.certificatestore_error_deleting_keypass, e.getMessage()));
		} catch (InvalidKeySpecException e) {
			log.e("R2Mail2", "Error deleting keypass: " + e, e.getStackTrace());
			handler.showError(getResources().getString(R.string.certificatestore_error_deleting_keypass, e.getMessage()));
		} catch (NoSuchPaddingException e) {
			log.e("R2Mail2", "Error deleting keypass: " + e, e.getStackTrace());
			handler.showError(getResources().getString(R.string.certificatestore_error_deleting_keypass, e.getMessage()));
		} catch (IllegalBlockSizeException e) {
			log.e("R2Mail2", "Error deleting keypass: " + e, e.getStackTrace());
			handler.showError(getResources().getString(R.string.certificatestore_error_deleting_keypass, e.getMessage()));
		} catch (BadPaddingException e) {
			log.e("R2Mail2", "Error deleting keypass: " + e, e.getStackTrace());
			handler.showError(getResources().getString(R.string.certificatestore_error_deleting_keypass, e.getMessage()));
		} catch (PGPException e) {
			log.e("R2Mail2", "Error deleting PGP key: " + e, e.getStackTrace());
			handler.showError(getResources().getString(R.string.certificatestore_error_deleting_keypass, e.getMessage()));
		}
		return true;
	}

	/**
	 * Removes the alias from "private.bks" when that is the given store, then deletes the database
	 * row whose c_certalias matches; for any other store only the database row is removed.
	 */
	private void deleteCert(String cerAlias, String keyStore)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException {
		// Without an alias neither the keystore entry nor the database row can be found, so
		// nothing is done.
		if (cerAlias == null)
			return;

		if (keyStore.equals("private.bks")) {
			KeyStore ks = KeyStore.getInstance("BKS", new BouncyCastleProvider());
			String pass = PreferenceManager.getDefaultSharedPreferences(
					getActivity()).getString(
					"keyStoreIntegrityPass", null);
			// The file is opened with the password saved when the keystore was generated; the
			// store call rewrites the whole file without the deleted entry.
			ks.load(getStoreInStream(keyStore), pass.toCharArray());
			ks.deleteEntry(cerAlias);
			ks.store(getStoreOutStream(keyStore), pass.toCharArray());
		}

		// delete from db
		Cursor c = certDb.getDb().query("certificates", new String[] { "_id" }, "c_certalias = ?", new String[] { cerAlias },
				null, null, null);
		// Only the first matching row is deleted.
		if ((c != null) && c.moveToFirst() && (!c.isNull(0))) {
			int certId = c.getInt(0);
			certDb.deleteCertificate(certId);
		}
		c.close();
	}

	/**
	 * Deletes a PGP ring: the ring object from certDb decides whether "pubring.pgp" or
	 * "secret.pgp" is read, the ring is removed from the collection, the whole collection is
	 * written back, and the database row is deleted.
	 */
	private void deletePGPKeyRing(int keyId) throws IOException, PGPException {
		Object o = certDb.getPGPKeyRing(keyId);
		if (o == null) {
			log.e("keyring from db is null - could not delete");
			return;
		}
		File keyRingFile;
		PGPPublicKeyRingCollection pubCol;
		PGPSecretKeyRingCollection secCol;
		if (o instanceof PGPPublicKeyRing) {
			log.d("deleting publickeyring");
			keyRingFile = new File(getActivity().getFilesDir(), "pubring.pgp");
			pubCol = new PGPPublicKeyRingCollection(new FileInputStream(
					keyRingFile), new BcKeyFingerprintCalculator());
			try {
				// removeKeyRing throws an IllegalArgumentException if the
				// keyring is not in the Collection
				pubCol = PGPPublicKeyRingCollection.removePublicKeyRing(pubCol,
						(PGPPublicKeyRing) o);
			} catch (IllegalArgumentException e) {
				log.d("public keyring not in store");
			}
			// openFileOutput in private mode replaces the file contents with the re-encoded
			// collection.
			pubCol.encode(getActivity().openFileOutput("pubring.pgp",
					Context.MODE_PRIVATE));
			certDb.deletePGPKeyRing(keyId);
		} else if (o instanceof PGPSecretKeyRing) {
			log.d("deleting secretkeyring");
			keyRingFile = new File(getActivity().getFilesDir(), "secret.pgp");
			secCol = new PGPSecretKeyRingCollection(new FileInputStream(
					keyRingFile), new BcKeyFingerprintCalculator());
			try {
				secCol = PGPSecretKeyRingCollection.removeSecretKeyRing(secCol,
						(PGPSecretKeyRing) o);
			} catch (IllegalArgumentException e) {
				log.d("secret keyring not in store");
			}
			secCol.encode(getActivity().openFileOutput("secret.pgp",
					Context.MODE_PRIVATE));
			certDb.deletePGPKeyRing(keyId);
		}
	}

	/**
	 * Copies a certificate from the database into the named keystore, which must already be in
	 * R2Mail2.keyStores; otherwise nothing is done.
	 */
	private void copyToStore(int dbId, String targetKeyStore) {
		FullX509Certificate cert = certDb.getCert(dbId);
		if (!R2Mail2.keyStores.contains(targetKeyStore)) {
			targetKeyStore = null;
		}
		if ((cert != null) && (targetKeyStore != null)) {
			String keyAlias;
			try {
				// The starting alias is the decimal serial number; the loop below makes it unique
				// in the store.
				keyAlias = cert.getSerialNumber().toString();
				KeyStore ks = KeyStore.getInstance("BKS", new BouncyCastleProvider());
				String pass = PreferenceManager.getDefaultSharedPreferences(
						getActivity()).getString(
						"keyStoreIntegrityPass", null);
				ks.load(new FileInputStream(getActivity().getFileStreamPath(
						targetKeyStore)), pass.toCharArray());
				int i = 1;
				// An alias counts as taken if it or its "key"-prefixed form exists; if the stored
				// certificate equals this one the copy stops with a message, otherwise a suffix is
				// appended, so serial 4660 tries "4660", then "4660_1", then "4660_1_2".
				while (ks.containsAlias(keyAlias)
						|| ks.containsAlias("key" + keyAlias)) {
					X509Certificate checkCert = (X509Certificate) ks
							.getCertificate(keyAlias);
					if (checkCert == null) {
						checkCert = (X509Certificate) ks
								.getCertificate("key" + keyAlias);
					}
					if ((checkCert != null) && checkCert.equals(cert)) {
						log.i("R2Mail2", "Certificate already in Store");
						handler.showError(getResources().getString(R.string.certificatestore_error_import_cert_already_in_store));
						return;
					}
					keyAlias = keyAlias + "_" + i;
					i++;
				}
				pass = PreferenceManager.getDefaultSharedPreferences(
						getActivity()).getString(
						"keyStoreIntegrityPass", null);
				// The database row is written before the keystore entry is added and the file is
				// stored.
				certDb.storeCertificate(cert, null, targetKeyStore, "BKS",
						keyAlias);
				ks.setCertificateEntry(keyAlias, cert);
				ks.store(new FileOutputStream(getActivity().getFileStreamPath(	targetKeyStore)), pass.toCharArray());

			} catch (Exception e) {
				log.e("Error importing certificate: " + e.getMessage(), e.getStackTrace());
			}
		}
	}

	/**
	 * Gets an InputStream from a keystore name.
	 */
	private FileInputStream getStoreInStream(String ksName)
			throws FileNotFoundException {
		// Names starting with "/" are treated as absolute paths; any other name is resolved in the
		// app's private files directory.
		if (ksName.startsWith("/"))
			return new FileInputStream(ksName);
		else
			return new FileInputStream(getActivity().getFileStreamPath(ksName));
	}

	/**
	 * Gets an OutputStream from a keystore name.
	 */
	private FileOutputStream getStoreOutStream(String ksName)
			throws FileNotFoundException {
		// Same path rule as getStoreInStream, so a keystore is read and written at the same
		// location.
		if (ksName.startsWith("/"))
			return new FileOutputStream(ksName);
		else
			return new FileOutputStream(getActivity().getFileStreamPath(ksName));
	}

	@Override
	public void onUpdateUI(int uiFlags) {
		// Flags are compared as exact values, not as bits: only 0 and 6 reload the list, and only
		// once the adapter exists.
		if (uiFlags == 0 || uiFlags == 6)
			if (listAdapter != null)
				// if listAdapter is already defined (user switches between
				// tabs)
				listAdapter.dorequery();
	}

	@Override
	public void onUpdateMessageList(String folder, String account) {
		// do nothing
	}

	/**
	 * Holds the list as an ordered list of section names plus a map from each name to its rows;
	 * group positions index the list and child positions index that section's rows.
	 */
	private class CertificateListAdapter extends BaseExpandableListAdapter {
		private ArrayList<String> sections;
		private HashMap<String, ArrayList<SubjectAndDbId>> certs;
		private LayoutInflater inflater;

		public CertificateListAdapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			getCertificates();
		}

		/**
		 * Rebuilds both collections from scratch: the PGP section first, if it has rows, then one
		 * section per distinct c_section value in query order.
		 */
		private void getCertificates() {
			certs = new HashMap<String, ArrayList<SubjectAndDbId>>();
			sections = new ArrayList<String>();
			String sql;

			StringBuffer selection = new StringBuffer();
			StringBuffer pgpSelection = new StringBuffer();
			Cursor c = null;
			String[] selectionArgs = null;
			// The key tab queries PGP rings of type 0 and the other tab type 1; the CA tab keeps
			// the initial value 3.
			int pgpLookupType = 3;
			switch (tabid) {
			case TAB_ID_KEY:
				selection.append("c_keyalias NOT NULL");
				pgpLookupType = 0;
				pgpSelection.append("c_type = " + 0);
				break;
			case TAB_ID_OTHER:
				selection.append("c_keyalias IS NULL AND c_isca = 0");
				pgpLookupType = 1;
				pgpSelection.append("c_type = " + 1);
				break;
			case TAB_ID_CA:
				selection.append("c_isca = 1");
				break;
			}
			// The filter is appended verbatim as an extra SQL condition on the certificates query
			// only.
			if (storeFilter != null)
				selection.append(" AND (" + storeFilter + ")");

			// query pgp keys unless a filter excludes the private keystore
			if ((storeFilter == null)
					|| (storeFilter.indexOf("private.bks") != -1))
				try {
					sql = "c_type = ?";
					selectionArgs = new String[1];
					selectionArgs[0] = "" + pgpLookupType;
					c = certDb.getReadableDatabase()
							.query(
									"pgp_key_rings",
									new String[] { "_id",
											"c_master_key_id", "c_master_key_uid" },
									sql, selectionArgs, null,
									null, "c_master_key_uid");
					ArrayList<SubjectAndDbId> data = new ArrayList<SubjectAndDbId>();
					while (c.moveToNext()) {
						// Each PGP row shows the formatted master key id, a line break and the
						// master user id; rows arrive sorted by user id.
						data.add(new SubjectAndDbId(c.getInt(0), certDb
								.getPGPKeyIdString(c.getLong(1))
								+ ":\n"
								+ c.getString(2)));
					}
					// An empty PGP query adds no section, so hasPGPkeys stays false and group 0 is
					// a certificate section.
					if (data.size() > 0) {
						sections.add("PGP");
						certs.put("PGP", data);
					}
				} finally {
					if (c != null)
						c.close();
				}

			try {
				sql = selection.toString();
				c = certDb.getReadableDatabase()
						.query(
								"certificates",
								new String[] { "_id", "c_subject",
										"c_section" },
								sql, null, null,
								null, "c_section,c_subject");
				while (c.moveToNext()) {
					// Commas in the subject become line breaks so each name component shows on its
					// own line.
					String subject = c.getString(1).replace(",", "\n");
					subject = subject.trim();
					String section = c.getString(2).trim();
					// Ordering by c_section keeps rows of one section together, and the first row
					// of a new section creates its entry in both collections.
					if (sections.contains(section))
						certs.get(section).add(
								new SubjectAndDbId(c.getInt(0), subject));
					else {
						sections.add(section);
						ArrayList<SubjectAndDbId> s = new ArrayList<SubjectAndDbId>();
						s.add(new SubjectAndDbId(c.getInt(0), subject));
						certs.put(section, s);
					}
				}
			} finally {
				if (c != null)
					c.close();
			}
		}

		/**
		 * Reloads from the database and tells the list view to redraw with the new groups.
		 */
		public void dorequery() {
			getCertificates();
			notifyDataSetChanged();
		}

		public boolean hasPGPkeys() {
			return sections.contains("PGP");
		}

		/**
		 * Returns the stored database id for a row; positions must be valid for the current data,
		 * or the list or map lookup fails.
		 */
		public int getCertId(int groupPosition, int childPosition) {
			return certs.get(sections.get(groupPosition)).get(childPosition).getDatabaseId();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return certs.get(sections.get(groupPosition)).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return Long.valueOf(childPosition);
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			// A new row view is inflated on each call, showing the subject text.
			convertView = inflater.inflate(R.layout.listview_item, parent, false);

			((TextView) convertView
					.findViewById(R.id.list_item_title))
					.setText(certs.get(sections.get(groupPosition)).get(childPosition).getSubject());

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return certs.get(sections.get(groupPosition)).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return sections.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return sections.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return Long.valueOf(groupPosition);
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Section headers show the section name, such as "PGP" or the c_section value.
			convertView = inflater.inflate(
					R.layout.expandable_list_section, parent, false);

			((TextView) convertView
					.findViewById(R.id.expandableListText))
					.setText(sections.get(groupPosition));

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Pairs a row label with the database id passed to the viewers and to the context actions.
		 */
		private class SubjectAndDbId {
			private int databaseId;
			private String subject;

			public SubjectAndDbId(int databaseId, String subject) {
				this.databaseId = databaseId;
				this.subject = subject;
			}

			public String getSubject() {
				return subject;
			}

			public int getDatabaseId() {
				return databaseId;
			}
		}
	}
}
