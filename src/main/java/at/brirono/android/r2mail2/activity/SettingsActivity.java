package at.brirono.android.r2mail2.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.fragments.SettingsFragment;

/**
 * Hosts SettingsFragment: the accounts with their edit, sync, advanced, delete and default
 * actions, and the button to the app settings (PreferencesActivity).
 */
public class SettingsActivity extends BasicFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.preferences);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		// after a recreation the fragment manager restores the fragment
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingsFragment()).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
