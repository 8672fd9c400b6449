/*
 * Opens an S/MIME or CMS message passed by URI in the launching intent, decrypts or verifies it,
 * and shows its headers, body and attachments. onCreate picks a path from the intent action. A
 * full MIME message goes straight to parseMimeBodyPart. A signed p7m is verified and then parsed.
 * An encrypted p7m is matched against the certificate database, its recipient and key alias are
 * kept in fields, and a password is requested; the result comes back through onActivityResult into
 * decrypt, which then parses. parseMimeBodyPart writes the header views, the body and the
 * attachments map, then calls draw. draw and the options menu read those views to decide what to
 * show and what to prefill in replies.
 */
package at.brirono.android.r2mail2.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.crypto.FullX509Certificate;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.crypto.SMIMEInspector;
import at.brirono.android.r2mail2.provider.X509Database;
import at.brirono.android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;

import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

import static at.brirono.android.r2mail2sdcard.Constants.APP_DIR;

/**
 * Activity to display (decrypt) smime stuff like signed or encrypted messages
 */
public class SMimeViewer extends BasicActivity implements Constants {

	/**
	 * Shared logger used by the instance methods and by the static helpers below.
	 */
	private static final FileLogger log = FileLogger.getInstance();
	private TextView mailText;
	private LinearLayout attachmentLayout;
	private TextView attachmentText;

	private TextView tvFrom;
	private TextView tvFromText;
	private TextView tvTo;
	private TextView tvToText;
	private TextView tvCc;
	private TextView tvCcText;
	private TextView tvSubject;
	private TextView tvSubjectText;
	private TextView tvDate;
	private TextView tvDateText;
	private TextView tvSigned;
	private TextView tvSignedText;
	private Button btnExpandHeaders;
	/**
	 * PEM-style text of the signer certificate, set by setSignerCert; the import dialog and the
	 * "View Certificate" click both pass it on as the EXTRA_CERTIFICATE extra.
	 */
	private String signerCert;
	/**
	 * Filled by onActivityResult from the password dialog just before decrypt runs; stays null if
	 * the dialog is cancelled.
	 */
	private String password = null;
	/**
	 * Read by draw to choose between the collapsed view (From and Subject) and the full header
	 * view; the expander button flips it.
	 */
	private boolean isExpandHeaders = false;

	/**
	 * Attachment parts keyed by file name, rebuilt by getAttachments; draw makes one button per
	 * key, so parts with the same name keep only the last one.
	 */
	private HashMap<String, Part> attachments = new HashMap<String, Part>();

	/**
	 * Recipient infos of the enveloped data; together with recipient and alias they carry state
	 * from onCreate over to decrypt, across the password dialog round trip.
	 */
	private RecipientInformationStore recipients;
	/**
	 * The entry whose key a stored certificate matches; decrypt does nothing useful while this is
	 * null.
	 */
	private RecipientInformation recipient = null;
	/**
	 * Key alias from the matching certificate row; decrypt uses it to load the private key.
	 */
	private String alias = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById lookups below, or they return null.
		setContentView(R.layout.smime_viewer);

		// initialize Bouncycastle
		Security.addProvider(new BouncyCastleProvider());

		// referencing gui elements
		mailText = (TextView) findViewById(R.id.bodySMIMEViewer);
		btnExpandHeaders = (Button)findViewById(R.id.smimeViewerBtnExpandHeader);
		tvFrom = (TextView) findViewById(R.id.smimeViewerTVfrom);
		tvFromText = (TextView) findViewById(R.id.smimeViewerTVfromText);
		tvSubject = (TextView) findViewById(R.id.smimeViewerTVsubject);
		tvSubjectText = (TextView) findViewById(R.id.smimeViewerTVsubjectText);
		tvTo = (TextView) findViewById(R.id.smimeViewerTVto);
		tvToText = (TextView) findViewById(R.id.smimeViewerTVtoText);
		tvCc = (TextView) findViewById(R.id.smimeViewerTVcc);
		tvCcText = (TextView) findViewById(R.id.smimeViewerTVccText);
		tvDate = (TextView) findViewById(R.id.smimeViewerTVdate);
		tvDateText = (TextView) findViewById(R.id.smimeViewerTVdateText);
		tvSigned = (TextView) findViewById(R.id.smimeViewerTVsigned);
		tvSignedText = (TextView) findViewById(R.id.smimeViewerTVsignedText);
		attachmentLayout = (LinearLayout) findViewById(R.id.smimeViewerattachmentLinearLayout);
		attachmentText = (TextView) findViewById(R.id.smimeViewerattachmentText);

