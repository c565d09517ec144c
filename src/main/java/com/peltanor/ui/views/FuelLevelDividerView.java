/*
 * Draws a horizontal divider across the view's vertical center with a downward V notch at
 * dividerX, 30 px on each side. setFuelPercent places the notch between two x positions, and the
 * new position appears at the next onDraw, because the method does not redraw by itself.
 */
package com.peltanor.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.peltanor.R;

public class FuelLevelDividerView extends View {

    private final int notchSize = 30;
    private Path path;
    private Paint paint;
    private int centerY;
    private int width;
    private int dividerX;

    public FuelLevelDividerView(Context context) {
        super(context);
        initPaint();
    }

    public FuelLevelDividerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public FuelLevelDividerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        path = new Path();
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(R.color.level_fuel_divider));
        paint.setStrokeWidth(2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The center and width are taken on the first draw only, so a later resize keeps the old
        // values.
        if(centerY == 0) {
            centerY = getHeight()/2;
            width = getWidth();
        }

        path.reset();
        path.moveTo(0, centerY);
        path.lineTo(dividerX - notchSize, centerY);
        path.lineTo(dividerX, centerY + notchSize);
        path.lineTo(dividerX + notchSize, centerY);
        path.lineTo(width, centerY);

        canvas.drawPath(path, paint);
    }

    public void setFuelPercent(int fuel, int top, int bottom) {
        // Linear interpolation with integer division. Example: top 100, bottom 300, fuel 25 gives
        // 200*25/100 + 100 = 150.
        dividerX  = (((bottom - top) * fuel) / 100) + top;
    }
}
