/*
 * Draws a ring whose arc shows a progress value from 0 to 100, with an arc color that follows the
 * value. setProgress animates the stored progress toward a target, and each animation frame
 * recolors the arc through getColorForProgress and redraws it. onMeasure sets the square area that
 * onDraw and setStrokeWidth rely on. A custom color resource given in the attributes replaces the
 * graded colors.
 */
package com.peltanor.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.peltanor.R;

public class ProgressCircle extends View {

    /**
     * Field initializers run after the View constructor, so getResources works here; these are the
     * stops of the graded arc color.
     */
    private final int colorVeryLow = getResources().getColor(R.color.score_very_low);
    private final int colorLow = getResources().getColor(R.color.score_low);
    private final int colorMidLow = getResources().getColor(R.color.score_mid_low);
    private final int colorMid = getResources().getColor(R.color.score_mid);
    private final int colorMidHigh = getResources().getColor(R.color.score_mid_high);
    private final int colorHigh = getResources().getColor(R.color.score_high);
    private final int colorMax = getResources().getColor(R.color.score_max);

    /**
     * Bounding rectangle for the widget.
     */
    private RectF bounds = new RectF();

    /**
     * Bounding rectangle for the widget minus half the stroke width
     * (used for drawing a centered stroke).
     */
    private RectF innerBounds = new RectF();

    /**
     * Color resource identifier of the track.
     */
    private int defaultColorRes = R.color.progress_circle_track;

    /**
     * Color resource that replaces the progress gradient when non-zero.
     */
    private int customColorRes;

    /**
     * Paint object for the track.
     */
    private Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Paint object for the progress section.
     */
    private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Width of the ring in pixels.
     */
    private float strokeWidth;

    /**
     * Current progress of the circle.
     */
    private float progress = 0f;

    /**
     * ValueAnimator reference.
     */
    private ValueAnimator animator;

    /**
     * Without attributes the stroke width stays 0 and the default track color applies.
     */
    public ProgressCircle(final Context context) {
	super(context);
	initPaints();
    }

    public ProgressCircle(final Context context, final AttributeSet attrs) {
	super(context, attrs);
	final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProgressCircle, 0, 0);

