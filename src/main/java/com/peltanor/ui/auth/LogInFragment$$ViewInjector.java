/*
 * Binds LogInFragment's views from an inflated layout source. inject looks up each required view
 * by id and stores the email field, password field and login button on the fragment. It also
 * attaches listeners that pass editor actions, focus changes and clicks on to the fragment's own
 * methods. reset clears the three stored widget references, while the listeners stay on the views
 * themselves. inject must run before any of those fields are read.
 */
package com.peltanor.ui.auth;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;

public class LogInFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final LogInFragment target, Object source) {
    View view;

    // The description string names what was bound here, and the finder uses it when the required
    // view is missing.
    view = finder.findRequiredView(source, R.id.email_field, "field 'mEmailText', method 'onEditorAction', and method 'onFocusChange'");
    target.emailField = (AutoCompleteTextView) view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // The KeyEvent is dropped, so only the view and action id reach the fragment; its return
        // value tells the framework whether the action was consumed.
        return target.onEditorAction(textView, actionId);
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(android.view.View focusedView, boolean hasFocus) {
        target.onFieldFocusChanged(hasFocus);
      }
    });
    view = finder.findRequiredView(source, R.id.password_field, "field 'mPasswordText', method 'onEditorAction', and method 'onFocusChange'");
    target.passwordField = (AutoCompleteTextView) view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        return target.onEditorAction(textView, actionId);
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(android.view.View focusedView, boolean hasFocus) {
        target.onFieldFocusChanged(hasFocus);
      }
    });
    view = finder.findRequiredView(source, R.id.login_button, "field 'mLoginButton' and method 'logIn'");
    target.loginButton = (Button) view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        target.logIn();
      }
    });
    // The forgot-password button only gets a click listener and is not kept in a field, so reset
    // has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.forgotpassword_button, "method 'forgotPassword'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View clickedView) {
        target.forgotPassword();
      }
    });
  }

  public static void reset(LogInFragment target) {
    target.emailField = null;
    target.passwordField = null;
    target.loginButton = null;
  }
}
