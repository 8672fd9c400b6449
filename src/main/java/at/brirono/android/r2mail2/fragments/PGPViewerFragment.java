/*
 * Shows a PGP key ring's master key details and a list of its keys, and lets the user import a
 * public key ring into the app's store. The ring comes from one of three sources, each set by a
 * factory method: a row id in the pgp_key_rings table, an encoded key ring byte array, or a file
 * path. onActivityCreated reads the arguments, fills the header views and parses the ring into
 * pubkeyring. onResume then builds the key list from certDb, so it depends on that earlier step.
 * onClick imports pubkeyring into both certDb and a pubring.pgp file in the app's files directory.
 */
package at.brirono.android.r2mail2.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.activity.CustomDialog;
import at.brirono.android.r2mail2.provider.X509Database;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Iterator;

import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;

public class PGPViewerFragment extends BasicFragment
        implements Constants, View.OnClickListener {
    // extras
    public static final String EXTRA_PGP_KEYRING_ID = "at.brirono.android.r2mail2.extras.pgpkeyringid";
    /**
     * Bundle key under which the key ring is passed as a byte array.
     */
    public static final String EXTRA_PGP_KEYSTRING = "at.brirono.android.r2mail2.extras.pgpkeyringstring";
    public static final String EXTRA_PGP_KEYRING_PATH = "at.brirono.android.r2mail2.extras.pgpkeyringpath";

    // GUI elements
    private TextView tvKeyId;
    private TextView tvUserId;
    private TextView tvType;
    private TextView tvAddEmail;
    private Button btnImport;
    private ListView mListView;

    /**
     * -1 means no database id was given. Any value above -1 makes onActivityCreated and onResume
     * use the database source ahead of the byte array and the file path.
     */
    private int pgpKeyRingId = -1;
    private byte[] pgpKeyRingByte = null;
    /**
     * Set only when the ring comes from the byte array or the file. It stays null for the database
     * source, so the import click does nothing there and onResume lists keys by id.
     */
    private PGPPublicKeyRing pubkeyring;
    private String pgpKeyRingPath = null;

    private PGPSubKeyAdapter listAdapter;

    /**
     * Creates a viewer for a ring already stored in the database, looked up by its _id.
     */
    public static PGPViewerFragment newInstance(int id) {
        PGPViewerFragment pgpViewerFragment = new PGPViewerFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_PGP_KEYRING_ID, id);
        pgpViewerFragment.setArguments(args);
        return pgpViewerFragment;
    }

    /**
     * A null array stores no argument, so no branch in onActivityCreated runs and the header stays
     * as the layout sets it.
     */
    public static PGPViewerFragment newInstance(byte[] key) {
        PGPViewerFragment pgpViewerFragment = new PGPViewerFragment();
        Bundle args = new Bundle();
        if (key != null) {
            args.putByteArray(EXTRA_PGP_KEYSTRING, key);
        }
        pgpViewerFragment.setArguments(args);
        return pgpViewerFragment;
    }

    /**
     * Takes the path of a key ring file. A null path is skipped in the same way as a null byte
     * array.
     */
    public static PGPViewerFragment newInstance(String data) {
        PGPViewerFragment pgpViewerFragment = new PGPViewerFragment();
        Bundle args = new Bundle();
        if (data != null) {
            args.putString(EXTRA_PGP_KEYRING_PATH, data);
        }
        pgpViewerFragment.setArguments(args);
        return pgpViewerFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only looks up the views here. Their content is filled in onActivityCreated, after the
        // arguments have been read.
        View rootView = inflater.inflate(R.layout.pgp_key_viewer, container, false);
        btnImport = (Button) rootView.findViewById(R.id.pgp_viewer_btn_import);

        tvKeyId = (TextView) rootView.findViewById(R.id.pgp_viewer_keyid);
        tvUserId = (TextView) rootView.findViewById(R.id.pgp_viewer_userid);
        tvType = (TextView) rootView.findViewById(R.id.pgp_viewer_type);
        tvAddEmail = (TextView) rootView.findViewById(R.id.pgp_viewer_addemail);
        mListView = (ListView) rootView.findViewById(R.id.pgp_viewer_listview);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(EXTRA_PGP_KEYRING_ID)) {
                pgpKeyRingId = args.getInt(EXTRA_PGP_KEYRING_ID);
            }
            if (args.containsKey(EXTRA_PGP_KEYSTRING)) {
                pgpKeyRingByte = args.getByteArray(EXTRA_PGP_KEYSTRING);
            }

            if (args.containsKey(EXTRA_PGP_KEYRING_PATH)) {
                pgpKeyRingPath = args.getString(EXTRA_PGP_KEYRING_PATH);
            }
        }

        // The sources are checked in the order id, bytes, path. If several arguments were set,
        // only the first one present is shown.
        if (pgpKeyRingId > -1) {
            Cursor c = null;
            try {
                SQLiteDatabase db = certDb.getReadableDatabase();
                // The id is turned into a string for the ? placeholder; for example, id 7 is
                // passed as "7".
                c = db.query("pgp_key_rings",
                                             new String[]{"_id",
                                                          "c_master_key_id",
                                                          "c_master_key_uid",
                                                          "c_type"},
                                             "_id = ?",
                                             new String[]{pgpKeyRingId + ""},
                                             null, null, null);

                // If no row matches, the header views keep their layout values. The import button
                // is hidden either way, because this ring is already stored.
                if (c.moveToFirst()) {
                    long masterKeyId = c.getLong(1);
                    String uid = c.getString(2);

                    tvKeyId.setText(certDb.getPGPKeyIdString(masterKeyId));
                    tvUserId.setText(uid);
                    // type 0 is a secret key ring
                    if (c.getInt(3) == 0) {
                        tvType.setText(getString(R.string.pgp_viewer_type_sec));
                    } else {
                        tvType.setText(getString(R.string.pgp_viewer_type_pub));
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            btnImport.setVisibility(View.GONE);

        } else if (pgpKeyRingByte != null) {
            try {
                // Parses a single public key ring. getPublicKey returns its first key, which is
                // the master key shown in the header.
                pubkeyring = new PGPPublicKeyRing(pgpKeyRingByte, new BcKeyFingerprintCalculator());
                PGPPublicKey pk = pubkeyring.getPublicKey();
                String[] user = X509Database.getUserIDsAndEmail(pk);

                tvKeyId.setText(certDb.getPGPKeyIdString(pk.getKeyID()));
                tvUserId.setText(user[0]);
                tvType.setText(getString(R.string.pgp_viewer_type_pub));

                // Import is offered only when the master key id is not yet stored in certDb.
                if (certDb.isPGPPublicKeyInStore(pk.getKeyID())) {
                    btnImport.setVisibility(View.GONE);
                } else {
                    btnImport.setVisibility(View.VISIBLE);
                }
            } catch (IOException e) {
                // On a parse failure pubkeyring stays null, so onResume builds no list and the
                // import button does nothing.
                log.e("Error open public key from byte array: " + e.getMessage(), e.getStackTrace());
                new CustomDialog(getActivity(), getString(R.string.pgpviewer_error_open_key, e.getMessage()));
            }
        } else if (pgpKeyRingPath != null) {
            try {
                // PGPUtil.getDecoderStream accepts both ASCII-armored and binary input.
                InputStream keyIn = PGPUtil.getDecoderStream(new FileInputStream(pgpKeyRingPath));
                PGPPublicKeyRingCollection pgpPub = new PGPPublicKeyRingCollection(keyIn, new BcKeyFingerprintCalculator());

                // Only the first ring in the file is used; any further rings are ignored.
                Iterator keyRingIter = pgpPub.getKeyRings();
                if (keyRingIter.hasNext()) {
                    pubkeyring = (PGPPublicKeyRing) keyRingIter.next();
                }

                if (pubkeyring != null) {
                    PGPPublicKey pk = pubkeyring.getPublicKey();
                    String[] user = X509Database.getUserIDsAndEmail(pk);

                    tvKeyId.setText(certDb.getPGPKeyIdString(pk.getKeyID()));
                    tvUserId.setText(user[0]);
                    tvType.setText(getString(R.string.pgp_viewer_type_pub));

                    if (certDb.isPGPPublicKeyInStore(pk.getKeyID())) {
                        btnImport.setVisibility(View.GONE);
                    } else {
                        btnImport.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A file that holds no key ring ends here with an error dialog, and no list is
                    // built.
                    new CustomDialog(getActivity(),
                            getString(R.string.pgpviewer_error_open_key, "No public key found in file!"));
                }
            } catch (IOException e) {
                log.e("Error open public key from byte array: " + e.getMessage(), e.getStackTrace());
                new CustomDialog(getActivity(), getString(R.string.pgpviewer_error_open_key, e.getMessage()));
            } catch (PGPException e) {
                log.e("Error open public key from byte array: " + e.getMessage(), e.getStackTrace());
                new CustomDialog(getActivity(), getString(R.string.pgpviewer_error_open_key, e.getMessage()));
            }
        }

        // The listener is set for every source. A click is harmless when pubkeyring is null,
        // because onClick checks for that.
        btnImport.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // get the list items for display
        if (pgpKeyRingId > -1) {
            // A stored ring's keys are read by its id. A parsed ring's keys come from a cursor
            // that certDb builds from the ring object itself.
            listAdapter = new PGPSubKeyAdapter(this.getActivity(),
                    this.certDb.getPGPKeyCursor(pgpKeyRingId));
            // A new cursor and adapter are created on every resume, so the list is queried again
            // each time the fragment returns.
            mListView.setAdapter(listAdapter);
        } else if (pubkeyring != null) {
            listAdapter = new PGPSubKeyAdapter(this.getActivity(),
                    this.certDb.getPGPKeyCursor(pubkeyring));
            mListView.setAdapter(listAdapter);
        }
    }

    @Override
    public void onUpdateUI(int messageProgress) {
        // nothing to do
    }

    @Override
    public void onUpdateMessageList(String folderId, String messageUid) {
        // nothing to do
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pgp_viewer_btn_import: {
                // Only parsed rings can be imported. For the database source pubkeyring is null
                // and the click is ignored.
                if (pubkeyring != null) {
                    try {
                        importPGPPublicKeyRing(pubkeyring);
                        // This line also runs when the ring was already stored, because
                        // importPGPPublicKeyRing handles that case with a dialog instead of
                        // throwing.
                        btnImport.setVisibility(View.GONE);
                    } catch (IOException e) {
                        log.e("Error importing key: " + e.getMessage(), e.getStackTrace());
                        new CustomDialog(getActivity(), getString(R.string.certificatestore_error_import, e.getMessage()));
                    } catch (PGPException e) {
                        log.e("Error importing key: " + e.getMessage(), e.getStackTrace());
                        new CustomDialog(getActivity(), getString(R.string.certificatestore_error_import, e.getMessage()));
                    }
                }
                break;
            }
        }
    }

    /**
     * Keeps certDb and pubring.pgp in step. The ring is stored in certDb only after the collection
     * accepts it, and then the whole collection is written to the file.
     */
    private void importPGPPublicKeyRing(PGPPublicKeyRing pgpPublicKeys) throws IOException, PGPException {
        File file;
        file = new File(getActivity().getFilesDir(),
                "pubring.pgp");
        // If the file exists, the ring is added to the loaded collection. Otherwise a new
        // collection that holds only this ring is written.
        if (file.exists()) {
            PGPPublicKeyRingCollection keyCollection =
                    new PGPPublicKeyRingCollection(new FileInputStream(file), new BcKeyFingerprintCalculator());
            try {
                PGPPublicKeyRingCollection keyCollectionTemp =
                        PGPPublicKeyRingCollection.addPublicKeyRing(keyCollection, pgpPublicKeys);
                certDb.storePGPKeyRing(pgpPublicKeys);
                // Mode 0 is Context.MODE_PRIVATE. It replaces the file with the full merged
                // collection rather than appending to it.
                keyCollectionTemp.encode(
                        getActivity().openFileOutput("pubring.pgp", 0));
                log.d("imported public keyring");
                new CustomDialog(getActivity(),
                        getString(R.string.certificatestore_import_success));
            } catch (IllegalArgumentException e) {
                // if there's already the key, don't do anything, the
                // key cannot be added twice to a keyring
                log.d("public keyring already in store");
                new CustomDialog(getActivity(),
                        getString(R.string.certificatestore_error_import_key_already_in_store));
            }
        } else {
            PGPPublicKeyRingCollection keyCollection =
                    new PGPPublicKeyRingCollection(pgpPublicKeys.getEncoded(), new BcKeyFingerprintCalculator());
            certDb.storePGPKeyRing(pgpPublicKeys);
            keyCollection.encode(
                    getActivity().openFileOutput("pubring.pgp", 0));
            log.d("imported public keyring");
            new CustomDialog(getActivity(),
                    getString(R.string.certificatestore_import_success));
        }
    }

    /**
     * Binds rows of a certDb key cursor to one list item per key. Column indices are looked up
     * once in the constructor and reused for every row.
     */
    private class PGPSubKeyAdapter extends CursorAdapter {
        private LayoutInflater inflater;

        // column ids for data in cursors
        private int keyidCol;
        private int typeCol;
        private int algCol;
        private int keysizeCol;
        private int createCol;
        private int expireCol;
        private int fingerprintCol;
        private int ismasterCol;
        private int isRevokedCol;
        private int canSignCol;
        private int canEncCol;

        public PGPSubKeyAdapter(Context context, Cursor c) {
            // The third argument turns on autoRequery, so the adapter requeries its cursor when
            // the underlying data changes.
            super(context, c, true);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // With a null cursor the indices stay 0, but bindView is called only for rows of a
            // non-null cursor.
            if (c != null) {
                keyidCol = c.getColumnIndex("c_key_id");
                typeCol = c.getColumnIndex("c_type");
                algCol = c.getColumnIndex("c_algorithm");
                keysizeCol = c.getColumnIndex("c_key_size");
                createCol = c.getColumnIndex("c_creation");
                expireCol = c.getColumnIndex("c_expiry");
                fingerprintCol = c.getColumnIndex("c_fingerprint");
                ismasterCol = c.getColumnIndex("c_is_master_key");
                isRevokedCol = c.getColumnIndex("c_is_revoked");
                canSignCol = c.getColumnIndex("c_can_sign");
                canEncCol = c.getColumnIndex("c_can_encrypt");
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView vKeyId = (TextView) view
                    .findViewById(R.id.pgp_viewer_item_keyid);
            TextView vType = (TextView) view
                    .findViewById(R.id.pgp_viewer_item_type);
            TextView vAlgorithm = (TextView) view
                    .findViewById(R.id.pgp_viewer_item_alg);
            TextView vKeysize = (TextView) view
                    .findViewById(R.id.pgp_viewer_item_keysize);
            TextView vCreation = (TextView) view
                    .findViewById(R.id.pgp_viewer_item_creation);
            TextView vExpire = (TextView) view
                    .findViewById(R.id.pgp_viewer_item_expire);
            TextView vRevoked = (TextView) view
                    .findViewById(R.id.pgp_viewer_item_revoked_text);
            TextView vFingerprint = (TextView) view
                    .findViewById(R.id.pgp_viewer_item_fingerprint);
            TextView vCanSign = (TextView) view
                    .findViewById(R.id.pgp_viewer_item_can_sign);
            TextView vCanEnc = (TextView) view
                    .findViewById(R.id.pgp_viewer_item_can_encrypt);
            View vMasterIndicator = (View) view
                    .findViewById(R.id.pgp_viewer_item_master_indicator);

            vKeyId.setText(certDb.getPGPKeyIdString(cursor.getLong(keyidCol)));

            int type = cursor.getInt(typeCol);
            // type 0 is a secret key
            if (type == 0) {
                vType.setText(getString(R.string.pgp_viewer_type_sec));
            } else {
                vType.setText(getString(R.string.pgp_viewer_type_pub));
            }

            int alg = cursor.getInt(algCol);
            String algStr;
            // Both RSA tags show as RSA and both ElGamal tags as ElGamal. Any other algorithm gets
            // an empty label.
            switch (alg) {
                case PublicKeyAlgorithmTags.DSA:
                    algStr = "DSA";
                    break;
                case PublicKeyAlgorithmTags.RSA_GENERAL:
                case PublicKeyAlgorithmTags.RSA_SIGN:
                    algStr = "RSA";
                    break;
                case PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT:
                case PublicKeyAlgorithmTags.ELGAMAL_GENERAL:
                    algStr = "ElGamal";
                    break;
                case PublicKeyAlgorithmTags.ECDH:
                    algStr = "ECDH";
                    break;
                case PublicKeyAlgorithmTags.ECDSA:
                    algStr = "ECDSA";
                    break;
                default:
                    algStr = "";
                    break;
            }
            vAlgorithm.setText(algStr);

            // Shown with a unit; for example, 2048 becomes "2048 bit".
            vKeysize.setText(cursor.getInt(keysizeCol) + " bit");

            Calendar cal = Calendar.getInstance();
            // Creation and expiry are read as milliseconds since the epoch and formatted with the
            // app-wide DATE_FORMAT.
            cal.setTimeInMillis(cursor.getLong(createCol));
            vCreation.setText(R2Mail2.DATE_FORMAT.format(cal.getTime()));

            long expire = cursor.getLong(expireCol);
            // An expiry of 0 is shown as N/A rather than as a date at the epoch.
            if (expire == 0) {
                vExpire.setText("N/A");
            } else {
                cal.setTimeInMillis(expire);
                vExpire.setText(R2Mail2.DATE_FORMAT.format(cal.getTime()));
            }

            vFingerprint.setText(cursor.getString(fingerprintCol));
            // The master flag counts any positive value. The revoked, sign and encrypt flags below
            // must equal exactly 1.
            if (cursor.getInt(ismasterCol) > 0) {
                vMasterIndicator.setVisibility(View.VISIBLE);
            } else {
                vMasterIndicator.setVisibility(View.GONE);
            }

            if (cursor.getInt(isRevokedCol) == 1) {
                vRevoked.setVisibility(TextView.VISIBLE);
            } else {
                vRevoked.setVisibility(TextView.GONE);
            }

            if (cursor.getInt(canSignCol) == 1) {
                vCanSign.setText(R.string.yes);
            } else {
                vCanSign.setText(R.string.no);
            }

            if (cursor.getInt(canEncCol) == 1) {
                vCanEnc.setText(R.string.yes);
            } else {
                vCanEnc.setText(R.string.no);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor,
                            ViewGroup parentViewGroup) {
            // Inflated without attaching it to the parent, because the ListView adds the row
            // itself.
            return inflater.inflate(R.layout.pgp_key_viewer_item, parentViewGroup,
                    false);
        }
    }
}
