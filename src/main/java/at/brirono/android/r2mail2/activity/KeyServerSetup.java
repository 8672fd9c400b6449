package at.brirono.android.r2mail2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.fragments.KeyServerSetupFragment;

/**
 * Form for a new key server, or for the stored one whose id is given in
 * KeyServerSetupFragment.EXTRA_KEYSERVER_ID (KeyServerSetupFragment); it closes when the server
 * is saved.
 */
public class KeyServerSetup extends BasicFragmentActivity implements Constants {

	/**
	 * Opens the form for a new key server.
	 */
	public static void openKeyServerView(Activity activity) {
		activity.startActivity(new Intent(activity, KeyServerSetup.class));
	}

	/**
	 * Opens the form for the stored key server with this id.
	 */
	public static void openKeyServerView(Activity activity, int keyServerId) {
		Intent intent = new Intent(activity, KeyServerSetup.class);
		intent.putExtra(KeyServerSetupFragment.EXTRA_KEYSERVER_ID, keyServerId);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(R.string.certs_keyserver_setup_title);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		if (savedInstanceState == null) {
			KeyServerSetupFragment fragment;
			if (getIntent().hasExtra(KeyServerSetupFragment.EXTRA_KEYSERVER_ID))
				fragment = KeyServerSetupFragment.newInstance(getIntent().getIntExtra(KeyServerSetupFragment.EXTRA_KEYSERVER_ID, -1));
			else
				fragment = KeyServerSetupFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null && item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
