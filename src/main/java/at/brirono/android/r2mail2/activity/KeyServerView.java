package at.brirono.android.r2mail2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.fragments.KeyServerFragment;

/**
 * The key servers (KeyServerFragment): without a search term the list of set up servers, with
 * KeyServerFragment.SEARCH_STRING_EXTRA a search on all enabled servers, of the kind given in
 * KeyServerFragment.SEARCH_TYPE_EXTRA.
 */
public class KeyServerView extends BasicFragmentActivity implements Constants {

	/**
	 * Searches the enabled key servers for keys of this e-mail address.
	 */
	public static void searchKeyServer(Context context, String email) {
		Intent intent = new Intent(context, KeyServerView.class);
		intent.putExtra(KeyServerFragment.SEARCH_STRING_EXTRA, email);
		intent.putExtra(KeyServerFragment.SEARCH_TYPE_EXTRA, KeyServerFragment.SEARCH_TYPE_EMAIL);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(R.string.keyserver_title);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		if (savedInstanceState == null) {
			String term = getIntent().getStringExtra(KeyServerFragment.SEARCH_STRING_EXTRA);
			int type = getIntent().getIntExtra(KeyServerFragment.SEARCH_TYPE_EXTRA, KeyServerFragment.SEARCH_TYPE_EMAIL);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, KeyServerFragment.newInstance(term, type)).commit();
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
