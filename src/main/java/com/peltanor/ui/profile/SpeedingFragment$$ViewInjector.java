/*
 * Wires SpeedingFragment to its layout. inject finds by id the spacer, the speeding switch, two
 * text views and the threshold settings row, and fails if any is missing. It also attaches three
 * listeners: the switch forwards every checked change to onSwitchChanged, the settings row
 * forwards clicks to enterSettings, and one more view forwards clicks to playSound without being
 * stored in a field. reset clears the five stored fields but leaves the listeners on the views.
 */
package com.peltanor.ui.profile;

import android.view.View;
import android.widget.CompoundButton;

import butterknife.ButterKnife;

public class SpeedingFragment$$ViewInjector
{
    public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.profile.SpeedingFragment target, Object source)
    {
        target.viewContainer = (android.widget.Space) finder.findRequiredView(
                source, 2131624537, "field 'viewContainer'");
        View view;
        // One local view is reused for each lookup that also needs a listener.
        view = finder.findRequiredView(source, 2131624538, "field 'mSpeedingSwitch' and method 'switchAudio'");
        target.speedingSwitch = (android.support.v7.widget.SwitchCompat) view;
        ((CompoundButton) view).setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                // Also fires when setChecked changes the state from code, as refreshSpeeding does,
                // so onSwitchChanged runs then too.
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    target.onSwitchChanged((android.support.v7.widget.SwitchCompat) button);
                }
            });
        target.speedingText = (android.widget.TextView) finder.findRequiredView(
                source, 2131624539, "field 'mSpeedingText'");
        target.thresholdText = (android.widget.TextView) finder.findRequiredView(
                source, 2131624541, "field 'mSpeedingThreshold'");
        view = finder.findRequiredView(source, 2131624540, "field 'speedingThresholdSetting' and method 'enterSettings'");
        target.thresholdSettings = (android.widget.LinearLayout) view;
        view.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    target.enterSettings(clicked);
                }
            });
        // This view is used only for its click listener, so reset has nothing to clear for it.
        view = finder.findRequiredView(source, 2131624487, "method 'playSound'");
        view.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    target.playSound(clicked);
                }
            });
    }

    public static void reset(com.peltanor.ui.profile.SpeedingFragment target)
    {
        target.viewContainer = null;
        target.speedingSwitch = null;
        target.speedingText = null;
        target.thresholdText = null;
        target.thresholdSettings = null;
    }
}
