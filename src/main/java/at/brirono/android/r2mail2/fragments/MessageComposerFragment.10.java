package at.brirono.android.r2mail2.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import at.brirono.android.r2mail2.Attachment;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.KeyServer;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.activity.CustomDialog;
import at.brirono.android.r2mail2.activity.KeyServerView;
import at.brirono.android.r2mail2.crypto.FullX509Certificate;
import at.brirono.android.r2mail2.exceptions.HttpException;
import at.brirono.android.r2mail2.ui.AttachmentAdapter;

import com.unboundid.ldap.sdk.LDAPException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;

public class MessageComposerFragment extends BasicFragment implements View.OnClickListener, Constants {

    private CheckBox chkSign = null;
    private CheckBox chkEnc = null;
    private Spinner spnEncStandard = null;
    private Spinner spnPGPStandard = null;
    private AttachmentAdapter attachmentAdapter = null;
    private Handler bgHandler = null;
    private Runnable prepareMessageTask;
    private ArrayList<String> searchedAddresses = null;
    private boolean emptySubjectWarning;
    private boolean searchInProgress;
    private boolean userAbort;
    private Context context;

    /**
     * Importes the public PGP key ring into local store
     *
     * @param pubkr key ring to import
     * @throws PGPException thrown on any PGP errors
     * @throws IOException  thrown on any IO errors
     */
    private void importPGPPublicKeyRing(PGPPublicKeyRing pubkr) throws IOException, PGPException {
        File keyfile = new File(getActivity().getFilesDir(), "pubring.pgp");
        if (keyfile.exists()) {
            PGPPublicKeyRingCollection pgpKeyRings = new PGPPublicKeyRingCollection(new FileInputStream(keyfile),
                    new BcKeyFingerprintCalculator());
            try {
                PGPPublicKeyRingCollection coll = PGPPublicKeyRingCollection.addPublicKeyRing(pgpKeyRings, pubkr);
                certDb.storePGPKeyRing(pubkr);
                coll.encode(getActivity().openFileOutput("pubring.pgp", Context.MODE_PRIVATE));
                log.d("imported public keyring");
            } catch (IllegalArgumentException e) {
                log.d("public keyring already in store");
            }
        } else {
            PGPPublicKeyRingCollection pgpKeyRings = new PGPPublicKeyRingCollection(pubkr.getEncoded(),
                    new BcKeyFingerprintCalculator());
            certDb.storePGPKeyRing(pubkr);
            pgpKeyRings.encode(getActivity().openFileOutput("pubring.pgp", Context.MODE_PRIVATE));
            log.d("imported public keyring");
        }
    }

