/*
 * Lets the user turn the drive mode connection tone on or off and preview its connect and
 * disconnect sounds. onCreateView shows the stored "drive_mode_tone" value, defaulting to on. Each
 * switch change saves the value locally and sends it straight to the audio manager. onDestroyView
 * pushes user info to the server only if such a change happened while the view existed.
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

public class ConnectionToneFragment extends Fragment
{

	Space viewContainer;
	SwitchCompat connectionToneSwitch;

	private int containerHeight;
	
    final boolean toneEnabled = true;
    
	
	/**
	 * Set by onToneSwitchChanged and cleared at the end of onCreateView; it decides whether
	 * onDestroyView pushes to the server.
	 */
	private boolean toneChanged;
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState )
	{
		final View root = inflater.inflate( R.layout.fragment_connection_tone, container, false );
		ButterKnife.inject( this, root );
		
		/** set our layout's height from the height given through setContainerHeight **/
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, containerHeight );
	    viewContainer.setLayoutParams( layoutParams );
	    if (UserInfo.getInstance().audioSettings.containsKey("drive_mode_tone"))
	    {
	    	final Boolean enabled = UserInfo.getInstance().audioSettings.get("drive_mode_tone").enabled;
	    	// The listener is attached during inject. If this call changes the switch state,
	    	// onToneSwitchChanged runs and saves the value; the reset of toneChanged below only
	    	// undoes its push flag.
	    	connectionToneSwitch.setChecked(enabled);
	    }
	    else
	    {
	    	connectionToneSwitch.setChecked(true);
	    }
	    // Showing the stored state is not a user change.
	    toneChanged = false;

	      
	    return( root );
	}

	@Override
    public void onDestroyView()
    {
		ButterKnife.reset(this);
		// Only one push is sent per view lifetime, however many times the switch was flipped.
		if (toneChanged) UserInfo.getInstance().pushToServer();
	    super.onDestroyView();
    }

	public void onToneSwitchChanged(SwitchCompat swatchCompat)
	{
		final boolean isChecked = swatchCompat.isChecked();
		UserInfo.getInstance().audioSettings.put("drive_mode_tone", new AudioSettingsValue(isChecked));
	    UserInfo.getInstance().saveToPreferences();
	    toneChanged = true;
	    // Writes the map entry, saves preferences and informs the audio manager, in that order; no
	    // server push happens here.
	    AudioManager.getSharedInstance().setAudioSetting("drive_mode_tone", Boolean.valueOf(isChecked));
	}
	
	public void onToneButtonClick(View toneButton)
	{
		switch (toneButton.getId())
		{
			case R.id.btn_play_connect_tone : // close tone button
				Utils.playSound(getActivity(), R.raw.tone_connect);
				break;
			case R.id.btn_play_disconnect_tone : // open tone button
				Utils.playSound(getActivity(), R.raw.tone_disconnect);
				break;
			// Any other view id plays nothing.
			default :
				
		}

	}

	public void setContainerHeight(int containerHeight)
	{
		this.containerHeight = containerHeight;
	}
}