		// Tapping the footer image opens a web page in the browser.
		ImageView footer = (ImageView) findViewById(R.id.footer);

		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://vendor.example/tools"));
				startActivity(myIntent);
			}
		});

		btnExpandHeaders.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flip the header mode and redraw at once; draw reads only the views and this
				// flag, so no reparsing is needed.
				isExpandHeaders = !isExpandHeaders;
				draw();
			}
		});
		
		// read data from intent -> intent.data must be populated
		Intent intent = getIntent();
		// The message arrives only through the intent data URI; both branches below need it.
		Uri uri = intent.getData();
		ContentResolver cr = getContentResolver();

		// handling the intent
		if (uri != null && "at.brirono.android.x509tools.VIEW".equalsIgnoreCase(intent.getAction())) {
			// Custom view action: the stream is a complete MIME message, not a bare CMS blob.
			try {
				
				InputStream is = cr.openInputStream(uri);
				Session session = Session.getDefaultInstance(System.getProperties(), null);
				MimeMessage msg = new MimeMessage(session, is);
				// The content and content type are copied into a fresh body part so
				// parseMimeBodyPart handles it like a decrypted part, while the outer message's
				// headers are passed in separately.
				MimeBodyPart msgToDisplay = new MimeBodyPart();
				msgToDisplay.setContent(msg.getContent(), msg.getContentType());
				// This path opens with all headers shown; draw still hides everything if no From
				// header was found.
				isExpandHeaders = true;
				parseMimeBodyPart(msgToDisplay, msg.getAllHeaders());
			} catch (FileNotFoundException e) {
				log.e("Error submitted FileNotFound: "+e.getMessage());
				new CustomDialog(this, "Error submitted FileNotFound!");
				e.printStackTrace();
			} catch (MessagingException e) {
				log.e("Error parsing submitted MimeMessage: "+e.getMessage());
				new CustomDialog(this, "Error parsing submitted EMail - unable to process!");
				e.printStackTrace();
			} catch (IOException e) {
				log.e("Error parsing submitted MimeMessage: "+e.getMessage());
				new CustomDialog(this, "Error parsing submitted EMail - no content found!");
				e.printStackTrace();
			}
		} else if (uri != null && intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW)) {
			// Generic view action: the stream is treated as a raw p7m CMS structure.
			try {
				InputStream is = cr.openInputStream(uri);
				// Sniffing the type reads from the stream, so it is closed and reopened to parse
				// the CMS data from the start.
				SMIMEInspector.CMSContentType cmsType = SMIMEInspector.getContentType(is);
				is.close();
				is = cr.openInputStream(uri);
				// Both plain enveloped and signed-then-enveloped data go through decryption first.
				if (cmsType == SMIMEInspector.CMSContentType.ENVELOPEDDATA || cmsType == SMIMEInspector.CMSContentType.SIGNEDANDENVELOPEDDATA) {
					CMSEnvelopedData ev = new CMSEnvelopedData(is);
					recipients = ev.getRecipientInfos();
					// Rows give column 0 as the certificate subject, 1 as the key alias and 2 as
					// the certificate blob, as read below.
					Cursor c = R2Mail2.getCertDb(this).getRecipientInfoCursor();
					
					// Stops at the first certificate that matches a recipient, which leaves the
					// cursor on that row so the subject and alias read after the loop belong to
					// it.
					while (recipient == null && c.moveToNext()) {
						X509Certificate cert = new FullX509Certificate(c.getBlob(2)).getCertificate();
						// First tries the issuer-and-serial identifier built from the certificate.
						recipient = recipients.get(new JceKeyTransRecipientId(cert));
						if (recipient == null) {
							// Fallback for recipients identified by subject key identifier;
							// certificates without that extension are skipped.
							byte[] skiDerValue = cert.getExtensionValue(X509Extension.subjectKeyIdentifier.getId());
							if (skiDerValue != null) {
								// The extension value is DER wrapped in an OCTET STRING;
								// parseExtensionValue unwraps it so SubjectKeyIdentifier can
								// return the raw key id bytes.
								byte[] skiBytes = SubjectKeyIdentifier.getInstance(JcaX509ExtensionUtils.parseExtensionValue(skiDerValue)).getKeyIdentifier();
								RecipientId recId = new KeyTransRecipientId(skiBytes);	
								recipient = recipients.get(recId);	
							}
						}
					}
					

					if (recipient != null) {
						String certSubject = c.getString(0);
						// Puts each RDN on its own line for the prompt, e.g. "CN=Ann,O=Org"
						// becomes "CN=Ann" and "O=Org" on two lines.
						certSubject = certSubject.replace(",", "\n");
						alias = c.getString(1);

						Intent pwdIntent = new Intent(this, PasswordDialog.class);
						pwdIntent.putExtra("pwdText", "Please enter your password for the key with subject: \n" + certSubject + "\n");
						// Request code 4 must match the case in onActivityResult, which picks up
						// the password and continues with decrypt.
						pwdIntent.putExtra("reqCode", 4);
						startActivityForResult(pwdIntent, 4);
					} else {
						new CustomDialog(this, "Sorry no key found to decrypt message!");
					}
					// startActivityForResult only queues the dialog, so the cursor and database
					// can be closed now; everything decrypt needs is already in the fields.
					c.close();
					R2Mail2.closeCertDb(this);
				} else if (cmsType == SMIMEInspector.CMSContentType.SIGNEDDATA) {
					// Signed p7m: the encapsulated content is written out as bytes and reparsed as
					// a MIME part, so its own headers feed the header views.
					CMSSignedData s = new CMSSignedData(is);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					s.getSignedContent().write(bos);
					MimeBodyPart res = SMIMEUtil.toMimeBodyPart(bos.toByteArray());
					bos.close();
					// The signer row is filled only when every signature verifies; the content is
					// shown either way.
					if (signaturesValid(s))
						setSignerCert(s.getCertificates().getMatches(null));
					parseMimeBodyPart(res, res.getAllHeaders());
				} else
					new CustomDialog(this, "This p7m is not encrypted or signed!");
			} catch (FileNotFoundException e) {
				// Each failure is logged and reported in a dialog; the activity stays open with
				// empty views.
				log.e("R2Mail2", "Error reading enveloped data!" + e, e
						.getStackTrace());
				new CustomDialog(this,"Cannot read file provided by calling app: " + e.getMessage());
			} catch (CMSException e) {
				log.e("R2Mail2", "Error reading enveloped data!" + e, e
						.getStackTrace());
				new CustomDialog(this,"Error reading enveloped data: " + e.getMessage());
			} catch (IllegalArgumentException e) {
				log.e("R2Mail2", "Error reading enveloped data!" + e, e
						.getStackTrace());
				new CustomDialog(this,"Error reading enveloped data: " + e.getMessage());
			} catch (Exception e) {
				log.e("R2Mail2", "Error reading enveloped data!" + e, e.getStackTrace());
				new CustomDialog(this,"Error reading enveloped data: " + e.getMessage());	
			}
		} else {
			// Also reached when the URI is set but the action is neither of the two handled ones.
			log.e("Error passed URI is NULL!");
			new CustomDialog(this, "Error URI is NULL - no data passed to SMimeViewer!");
		}
	}
	
	/**
	 * Only request code 4, the password prompt, is handled; a cancel or a missing result intent
	 * leaves password null and skips decryption.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// a cancelled dialog may return no intent
		Bundle extras = intent != null ? intent.getExtras() : null;

		switch (requestCode) {
		case 4:
			if (extras != null && resultCode == RESULT_OK) {
				// The password comes back under the "wortpass" extra key.
				password = extras.getString("wortpass");
				decrypt();
			}
			break;
		}
	}

	/**
	 * Second half of the encrypted path: loads the private key by the alias and password chosen in
	 * onCreate, lets the recipient info unwrap the content key and decrypt the content, and parses
	 * the resulting MIME bytes.
	 */
	private void decrypt() {
		
		try {
			// Stays null when onCreate found no matching key, which leads to the "No Key Found"
			// dialog below.
			byte[] decryptedContent = (byte[])null;
			if (recipient != null && alias != null) {
				PrivateKey pk = certDb.getPrivateKey(this, alias, password);
				// Throws CMSException if the key does not fit or the content cannot be decrypted.
				decryptedContent = recipient.getContent(new JceKeyTransEnvelopedRecipient(pk));
			}	
			if (decryptedContent == null) {
				new CustomDialog(this, "Error decrypting Data - No Key Found");
			} else {
				MimeBodyPart res = SMIMEUtil.toMimeBodyPart(decryptedContent);
				parseMimeBodyPart(res, res.getAllHeaders());
			}
			
		} catch (CMSException e) {
			log.e("R2Mail2", "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this,"Error decrypting Message:\n" + e.getMessage());
		} catch (KeyStoreException e) {
			log.e("R2Mail2", "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this,"Error decrypting Message:\n" + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			log.e("R2Mail2", "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this,"Error decrypting Message:\n" + e.getMessage());
		} catch (UnrecoverableKeyException e) {
			// A wrong password surfaces as UnrecoverableKeyException when the key is loaded, so it
			// gets its own message.
			log.e("R2Mail2", "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this,"Error decrypting Message: Wrong Password");
		} catch (Exception e) {
			log.e("R2Mail2", "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this,"Error decrypting Message:\n" + e.getMessage());
		} 

	}
	
	/**
	 * Parsing a MimeBodyPart
	 * @param res - Part too parse
	 * @param headers - headers to set in tvFromText, tvToText, tvCcText, tvDateText, tvSubjectText
	 */
	private void parseMimeBodyPart(MimeBodyPart res, Enumeration headers) {
		try {
			log.d("HEADERS:\n=============");
			// Each recognised header is matched by name, ignoring case, and written to its view;
			// if a header repeats, the last value stays.
			while (headers.hasMoreElements()) {
				Header h = (Header) headers.nextElement();
				log.d(h.getName() + ": " + h.getValue());			
				if (h.getName().equalsIgnoreCase("from")) {
					InternetAddress add = new InternetAddress(h.getValue());
					tvFromText.setText(add.getAddress());
				}
				if (h.getName().equalsIgnoreCase("to")) {
					InternetAddress[] adds = InternetAddress.parse(h.getValue());
					// Each address is prefixed with ", " and substring(2) drops the first
					// separator: "a@x" and "b@y" give ", a@x, b@y", which becomes "a@x, b@y"; an
					// empty address list makes substring(2) throw, and the final catch turns that
					// into an error dialog.
					String to = "";
					for (InternetAddress add : adds) {
						to += ", " + add.getAddress();
					}
					tvToText.setText(to.substring(2));
				}

				if (h.getName().equalsIgnoreCase("cc")) {
					InternetAddress[] adds = InternetAddress.parse(h.getValue());
					String cc = "";
					for (InternetAddress add : adds) {
						cc += ", " + add.getAddress();
					}
					tvCcText.setText(cc.substring(2));
				}
				if (h.getName().equalsIgnoreCase("date")) {
					try {
						// Expects the usual mail date form, e.g. "Tue, 3 Jun 2014 10:15:00 +0200";
						// if parsing fails the raw header value is shown instead.
						java.text.DateFormat df = new java.text.SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
						java.util.Date date = df.parse(h.getValue());
						if (date != null)
							tvDateText.setText(date.toLocaleString());
					} catch (Exception ee) {
						log.e("R2Mail2", "Error Parsing Date: " + ee, ee
								.getStackTrace());
						tvDateText.setText(h.getValue());
					}
				}
				if (h.getName().equalsIgnoreCase("subject")) {
					tvSubjectText.setText(h.getValue());
				}
			}
			log.d("=============");

			String textType;
			Object cont;
			
			// Signed parts are unwrapped: multipart/signed carries the content and a detached
			// signature, while the pkcs7-mime types carry the content inside the CMS structure.
			if (res.isMimeType("multipart/signed") || res.isMimeType("application/pkcs7-mime") || res.isMimeType("application/x-pkcs7-mime")) {
				SMIMESigned s; 
				if (res.isMimeType("multipart/signed"))
					s = new SMIMESigned((MimeMultipart) res.getContent());
				else
					s = new SMIMESigned(res);
				MimeBodyPart content = s.getContent();
				// SMIMESigned is a CMSSignedData, so the same check applies; the inner content is
				// displayed whether or not it passes.
				if (signaturesValid(s))
					setSignerCert(s.getCertificates().getMatches(null));
				textType = content.getContentType();
				cont = content.getContent();
			} else { 
				textType = res.getContentType();
				cont = res.getContent();
			}

			// For multipart content, HTML is preferred over plain text, and attachments are
			// gathered from this top-level multipart only.
			if (cont instanceof Multipart) {
				HashMap<String, String> displayableContent = parsemulti((Multipart) cont);
				if (displayableContent.containsKey("text/html")) {
					Spanned marked_up = Html.fromHtml(displayableContent.get("text/html"));
					mailText.setText(marked_up);
				} else 
					mailText.setText(displayableContent.get("text/plain"));
				attachments = getAttachments((Multipart) cont);
			} else if (cont instanceof String) {
				if (textType.contains("text/html")) {
					Spanned marked_up = Html.fromHtml((String) cont);
					mailText.setText(marked_up);
				} else
					mailText.setText((String) cont);
			} else
				mailText.setText("No content to display. Contenttype: "+cont.toString());

		} catch (FileNotFoundException e) {
			log.e("R2Mail2", "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this, "Error decrypting Message:\n" + e.getMessage());
		} catch (IOException e) {
			log.e("R2Mail2", "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this, "Error decrypting Message:\n" + e.getMessage());
		} catch (CMSException e) {
			log.e("R2Mail2", "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this, "Error decrypting Message:\n" + e.getMessage());
		} catch (KeyStoreException e) {
			log.e("R2Mail2", "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this, "Error decrypting Message:\n" + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			log.e("R2Mail2", "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this, "Error decrypting Message:\n" + e.getMessage());
		} catch (CertificateException e) {
			log.e("R2Mail2", "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this, "Error decrypting Message:\n" + e.getMessage());
		} catch (UnrecoverableKeyException e) {
			log.e("R2Mail2", "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this, "Error decrypting Message: Wrong Password");
		} catch (Exception e) {
			log.e("R2Mail2", "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this, "Error decrypting Message:\n" + e.getMessage());
		}

		// Runs after errors too, so the header layout matches whatever was filled in before the
		// failure.
		draw();
	}

	/** true if the message has a signer and every signer's signature checks out with its included certificate */
	private static boolean signaturesValid(CMSSignedData s) {
		try {
			// A structure with no signers counts as not signed.
			if (s.getSignerInfos().size() == 0)
				return false;
			for (SignerInformation signer : s.getSignerInfos().getSigners()) {
				// The first certificate in the message that matches the signer id is used; with no
				// such certificate the message counts as unverified.
				Collection matches = s.getCertificates().getMatches(signer.getSID());
				if (matches.isEmpty() || !signer.verify(new JcaSimpleSignerInfoVerifierBuilder()
						.setProvider(new BouncyCastleProvider()).build((X509CertificateHolder) matches.iterator().next())))
					return false;
			}
			return true;
		} catch (Exception e) {
			log.e("R2Mail2", "Signature check failed: " + e, e.getStackTrace());
			return false;
		}
	}

	/**
	 * Walks every certificate shipped in the signed message. Each non-CA certificate sets the
	 * signer label, replaces signerCert and, if it is not yet in the store, offers to import it,
	 * so with several end-entity certificates the last one wins.
	 */
	private void setSignerCert(Collection<X509CertificateHolder> certs)  throws CertificateException {
		log.d("Signed Message - found following certificates:");
		JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider());
		for (X509CertificateHolder cer : certs) {
			final FullX509Certificate cert = new FullX509Certificate(certConverter.getCertificate(cer));
			// CA certificates in the bundle are only logged, never offered as the signer.
			if (!cert.isCA()) {
				tvSignedText.setText("View Certificate");
				tvSignedText.setTextColor(R2_COLOR);
				signerCert = "-----BEGIN CERTIFICATE-----\n" + Base64.encodeBase64String(cert.getEncoded()) + "-----END CERTIFICATE-----\n";
				
				// The database is opened and closed once for each non-CA certificate.
				X509Database db = R2Mail2.getCertDb(this);

				if (!db.isCertInStore(cert.getCertificate())) {
					new CustomDialog(SMimeViewer.this, "Do you want to import the signer certificate?", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Validity is checked when the user confirms; an expired certificate
							// is refused with a message instead of opening the store.
							if (cert != null && cert.isValid()) {
								Intent intent = new Intent(SMimeViewer.this, CertificateStore.class);
								intent.putExtra("EXTRA_CERTIFICATE", signerCert);
								// Tells the certificate store screen to finish after a successful
								// import.
								intent.putExtra("finishAfterSucess", true);
								startActivity(intent);
							} else if (cert != null)
								new CustomDialog(SMimeViewer.this, "Certificate is outdated and not imported!");
							else 
								new CustomDialog(SMimeViewer.this, "Error: Certificate to import is NULL!");
						}
					}, null);
				}

				R2Mail2.closeCertDb(this);
			}
			log.d(cer.getSubject().toString());
		}
			
	}

	/**
	 * Derives the header layout only from the current texts of the views and isExpandHeaders, so
	 * it can be called again at any time. A new LayoutParams is built on each call so the Signed
	 * row gets a single BELOW rule, anchored to whichever row is last visible.
	 */
	private void draw() {
		RelativeLayout.LayoutParams lpSigned = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		// An empty From means no headers were parsed; every header row, the Signed row included,
		// is hidden and tvFrom shows a notice.
		if (tvFromText.getText().length() == 0) {
			tvFrom.setText("Sorry no header information available!");
			btnExpandHeaders.setVisibility(View.GONE);
			tvFromText.setVisibility(View.GONE);
			tvSubject.setVisibility(View.GONE);
			tvSubjectText.setVisibility(View.GONE);
			tvTo.setVisibility(View.GONE);
			tvToText.setVisibility(View.GONE);
			tvCc.setVisibility(View.GONE);
			tvCcText.setVisibility(View.GONE);
			tvDate.setVisibility(View.GONE);
			tvDateText.setVisibility(View.GONE);
			tvSigned.setVisibility(View.GONE);
			tvSignedText.setVisibility(View.GONE);
			lpSigned.addRule(RelativeLayout.BELOW, tvFrom.getId());
		}
		// show less
		else if (!isExpandHeaders) {
			tvTo.setVisibility(View.GONE);
			tvToText.setVisibility(View.GONE);
			tvCc.setVisibility(View.GONE);
			tvCcText.setVisibility(View.GONE);
			tvDate.setVisibility(View.GONE);
			tvDateText.setVisibility(View.GONE);
			lpSigned.addRule(RelativeLayout.BELOW, tvSubjectText.getId());
			btnExpandHeaders.setBackgroundDrawable(getResources().getDrawable(R.drawable.expander_ic_minimized));
		} 
		else {
			tvTo.setVisibility(View.VISIBLE);
			tvToText.setVisibility(View.VISIBLE);

			// The Cc row appears only when Cc text exists; otherwise the Signed row goes under To.
			if (tvCcText.getText().length() > 0) {
				tvCc.setVisibility(View.VISIBLE);
				tvCcText.setVisibility(View.VISIBLE);
				lpSigned.addRule(RelativeLayout.BELOW, tvCcText.getId());
			} else {
				tvCc.setVisibility(View.GONE);
				tvCcText.setVisibility(View.GONE);
				lpSigned.addRule(RelativeLayout.BELOW, tvToText.getId());
			}
			tvDate.setVisibility(View.VISIBLE);
			tvDateText.setVisibility(View.VISIBLE);
			btnExpandHeaders.setBackgroundDrawable(getResources().getDrawable(R.drawable.expander_ic_maximized));
		}
		tvSigned.setLayoutParams(lpSigned);
		
		// setSignerCert sets this text only for a verified signer, so the row stays hidden for
		// unsigned or failed messages.
		if (tvSignedText.getText().length() > 0) {
			tvSigned.setVisibility(View.VISIBLE);
			tvSignedText.setVisibility(View.VISIBLE);
			
			tvSignedText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent certView = new Intent(getBaseContext(), CertificateViewer.class);
					certView.putExtra("EXTRA_CERTIFICATE", signerCert);
					startActivity(certView);
				}
			});
		}

		// Buttons are rebuilt from scratch so redrawing, e.g. on a header toggle, does not
		// duplicate them.
		attachmentLayout.removeAllViews();
		for (String attachmentName : attachments.keySet()) {
			Button attBtn = new Button(this);
			attBtn.setText(attachmentName);
			attBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The button label is the attachment map key, so it finds the part again.
					final String fileName = ((Button) v).getText().toString();
					final CharSequence[] items = { "Open", "Save" };
					AlertDialog.Builder builder = new AlertDialog.Builder(SMimeViewer.this);
					builder.setTitle("Open / Save");
					builder.setItems(items,	new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int item) {
									if (((String) items[item]).equalsIgnoreCase("Open")) {
										Intent intent = new Intent(Intent.ACTION_VIEW);
										try {
											// Content-type parameters are cut off for the viewer
											// intent, e.g. "application/pdf; name=a.pdf" becomes
											// "application/pdf".
											String type = attachments.get(fileName).getContentType().split(";")[0];
											// The attachment is written to the temp directory
											// first so other apps can open it through a file URI.
											intent.setDataAndType(Uri.fromFile(saveAttachmentToTemp(attachments.get(fileName))), type);
											log.d("starting chooser for mime-type: " + type);
											startActivity(Intent.createChooser(intent, "Open "+fileName+ ":"));
										} catch (MessagingException e) {
											log.e("Error open attachment " + fileName + ": " + e, e.getStackTrace());
											new CustomDialog(SMimeViewer.this, "Error open attachment "	+ fileName + ": " + e.getMessage());
										} catch (IOException e) {
											log.e("Error saving attachment " + fileName + " to temp dir: " + e, e.getStackTrace());
											new CustomDialog(SMimeViewer.this, "Error saving attachment " + fileName + " to temp dir: " + e.getMessage());
										}
									} else {
										try {
											String savedFileName = saveAttachment(attachments.get(fileName)).getAbsolutePath();
											Toast toast = Toast.makeText(SMimeViewer.this, "Saved file to "+ savedFileName, Toast.LENGTH_LONG);
											toast.show();
										} catch (MessagingException e) {
											log.e("Error saving attachment " + fileName + ": " + e, e.getStackTrace());
											new CustomDialog(SMimeViewer.this, "Error saving attachment " + fileName + ": " + e.getMessage());
										} catch (IOException e) {
											log.e("Error saving attachment " + fileName + ": " + e, e.getStackTrace());
											new CustomDialog(SMimeViewer.this, "Error saving attachment " + fileName + ": " + e.getMessage());
										}
									}
								}
							});
					builder.create().show();
				}
			});
			attachmentLayout.addView(attBtn);
		}
		// With no attachments the section is hidden; nothing here makes it visible again.
		if (attachments.size() < 1) {
			// Attachments Strings
			attachmentText.setVisibility(View.GONE);
			attachmentLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Collects the text/plain and text/html bodies of a multipart. When it meets a nested
	 * multipart, it returns that part's result at once, dropping texts found before it and
	 * skipping later siblings: for mixed[alternative(plain, html), file] it returns the plain and
	 * html texts from the alternative part. Several parts of the same type keep only the last.
	 */
	private static HashMap<String, String> parsemulti(javax.mail.Multipart mPart) throws Exception {
		HashMap<String, String> returnValue = new HashMap<String, String>();
		for (int i = 0; i < mPart.getCount(); i++) {
			javax.mail.BodyPart bp = mPart.getBodyPart(i);
			if (bp.getContent() instanceof Multipart) {
				returnValue = parsemulti((Multipart) bp.getContent());
				return returnValue;
			}

			// Each non-multipart child is taken to be a MimeBodyPart.
			MimeBodyPart mbp = (MimeBodyPart) bp;
			if (mbp.isMimeType("text/plain"))
				returnValue.put("text/plain", mbp.getContent().toString());
			else if (mbp.isMimeType("text/html"))
				returnValue.put("text/html", mbp.getContent().toString());
		}
		// An empty result gets a placeholder plain text, so callers always have something to show.
		if (returnValue.size() == 0)
			returnValue.put("text/plain", "No 'text/plain' or 'text/html' part found!");
		return returnValue;
	}

	/**
	 * Picks the top-level parts whose disposition is exactly "attachment" or "inline"; nested
	 * parts are not searched. A part without a file name is named after its index, e.g. the third
	 * part becomes "attachment_2", and the name is set on the part so later getFileName calls
	 * return it.
	 */
	private static HashMap<String, Part> getAttachments(Multipart mPart) throws MessagingException, IOException {
		HashMap<String, Part> att = new HashMap<String, Part>();
		int n = mPart.getCount();
		for (int i = 0; i < n; i++) {
			BodyPart mbp = mPart.getBodyPart(i);
			String disposition = mbp.getDisposition();
			if (disposition != null && (disposition.equals(Part.ATTACHMENT) || disposition.equals(Part.INLINE))) {
				String fileName = mbp.getFileName();
				if (fileName == null) {
					fileName = "attachment_" + i;
					mbp.setFileName(fileName);
				}
				att.put(fileName, mbp);
				log.i("Found attachment of content-type: " + mbp.getContentType());
			}
		}
		return att;
	}
	
	/**
	 * Copies the part into the temp directory under its own name, overwriting any earlier file of
	 * that name; the copy loop stops when read returns -1 at the end of the stream.
	 */
	private File saveAttachmentToTemp(Part part) throws MessagingException,
	IOException {
		File dir = new File(R2Mail2.TEMP_DIR);
		if (!dir.exists())
			dir.mkdirs();

		File file = fileInDir(dir, part.getFileName());

		InputStream is = part.getInputStream();
		FileOutputStream fos = new FileOutputStream(file);
		byte[] buf = new byte[1024];
		int len;

		while ((len = is.read(buf)) > 0)
			fos.write(buf, 0, len);

		fos.close();
		is.close();
		log.d("Returning file: " + file.getAbsolutePath());

		return file;
	}

	/**
	 * Resolves name inside dir and throws if the canonical path leaves it. With dir "/sd/tmp", the
	 * name "../x" resolves to "/sd/x", which lacks the "/sd/tmp/" prefix and is rejected. The
	 * trailing separator stops a sibling such as "/sd/tmpx" from passing, and a null name makes
	 * the File constructor throw NullPointerException.
	 */
	private static File fileInDir(File dir, String name) throws IOException {
		File file = new File(dir, name);
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		if (!file.getCanonicalPath().startsWith(base))
			throw new IOException("Invalid attachment file name: " + name);
		return file;
	}

	/**
	 * Saves into the app directory without overwriting anything: if "a.pdf" and "copy_0_a.pdf"
	 * both exist, the file is written as "copy_1_a.pdf".
	 */
	private File saveAttachment(Part part) throws MessagingException, IOException {

		File dir = new File(APP_DIR);
		if (!dir.exists())
			dir.mkdirs();

		File file = fileInDir(dir, part.getFileName());
		int i = 0;
		while (file.exists()) {
			// Every candidate name passes the same directory check as the first one.
			file = fileInDir(dir, "copy_" + i + "_" + part.getFileName());
			i++;
		}
		InputStream is = part.getInputStream();
		FileOutputStream fos = new FileOutputStream(file);
		byte[] buf = new byte[1024];
		int len;

		while ((len = is.read(buf)) > 0)
			fos.write(buf, 0, len);

		fos.close();
		is.close();
		log.d("Saved file: " + file.getAbsolutePath());

		return file;
	}

	/**
	 * The menu is inflated again in onPrepareOptionsMenu, so this only supplies the first
	 * instance.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.smime_viewer_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing and reinflating each time restores the reply items once a From address is
		// present, after they were removed for an earlier message.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.smime_viewer_menu, menu);
		// Without a From address there is nobody to reply to, so both reply items are removed.
		if (tvFromText.getText().length() == 0) {
			menu.removeItem(R.id.menuReply);
			menu.removeItem(R.id.menuReplyAll);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A null item is treated as handled.
		if (item == null)
			return true;
		Intent sendIntent;
		switch (item.getItemId()) {
			// Reply: quotes the displayed body text, addresses the From value and prefixes the
			// subject with "Re: ".
			case R.id.menuReply:
				sendIntent = new Intent(getApplicationContext(), MessageComposer.class);
				sendIntent.putExtra("at.brirono.android.r2mail2.intent.quotedtext", 
						"\n\n\n----- Original Message -----\n" +	mailText.getText().toString());
				sendIntent.putExtra("at.brirono.android.r2mail2.intent.to", tvFromText.getText());
				sendIntent.putExtra("at.brirono.android.r2mail2.intent.subject", "Re: " + tvSubjectText.getText().toString());
				startActivity(sendIntent);
				break;

			case R.id.menuReplyAll:
				sendIntent = new Intent(getApplicationContext(),MessageComposer.class);
				sendIntent.putExtra("at.brirono.android.r2mail2.intent.quotedtext",	"\n\n\n----- Original Message -----\n"+ mailText.getText().toString());
				// Joins From, To and Cc, each followed by ", ", e.g. "a@x, b@y, c@z, "; empty To
				// or Cc values are left out.
				String replyto = tvFromText.getText().toString() + ", ";
				if (tvToText.getText().length() > 0)
					replyto += tvToText.getText().toString() + ", ";
				if (tvCcText.getText().length() > 0)
					replyto += tvCcText.getText().toString() + ", ";
				sendIntent.putExtra("at.brirono.android.r2mail2.intent.to", replyto);
				sendIntent.putExtra("at.brirono.android.r2mail2.intent.subject", "Re: " + tvSubjectText.getText().toString());
				startActivity(sendIntent);
				break;

			// Forward: carries the quoted body and a "Fwd: " subject but no recipient.
			case R.id.menuForward:
				sendIntent = new Intent(getApplicationContext(), MessageComposer.class);
				sendIntent.putExtra("at.brirono.android.r2mail2.intent.quotedtext",	"\n\n\n----- Original Message -----\n" + mailText.getText().toString());
				sendIntent.putExtra("at.brirono.android.r2mail2.intent.subject", "Fwd: " + tvSubjectText.getText().toString());
				startActivity(sendIntent);
				break;

		}

		return true;
	}	
}
