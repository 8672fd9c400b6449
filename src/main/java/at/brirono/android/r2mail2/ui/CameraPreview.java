package at.brirono.android.r2mail2.ui;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import at.brirono.android.r2mail2.FileLogger;

import java.io.IOException;
import java.util.List;

/**
 * The live picture of an opened camera (android.hardware.Camera). The preview is turned to the
 * screen's orientation, mirrored like a mirror for the front camera, and sized to the width it
 * gets with the preview's aspect ratio. The picture-size view is set to the part of the preview
 * that the picture (the camera's picture size) will show.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = "CameraPreview";

	private final FileLogger log = FileLogger.getInstance();

	private final Activity activity;
	private final Camera camera;
	private final View pictureSizeView;
	private final boolean frontCamera;
	private final int cameraOrientation;

	/** the preview's turn on the screen, 0, 90, 180 or 270 */
	private int displayOrientation = 0;
	private Camera.Size previewSize;

	/**
	 * @param activity the screen showing the preview
	 * @param camera the opened camera, its picture size already set
	 * @param pictureSizeView view laid over the preview that gets the picture's area, may be null
	 * @param frontCamera true for a camera facing the user
	 * @param cameraOrientation the camera's orientation (Camera.CameraInfo.orientation)
	 */
	public CameraPreview(Activity activity, Camera camera, View pictureSizeView, boolean frontCamera,
			int cameraOrientation) {
		super(activity);
		this.activity = activity;
		this.camera = camera;
		this.pictureSizeView = pictureSizeView;
		this.frontCamera = frontCamera;
		this.cameraOrientation = cameraOrientation;

		// Preview start and restart follow the surface's callbacks.
		getHolder().addCallback(this);
		setDisplayOrientation();
		// The preview size is chosen before the surface exists, so onMeasure has it on the first
		// layout.
		choosePreviewSize();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Failures are only logged; the preview then stays blank.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			log.e(TAG, "Error starting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (holder.getSurface() == null)
			return;
		try {
			// The preview is stopped before its display and orientation change. Stopping when none
			// runs throws, and that is ignored.
			camera.stopPreview();
		} catch (RuntimeException e) {
			// no preview was running
		}
		try {
			// The screen may have turned since the constructor ran.
			setDisplayOrientation();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			log.e(TAG, "Error restarting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// the camera fragment stops the preview and releases the camera
	}

	/** turns the preview like the screen; the front camera's picture is mirrored */
	private void setDisplayOrientation() {
		int degrees = 0;
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				degrees = 0;
		}
		if (frontCamera) {
			// For the front camera, e.g. camera 270 and screen 90 gives (270 + 90) % 360 = 0, and
			// the next line gives (360 - 0) % 360 = 0. The second step offsets the mirroring.
			displayOrientation = (cameraOrientation + degrees) % 360;
			displayOrientation = (360 - displayOrientation) % 360;
		} else {
			// Adding 360 keeps the value positive; camera 90 and screen 270 gives (90 - 270 + 360)
			// % 360 = 180.
			displayOrientation = (cameraOrientation - degrees + 360) % 360;
		}
		try {
			camera.setDisplayOrientation(displayOrientation);
		} catch (RuntimeException e) {
			log.e(TAG, "Error setting preview orientation: " + e.getMessage());
		}
	}

	/**
	 * The largest preview size with the picture's aspect ratio, else the one nearest to it, so
	 * that the preview shows what the picture will hold.
	 */
	private void choosePreviewSize() {
		try {
			Camera.Parameters parameters = camera.getParameters();
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			Camera.Size pictureSize = parameters.getPictureSize();
			if (sizes == null || sizes.isEmpty())
				return;
			double targetRatio = (pictureSize != null && pictureSize.height > 0)
					? (double) pictureSize.width / pictureSize.height : 4.0 / 3.0;

			Camera.Size best = null;
			double bestDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				// Sizes with zero height are skipped, so the ratio never divides by zero.
				if (size.height <= 0)
					continue;
				double diff = Math.abs((double) size.width / size.height - targetRatio);
				// Ratios within 0.01 of the best count as equal, and then the size with more
				// pixels wins. With a 4:3 target, 640x480 and 1280x960 both match and 1280x960 is
				// taken.
				if (best == null || diff < bestDiff - 0.01
						|| (Math.abs(diff - bestDiff) <= 0.01 && size.width * size.height > best.width * best.height)) {
					best = size;
					// min keeps bestDiff from growing when a bigger size wins within the
					// tolerance, so the window stays tied to the closest ratio.
					bestDiff = Math.min(diff, bestDiff);
				}
			}
			if (best != null) {
				parameters.setPreviewSize(best.width, best.height);
				camera.setParameters(parameters);
				// previewSize stays null if setting fails; onMeasure then keeps the size it is
				// given.
				previewSize = best;
			}
		} catch (RuntimeException e) {
			log.e(TAG, "Error setting preview size: " + e.getMessage());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (previewSize != null && width > 0) {
			// the camera's sizes are landscape; turned by 90 or 270 degrees they stand upright
			boolean upright = displayOrientation == 90 || displayOrientation == 270;
			// This is height per width. A 1280x960 preview turned upright gives 1280 / 960 ≈ 1.33,
			// so a width of 720 px gives a height of 960 px.
			double ratio = upright ? (double) previewSize.width / previewSize.height
					: (double) previewSize.height / previewSize.width;
			height = (int) Math.round(width * ratio);
			// too tall for the space it gets (e.g. in landscape): as high as allowed, narrower
			int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
			// For example, an allowed height of 600 with ratio 0.75 gives a width of 600 / 0.75 =
			// 800.
			if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && maxHeight > 0 && height > maxHeight) {
				height = maxHeight;
				width = (int) Math.round(height / ratio);
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (pictureSizeView == null || w <= 0 || h <= 0)
			return;

		// the picture's area within the preview: the picture's aspect ratio fitted into it
		int areaWidth = w;
		int areaHeight = h;
		try {
			Camera.Size pictureSize = camera.getParameters().getPictureSize();
			if (pictureSize != null && pictureSize.width > 0 && pictureSize.height > 0) {
				boolean upright = displayOrientation == 90 || displayOrientation == 270;
				double ratio = upright ? (double) pictureSize.height / pictureSize.width
						: (double) pictureSize.width / pictureSize.height;
				// A 1080x1920 view with an upright 4032x3024 picture (ratio 0.75) is narrower than
				// the picture, so the area becomes 1080 x 1080 / 0.75 = 1440.
				if (w / (double) h > ratio) {
					areaWidth = (int) Math.round(h * ratio);
				} else {
					areaHeight = (int) Math.round(w / ratio);
				}
			}
		} catch (RuntimeException e) {
			log.e(TAG, "Error reading picture size: " + e.getMessage());
		}

		// Final copies for the posted runnable.
		final int pictureWidth = areaWidth;
		final int pictureHeight = areaHeight;
		// laid out after this pass
		pictureSizeView.post(new Runnable() {
			@Override
			public void run() {
				ViewGroup.LayoutParams params = pictureSizeView.getLayoutParams();
				// A view without layout params is left as it is.
				if (params != null) {
					params.width = pictureWidth;
					params.height = pictureHeight;
					pictureSizeView.setLayoutParams(params);
				}
			}
		});
	}
}
