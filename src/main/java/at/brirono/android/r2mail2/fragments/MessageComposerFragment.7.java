package at.brirono.android.r2mail2.fragments;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.crypto.FullX509Certificate;
import at.brirono.android.r2mail2.crypto.PGPProcessor;
import at.brirono.android.r2mail2.crypto.SMimeProcessor;
import at.brirono.android.r2mail2.service.KeyCacheService;
import at.brirono.android.r2mail2.ui.AttachmentAdapter;
import at.brirono.android.r2mail2sdcard.EncryptionDecryptionException;
import at.brirono.android.r2mail2sdcard.PackageNotInstalledException;
import at.brirono.android.r2mail2sdcard.R2Mail2SDCardHandler;
import at.brirono.javamailext.IDSaveMimeMessage;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import javax.mail.MessagingException;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.operator.OperatorCreationException;

public class MessageComposerFragment extends BasicFragment implements View.OnClickListener, Constants {

	private Spinner accountSpinner;
	private AttachmentAdapter attachmentAdapter;
	private CheckBox chkEnc;
	private CheckBox chkSign;
	private IDSaveMimeMessage mimeMessage;
	private IDSaveMimeMessage pgpMessage;
	private Spinner spnPGPStandard;
	private boolean useSKIinSMIME;
	private boolean strictCertChecking;
	private int signerID;
	private int pgpSignerID;
	private String signPassword;
	private String pgpSignPassword;
	private ArrayList<X509Certificate> encSMIMECerts;
	private ArrayList<PGPPublicKey> encPGPKeys;
	private boolean waitforPgpMime;
	private boolean skipMimeSignature;
	private boolean skipPGPSignature;
	private Context context;

