/*
 * Binds a VerifyPhoneFragment's widget fields to views in an inflated layout and wires three click
 * handlers back to the fragment; reset clears those same fields.
 */
package com.peltanor.ui.crashalert;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.ui.views.HTMLTextView;

public class VerifyPhoneFragment$$ViewInjector {
  /**
   * Each lookup goes through findRequiredView, whose last argument names the field or method so a
   * missing id can be reported. The results are cast to the field's type. The left and right
   * footer containers and the SIM switch also get click listeners that forward to cancelSetup,
   * continueWithSetup and toggleSimCheck.
   */
  public static void inject(ButterKnife.Finder finder, final VerifyPhoneFragment target, Object source) {
    View view;
    target.titleTextView = (HTMLTextView) finder.findRequiredView(source, R.id.crash_alert_title, "field 'mTitleTextView'");
    target.subtitleTextView = (TextView) finder.findRequiredView(source, R.id.crash_alert_subtitle, "field 'mSubtitleTextView'");
    target.phoneNumberTextView = (TextView) finder.findRequiredView(source, R.id.crash_alert_phone_number, "field 'mPhoneNumberTextView'");
    target.bodyTextView = (HTMLTextView) finder.findRequiredView(source, R.id.crash_alert_detail, "field 'mBodyTextView'");
    target.detailTextView = (TextView) finder.findRequiredView(source, R.id.crash_alert_footer_text, "field 'mDetailTextView'");
    target.phoneImageView = (ImageView) finder.findRequiredView(source, R.id.crash_alert_detail_image, "field 'mPhoneImageView'");
    // The local view is reused for each of the three views that also need a listener, so each
    // listener must be attached before the next lookup reassigns it.
    view = finder.findRequiredView(source, R.id.footer_left_container, "field 'mFooterLeft' and method 'cancelSetup'");
    target.footerLeft = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
          target.cancelSetup(clickedView);
        }
      }
    );
    view = finder.findRequiredView(source, R.id.footer_right_container, "field 'mFooterRight' and method 'continueWithSetup'");
    target.footerRight = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
          target.continueWithSetup(clickedView);
        }
      }
    );
    target.progressBar = (ProgressBar) finder.findRequiredView(source, android.R.id.progress, "field 'mProgressBar'");
    target.textFooterRight = (TextView) finder.findRequiredView(source, R.id.textFooterRight, "field 'mTextFooterRight'");
    target.imageFooterRight = (ImageView) finder.findRequiredView(source, R.id.imageFooterRight, "field 'mImageFooterRight'");
    view = finder.findRequiredView(source, R.id.crash_alert_detail_switch, "field 'mSimCheckSwitch' and method 'toggleSIMCheck'");
    target.simCheckSwitch = (SwitchCompat) view;
    // A click listener, not a change listener, so toggleSimCheck sees the switch after the click
    // has already flipped it.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
          target.toggleSimCheck();
        }
      }
    );
  }

  /**
   * Only the twelve view fields are nulled. The listeners set in inject stay on the views
   * themselves.
   */
  public static void reset(VerifyPhoneFragment target) {
    target.titleTextView = null;
    target.subtitleTextView = null;
    target.phoneNumberTextView = null;
    target.bodyTextView = null;
    target.detailTextView = null;
    target.phoneImageView = null;
    target.footerLeft = null;
    target.footerRight = null;
    target.progressBar = null;
    target.textFooterRight = null;
    target.imageFooterRight = null;
    target.simCheckSwitch = null;
  }
}
