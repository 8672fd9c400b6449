/*
 * Base ListActivity that caches the application object and both databases in onCreate and applies
 * R2Mail2.THEME_ID_DIALOG before super.onCreate, so the theme is in place when the window is
 * built. isInFront is true only between onResume and onPause, and onDestroy closes both databases.
 */
package at.brirono.android.r2mail2.activity;

import android.app.ListActivity;
import android.os.Bundle;

import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.provider.X509Database;

public class BasicDialogListActivity extends ListActivity {

	R2Mail2 app;
	MessageDatabase msgDb;
	X509Database certDb;
	boolean isInFront;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (R2Mail2) getApplication();
		msgDb = R2Mail2.getMsgDb(this);
		certDb = R2Mail2.getCertDb(this);

		// load theme
		applyTheme();

		super.onCreate(savedInstanceState);
	}// onCreate

	@Override
	public void onResume() {
		isInFront = true;
		super.onResume();
	}// onResume

	@Override
	public void onPause() {
		isInFront = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		R2Mail2.closeMsgDb(this);
		R2Mail2.closeCertDb(this);
		super.onDestroy();
	}// onDestroy

	private void applyTheme() {
		setTheme(R2Mail2.THEME_ID_DIALOG);
	}// applyTheme

}
