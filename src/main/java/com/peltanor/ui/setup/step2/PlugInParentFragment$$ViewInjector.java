/*
 * Binds the parent fragment's three stacked FrameLayout containers (front, back and next) from the
 * inflated view. reset sets all three back to null, so they can only be used between inject and
 * onDestroyView.
 */
package com.peltanor.ui.setup.step2;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

public class PlugInParentFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, PlugInParentFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, 0x7f0e011c, "field 'mContainerFront'");
    target.mContainerFront = (FrameLayout) view;

    view = finder.findRequiredView(source, 0x7f0e011d, "field 'mContainerBack'");
    target.mContainerBack = (FrameLayout) view;

    view = finder.findRequiredView(source, 0x7f0e0288, "field 'mContainerNext'");
    target.mContainerNext = (FrameLayout) view;
  }

  public static void reset(PlugInParentFragment target) {
    target.mContainerFront = null;
    target.mContainerBack = null;
    target.mContainerNext = null;
  }
}
