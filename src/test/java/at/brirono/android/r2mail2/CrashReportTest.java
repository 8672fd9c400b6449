package at.brirono.android.r2mail2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import org.acra.ACRA;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 20: a crash goes to ACRACrashReporter, which offers it as a mail through the send intent. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	@Before
	public void setUp() throws Exception {
		// the app starts anew with its external storage (where the log lives) mounted as on a
		// device: ACRA is set up by the app's onCreate, not left from an earlier test's app
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The app's singletons are cleared before ACRA's, so onCreate starts from nothing.
		AppHost.newProcess();
		// ACRA's own static state is dropped so that init runs again for this test's application.
		for (String name : new String[] { "mApplication", "mReportsCrashes", "errorReporterSingleton", "configProxy" }) {
			Field f = ACRA.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		// The handler an earlier test's ACRA installed is removed, leaving ACRA an empty platform
		// handler; givePlatformHandlerToAcra then puts the printing one there.
		Thread.setDefaultUncaughtExceptionHandler(null);
		((R2Mail2) AppFixture.context()).onCreate();
		AppHost.givePlatformHandlerToAcra();
	}

	/** the log in the zip that the send intent shares through the app's FileProvider */
	private static String attachedLog(Application app, Intent send) throws Exception {
		// The zip is shared as a content URI, read here through the app's FileProvider.
		Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", zip.getScheme());
		try (InputStream in = app.getContentResolver().openInputStream(zip); ZipInputStream entries = new ZipInputStream(in)) {
			// Only the first entry of the zip is read.
			assertNotNull(entries.getNextEntry());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			entries.transferTo(out);
			return out.toString(StandardCharsets.UTF_8.name());
		}
	}

	@Test
	public void crashReportOpensTheSendIntentWithTheReportAttached() throws Exception {
		Application app = (Application) AppFixture.context();
		ACRA.getErrorReporter().handleException(new IllegalStateException("crash in the test"));

		// ACRA hands the report to its sender on a thread of its own
		Intent send = null;
		String log = "";
		// Every polled start is taken off the list; polling stops once the attached log holds the
		// message, or after 60 s.
		for (long end = System.currentTimeMillis() + 60000; !log.contains("crash in the test") && System.currentTimeMillis() < end; Thread.sleep(20)) {
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && Intent.ACTION_SEND.equals(next.getAction())) {
				send = next;
				log = attachedLog(app, send);
			}
		}
		assertNotNull("no send intent", send);
		assertEquals("text/plain", send.getType());
		assertArrayEquals(new String[] { "support@mailclient.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("R2Mail2 " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
				send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("CRASHREPORT!", send.getStringExtra(Intent.EXTRA_TEXT));
		// the attached zip holds the log with the report's fields
		assertTrue(log.contains("ACRA Crash REPORT"));
		assertTrue(log.contains("STACK_TRACE = java.lang.IllegalStateException: crash in the test"));
	}
}
