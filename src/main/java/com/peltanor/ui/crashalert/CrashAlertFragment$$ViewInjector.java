/*
 * Binds CrashAlertFragment's views from a ButterKnife.Finder and wires its click handlers. The
 * crash alert switch calls onSetupClicked, the SIM check switch calls onSimCheckToggled, and the
 * phone number and emergency contact texts open their setup screens. Every lookup is required, so
 * a layout missing any of these ids fails injection. reset nulls each of the ten stored view
 * references.
 */
package com.peltanor.ui.crashalert;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;

public class CrashAlertFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final CrashAlertFragment target, Object source) {
    // Reused for each view that is both stored in a field and given a click listener.
    View view;
    target.simCheckRow = (ViewGroup) finder.findRequiredView(source, R.id.sim_check_rl, "field 'mSimCheckRl'");
    target.crashAlertLabel = (TextView) finder.findRequiredView(source, R.id.crash_alert_logo_label, "field 'mCrashAlertLabel'");
    // Clicks fire after the switch has flipped its checked state, which onSetupClicked reads to
    // tell turning on from turning off.
    view = finder.findRequiredView(source, R.id.crash_alert_logo_switch, "field 'mCrashAlertSwitch' and method 'setupCrashAlert'");
    target.crashAlertSwitch = (SwitchCompat) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onSetupClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.sim_check_switch, "field 'mSimCheckSwitch' and method 'toggleSIMCheck'");
    target.simCheckSwitch = (SwitchCompat) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onSimCheckToggled();
        }
      });
    target.infoText = (TextView) finder.findRequiredView(source, R.id.info_text, "field 'mInfoText'");
    // Stored without a cast, since the fragment only resizes it.
    target.topmostView = finder.findRequiredView(source, R.id.crash_alert_top_fragment, "field 'topmostView'");
    // Clicking the text itself, not a button, opens phone number setup.
    view = finder.findRequiredView(source, R.id.phone_number, "field 'mPhoneNumber' and method 'updatePhoneNumber'");
    target.phoneNumber = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.openPhoneNumberSetup();
        }
      });
    view = finder.findRequiredView(source, R.id.emergency_contact, "field 'mEmergencyContact' and method 'updateEmergencyNumber'");
    target.emergencyContact = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.openEmergencyContactSetup();
        }
      });
    target.phoneNumberLabel = (TextView) finder.findRequiredView(source, R.id.phone_number_label, "field 'mPhoneNumberLabel'");
    target.emergencyContactLabel = (TextView) finder.findRequiredView(source, R.id.emergency_contact_label, "field 'mEmergencyContactLabel'");
  }

  public static void reset(CrashAlertFragment target) {
    target.simCheckRow = null;
    target.crashAlertLabel = null;
    target.crashAlertSwitch = null;
    target.simCheckSwitch = null;
    target.infoText = null;
    target.topmostView = null;
    target.phoneNumber = null;
    target.emergencyContact = null;
    target.phoneNumberLabel = null;
    target.emergencyContactLabel = null;
  }
}
