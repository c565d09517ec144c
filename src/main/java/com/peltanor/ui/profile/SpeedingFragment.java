/*
 * Shows the speeding warning setting: a switch that turns the warning on or off, a text and a
 * label with the current threshold in mph, and a settings row. The row is visible only when the
 * switch is on and an adjustable threshold is supported. refreshSpeeding runs on each resume and
 * reads the state from UserInfo's audio settings. onSwitchChanged writes the new state back, saves
 * it, pushes it to the server and tells the AudioManager. The static settingsOpened flag, cleared
 * when SpeedFeedbackGraphFragment is destroyed, stops enterSettings from opening the threshold
 * screen twice.
 */
package com.peltanor.ui.profile;

import com.peltanor.R;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.UserInfo;
import com.peltanor.data.managers.AudioManager;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.DeviceFeatures;
import com.peltanor.hardware.protocol.AudioSettingsValue;
import com.peltanor.ui.insights.InsightsActivity;
import com.peltanor.util.Utils;

import java.util.Map;

public class SpeedingFragment extends Fragment {
    Space viewContainer;
    SwitchCompat speedingSwitch;
    TextView speedingText;
    TextView thresholdText;
    LinearLayout thresholdSettings;

    private final String tag = SpeedingFragment.class.getSimpleName();
    int containerHeight;
    public static boolean settingsOpened=false;
    
    public SpeedingFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_speeding, container, false);
        ButterKnife.inject(this, view);
        viewContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, containerHeight));
        return view;
    }

    @Override
    public void onDestroyView() {
        // The view fields are cleared here, so refreshSpeeding must not run between onDestroyView
        // and the next onCreateView.
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    private final String speedWarnKey = "speed_warn";
    private boolean speedWarnEnabled;

    public void refreshSpeeding() {
        Map<String, AudioSettingsValue> settings = UserInfo.getInstance().audioSettings;
        // With no speed_warn entry the switch keeps its current state. When setChecked changes the
        // state, the switch listener calls onSwitchChanged, which saves and pushes the same value
        // again.
        if (settings.containsKey(speedWarnKey)) {
            speedWarnEnabled = settings.get(speedWarnKey).enabled;
            speedingSwitch.setChecked(speedWarnEnabled);
        }
        float threshold = UserInfo.getInstance().getSpeedFeedbackThresholdDisplay();
        // Both texts show the rounded threshold; for example 72.4 shows as 72.
        String speedingText1 = getString(R.string.speeding_text_prefix) + " " + Math.round(threshold) + " " + getString(R.string.speeding_text_suffix);
        speedingText.setText(speedingText1);
        thresholdText.setText(Math.round(threshold) + " MPH");
        // The threshold is sent to the AudioManager only when the settings row is shown.
        if(isSpeedAdjustable() && speedingSwitch.isChecked()){
            thresholdSettings.setVisibility(View.VISIBLE);
            AudioManager.getSharedInstance().setSpeedThreshold(UserInfo.getInstance().getSpeedFeedbackThreshold());
        } else {
            thresholdSettings.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSpeeding();

    }

    private boolean isSpeedAdjustable() {
        AutomaticDevice device = (AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();
        // With a current device, only that device's link info is checked for the feature. With
        // none, any link that has the feature counts.
        boolean adjustable = device != null ? LinkInfoManager.hasFeature(LinkInfoManager.getInstance().findLinkInfoForDevice(device), DeviceFeatures.ADJUSTABLE_SPEED_WARN) : LinkInfoManager.anyLinkHasFeature(DeviceFeatures.ADJUSTABLE_SPEED_WARN);
        return adjustable;
    }

    public void onSwitchChanged(SwitchCompat switchCompat) {
        boolean isEnabled = switchCompat.isChecked();
        // The same visibility rule as refreshSpeeding, applied to the new switch state.
        if (isEnabled && isSpeedAdjustable()) {
            thresholdSettings.setVisibility(View.VISIBLE);
        } else {
            thresholdSettings.setVisibility(View.GONE);
        }
        // A new value holding only the enabled flag replaces any earlier speed_warn entry.
        AudioSettingsValue value = new AudioSettingsValue(isEnabled);

        UserInfo.getInstance().audioSettings.put(speedWarnKey, value);

        UserInfo.getInstance().saveToPreferences();
        UserInfo.getInstance().pushToServer();
        AudioManager.getSharedInstance().setAudioSetting(speedWarnKey, isEnabled);
    }

    public void enterSettings(View view) {
        if(!settingsOpened) {
            ((InsightsActivity) getActivity()).showSpeedFeedbackGraph();
            settingsOpened=true;
        }
    }



    public void playSound(View view){
        Utils.playSound(getActivity(), R.raw.sound_speeding);
    }

    /**
     * Read only in onCreateView, so this must be called before the view is created.
     */
    public void setContainerHeight(int height) {
        this.containerHeight = height;
    }
}