	// Attribute defaults: a stroke width of 10 pixels, the standard track color, and 0, which
	// means no custom progress color.
	strokeWidth = a.getDimensionPixelSize(0, 10);
	defaultColorRes = a.getResourceId(1, R.color.progress_circle_track);
	customColorRes = a.getResourceId(2, 0);
	a.recycle();
	initPaints();
    }

    /**
     * This form does not read the styled attributes, so it keeps the same defaults as the
     * one-argument constructor.
     */
    public ProgressCircle(final Context context, final AttributeSet attrs, final int defStyle) {
	super(context, attrs, defStyle);
	initPaints();
    }

    /**
     * Initializes the paint objects with their appropriate settings.
     */
    private void initPaints() {
	// Must run after strokeWidth and defaultColorRes are set, because it copies them into the
	// paints.
	progressPaint.setStyle(Paint.Style.STROKE);
	trackPaint.setStyle(Paint.Style.STROKE);
	progressPaint.setStrokeWidth(strokeWidth);
	trackPaint.setStrokeWidth(strokeWidth);
	trackPaint.setColor(getResources().getColor(defaultColorRes));
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	// The area is a square sized to the smaller spec dimension. For example, a 200 by 300 spec
	// with no padding and a stroke of 10 gives an inner oval from 5 to 195, so the centered stroke
	// stays inside the bounds.
	final int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	bounds.set(getPaddingLeft(), getPaddingTop(), size - getPaddingRight(), size - getPaddingBottom());
	innerBounds.set(bounds);
	innerBounds.inset(strokeWidth / 2, strokeWidth / 2);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
	// The track is drawn first so that the arc paints over it. The arc starts at 87 degrees, just
	// short of the bottom, and a progress of 25 sweeps 90 degrees clockwise.
	canvas.drawOval(innerBounds, trackPaint);
	canvas.drawArc(innerBounds, 87, progress / 100 * 360, false, progressPaint);
	super.onDraw(canvas);
    }

    public void setStrokeWidth(final float strokeWidth) {
	this.strokeWidth = strokeWidth;
	// Rebuilds the inner oval from the last measured bounds, which are empty before the first
	// measure.
	innerBounds.set(bounds);
	innerBounds.inset(strokeWidth / 2, strokeWidth / 2);
	progressPaint.setStrokeWidth(strokeWidth);
	trackPaint.setStrokeWidth(strokeWidth);
	invalidate();
    }

    public float getStrokeWidth() {
	return strokeWidth;
    }

    private void setColor(final int color) {
	progressPaint.setColor(color);
    }

    public float getProgress() {
	return progress;
    }

    public void setProgress(final float target) {
	// The animator is created once and reused. Its listener copies each animated value into
	// progress, picks the matching color and redraws.
	if (animator == null) {
	    animator = new ValueAnimator();
	    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

		@Override
		public void onAnimationUpdate(final ValueAnimator animator) {
		    if (animator.getAnimatedValue() != null) {
			progress = (Float) animator.getAnimatedValue();
			setColor(getColorForProgress(progress));
			invalidate();
		    }
		}
	    });
	}

	// Cancelling first makes a new target restart from wherever the arc is now; after the cancel
	// isStarted is false, so the next check can start the animator.
	if (animator.isStarted()) {
	    animator.cancel();
	}

	if (progress != target && !animator.isStarted()) {
	    // The duration is 10 ms per progress point with a 200 ms floor, so 0 to 50 takes 500 ms
	    // and 0 to 10 takes 200 ms. When the target equals the current progress, nothing runs and
	    // the color is left unchanged.
	    animator.setDuration((long) Math.max(200, Math.abs(progress - target) * 1000 / 100));
	    animator.setFloatValues(progress, target);
	    animator.start();
	}
    }

    public void cancelAnimation() {
	if (animator != null && animator.isStarted()) {
	    animator.cancel();
	}
    }

    /**
     * Returns the custom color when one is set. Otherwise it picks a band, 20 wide up to 80 and 10
     * wide above, and blends the band's two colors. For 50 the band is mid-low to mid with a scale
     * of 0.5; for 85 it is mid-high to high with a scale of 0.5. Inputs outside 0 to 100 give a
     * scale outside 0 to 1.
     */
    public int getColorForProgress(final float progress2) {
	int colorToReturn;
	if (customColorRes != 0) {
	    colorToReturn = getResources().getColor(customColorRes);
	} else {

	    int startColor, endColor;
	    float scale;

	    if (progress2 <= 20) {
		startColor = colorVeryLow;
		endColor = colorLow;
		scale = progress2 / 20;
	    } else if (progress2 <= 40) {
		startColor = colorLow;
		endColor = colorMidLow;
		scale = (progress2 - 20) / 20;
	    } else if (progress2 <= 60) {
		startColor = colorMidLow;
		endColor = colorMid;
		scale = (progress2 - 40) / 20;
	    } else if (progress2 <= 80) {
		startColor = colorMid;
		endColor = colorMidHigh;
		scale = (progress2 - 60) / 20;
	    } else if (progress2 <= 90) {
		startColor = colorMidHigh;
		endColor = colorHigh;
		scale = (progress2 - 80) / 10;
	    } else {
		startColor = colorHigh;
		endColor = colorMax;
		scale = (progress2 - 90) / 10;
	    }

	    colorToReturn = interpolateColor(scale, startColor, endColor);
	}
	return colorToReturn;
    }

    /**
     * Blends hue, saturation and value each linearly, so hue travels along its numeric range
     * rather than the shorter way around the wheel; HSVToColor returns a fully opaque color.
     */
    private int interpolateColor(final float scale, final int startColor, final int endColor) {
	final float[] accumulator = new float[3];
	final float[] startHSV = new float[3];
	final float[] endHSV = new float[3];
	Color.colorToHSV(startColor, startHSV);
	Color.colorToHSV(endColor, endHSV);

	for (int i = 0; i < 3; i++) {
	    accumulator[i] = startHSV[i] + (endHSV[i] - startHSV[i]) * scale;
	}

	return Color.HSVToColor(accumulator);

    }
}
