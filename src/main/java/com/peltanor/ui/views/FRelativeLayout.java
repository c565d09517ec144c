/*
 * A RelativeLayout that draws a foreground drawable over its children and adds android's checked
 * state to its drawable state. The foreground comes from the first styled attribute or from
 * setForeground. It is inset by the padding of a nine-patch background, which is captured once in
 * the constructor. setChecked and toggle refresh the drawable state, so a stateful foreground or
 * background can show a checked look.
 */
package com.peltanor.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.peltanor.R;

public class FRelativeLayout extends RelativeLayout implements Checkable {
    private Drawable foregroundDrawable;
    private boolean hasBackgroundPadding = false;
    private Rect padding;
    private boolean checked = false;

    private interface OnCheckedChangeListener {
        void onCheckedChanged(View view, boolean isChecked);
    }

    private OnCheckedChangeListener checkedChangeListener;

    public FRelativeLayout(Context context) {
        super(context);
    }

    public FRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Style attribute index 0 is read as the foreground drawable.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FRelativeLayout, defStyle, 0);
        final Drawable drawable = array.getDrawable(0);
        if (drawable != null) {
            setForeground(drawable);
        }
        array.recycle();

        // The padding is taken only here, so a background set after construction does not change
        // the foreground inset.
        if (getBackground() instanceof NinePatchDrawable) {
            NinePatchDrawable drawable1 = (NinePatchDrawable) getBackground();
            if (drawable1 != null) {
                padding = new Rect();
                if (drawable1.getPadding(padding)) {
                    hasBackgroundPadding = true;
                }
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Passes the current state to the foreground so that a state-list foreground follows
        // pressed, checked and other states.
        if (foregroundDrawable != null) {
            if (foregroundDrawable.isStateful()) {
                foregroundDrawable.setState(getDrawableState());
            }
        }
    }

    private static final int[] checkedStateSet = new int[]{android.R.attr.state_checked};

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so state_checked can be merged into the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, checkedStateSet);
        }
        return drawableState;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (foregroundDrawable != null) {
            setForegroundBounds(w, h);
        }
    }

    private void setForegroundBounds(int w, int h) {
        if (hasBackgroundPadding) {
            // Example: padding of 8 on every side in a 100x50 view gives bounds (8, 8, 92,
            // 42). Bounds are set on size change and when the foreground is replaced.
            foregroundDrawable.setBounds(padding.left, padding.top, w - padding.right, h - padding.bottom);
        } else {
            foregroundDrawable.setBounds(0, 0, w, h);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after super.dispatchDraw so the foreground sits on top of the children.
        super.dispatchDraw(canvas);
        if (foregroundDrawable != null) {
            foregroundDrawable.draw(canvas);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, invalidations and animation callbacks from the foreground drawable would
        // be ignored by the view.
        return super.verifyDrawable(who) || who == foregroundDrawable;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (foregroundDrawable != null) foregroundDrawable.jumpToCurrentState();
    }

    @Override
    public void setForeground(Drawable drawable) {
        // Setting the same drawable again does nothing.
        if (foregroundDrawable != drawable) {
            if (foregroundDrawable != null) {
                // The old drawable is detached so it no longer invalidates or schedules on this
                // view.
                foregroundDrawable.setCallback(null);
                unscheduleDrawable(foregroundDrawable);
            }
            foregroundDrawable = drawable;
            if (drawable != null) {
                // Drawing must be enabled for a layout to draw a foreground; with no foreground it
                // is turned off again.
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    drawable.setState(getDrawableState());
                }
                // Before the first layout, width and height are 0; onSizeChanged sets the real
                // bounds afterwards.
                setForegroundBounds(getWidth(), getHeight());
            } else {
                setWillNotDraw(true);
            }
            requestLayout();
            invalidate();
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // Acts only on a real change. refreshDrawableState leads to onCreateDrawableState, which
        // adds state_checked when checked.
        if (checked != this.checked) {
            this.checked = checked;
            refreshDrawableState();
            if (null != this.checkedChangeListener)
                this.checkedChangeListener.onCheckedChanged(this, this.checked);
        }
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    public void setmOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

}
