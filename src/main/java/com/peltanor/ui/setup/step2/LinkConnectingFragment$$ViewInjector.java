/*
 * Binds the views of LinkConnectingFragment's inflated layout to its fields and later clears them.
 * inject looks up each view by resource id in source and casts it to the field's declared type,
 * and reset sets the same nine fields back to null.
 */
package com.peltanor.ui.setup.step2;

import butterknife.ButterKnife;

// Generated code from Butter Knife. Do not modify!
public class LinkConnectingFragment$$ViewInjector {
  /**
   * findRequiredView fails rather than returning null when an id is absent from source, and the
   * quoted field description is used in that failure message, so a layout missing any of these
   * views breaks binding immediately.
   */
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.setup.step2.LinkConnectingFragment target, Object source) {
    target.dot1 = (android.widget.ImageView) finder.findRequiredView(source, 2131624572, "field 'mDot1'");
    target.dot2 = (android.widget.ImageView) finder.findRequiredView(source, 2131624573, "field 'mDot2'");
    target.dot3 = (android.widget.ImageView) finder.findRequiredView(source, 2131624574, "field 'mDot3'");
    target.dot4 = (android.widget.ImageView) finder.findRequiredView(source, 2131624575, "field 'mDot4'");
    target.dot5 = (android.widget.ImageView) finder.findRequiredView(source, 2131624576, "field 'mDot5'");
    target.checkImageView = (android.widget.ImageView) finder.findRequiredView(source, 2131624568, "field 'mCheckImageView'");
    target.phoneImageView = (android.widget.ImageView) finder.findRequiredView(source, 2131624571, "field 'mPhoneImageView'");
    target.connectingDetails = (com.peltanor.ui.views.HTMLTextView) finder.findRequiredView(source, 2131624577, "field 'mConnectingDetails'");
    target.footerLeftTextView = (android.widget.TextView) finder.findRequiredView(source, 2131624546, "field 'mSetupFooterLeftTextView'");
  }

  /**
   * Called from the fragment's onDestroyView; the fragment's dot updater checks dot1 for null, so
   * a tick already posted to the UI thread does nothing once these fields are cleared.
   */
  public static void reset(com.peltanor.ui.setup.step2.LinkConnectingFragment target) {
    target.dot1 = null;
    target.dot2 = null;
    target.dot3 = null;
    target.dot4 = null;
    target.dot5 = null;
    target.checkImageView = null;
    target.phoneImageView = null;
    target.connectingDetails = null;
    target.footerLeftTextView = null;
  }
}
