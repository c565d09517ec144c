/*
 * Lets the user turn the hard-acceleration audio alert on or off and play a sample of it. The
 * switch starts from the "accel" entry in UserInfo's audioSettings map, and each change writes
 * that entry back, saves preferences, pushes to the server and updates AudioManager.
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

public class HardAccelFragment extends Fragment {

    private final String audioSettingKey = "accel";
    Space viewContainer;
    SwitchCompat hardAccelSwitch;

    int layoutHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hard_accel, container, false);
        ButterKnife.inject(this, view);
        // Uses the height from setLayoutHeight; if that was never called the spacer gets height 0.
        viewContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.layoutHeight));
        // Without a stored entry the switch keeps the layout's default. If the stored value
        // differs from the switch's current state, setChecked fires the listener inject attached,
        // so saveAccelSetting runs once here and re-saves and re-pushes the same value.
        if (UserInfo.getInstance().audioSettings.containsKey(audioSettingKey)) {
            hardAccelSwitch.setChecked(UserInfo.getInstance().audioSettings.get(audioSettingKey).enabled);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    public void saveAccelSetting(SwitchCompat aSwitch) {
        boolean isChecked = aSwitch.isChecked();
        // The map is updated first so that the local save and the server push both carry the new
        // value.
        UserInfo.getInstance().audioSettings.put(audioSettingKey, new AudioSettingsValue(isChecked));
        UserInfo.getInstance().saveToPreferences();
        UserInfo.getInstance().pushToServer();
        AudioManager.getSharedInstance().setAudioSetting(audioSettingKey, Boolean.valueOf(isChecked));
    }

    public void onPlaySoundClicked(View v) {
        Utils.playSound(getActivity(), R.raw.sound_hard_accel);
    }

    public void setLayoutHeight(int height) {
        this.layoutHeight = height;
    }
}
