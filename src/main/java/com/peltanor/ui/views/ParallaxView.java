/*
 * Lets a pager move views by page, scroll offset and display metrics.
 */
package com.peltanor.ui.views;

import android.util.DisplayMetrics;

public interface ParallaxView {

    public void updateParallax(int page, int offset, DisplayMetrics dm);
}
