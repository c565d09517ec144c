/*
 * Binds and unbinds the two FrameLayout fields of ClearMILKOEOParentFragment. inject looks up each
 * required view by id in the source and casts it to FrameLayout. reset sets both fields to null,
 * so the fragment no longer holds views from a destroyed layout.
 */
package com.peltanor.ui.mil.clear;

import butterknife.ButterKnife;

import com.peltanor.R;

public class ClearMILKOEOParentFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.mil.clear.ClearMILKOEOParentFragment target, Object source) {
    target.frontContainer = (android.widget.FrameLayout) finder.findRequiredView(source, R.id.container_front, "field 'mContainerFront'");
    target.backContainer = (android.widget.FrameLayout) finder.findRequiredView(source, R.id.container_back, "field 'mContainerBack'");
  }

  public static void reset(com.peltanor.ui.mil.clear.ClearMILKOEOParentFragment target) {
    target.frontContainer = null;
    target.backContainer = null;
  }
}
