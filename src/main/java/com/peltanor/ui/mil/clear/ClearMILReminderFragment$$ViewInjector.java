/*
 * Wires two required buttons of ClearMILReminderFragment to its public methods: btn_dismiss calls
 * dismiss and btn_clear calls goToEngineOffFragment. No fields are bound, so reset has nothing to
 * clear. The quoted string names the method in the error that findRequiredView raises when the id
 * is missing.
 */
package com.peltanor.ui.mil.clear;

import android.view.View;

import butterknife.ButterKnife;

import com.peltanor.R;

public class ClearMILReminderFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.mil.clear.ClearMILReminderFragment target, Object source) {
    finder.findRequiredView(source, R.id.btn_dismiss, "method 'dismiss'").setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.dismiss();
        }
      });
    finder.findRequiredView(source, R.id.btn_clear, "method 'goToEngineOffFragment'").setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.goToEngineOffFragment();
        }
      });
  }

  public static void reset(com.peltanor.ui.mil.clear.ClearMILReminderFragment target) {
  }
}
