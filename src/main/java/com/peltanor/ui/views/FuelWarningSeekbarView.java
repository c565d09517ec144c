/*
 * Draws a fuel-warning scale: four marker bitmaps across the top, a short vertical tick under
 * each, and a thick warning band running from the first tick to the right edge. Sizes come from
 * the screen's physical dpi. The track width is taken on the first draw, and the markers sit at
 * its start, a quarter, a half, and its end. All markers are positioned with the second bitmap's
 * width and height.
 */
package com.peltanor.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.peltanor.R;

public class FuelWarningSeekbarView extends View {

    private Bitmap startMarker;
    private Bitmap firstMarker;
    private Bitmap secondMarker;
    private Bitmap endMarker;

    private float segmentLength = 30;
    private float densityX;
    private float densityY;
    private int viewHeight;
    private int trackWidth;
    private Paint warningPaint;
    private Paint linePaint;
    private int bitmapHeight;
    private int bitmapWidth;

    public FuelWarningSeekbarView(Context context) {
        super(context);
        init();
    }

    public FuelWarningSeekbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FuelWarningSeekbarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Physical dpi divided by DENSITY_DEFAULT (160) gives a scale factor for each axis; for
        // example ydpi 320 gives densityY 2.
        densityX = metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT;
        densityY = metrics.ydpi / DisplayMetrics.DENSITY_DEFAULT;

        // The tick length becomes 30 scaled by densityY, for example 60 px at densityY 2, and the
        // warning band's stroke is half of that.
        segmentLength *= densityY;

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(getResources().getColor(R.color.black));
        linePaint.setStrokeWidth(4);

        warningPaint = new Paint();
        warningPaint.setStyle(Paint.Style.STROKE);
        warningPaint.setColor(getResources().getColor(R.color.error_subtitle));
        warningPaint.setStrokeWidth(segmentLength/2);

        startMarker = BitmapFactory.decodeResource(getResources(), R.drawable.btn_01);
        firstMarker = BitmapFactory.decodeResource(getResources(), R.drawable.btn_02);
        secondMarker = BitmapFactory.decodeResource(getResources(), R.drawable.btn_03);
        endMarker = BitmapFactory.decodeResource(getResources(), R.drawable.btn_04);

        bitmapHeight = firstMarker.getHeight();
        bitmapWidth = firstMarker.getWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Padding values are scaled: at densityX 2 the left inset is 20 px.
        float start = 10*densityX;
        float topPadding = 4*densityY;
        float bottomPadding = 4*densityY;
        float offsetTop = bitmapHeight + bottomPadding;

        // trackWidth is the view width minus the inset on both sides, taken once on the first
        // draw. Example: width 1000 at densityX 2 gives 960.
        if(viewHeight == 0) {
            viewHeight = getHeight();
            trackWidth = (int) (getWidth() - 2*start);
        }

        // The band runs from the first tick's x to the right edge, centered halfway down the
        // ticks.
        canvas.drawLine(start + (bitmapWidth/2), topPadding + offsetTop + segmentLength * 0.5f, getWidth(), topPadding + offsetTop + segmentLength * 0.5f, warningPaint);
        canvas.drawBitmap(startMarker, start, topPadding, linePaint);
        canvas.drawLine(start + (bitmapWidth/2), topPadding + offsetTop, start + (bitmapWidth/2), topPadding + offsetTop + segmentLength, linePaint);

        // With trackWidth 960 and start 20, the second marker is centered at 260 and the third at
        // 500; trackWidth/4 uses integer division.
        float firstStart = start + (trackWidth/4);
        canvas.drawBitmap(firstMarker, firstStart - bitmapWidth/2, topPadding, linePaint);
        canvas.drawLine(firstStart, topPadding + offsetTop, firstStart, topPadding + offsetTop + segmentLength, linePaint);

        float secondStart = firstStart + (trackWidth/4);
        canvas.drawBitmap(secondMarker, secondStart - bitmapWidth/2, topPadding, linePaint);
        canvas.drawLine(secondStart, topPadding + offsetTop, secondStart, topPadding + offsetTop + segmentLength, linePaint);

        // The last marker's left edge is placed one bitmap width before the track end, so its tick
        // is at its center.
        float lastStart = start + trackWidth - bitmapWidth;
        canvas.drawBitmap(endMarker, lastStart, topPadding, linePaint);
        canvas.drawLine(lastStart + (bitmapWidth/2), topPadding + offsetTop, lastStart + (bitmapWidth/2), topPadding + offsetTop + segmentLength, linePaint);
    }
}