	/**
	 * Runs S/MIME signing, then PGP/MIME signing, then S/MIME encryption, then PGP/MIME
	 * encryption, each replacing mimeMessage or pgpMessage with its result. Returns false when
	 * signing was handed off to the SD card app, so the caller must wait for that result and not
	 * send yet.
	 */
	private boolean signAndEncrypt()
			throws KeyStoreException,
			NoSuchAlgorithmException,
			CertificateException,
			OperatorCreationException,
			UnrecoverableKeyException,
			MessagingException,
			CMSException, SMIMEException, IOException, PGPException, PackageNotInstalledException, EncryptionDecryptionException {
		boolean encryptionSuccessful = true;
		// No S/MIME signing when no signer is chosen or no password is set. A signer with a null
		// password is an error, not a silent skip.
		if (signerID == -1 || signPassword == null) {
			if (signerID != -1 && signPassword == null)
				throw new IOException(getString(R.string.messagecomposer_error_password_null));
		} else {
			String keyStorePath = certDb.getKeyStorePath(signerID);
			String keyAlias = certDb.getKeyAlias(signerID);
			if (keyAlias == null)
				throw new KeyStoreException("Could not find alias for signer id " + signerID);
			//R2Mail2 SDCard private key signing.
			// Check if keyStorePath is R2Mail2 SDCard ("SD Card").
			if (keyStorePath.equals("SD Card")) {
				// With attachments the message is first written to a temp file and only the file
				// name is passed on. Without attachments the message object is passed directly.
				if (!attachmentAdapter.isEmpty()) {
					// Only one message is handed off per call. The S/MIME message takes priority,
					// and the PGP message is signed only when the S/MIME one is skipped or absent.
					if (!skipMimeSignature && mimeMessage != null) {
						String tempMimeFileName = Util.msgToFile(mimeMessage, R2Mail2.TEMP_DIR, null);
						if (tempMimeFileName == null) {
							throw new IOException(getString(R.string.messagecomposer_error_writing_temp_msg));
						}
						R2Mail2SDCardHandler.sign(
								getActivity(),
								18,
								signPassword,
								keyAlias,
								tempMimeFileName,
								R2Mail2.DIGEST
						);
						// Tells the caller whether the returned signature belongs to the S/MIME
						// message (false) or the PGP message (true).
						waitforPgpMime = false;
						// Marks the send as pending. It is returned at the check after the signing
						// branches, so PGP signing and both encryption steps are skipped.
						encryptionSuccessful = false;
					} else if (!skipPGPSignature && pgpMessage != null && R2Mail2.MIX_SMIME_PGP) {
						String tempPgpFileName = Util.msgToFile(pgpMessage, R2Mail2.TEMP_DIR, null);
						if (tempPgpFileName == null) {
							throw new IOException(getString(R.string.messagecomposer_error_writing_temp_msg));
						}
						// Unlike the S/MIME branch above, this passes pgpMessage itself rather
						// than tempPgpFileName.
						R2Mail2SDCardHandler.sign(
								getActivity(),
								18,
								signPassword,
								keyAlias,
								pgpMessage,
								R2Mail2.DIGEST
						);
						waitforPgpMime = true;
						encryptionSuccessful = false;
					}
				}
				// No attachments.
				else {
					if (!skipMimeSignature && mimeMessage != null) {
						R2Mail2SDCardHandler.sign(
								getActivity(),
								18,
								signPassword,
								keyAlias,
								mimeMessage,
								R2Mail2.DIGEST
						);
						waitforPgpMime = false;
						encryptionSuccessful = false;
					} else if (!skipPGPSignature && pgpMessage != null && R2Mail2.MIX_SMIME_PGP) {
						R2Mail2SDCardHandler.sign(
								getActivity(),
								18,
								signPassword,
								keyAlias,
								pgpMessage,
								R2Mail2.DIGEST
						);
						waitforPgpMime = true;
						encryptionSuccessful = false;
					}
				}
			} else {
				PrivateKey signPrivKey = certDb.getPrivateKey(context, keyAlias, signPassword);
				FullX509Certificate signCert = certDb.getCert(signerID);
				ArrayList<X509Certificate> certChain = new ArrayList<X509Certificate>();
				// Self-signed certificates (roots) are left out of the chain added to the
				// signature. Null entries are dropped.
				for (FullX509Certificate cert : certDb.getChain(signCert, false, true)) {
					if (cert != null && !cert.isSelfSigned()) certChain.add(cert.getCertificate());
				}
				if (signPrivKey == null || signCert == null)
					throw new IOException(getString(R.string.messagecomposer_error_get_key_to_sign));
				if (mimeMessage != null)
					mimeMessage = SMimeProcessor.sign(mimeMessage, signPrivKey, signCert, certChain, R2Mail2.FORCE_BASE64_ENCODING);
				if (pgpMessage != null && R2Mail2.MIX_SMIME_PGP)
					pgpMessage = SMimeProcessor.sign(pgpMessage, signPrivKey, signCert, certChain, R2Mail2.FORCE_BASE64_ENCODING);
			}
			// Only reached as false when an SD card signing request was started. Local signing
			// never changes the flag.
			if (!encryptionSuccessful) {
				return encryptionSuccessful;
			}
		}
		// PGP signing needs both a signer and a password. Without them the method falls through to
		// encryption.
		if (pgpSignerID == -1 || pgpSignPassword == null) {
			//no pgp signing
		} else {
			PGPSecretKey secretKey = certDb.getPGPSecretKey(pgpSignerID);
			PGPPrivateKey signKey = null;
			if (secretKey == null) throw new PGPException("Error getting secret key from database");
			try {
				signKey = secretKey.extractPrivateKey(
						new JcePBESecretKeyDecryptorBuilder().setProvider(new BouncyCastleProvider()).build(pgpSignPassword.toCharArray())
				);
			} catch (PGPException e) {
				// we take this as wrong passphrase
				handler.showError(getString(R.string.wrong_password));
				// Clears the stored and cached passphrase so the user is asked again. Errors while
				// clearing are ignored, so the wrong-password exception below is still thrown.
				try {
					certDb.setPGPKeyPass(pgpSignerID, null);
					KeyCacheService.removeCachedKeyPass(pgpSignerID);
				} catch (Exception e1) {
				}
				throw new UnrecoverableKeyException(getString(R.string.messagecomposer_error_signing_or_encrypting_wrong_pass));
			}
			if (signKey == null)
				throw new PGPException("Error getting secret key from database");
			if (attachmentAdapter.isEmpty()) { //no attachments
				// PGP/MIME is applied only when spinner position 1 is selected. The S/MIME message
				// is touched only when mixing S/MIME and PGP is enabled.
				if (mimeMessage != null && R2Mail2.MIX_SMIME_PGP && spnPGPStandard.getSelectedItemPosition() == 1)
					mimeMessage = PGPProcessor.signMime(mimeMessage, signKey, secretKey.getPublicKey(), R2Mail2.PROTECTED_HEADERS_ENABLED, !chkEnc.isChecked());
				if (pgpMessage != null && spnPGPStandard.getSelectedItemPosition() == 1)
					pgpMessage = PGPProcessor.signMime(pgpMessage, signKey, secretKey.getPublicKey(), R2Mail2.PROTECTED_HEADERS_ENABLED, !chkEnc.isChecked());
			} else {
				// With attachments the file-backed variants are used instead of in-memory
				// processing.
				if (mimeMessage != null && R2Mail2.MIX_SMIME_PGP && spnPGPStandard.getSelectedItemPosition() == 1)
					mimeMessage = PGPProcessor.signMimeToFile(mimeMessage, signKey, secretKey.getPublicKey(), R2Mail2.PROTECTED_HEADERS_ENABLED, !chkEnc.isChecked());
				if (pgpMessage != null && spnPGPStandard.getSelectedItemPosition() == 1)
					pgpMessage = PGPProcessor.signMimeToFile(pgpMessage, signKey, secretKey.getPublicKey(), R2Mail2.PROTECTED_HEADERS_ENABLED, !chkEnc.isChecked());
			}
		}
		// S/MIME encryption runs only when at least one recipient certificate was found. The
		// sender's own certificates are added so the sent copy can be read.
		if (chkEnc.isChecked() && !encSMIMECerts.isEmpty()) {//encrypt smime
			// addAll changes the field itself. Calling this method again would add the sender's
			// certificates a second time.
			encSMIMECerts.addAll(
					certDb.getEncCertFromEmail(((Account) accountSpinner.getSelectedItem()).getAccountEmail()) //add sender's key too
			);
			if (attachmentAdapter.isEmpty()) {
				log.d("smime encrypting messages in memory");
				if (mimeMessage != null)
					mimeMessage = SMimeProcessor.encrypt(mimeMessage, encSMIMECerts, useSKIinSMIME, R2Mail2.FORCE_BASE64_ENCODING);
				// The PGP message is S/MIME encrypted only when no PGP keys exist for the
				// recipients. This keeps it from being encrypted by both schemes.
				if (pgpMessage != null && encPGPKeys.isEmpty() && R2Mail2.MIX_SMIME_PGP) //no mixing pgp keys
					pgpMessage = SMimeProcessor.encrypt(pgpMessage, encSMIMECerts, useSKIinSMIME, R2Mail2.FORCE_BASE64_ENCODING);
			} else {
				log.d("smime encrypting messages in file");
				if (mimeMessage != null)
					mimeMessage = SMimeProcessor.encryptToFile(mimeMessage, encSMIMECerts, useSKIinSMIME);
				if (pgpMessage != null && encPGPKeys.isEmpty() && R2Mail2.MIX_SMIME_PGP) //no mixing pgp keys
					pgpMessage = SMimeProcessor.encryptToFile(pgpMessage, encSMIMECerts, useSKIinSMIME);
			}
		}
		// Runs after S/MIME encryption. When both certificates and keys exist, mimeMessage can be
		// wrapped by both when mixing is enabled.
		if (chkEnc.isChecked() && !encPGPKeys.isEmpty()) {//encrypt pgp
			// The sender's PGP keys are appended so they can decrypt their own copy.
			// strictCertChecking is passed on to the lookup.
			encPGPKeys.addAll(certDb.getPGPPublicKeyForEmail(((Account) accountSpinner.getSelectedItem()).getAccountEmail(), strictCertChecking)); //add sender's key too.
			if (attachmentAdapter.isEmpty()) {
				log.d("pgp mime encrypting messages in memory");
				if (mimeMessage != null && R2Mail2.MIX_SMIME_PGP &&
						spnPGPStandard.getSelectedItemPosition() == 1)//use pgp/mime
					mimeMessage = PGPProcessor.encryptMime(mimeMessage, encPGPKeys.toArray(new PGPPublicKey[0]), R2Mail2.PROTECTED_HEADERS_ENABLED, !chkSign.isChecked());
				if (pgpMessage != null && spnPGPStandard.getSelectedItemPosition() == 1)//use pgp/mime
					pgpMessage = PGPProcessor.encryptMime(pgpMessage, encPGPKeys.toArray(new PGPPublicKey[0]), R2Mail2.PROTECTED_HEADERS_ENABLED, !chkSign.isChecked());
			} else {
				log.d("pgp mime encrypting messages in file");
				if (mimeMessage != null && R2Mail2.MIX_SMIME_PGP &&
						spnPGPStandard.getSelectedItemPosition() == 1)//use pgp/mime
					mimeMessage = PGPProcessor.encryptMimeToFile(mimeMessage, encPGPKeys.toArray(new PGPPublicKey[0]), R2Mail2.PROTECTED_HEADERS_ENABLED, !chkSign.isChecked());
				if (pgpMessage != null && spnPGPStandard.getSelectedItemPosition() == 1)//use pgp/mime
					pgpMessage = PGPProcessor.encryptMimeToFile(pgpMessage, encPGPKeys.toArray(new PGPPublicKey[0]), R2Mail2.PROTECTED_HEADERS_ENABLED, !chkSign.isChecked());
			}
		}
		return encryptionSuccessful;
	}

}
