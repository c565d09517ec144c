/*
 * Binds the congratulations layout's views into a CongratsFragment's fields and makes the footer
 * call finishSetup. ButterKnife.inject calls it from onCreateView with the inflated view as
 * source. ButterKnife.reset calls reset from onDestroyView, and reset nulls the same six fields so
 * the fragment keeps no views once its view is gone.
 */
package com.peltanor.ui.setup.step3;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.ui.views.HTMLTextView;

public class CongratsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final CongratsFragment target, Object source) {
    // Each findRequiredView throws if the id is not in source and puts the quoted text in the
    // error. A layout change that drops one of these ids therefore fails as soon as the screen is
    // built.
    target.bigProgressBar = (ProgressBar) finder.findRequiredView(source, R.id.big_progress_bar, "field 'mBigProgressBar'");
    target.checkImage = (ImageView) finder.findRequiredView(source, R.id.header_image, "field 'mCheckImageView'");
    target.titleText = (HTMLTextView) finder.findRequiredView(source, R.id.text_title, "field 'mTitleTextView'");
    target.statusText = (TextView) finder.findRequiredView(source, R.id.status_text_view, "field 'mStatusTextView'");
    target.registeredText = (TextView) finder.findRequiredView(source, R.id.registered_text_view, "field 'mRegisteredTextView'");
    View view;
    view = finder.findRequiredView(source, R.id.footer, "field 'mFooter' and method 'dismissSetup'");
    target.footerButton = (TextView) view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(
        View p0
      ) {
        target.finishSetup();
      }
    });
  }

  public static void reset(CongratsFragment target) {
    target.bigProgressBar = null;
    target.checkImage = null;
    target.titleText = null;
    target.statusText = null;
    target.registeredText = null;
    target.footerButton = null;
  }
}
