/*
 * Base activity variant for dialog windows: swaps in the dialog theme and drops the title bar.
 */
package at.brirono.android.r2mail2.activity;

import android.view.Window;

import at.brirono.android.r2mail2.R2Mail2;

public class BasicFragmentDialogActivity extends BasicFragmentActivity {


	@Override
	protected void applyTheme() {
		setTheme(R2Mail2.THEME_ID_DIALOG);
		// Requested in applyTheme, which runs before super.onCreate and any content.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
	}

}
