/*
 * Dialog fragment that reports the outcome of an S/MIME or OpenPGP signature check: validity,
 * algorithm, signer identity, and certificate or key details. It has buttons to open the
 * certificate or key and to search key servers for a missing PGP key. The factory methods put the
 * type into the arguments, and onCreate reads it back. The validation results come from a
 * SignatureInfoListener, which is either the host activity picked up in onAttach or one passed to
 * the setter, and onCreateView pulls them into fields. onCreateView then fills all views in one
 * pass, and later checks may overwrite the validity text set earlier, so the last applicable
 * message is what the user sees. onClick acts on the same stored fields.
 */
package at.brirono.android.r2mail2.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.brirono.android.r2mail2.KeyServer;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.activity.CertificateViewer;
import at.brirono.android.r2mail2.activity.KeyServerView;
import at.brirono.android.r2mail2.activity.PGPViewer;
import at.brirono.android.r2mail2.crypto.PGPUtil;
import at.brirono.android.r2mail2.crypto.ValidationResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;

/**
 * Signature Info fragment
 * Use the {@link SignatureInfoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SignatureInfoFragment extends BasicDialogFragment implements View.OnClickListener {

    /**
     * Argument key whose value is TYPE_SMIME or TYPE_PGP.
     */
    private static final String TYPE_PARAMETER = "signature_type";
    private static final int TYPE_SMIME = 0;
    private static final int TYPE_PGP = 1;

    /**
     * Stays 0, which equals TYPE_SMIME, when the fragment has no arguments.
     */
    private int type;
    private SignatureInfoListener mListener;

    /**
     * These three are filled from the listener in onCreateView and read again in onClick. For
     * S/MIME the signature and certificate results are set, for PGP only the PGP result, and the
     * others stay null.
     */
    private ValidationResult.SignatureValidationResult smimeSignatureValidationResult = null;
    private ValidationResult.PGPSignatureValidationResult pgpSignatureValidationResult = null;
    private ValidationResult.CertificateValidationResult certificateValidationResult = null;


    /**
     * Use this factory method to create a new instance of
     * this fragment for S/MIME signatures
     *
     * @return A new instance of fragment SignatureInfoFragment.
     */
    public static SignatureInfoFragment newInstanceSMIME() {
        return newInstance(TYPE_SMIME);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment for OpenPGP signatures
     *
     * @return A new instance of fragment SignatureInfoFragment.
     */
    public static SignatureInfoFragment newInstancePGP() {
        return newInstance(TYPE_PGP);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param type TYPE_SMIME or TYPE_PGP
     * @return A new instance of fragment SignatureInfoFragment.
     */
    private static SignatureInfoFragment newInstance(int type) {
        // The type goes into the argument bundle rather than only a field, so a fragment the
        // framework recreates from its arguments gets the same type back.
        SignatureInfoFragment fragment = new SignatureInfoFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE_PARAMETER, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            type = getArguments().getInt(TYPE_PARAMETER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Requires the fragment to be shown as a dialog, because getDialog() is dereferenced
        // without a check.
        getDialog().setTitle(R.string.signature_info_heading);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_signature_info, container, false);

        TextView lVValidity = (TextView) view.findViewById(R.id.signature_info_validity_text);
        TextView lVDetails = (TextView) view.findViewById(R.id.signature_info_details_text);
        TextView lVSignerName = (TextView) view.findViewById(R.id.signature_info_signer_name);
        TextView lVSignerRcptInfo = (TextView) view.findViewById(R.id.signature_info_signer_rcptinfo);
        TextView lVCertLabel = (TextView) view.findViewById(R.id.signature_info_certificate_label);
        TextView lVCertDetails = (TextView) view.findViewById(R.id.signature_info_certificate_text);
        Button viewCertificate = (Button) view.findViewById(R.id.signature_info_certificate_view_btn);
        Button searchMissingKey = (Button) view.findViewById(R.id.signature_info_search_key_btn);

        viewCertificate.setOnClickListener(this);
        searchMissingKey.setOnClickListener(this);

        // For PGP only the labels change; the same views then show key data instead of certificate
        // data.
        if (this.type == TYPE_PGP) {
            lVCertLabel.setText(R.string.signature_info_pgpkey_label);
            viewCertificate.setText(R.string.signature_info_pgpkey_view_btn);
        }
        // With no listener and no earlier results, the fields stay null, and the view falls
        // through to the no-data branch at the end.
        if (mListener != null) {
            if (this.type == TYPE_SMIME) {
                this.smimeSignatureValidationResult = mListener.getSMIMESignatureValidationResult();
                this.certificateValidationResult = mListener.getSignerCertificateValidationResult();
            } else {
                pgpSignatureValidationResult = mListener.getPGPSignatureValidationResult();
            }
        }
        if (this.type == TYPE_SMIME && this.smimeSignatureValidationResult != null) {
            if (this.smimeSignatureValidationResult.signatureValid) {
                lVValidity.setText(R.string.signature_info_signature_valid);
            } else {
                // The validator's error text fills the format argument of the invalid message.
                lVValidity.setText(saveGetString(R.string.signature_info_signature_invalid,
                        this.smimeSignatureValidationResult.getErrors()));
            }

            // Builds a signature algorithm name from the digest OID and the encryption OID. If
            // either OID is missing, the details show N/A instead.
            DefaultCMSSignatureAlgorithmNameGenerator sigOid = new DefaultCMSSignatureAlgorithmNameGenerator();
            lVDetails.setText(saveGetString(R.string.signature_info_signature_details,
                    (this.smimeSignatureValidationResult.digestAlgOID != null &&
                            this.smimeSignatureValidationResult.encAlgOID != null) ? sigOid.getSignatureName(
                            new AlgorithmIdentifier(new ASN1ObjectIdentifier(this.smimeSignatureValidationResult.digestAlgOID)),
                            new AlgorithmIdentifier(new ASN1ObjectIdentifier(this.smimeSignatureValidationResult.encAlgOID)))
                            : "N/A"));

            // Without a signer certificate, a signature reported valid is still shown as invalid,
            // with certificate-not-found as the reason. The certificate button is hidden because
            // there is nothing to open.
            if (this.smimeSignatureValidationResult.signerCertificate == null) {
                if (this.smimeSignatureValidationResult.signatureValid) {
                    lVValidity.setText(saveGetString(R.string.signature_info_signature_invalid,
                            saveGetString(R.string.signature_info_certificate_notfound)));
                }
                lVSignerName.setText(R.string.signature_info_signer_unknown);
                lVCertDetails.setText(R.string.signature_info_certificate_notfound);
                viewCertificate.setVisibility(View.GONE);
            } else {
                List<String> commonNames = this.smimeSignatureValidationResult.signerCertificate.getCNs();
                // Only the first common name is shown. With none, the signer name view keeps its
                // layout text.
                if (!commonNames.isEmpty()) {
                    lVSignerName.setText(commonNames.get(0));
                }
                List<String> emails = this.smimeSignatureValidationResult.signerCertificate.getAllEmail();
                // Example: addresses a and b produce the text a, newline, b, with no trailing
                // newline.
                for (int i = 0; i < emails.size(); i++) {
                    lVSignerRcptInfo.append(emails.get(i));
                    if (i + 1 < emails.size()) { // "\n" after every entry but the last one
                        lVSignerRcptInfo.append("\n");
                    }
                }
                lVCertDetails.setText(saveGetString(R.string.signature_info_certificate_details,
                        this.smimeSignatureValidationResult.signerCertificate.getSubject(),
                        this.smimeSignatureValidationResult.signerCertificate.getSerialNumberHex()));
                lVCertDetails.append("\n\n"); // second "\n" for space between "blocks"
                // The certificate check result decides the status line and can override the
                // validity text set above.
                if (this.certificateValidationResult != null) {
                    // Certificate and chain both valid: the status reads valid, and the signature
                    // validity text stays as set above.
                    if (this.certificateValidationResult.certValid && this.certificateValidationResult.chainValid) {
                        lVCertDetails.append(saveGetString(R.string.signature_info_certificate_details_status,
                                saveGetString(R.string.certvalidator_cert_valid)));
                    } else if (!this.certificateValidationResult.certValid || !this.certificateValidationResult.chainValid) { // not valid or invalid
                        // Chain valid but certificate not: a valid signature is reported as
                        // invalid, giving the certificate errors as the reason.
                        if (this.certificateValidationResult.chainValid) { // chain valid, certificate itself not
                            lVCertDetails.append(saveGetString(R.string.signature_info_certificate_details_status,
                                    this.certificateValidationResult.getErrors()));
                            if (this.smimeSignatureValidationResult.signatureValid) {
                                lVValidity.setText(saveGetString(R.string.signature_info_signature_invalid,
                                        this.certificateValidationResult.getErrors()));
                            }
                        } else {
                            // Chain invalid: the status lists the errors, and a valid signature is
                            // reported as unknown rather than invalid.
                            lVCertDetails.append(saveGetString(R.string.signature_info_certificate_details_status,
                                    this.certificateValidationResult.getErrors()));
                            if (this.smimeSignatureValidationResult.signatureValid) {
                                lVValidity.setText(saveGetString(R.string.signature_info_signature_unknown,
                                        this.certificateValidationResult.getErrors()));
                            }
                        }
                    } // else: both valid - nothing to do here
                } else { // no certificateValidationResult
                    // no certification path result is not good - the signature is valid, but was the certificate valid ?
                    if (this.smimeSignatureValidationResult.signatureValid) {
                        lVValidity.setText(saveGetString(R.string.signature_info_signature_unknown,
                                saveGetString(R.string.signature_info_certificate_state_unknown)));
                    }
                    // With no certificate check result at all, the status line reads signer
                    // unknown.
                    lVCertDetails.append(saveGetString(R.string.signature_info_certificate_details_status,
                            saveGetString(R.string.signature_info_signer_unknown)));
                }
            }
        } else if (this.type == TYPE_PGP && pgpSignatureValidationResult != null) {
            // The PGP result supplies no signer addresses, so that view is hidden.
            lVSignerRcptInfo.setVisibility(View.GONE);
            if (pgpSignatureValidationResult.signatureValid) {
                lVValidity.setText(R.string.signature_info_signature_valid);
            } else {
                lVValidity.setText(saveGetString(R.string.signature_info_signature_invalid,
                        pgpSignatureValidationResult.getErrors()));
            }
            lVValidity.append("\n"); // space between "blocks"
            // Without a signer key, the no-key message replaces the validity line set just above.
            // Key search is offered only when getAllKeyServers returns at least one server.
            if (pgpSignatureValidationResult.signerKey == null) {
                lVSignerName.setText(R.string.signature_info_signer_unknown);
                lVValidity.setText(R.string.localmsg_error_no_key_to_verify_sig);
                lVCertDetails.setText(R.string.signature_info_pgpkey_notfound);
                viewCertificate.setVisibility(View.GONE);
                // offer key search if configured
                if (KeyServer.getAllKeyServers(getActivity(), true).isEmpty()) {
                    searchMissingKey.setVisibility(View.GONE);
                } else {
                    searchMissingKey.setVisibility(View.VISIBLE);
                }
            } else {

                // Looks up the hash algorithm name from the numeric id in the PGP result.
                String hashAlgorithm = PGPUtil.getDigestAlgorithmName(pgpSignatureValidationResult.hashAlgorithm);
                lVDetails.setText(saveGetString(R.string.signature_info_signature_details,
                        hashAlgorithm));
                if (hashAlgorithm == "Unknown") {
                    lVDetails.setText(saveGetString(R.string.signature_info_signature_details,
                            pgpSignatureValidationResult.signerKey.getAlgorithmName()));
                } else {
                    // The word with and the key algorithm name are appended directly after the
                    // formatted details text.
                    lVDetails.append("with");
                    lVDetails.append(pgpSignatureValidationResult.signerKey.getAlgorithmName());
                }

                // offer only the user IDs belonging to this email
                List<String> userIDs;
                String msgView = mListener.getFromEmail();
                // When the listener supplies a sender address, only the key's user IDs for that
                // address are listed; otherwise all user IDs are listed.
                if (msgView != null) {
                    userIDs = pgpSignatureValidationResult.signerKey.getUserIDsForEMail(msgView);
                } else {
                    userIDs = pgpSignatureValidationResult.signerKey.getUserIDsAsString();
                }
                // Joins the user IDs with newlines, leaving no newline after the last one.
                for (int i = 0; i < userIDs.size(); i++) {
                    lVSignerName.append(userIDs.get(i));
                    if (i + 1 < userIDs.size()) { // "\n" after every entry but the last one
                        lVSignerName.append("\n");
                    }
                }
                // Key details show the hex key ID and the hex fingerprint, formatted by the key
                // object with the given grouping arguments.
                lVCertDetails.setText(saveGetString(R.string.signature_info_pgpkey_details,
                        pgpSignatureValidationResult.signerKey.getHexKeyId(),
                        pgpSignatureValidationResult.signerKey.getHexFingerprint(4, " ")));
            }
        } else {
            // Reached when the result for this type is missing. The certificate button is hidden,
            // so onClick never reads the null result.
            lVDetails.setText(R.string.signature_info_no_data);
            viewCertificate.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only an activity implementing the interface becomes the listener. Otherwise, a listener
        // passed earlier through setSignatureInfoListener is kept.
        if (activity instanceof SignatureInfoListener) {
            mListener = (SignatureInfoListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Also clears a listener set through the setter, so after detach the key search button
        // does nothing.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // -1 matches no case, so a null view is ignored.
        int buttonId = -1;

        if (v != null) {
            buttonId = v.getId();
        }
        switch (buttonId) {
            case R.id.signature_info_certificate_view_btn:
                // Uses the result stored by onCreateView. The button stays visible only when a
                // signer certificate or key was found.
                if (this.type == TYPE_SMIME) {
                    CertificateViewer.openCert(getActivity(), smimeSignatureValidationResult.signerCertificate, smimeSignatureValidationResult.signerIntermediates);
                } else {
                    try {
                        PGPViewer.openPGPViewer(getActivity(), pgpSignatureValidationResult.signerKey.getEncoded());
                    } catch (IOException e) {
                        // viewer is not opened if the key cannot be encoded
                    }
                }
                break;
            case R.id.signature_info_search_key_btn:
                if (mListener != null) {
                    // Searches the key servers for the sender address that the listener supplies.
                    KeyServerView.searchKeyServer(getActivity(), mListener.getFromEmail());
                }
                break;
        }

    }

    /**
     * Supplies the data shown by the fragment. S/MIME uses the signature and signer certificate
     * results, PGP uses the PGP result, and getFromEmail drives user ID filtering and the key
     * search.
     */
    public interface SignatureInfoListener {
        ValidationResult.SignatureValidationResult getSMIMESignatureValidationResult();

        ValidationResult.PGPSignatureValidationResult getPGPSignatureValidationResult();

        ValidationResult.CertificateValidationResult getSignerCertificateValidationResult();

        String getFromEmail();
    }

    public SignatureInfoListener getSignatureInfoListener() {
        return mListener;
    }

    /**
     * Lets a caller supply results when the host activity does not implement the interface. It
     * must be set before the view is created to take effect, and onDetach clears it.
     */
    public void setSignatureInfoListener(SignatureInfoListener listener) {
        this.mListener = listener;
    }

}
