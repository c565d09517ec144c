/*
 * Binds the insurance layout's footer, two body texts, title, subtitle and logo into an
 * InsuranceSetupFragment and makes the footer call dismissSetup. reset nulls all six fields.
 */
package com.peltanor.ui.setup.step3;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;

public class InsuranceSetupFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final InsuranceSetupFragment target, Object source) {
    View view;
    // The footer view is looked up once and used both as the stored field and as the target of the
    // click listener.
    view = finder.findRequiredView(source, R.id.footer_button, "field 'mFooterButton' and method 'dismissSetup'");
    target.footerButton = (TextView) view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(
        View p0
      ) {
        target.dismissSetup();
      }
    });
    target.topText = (TextView) finder.findRequiredView(source, R.id.insurance_top_text, "field 'mInsuranceTopText'");
    target.bottomText = (TextView) finder.findRequiredView(source, R.id.insurance_bottom_text, "field 'mInsuranceBottomText'");
    // titleText is bound to R.id.text_header and subTitleText to R.id.text_title, so any change to
    // these ids must keep this pairing.
    target.titleText = (TextView) finder.findRequiredView(source, R.id.text_header, "field 'mTextTitle'");
    target.subTitleText = (TextView) finder.findRequiredView(source, R.id.text_title, "field 'mTextSubTitle'");
    target.logo = (ImageView) finder.findRequiredView(source, R.id.header_image, "field 'mLogo'");
  }

  public static void reset(InsuranceSetupFragment target) {
    target.footerButton = null;
    target.topText = null;
    target.bottomText = null;
    target.titleText = null;
    target.subTitleText = null;
    target.logo = null;
  }
}
