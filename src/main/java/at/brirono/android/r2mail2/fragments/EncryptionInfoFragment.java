/*
 * Shows a dialog describing how a message was decrypted, for either S/MIME or PGP. The factory
 * methods store the encryption type in the arguments bundle, and onCreate reads it back.
 * onCreateView then asks the listener (the hosting activity or one set explicitly) for the
 * matching decryption result. It fills the detail, certificate-or-key and recipient text views
 * from that result. A static table turns S/MIME algorithm OIDs into readable cipher names, and
 * when no listener or no result is available the dialog shows a no-data message and hides the
 * other sections.
 */
package at.brirono.android.r2mail2.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.crypto.PGPUtil;
import at.brirono.android.r2mail2.crypto.ValidationResult;

import java.math.BigInteger;
import java.util.HashMap;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;

public class EncryptionInfoFragment extends BasicDialogFragment {
    /**
     * Bundle key under which the factories store the encryption type; keeping it in the arguments
     * lets onCreate recover it when the framework re-creates the fragment.
     */
    private static final String TYPE_PARAMETER = "encryption_type";
    private static final int TYPE_SMIME = 0;
    private static final int TYPE_PGP = 1;

    /**
     * Maps CMS/PKCS algorithm OID strings to cipher names shown to the user; an OID missing from
     * this table is displayed as the raw OID string instead.
     */
    protected static final HashMap<String, String> CIPHER_ALG_NAMES = new HashMap<String, String>();

    static {
        CIPHER_ALG_NAMES.put(CMSAlgorithm.DES_CBC.getId(), "DES/CBC/PKCS5Padding");
        CIPHER_ALG_NAMES.put(CMSAlgorithm.RC2_CBC.getId(), "RC2/CBC/PKCS5Padding");
        CIPHER_ALG_NAMES.put(CMSAlgorithm.DES_EDE3_CBC.getId(), "DESEDE/CBC/PKCS5Padding");
        CIPHER_ALG_NAMES.put(CMSAlgorithm.AES128_CBC.getId(), "AES128/CBC/PKCS5Padding");
        CIPHER_ALG_NAMES.put(CMSAlgorithm.AES192_CBC.getId(), "AES192/CBC/PKCS5Padding");
        CIPHER_ALG_NAMES.put(CMSAlgorithm.AES256_CBC.getId(), "AES256/CBC/PKCS5Padding");
        CIPHER_ALG_NAMES.put(PKCSObjectIdentifiers.rsaEncryption.getId(), "RSA/ECB/PKCS1Padding");

        CIPHER_ALG_NAMES.put(CMSAlgorithm.CAST5_CBC.getId(), "CAST5/CBC/PKCS5Padding");
        CIPHER_ALG_NAMES.put(CMSAlgorithm.CAMELLIA128_CBC.getId(), "Camellia/CBC/PKCS5Padding");
        // The three Camellia key sizes share one label, so the dialog does not reveal which key
        // size was used.
        CIPHER_ALG_NAMES.put(CMSAlgorithm.CAMELLIA192_CBC.getId(), "Camellia/CBC/PKCS5Padding");
        CIPHER_ALG_NAMES.put(CMSAlgorithm.CAMELLIA256_CBC.getId(), "Camellia/CBC/PKCS5Padding");
        CIPHER_ALG_NAMES.put(CMSAlgorithm.SEED_CBC.getId(), "SEED/CBC/PKCS5Padding");
        CIPHER_ALG_NAMES.put(PKCSObjectIdentifiers.rc4.getId(), "RC4");
    }

    private EncryptionInfoListener mListener;
    private int type;
    private ValidationResult.SMIMEDecryptionResult smimeDecryptionResult = null;
    private ValidationResult.PGPDecryptionResult pgpDecryptionResult = null;

    public static EncryptionInfoFragment newInstanceSMIME() {
        return newInstance(TYPE_SMIME);
    }

    public static EncryptionInfoFragment newInstancePGP() {
        return newInstance(TYPE_PGP);
    }

