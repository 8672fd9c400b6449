/*
 * Same lifecycle and messaging as BasicActivity, but applyTheme selects the dialog theme before
 * the window is created.
 */
package at.brirono.android.r2mail2.activity;

import at.brirono.android.r2mail2.R2Mail2;

/**
 * Applies the dialog theme.
 */
public class BasicDialogActivity extends BasicActivity {

    public BasicDialogActivity(){
        super();
    }

    protected void applyTheme() {
        setTheme(R2Mail2.THEME_ID_DIALOG);
    }

}
