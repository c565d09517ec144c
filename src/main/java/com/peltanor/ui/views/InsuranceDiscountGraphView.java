/*
 * Draws a line chart of discount percentages over a range of days. The line is revealed by an
 * animation and ends in a labelled marker at the last point. setDateRange lists every day in the
 * range and setData supplies the history entries. initPaint then builds the paints and the path,
 * with one point for each day that matches the next history entry. The first onDraw starts an
 * ObjectAnimator that drives setPhase, which shifts a dash effect so the stroke grows along the
 * path. When the animation ends, onDraw adds the marker circle and the last entry's percentage.
 */
package com.peltanor.ui.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

import com.peltanor.R;
import com.peltanor.exceptions.AutomaticPlatformException;
import com.peltanor.exceptions.DateFormatException;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.util.ALog;
import com.peltanor.util.Log;
import com.peltanor.util.Utils;
import com.crashlytics.android.Crashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;

public class InsuranceDiscountGraphView extends AutomaticGraphView {
    /**
     * Horizontal divisor: the usable width is split into 100 columns, one per day position.
     */
    public final static Integer MAX_PERCENT = 100;
    /**
     * Vertical divisor: the usable height is split into 35 steps, one per percentage point.
     */
    public final static Integer DISCOUNT_STEPS = 35;

    private List<Date> dates = new ArrayList<Date>();
    protected final int pointRadius = Utils.dipToPixels(4);
    protected final int strokeWidth2 = Utils.dipToPixels(2);
    private boolean clearRequested = false;
    /**
     * Lets startAnimation create its animator only once per view.
     */
    private boolean animationPending = true;
    private ObjectAnimator animator;
    protected float padding = Utils.dipToPixels(20);
    private int animationDuration;
    private Paint fillPaint;
    private Paint strokePaint;
    private Paint pointPaint;
    private Paint labelPaint;
    private Paint labelOutlinePaint;
    private float phase;
    private float pathLength;
    /**
     * Set by the animator's end callback; until then, each onDraw calls startAnimation.
     */
    private Boolean animationDone = false;
    /**
     * Index of the last history entry, or -1 when there are none; its percentage becomes the end
     * label.
     */
    private int lastDataIndex = -1;
    /**
     * Parses history date strings such as 2020-03-15 so they can be compared by day.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * After initPaint, pointX and pointY hold the last drawn point, where the marker goes, and
     * startX and startY hold the first.
     */
    Integer pointX=null, pointY=null, startX=null, startY=null;
    PathEffect dashEffect;

    public InsuranceDiscountGraphView(Context context) {
        super(context);
        this.context = context;
    }

    public InsuranceDiscountGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public InsuranceDiscountGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    protected void initPaint() {
        // render this view in a software layer
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);

        int fillColor = getResources().getColor(R.color.insurance_purple);
        int color = getResources().getColor(R.color.insurance_purple_alt);
        int labelTextSize = Utils.dipToPixels(10);

        if (discountHistories == null || discountHistories.length == 0) {
            lastDataIndex = -1;
        } else {
            // Uses whatever discountHistories holds when initPaint runs, so setData has to be
            // called first.
            lastDataIndex = discountHistories.length - 1;
        }

        if (dates.size() == 0) {
            animationDuration = 100;
        } else {
            // Gives 40 ms per day; for example, 30 days give 1200 ms.
            animationDuration = dates.size() * 40;
        }

