package at.brirono.android.r2mail2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.provider.PictureDatabase;
import at.brirono.android.r2mail2.provider.X509Database;
import at.brirono.android.r2mail2.service.MasterKeyCacheService;
import at.brirono.android.r2mail2.service.NotificationHelper;

import org.acra.ACRA;
import org.acra.ErrorReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the app as the Android host would (README "Start"): resolves the launcher activity from the
 * manifest, starts it and every activity that the app starts (delivering results to the
 * activities that asked for them), and, once idle, prints the foreground activity and its visible
 * texts and saves a PNG of its window under target/. The system property app.input holds the
 * user's input, separated by ";": "type <view id> <text>", "click <view id>", "ok" / "cancel"
 * (the dialog's buttons), "menu <item id>" (an item of the options menu), "back".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	/** an activity on the back stack, with who started it for a result */
	public static class Entry {
		public final ActivityController<? extends Activity> controller;
		final Activity caller;
		/**
		 * -1 for a plain start; settle() hands a result back only when this is 0 or more and the
		 * caller is not yet destroyed.
		 */
		final int requestCode;

		Entry(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
			this.controller = controller;
			this.caller = caller;
			this.requestCode = requestCode;
		}

		public Activity activity() {
			return controller.get();
		}
	}

	/**
	 * The back stack, with the foreground activity last; top() reads the last entry.
	 */
	public final List<Entry> stack = new ArrayList<>();
	/** what the app started outside itself (e.g. a browser), in order */
	public final List<Intent> outside = new ArrayList<>();
	/** who started the last of them, for which request (a chooser's entry picked runs for it) */
	private Activity outsideCaller;
	private int outsideRequest;
	private int screenshots = 0;
	/** the app's services that runServices() created, by class; they live on as on a device, until the process ends */
	public static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Counts up over all services of the JVM; the first start gets id 1.
	 */
	private static int startId = 0;
	/** Robolectric gives each test a new application: the first host of a test starts a new process */
	private static Application process;

	public AppHost() {
		// The application is compared by identity: a second host in the same test shares the
		// process and its services and does not reset them.
		if (RuntimeEnvironment.getApplication() != process) {
			process = RuntimeEnvironment.getApplication();
			newProcess();
		}
	}

	/**
	 * Robolectric keeps the app's static fields from test to test; on a device each start is a new
	 * process. Ends the previous test's services and sync threads and clears the singletons that hold
	 * its context, databases, key stores or master key.
	 */
	public static void newProcess() {
		// The services end first, so their onDestroy still runs with the previous test's
		// singletons in place.
		stopServices();
		MasterKeyCacheService.setMasterPass(RuntimeEnvironment.getApplication(), null);
		// Quitting the loopers ends the previous test's sync threads; the cleared maps make the
		// app create new handlers on demand.
		for (Handler h : R2Mail2.mailThreadHandlers.values())
			h.getLooper().quit();
		for (Handler h : R2Mail2.pushmailThreadHandlers.values())
			h.getLooper().quit();
		R2Mail2.mailThreadHandlers.clear();
		R2Mail2.pushmailThreadHandlers.clear();
		R2Mail2.keyStores.clear();
		setStatic(R2Mail2.class, "msgDb", null);
		setStatic(NotificationHelper.class, "INSTANCE", null);
		setStatic(FileLogger.class, "INSTANCE", null);
		setStatic(MessageDatabase.class, "sInstance", null);
		setStatic(X509Database.class, "sInstance", null);
		setStatic(PictureDatabase.class, "sInstance", null);
		// the FileProvider keeps the folders it shares, which are the test's own
		setStatic(androidx.core.content.FileProvider.class, "sCache", new HashMap<>());
		// ACRA's reporter may be new in this process, so its platform handler is checked again.
		givePlatformHandlerToAcra();
	}

	/**
	 * On a device ACRA passes an uncaught exception on to the platform's handler, which ends the
	 * process. A test JVM has none: ACRA then fails on its own NullPointerException in a new thread,
	 * which it catches again, without end (set off, for one, by a GreenMail thread that finds its
	 * socket closed when a test stops the server). The stand-in prints the exception.
	 */
	public static void givePlatformHandlerToAcra() {
		try {
			Field handler = ErrorReporter.class.getDeclaredField("mDfltExceptionHandler");
			handler.setAccessible(true);
			// Only an empty slot is filled; a handler ACRA already holds stays.
			if (handler.get(ACRA.getErrorReporter()) == null)
				handler.set(ACRA.getErrorReporter(), (Thread.UncaughtExceptionHandler) (thread, e) -> e.printStackTrace());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A renamed field fails loudly here rather than leaving a singleton from an earlier test in
	 * place.
	 */
	private static void setStatic(Class<?> cls, String name, Object value) {
		try {
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** ends the services that runServices created */
	public static void stopServices() {
		for (ServiceController<? extends Service> controller : services.values()) {
			try {
				// A service that has already ended throws; the rest are still destroyed.
				controller.destroy();
			} catch (RuntimeException e) {
				// stopped already
			}
		}
		// Emptied so that the next runServices() creates each service anew.
		services.clear();
	}

	@Test
	public void run() throws Exception {
		launch();
		show();
		for (String line : System.getProperty("app.input", "").split(";")) {
			// Once the app has no activity left, the remaining input is ignored; an unset property
			// gives one empty line, which is skipped.
			if (stack.isEmpty() || line.trim().isEmpty())
				continue;
			System.out.println("> " + line.trim());
			input(line.trim());
			show();
		}
	}

	/** starts the launcher activity and everything it starts, until the app is idle */
	public void launch() throws Exception {
		// a new process: a message database that an earlier run in this JVM opened with its own
		// context is closed, so the app opens its own
		MessageDatabase.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).close();
		// The activity with MAIN and LAUNCHER in the manifest, as the home screen starts it.
		Intent intent = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("at.brirono.android.r2mail2");
		// -1: nobody waits for a result from the launcher activity.
		start(intent, null, -1);
		settle();
	}

	/** an intent from outside the app, e.g. a browser opening the app's link */
	public void open(Intent intent) throws Exception {
		start(intent, null, -1);
		settle();
	}

	/** the user picks an app screen the last outside start offered (a chooser's entry): it runs for the same request */
	public void pick(Intent choice) throws Exception {
		// Needs an earlier start outside the app; the pick goes back through the activity that
		// made it, under the same request code.
		outsideCaller.startActivityForResult(choice, outsideRequest);
		settle();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent, Activity caller, int requestCode) throws Exception {
		ResolveInfo info = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0);
		// An explicit component wins; otherwise the resolved activity; with neither, name stays
		// null and the start counts as outside the app.
		String name = intent.getComponent() != null ? intent.getComponent().getClassName()
				: info != null && info.activityInfo != null ? info.activityInfo.name : null;
		// the app's own classes and the library activities its manifest registers (AppAuth's)
		boolean inApp = name != null && (name.startsWith("at.brirono.") || info != null && info.activityInfo != null
				&& org.robolectric.RuntimeEnvironment.getApplication().getPackageName().equals(info.activityInfo.packageName));
		// Outside starts are only recorded, never run; their caller and request are kept for
		// pick().
		if (!inApp) {
			System.out.println("(started outside the app: " + intent + ")");
			outside.add(intent);
			outsideCaller = caller;
			outsideRequest = requestCode;
			return;
		}
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
		// Searched from the top, so the newest instance of the class is kept; the entries above it
		// are destroyed top first, and then it gets the intent and comes back. Without a match
		// this is a plain start.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).activity().getClass() == cls) {
					while (stack.size() > i + 1)
						stack.remove(stack.size() - 1).controller.pause().stop().destroy();
					Entry e = stack.get(i);
					e.controller.newIntent(intent);
					e.controller.restart().resume();
					return;
				}
			}
		}
		// A finishing activity is left alone; settle() pauses, stops and destroys it.
		if (!stack.isEmpty() && !top().isFinishing())
			stack.get(stack.size() - 1).controller.pause().stop();
		Entry entry = new Entry(Robolectric.buildActivity(cls, intent), caller, requestCode);
		stack.add(entry);
		// setup() takes the new activity through create, start and resume, so it is visible.
		entry.controller.setup();
	}

	/** runs the main looper and the activity starts and finishes until nothing changes */
	public void settle() throws Exception {
		boolean changed = true;
		while (changed) {
			changed = false;
			// Posted main-thread work runs first, so the starts and finishes it makes are recorded
			// before they are read.
			shadowOf(Looper.getMainLooper()).idle();
			// the started activities are kept in one list: the foreground activity started them
			Activity caller = top();
			ShadowActivity.IntentForResult forResult = caller == null ? null
					: shadowOf(caller).getNextStartedActivityForResult();
			// One start per pass; the loop comes round again for the next.
			if (forResult != null) {
				start(forResult.intent, caller, forResult.requestCode);
				changed = true;
			}
			// Searched from the top; only the first finishing entry is handled, because removing
			// it shifts the indices. The outer loop then repeats.
			for (int i = stack.size() - 1; i >= 0; i--) {
				Entry e = stack.get(i);
				if (!e.activity().isFinishing())
					continue;
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				e.controller.pause().stop().destroy();
				if (e.caller != null && e.requestCode >= 0 && !e.caller.isDestroyed()) {
					ShadowActivity result = shadowOf(e.activity());
					shadowOf(e.caller).receiveResult(new Intent(e.activity(), e.activity().getClass()),
							result.getResultCode(), result.getResultIntent());
				}
				// The activity below comes back only when the finished one was in the foreground.
				if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
					stack.get(stack.size() - 1).controller.restart().resume();
				}
				changed = true;
				break;
			}
		}
	}

	/**
	 * Delivers the service starts the app made since the last call (startService,
	 * startForegroundService; Robolectric only records them) as the system would: the service is
	 * created on its first start, then gets onStartCommand for each start.
	 */
	@SuppressWarnings("unchecked")
	public static void runServices() throws Exception {
		Intent intent;
		// Each call takes one recorded start off the list, so every start is delivered once.
		while ((intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Only explicit starts of the app's own services are run; others are dropped.
			if (intent.getComponent() == null || !intent.getComponent().getClassName().startsWith("at.brirono."))
				continue;
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> service = services.get(cls);
			if (service == null) {
				// Created once per class and kept across hosts until newProcess() ends it.
				service = Robolectric.buildService(cls, intent).create();
				services.put(cls, service);
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** one line of user input */
	public void input(String line) throws Exception {
		// At most three parts, so typed text may hold spaces: "type subject hello world" gives
		// "type", "subject", "hello world".
		String[] parts = line.split(" ", 3);
		// a dialog that background work opens (e.g. the first run's setup notes) is waited for
		long end = System.currentTimeMillis() + 60000;
		while ((parts[0].equals("ok") || parts[0].equals("cancel")) && !buttonShows(parts[0].equals("ok")) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			settle();
		}
		// Read after the wait, so a dialog that appeared during it is the one used.
		Dialog dialog = ShadowDialog.getLatestDialog();
		switch (parts[0]) {
			// "type <id>" with no text empties the field; a view that is not an EditText throws
			// ClassCastException.
			case "type":
				((EditText) find(parts[1])).setText(parts.length > 2 ? parts[2] : "");
				break;
			case "click":
				find(parts[1]).performClick();
				break;
			case "ok":
			case "cancel":
				// Without a showing AlertDialog the input has no effect.
				if (dialog instanceof android.app.AlertDialog && dialog.isShowing())
					((android.app.AlertDialog) dialog).getButton(parts[0].equals("ok") ? android.content.DialogInterface.BUTTON_POSITIVE
							: android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
				break;
			case "back":
				top().onBackPressed();
				break;
			case "menu":
				// An unknown item name resolves to id 0.
				shadowOf(top()).clickMenuItem(top().getResources().getIdentifier(parts[1], "id", top().getPackageName()));
				break;
			default:
				System.out.println("(unknown input: " + line + ")");
		}
		settle();
	}

	private static boolean buttonShows(boolean ok) {
		Dialog d = ShadowDialog.getLatestDialog();
		View button = d instanceof android.app.AlertDialog && d.isShowing() ? ((android.app.AlertDialog) d)
				.getButton(ok ? android.content.DialogInterface.BUTTON_POSITIVE : android.content.DialogInterface.BUTTON_NEGATIVE) : null;
		return button != null && button.getVisibility() == View.VISIBLE;
	}

	private View find(String idName) {
		Activity a = top();
		int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
		// getIdentifier gives 0 for an unknown name, which counts as no view.
		View v = id == 0 ? null : a.findViewById(id);
		if (v == null)
			throw new IllegalArgumentException("no view " + idName + " on " + a.getClass().getSimpleName());
		return v;
	}

	/** prints the foreground activity with its visible texts and saves its window as a PNG */
	public void show() throws Exception {
		Activity a = top();
		if (a == null) {
			System.out.println("== the app has no activity left");
			return;
		}
		System.out.println("== " + a.getClass().getName());
		View root = a.getWindow().getDecorView();
		printTexts(root, "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed; only a showing one is printed.
		if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
			System.out.println("  [dialog]");
			printTexts(dialog.getWindow().getDecorView(), "    ");
		}
		File dir = new File("target");
		dir.mkdirs();
		// The counter keeps the files of one host apart: screen-1-AccountList.png, screen-2-….
		File png = new File(dir, "screen-" + (++screenshots) + "-" + a.getClass().getSimpleName() + ".png");
		// At least 1 pixel each way, because Bitmap.createBitmap refuses a width or height of 0,
		// as before layout.
		int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  (window saved as " + png.getAbsolutePath() + ")");
	}

	private static void printTexts(View v, String indent) {
		// isShown() is false when the view or an ancestor is hidden; the whole subtree is skipped.
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String id = v.getId() > 0 ? idName(v) : "";
			CharSequence text = t instanceof EditText && t.getText().length() == 0 ? "(" + t.getHint() + ")" : t.getText();
			if (text != null && text.length() > 0)
				System.out.println(indent + (id.isEmpty() ? "" : id + ": ") + text);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				printTexts(g.getChildAt(i), indent);
		}
	}

	private static String idName(View v) {
		try {
			// Ids without a resource entry, such as generated ones, throw; the text is then
			// printed without an id.
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return "";
		}
	}
}
