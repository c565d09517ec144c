/*
 * Binds the account-creation layout's views to the fields of CreateAccountFragment and connects
 * their events to the fragment. inject looks up each view by id through the ButterKnife Finder,
 * casts it to the field's type, and attaches focus, editor-action or click listeners that forward
 * to the fragment. reset clears the same nine fields. inject has to run once the fragment's view
 * is inflated, and reset once that view is torn down.
 */
package com.peltanor.ui.auth;

import android.view.View;

import butterknife.ButterKnife;

public class CreateAccountFragment$$ViewInjector {
  /**
   * Every lookup uses findRequiredView, so each id must exist under source. The description string
   * names the binding in the error that is raised if a view is missing.
   */
  public static void inject(final ButterKnife.Finder finder, final com.peltanor.ui.auth.CreateAccountFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, 2131624138, "field 'mFirstNameText' and method 'onFocusChange'");
    target.firstNameText = (android.widget.AutoCompleteTextView) view;
    // Each focus listener passes on only the new focus state and drops the view p0. The fragment
    // therefore cannot tell which field changed, so it refreshes all of its indicators.
    view.setOnFocusChangeListener(
      new android.view.View.OnFocusChangeListener() {
        @Override public void onFocusChange(android.view.View p0, boolean p1) {
          target.onFocusChanged(p1);
        }
      });
    view = finder.findRequiredView(source, 2131624139, "field 'mLastNameText' and method 'onFocusChange'");
    target.lastNameText = (android.widget.AutoCompleteTextView) view;
    view.setOnFocusChangeListener(
      new android.view.View.OnFocusChangeListener() {
        @Override public void onFocusChange(android.view.View p0, boolean p1) {
          target.onFocusChanged(p1);
        }
      });
    view = finder.findRequiredView(source, 2131624052, "field 'mEmailText' and method 'onFocusChange'");
    target.emailText = (android.widget.AutoCompleteTextView) view;
    view.setOnFocusChangeListener(
      new android.view.View.OnFocusChangeListener() {
        @Override public void onFocusChange(android.view.View p0, boolean p1) {
          target.onFocusChanged(p1);
        }
      });
    view = finder.findRequiredView(source, 2131624141, "field 'mPasswordText' and method 'onFocusChange'");
    target.passwordText = (android.widget.AutoCompleteTextView) view;
    view.setOnFocusChangeListener(
      new android.view.View.OnFocusChangeListener() {
        @Override public void onFocusChange(android.view.View p0, boolean p1) {
          target.onFocusChanged(p1);
        }
      });
    // This field is the only one with two listeners. The cast to TextView is needed because
    // setOnEditorActionListener is declared on TextView, while view is typed as View.
    view = finder.findRequiredView(source, 2131624142, "field 'mPasswordVerifyText', method 'onEditorAction', and method 'onFocusChange'");
    target.passwordVerifyText = (android.widget.AutoCompleteTextView) view;
    ((android.widget.TextView) view).setOnEditorActionListener(
      new android.widget.TextView.OnEditorActionListener() {
        @Override public boolean onEditorAction(android.widget.TextView p0, int p1, android.view.KeyEvent p2) {
          // The boolean from handleEditorAction tells the TextView whether the action was
          // consumed. The KeyEvent p2 is not passed on.
          return target.handleEditorAction(p0, p1);
        }
      });
    view.setOnFocusChangeListener(
      new android.view.View.OnFocusChangeListener() {
        @Override public void onFocusChange(android.view.View p0, boolean p1) {
          target.onFocusChanged(p1);
        }
      });
    view = finder.findRequiredView(source, 2131624145, "field 'mCreateAccountButton' and method 'createAccount'");
    target.createAccountButton = (android.widget.Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(android.view.View p0) {
          target.createAccount();
        }
      });
    // The tooltip container is stored as a plain View, with no cast and no listener. Its text is
    // set through tooltipTextView.
    view = finder.findRequiredView(source, 2131624143, "field 'mTooltip'");
    target.tooltip = view;
    view = finder.findRequiredView(source, 2131624144, "field 'mTooltipTextView'");
    target.tooltipTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, 2131624146, "field 'mTermsAndConditions' and method 'termsAndConditions'");
    target.termsAndConditions = (android.widget.TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(android.view.View p0) {
          target.showTerms();
        }
      });
  }

  /**
   * reset nulls exactly the nine fields that inject set. CreateAccountFragment.showProgress treats
   * a null firstNameText as the sign that the views are gone.
   */
  public static void reset(com.peltanor.ui.auth.CreateAccountFragment target) {
    target.firstNameText = null;
    target.lastNameText = null;
    target.emailText = null;
    target.passwordText = null;
    target.passwordVerifyText = null;
    target.createAccountButton = null;
    target.tooltip = null;
    target.tooltipTextView = null;
    target.termsAndConditions = null;
  }
}
