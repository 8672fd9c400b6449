/*
 * Runs a WipeTask with the given wipe password while holding the PasswordDialog passed in, and
 * does nothing further after the wipe.
 */
package at.brirono.android.r2mail2.activity;

import android.content.Context;

import at.brirono.android.r2mail2.tasks.WipeTask;

class WipePasswordTask extends WipeTask {
	
	final PasswordDialog dialog;
	
	WipePasswordTask(PasswordDialog dialog, Context c, String wipePass) {
		super(c, wipePass);
		this.dialog = dialog;
	}

	@Override
	public void exitAfterWipeTask() {
	}
	
}