    private void importCert(FullX509Certificate x509) throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        String ksFilename = R2Mail2.keyStores.contains("private.bks") ? "private.bks" : null;
        if (x509 != null && x509.isValid() && ksFilename != null) {
            BigInteger serNo = x509.getSerialNumber();
            String alias = serNo.toString();
            KeyStore ks;
            ks = KeyStore.getInstance("BKS", new BouncyCastleProvider());
            String kpass = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("keyStoreIntegrityPass", null);
            ks.load(new FileInputStream(getActivity().getFileStreamPath(ksFilename)), kpass.toCharArray());
            int i = 1;
            while (ks.containsAlias(alias) || ks.containsAlias("key" + alias)) {
                X509Certificate xc = (X509Certificate) ks.getCertificate(alias);
                if (xc == null) {
                    xc = (X509Certificate) ks.getCertificate("key" + alias);
                }
                if (xc != null && xc.equals(x509)) {
                    log.i("R2Mail2", "Certificate already in Store");
                    return;
                }
                alias = alias + "_" + (i++);
            }

            String wpass = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("keyStoreIntegrityPass", null);

            certDb.storeCertificate(x509, null, ksFilename, "BKS", alias);
            ks.setCertificateEntry(alias, x509);
            ks.store(new FileOutputStream(getActivity().getFileStreamPath(ksFilename)), wpass.toCharArray());
        }
    }

    @Override
    public void onUpdateMessageList(String accountName, String folderName) {
    }

    @Override
    public void onUpdateUI(int type) {
    }

    private class SearchAndImportTask extends AsyncTask<Void, Void, ArrayList<String>> {
        ArrayList<String> emails = new ArrayList<String>();

        private Context context;

        public SearchAndImportTask(Context _context, ArrayList<String> _emails) {
            context = _context;
            emails = _emails;
            searchedAddresses.addAll(emails);
        }

        @Override
        protected void onPreExecute() {
            searchInProgress = true;
            handler.showProgressDialog(getString(R.string.searching));
        }

        @Override
        protected ArrayList<String> doInBackground(Void... dummy) {
            ArrayList<String> notFound = new ArrayList<String>();
            ArrayList<KeyServer.KeySearchResult> res = new ArrayList<KeyServer.KeySearchResult>();
            ArrayList<KeyServer> servers = KeyServer.getAllKeyServers(context, true);

            for (String recipient : emails) {
                res.clear();

                if (handler != null)
                    handler.setProgressDialogText(saveGetString(R.string.searching) + " " + recipient);

                for (KeyServer server : servers) {
                    // search for key
                    try {
                        ArrayList<KeyServer.KeySearchResult> tmp = server.search(recipient, 0, true);

                        if (!tmp.isEmpty()) {
                            res.addAll(tmp);
                            break;
                        }
                    } catch (LDAPException e) {
                        if (handler != null)
                            handler.showError(saveGetString(R.string.keyserver_error_search, e.getMessage()));
                    } catch (HttpException e) {
                        if (handler != null)
                            handler.showError(saveGetString(R.string.keyserver_error_search, e.getMessage()));
                    } catch (IOException e) {
                        if (handler != null)
                            handler.showError(saveGetString(R.string.keyserver_error_search, e.getMessage()));
                    } catch (GeneralSecurityException e) {
                        if (handler != null)
                            handler.showError(saveGetString(R.string.keyserver_error_search, e.getMessage()));
                    }
                }
                if (res.isEmpty()) {
                    notFound.add(recipient);
                } else {
                    for (KeyServer.KeySearchResult k : res) {
                        handler.setProgressDialogText(saveGetString(R.string.imporing) + " " + recipient);
                        if ("PGP".equals(k.getType())) {
                            PGPPublicKeyRing pubkr = k.getPGPPubKey();
                            try {
                                importPGPPublicKeyRing(pubkr);
                            } catch (Exception e1) {
                                log.e("Error auto import pgp key: " + e1.getMessage(), e1.getStackTrace());
                            }
                        } else {
                            FullX509Certificate cert = k.getCert();
                            try {
                                importCert(cert);
                            } catch (Exception e1) {
                                log.e("Error auto import certificate: " + e1.getMessage(), e1.getStackTrace());
                            }
                        }
                    }
                }
            }
            return notFound;
        }

        @Override
        protected void onPostExecute(ArrayList<String> notFound) {
            handler.hideProgressDialog();
            if (notFound.isEmpty()) {
                if (!userAbort)
                    bgHandler.post(prepareMessageTask);
            } else {
                if (isAdded()) {
                    handler.showError(saveGetString(R.string.messagecomposer_error_no_key_for_enc, notFound));
                }
            }
            searchInProgress = false;
        }
    }

    private class CompressImageTask extends AsyncTask<Void, Void, Attachment> {
        private Attachment attachment = null;

        public CompressImageTask(Attachment att) {
            attachment = att;
        }

        @Override
        protected void onPreExecute() {
            if (attachment != null) {
                attachment.setState(1);
                attachmentAdapter.update(attachment);
            }
        }

        @Override
        protected Attachment doInBackground(Void... dummy) {
            File compresedFile = null;
            Attachment compresedAttachment = null;

            if (attachment != null) {
                InputStream is = null;
                boolean success = false;
                if (attachment.getUri() != null) {
                    ContentResolver cres = getActivity().getContentResolver();
                    try {
                        is = cres.openInputStream(Uri.parse(attachment.getUri()));
                    } catch (FileNotFoundException e2) {
                        log.e("Error getting inputstream for attachment " + attachment.getUri(),
                                e2.getStackTrace());
                    }

                } else if (attachment.getFilepath() != null) {
                    try {
                        is = new FileInputStream(attachment.getFilepath());
                    } catch (FileNotFoundException e2) {
                        log.e("Error getting inputstream for attachment " + attachment.getFilepath(),
                                e2.getStackTrace());
                    }
                }

                if (is != null) {
                    // start compressing
                    Bitmap bm = BitmapFactory.decodeStream(is);
                    if (bm != null) {
                        try {
                            compresedFile = Util.getTempFile(context, attachment.getFilename());

                            OutputStream os = new FileOutputStream(compresedFile);

                            if (attachment.isMimeType("image/png")) {
                                bm.compress(Bitmap.CompressFormat.PNG, 70, os);
                            } else {
                                bm.compress(Bitmap.CompressFormat.JPEG, 70, os);
                            }
                            success = true;
                        } catch (FileNotFoundException e1) {
                            log.e("Error compressing attachment - could not access tempfile.", e1.getStackTrace());
                            compresedFile = null;
                        }
                    }
                }

                if (success && compresedFile != null) {
                    compresedAttachment = new Attachment(compresedFile);
                    compresedAttachment.setFilename(attachment.getFilename());
                }
            }

            return compresedAttachment;
        }

        @Override
        protected void onPostExecute(Attachment compresedAttachment) {
            if (compresedAttachment != null) {
                if (attachment != null) {
                    attachmentAdapter.remove(attachment);
                }
                attachmentAdapter.add(compresedAttachment);
            } else if (isAdded()) {
                if (attachment != null) {
                    handler.showError(context.getString(R.string.messagecomposer_error_compressing_image, attachment.getFilename()));
                } else {
                    handler.showError(context.getString(R.string.messagecomposer_error_compressing_image));
                }
            }
        }
    }

    public class MessageComposerHandler extends Handler {
        private static final int MSG_SEARCH_EMAIL = 1;
        private static final int MSG_AUTO_SEARCH_EMAIL = 2;
        private static final int MSG_EMPTY_SUBJECT_WARN = 3;
        private static final int MSG_SEC_RULE_APPLIED = 4;

        @Override
        public void handleMessage(android.os.Message msg) {
            if (getActivity() != null && isAdded() && !isRemoving()) {
                switch (msg.what) {
                    case MSG_SEARCH_EMAIL: {
                        final String email = (String) msg.obj;
                        new CustomDialog(getActivity(),
                                getString(R.string.messagecomposer_error_no_key_for_enc_search, email),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        KeyServerView.searchKeyServer(getActivity(), email);
                                    }
                                }, getString(R.string.search), null, getString(R.string.cancel));
                        break;
                    }
                    case MSG_AUTO_SEARCH_EMAIL: {
                        final ArrayList<String> emails = (ArrayList<String>) msg.obj;
                        new CustomDialog(getActivity(),
                                getString(R.string.messagecomposer_error_no_key_for_enc_search, emails),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new SearchAndImportTask(getActivity(), emails).execute();
                                    }
                                }, getString(R.string.search), null, getString(R.string.cancel));
                        break;
                    }
                    case MSG_EMPTY_SUBJECT_WARN:
                        new CustomDialog(getActivity(),
                                getString(R.string.messagecomposer_error_empty_subject),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        emptySubjectWarning = false;
                                        onSend();
                                    }
                                }, getString(R.string.message_composer_send_without_subject), null, getString(R.string.cancel));
                        break;
                    case MSG_SEC_RULE_APPLIED:
                        Integer secRuleVal = msg.arg1;
                        String sign;
                        String enc;

                        sign = chkSign.isChecked() ? getString(R.string.yes) : getString(R.string.no);
                        enc = chkEnc.isChecked() ? getString(R.string.yes) : getString(R.string.no);
                        String standard;
                        if (!chkSign.isChecked() && !chkEnc.isChecked()) {
                            standard = getString(R.string.none);
                        } else {
                            standard = (String) spnEncStandard.getSelectedItem();
                            //show pgp mode
                            if (spnEncStandard.getSelectedItemPosition() == 2) {
                                standard = standard + " (" + spnPGPStandard.getSelectedItem() + ")";
                            }
                        }


                        new CustomDialog(getActivity(),
                                getString(R.string.messagecomposer_error_security_rule_applied, secRuleVal, sign, enc, standard),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onSend();
                                    }
                                }, getString(R.string.send_mail), null, getString(R.string.cancel));
                        break;

                    default:
                        super.handleMessage(msg);
                }
            }
        }

        public void showEmailSearchDialog(String email) {
            android.os.Message msg = android.os.Message.obtain();
            msg.what = MSG_SEARCH_EMAIL;
            msg.obj = email;
            sendMessage(msg);
        }

        public void showAutoEmailSearchDialog(ArrayList<String> emails) {
            android.os.Message msg = android.os.Message.obtain();
            msg.what = MSG_AUTO_SEARCH_EMAIL;
            msg.obj = emails;
            sendMessage(msg);
        }

        public void showEmptySubjectDialog() {
            sendEmptyMessage(MSG_EMPTY_SUBJECT_WARN);
        }

        public void showDialogSecRuleApplied(int pos) {
            android.os.Message msg = android.os.Message.obtain();
            msg.what = MSG_SEC_RULE_APPLIED;
            msg.arg1 = pos;
            sendMessage(msg);
        }

    }
}
