/*
 * Binds EmergencyContactFragment's three contact pickers, its four footer buttons and the footer
 * progress and label views from a view source. Each picker and button gets a click listener that
 * forwards to the fragment's pick, skip, cancel, continue or done method. reset sets all twelve
 * fields assigned here back to null.
 */
package com.peltanor.ui.crashalert;

import butterknife.ButterKnife;

public class EmergencyContactFragment$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.crashalert.EmergencyContactFragment target, Object source)
  {
    android.view.View view;
    // Each picker's handler decides whether to start a contact pick or to ask about clearing,
    // based on the picker's state.
    view = finder.findRequiredView(source, 2131624208, "field 'mContact1' and method 'selectContact1'");
    target.contactPicker1 = (com.peltanor.ui.views.ContactPicker) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
            android.view.View p0
        )
        {
          target.pickContact1();
        }
      });
    // The second picker's clicks go to pickContact, which acts on contactPicker2.
    view = finder.findRequiredView(source, 2131624209, "field 'mContact2' and method 'selectContact2'");
    target.contactPicker2 = (com.peltanor.ui.views.ContactPicker) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
            android.view.View p0
        )
        {
          target.pickContact();
        }
      });
    view = finder.findRequiredView(source, 2131624210, "field 'mContact3' and method 'selectContact3'");
    target.contactPicker3 = (com.peltanor.ui.views.ContactPicker) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
            android.view.View p0
        )
        {
          target.pickContact3();
        }
      });
    // footerLeft and footerRight form the skip and continue pair. footerLeftDismiss and
    // footerRightDone form the cancel and done pair. setFooterMode shows one pair and hides the
    // other.
    view = finder.findRequiredView(source, 2131624198, "field 'mBtnFooterLeft' and method 'skip'");
    target.footerLeft = (android.widget.LinearLayout) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
            android.view.View p0
        )
        {
          target.skip();
        }
      });
    view = finder.findRequiredView(source, 2131624211, "field 'mBtnFooterLeftDismiss' and method 'cancelSetup'");
    target.footerLeftDismiss = (android.widget.LinearLayout) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
            android.view.View p0
        )
        {
          target.cancelSetup();
        }
      });
    view = finder.findRequiredView(source, 2131624200, "field 'mBtnFooterRight' and method 'continueWithSetup'");
    target.footerRight = (android.widget.LinearLayout) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
            android.view.View p0
        )
        {
          target.continueWithSetup();
        }
      });
    view = finder.findRequiredView(source, 2131624215, "field 'mBtnFooterRightDone' and method 'done'");
    target.footerRightDone = (android.widget.LinearLayout) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
            android.view.View p0
        )
        {
          target.done();
        }
      });
    // showProgress uses progress1 with footerRightText1 and footerRightImage1 while footerRight is
    // visible, and progress2 with footerRightText2 otherwise.
    view = finder.findRequiredView(source, 2131624212, "field 'mProgress1'");
    target.progress1 = (android.widget.ProgressBar) view;
    view = finder.findRequiredView(source, 2131624216, "field 'mProgress2'");
    target.progress2 = (android.widget.ProgressBar) view;
    view = finder.findRequiredView(source, 2131624213, "field 'mTextViewFooterRight1'");
    target.footerRightText1 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, 2131624214, "field 'mImgViewFooterRight1'");
    target.footerRightImage1 = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, 2131624217, "field 'mTextViewFooterRight2'");
    target.footerRightText2 = (android.widget.TextView) view;
  }

  /**
   * Nulls every view reference so the fragment keeps no views after its view is gone.
   */
  public static void reset(com.peltanor.ui.crashalert.EmergencyContactFragment target)
  {
    target.contactPicker1 = null;
    target.contactPicker2 = null;
    target.contactPicker3 = null;
    target.footerLeft = null;
    target.footerLeftDismiss = null;
    target.footerRight = null;
    target.footerRightDone = null;
    target.progress1 = null;
    target.progress2 = null;
    target.footerRightText1 = null;
    target.footerRightImage1 = null;
    target.footerRightText2 = null;
  }
}
