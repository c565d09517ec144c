/*
 * Draws the car drawable as a silhouette in one color. The image is reduced to an alpha-only
 * bitmap once at construction, and the paint color starts as the current vehicle's color, or white
 * when there is no current vehicle. setColor changes the color and redraws, and draw paints the
 * silhouette under the ImageView's own content.
 */
package com.peltanor.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.peltanor.R;
import com.peltanor.data.UserInfo;
import com.peltanor.util.Utils;

public class CarView extends ImageView {

    private Bitmap carBitmap;
    private final Paint paint = new Paint();

    public CarView(Context context) {
        super(context);
        init();
    }

    public CarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Converting to alpha-only means the Paint color, not the image's pixels, decides what
        // color the car is drawn in.
        this.carBitmap = toAlphaBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.garage_car));
        final int color;
        if(UserInfo.getInstance().getCurrentVehicleInfo() == null) {
            color = Color.WHITE;
        } else {
            color = Utils.rgbaStringToColor(UserInfo.getInstance().getCurrentVehicleInfo().color);
        }
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        // The silhouette is drawn at the top-left before super.draw, so any ImageView content is
        // drawn over it.
        canvas.drawBitmap(carBitmap, 0, 0, paint);
        super.draw(canvas);
    }

    public void setColor(int color) {
        // Skips the invalidate when the color is unchanged.
        if(color != getColor()) {
            paint.setColor(color);
            invalidate();
        }
    }

    public int getColor() {
        return paint.getColor();
    }

    private static Bitmap toAlphaBitmap(Bitmap bitmap) {
        // ALPHA_8 keeps only the alpha channel of the source, so drawing it later with a Paint
        // fills the shape with that Paint's color.
        Bitmap alpha = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ALPHA_8);
        Canvas alphaCanvas = new Canvas(alpha);
        alphaCanvas.drawBitmap(bitmap, 0, 0, null);
        return alpha;
    }

}
