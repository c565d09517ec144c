/*
 * Binds the data sharing screen's two HTML text views and its Space into a DataSharingFragment by
 * id, and nulls the same three fields in reset; no listeners are set.
 */
package com.peltanor.ui.profile;

import android.view.View;
import android.widget.Space;

import butterknife.ButterKnife;

import com.peltanor.ui.views.HTMLTextView;

public class DataSharingFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, DataSharingFragment target, Object source) {
    View view;
    // findRequiredView fails with the quoted description if the id is missing from source.
    view = finder.findRequiredView(source, 2131624518, "field 'dataSharingText'");
    target.dataSharingText = (HTMLTextView) view;
    view = finder.findRequiredView(source, 2131624513, "field 'viewContainer'");
    target.viewContainer = (Space) view;
    view = finder.findRequiredView(source, 2131624519, "field 'mDataTerms'");
    target.dataTermsText = (HTMLTextView) view;
  }

  public static void reset(DataSharingFragment target) {
    target.dataSharingText = null;
    target.viewContainer = null;
    target.dataTermsText = null;
  }
}
