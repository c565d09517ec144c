/*
 * A View base for drawing a stroked graph line. configure stores the stroke settings, and
 * onSizeChanged records the size and, on the first size change, builds the shared Paint from those
 * settings. Because the Paint is built only once, configure must run before the first layout, and
 * later configure calls do not change it. The path, discountHistories and colors fields are kept
 * for code that draws with this Paint.
 */
package com.peltanor.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.peltanor.net.ResponsesInternal;

public class AutomaticGraphView extends View {
    protected Context context;

    protected int width, height;

    protected boolean initialized = false;
    protected Paint paint;

    protected Path path = new Path();

    protected ResponsesInternal.ProgramStatus.DiscountHistory[] discountHistories;

    protected String[] colors;
    protected Integer strokeWidth;
    protected Shader shader;
    protected Integer color;
    protected PathEffect pathEffect;

    public AutomaticGraphView(Context context) {
        super(context);
        this.context = context;
    }

    public AutomaticGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AutomaticGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = widthMeasureSpec;
        int measuredHeight = heightMeasureSpec;

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;

        // The initialized flag makes later size changes update only width and height.
        if (!initialized) {
            initPaint();
        }
    }

    protected void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // strokeWidth is unboxed here, so it must have been set through configure before the view
        // is first sized.
        paint.setStrokeWidth(strokeWidth);
        // A shader takes priority, and color is ignored whenever a shader is set.
        if (shader != null) {
            paint.setShader(shader);
        } else {
            paint.setColor(color);
        }
        if (pathEffect != null) {
            paint.setPathEffect(pathEffect);
        }
        initialized = true;
    }

    /**
     * colors, shader and strokeWidth keep their old values when passed null, but color and
     * pathEffect are always overwritten. When color is null and colors is given, colors[0] is
     * parsed; for example {"#FF0000"} sets opaque red. When both are null, color becomes null.
     */
    public void configure(String[] colors, Shader shader, Integer strokeWidth, Integer color, PathEffect pathEffect) {
        if (colors != null) {
            this.colors = colors;
        }
        if (shader != null) {
            this.shader = shader;
        }
        if (strokeWidth != null) {
            this.strokeWidth = strokeWidth;
        }
        if (color == null && colors != null) {
            this.color = Color.parseColor(colors[0]);
        } else {
            this.color = color;
        }
        this.pathEffect = pathEffect;
    }

}
