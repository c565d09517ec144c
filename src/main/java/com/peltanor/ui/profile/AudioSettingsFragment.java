/*
 * Shows whether each of four audio alerts is on or off, and lets the user open each alert's
 * settings. onCreateView inflates the layout, binds the views, sizes a top Space from
 * containerHeight and fills the texts from the user's stored audio settings. onHiddenChanged fills
 * them again whenever the fragment is shown. onSettingClick relies on driveModeToneSupported,
 * which only updateSettingTexts sets, and asks the hosting InsightsActivity to open the chosen
 * screen.
 */
package com.peltanor.ui.profile;

import com.peltanor.R;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.UserInfo;
import com.peltanor.data.managers.InsuranceManager;
import com.peltanor.hardware.DeviceFeatures;
import com.peltanor.hardware.protocol.AudioSettingsValue;
import com.peltanor.ui.insights.InsightsActivity;

import java.util.Map;

public class AudioSettingsFragment extends Fragment
{

	Space viewContainer;
	TextView brakeText;
	TextView speedText;
	TextView accelText;
	TextView connectionToneText;

	/**
	 * Only onCreateView reads this, so setContainerHeight must be called before the view is
	 * created. If it is left at 0, the Space gets zero height.
	 */
	int containerHeight;
	
	/**
	 * Recomputed on every updateSettingTexts call from the current vehicle's link features.
	 * onSettingClick uses it to decide whether the connection tone row does anything.
	 */
	boolean driveModeToneSupported;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState )
	{
		final View root = inflater.inflate( R.layout.fragment_audio_settings, container, false );
		ButterKnife.inject( this, root );
		
		/** set our layout's height from the height given through setContainerHeight **/
	    viewContainer.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, containerHeight ) );
	    updateSettingTexts();
	    return( root );
	}

	@Override
    public void onDestroyView()
    {
		ButterKnife.reset(this);
	    super.onDestroyView();
    }
	
	
	private void updateSettingTexts()
	{
        final Map<String, AudioSettingsValue> audioSettings = UserInfo.getInstance().audioSettings;
        
        // does the user's paired car support connection tones?
        String vin = UserInfo.getInstance().getCurrentVehicle().vin;
        driveModeToneSupported = LinkInfoManager.hasFeature(LinkInfoManager.getInstance().getLinkInfoByVehicleVin(vin), DeviceFeatures.DRIVE_MODE_TONE);
        
        // If a key is missing from the map, the text keeps whatever the layout set. If the key is
        // present, the text shows "On" or "Off" from its enabled flag.
        if (audioSettings.containsKey("brake")) brakeText.setText(audioSettings.get("brake").enabled ? "On" : "Off");
        if (audioSettings.containsKey("speed_warn"))
        {
        	speedText.setText(audioSettings.get("speed_warn").enabled ? "On" : "Off");
        }        
        else if (InsuranceManager.getInstance().isCurrentVehicleActive())
        {
        	// With no stored speed_warn value, "Off" is shown only while the insurance manager
        	// reports the current vehicle as active; otherwise the text is left unchanged.
        	speedText.setText("Off");
        }
        
        if (audioSettings.containsKey("accel")) accelText.setText(audioSettings.get("accel").enabled ? "On" : "Off");        
        

        if (driveModeToneSupported)
        {
            // When the tone is supported but no drive_mode_tone value is stored, the text is left
            // unchanged.
            if (audioSettings.containsKey("drive_mode_tone")) connectionToneText.setText(audioSettings.get("drive_mode_tone").enabled ? "On" : "Off");
        }
        else
        {
        	connectionToneText.setText("Not supported");
        }
	}
	
	public void onSettingClick(View v)
	{
		switch(v.getId())
		{
			// Any id not matched below lands here, so the brake row, and any other view sent to
			// this method, opens the hard brake screen. The host activity must be an
			// InsightsActivity, or the cast throws ClassCastException.
			default : ((InsightsActivity)getActivity()).showHardBrake();
				break;
			case R.id.row_speed_settings : ((InsightsActivity)getActivity()).showSpeeding(); // speed row
				break;
			case R.id.row_accel_settings : ((InsightsActivity)getActivity()).showHardAccel(); // acceleration row
				break;
			// When the tone is not supported, a click does nothing, which matches the "Not
			// supported" text.
			case R.id.row_connection_tone_settings :if (driveModeToneSupported)((InsightsActivity)getActivity()).showConnectionTone(); // connection tone row
				break;
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		// Showing a hidden fragment does not recreate its view. The texts are refreshed here so
		// they reflect changes made while the fragment was hidden.
		if (!hidden)
		{
	        updateSettingTexts();
		}
	}

	public void setContainerHeight(int containerHeight)
	{
		this.containerHeight = containerHeight;
	}
}
