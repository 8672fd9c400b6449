package at.brirono.android.r2mail2.worker;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.service.MailService;
import at.brirono.android.r2mail2.service.SyncFixture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.mail.Flags;

/**
 * Job 19: the cleanup (CleanupWorker, run as the settings screen's "clean up now" runs it) removes
 * the synced mail older than its account keeps mail, except starred mail; an account that keeps
 * all mail keeps it; the server keeps everything.
 */
@RunWith(RobolectricTestRunner.class)
public class CleanupWorkerTest {

	private final SyncFixture f = new SyncFixture();

	@After
	public void stop() throws Exception {
		f.stop();
	}

	@Test
	public void oldMailIsRemovedAsEachAccountKeepsIt() throws Exception {
		f.firstRun();
		Date old = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40));
		f.deliver("Old <old@example.org>", "Old news", old);
		f.deliver("Old <old@example.org>", "Old but starred", old, Flags.Flag.FLAGGED);
		f.deliver("New <new@example.org>", "Fresh news", new Date());
		Context c = RuntimeEnvironment.getApplication();
		Account keeps30 = f.account(Account.AccountType.IMAP);
		keeps30.setDaysToStoreEmails(30);
		keeps30.save();
		Account keepsAll = f.account(Account.AccountType.POP);
		keepsAll.setDaysToStoreEmails(0);
		keepsAll.save();

		// both accounts checked as a new account is checked
		MailService.actionCheckMailbox(c, keeps30.getId(), true, false);
		MailService.actionCheckMailbox(c, keepsAll.getId(), true, false);
		f.waitFor("both accounts synced", () -> SyncFixture.subjects(keeps30).size() == 3 && SyncFixture.subjects(keepsAll).size() == 3);

		CleanupWorker.reorganize(c, false);
		f.waitFor("the old mail removed", () -> SyncFixture.subjects(keeps30).size() == 2);
		assertEquals("[Fresh news, Old but starred]", SyncFixture.subjects(keeps30).toString());
		assertEquals("[Fresh news, Old but starred, Old news]", SyncFixture.subjects(keepsAll).toString());
		assertEquals(3, f.inbox().getMessageCount());
	}

}