    /**
     * Construction goes through the argument bundle rather than constructor parameters because the
     * framework re-creates fragments through the empty public constructor.
     */
    private static EncryptionInfoFragment newInstance(int type) {
        EncryptionInfoFragment fragment = new EncryptionInfoFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE_PARAMETER, type);
        fragment.setArguments(args);
        return fragment;
    }

    public EncryptionInfoFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, type keeps its default 0, so the fragment behaves as the S/MIME
        // variant.
        if (getArguments() != null) {
            type = getArguments().getInt(TYPE_PARAMETER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(R.string.encryption_info_heading);
        View view = inflater.inflate(R.layout.fragment_encryption_info, container, false);
        TextView detailsView = (TextView) view.findViewById(R.id.encryption_info_details_text);
        TextView certificateLabel = (TextView) view.findViewById(R.id.encryption_info_certificate_label);
        TextView certificateView = (TextView) view.findViewById(R.id.encryption_info_certificate_text);
        TextView rcptsLabel = (TextView) view.findViewById(R.id.encryption_info_rcpts_label);
        TextView rcptsView = (TextView) view.findViewById(R.id.encryption_info_rcpts_text);

        // Results are fetched each time the view is created; with no listener both results stay
        // null and the final else branch shows the no-data text.
        if (mListener != null) {
            // Any type other than TYPE_SMIME is treated as PGP here and in the branches below.
            if (type == TYPE_SMIME) smimeDecryptionResult = mListener.getSMIMEDecryptionResult();
            else pgpDecryptionResult = mListener.getPGPDecryptionResult();
        }

        if (type == TYPE_SMIME && smimeDecryptionResult != null) {
            // An OID absent from CIPHER_ALG_NAMES yields null here, and the OID itself is then
            // shown verbatim.
            String algorithm = CIPHER_ALG_NAMES.get(smimeDecryptionResult.encAlgOID);
            detailsView.setText(saveGetString(R.string.encryption_info_encryption_details,
                    (algorithm == null) ? smimeDecryptionResult.encAlgOID : algorithm));

            certificateView.setText(saveGetString(R.string.encryption_info_certificate_details,
                    smimeDecryptionResult.decryptionCertificate.getSubject(),
                    smimeDecryptionResult.decryptionCertificate.getSerialNumberHex()));

            // Show recipient information by issuer and SN / subject key identifier
            for (RecipientInformation recipientRecord : smimeDecryptionResult.smimeRecipientStore.getRecipients()) {
                RecipientId recipientId = recipientRecord.getRID();
                // Only key-transport recipients are listed; other recipient id kinds produce no
                // output, not even a newline.
                if (recipientId instanceof KeyTransRecipientId) {
                    KeyTransRecipientId ktRecipientId = (KeyTransRecipientId) recipientId;
                    X500Name issuer = ktRecipientId.getIssuer();
                    BigInteger serial = ktRecipientId.getSerialNumber();
                    byte[] ski = ktRecipientId.getSubjectKeyIdentifier();
                    // A recipient may be identified by issuer plus serial, by subject key
                    // identifier, or both; each form that is present appends its own line before
                    // the trailing newline.
                    if (issuer != null && serial != null) {
                        // Example: serial 2748 gives "abc" in hex, which has odd length and
                        // becomes "0abc" so the digits pair into bytes.
                        String serialRepresentation = serial.toString(16);
                        // Pad to an even number of hex digits with a leading zero
                        if (serialRepresentation.length() % 2 != 0) {
                            serialRepresentation = "0" + serialRepresentation;
                        }
                        rcptsView.append(saveGetString(R.string.encryption_info_certificatercpt_details_issuer,
                                BCStyle.INSTANCE.toString(issuer), serialRepresentation));

                    }
                    if (ski != null) {
                        rcptsView.append(saveGetString(R.string.encryption_info_certificatercpt_details_ski,
                                Util.getHex(ski)));
                    }
                    rcptsView.append("\n");
                }
            }

        } else if (type == TYPE_PGP && pgpDecryptionResult != null) {
            // No public certificate to display; show the decryption key instead

            certificateLabel.setText(R.string.encryption_info_pgpkey_label);

            // A name equal to "Unknown" is swapped for the localised unknown-algorithm text; any
            // other name is shown as returned.
            String cipherName = PGPUtil.getSymmetricAlgorithmName(pgpDecryptionResult.algorithm);
            detailsView.setText(saveGetString(R.string.encryption_info_encryption_details,
                    cipherName.equals("Unknown") ? saveGetString(R.string.encryption_info_unknown_algorithm) : cipherName));

            // With no decryption key, the not-found text replaces the key id and fingerprint
            // details.
            if (pgpDecryptionResult.decryptionKey == null) {
                certificateView.setText(R.string.encryption_info_pgpkey_notfound);
            } else {
                certificateView.setText(
                        saveGetString(R.string.encryption_info_pgpkey_details,
                                pgpDecryptionResult.decryptionKey.getHexKeyId(),
                                pgpDecryptionResult.decryptionKey.getHexFingerprint(4, " ")

                        ));
            }

            // Each key id listed in the PGP result gets one formatted line in the recipients view.
            for (int i = 0; i < pgpDecryptionResult.encKeyIds.size(); i++) {
                rcptsView.append(saveGetString(R.string.encryption_info_pgprcpt_details,
                        PGPUtil.getHexKeyId(pgpDecryptionResult.encKeyIds.get(i))));
                if (i < pgpDecryptionResult.encKeyIds.size()) {
                    rcptsView.append("\n");
                }
            }
        } else {
            // Reached when no listener was available, the listener returned null, or the result
            // for the chosen type is missing; only the details text stays visible.
            detailsView.setText(R.string.encryption_info_no_data);
            certificateLabel.setVisibility(View.GONE);
            certificateView.setVisibility(View.GONE);
            rcptsLabel.setVisibility(View.GONE);
            rcptsView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity becomes the listener only if it implements the interface; otherwise a
        // listener set through setEncryptionInfoListener stays in place until onDetach.
        if (activity instanceof EncryptionInfoListener) {
            mListener = (EncryptionInfoListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means a detached fragment no longer holds on to the activity; a
        // later view creation without a new listener shows no data.
        mListener = null;
    }

    public EncryptionInfoListener getEncryptionInfoListener() {
        return mListener;
    }

    /**
     * Lets a host other than the activity supply results; it takes effect only if called before
     * onCreateView, which reads the listener once per view.
     */
    public void setEncryptionInfoListener(EncryptionInfoListener mListener) {
        this.mListener = mListener;
    }


    /**
     * Supplies results on demand; returning null from either method leads to the no-data display.
     */
    public interface EncryptionInfoListener {
        ValidationResult.SMIMEDecryptionResult getSMIMEDecryptionResult();

        ValidationResult.PGPDecryptionResult getPGPDecryptionResult();
    }

}
