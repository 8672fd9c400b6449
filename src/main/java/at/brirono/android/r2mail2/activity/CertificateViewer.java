package at.brirono.android.r2mail2.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.crypto.FullX509Certificate;
import at.brirono.android.r2mail2.fragments.CertificateViewerFragment;
import at.brirono.android.r2mail2.provider.X509Database;

import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Shows one X.509 certificate (CertificateViewerFragment): given as PEM text in EXTRA_CERTIFICATE,
 * with an optional chain in EXTRA_CERTIFICATE_CHAIN, or as the data of a VIEW intent (a .cer/.crt
 * file from another app). The menu validates it against OCSP and CRL.
 */
public class CertificateViewer extends BasicFragmentActivity implements Constants {

	/** PEM text of the certificate to show (SMimeViewer puts it under this name too) */
	public static final String EXTRA_CERTIFICATE = "EXTRA_CERTIFICATE";
	/** PEM texts of further certificates of the chain, as an ArrayList<String> */
	public static final String EXTRA_CERTIFICATE_CHAIN = "at.brirono.android.r2mail2.intent.EXTRA_CERTIFICATE_CHAIN";

	private CertificateViewerFragment viewerFragment;

	/**
	 * Opens the stored certificate with this database id.
	 */
	public static void openCert(Activity activity, int certDbId) {
		X509Database db = R2Mail2.getCertDb(activity);
		FullX509Certificate cert;
		try {
			cert = db.getCert(certDbId);
		} finally {
			R2Mail2.closeCertDb(activity);
		}
		if (cert == null) {
			new CustomDialog(activity, activity.getString(R.string.certs_error_no_certificate));
			return;
		}
		openCert(activity, cert, null);
	}

	/**
	 * Opens the certificate; chain holds further certificates of its chain (may be null).
	 */
	public static void openCert(Activity activity, FullX509Certificate cert, Collection<FullX509Certificate> chain) {
		if (cert == null) {
			new CustomDialog(activity, activity.getString(R.string.certs_error_no_certificate));
			return;
		}
		Intent intent = new Intent(activity, CertificateViewer.class);
		try {
			intent.putExtra(EXTRA_CERTIFICATE, cert.getPemString());
			if (chain != null) {
				ArrayList<String> chainPems = new ArrayList<String>();
				for (FullX509Certificate chainCert : chain) {
					if (chainCert != null)
						chainPems.add(chainCert.getPemString());
				}
				intent.putStringArrayListExtra(EXTRA_CERTIFICATE_CHAIN, chainPems);
			}
		} catch (CertificateEncodingException e) {
			new CustomDialog(activity, activity.getString(R.string.certs_error_read_file, e.getMessage()));
			return;
		}
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(R.string.certs_certificate_viewer_title);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// the import button stores into the private key store
		CertificateStore.registerPrivateKeyStore(this);

		if (savedInstanceState == null) {
			Intent intent = getIntent();
			String certString = intent.getStringExtra(EXTRA_CERTIFICATE);
			ArrayList<String> chain = intent.getStringArrayListExtra(EXTRA_CERTIFICATE_CHAIN);
			if (certString == null && intent.getData() != null) {
				certString = readCertificate(intent.getData());
			} else if (certString != null) {
				certString = normalize(certString);
			}
			viewerFragment = CertificateViewerFragment.newInstance(certString, chain);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, viewerFragment).commit();
		} else {
			Fragment f = getSupportFragmentManager().findFragmentById(android.R.id.content);
			if (f instanceof CertificateViewerFragment)
				viewerFragment = (CertificateViewerFragment) f;
		}
	}

	/**
	 * The PEM text in the form the fragment reads, whatever line breaks the sender used (the
	 * Base64 may run into the END line); the text as given when it can't be read (the fragment
	 * reports that).
	 */
	private String normalize(String certString) {
		try {
			ArrayList<FullX509Certificate> certs = CertificateStore.readCertificates(certString.getBytes("US-ASCII"));
			if (!certs.isEmpty())
				return certs.get(0).getPemString();
		} catch (Exception e) {
			log.e("Error reading certificate from intent: " + e.getMessage());
		}
		return certString;
	}

	/**
	 * PEM text of the certificate in a file another app hands over (DER or PEM); null if it
	 * can't be read, which the fragment reports.
	 */
	private String readCertificate(Uri uri) {
		InputStream in = null;
		try {
			in = getContentResolver().openInputStream(uri);
			return new FullX509Certificate(in).getPemString();
		} catch (Exception e) {
			log.e("Error reading certificate from " + uri + ": " + e.getMessage());
			return null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.certs_certificate_viewer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == null)
			return false;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.certs_menu_validate:
			if (viewerFragment != null)
				viewerFragment.validate();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
