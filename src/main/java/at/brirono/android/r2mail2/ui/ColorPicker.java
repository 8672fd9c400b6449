/*
 * Lets the user pick an opaque colour by dragging. The colour lives only in the hsv array: drags
 * on the field set saturation and value, drags on the strip set hue, and getColor turns hsv into a
 * colour on demand. onSizeChanged lays out the three rectangles and builds the gradients; the
 * field's gradient depends on the hue, so setColor and hue drags rebuild it, and each change calls
 * invalidate so onDraw repaints from hsv. A drag stays bound to the area where it went down, even
 * when the finger leaves that area.
 */
package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour picker view: a saturation/brightness field, a hue strip on its right and a preview of
 * the picked colour below. The colour is always opaque.
 */
public class ColorPicker extends View {

	/**
	 * Which area the current drag started in; track ignores the touch while this is AREA_NONE.
	 */
	private static final int AREA_NONE = 0;
	private static final int AREA_SV = 1;
	private static final int AREA_HUE = 2;

	/** hue (0..360), saturation (0..1), value (0..1) */
	private final float[] hsv = new float[] { 0f, 0f, 1f };

	/**
	 * svPaint draws the white-to-hue gradient across the field and valuePaint lays a
	 * transparent-to-black gradient over it, so the value falls from top to bottom.
	 */
	private final Paint svPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final RectF svRect = new RectF();
	private final RectF hueRect = new RectF();
	private final RectF previewRect = new RectF();

	private final float spacing;
	private final float hueWidth;
	private final float previewHeight;
	private final float markerRadius;

	private int touchArea = AREA_NONE;

	public ColorPicker(Context context) {
		this(context, null);
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorPicker(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		spacing = dp(8);
		hueWidth = dp(28);
		previewHeight = dp(28);
		markerRadius = dp(6);
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setStrokeWidth(dp(2));
		previewPaint.setStyle(Paint.Style.FILL);
	}

	private float dp(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	/**
	 * The picked colour, opaque.
	 */
	public int getColor() {
		return Color.HSVToColor(hsv);
	}

	/**
	 * Shows the given colour; its alpha is ignored.
	 */
	public void setColor(int color) {
		Color.colorToHSV(color | 0xFF000000, hsv);
		// Before the first layout svRect is empty and updateSvShader does nothing; onSizeChanged
		// builds the gradient later from the hsv set here.
		updateSvShader();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 200 dp each way but gives way to an exact size or a smaller upper limit from
		// the parent.
		int minSize = (int) dp(200);
		int width = resolveSize(minSize, widthMeasureSpec);
		int height = resolveSize(minSize, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = w - getPaddingRight();
		float bottom = h - getPaddingBottom();

		// Laid out from the bottom: the preview strip, then spacing, then the hue strip and the
		// field share the height left; e.g. 300×300 px at density 1 with no padding gives preview
		// y 272..300, field bottom 264, hue strip x 272..300 and field x 0..264.
		previewRect.set(left, bottom - previewHeight, right, bottom);
		float fieldBottom = previewRect.top - spacing;
		hueRect.set(right - hueWidth, top, right, fieldBottom);
		svRect.set(left, top, hueRect.left - spacing, fieldBottom);

		// Seven stops at 0, 60 … 300 degrees, with the last back at red, so the strip runs once
		// round the hue circle from top to bottom.
		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++) {
			hues[i] = Color.HSVToColor(new float[] { i * 60f % 360f, 1f, 1f });
		}
		hues[6] = hues[0];
		huePaint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
		// The gradients use absolute coordinates, which is why they are rebuilt on each size
		// change.
		valuePaint.setShader(new LinearGradient(0, svRect.top, 0, svRect.bottom, 0x00000000, 0xFF000000, Shader.TileMode.CLAMP));
		updateSvShader();
	}

	/** the saturation gradient runs from white to the pure hue */
	private void updateSvShader() {
		if (svRect.width() <= 0) {
			return;
		}
		int pureHue = Color.HSVToColor(new float[] { hsv[0], 1f, 1f });
		svPaint.setShader(new LinearGradient(svRect.left, 0, svRect.right, 0, 0xFFFFFFFF, pureHue, Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (svRect.width() <= 0 || svRect.height() <= 0) {
			return;
		}
		canvas.drawRect(svRect, svPaint);
		canvas.drawRect(svRect, valuePaint);
		canvas.drawRect(hueRect, huePaint);

		// markers are drawn light on dark colours and dark on light ones
		float x = svRect.left + hsv[1] * svRect.width();
		// Saturation grows to the right and value falls downward, so value 1 sits at the top edge.
		float y = svRect.top + (1f - hsv[2]) * svRect.height();
		markerPaint.setColor(hsv[2] < 0.5f ? Color.WHITE : Color.BLACK);
		canvas.drawCircle(x, y, markerRadius, markerPaint);

		// The hue marker sits at hue/360 of the strip's height; e.g. hue 180 is halfway down, and
		// it reaches 2 dp past the strip on each side.
		float hy = hueRect.top + hsv[0] / 360f * hueRect.height();
		markerPaint.setColor(Color.BLACK);
		canvas.drawRect(hueRect.left - dp(2), hy - dp(2), hueRect.right + dp(2), hy + dp(2), markerPaint);

		previewPaint.setColor(getColor());
		canvas.drawRect(previewRect, previewPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (contains(svRect, x, y)) {
					touchArea = AREA_SV;
				} else if (contains(hueRect, x, y)) {
					touchArea = AREA_HUE;
				} else {
					touchArea = AREA_NONE;
					// Declining the down event means this view gets no further events of that
					// gesture.
					return false;
				}
				if (getParent() != null) {
					// keeps a surrounding scroll view from taking over the drag
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				track(x, y);
				return true;
			case MotionEvent.ACTION_MOVE:
				track(x, y);
				return true;
			case MotionEvent.ACTION_UP:
				track(x, y);
				touchArea = AREA_NONE;
				// The release is reported as a click, so click listeners and accessibility
				// services see the pick.
				performClick();
				return true;
			case MotionEvent.ACTION_CANCEL:
				touchArea = AREA_NONE;
				return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	/** a touch near the edge counts as inside, so the extremes are easy to reach */
	private boolean contains(RectF rect, float x, float y) {
		// The margin equals the marker radius; track clamps the result, so a touch just outside
		// maps to the nearest edge value.
		return x >= rect.left - markerRadius && x <= rect.right + markerRadius
				&& y >= rect.top - markerRadius && y <= rect.bottom + markerRadius;
	}

	private void track(float x, float y) {
		if (touchArea == AREA_SV) {
			// Positions past the field are clamped; e.g. a drag 20 px left of the field gives
			// saturation 0, not a negative value.
			hsv[1] = clamp((x - svRect.left) / svRect.width());
			hsv[2] = 1f - clamp((y - svRect.top) / svRect.height());
		} else if (touchArea == AREA_HUE) {
			hsv[0] = clamp((y - hueRect.top) / hueRect.height()) * 360f;
			// A touch at the strip's bottom yields exactly 360, which is folded to 0 because
			// Color.HSVToColor takes hue below 360.
			if (hsv[0] >= 360f) {
				hsv[0] = 0f;
			}
			// Only a hue change alters the field's white-to-hue gradient, so only this branch
			// rebuilds it.
			updateSvShader();
		} else {
			return;
		}
		invalidate();
	}

	private static float clamp(float v) {
		return v < 0f ? 0f : (v > 1f ? 1f : v);
	}
}
