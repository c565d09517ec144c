/*
 * Binds the start-engine layout's overlay, two ignition layouts, progress bar, status text and
 * header into a StartEngineFragment. It also makes the two ignition containers call
 * showButtonIgnition and showKeyIgnition. reset nulls the six stored fields; the containers are
 * held only by their listeners.
 */
package com.peltanor.ui.setup.step3;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.ui.views.HTMLTextView;

public class StartEngineFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final StartEngineFragment target, Object source) {
    // The overlay and the two layouts are stored as plain View with no cast, and only visibility
    // is changed on them.
    target.registeringOverlay = finder.findRequiredView(source, R.id.registering_overlay, "field 'mRegisteringOverlay'");
    target.keyIgnitionLayout = finder.findRequiredView(source, R.id.key_ignition_layout, "field 'mKeyIgnitionLayout'");
    target.buttonIgnitionLayout = finder.findRequiredView(source, R.id.button_ignition_layout, "field 'mButtonIgnitionLayout'");
    target.progressBar = (ProgressBar) finder.findRequiredView(source, R.id.progress_bar, "field 'mProgressBar'");
    target.statusText = (TextView) finder.findRequiredView(source, R.id.status_text_view, "field 'mStatusTextView'");
    target.headerTitle = (HTMLTextView) finder.findRequiredView(source, R.id.text_title, "field 'mHeaderTitleTextView'");
    View view;
    // Each container shows its own instruction layout and hides the other.
    view = finder.findRequiredView(source, R.id.button_ignition_container, "method 'switchToButtonIgnition'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(
        View p0
      ) {
        target.showButtonIgnition();
      }
    });
    view = finder.findRequiredView(source, R.id.key_ignition_container, "method 'switchToKeyIgnition'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(
        View p0
      ) {
        target.showKeyIgnition();
      }
    });
  }

  public static void reset(StartEngineFragment target) {
    target.registeringOverlay = null;
    target.keyIgnitionLayout = null;
    target.buttonIgnitionLayout = null;
    target.progressBar = null;
    target.statusText = null;
    target.headerTitle = null;
  }
}
