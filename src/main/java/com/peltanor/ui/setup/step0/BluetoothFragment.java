/*
 * Runs the Bluetooth step of setup. A switch lets the user choose whether the app manages
 * Bluetooth, and the enable button turns Bluetooth off and back on before advancing to the
 * security PIN step. Enabling first forces all connections closed: if one was open, the fragment
 * waits for a disconnect event; otherwise it starts the off/on cycle at once. The fragment listens
 * on the shared event bus from construction until onDestroy. Two flags carry state between the
 * button, the bus callbacks and the delayed handlers.
 */
package com.peltanor.ui.setup.step0;

import com.peltanor.R;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.AutomaticApplication;
import com.peltanor.data.UserInfo;
import com.peltanor.data.managers.LogManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.guava.collect.MutableMap;
import com.peltanor.provider.ProviderEvents;
import com.peltanor.provider.bluetooth.BluetoothProvider;
import com.peltanor.ui.setup.SetupActivity;
import com.peltanor.ui.setup.step1.SecurityPINFragment;
import com.peltanor.util.ALog;
import com.squareup.otto.Subscribe;

import java.util.concurrent.TimeUnit;

public class BluetoothFragment extends Fragment implements SetupActivity.SetupBackPressedListener {
    /**
     * Set when the user taps enable. It lets only the next BluetoothEnabledEvent advance to the
     * PIN step and is cleared once that happens.
     */
    private boolean enablePending = false;
    private boolean canPrompt = true;
    /**
     * Set when forceDisconnectAll reported a live connection. The next disconnect event clears it
     * and starts the off/on cycle.
     */
    private boolean reconnectPending = false;
    SwitchCompat bluetoothSwitch;
    ProgressBar progressBar;
    TextView setupFooterLeftTextView;
    TextView setupFooterRightTextView;

    private BluetoothProvider bluetoothProvider;

    /**
     * Registers with the bus in the constructor, before any view exists; onDestroy is the matching
     * unregister.
     */
    public BluetoothFragment() {
        bluetoothProvider = BluetoothProvider.getInstance();
        EventBus.getSharedBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setup_bluetooth, container, false);
        ButterKnife.inject(this, rootView);
        setupFooterLeftTextView.setText(R.string.setup_bluetooth_footer_left);
        setupFooterLeftTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_setup_footer_back, 0, 0, 0);
        setupFooterRightTextView.setText(R.string.setup_bluetooth_footer_right);
        // The switch shows the stored preference, and each toggle saves it locally and pushes it
        // to the server immediately.
        bluetoothSwitch.setChecked(UserInfo.getInstance().letAutomaticManageBluetooth);
        bluetoothSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserInfo.getInstance().letAutomaticManageBluetooth = isChecked;
                UserInfo.getInstance().saveToPreferences();
                UserInfo.getInstance().pushToServer();
            }
        });
        // Logs a nested ui/setup/bluetooth entry stamped with the current time in milliseconds.
        LogManager.getInstance().logEvent(MutableMap.of("ui", MutableMap.of("setup", MutableMap.of("bluetooth", System.currentTimeMillis()))));
        EventBus.getSharedBus().post(new Events.DeepSleepEvent());
        return rootView;
    }

    /**
     * Sets itself as the SetupActivity back listener while resumed and clears it in onPause, so it
     * handles back only while in front.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((SetupActivity) getActivity()).setBackPressedListener(this);
        // Also turns on the application-wide debug logging flag each time this step resumes.
        AutomaticApplication.debugLoggingEnabled = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        ((SetupActivity) getActivity()).clearBackPressedListener(this);
    }

    @Override
    public void onDestroyView() {
        // Drops the view references before the view hierarchy is torn down.
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getSharedBus().unregister(this);
        super.onDestroy();
    }

    public void goBack() {
        getActivity().onBackPressed();
    }

    /**
     * Shows the spinner and hides the right footer label; nothing in this class restores them, so
     * they stay that way until the fragment is replaced.
     */
    public void enableBluetooth() {
        progressBar.setVisibility(View.VISIBLE);
        setupFooterRightTextView.setVisibility(View.GONE);
        enablePending = true;
        //If true then we were connected to something and we want the disconnect to complete
        if (bluetoothProvider.forceDisconnectAll()) {
            // Defers the off/on cycle until bluetoothDisconnect receives the disconnect event.
            reconnectPending = true;
        } else {
            enableBluetoothWithTimeout();
        }
    }

    @Subscribe
    public void bluetoothEnabled(ProviderEvents.BluetoothEnabledEvent event) {
        ALog.logInfo("BluetoothFragment::bluetoothEnabled!");
        // Only an enable started from this screen advances. While enablePending is false, enabled
        // events are ignored.
        if (enablePending) {
            showSecurityPin();
            enablePending = false;
        }
    }

    @Subscribe
    public void bluetoothDisconnect(ProviderEvents.BluetoothDeviceDisconnectedEvent event) {
        ALog.logInfo("BluetoothFragment::bluetoothDisconnect!");
        // Clears the flag first, so only one disconnect event starts the cycle.
        if (reconnectPending) {
            reconnectPending = false;
            enableBluetoothWithTimeout();
        }
    }

    private void showSecurityPin() {
        // Transitions only while resumed, because committing after the state is saved would throw.
        // The commit is posted to the UI thread so that bus subscribers and handlers can call this
        // method.
        if (isResumed()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.anim_setup_in_from_right, R.anim.anim_setup_out_to_left,
                                    R.anim.anim_setup_in_from_left, R.anim.anim_setup_out_to_right)
                            .replace(R.id.setup_fragment_container, new SecurityPINFragment())
                            .commit();
                }
            });
        }
    }

    /**
     * Back replaces this step with the get-started step using reversed slide animations, and
     * returns true.
     */
    @Override
    public boolean onBackPressed() {
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.anim_setup_in_from_left, R.anim.anim_setup_out_to_right,
                        R.anim.anim_setup_in_from_right, R.anim.anim_setup_out_to_left)
                .replace(R.id.setup_fragment_container, new GetStartedFragment())
                .commit();
        return true;
    }

    private void enableBluetoothWithTimeout() {
        // Worked timing: the state is applied with false immediately, the call with true runs at
        // 5000 ms, and at 20000 ms the fallback advances if the fragment is still visible.
        final int enableBTRetryIntervalInSeconds = 5;
        final int enableBTAbortIntervalInSeconds = 20;
        try {
            bluetoothProvider.applyBluetoothState(false, true);

            //handler to turn bluetooth back on
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Discovery is cancelled only when the re-enable call returns true.
                        if (bluetoothProvider.applyBluetoothState(true, true)) {
                            bluetoothProvider.cancelDiscovery();
                        }
                    } catch (Exception ce) {
                        // A failure while turning Bluetooth back on still moves the user on to the
                        // PIN step.
                        ce.printStackTrace();
                        showSecurityPin();
                    }
                }
            }, TimeUnit.SECONDS.toMillis(enableBTRetryIntervalInSeconds));

            scheduleFallback(TimeUnit.SECONDS.toMillis(enableBTAbortIntervalInSeconds));

        } catch (Exception e) {
            // If the first state change throws, no handlers are scheduled and the flow advances at
            // once.
            e.printStackTrace();
            showSecurityPin();
        }
    }

    private void scheduleFallback(long delay) {
        // Moves on to the PIN step if still visible once the delay has passed
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The visibility check stops the fallback from advancing after this step has been
                // left; showSecurityPin also requires the fragment to be resumed.
                if (isVisible()) {
                    showSecurityPin();
                }
            }
        }, delay);
    }
}
