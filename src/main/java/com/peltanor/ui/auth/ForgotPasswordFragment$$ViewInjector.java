/*
 * Binds the forgot-password layout's email field and reset button to ForgotPasswordFragment and
 * forwards their events. Any editor action on the field calls resetPasswordIfValid, and a click
 * calls resetPassword. reset nulls both fields.
 */
package com.peltanor.ui.auth;

import android.view.View;

import butterknife.ButterKnife;

public class ForgotPasswordFragment$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final com.peltanor.ui.auth.ForgotPasswordFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, 2131624147, "field 'mEmailText' and method 'onEditorAction'");
    target.emailText = (android.widget.EditText) view;
    ((android.widget.TextView) view).setOnEditorActionListener(
      new android.widget.TextView.OnEditorActionListener() {
        @Override public boolean onEditorAction(android.widget.TextView p0, int p1, android.view.KeyEvent p2) {
          // Every editor action goes here, whatever its id. The action id and key event are
          // ignored, and the method's result becomes the listener's result.
          return target.resetPasswordIfValid();
        }
      });
    view = finder.findRequiredView(source, 2131624148, "field 'mResetButton' and method 'resetPassword'");
    target.resetButton = (android.widget.Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(android.view.View p0) {
          target.resetPassword();
        }
      });
  }

  public static void reset(com.peltanor.ui.auth.ForgotPasswordFragment target) {
    target.emailText = null;
    target.resetButton = null;
  }
}
