/*
 * Binds the firmware update layout's status texts, two progress bars and check image layout onto a
 * FirmwareUpdateFragment, and wires its two footers. The right footer calls proceedToIgnition and
 * the left one calls showRestartDialog. reset nulls the seven fields that inject sets; the left
 * footer has no field to clear.
 */
package com.peltanor.ui.setup.step2;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;

public class FirmwareUpdateFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final FirmwareUpdateFragment target, Object source) {
    target.statusText = (TextView) finder.findRequiredView(source, R.id.hardware_setup_status_txt, "field 'mStatus'");
    target.progressStatusText = (TextView) finder.findRequiredView(source, R.id.progress_status, "field 'mProgressStatus'");
    target.tipsText = (TextView) finder.findRequiredView(source, R.id.hardware_setup_tips_txt, "field 'mTips'");
    View view;
    // The right footer is both stored and clickable; the fragment hides it in onCreateView and
    // shows it only after a successful update, so its listener matters only from then on.
    view = finder.findRequiredView(source, R.id.right_footer_text, "field 'mRightFooter' and method 'rightButtonClick'");
    target.rightFooterText = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.proceedToIgnition();
        }
      });
    // progressBar and firmwareProgressBar are separate views; the fragment sets percentages only
    // on firmwareProgressBar and just shows or hides progressBar.
    target.progressBar = (ProgressBar) finder.findRequiredView(source, R.id.progress_bar, "field 'mProgressBar'");
    target.firmwareProgressBar = (ProgressBar) finder.findRequiredView(source, R.id.firmware_update_progress_bar, "field 'mFirmwareUpdateProgressBar'");
    target.checkImageLayout = (LinearLayout) finder.findRequiredView(source, R.id.hardware_setup_check_image_linear_layout, "field 'mCheckImageView'");
    // The left footer is looked up only to attach its listener, so reset does not touch it.
    view = finder.findRequiredView(source, R.id.left_footer_text, "method 'leftButtonClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.showRestartDialog();
        }
      });
  }

  public static void reset(FirmwareUpdateFragment target) {
    target.statusText = null;
    target.progressStatusText = null;
    target.tipsText = null;
    target.rightFooterText = null;
    target.progressBar = null;
    target.firmwareProgressBar = null;
    target.checkImageLayout = null;
  }
}
