/*
 * Displays one X.509 certificate, handed over as a string in the fragment arguments, in two modes
 * chosen by activeBtn: a table of its fields or a list of its certificate chain. onActivityCreated
 * parses the argument strings, reads two preferences, asks certDb for the chain and then calls
 * draw, which rebuilds the ListView for the current mode. onClick switches modes, and tapping a
 * chain row replaces cert with that entry and returns to the details mode. The import button
 * starts ImportCertTask, which adds cert to the "private.bks" BouncyCastle key store off the UI
 * thread and then requests a UI update. validate passes cert to CertificateValidatorTask with a
 * revocation order taken from preferences.
 */
package at.brirono.android.r2mail2.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.crypto.FullX509Certificate;
import at.brirono.android.r2mail2.tasks.CertificateValidatorTask;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CertificateViewerFragment extends BasicFragment implements Constants, View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Keys of each row map built by createItem; draw passes the same two keys to SimpleAdapter to
     * bind them to the attribute and value columns.
     */
    static final String ITEM_TITLE = "attribute";
    static final String ITEM_VALUE = "value";
    /**
     * Argument keys written by newInstance and read back in onActivityCreated.
     */
    private static final String EXTRA_CERT_STRING = "at.brirono.android.r2mail2.EXTRA_CERT_STRING";
    private static final String EXTRA_CERT_CHAIN_STRING = "at.brirono.android.r2mail2.EXTRA_CERT_CHAIN_STRING";
    /**
     * Certificate currently shown; stays null when no string was passed or it failed to parse, and
     * onItemClick replaces it with a chain entry.
     */
    private FullX509Certificate            cert      = null;
    /**
     * Chain from certDb.getChain; draw lists it from the last index to the first and onItemClick
     * maps list positions back with the same reversal. Stays empty if parsing fails before
     * getChain runs.
     */
    private ArrayList<FullX509Certificate> certChain = new ArrayList<FullX509Certificate>();

    private Button   btnImport;
    private Button   btnDetails;
    private Button   btnChain;
    private ListView mListView;
    /**
     * Button of the mode draw renders; only btnDetails selects the details table, anything else
     * selects the chain list.
     */
    private Button   activeBtn;
    /**
     * Both flags come from preferences in onActivityCreated and are reused by getChain and by
     * validate.
     */
    private boolean  downloadIssuer;
    private boolean  includeSystemRoots;

    /**
     * When certChainStrings is null the chain key is left out, so onActivityCreated reads null and
     * starts the chain with only the main certificate.
     */
    public static CertificateViewerFragment newInstance(String certString, ArrayList<String> certChainStrings) {
        CertificateViewerFragment f = new CertificateViewerFragment();
        Bundle extras = new Bundle();
        extras.putString(EXTRA_CERT_STRING, certString);
        if (certChainStrings != null) {
            extras.putStringArrayList(EXTRA_CERT_CHAIN_STRING, certChainStrings);
        }
        f.setArguments(extras);

        return f;
    }

    /**
     * Builds one row for SimpleAdapter under the ITEM_TITLE and ITEM_VALUE keys.
     */
    private Map<String, ?> createItem(String attribute, String value) {
        Map<String, String> item = new HashMap<String, String>();
        item.put(ITEM_TITLE, attribute);
        item.put(ITEM_VALUE, value);
        return item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.certview, container, false);

        btnImport = (Button) v.findViewById(R.id.certViewerBtnImport);
        btnDetails = (Button) v.findViewById(R.id.certViewBtnDetails);
        btnChain = (Button) v.findViewById(R.id.certViewBtnChain);
        mListView = (ListView) v.findViewById(R.id.certViewListView);

        btnImport.setOnClickListener(this);
        btnDetails.setOnClickListener(this);
        btnChain.setOnClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set before the early return so that onClick and draw find a mode even when there are no
        // arguments.
        activeBtn = btnDetails;

        if (getArguments() == null) {
            return;
        }

        String certString = getArguments().getString(EXTRA_CERT_STRING);
        ArrayList<String> certChainStrings = getArguments().getStringArrayList(EXTRA_CERT_CHAIN_STRING);

        if (certString != null) {
            try {
                this.cert = new FullX509Certificate(certString);
                // A certificate that certDb already holds can't be imported again, so its button
                // is removed.
                if (certDb.isCertInStore(cert.getCertificate())) {
                    btnImport.setVisibility(View.GONE);
                }

                this.downloadIssuer = PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getBoolean(
                                "prefDownloadIssuerCert", true);
                this.includeSystemRoots = PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getBoolean(
                                "prefUseSystemRootStore", true);

                /*
                 * build the chain from the current certificate and the given chain certificates
                 */
                ArrayList<FullX509Certificate> certChainWithCurrent = new ArrayList<FullX509Certificate>();
                // The shown certificate goes first, followed by the certificates passed in the
                // arguments, and the combined list is handed to getChain.
                certChainWithCurrent.add(this.cert);
                if (certChainStrings != null) {
                    for (String chainCert : certChainStrings) {
                        certChainWithCurrent.add(new FullX509Certificate(chainCert));
                    }
                }

                certChain = certDb.getChain(certChainWithCurrent, downloadIssuer, includeSystemRoots);

                // Only a certificate that isn't self-signed gets the two mode buttons made
                // visible; otherwise they keep the visibility the layout gives them.
                if (!cert.isSelfSigned()) {
                    btnDetails.setVisibility(View.VISIBLE);
                    btnChain.setVisibility(View.VISIBLE);
                }

            } catch (CertificateException e) {
                log.e("R2Mail2", "Error parsing certificate: " + e, e.getStackTrace());
                handler.showError("Error parsing certificate:\n" + e.getMessage());
            } catch (UnsupportedEncodingException e) {
                log.e("R2Mail2", "Error parsing certificate: " + e, e.getStackTrace());
                handler.showError("Error parsing certificate:\n" + e.getMessage());

            } finally {
                // Runs after both success and a parse error. With cert still null, draw takes the
                // chain branch even in details mode and, with an empty chain, shows just the
                // missing-root warning row.
                draw();
            }

        } else {
            // Nothing to import when the arguments carry no certificate string.
            btnImport.setVisibility(View.GONE);
            log.e("R2Mail2", "no certificate in bundle extras or uri!");
            handler.showError("No certificate availiable!");
        }
    }

    /**
     * Rebuilds the list for activeBtn. Both buttons are first reset to gray and clickable, then
     * the active one is highlighted and made unclickable so it can't be pressed again.
     */
    private void draw() {
        btnDetails.setBackgroundColor(Color.GRAY);
        btnChain.setBackgroundColor(Color.GRAY);

        btnDetails.setClickable(true);
        btnChain.setClickable(true);

        activeBtn.setClickable(false);
        activeBtn.setBackgroundColor(R2Mail2.MAINCOLOR);

        // Details need a parsed certificate; when cert is null the chain branch runs instead.
        if (activeBtn.equals(btnDetails) && (cert != null)) {
            List<Map<String, ?>> values = new LinkedList<Map<String, ?>>();

            values.add(createItem("Version", String.valueOf(cert.getVersion())));
            values.add(createItem("Serial (dec)", String.valueOf(cert.getSerialNumber())));
            // Radix 16 gives lowercase hex without a prefix, e.g. serial 255 shows as "ff".
            values.add(createItem("Serial (hex)", cert.getSerialNumber().toString(16)));
            values.add(createItem("SignatureAlg", cert.getSigAlgName()));

            values.add(createItem("Issuer", cert.getIssuer()));
            values.add(createItem("Valid From", cert.getNotBefore().toLocaleString()));
            values.add(createItem("Valid To", cert.getNotAfter().toLocaleString()));
            values.add(createItem("Subject", cert.getSubject()));

            // The algorithm row appears only when an ID exists; its text form, if any, goes on a
            // second line.
            if (cert.getPublicKeyAlgorithmID() != null) {
                String keyAlg = cert.getPublicKeyAlgorithmID();
                if (cert.getPublicKeyAlgorithmText() != null) {
                    keyAlg += "\n" + cert.getPublicKeyAlgorithmText();
                }

                values.add(createItem("PublicKeyAlgorithm", keyAlg));
            }

            values.add(createItem("PublicKeyLength", cert.getPublicKeyLength() + ""));
            values.add(createItem("PublicKey", cert.getPublicKeyString()));
            // Usage entries arrive separated by semicolons; each is put on its own line.
            values.add(createItem("KeyUsage", cert.getKeyUsageString().replaceAll(";", "\n")));
            values.add(createItem("ExtendedKeyUsage", cert.getExtendedKeyUsageString().replaceAll(";", "\n")));

            if (cert.getSubjectKeyIdentifierHexString() != null)
                values.add(createItem("SubjectKeyIdentifier", cert.getSubjectKeyIdentifierHexString()));
            else values.add(createItem("SubjectKeyIdentifier", "NA"));

            if (cert.getAuthorityKeyIdentifierHexString() != null)
                values.add(createItem("AuthorityKeyIdentifier", cert.getAuthorityKeyIdentifierHexString()));
            else values.add(createItem("AuthorityKeyIdentifier", "NA"));

            // Each name is prefixed with a newline and trim drops the leading one; unlike the AIA
            // and CRL rows, this row is added even when there are no names, with an empty value.
            String altNames = "";

            for (FullX509Certificate.SubjectAltName san : cert.getSubjAltNames()) {
                altNames += "\n" + san.getIdString() + "=" + san.getValueString();
            }

            values.add(createItem("SubjectAltName", altNames.trim()));

            // OCSP and caIssuer URLs are gathered into one AuthorityInformationAccess row, OCSP
            // entries first; the row is left out when both lists are empty.
            String aia = "";
            Iterator<String> it = cert.getOCSP().iterator();

            while (it.hasNext()) {
                aia += "\nOCSP=" + it.next();
            }

            Iterator<String> itAisu = cert.getAuthorityInformationAccess().iterator();

            while (itAisu.hasNext()) {
                aia += "\ncaIssuer=" + itAisu.next();
            }

            if (aia.length() > 0) {
                values.add(createItem("AuthorityInformationAccess", aia.trim()));
            }

            // The CRL row is left out when the certificate lists no distribution points.
            String crldp = "";
            Iterator<String> itcrldp = cert.getCRLDistributionPoints().iterator();

            while (itcrldp.hasNext()) {
                crldp += "\n" + itcrldp.next();
            }

            if (crldp.length() > 0) {
                values.add(createItem("CRLDistPoints", crldp.trim()));
            }

            String[] from = {ITEM_TITLE, ITEM_VALUE};
            int[] to = {R.id.listViewAttribute, R.id.listViewValue};
            SimpleAdapter adapter = new SimpleAdapter(getActivity(), values, R.layout.listview_2_columns, from, to);
            mListView.setAdapter(adapter);

        } else {
            /*
             * Show certificate chain, listed from the last chain entry to the first.
             *
             * If no self-signed root certificate is in the chain, a warning entry
             * is added on top.
             */

            ArrayList<IconTextSet> values = new ArrayList<IconTextSet>();

            int c;
            boolean isCertInChain = true;
            // Walks the chain backwards, so the last entry is the top row. Self-signed entries get
            // the top-line arrow, other CA entries a plain arrow, and the rest the bottom-line
            // arrow.
            for (c = this.certChain.size() - 1; c >= 0; c--) {

                Drawable drawable;

                if (certChain.get(c).isSelfSigned()) {
                    drawable = getResources().getDrawable(R.drawable.arrow_down_topline);
                    // isCertInChain stays true only when no entry in the chain is self-signed,
                    // which triggers the warning row below.
                    isCertInChain = false;
                } else if (certChain.get(c).isCA()) {
                    drawable = getResources().getDrawable(R.drawable.arrow_down);
                } else {
                    drawable = getResources().getDrawable(R.drawable.arrow_down_bottomline);
                }

                IconTextSet its = new IconTextSet(certChain.get(c).getSubject(), drawable);
                values.add(its);
            }

            // The warning goes in at index 0, so the list then holds one row more than certChain;
            // onItemClick uses that difference to detect the extra row.
            if (isCertInChain == true) {
                IconTextSet its = new IconTextSet("No trusted root certificate found!", getResources().getDrawable(
                        R.drawable.arrow_down_topline_crossed));
                values.add(0, its);
            }

            ListAdapterIcon adapter = new ListAdapterIcon(getActivity(), values, true);
            mListView.setAdapter(adapter);
            // Row taps lead to onItemClick, which opens the tapped chain entry in details mode.
            mListView.setOnItemClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.certViewBtnChain:
                activeBtn = btnChain;
                draw();
                break;
            case R.id.certViewBtnDetails:
                activeBtn = btnDetails;
                draw();
                break;
            case R.id.certViewerBtnImport:
                // Only a certificate whose isValid check passes is imported; otherwise an error
                // reports it as outdated.
                if ((cert != null) && (cert.isValid())) {
                    new ImportCertTask().execute(this.cert);
                } else if (cert != null) {
                    handler.showError("Certificate is outdated and not imported!");
                } else handler.showError("Error: Certificate to import is NULL!");

                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Worked example: a three-entry chain plus the warning row gives four rows, so a tap on
        // row 1 becomes position 0 and opens certChain.get(3 - 1 - 0), the last entry, which draw
        // listed first. A tap on the warning row becomes -1 and is ignored.
        if (parent.getAdapter().getCount() > this.certChain.size()) {
            position--;
        }

        if (position > -1 && this.certChain.size() > position) {
            this.cert = new FullX509Certificate(certChain.get(certChain.size() - 1 - position));
            activeBtn = btnDetails;
            draw();
        }
    }

    /**
     * A self-signed certificate is only checked with isValid here; any other certificate goes to
     * CertificateValidatorTask with the saved flags and handler.
     */
    public void validate() {
        if (cert == null) {
            handler.showError(getString(R.string.certvalidator_no_cert));
        } else if (cert.isSelfSigned()) {
            if (cert.isValid()) {
                handler.showError(getString(R.string.certvalidator_self_signed_valid));
            } else handler.showError(getString(R.string.certvalidator_outdated));
        } else {
            boolean checkOCSPFirst = true;
            boolean checkCRLFirst = true;
            // The stored value is matched, ignoring case, against entries 1 to 3 of the
            // revocationOrder array; entry 0, an empty value or any other text leaves both flags
            // true.
            String pref = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("prefRevokationCheckOrder", "");
            String[] prefs = getResources().getStringArray(R.array.revocationOrder);

            if (pref.equalsIgnoreCase(prefs[1])) {
                checkOCSPFirst = false;
            } else if (pref.equalsIgnoreCase(prefs[2])) {
                checkCRLFirst = false;
            } else if (pref.equalsIgnoreCase(prefs[3])) {
                checkOCSPFirst = false;
                checkCRLFirst = false;
            }

            CertificateValidatorTask cv = new CertificateValidatorTask(getActivity(), checkOCSPFirst, checkCRLFirst,
                    this.downloadIssuer, this.includeSystemRoots, handler);
            cv.execute(this.cert);
        }
    }

    /**
     * Runs on the ImportCertTask worker thread. Only "private.bks" is written, and only when
     * R2Mail2.keyStores lists it.
     */
    private void importCert(FullX509Certificate certToImport) {
        String storeName = null;
        if (R2Mail2.keyStores.contains("private.bks")) {
            storeName = "private.bks";
        } else storeName = null;

        /*
         * Check if certificate is already in store.
         * if we don't have a storeName (not accessible) or certificate is outdated
         * this is true per default
         */
        boolean isCertInStore = true;

        try {
            if ((certToImport != null) && (certToImport.isValid()) && (storeName != null)) {
                // The decimal serial number is the first alias tried.
                String alias = certToImport.getSerialNumber().toString();

                // The store file is opened as a BKS key store through a BouncyCastle provider and
                // unlocked with the "keyStoreIntegrityPass" preference.
                KeyStore keyStore = KeyStore.getInstance("BKS", new BouncyCastleProvider());
                String sdCardPassword = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                        "keyStoreIntegrityPass", null);
                FileInputStream fis = new FileInputStream(getActivity().getFileStreamPath(storeName));
                keyStore.load(fis, sdCardPassword.toCharArray());

                isCertInStore = false;

                int i = 1;
                // find a free alias, stop if the same certificate is already stored
                while (keyStore.containsAlias(alias) || keyStore.containsAlias("key" + alias)) {
                    X509Certificate mycert = (X509Certificate) keyStore.getCertificate(alias);
                    if (mycert == null) {
                        mycert = (X509Certificate) keyStore.getCertificate("key" + alias);
                    }
                    if ((mycert != null) && (mycert.equals(certToImport))) {
                        log.i("R2Mail2", "Certificate already in Store");
                        handler
                                .showError(getResources().getString(
                                        R.string.certificatestore_error_import_cert_already_in_store));
                        isCertInStore = true;
                        break;
                    }
                    alias = alias + "_" + i;
                    i++;
                }

                if (isCertInStore == false) {
                    String sdCardPassword2 = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                            "keyStoreIntegrityPass", null);
                    // The certificate is recorded through certDb and also set in the loaded key
                    // store, which is then written back to the same file with the password read
                    // again from preferences.
                    certDb.storeCertificate(certToImport, null, storeName, "BKS", alias);
                    keyStore.setCertificateEntry(alias, certToImport);
                    FileOutputStream fos = new FileOutputStream(getActivity().getFileStreamPath(storeName));
                    keyStore.store(fos, sdCardPassword2.toCharArray());
                }
            }
        } catch (Exception e) {
            // Failures are only logged; the task still hides the progress bar and requests a UI
            // update.
            log.e("Error importing certificate: " + e.getMessage(), e.getStackTrace());
        }
    }

    @Override
    public void onUpdateUI(int what) {
        // Runs after an import; the button disappears once certDb reports the certificate as
        // stored.
        if (certDb.isCertInStore(cert.getCertificate())) {
            btnImport.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUpdateMessageList(String string, String idToMarkRead) {

    }

    /**
     * Adapter for the chain list that shows each IconTextSet as an icon and a line of text from
     * the listview_icon layout, using the given list directly.
     */
    private class ListAdapterIcon extends BaseAdapter {

        private List<IconTextSet> iconTextList = new ArrayList<IconTextSet>();
        private Context context;
        private boolean iconIsLeft;

        public ListAdapterIcon(Context context, List<IconTextSet> items, boolean iconLeft) {
            this.iconTextList = items;
            this.context = context;
            this.iconIsLeft = iconLeft;
        }

        @Override
        public int getCount() {
            return iconTextList.size();
        }

        @Override
        public IconTextSet getItem(int location) {
            return iconTextList.get(location);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused and only its icon and text are replaced.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.listview_icon, parent, false);
            }

            IconTextSet i = getItem(position);

            ImageView iv;

            // iconIsLeft picks which of the two ImageViews receives the drawable; the other is
            // left untouched.
            if (iconIsLeft) {
                iv = (ImageView) convertView.findViewById(R.id.iconListView_icon_left);
            } else iv = (ImageView) convertView.findViewById(R.id.iconListView_icon_right);

            iv.setImageDrawable(i.icon);
            TextView tv = (TextView) convertView.findViewById(R.id.iconListView_text);
            tv.setText(i.text);
            return convertView;
        }

    }

    /**
     * One chain list row: its display text and icon.
     */
    private class IconTextSet {
        public Drawable icon;
        public String   text;

        public IconTextSet(String text, Drawable icon) {
            this.icon = icon;
            this.text = text;
        }
    }

    /**
     * onPreExecute shows a progress bar on the UI thread, doInBackground runs importCert for the
     * first argument off the UI thread, and onPostExecute hides the bar and requests updateUI(0)
     * from handler.
     */
    private class ImportCertTask extends AsyncTask<FullX509Certificate, Void, Integer> {

        @Override
        protected void onPreExecute() {
            handler.showProgressBar(getString(R.string.certificatestore_import));
        }

        @Override
        protected Integer doInBackground(FullX509Certificate... cert) {
            importCert(cert[0]);
            return -1;
        }

        @Override
        protected void onPostExecute(Integer intent) {
            handler.hideProgressBar();
            handler.updateUI(0);
        }
    }

}
