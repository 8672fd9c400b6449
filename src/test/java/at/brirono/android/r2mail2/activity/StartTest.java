/*
 * Drives the app through a first launch, where a new master password is typed twice and confirmed,
 * and then through a later launch after the cached master password is cleared. The test checks
 * which activity is on top after each step and whether the master password is reported as cached.
 * A wrong password must leave the master password screen in place with nothing cached, and the
 * right one must reach the account list.
 */
package at.brirono.android.r2mail2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.brirono.android.r2mail2.AppHost;
import at.brirono.android.r2mail2.service.MasterKeyCacheService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: first run, master password, home screen; a later start asks for the master password. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunSetsMasterPasswordThenLaterStartRefusesWrongOne() throws Exception {
		AppHost host = new AppHost();
		host.launch();
		assertEquals(PasswordDialog.class, host.top().getClass());
		host.input("type pwDialogPassNew1 master-secret");
		host.input("type pwDialogPassNew2 master-secret");
		host.input("click pwDialogBtnOK");
		// The account list is expected on top right after this input.
		host.input("ok");
		assertEquals(AccountList.class, host.top().getClass());
		assertTrue(MasterKeyCacheService.isMasterPassCached());

		// a later start, with the key no longer cached
		MasterKeyCacheService.setMasterPass(RuntimeEnvironment.getApplication(), null);
		// A second AppHost stands for the later launch; only the cleared cache carries the
		// difference.
		AppHost later = new AppHost();
		later.launch();
		assertEquals(MasterPasswordActivity.class, later.top().getClass());
		later.input("type pwDialogPass wrong-secret");
		later.input("click pwDialogBtnOK");
		// A rejected password keeps the user on the same screen instead of moving on.
		assertEquals(MasterPasswordActivity.class, later.top().getClass());
		assertFalse(MasterKeyCacheService.isMasterPassCached());

		later.input("type pwDialogPass master-secret");
		later.input("click pwDialogBtnOK");
		assertEquals(AccountList.class, later.top().getClass());
		assertTrue(MasterKeyCacheService.isMasterPassCached());
	}
}
