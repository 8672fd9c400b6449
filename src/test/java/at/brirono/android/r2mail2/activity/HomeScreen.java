package at.brirono.android.r2mail2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import at.brirono.android.r2mail2.AppFixture;
import at.brirono.android.r2mail2.AppHost;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the notes, gallery, file and backup tests: the home screen after the first run,
 * a screen's options menu, the file selector, waiting for the app's background tasks and clearing
 * the app's data.
 */
final class HomeScreen {

	private HomeScreen() {
	}

	/** a fresh install: the first run sets the master password and ends on the home screen */
	static AppHost firstRun(String masterPassword) throws Exception {
		// a device's storage: mounted, with the public folders (Download, Pictures) in it
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Public folders such as Download then resolve under the external storage root.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		return AppFixture.firstRun(masterPassword);
	}

	/** the user opens the foreground screen's options menu and picks this item */
	static void menu(AppHost host, int itemId) throws Exception {
		Activity a = host.top();
		Menu menu = new RoboMenu(a);
		// The menu is built and then prepared, as the system does before showing it, so items the
		// screen hides or changes in its prepare step are found in their shown state.
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(itemId);
		assertNotNull("no menu item " + itemId + " on " + a.getClass().getSimpleName(), item);
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		// Settling lets what the item starts, such as a new screen, come up before the caller
		// looks at host.top().
		host.settle();
	}

	/** the app's own screen the last chooser offered at this place, in front of the system's pickers */
	static Intent chooserEntry(AppHost host, int place) {
		// The latest chooser is the last intent sent outside the app; with none sent this throws
		// an index error.
		Intent chooser = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The place counts only the initial intents put in front of the system's pickers; one past
		// their number throws.
		return (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[place];
	}

	/** runs the app until the condition holds; its AsyncTasks work on threads of their own */
	static void await(AppHost host, String what, BooleanSupplier condition) throws Exception {
		// The deadline is checked only after the condition failed on a fresh settle, so a
		// condition that comes true at the last moment still passes.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			host.settle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end) {
				host.show();
				fail("waited in vain for " + what + " on " + (host.top() == null ? "no screen" : host.top().getClass().getSimpleName()));
			}
			// The 20 ms pause gives the task threads time to run between settles.
			Thread.sleep(20);
		}
	}

	/** in the FileSelector on top, the user walks from the shown folder to the file and picks it */
	static void selectFile(AppHost host, File file) throws Exception {
		assertEquals(FileSelector.class, host.top().getClass());
		String dir = ((TextView) host.top().findViewById(R.id.file_selector_label_open_file)).getText().toString();
		// The path below the shown folder: folder /sdcard and file /sdcard/Download/a.txt give
		// "Download/a.txt", the +1 dropping the separator. The file must lie below the shown
		// folder.
		String rest = file.getAbsolutePath().substring(new File(dir).getAbsolutePath().length() + 1);
		for (String name : rest.split("/")) {
			// Looked up again on each step, since the click before opened the next folder.
			ListView list = host.top().findViewById(R.id.file_selector_list_files);
			int pos = -1;
			// A later row with the same name replaces an earlier match; with no match pos stays -1
			// and the assertion fails.
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (name.equals(list.getAdapter().getItem(i)))
					pos = i;
			assertNotNull("no " + name + " in the file selector", pos < 0 ? null : pos);
			list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
			host.settle();
		}
	}

	/** "Clear data" in the system's app settings: databases, files and settings go */
	static void clearAppData(AppHost host) throws Exception {
		// Screens end from the top down through pause, stop and destroy, as the system ends them
		// before data is cleared.
		while (!host.stack.isEmpty())
			host.stack.remove(host.stack.size() - 1).controller.pause().stop().destroy();
		Application app = RuntimeEnvironment.getApplication();
		AppHost.newProcess();
		for (String db : app.databaseList())
			app.deleteDatabase(db);
		deleteContents(app.getFilesDir());
		deleteContents(app.getCacheDir());
		// commit writes at once, so the emptied settings are what updateAccounts reads.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		R2Mail2.updateAccounts(app);
	}

	/**
	 * Depth first, so a folder is empty when it is deleted; the folder passed in is kept.
	 * listFiles gives null for a missing or unreadable folder, which ends the walk there.
	 */
	private static void deleteContents(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				deleteContents(f);
			f.delete();
		}
	}
}
