/*
 * Shows the phone's link connection state together with the action that fits it: a retry button, a
 * Bluetooth switch or a progress spinner. onCreateView renders the current
 * AutomaticService.driveState, checks whether the phone's Bluetooth address has changed, and
 * registers on the shared event bus. Each StateChangedEvent then re-renders through
 * updateStatusViews, which maps the state string to one of five cases via computeStatus. The
 * switch listener and computeStatus share bluetoothOverride. onDestroyView undoes the bus
 * registration, and onPause turns reverse connect back on after a retry may have turned it off.
 */
package com.peltanor.ui.profile;

import com.peltanor.R;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.UserInfo;
import com.peltanor.eventbus.EventBus;
import com.peltanor.provider.ProviderEvents;
import com.peltanor.provider.bluetooth.BluetoothProvider;
import com.peltanor.service.AutomaticService;
import com.peltanor.states.AndroidStateMachine;
import com.peltanor.ui.views.HTMLTextView;
import com.peltanor.util.ALog;
import com.squareup.otto.Subscribe;

import java.util.concurrent.TimeUnit;

public class ConnectionStatusFragment extends Fragment
{

	Space topPadding;
	TextView connectionStatus;
	HTMLTextView descriptionText;
	HTMLTextView newPhoneWarningText;
	Button retryButton;
	ProgressBar progressBar;
	SwitchCompat bluetoothSwitch;
	
