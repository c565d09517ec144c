/*
 * Lets the user turn the hard-brake audio alert on or off and play its sample sound. The switch
 * reflects the "brake" entry of UserInfo's audioSettings when one exists, and every change of the
 * switch is stored in that map, saved locally, pushed to the server and applied to AudioManager,
 * in that order.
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

import butterknife.ButterKnife;

import com.peltanor.data.UserInfo;
import com.peltanor.data.managers.AudioManager;
import com.peltanor.hardware.protocol.AudioSettingsValue;
import com.peltanor.util.Utils;

public class HardBrakeFragment extends Fragment {

    private final String audioSettingKey = "brake";

    Space viewContainer;
    SwitchCompat brakeSwitch;
    int layoutHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hard_brake, container, false);
        ButterKnife.inject(this, view);
        // The height comes from setLayoutHeight; it is 0 if that was never called.
        viewContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.layoutHeight));
        // setChecked here triggers the injected listener whenever the stored value differs from
        // the switch's current state, so restoring a setting also saves and pushes it again.
        if (UserInfo.getInstance().audioSettings.containsKey(audioSettingKey)) {
            brakeSwitch.setChecked(UserInfo.getInstance().audioSettings.get(audioSettingKey).enabled);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    /**
     * Each call replaces the map entry with a fresh AudioSettingsValue instead of changing the
     * existing one.
     */
    public void saveBrakeSetting(SwitchCompat aSwitch) {
        boolean isChecked = aSwitch.isChecked();
        AudioSettingsValue value = new AudioSettingsValue(isChecked);
        UserInfo.getInstance().audioSettings.put(audioSettingKey, value);
        UserInfo.getInstance().saveToPreferences();
        UserInfo.getInstance().pushToServer();
        AudioManager.getSharedInstance().setAudioSetting(audioSettingKey, Boolean.valueOf(isChecked));
    }

    public void onPlaySoundClicked(View v) {
        Utils.playSound(getActivity(), R.raw.sound_hard_brake);
    }

    public void setLayoutHeight(int height) {
        this.layoutHeight = height;
    }
}
