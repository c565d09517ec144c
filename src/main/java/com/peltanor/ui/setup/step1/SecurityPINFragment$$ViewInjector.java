/*
 * Binds the views of the PIN setup layout onto a SecurityPINFragment, wires their click handlers,
 * and clears those bindings again. inject looks up each required view in source through the
 * ButterKnife finder and stores it in the matching field of target. It then attaches listeners: a
 * tap on any of the six digit boxes calls showKeyboard, the left footer calls goBack and the right
 * footer calls submitPIN. reset nulls the same fields, and the fragment calls it from
 * onDestroyView so it stops holding views once its hierarchy is torn down.
 */
package com.peltanor.ui.setup.step1;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;

public class SecurityPINFragment$$ViewInjector {
  /**
   * findRequiredView fails with the given description when the id is absent, so every id used here
   * must exist in the layout passed as source.
   */
  public static void inject(ButterKnife.Finder finder, final SecurityPINFragment target, Object source) {
    target.pinInput = (EditText) finder.findRequiredView(source, R.id.pin_input, "field 'mPinInput'");
    // One view variable is reused for each element that needs both a field and a listener; target
    // is final so the anonymous listeners can call it later.
    View view;
    // All six digit boxes share one handler, so a tap on any box focuses the single pinInput field
    // rather than choosing that position.
    view = finder.findRequiredView(source, R.id.pin1, "field 'mPin1' and method 'showKeyboard'");
    target.pin1 = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.showKeyboard();
        }
      });
    view = finder.findRequiredView(source, R.id.pin2, "field 'mPin2' and method 'showKeyboard'");
    target.pin2 = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.showKeyboard();
        }
      });
    view = finder.findRequiredView(source, R.id.pin3, "field 'mPin3' and method 'showKeyboard'");
    target.pin3 = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.showKeyboard();
        }
      });
    view = finder.findRequiredView(source, R.id.pin4, "field 'mPin4' and method 'showKeyboard'");
    target.pin4 = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.showKeyboard();
        }
      });
    view = finder.findRequiredView(source, R.id.pin5, "field 'mPin5' and method 'showKeyboard'");
    target.pin5 = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.showKeyboard();
        }
      });
    view = finder.findRequiredView(source, R.id.pin6, "field 'mPin6' and method 'showKeyboard'");
    target.pin6 = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.showKeyboard();
        }
      });
    view = finder.findRequiredView(source, R.id.left_footer_text, "field 'mSetupFooterLeftTextView' and method 'goBack'");
    target.footerLeftTextView = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.goBack();
        }
      });
    // The right footer gets only a click listener and no field, so reset has nothing to clear for
    // it.
    view = finder.findRequiredView(source, R.id.right_footer_text, "method 'submitPIN'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.submitPIN();
        }
      });
  }

  /**
   * Clears exactly the fields that inject sets; the click listeners stay attached to the released
   * views.
   */
  public static void reset(SecurityPINFragment target) {
    target.pinInput = null;
    target.pin1 = null;
    target.pin2 = null;
    target.pin3 = null;
    target.pin4 = null;
    target.pin5 = null;
    target.pin6 = null;
    target.footerLeftTextView = null;
  }
}
