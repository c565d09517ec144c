/*
 * Drives the firmware update step of setup and turns hardware and bus events into on-screen
 * progress. The fragment subscribes to two event buses while its view exists. Transfer progress
 * events fill the bar from 10 to 60 percent. A completed automatic update sets updateDone and, one
 * second later, sends a verify packet, starts a timer that raises the bar from 60 toward 100
 * percent every five seconds, and schedules a reconnect after 75 seconds. A DeviceConnectedEvent
 * then shows success and reveals the continue footer; before completion, disconnects trigger a
 * reconnect and connects restart the update for deviceAddress. BluetoothProvider.setupInProgress
 * is raised for reconnects and lowered on success, on failure or on teardown.
 */
package com.peltanor.ui.setup.step2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.hardware.AbstractAutomaticDevice;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.hardware.protocol.HardwareProtocol;
import com.peltanor.hardware.protocol.ProtocolPacket;
import com.peltanor.hardware.protocol.ProtocolRequests;
import com.peltanor.hardware.protocol.firmwareupdate.FirmwareUpdateManager;
import com.peltanor.hardware.protocol.firmwareupdate.FirmwareUpdateType;
import com.peltanor.provider.bluetooth.BluetoothProvider;
import com.peltanor.ui.setup.SetupErrorDialogFragment;
import com.peltanor.ui.setup.SetupRestartDialogFragment;
import com.peltanor.ui.setup.step3.StartIgnitionParentFragment;
import com.peltanor.util.ALog;
import com.peltanor.util.Utils;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class FirmwareUpdateFragment extends Fragment {

    TextView statusText;
    TextView progressStatusText;
    TextView tipsText;
    TextView rightFooterText;
    ProgressBar progressBar;
    ProgressBar firmwareProgressBar;
    LinearLayout checkImageLayout;

    /**
     * Created on the first startFirmwareUpdate and reused, so repeated starts share one runnable
     * and the progressTicks counter.
     */
    private Runnable progressUpdater;
    private Handler handler;
    private Timer timer;
    /**
     * Counts timer ticks since the last start; startFirmwareUpdate resets it to 0.
     */
    private int progressTicks;
    /**
     * Set once an automatic update reports full progress. It switches connect handling from
     * retrying the update to showing success, and it stops disconnects from triggering a
     * reconnect.
     */
    private boolean updateDone;
    /**
     * Supplied through setDeviceAddress; read only when a connect arrives before updateDone.
     */
    private String deviceAddress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_setup_firmware_update, container, false);
        ButterKnife.inject(this, contentView);
        AndroidHardwareDevice.bus.register(this);
        EventBus.getSharedBus().register(this);

        rightFooterText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // Main-looper handler, so work posted from the Timer's own thread can touch views.
        handler = new Handler(Looper.getMainLooper());
        // A Timer cannot schedule tasks after it has been cancelled, so each view creation makes a
        // new one.
        timer = new Timer();

        return contentView;
    }

    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);
        // Cancelling the timer and clearing every queued handler message, including the 75-second
        // reconnect and the one-second restart, keeps them from running against the nulled views.
        timer.cancel();
        handler.removeCallbacksAndMessages(null);
        if (progressUpdater != null) {
            handler.removeCallbacks(progressUpdater);
        }
        // Mirrors the registrations in onCreateView; without it, the buses would keep delivering
        // events to a fragment that has no views.
        AndroidHardwareDevice.bus.unregister(this);
        EventBus.getSharedBus().unregister(this);
        // Lowered here so that leaving this step does not leave the Bluetooth provider marked as
        // in setup.
        BluetoothProvider.setupInProgress = false;
        super.onDestroyView();
    }

    public void showRestartDialog() {
        new SetupRestartDialogFragment().show(getFragmentManager(), "restart");
    }

    public void proceedToIgnition() {
        getFragmentManager().beginTransaction().setCustomAnimations(
                R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                .replace(R.id.setup_content_container, new StartIgnitionParentFragment()).commit();
    }

    /**
     * Acts only when a current device exists; with none, no packet is sent and no timer or
     * reconnect is scheduled.
     */
    void startFirmwareUpdate() {
        ProtocolPacket startUpdatePacket = ProtocolRequests.FirmwareUpdateRequests.verifyPacket();
        AbstractAutomaticDevice currentDevice = (AbstractAutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();
        if (currentDevice != null) {
            try {
                if (false) throw new IOException();
                // The reply is only logged; the progress display does not wait for it.
                currentDevice.sendPacket(startUpdatePacket, new HardwareProtocol.ProtocolPacketReceiver() {
                    @Override
                    public void handlePacket(ProtocolPacket protocolPacket) {
                        if(protocolPacket!=null) {
                            ALog.logInfo(protocolPacket.toString());
                        }
                    }
                });
            } catch (IOException ignored) {
                ignored.printStackTrace();
            }

            statusText.setText(R.string.setup_status_firmware_update_download);
            progressTicks = 0;
            if(progressUpdater == null) {
                progressUpdater = new Runnable() {
                    @Override
                    public void run() {
                        progressTicks++;
                        // Estimated: from 60% up to 100% over 15 ticks
                        int progressPercent = Math.min(100, (progressTicks * 40) / 15 + 60);
                        firmwareProgressBar.setProgress(progressPercent);
                        progressStatusText.setText(progressPercent + "%");
                    }
                };
            }

            // Runs once immediately and then every 5000 ms, and only posts the runnable to the
            // main handler. Tick 15 therefore lands about 70 seconds in, just before the
            // reconnect.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(progressUpdater);
                }
            }, 0, 5000); // Update every 5 seconds
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reconnectSavedDevice();
                }
            }, 75000); // Try to reconnect after 75 seconds
        }
    }

    /**
     * Looks up the stored address in two steps through default preferences. If either value is
     * empty, nothing happens and setupInProgress is left unchanged.
     */
    void reconnectSavedDevice() {
        SharedPreferences preferences = Utils.getDefaultPrefs();
        String pin = preferences.getString("setup_security_pin", "");
        if (pin != null && !pin.isEmpty()) {
            // The device address is stored under the security PIN
            String currentDevice = preferences.getString(pin, "");
            if (!currentDevice.isEmpty()) {
                // Wrapped in a one-element set because startConnectingToKnown takes a set of
                // addresses.
                Set<String> macAddresses = new HashSet<String>();
                macAddresses.add(currentDevice);
                // Raised before connecting; the success, failure and teardown paths lower it
                // again.
                BluetoothProvider.setupInProgress = true;
                BluetoothProvider.getInstance().startConnectingToKnown(macAddresses);
            }
        }
    }

    @Subscribe
    public void onFirmwareUpdateProgressEvent(FirmwareUpdateManager.FirmwareUpdateProgress event) {
        FirmwareUpdateManager.FirmwareUpdate update = event.data();
        // Scale the transfer progress into the 10-60 percent range
        int progressPercent = (int) (update.getProgress() * 50) + 10;
        firmwareProgressBar.setProgress(progressPercent);
        progressStatusText.setText(progressPercent + "%");
        statusText.setText(R.string.setup_status_firmware_update_transfer);
    }

    @Subscribe
    public void onFirmwareUpdateCompletedEvent(FirmwareUpdateManager.FirmwareUpdateCompleted event) {
        FirmwareUpdateManager.FirmwareUpdate update = event.data();
        // Only the first automatic completion at exactly 1.0 counts; later completions, other
        // types or partial values fall through because the test fails or updateDone is already
        // set.
        if (update.getProgress() == 1.0f && update.getType()== FirmwareUpdateType.AUTOMATIC && updateDone == false) {
            updateDone = true;
            // After one second, startFirmwareUpdate sends the verify packet and starts the
            // post-transfer progress estimate.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startFirmwareUpdate();
                }
            }, 1000);
        }
    }

    @Subscribe
    public void onDeviceConnectedEvent(HardwareEvents.DeviceConnectedEvent deviceConnectedEvent) {
        // updateDone separates the final reconnect, which shows success, from a reconnect during
        // the transfer.
        if (updateDone) {
            firmwareProgressBar.setVisibility(View.GONE);
            progressStatusText.setVisibility(View.GONE);
            tipsText.setVisibility(View.GONE);

            checkImageLayout.setVisibility(View.VISIBLE);

            // Stops further estimated ticks, so the bar no longer advances after success.
            timer.cancel();
            statusText.setText(R.string.setup_status_firmware_update_success);
            statusText.setTextColor(getResources().getColor(R.color.setup_complete_green));
            progressBar.setVisibility(View.GONE);
            rightFooterText.setVisibility(View.VISIBLE);
            // The reconnect that setupInProgress was raised for has now completed.
            BluetoothProvider.setupInProgress = false;
        } else {
            // Reconnected before the update finished, so retry the firmware update.
            ALog.logInfo("FirmwareUpdateFragment:: re-connected during FW transfer, retry FW upgrade.");
            AndroidHardwareDevice.updateFirmware(deviceAddress);
        }
    }

    @Subscribe
    public void onDeviceDisconnectedEvent(HardwareEvents.DeviceDisconnectedEvent deviceDisconnectedEvent) {
        // Before completion, a disconnect starts an immediate reconnect; after updateDone it is
        // ignored here, leaving reconnection to the delayed call from startFirmwareUpdate.
        if (updateDone == false) {
            // If we get disconnected during firmware upload or before even starting the upload, reconnect.
            ALog.logInfo("FirmwareUpdateFragment:: disconnected during FW transfer, retry connection.");
            reconnectSavedDevice();
        }
    }

    @Subscribe
    public void onDeviceConnectFailedEvent(HardwareEvents.DeviceConnectFailedEvent event) {
        // Both failure handlers lower the flag and show the same error dialog with an empty tag.
        BluetoothProvider.setupInProgress = false;
        new SetupErrorDialogFragment().show(getFragmentManager(), "");
    }

    @Subscribe
    public void onFirmwareFileMissing(Events.FirmwareFileMissingEvent event) {
        BluetoothProvider.setupInProgress = false;
        new SetupErrorDialogFragment().show(getFragmentManager(), "");
    }

    /**
     * Must be set before any connect that arrives ahead of completion, since
     * onDeviceConnectedEvent passes it to updateFirmware.
     */
    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }
}
