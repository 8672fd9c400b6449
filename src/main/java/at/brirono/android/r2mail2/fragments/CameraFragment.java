/*
 * Camera screen built on the android.hardware.Camera API. At activity creation it records each
 * camera's orientation, finds a front camera, reads the resolution and gallery preferences, and
 * wires the switch and gallery buttons. The camera itself is opened in onResume and released in
 * onPause. openCamera picks a picture size, attaches a CameraPreview and binds the capture button
 * to takePicture, whose JPEG bytes go to a SaveImageTask. That task's listener stops the preview
 * with a short vibration before saving and restarts it afterwards; in direct-capture mode it hands
 * the new picture's Uri to CameraActivity to return.
 */
package at.brirono.android.r2mail2.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import at.brirono.android.r2mail2.DefaultSettings;
import at.brirono.android.r2mail2.PermissionHelper;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.activity.CameraActivity;
import at.brirono.android.r2mail2.activity.GalleryActivity;
import at.brirono.android.r2mail2.provider.PictureProvider;
import at.brirono.android.r2mail2.tasks.SaveImageTask;
import at.brirono.android.r2mail2.ui.CameraPreview;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraFragment extends BasicFragment {

    /**
     * Key under which the chosen camera side survives recreation of the fragment.
     */
    private static final String BUNDLE_USE_FRONT_CAMERA
            = "at.brirono.android.r2mail2.bundle.BUNDLE_USE_FRONT_CAMERA";

    private static final String EXTRA_OPEN_FROM_GALLERY
            = "at.brirono.android.r2mail2.EXTRA_OPEN_FROM_GALLERY";

    private static final String EXTRA_OPEN_FOR_DIRECT_CAPTURE
            = "at.brirono.android.r2mail2.EXTRA_OPEN_FOR_DIRECT_CAPTURE";


    private View mButtonCapture;
    private ImageView mButtonSwitchCamera;
    private View mButtonGallery;
    private CameraPreview mPreview;
    private View mPreviewPictureSize;
    private FrameLayout mPreviewLayout;

    private Camera mCamera;

    /**
     * Id of a front-facing camera, or -1 when none exists or a preference disables it; -1 also
     * makes the switch button inert and keeps mUseFrontCamera false.
     */
    private int mCameraFrontIndex = -1;

    private boolean mUseFrontCamera = false;
    private boolean mCameraUseSystemGallery = false;

    /**
     * Mounting orientation of each camera in degrees, indexed by camera id, filled in
     * onActivityCreated.
     */
    private ArrayList<Integer> mCameraOrientation = new ArrayList<>();

    private boolean mOpenedFromGallery = false;
    private boolean mOpenedForDirectCapture = false;

    /**
     * Preferred picture size in the form width "x" height, matching the map keys built in
     * openCamera; null leaves the largest supported size in place.
     */
    private String mFrontResolution = null;
    private String mBackResolution = null;

    private Activity mContext;

    /**
     * Plain camera use: not opened from the gallery and not for direct capture.
     */
    public static CameraFragment newInstance() {
        return newInstance(false, false);
    }

    /**
     * Flags travel as fragment arguments, so they are read again after the fragment is recreated.
     */
    public static CameraFragment newInstance(boolean openFromGallery, boolean openForDirectCapture) {
        CameraFragment fragment = new CameraFragment();

        Bundle args = new Bundle();
        args.putBoolean(CameraFragment.EXTRA_OPEN_FROM_GALLERY, openFromGallery);
        args.putBoolean(CameraFragment.EXTRA_OPEN_FOR_DIRECT_CAPTURE, openForDirectCapture);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mButtonCapture = view.findViewById(R.id.camera_fragment_button_capture);
        mButtonSwitchCamera = view.findViewById(R.id.camera_fragment_button_change_camera);
        mButtonGallery = view.findViewById(R.id.camera_fragment_button_gallery);
        mPreviewLayout = view.findViewById(R.id.camera_fragment_preview);
        mPreviewPictureSize = view.findViewById(R.id.camera_fragment_picture_size);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mContext = getActivity();

        Camera.CameraInfo info = new Camera.CameraInfo();
        int numCams = Camera.getNumberOfCameras();
        // If several cameras face front, the loop keeps the id of the last one found.
        for (int i = 0; i < numCams; i++) {
            Camera.getCameraInfo(i, info);

            mCameraOrientation.add(info.orientation);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mCameraFrontIndex = i;
            }
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (settings.getBoolean("prefKeyCameraDisableFrontCamera", false) ||
                settings.getBoolean("prefKeyCameraDisableFrontCamera", false))
            mCameraFrontIndex = -1;

        mFrontResolution = settings.getString(
                "prefKeyCameraResolutionFront", null);

        mBackResolution = settings.getString(
                "prefKeyCameraResolutionBack", null);

        mCameraUseSystemGallery = settings.getBoolean("prefKeyCameraUseSystemGallery",
                DefaultSettings.getBoolean("prefKeyCameraDisableFrontCamera"));

        // Without a usable front camera the button keeps its place but shows a transparent image
        // and ignores clicks.
        if (mCameraFrontIndex == -1) {
            mButtonSwitchCamera.setImageResource(R.drawable.transparent);
            mButtonSwitchCamera.setOnClickListener(null);
        } else {
            mButtonSwitchCamera.setVisibility(View.VISIBLE);
            mButtonSwitchCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switchCamera();
                }
            });
        }

        // Arguments are read on every creation; after recreation the chosen camera is also
        // restored.
        if (getArguments() != null) {
            mOpenedFromGallery = getArguments().getBoolean(EXTRA_OPEN_FROM_GALLERY, false);
            mOpenedForDirectCapture = getArguments().getBoolean(EXTRA_OPEN_FOR_DIRECT_CAPTURE, false);
        }
        if (savedInstanceState != null) {
            mUseFrontCamera = savedInstanceState.getBoolean(BUNDLE_USE_FRONT_CAMERA, false);
        }

        // When this screen was opened from the gallery, the button calls handler.exit() instead of
        // starting another gallery activity.
        mButtonGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOpenedFromGallery)
                    handler.exit();
                else
                    GalleryActivity.openGalleryActivity(mContext);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putBoolean(BUNDLE_USE_FRONT_CAMERA, mUseFrontCamera);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Opening here and releasing in onPause means the camera is held only while the fragment
        // is resumed.
        openCamera();
    }

    @Override
    public void onPause() {

        closeCamera();

        super.onPause();
    }

    private void openCamera() {

        // A camera still held, for example when switchCamera reopens while resumed, is stopped and
        // released first, and its old preview view is dropped.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();

            mPreviewLayout.removeAllViews();
        }

        mCamera = null;

        PermissionHelper permissionHelper = new PermissionHelper(mContext);
        // Without the CAMERA permission mCamera stays null and the error branch below runs.
        if (permissionHelper.hasPermission(Manifest.permission.CAMERA)) {
            mCamera = getCameraInstance();
        }

        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();

            List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
            if (!sizes.isEmpty()) {
                // The default is the size with the largest area; for example, from 1920x1080
                // (2073600 pixels) and 4000x3000 (12000000 pixels), 4000x3000 is picked.
                Camera.Size bestSize = sizes.get(0);

                HashMap<String, Camera.Size> sizeMap = new HashMap<>();
                for (Camera.Size size : sizes) {

                    // Keys such as "1920x1080" let a stored preference string look up a supported
                    // size directly.
                    sizeMap.put(size.width + "x" + size.height, size);

                    if ((size.width * size.height) > (bestSize.width * bestSize.height)) {
                        bestSize = size;
                    }
                }

                // A stored resolution replaces the largest size only when the open camera reports
                // it as supported; an unknown string is ignored.
                if (mUseFrontCamera) {
                    if (mFrontResolution != null && sizeMap.get(mFrontResolution) != null)
                        bestSize = sizeMap.get(mFrontResolution);
                } else {
                    if (mBackResolution != null && sizeMap.get(mBackResolution) != null)
                        bestSize = sizeMap.get(mBackResolution);
                }

                parameters = mCamera.getParameters();
                parameters.setPictureSize(bestSize.width, bestSize.height);
                // JPEG at quality 100, the top of the 1 to 100 range, so pictures are stored with
                // the least compression.
                parameters.setJpegQuality(100);
                parameters.setPictureFormat(ImageFormat.JPEG);
                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                mCamera.setParameters(parameters);
            }

            // The front camera uses its own recorded orientation; otherwise the orientation of
            // camera id 0 is passed.
            int previewOrientation = (mUseFrontCamera ? mCameraOrientation.get(mCameraFrontIndex)
                    : mCameraOrientation.get(0));

            mPreview = new CameraPreview(mContext, mCamera, mPreviewPictureSize, mUseFrontCamera, previewOrientation);
            mPreviewLayout.addView(mPreview);

            // The click reads the mCamera field at click time; any exception from takePicture is
            // logged and reported through the handler instead of crashing.
            mButtonCapture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        mCamera.takePicture(null, null, mPicture);

                    } catch (Exception exception) {
                        log.e("Error taking picture: " + exception.getMessage());

                        handler.showError("Error taking picture: " + exception.getMessage());
                    }
                }
            });
        } else {

            // Reached both when the permission is missing and when getCameraInstance returned
            // null.
            handler.showError("Error accessing camera!");
        }
    }

    private void switchCamera() {

        // Toggles only when a front camera is usable; otherwise the choice is forced back to the
        // default camera.
        if (mCameraFrontIndex > -1)
            mUseFrontCamera = !mUseFrontCamera;
        else
            mUseFrontCamera = false;

        // Reopening releases the current camera and applies the resolution preference of the newly
        // chosen side.
        openCamera();
    }

    private void closeCamera() {

        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

        // Views are cleared even when no camera was open, so no stale preview remains attached.
        mPreviewLayout.removeAllViews();
        mPreview = null;
    }

    private Camera getCameraInstance() {

        Camera c = null;

        try {
            if (mUseFrontCamera) {
                c = Camera.open(mCameraFrontIndex);
            } else {
                // Camera.open() with no id opens the first back-facing camera.
                c = Camera.open();
            }
        } catch (Exception e) {
            // camera could not be opened, null is returned
        }
        return c;
    }

    /**
     * Message list and UI updates from the handler need no reaction on this screen.
     */
    @Override
    public void onUpdateMessageList(String folderId, String messageId) {}

    @Override
    public void onUpdateUI(int what) {}

    /**
     * Receives the JPEG bytes requested in openCamera and hands them to a SaveImageTask together
     * with the camera side and whether to use the system gallery.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            SaveImageTask imageTask = new SaveImageTask(mContext, data, true, mUseFrontCamera,
                    mCameraUseSystemGallery, handler, onImageSavedListener);

            imageTask.execute();
        }
    };

    private SaveImageTask.SaveImageTaskListener onImageSavedListener = new SaveImageTask.SaveImageTaskListener() {

        @Override
        public void beforeImageSave() {

            // The preview is stopped while saving and restarted in both completion callbacks; the
            // 150 ms vibration signals that the shot was taken.
            if (mCamera != null) {

                mCamera.stopPreview();

                Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(150);
            }
        }

        @Override
        public void onImageSaved(long pictureId) {

            if (mCamera != null)
                mCamera.startPreview();

            // A pictureId of -1 or lower counts as a failed save, so the screen stays open instead
            // of returning a result.
            if (mOpenedForDirectCapture && pictureId > -1) {

                FragmentActivity activity = getActivity();
                // Only a CameraActivity host can return the captured Uri; with any other host the
                // picture is just kept.
                if (activity != null && activity instanceof CameraActivity) {

                    ArrayList<Uri> capturedImages = new ArrayList<>();
                    capturedImages.add(PictureProvider.getPictureUri(pictureId));

                    ((CameraActivity)activity).exitAndReturnCapturedImage(capturedImages);
                }
            }
        }

        @Override
        public void onImageSavedToSystemGallery(String filename) {

            if (mCamera != null)
                mCamera.startPreview();

            // A null filename skips both the media scan and the return.
            if (filename != null) {

                Activity activity = getActivity();
                if (activity != null && activity instanceof CameraActivity) {

                    File pictureFile = new File(filename);
                    Uri pictureUri = Util.getUriFromFile(mContext, pictureFile);

                    // The media scanner broadcast asks the system to index the new file so gallery
                    // apps can list it.
                    final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(pictureUri);

                    activity.sendBroadcast(mediaScanIntent);

                    // In direct-capture mode the scanned file's Uri is handed back to
                    // CameraActivity to return.
                    if (mOpenedForDirectCapture) {

                        ArrayList<Uri> capturedImages = new ArrayList<>();
                        capturedImages.add(pictureUri);

                        ((CameraActivity)activity).exitAndReturnCapturedImage(capturedImages);
                    }
                }
            }
        }
    };
}
