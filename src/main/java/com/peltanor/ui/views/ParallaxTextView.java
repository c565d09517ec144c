/*
 * Shifts and fades a text view as a horizontal pager scrolls, using per-view factors read from
 * layout attributes. The pager passes the current page and pixel offset to updateParallax. The
 * view shows itself only while its own page is entering or leaving, and is hidden otherwise.
 */
package com.peltanor.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.peltanor.R;

public class ParallaxTextView extends HTMLTextView implements ParallaxView {

    private boolean fadeIn, fadeOut;
    private float inXFactor, outXFactor, inYFactor, outYFactor;
    private int page;

    public ParallaxTextView(final Context context) {
	super(context);
    }

    public ParallaxTextView(final Context context, final AttributeSet attrs) {
	super(context, attrs);
	loadAttributes(context, attrs);
    }

    public ParallaxTextView(final Context context, final AttributeSet attrs, final int defStyle) {
	super(context, attrs, defStyle);
	loadAttributes(context, attrs);
    }

    /**
     * Reads the styled values by index, so the styleable must list page, the four factors, then
     * the two fade flags in that order; unset values default to 0 or false.
     */
    public void loadAttributes(final Context context, final AttributeSet attrs) {
	final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ParallaxTextView, 0, 0);

	page = a.getInt(0, 0);
	inXFactor = a.getFloat(1, 0);
	outXFactor = a.getFloat(2, 0);
	inYFactor = a.getFloat(3, 0);
	outYFactor = a.getFloat(4, 0);
	fadeIn = a.getBoolean(5, false);
	fadeOut = a.getBoolean(6, false);

	a.recycle();
    }

    @Override
    public void updateParallax(final int page, final int offset, final DisplayMetrics dm) {
	// Incoming case, where the distance still to scroll is width minus offset. With a width of
	// 1000, an offset of 250 and an inXFactor of 0.5, translation X is 375 and shrinks to 0 as the
	// offset reaches the width; the fade-in alpha is 0.25.
	if (page == this.page - 1 || page == this.page + 6) {
	    this.setVisibility(View.VISIBLE);
	    this.setTranslationX((dm.widthPixels - offset) * inXFactor);
	    this.setTranslationY(0 - (dm.widthPixels - offset) * inYFactor);
	    if (fadeIn) {
		this.setAlpha(1 - ((float) (dm.widthPixels - offset) / (float) dm.widthPixels));
	    } else {
		this.setAlpha(1);
	    }
	} else if (page == this.page) {
	    this.setVisibility(View.VISIBLE);
	    this.setTranslationX(0 - offset * outXFactor);
	    this.setTranslationY(0 - offset * outYFactor);
	    if (fadeOut) {
		this.setAlpha(1 - ((float) offset / (float) dm.widthPixels));
	    } else {
		this.setAlpha(1);
	    }
	} else {
	    this.setVisibility(View.GONE);
	}
    }
}
