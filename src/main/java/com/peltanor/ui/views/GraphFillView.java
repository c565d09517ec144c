/*
 * Draws a vertical fill bar with its rounded percentage printed inside it, as a TextView subclass.
 * setFill clamps a value into 0..1, derives the label text and the fill's top edge, and onDraw
 * paints a rounded rectangle from that edge to the bottom. animateTo steps the fill toward a
 * target on a background scheduled thread, updating fillTop and posting invalidations. Meanwhile
 * the UI thread reads the volatile fill and fillTop in onDraw. The size is taken from the canvas
 * on the first draw, and until then setFill leaves fillTop for onDraw to compute.
 */
package com.peltanor.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.peltanor.util.Utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GraphFillView extends TextView {

    /**
     * Fraction of the height that is filled, from 0 to 1. It is volatile because the animation
     * thread writes it.
     */
    private volatile float fill;
    private float startFill;
    private Paint fillPaint;
    private Paint textPaint;
    private Paint backgroundPaint;

    private String text = "";
    /**
     * Stays true until the first onDraw records width and height from the canvas.
     */
    private boolean needsMeasure = true;
    private int width;
    private int height;
    /**
     * Computed as height * (1 - fill); for example, height 200 and fill 0.25 give 150.
     */
    private volatile int fillTop;       //Defines top edge of fill
    private int textSize;
    private int padding;

    /**
     * Runs the current animation; each startAnimation replaces it and shuts down the previous one.
     */
    private ScheduledExecutorService executor;

    public GraphFillView(Context context) {
        super(context);
        initPaints();
    }

    public GraphFillView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public GraphFillView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(Color.parseColor("#00b7d4"));
        fillPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        textSize = Utils.dpToPx(10);
        textPaint.setTextSize(textSize);

        padding = Utils.dpToPx(5);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(Color.parseColor("#99000000"));
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    public float getFill() {
        return fill;
    }

    public synchronized void setFill(float fill) {
        if(fill > 1)
            fill = 1;
        else if(fill < 0)
            fill = 0;

        this.fill = fill;
        // Rounds to a whole percent. For example, 0.004 rounds to 0 and gives empty text, which
        // onDraw treats as nothing to draw.
        int percent = Math.round(this.fill * 100);
        if(percent == 0)
            this.text = "";
        else {
            this.text = String.valueOf(percent);
        }
        // Before the first draw the height is still 0, so fillTop is left for onDraw to compute.
        if(!needsMeasure) {
            fillTop = (int) (height * (1 - this.fill));
            invalidate();
        }
    }

    /**
     * Animate the fill progress from its current value to new fill
     * @param fill the final fill value to animate to
     */
    public synchronized void animateTo(float fill) {
        // Records the starting point. setFill then stores the clamped target and its text, and
        // startAnimation reads that target back before rewinding fill to startFill.
        startFill = this.fill;
        setFill(fill);
        startAnimation();
    }

    private synchronized void startAnimation() {
        // Each tick checks isShutdown under the same lock, so a replaced animation stops changing
        // fill.
        if(executor != null)
            executor.shutdown();

        final float finalFill = fill;
        final float range = fill - startFill;
        fill = startFill;
        // Twenty-five equal steps at a 10 ms period take about 250 ms; for example, going from 0.2
        // to 0.7 moves by 0.02 per tick.
        final float step = range / 25;
        // A zero range, when the target equals the start, takes the upward branch. There the first
        // tick already reaches finalFill and shuts the executor down.
        final int direction = (int) Math.signum(range);

        final ScheduledExecutorService taskExecutor = Executors.newScheduledThreadPool(1);
        executor = taskExecutor;
        taskExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                synchronized(GraphFillView.this) {
                    if(taskExecutor.isShutdown())
                        return;
                    if(direction >= 0) {    //if moving upwards
                        fill += step;
                        // Clamping keeps floating-point overshoot from passing the target.
                        if(fill > finalFill)
                            fill = finalFill;
                        fillTop = (int) (height * (1 - fill));
                        // Uses postInvalidate because this runs off the UI thread.
                        postInvalidate();

                        if(fill >= finalFill)
                            taskExecutor.shutdown();
                    } else {
                        fill += step;   //step is negative, fill decreases!
                        if(fill < finalFill)
                            fill = finalFill;
                        fillTop = (int) (height * (1 - fill));
                        postInvalidate();

                        if(fill <= finalFill) {
                            taskExecutor.shutdown();
                        }
                    }
                }
            }
        }, 0, 10, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(needsMeasure) {
            this.width = canvas.getWidth();
            this.height = canvas.getHeight();
            fillTop = (int) (height * (1 - fill));
            needsMeasure = false;
        }

        // A fill that rounds to 0% draws neither the bar nor the label.
        if(!text.isEmpty()) {
            canvas.drawRoundRect(new RectF(0, fillTop, width, height), 5, 5, fillPaint);
            drawLabel(canvas, fillTop);
        }
    }

    private void drawLabel(Canvas canvas, int fillTop) {
        int height = canvas.getHeight() - fillTop;
        int y;
        // The label goes inside the bar, with its baseline at padding + textSize below the top
        // edge, when the bar has room for the text plus padding on both sides. Otherwise the label
        // sits one padding above the bar. For example, with textSize 30 and padding 15, a bar 60
        // tall holds the label inside.
        if(height >= textSize + padding * 2)
            y = padding + textSize + fillTop;
        else
            y = fillTop - padding;

        // Align.CENTER set in initPaints makes the x value the centre of the text.
        canvas.drawText(text, canvas.getWidth() / 2, y, textPaint);
    }
}
