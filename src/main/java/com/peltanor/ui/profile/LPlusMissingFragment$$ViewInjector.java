/*
 * Binds the title, description and the two buttons of the missing-app screen to the fragment's
 * fields; the download button calls downloadLicensePlus and the dismiss button calls quitApp, and
 * reset clears all four fields.
 */
package com.peltanor.ui.profile;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;

public class LPlusMissingFragment$$ViewInjector {
  /**
   * Both button listeners ignore the clicked view and call the fragment's no-argument methods.
   */
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.profile.LPlusMissingFragment target, Object source) {
    target.title = (TextView) finder.findRequiredView(source, R.id.title, "field 'mTitle'");
    target.description = (TextView) finder.findRequiredView(source, R.id.description, "field 'mDescription'");
    View view;
    view = (View) finder.findRequiredView(source, R.id.download_button, "field 'mDownloadButton' and method 'download'");
    target.downloadButton = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(android.view.View v) {
          target.downloadLicensePlus();
        }
      });
    view = (View) finder.findRequiredView(source, R.id.dismiss_button, "field 'mDismissButton' and method 'quit'");
    target.dismissButton = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(android.view.View v) {
          target.quitApp();
        }
      });
  }

  public static void reset(com.peltanor.ui.profile.LPlusMissingFragment target) {
    target.title = null;
    target.description = null;
    target.downloadButton = null;
    target.dismissButton = null;
  }
}