        configure(null, null, strokeWidth2, color, null);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(this.color);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth2);

        pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointPaint.setColor(this.color);
        pointPaint.setStyle(Paint.Style.FILL);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(getResources().getColor(R.color.insurance_dark_gray));
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(labelTextSize);
        labelPaint.setFakeBoldText(true);

        labelOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelOutlinePaint.setColor(fillColor);
        labelOutlinePaint.setTextAlign(Paint.Align.CENTER);
        labelOutlinePaint.setTextSize(labelTextSize);
        labelOutlinePaint.setStyle(Paint.Style.STROKE);
        labelOutlinePaint.setStrokeWidth(Utils.dipToPixels(4));
        labelOutlinePaint.setFakeBoldText(true);

        // Update sizes and padding
        padding = getPaddingLeft();
        // Both values use integer division. For example, width 520 and padding 20 give 5px per
        // column, and height 370 gives 350/35 = 10px per percentage step.
        int gridSpacingX  = (int) (width - padding) / InsuranceDiscountGraphView.MAX_PERCENT;
        int gridSpacingY  = (int) (height - padding) / InsuranceDiscountGraphView.DISCOUNT_STEPS;

        super.initPaint();

        ALog.logVerbose("Graph", "cornerRad = " + gridSpacingX + ", gridSpacingX = " + gridSpacingX
                    + ", padding = " + padding + " w = " + width + ", h = " + height + ", discountStepPx: " + gridSpacingY);

        path.reset();
        paint.setPathEffect(new CornerPathEffect(Utils.dipToPixels(gridSpacingX)));

        // Both dates and discountHistories must be set before initPaint runs, or the path stays
        // empty.
        if (lastDataIndex > -1 && dates.size() > 0) {
            Boolean drawing = false;
            int discountPercentInt = (int) Math.round(discountHistories[0].discount_percentage);
            int index = 1;
            int dataIndex = 0;
            boolean firstPoint = true;
            // Days are walked in order, while dataIndex moves through the histories only on a
            // match. The histories therefore have to be in date order, each on a day inside the
            // range. An entry whose day is never reached stops every later entry from matching.
            Iterator<Date> i = dates.iterator();
            while (i.hasNext()) {
                Date pointDate = i.next();
                try {
                    // Once dataIndex passes the end, this access throws
                    // ArrayIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException.
                    // That exception is caught below, so the remaining days draw nothing.
                    ResponsesInternal.ProgramStatus.DiscountHistory data = discountHistories[dataIndex];
                    Log.debug("Graph", "Comparing day: " + pointDate.toString() + " (index " + dataIndex + ") and data: " + data.date);
                    try {
                        // isSameDay compares only the calendar day and ignores the time of day.
                        if (DateUtils.isSameDay(pointDate, dateFormat.parse(data.date))) {
                            discountPercentInt = (int) Math.round(data.discount_percentage);
                            drawing = true;
                            Log.debug("Graph", "Same day!  Drawing point: " + discountPercentInt);
                            dataIndex ++;
                        } else {
                            Log.debug("Graph", "NOT the same day.  Not drawing.");
                            drawing = false;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        Crashlytics.logException(new DateFormatException("Error parsing Insurance Program date strings! Padding failed."));
                    }
                } catch (IndexOutOfBoundsException e) {
                    Log.debug("Graph", "IndexOOBException!  Not drawing.");
                    drawing = false;
                }
                if (drawing) {
                    // index counts days from 1, so x follows the date's position rather than the
                    // data's. With the spacing above, day 3 at 12% gives x = 20 + 15 = 35 and y =
                    // 370 - 120 - 20 = 230.
                    pointX = (int) padding + (gridSpacingX * index);
                    pointY = Math.round(height - (discountPercentInt * gridSpacingY) - (int)padding);
                    Log.debug("Graph", "Line " + index + " to " + pointX + ", " + pointY + " (% = " + discountPercentInt + ")");
                    // The first matched day starts the path, and each later match adds a line to
                    // it.
                    if (firstPoint) {
                        path.moveTo(pointX, pointY);
                        startX = pointX;
                        startY = pointY;
                        firstPoint = false;
                    } else {
                        path.lineTo(pointX, pointY);
                    }

                }
                index++;
            }
        }

        //Initialize dashPathEffect here so that it can be used in re-drawing later:
        pathLength = new PathMeasure(path, false).getLength();
        phase = pathLength;
        // The pattern is pathLength on then pathLength off. With phase equal to pathLength, the
        // whole path falls in the gap and nothing shows; phase 0 shows all of it.
        dashEffect = new DashPathEffect(new float[] {pathLength,pathLength}, phase);
        paint.setPathEffect(dashEffect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (clearRequested) {
            canvas.drawColor(Color.TRANSPARENT);
            clearRequested = false;
        } else {
            canvas.drawPath(path, paint);
            // The marker is drawn only after the animation has ended and history exists. Otherwise
            // startAnimation is called, which does nothing after its first run.
            if (animationDone &&  discountHistories != null && lastDataIndex > -1) {
                if(pointX != null && pointY != null) {
                    canvas.drawCircle(pointX, pointY, pointRadius, fillPaint);
                    canvas.drawCircle(pointX, pointY, pointRadius, strokePaint);
                    int x = pointX;
                    // Places the label's baseline 12dp above the point.
                    int y = pointY - Utils.dipToPixels(12);
                    String current_value = String.valueOf(Math.round(discountHistories[lastDataIndex].discount_percentage)) + "%";

                    // The thick outline is drawn first in the fill colour, so the text drawn over
                    // it stands out from the line.
                    canvas.drawText(current_value, x, y, labelOutlinePaint);
                    canvas.drawText(current_value, x, y, labelPaint);
                }
                else
                    Crashlytics.logException(new AutomaticPlatformException("Insurance date mismatch!  Didnt draw graph."));
            } else {
                startAnimation();
            }
        }
    }

    /**
     * The animator calls this each frame through the property name "phase". A new DashPathEffect
     * is built because an effect's phase is fixed when it is created.
     */
    public void setPhase(float phase) {
        this.phase = phase;
        dashEffect = new DashPathEffect(new float[] {pathLength,pathLength}, phase);
        paint.setPathEffect(dashEffect);
        invalidate();
    }

    public void startAnimation() {
        if (animationPending) {
            // Animates the phase from pathLength down to 0, which reveals the line from its start
            // to its end.
            animator = ObjectAnimator.ofFloat(this, "phase", new float[] {pathLength, 0f});
            if (animationDuration < 0) {
                animationDuration = 0;
            }
            animator.setDuration(animationDuration);
            ALog.logVerbose("Graph", "mAnimationDuration: " + animationDuration);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    ALog.logVerbose("Graph", "onAnimationStart()");
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // postInvalidate asks for another draw, which now adds the marker and label.
                    animationDone = true;
                    postInvalidate();
                    ALog.logVerbose("Graph", "onAnimationEnd()");
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    ALog.logVerbose("Graph", "onAnimationCancel()");
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                    ALog.logVerbose("Graph", "onAnimationRepeat()");
                }
            });
            animator.start();
            animationPending = false; // start only once
        }
    }


    public void setData(ResponsesInternal.ProgramStatus.DiscountHistory[] data) {
        discountHistories = data;
    }


    public void setDateRange(Date startDate, Date endDate) {
        // Replaces any list set earlier.
        dates = new ArrayList<Date>();

        // add all the dates between the start and end
        dates.add(startDate);

        // Both ends are included; for example, a start and end three days apart give 4 dates.
        int dayDifference = daysBetween(startDate, endDate) + 1;
        for (int i = 1; i < dayDifference; i++) {
            // Each date is offset from startDate rather than from the previous date.
            Date newDate = DateUtils.addDays(startDate, i);
            dates.add(newDate);
        }

        Log.debug("Graph", "date range size: " + dates.size());
    }

    public int daysBetween(Date startDate, Date endDate) {
        long diff = endDate.getTime() - startDate.getTime();
        // 86,400,000 ms per day, rounded to the nearest day. If the end is before the start, only
        // startDate is kept.
        long diffDays = Math.round(diff / (24.0 * 60 * 60 * 1000));
        return (int) diffDays;
    }

    public ResponsesInternal.ProgramStatus.DiscountHistory[] getData() {
        return discountHistories;
    }
}
