package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView for one picture of the gallery: the picture fits the view and can be zoomed with
 * two fingers or a double tap and moved while zoomed. A single tap is a click. While the zoomed
 * picture can still move sideways, the view keeps the touch from its parent (the pager), so the
 * pager only turns the page at the picture's edge.
 */
public class PhotoView extends ImageView {

	/**
	 * The scales are relative to the fitted picture (the scale of suppMatrix), where 1 means
	 * fitted.
	 */
	private static final float MIN_SCALE = 1.0f;
	private static final float MID_SCALE = 2.5f;
	private static final float MAX_SCALE = 5.0f;

	/** the picture fitted into the view */
	private final Matrix baseMatrix = new Matrix();
	/** the user's zoom and move on top of the fitted picture */
	private final Matrix suppMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private final float[] matrixValues = new float[9];
	private final RectF displayRect = new RectF();

	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public PhotoView(Context context) {
		super(context);
		init(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// This calls super because the override below ignores scale types. MATRIX is needed for
		// setImageMatrix to take effect.
		super.setScaleType(ScaleType.MATRIX);

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				// A NaN or infinite factor would spoil suppMatrix for good, so that event is
				// dropped.
				if (Float.isNaN(factor) || Float.isInfinite(factor))
					return false;
				// Example: at scale 4.0 a factor of 1.5 becomes 1.25, so the zoom ends at exactly
				// 5.0.
				float scale = getScale();
				// keep the zoom within its bounds
				if (scale * factor > MAX_SCALE)
					factor = MAX_SCALE / scale;
				else if (scale * factor < MIN_SCALE)
					factor = MIN_SCALE / scale;
				suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event makes onTouchEvent return true, so the view gets the
				// rest of the gesture (scroll, taps).
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float scale = getScale();
				float target;
				// A double tap cycles 1 → 2.5 → 5 → 1. From 3.0 it goes to 5, and from any scale
				// below 2.5 it goes to 2.5.
				if (scale < MID_SCALE)
					target = MID_SCALE;
				else if (scale < MAX_SCALE)
					target = MAX_SCALE;
				else
					target = MIN_SCALE;
				// Dividing by the current scale lands exactly on the target, around the tapped
				// point.
				suppMatrix.postScale(target / scale, target / scale, e.getX(), e.getY());
				applyMatrix();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Two-finger pinches don't also pan the picture.
				if (scaleDetector.isInProgress())
					return false;
				// The distances are the previous minus the current position, so the picture
				// follows the finger when they are negated.
				suppMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}
		});
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		// zooming works on the image matrix only
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView's constructor may set a picture before this view's fields exist
		if (suppMatrix != null)
			resetZoom();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new size refits the picture and drops the zoom.
		resetZoom();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null)
			return super.onTouchEvent(event);

		ViewParent parent = getParent();
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && parent != null) {
			// a zoomed picture moves first; the pager gets the touch back at the picture's edge
			parent.requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE);
		}

		boolean handled = scaleDetector.onTouchEvent(event);
		handled = gestureDetector.onTouchEvent(event) || handled;

		// A single-finger move at the picture's left or right edge gives the touch back, so the
		// pager can turn the page.
		if (parent != null && event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()
				&& event.getPointerCount() == 1 && isAtHorizontalEdge()) {
			parent.requestDisallowInterceptTouchEvent(false);
		}
		return handled;
	}

	/** the zoom relative to the fitted picture, 1 for none */
	public float getScale() {
		// The X scale stands for the whole zoom. Only equal-factor postScale calls and
		// translations change suppMatrix, so X and Y stay alike.
		suppMatrix.getValues(matrixValues);
		return matrixValues[Matrix.MSCALE_X];
	}

	/** back to the whole picture fitted into the view */
	public void resetZoom() {
		suppMatrix.reset();
		updateBaseMatrix();
		applyMatrix();
	}

	private void updateBaseMatrix() {
		baseMatrix.reset();
		Drawable drawable = getDrawable();
		// Before layout the size is 0, so baseMatrix stays identity until onSizeChanged.
		float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		if (drawable == null || viewWidth <= 0 || viewHeight <= 0)
			return;
		int drawableWidth = drawable.getIntrinsicWidth();
		int drawableHeight = drawable.getIntrinsicHeight();
		if (drawableWidth <= 0 || drawableHeight <= 0)
			return;
		RectF source = new RectF(0, 0, drawableWidth, drawableHeight);
		RectF target = new RectF(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + viewWidth,
				getPaddingTop() + viewHeight);
		// CENTER fits the whole picture and keeps its aspect ratio. For example, 2000×1000 in a
		// 1000×1000 area becomes 1000×500, placed 250 from the top.
		baseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
	}

	/** keeps the picture in view, then shows it with base and user matrix */
	private void applyMatrix() {
		// checkBounds runs first so the translation it adds to suppMatrix is in the matrix that is
		// drawn.
		checkBounds();
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		setImageMatrix(drawMatrix);
	}

	private RectF getDisplayRect() {
		Drawable drawable = getDrawable();
		if (drawable == null)
			return null;
		// This overwrites drawMatrix; applyMatrix rebuilds it afterwards.
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawMatrix.mapRect(displayRect);
		return displayRect;
	}

	/** a picture smaller than the view is centred, a larger one covers the view to its edges */
	private void checkBounds() {
		RectF rect = getDisplayRect();
		if (rect == null)
			return;
		// Bounds use the full view size, padding included.
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float dx = 0;
		float dy = 0;

		// Example: height 500 in a view of 1000 with top at 100 gives dy = 250 - 100 = 150, which
		// centres the picture.
		if (rect.height() <= viewHeight)
			dy = (viewHeight - rect.height()) / 2 - rect.top;
		else if (rect.top > 0)
			dy = -rect.top;
		else if (rect.bottom < viewHeight)
			dy = viewHeight - rect.bottom;

		if (rect.width() <= viewWidth)
			dx = (viewWidth - rect.width()) / 2 - rect.left;
		else if (rect.left > 0)
			dx = -rect.left;
		else if (rect.right < viewWidth)
			dx = viewWidth - rect.right;

		suppMatrix.postTranslate(dx, dy);
	}

	private boolean isAtHorizontalEdge() {
		RectF rect = getDisplayRect();
		if (rect == null)
			return true;
		// One pixel of slack absorbs float rounding at the edges.
		return rect.width() <= getWidth() || rect.left >= -1 || rect.right <= getWidth() + 1;
	}
}
