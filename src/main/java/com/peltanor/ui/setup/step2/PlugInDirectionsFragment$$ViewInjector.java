/*
 * Binds the directions fragment's views once its layout is inflated. It looks up the preview
 * surface and stores it in target.preview. It then attaches click listeners that forward to
 * toggleFlashlight, displayVideo and showOBDDiagram. reset clears only the preview field, so the
 * click listeners stay on their views.
 */
package com.peltanor.ui.setup.step2;

import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;

public class PlugInDirectionsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PlugInDirectionsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, 0x7f0e0285, "field 'mPreview'");
    target.preview = (SurfaceView) view;
 
    view = finder.findRequiredView(source, 0x7f0e0286, "method 'toggleFlashlight'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          // The clicked view is cast to ImageButton, so the view found under this id must be an
          // ImageButton or the click throws ClassCastException.
          target.toggleFlashlight((ImageButton)p0);
        }
      });
    view = finder.findRequiredView(source, 0x7f0e0284, "method 'displayVideo'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.displayVideo();
        }
      });
    view = finder.findRequiredView(source, 0x7f0e0287, "method 'showOBDDiagram'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.showOBDDiagram();
        }
      });
  }

  public static void reset(PlugInDirectionsFragment target) {
    // Runs from ButterKnife.reset in onDestroyView, so preview is null until the next inject.
    target.preview = null;
  }
}
