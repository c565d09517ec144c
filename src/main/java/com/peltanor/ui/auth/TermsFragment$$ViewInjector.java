/*
 * Binds TermsFragment's web view and checkbox into its fields and forwards every checked-state
 * change to setDataUsageLimited. reset nulls both fields when the view is torn down.
 */
package com.peltanor.ui.auth;

import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import butterknife.ButterKnife;

import com.peltanor.R;

public class TermsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final TermsFragment target, Object source) {
    View view;

    target.termsWebView = (WebView) finder.findRequiredView(source, R.id.terms_webview, "field 'mTermsWebView'");
    view = finder.findRequiredView(source, R.id.ds_checkbox, "field 'mCheckBox' and method 'onChecked'");
    target.checkBox = (CheckBox) view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.setDataUsageLimited(isChecked);
      }
    });
  }

  public static void reset(TermsFragment target) {
    target.termsWebView = null;
    target.checkBox = null;
  }
}
