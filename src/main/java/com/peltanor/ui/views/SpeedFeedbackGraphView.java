/*
 * Draws a curved line with a marker circle placed along it at a progress position from 0 to 100.
 * initPaint passes the gradient, stroke width and corner effect to the parent's configure and
 * builds the marker paints. onDraw rebuilds and measures the curve from the current size and
 * padding on every frame, then places the marker at the matching fraction of its length.
 */
package com.peltanor.ui.views;

import com.peltanor.R;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.peltanor.util.Utils;

public class SpeedFeedbackGraphView extends AutomaticGraphView {

    /**
     * The table has 101 entries, one for each progress value from 0 to 100. Its first, middle and
     * last entries match the three gradient stops in initPaint.
     */
    public static final String[] GRADIENT_COLORS = { "#87EB53", "#89EA53", "#8BE953", "#8EE953", "#90E854", "#93E854", "#95E754",
	    "#97E755", "#9AE655", "#9CE655", "#9FE556", "#A1E556", "#A3E456", "#A6E456", "#A8E357", "#ABE357", "#ADE257", "#AFE258",
	    "#B2E158", "#B4E158", "#B7E059", "#B9E059", "#BBDF59", "#BEDF59", "#C0DE5A", "#C3DE5A", "#C5DD5A", "#C7DC5B", "#CADC5B", "#CCDB5B",
	    "#CFDB5C", "#D1DA5C", "#D3DA5C", "#D6D95C", "#D8D95D", "#DBD85D", "#DDD85D", "#DFD75E", "#E2D75E", "#E4D65E", "#E7D65F",
	    "#E9D55F", "#EBD55F", "#EED45F", "#F0D460", "#F3D360", "#F5D360", "#F7D261", "#FAD261", "#FCD161", "#FFD162", "#FECF62",
	    "#FECD62", "#FECB62", "#FEC962", "#FEC762", "#FEC562", "#FEC363", "#FEC163", "#FEBF63", "#FEBD63", "#FEBB63", "#FEB963",
	    "#FEB763", "#FEB564", "#FEB364", "#FEB164", "#FDB064", "#FDAE64", "#FDAC64", "#FDAA64", "#FDA865", "#FDA665", "#FDA465",
	    "#FDA265", "#FDA065", "#FD9E65", "#FD9C65", "#FD9A66", "#FD9866", "#FD9666", "#FD9466", "#FD9266", "#FC9166", "#FC8F66",
	    "#FC8D67", "#FC8B67", "#FC8967", "#FC8767", "#FC8567", "#FC8367", "#FC8167", "#FC7F68", "#FC7D68", "#FC7B68", "#FC7968",
	    "#FC7768", "#FC7568", "#FC7368", "#FC7269", "#FC7269" };

    /**
     * These place the quadratic control point at width minus width/2.5 and height minus
     * height/1.5, plus the left and top padding; for 500 by 300 with no padding that is (300,
     * 100).
     */
    private final float controlXDivisor = 2.5f;
    private final float controlYDivisor = 1.5f;
    private PathMeasure pathMeasure;
    private Paint fillPaint;
    private Paint strokePaint;

    private int progress;

    /**
     * Stays true until a position is accepted, so the first computed point is used even if it is
     * out of bounds.
     */
    private boolean isFirstFrame = true;
    protected final int pointRadius = Utils.dipToPixels(10);
    private float lastX;
    private float lastY;

    protected final int strokeWidth3 = Utils.dipToPixels(4);

    protected float pointInset = Utils.dipToPixels(10);

    /**
     * Only this constructor sets an initial progress; the others start at 0.
     */
    public SpeedFeedbackGraphView(final Context context, final int progress) {
	super(context);
	this.context = context;
	this.progress = progress;
    }

    public SpeedFeedbackGraphView(final Context context, final AttributeSet attrs) {
	super(context, attrs);
	this.context = context;
    }

    public SpeedFeedbackGraphView(final Context context, final AttributeSet attrs, final int defStyle) {
	super(context, attrs, defStyle);
	this.context = context;
    }

    @Override
    protected void initPaint() {
	// The gradient spans the width as it is when this runs and is clamped beyond it.
	final LinearGradient lg = new LinearGradient(0, 0, width, 0, new int[] { Color.parseColor("#87EB53"), Color.parseColor("#FFD162"),
		Color.parseColor("#FC7269") }, null, Shader.TileMode.CLAMP);
	final CornerPathEffect cornerPathEffect = new CornerPathEffect(Utils.dipToPixels(10));
	configure(GRADIENT_COLORS, lg, strokeWidth3, null, cornerPathEffect);
	super.initPaint();

	fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	fillPaint.setColor(color);
	fillPaint.setStyle(Paint.Style.FILL);

	strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	strokePaint.setStyle(Paint.Style.STROKE);
	strokePaint.setStrokeWidth(strokeWidth3);
	strokePaint.setColor(context.getResources().getColor(R.color.speed_feedback_graph_stroke));
    }

    @Override
    protected void onDraw(final Canvas canvas) {
	super.onDraw(canvas);

	path.reset();

	path.moveTo(pointInset, pointInset);
	path.quadTo(width - (width / controlXDivisor) + getPaddingLeft(), height - (height / controlYDivisor) + getPaddingTop(), width
		- getPaddingRight() - pointInset, height - getPaddingBottom() - pointInset);
	pathMeasure = new PathMeasure(path, false);

	// The fill color comes from the table entry for progress, so progress must be a valid index
	// into colors. The stroke ring is drawn before the fill circle of the same radius.
	final float[] position = getPointOnPath(progress);
	fillPaint.setColor(Color.parseColor(colors[progress]));
	canvas.drawPath(path, paint);

	canvas.drawCircle(position[0], position[1], pointRadius, strokePaint);
	canvas.drawCircle(position[0], position[1], pointRadius, fillPaint);
    }

    public void setProgress(int progress) {
	// Clamps progress to 0 and, when colors is set, to its last index, then requests a redraw,
	// which may be done from any thread.
	if (progress < 0) {
	    progress = 0;
	} else if (colors != null && progress > colors.length - 1) {
	    progress = colors.length - 1;
	}
	this.progress = progress;
	postInvalidate();
    }

    private float[] getPointOnPath(final int progress) {
	final float[] position = new float[2];
	final float[] tangent = new float[2];
	// Maps progress to a distance along the curve; a length of 400 and a progress of 25 give 100
	// pixels.
	final float animationProgress = pathMeasure.getLength() * (progress / 100F);
	pathMeasure.getPosTan(animationProgress, position, tangent);

	// When the marker circle would cross a view edge, the last accepted point is used instead, so
	// the marker stops at the edge rather than being clipped.
	if (!isFirstFrame && isOutOfBounds(position)) {
	    position[0] = lastX;
	    position[1] = lastY;
	} else {
	    isFirstFrame = false;
	    lastX = position[0];
	    lastY = position[1];
	}

	return position;

    }

    private boolean isOutOfBounds(final float[] point) {
	return point[0] - pointRadius < 0 || point[0] + pointRadius > width || point[1] - pointRadius < 0
		|| point[1] + pointRadius > height;
    }
}
