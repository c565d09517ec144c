/*
 * Moves and fades an image as a paged view scrolls, with each instance tied to one page set in
 * XML. readAttributes loads the page number, the in and out translation factors and the fade
 * flags. updateParallax, from the ParallaxView interface, places the image from the current
 * position and pixel offset. The image slides in while its page is entering, slides out while its
 * page is current, and is hidden otherwise.
 */
package com.peltanor.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.peltanor.R;

public class ParallaxImageView extends ImageView implements ParallaxView {

    private int page;

    /**
     * Pixels moved per pixel of scroll still remaining while the page enters.
     */
    private float translateXIn;
    private float translateYIn;

    /**
     * Pixels moved per pixel of scroll offset while the page leaves.
     */
    private float translateXOut;
    private float translateYOut;

    private boolean fadeIn;
    private boolean fadeOut;

    /**
     * Without attributes, every field keeps its default: page 0, no translation and no fading.
     */
    public ParallaxImageView(Context context) {
        super(context);
    }

    public ParallaxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    public ParallaxImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs);
    }

    public void readAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ParallaxImageView, 0, 0);

        page = ta.getInt(R.styleable.ParallaxImageView_page, 0);

        translateXIn = ta.getFloat(R.styleable.ParallaxImageView_translateX_in, 0f);
        translateXOut = ta.getFloat(R.styleable.ParallaxImageView_translateX_out, 0f);

        translateYIn = ta.getFloat(R.styleable.ParallaxImageView_translateY_in, 0f);
        translateYOut = ta.getFloat(R.styleable.ParallaxImageView_translateY_out, 0f);

        fadeIn = ta.getBoolean(R.styleable.ParallaxImageView_fade_in, false);
        fadeOut = ta.getBoolean(R.styleable.ParallaxImageView_fade_out, false);

        ta.recycle();
    }

    @Override
    public void updateParallax(int position, int positionOffsetPixels, DisplayMetrics m) {
        // entering
        if ((position == page - 1 || position == (page + 6)) && (positionOffsetPixels != 0)) {
            setVisibility(VISIBLE);

            // translate the image
            setTranslationX(translateXIn * (m.widthPixels - positionOffsetPixels));
            setTranslationY(0 - translateYIn * (m.widthPixels - positionOffsetPixels));

            if (fadeIn) {
                // Alpha equals the fraction already scrolled; with the same numbers, 1 - 810/1080
                // = 0.25.
                setAlpha(1f - (float) (m.widthPixels - positionOffsetPixels) / (float) m.widthPixels);
            } else {
                setAlpha(1f);
            }
        }

        // current
        else if (position == page) {
            setVisibility(VISIBLE);

            // translate the image
            setTranslationX(0 - translateXOut * positionOffsetPixels);
            setTranslationY(0 - translateYOut * positionOffsetPixels);

            if (fadeOut) {
                // For example, offset 540 on a 1080px-wide screen gives alpha 0.5.
                setAlpha(1f - (float) positionOffsetPixels / (float) m.widthPixels);
            } else {
                setAlpha(1f);
            }
        }

        // all others
        else {
            // Hidden with GONE, so it takes no layout space until its page comes near again.
            setVisibility(GONE);
        }
    }
}
