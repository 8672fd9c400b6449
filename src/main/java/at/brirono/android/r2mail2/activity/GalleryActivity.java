package at.brirono.android.r2mail2.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import at.brirono.android.r2mail2.OEMVariables;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.fragments.GalleryFragment;

import java.util.ArrayList;

/**
 * The encrypted picture gallery. Opened for selection it returns the chosen pictures as content
 * URIs of the picture provider.
 */
public class GalleryActivity extends BasicFragmentActivity {

	private static final String EXTRA_FOR_SELECTION = "at.brirono.android.r2mail2.gallery.EXTRA_FOR_SELECTION";

	private static final int MENU_CAMERA = 1;

	private boolean forSelection = false;

	public static void openGalleryActivity(Context context) {
		Intent intent = new Intent(context, GalleryActivity.class);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** the gallery to pick pictures: the result holds their URIs (see exitAndReturnSelection) */
	public static Intent getIntentForSelection(Activity activity) {
		Intent intent = new Intent(activity, GalleryActivity.class);
		intent.putExtra(EXTRA_FOR_SELECTION, true);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		forSelection = getIntent().getBooleanExtra(EXTRA_FOR_SELECTION, false);

		getSupportActionBar().setTitle(R.string.label_quick_gallery);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, GalleryFragment.newInstance(forSelection)).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// pictures are taken from the gallery only when it is not picking
		if (OEMVariables.SUPPORT_CAMERA && !forSelection) {
			menu.add(Menu.NONE, MENU_CAMERA, 0, R.string.menu_camera)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == null)
			return false;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case MENU_CAMERA:
				Intent camera = new Intent(this, CameraActivity.class);
				camera.putExtra(CameraActivity.EXTRA_OPEN_FROM_GALLERY, true);
				startActivity(camera);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Ends the selection: the result's data is the first URI and its clip data holds them all
	 * (also as EXTRA_STREAM), with read permission for the caller.
	 */
	public void exitAndReturnSelection(ArrayList<Uri> uris) {
		Intent result = getResultIntent(uris);
		setResult(result.getData() != null ? RESULT_OK : RESULT_CANCELED, result);
		finish();
	}

	/** the result of a picking screen (gallery or camera) that returns these content URIs */
	static Intent getResultIntent(ArrayList<Uri> uris) {
		Intent result = new Intent();
		if (uris != null && !uris.isEmpty()) {
			result.setData(uris.get(0));
			ClipData clipData = ClipData.newRawUri(null, uris.get(0));
			for (int i = 1; i < uris.size(); i++) {
				clipData.addItem(new ClipData.Item(uris.get(i)));
			}
			result.setClipData(clipData);
			result.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		return result;
	}
}