	/**
	 * Only onCreateView reads this, so setContainerHeight must be called before the view is
	 * created; at 0 the top padding gets zero height.
	 */
	private int containerHeight;
	/**
	 * Set once the user turns Bluetooth on with the switch, so computeStatus stops showing
	 * "Bluetooth is off" while the adapter is still starting. Cleared once Bluetooth reports on.
	 */
	private boolean bluetoothOverride;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState )
	{
		final View root = inflater.inflate( R.layout.fragment_connection_status, container, false );
		ButterKnife.inject( this, root );
		
		/** set our layout's height from the height given through setContainerHeight **/
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, containerHeight );
	    topPadding.setLayoutParams( params );
	    
	    // Renders once from the service's last known state, so the screen is correct before any
	    // state change event arrives.
	    updateStatusViews(AutomaticService.driveState);
	    // A long press hides the new phone warning and clears the stored flag, so
	    // checkPhoneMacAddress stops showing it again. Returning false leaves the long click
	    // unconsumed.
	    newPhoneWarningText.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				newPhoneWarningText.setVisibility(View.GONE);
				UserInfo.getInstance().setShowNewPhoneWarning(false);
				return false;
			}
		});
	    
	    checkPhoneMacAddress();
	    // Registered only after the views are bound and first rendered, so updateConnectionStatus
	    // finds them in place.
	    EventBus.getSharedBus().register(this);
	    return( root );
	}

	@Override
	public void onPause()
	{
		super.onPause();
		BluetoothProvider.getInstance().enableReverseConnect();		
	}

	@Override
    public void onDestroyView()
    {
		ButterKnife.reset(this);
		EventBus.getSharedBus().unregister(this);
	    super.onDestroyView();
    }
	
	private void updateStatusViews(String state)
	{
		// Each case sets every view it depends on, because the same views are reused across
		// states. For example, moving from case 0 to case 1 hides the retry button that case 0
		// showed.
		switch (computeStatus(state))
		{
			case 0: //not connected
				connectionStatus.setText("Not connected");
				descriptionText.setHTMLText(getString(R.string.connection_status_not_connected_html));
				progressBar.setVisibility(View.GONE);
				bluetoothSwitch.setVisibility(View.GONE);
				retryButton.setVisibility(View.VISIBLE);
				retryButton.setText("Retry connection");
				// The listener is replaced each time this case is rendered. Reverse connect is
				// turned off before a connection is forced; onPause turns it back on.
				retryButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						BluetoothProvider.getInstance().disableReverseConnect();
						EventBus.getSharedBus().post(new ProviderEvents.BluetoothForceConnectionEvent());
					}
				});
				break;
			case 1: //connecting
				connectionStatus.setText("Connecting");
				descriptionText.setText(R.string.connection_status_connecting);				
				retryButton.setVisibility(View.GONE);
				bluetoothSwitch.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				break;
			case 2: //active drive
				connectionStatus.setText("Active");
				descriptionText.setText(R.string.connection_status_connected);
				retryButton.setVisibility(View.GONE);
				bluetoothSwitch.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				break;
			case 3: //ignition wait
				connectionStatus.setText("Ignition Wait");
				descriptionText.setText(R.string.connection_status_connected);
				retryButton.setVisibility(View.GONE);
				bluetoothSwitch.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				break;
			case 4: //bluetooth off
				connectionStatus.setText("Bluetooth is off");
				descriptionText.setText(R.string.connection_status_bluetooth_off);
				progressBar.setVisibility(View.GONE);
				retryButton.setVisibility(View.GONE);
				bluetoothSwitch.setVisibility(View.VISIBLE);
				// The switch is unchecked before the new listener is attached. A listener left
				// from an earlier render ignores false anyway, since every one of them acts only
				// when b is true.
				bluetoothSwitch.setChecked(false);
				bluetoothSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b)
					{
						if (b)
						{
							// Bluetooth may not report enabled yet. Setting bluetoothOverride
							// keeps computeStatus from falling back to case 4 on this immediate
							// re-render.
							BluetoothProvider.getInstance().enableBluetooth(true);
							bluetoothOverride = true;
							updateStatusViews(AutomaticService.driveState);
						}
					}
				});
				break;
		}
	}
	
	/**
	 * Determine which type of status to show.
	 * @param state
	 * @return 0 - not connected, 1 - connecting, 2 - drive, 3 - ignition wait, 4 - bluetooth off.
	 */
	private int computeStatus(String state)
	{
		int type;

		// Once Bluetooth reports on, the override is no longer needed and is cleared, so turning
		// Bluetooth off later shows case 4 again.
		if (BluetoothProvider.getInstance().isBluetoothEnabled())
		{
			bluetoothOverride = false;
		}
		// Bluetooth being off outranks every state: with Bluetooth off and no override, the state
		// "drive" still gives 4. Past this check, state must not be null, or equalsIgnoreCase
		// throws NullPointerException.
		if (!BluetoothProvider.getInstance().isBluetoothEnabled() && !bluetoothOverride)
		{
			type = 4;
		}
		else if (state.equalsIgnoreCase("drive") || state.equalsIgnoreCase("end_drive"))
		{
			type = 2;
		}
		else if (state.equalsIgnoreCase("bluetooth"))
		{
			type = 1;
		}
		else if (state.equalsIgnoreCase("ignition.wait"))
		{
			type = 3;
		}
		else
		{
			type = 0;
		}
		return type;
	}


	@Subscribe
	public void updateConnectionStatus(AndroidStateMachine.StateChangedEvent event)
	{
		// The event payload is cast to String; a payload of any other type throws
		// ClassCastException.
		updateStatusViews((String) event.data());
	}

	public void checkPhoneMacAddress ()
	{
	    // Record the current bluetooth adapter's MAC address.  If it has changed, let the user know.
	    String lastMacAddress = UserInfo.getInstance().phoneBTMACAddress;
	    String newMacAddress = BluetoothProvider.getInstance().getLocalAddress();
	    
	    // On the first run no address is stored, so the current one is stored, saved and pushed to
	    // the server at once, and no warning is shown.
	    if (lastMacAddress == null)
	    {
	        // No address stored yet: store the current one.
	        UserInfo.getInstance().phoneBTMACAddress = newMacAddress;
	        ALog.logInfo("Warning: Last known mac address was null!  Storing for later.");
	        UserInfo.getInstance().saveToPreferences();
	        UserInfo.getInstance().pushToServer();
	    }
	    else if (UserInfo.getInstance().shouldShowNewPhoneWarning())
	    {
	        // A warning from an earlier change that the user has not dismissed stays visible until
	        // they long-press it away.
	        newPhoneWarningText.setVisibility(View.VISIBLE);
	    }
	    else if (newMacAddress != null && newMacAddress.equalsIgnoreCase(lastMacAddress) == false && LinkInfoManager.anyLinkReverseConnect())
	    {
	        // Reached only when the current address is known, differs from the stored one ignoring
	        // case, and at least one link uses reverse connect. For example, a stored "AA:BB" and
	        // a current "aa:bb" count as unchanged.
	        newPhoneWarningText.setVisibility(View.VISIBLE);
	        // Remember the warning and the new address, then push them to the server after a short delay.
	        UserInfo.getInstance().setShowNewPhoneWarning(true);
	        UserInfo.getInstance().phoneBTMACAddress = newMacAddress;
	        UserInfo.getInstance().saveToPreferences();

	        // The Handler attaches to the calling thread's Looper, so this method must run on a
	        // thread that has one, such as the main thread in onCreateView. The push runs 5000 ms
	        // later, whether or not the fragment still exists.
	        Handler handler = new Handler();
	        handler.postDelayed(new Runnable()
            {
                @Override public void run() { UserInfo.getInstance().pushToServer(); }
            }, TimeUnit.SECONDS.toMillis(5));
            
	    }
	    else
	    {
	        // Covers an unchanged or unknown current address, or the case where no link uses
	        // reverse connect.
	        newPhoneWarningText.setVisibility(View.GONE);
	        ALog.logInfo("MAC address had not changed, or no reverse-connect Links found: current mac: " + newMacAddress + ", new mac: " + lastMacAddress + ", has reverse_connect Links: " 
	        		+ LinkInfoManager.anyLinkReverseConnect());
	    }
	}

	public void setContainerHeight(int containerHeight)
	{
		this.containerHeight = containerHeight;
	}
}
