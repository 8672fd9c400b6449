package at.brirono.android.r2mail2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import at.brirono.android.r2mail2.fragments.GalleryFullscreenFragment;

/**
 * Shows the gallery's pictures one by one on the whole screen, starting at the given picture.
 */
public class GalleryFullscreenActivity extends BasicFragmentActivity {

	private static final String EXTRA_DATABASE_ID = "at.brirono.android.r2mail2.gallery.EXTRA_DATABASE_ID";

	public static void openGalleryFullscreenActivity(Context context, long databaseId) {
		Intent intent = new Intent(context, GalleryFullscreenActivity.class);
		intent.putExtra(EXTRA_DATABASE_ID, databaseId);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// the picture takes the whole screen; a tap on it shows the picture's actions
		getSupportActionBar().hide();

		if (savedInstanceState == null) {
			long databaseId = getIntent().getLongExtra(EXTRA_DATABASE_ID, -1);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, GalleryFullscreenFragment.newInstance(databaseId)).commit();
		}
	}
}
