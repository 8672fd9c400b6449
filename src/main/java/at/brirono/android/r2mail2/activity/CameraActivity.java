package at.brirono.android.r2mail2.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import at.brirono.android.r2mail2.PermissionHelper;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.fragments.CameraFragment;

import java.util.ArrayList;

/**
 * Takes pictures into the encrypted gallery. Opened for direct capture it returns the first
 * picture taken as a content URI of the picture provider.
 */
public class CameraActivity extends BasicFragmentActivity {

	/** set when the gallery opens the camera: the camera's gallery button then goes back to it */
	public static final String EXTRA_OPEN_FROM_GALLERY = "at.brirono.android.r2mail2.camera.EXTRA_OPEN_FROM_GALLERY";
	private static final String EXTRA_DIRECT_CAPTURE = "at.brirono.android.r2mail2.camera.EXTRA_DIRECT_CAPTURE";

	private static final int REQUEST_CAMERA_PERMISSION = 30;

	/** the camera for one picture, returned as the result (see exitAndReturnCapturedImage) */
	public static Intent getIntentForDirectCapture(Activity activity) {
		Intent intent = new Intent(activity, CameraActivity.class);
		intent.putExtra(EXTRA_DIRECT_CAPTURE, true);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// the preview takes the whole screen
		getSupportActionBar().hide();

		if (savedInstanceState == null) {
			if (Camera.getNumberOfCameras() < 1) {
				exitWithError(getString(R.string.notes_camera_not_available));
			} else if (new PermissionHelper(this).hasPermission(Manifest.permission.CAMERA)) {
				addCameraFragment();
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA },
						REQUEST_CAMERA_PERMISSION);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CAMERA_PERMISSION) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				addCameraFragment();
			} else {
				exitWithError(getString(R.string.notes_camera_permission_denied));
			}
		}
	}

	private void addCameraFragment() {
		Intent intent = getIntent();
		CameraFragment fragment = CameraFragment.newInstance(intent.getBooleanExtra(EXTRA_OPEN_FROM_GALLERY, false),
				intent.getBooleanExtra(EXTRA_DIRECT_CAPTURE, false));
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
	}

	private void exitWithError(String message) {
		setResult(RESULT_CANCELED);
		new CustomDialog(this, message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}

	/** ends a direct capture with the pictures taken; their URIs are readable by the caller */
	public void exitAndReturnCapturedImage(ArrayList<Uri> uris) {
		Intent result = GalleryActivity.getResultIntent(uris);
		setResult(result.getData() != null ? RESULT_OK : RESULT_CANCELED, result);
		finish();
	}
}
