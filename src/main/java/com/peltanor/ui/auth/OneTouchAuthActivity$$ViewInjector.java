/*
 * Binds OneTouchAuthActivity's status text and app icon views into its fields and routes clicks on
 * the allow button to allow(). reset nulls the two view fields but leaves the click listener on
 * the button.
 */
package com.peltanor.ui.auth;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;

public class OneTouchAuthActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final OneTouchAuthActivity target, Object source) {
    View view;

    target.statusText = (TextView) finder.findRequiredView(source, R.id.otapp_statement_text, "field 'mTextStatus'");
    target.appIcon = (ImageView) finder.findRequiredView(source, R.id.thirdparty_app_icon, "field 'mThirdPatyAppIcon'");
    // The allow button is not stored in a field; it only gets a click listener.
    view = finder.findRequiredView(source, R.id.ot_allow_button, "method 'allow'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        target.allow();
      }
    });
  }

  public static void reset(OneTouchAuthActivity target) {
    target.statusText = null;
    target.appIcon = null;
  }
}
