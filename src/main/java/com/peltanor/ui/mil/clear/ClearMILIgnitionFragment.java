/*
 * Drives the screen that waits for the vehicle's ignition and then checks whether the MIL was
 * cleared, ending either by finishing the activity or by swapping in ClearMILFailedFragment. The
 * right footer button starts checkIgnition, which polls the device every 2 seconds while the
 * ignition is off. A DeviceIgnitionOnEvent from the shared bus runs checkMIL, which reads the MIL
 * status after 7 seconds and, if it is off, reads the trouble codes 7 seconds later. A one-minute
 * timeoutTimer guards each wait, and retryTimer holds the next scheduled read. The flags
 * troubleCodesRequested, milOff and milCleared are cleared per view and carry state between bus
 * callbacks and timer tasks, which run on java.util.Timer's own thread.
 */
package com.peltanor.ui.mil.clear;

import com.peltanor.R;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.data.managers.LogManager;
import com.peltanor.data.managers.MalfunctionManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.guava.collect.MutableMap;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.provider.ProviderEvents;
import com.peltanor.util.SilentFuture;
import com.peltanor.util.SilentFutureListener;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ClearMILIgnitionFragment extends Fragment {

    /**
     * Sixty seconds (60,000 ms), used both for the wait for connection and ignition and for the
     * wait for the MIL check.
     */
    private static final long oneMinuteMillis = TimeUnit.MINUTES.toMillis(1);

    ProgressBar progressBar;
    // Disable the button and show the progress bar once the ignition has been requested.
    View btnFooterRight;
    TextView footerRightTextView;
    /**
     * Read only in onCreateView, so setStartEngineImageShown has to be called before the view is
     * created for the start-engine image to appear; the KOEO fragments call it right after
     * construction.
     */
    boolean startEngineImageShown;
    ImageView startEngineImageView;
    // This progress bar shows up once we're waiting for the mil status to get reset
    ProgressBar milClearingProgressBar;
    View btnFooterLeft;
    View divider;
    TextView footerTextView;


    // Timer used to automatically dismiss this page if no MIL has been detected after some time.
    Timer timeoutTimer;
    // Timer used to automatically check trouble codes if the check engine light is not on.
    Timer retryTimer;

    /**
     * Set once the trouble-code read is scheduled; after that, further MIL-status results are
     * ignored, so only one code read runs per view.
     */
    boolean troubleCodesRequested = false;
    /**
     * Inverse of the last MIL status read; the MIL timeout checks it to treat a MIL reported off
     * as cleared even if the code read never finished.
     */
    boolean milOff = false;
    /**
     * Set by handleTroubleCodes; doneCheckingEvent does nothing until it is true, so an earlier
     * DtcInfoUpdatedEvent cannot close the screen.
     */
    boolean milCleared = false;

    public ClearMILIgnitionFragment() {
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clearmil_check_ignition, container, false);
        ButterKnife.inject(this, view);
        // Without the flag the layout's own image stays; the KOEO button path sets it to true and
        // the key path sets it to false.
        if (startEngineImageShown) {
            startEngineImageView.setImageResource(R.drawable.img_clearmil_start_engine);
        }
        // Registration happens per view and is undone in onDestroyView, so the @Subscribe handlers
        // only fire while the view and its injected fields exist.
        EventBus.getSharedBus().register(this);
        // The flags are cleared here because the same instance can build its view again; stale
        // values would skip the code read or let doneCheckingEvent dismiss early.
        troubleCodesRequested = false;
        milOff = false;
        milCleared = false;
        LogManager.getInstance().logEvent(MutableMap.of("ui", MutableMap.of("mil_reset",
                MutableMap.of("ignition_on", System.currentTimeMillis()))));
        return view;
    }

    public void setStartEngineImageShown(boolean startEngineImageShown) {
        this.startEngineImageShown = startEngineImageShown;
    }

    /**
     * Timers are cancelled so that a pending timeout or MIL read does not touch views that reset
     * has just nulled; the unstored 2-second ignition retries are stopped only by the isAdded
     * check in checkIgnition.
     */
    @Override public void onDestroyView() {
        ButterKnife.reset(this);
        EventBus.getSharedBus().unregister(this);
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        if (retryTimer != null) {
            retryTimer.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Reached from the left button, from the null-codes success path in handleTroubleCodes and
     * from doneCheckingEvent; it closes the whole activity, not just this fragment.
     */
    public void dismiss() {
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_out);
    }

    public void checkForConnectedDevice() {
        if (AndroidHardwareDevice.currentDeviceRef().get() != null) {
            checkIgnition(null);
        } else {
            // checkIgnition is also subscribed to DeviceConnectedEvent, so the ignition check
            // starts once such an event arrives on the bus after this connection request.
            EventBus.getSharedBus().post(new ProviderEvents.BluetoothForceConnectionEvent());
        }
        progressBar.setVisibility(View.VISIBLE);
        footerRightTextView.setVisibility(View.GONE);
        btnFooterRight.setEnabled(false);

        // Cancelling first means a second press cannot leave an older timeout running; this
        // timeout covers connecting and waiting for ignition, and checkMIL replaces it with its
        // own if ignition comes on in time.
        if (timeoutTimer != null) { timeoutTimer.cancel(); }
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override public void run() {
                showFailedScreen();
            }
        }, oneMinuteMillis);
    }

    /**
     * The event argument is unused, so direct calls pass null; it runs from the button, from the
     * bus on DeviceConnectedEvent, and from the 2-second retry while the ignition is off.
     */
    @Subscribe public void checkIgnition(HardwareEvents.DeviceConnectedEvent e) {
        AutomaticDevice device = AndroidHardwareDevice.currentDeviceRef().get();

        // Retries keep calling this from Timer threads after the fragment may be gone, and
        // returning here ends that loop; with no device there is nothing to ask, and the pending
        // timeout decides.
        if (!isAdded() || device == null) {
            return;
        }

        device.checkIgnition(true)
            .addListener(new SilentFutureListener() {
                @Override
                public void completed(Future future) {
                    handleIgnition((SilentFuture) future);
                }

                public void handleIgnition(
                        SilentFuture<HardwareEvents.IgnitionEvent> ignitionFuture) {
                    if (!isAdded()) { return; }
                    HardwareEvents.IgnitionEvent e = ignitionFuture.get();
                    // Ignition still off: ask again in 2 seconds (2,000 ms) on a fresh Timer that
                    // is never stored or cancelled, so the polling continues until ignition is on
                    // or the fragment is no longer added.
                    if (e instanceof HardwareEvents.DeviceIgnitionOffEvent) {
                        new Timer().schedule(new TimerTask() {
                            @Override public void run() {
                                checkIgnition(null);
                            }
                        }, TimeUnit.SECONDS.toMillis(2));
                    } else if (e instanceof HardwareEvents.DeviceIgnitionOnEvent) {
                        // Only logs; the screen change happens in checkMIL, which the bus runs on
                        // a DeviceIgnitionOnEvent.
                        LogManager.getInstance()
                                .logEvent(MutableMap.of("ui", MutableMap.of("ignition_on",
                                        MutableMap.of("ignition_on", System.currentTimeMillis()))));
                    }
                }
            })
            .addCompletionListener(new SilentFutureListener() {
                @Override
                public void completed(Future future) {
                    handleIgnitionFailure((SilentFuture) future);
                }

                // Logs a fail entry and moves to the failed screen whenever SilentFuture invokes
                // this completion listener for the ignition check.
                public void handleIgnitionFailure(
                        SilentFuture<HardwareEvents.IgnitionEvent> ignitionFuture) {
                    LogManager.getInstance().logEvent(MutableMap.of("ui",
                            MutableMap.of("ignition_on",
                                    MutableMap.of("fail", System.currentTimeMillis()))));
                    showFailedScreen();
                }
            });
    }

    /**
     * Runs on DeviceIgnitionOnEvent and again from the MIL-status failure path; it swaps the
     * footer buttons for the MIL progress bar and restarts both timers, so each call begins a full
     * minute and a fresh 7-second read.
     */
    @Subscribe public void checkMIL(HardwareEvents.DeviceIgnitionOnEvent e) {
        if (!isAdded()) { return; }
        btnFooterLeft.setVisibility(View.GONE);
        btnFooterRight.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        footerTextView.setVisibility(View.VISIBLE);
        milClearingProgressBar.setVisibility(View.VISIBLE);

        if (timeoutTimer != null) { timeoutTimer.cancel(); }
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override public void run() {
                // At the one-minute mark, an earlier reading of the MIL as off counts as success
                // through handleTroubleCodes(null), even if the codes were never read; otherwise
                // the step fails. Example: MIL read off at 7 s, code read failing at 14 s, and the
                // timeout at 60 s closes the activity as cleared.
                if (milOff) {
                    handleTroubleCodes(null);
                } else {
                    showFailedScreen();
                }
            }
        }, oneMinuteMillis);

        // The first MIL read waits 7 seconds (7,000 ms) after ignition on.
        retryTimer = new Timer();
        retryTimer.schedule(new TimerTask() {
            @Override public void run() {
                checkMILStatus();
            }
        }, 7 * 1000);
    }

    /**
     * Second half of the success path when real codes were read: handleTroubleCodes sets
     * milCleared and posts TroubleCodesReadEvent, and only a DtcInfoUpdatedEvent arriving
     * afterwards stamps the check time, posts MILClearedEvent and closes the activity.
     */
    @Subscribe
    public void doneCheckingEvent(Events.DtcInfoUpdatedEvent e) {
        if (!milCleared) {
            return;
        }
        MalfunctionManager.getInstance().setLastCheckTime(System.currentTimeMillis());
        EventBus.getSharedBus().post(new Events.MILClearedEvent());
        LogManager.getInstance().logEvent(MutableMap.of("ui", MutableMap.of("mil_reset",
                MutableMap.of("success_dtcs_updated", System.currentTimeMillis()))));
        dismiss();
    }

    /**
     * Reads the MIL and, if it is off, schedules one trouble-code read; a MIL that is on, or a
     * device that is gone, sends the user to the failed screen.
     */
    private void checkMILStatus() {
        final AutomaticDevice device = AndroidHardwareDevice.currentDeviceRef().get();
        // With no device it requests a connection and stops; nothing reschedules the read here, so
        // the running timeout decides the outcome.
        if (device == null) {
            EventBus.getSharedBus().post(new ProviderEvents.BluetoothForceConnectionEvent());
            return;
        }

        device.readMILStatus()
            .addListener(new SilentFutureListener() {
                @Override
                public void completed(Future future) {
                    handleMilStatus((SilentFuture) future);
                }

                public void handleMilStatus(SilentFuture<Boolean> milFuture) {
                    // A result arriving after the code read was scheduled is dropped, so a repeat
                    // read through checkMIL cannot start a second code read or fail a clear that
                    // is already in progress.
                    if (troubleCodesRequested) {
                        return;
                    }
                    Boolean status = milFuture.get();
                    // Recorded before the branch, so the timeout sees the latest reading even if
                    // the code read later fails.
                    milOff = !(status);
                    // Also fails when no device is current any more at this point, even though the
                    // code read below would use the device captured at the start of
                    // checkMILStatus.
                    if (status || AndroidHardwareDevice.currentDeviceRef().get() == null){
                        showFailedScreen();
                    } else {
                        troubleCodesRequested = true;
                        retryTimer = new Timer();
                        // The code read runs 7 seconds after this result, so with prompt replies
                        // it starts about 14 seconds after ignition on, well inside the one-minute
                        // timeout.
                        retryTimer.schedule(new TimerTask() {
                            @Override public void run() {
                                device.readTroubleCodes()
                                        .addListener(new SilentFutureListener() {
                                            @Override
                                            public void completed(Future future) {
                                                handleTroubleCodeRead((SilentFuture) future);
                                            }

                                            public void handleTroubleCodeRead(
                                                    SilentFuture<AutomaticDevice.TroubleCodeInfo> codeFuture) {
                                                AutomaticDevice.TroubleCodeInfo codeInfo = codeFuture.get();
                                                //Did not clear codes.
                                                if (codeInfo.getCodes().size() != 0 ||  codeInfo.isComplete()) {
                                                  if (codeInfo.isComplete()) { // light on
                                                      LogManager.getInstance().logEvent(MutableMap.of(
                                                              "ui", MutableMap.of("mil_reset",
                                                                      MutableMap.of("failed_to_clear_light_status_on",
                                                                              System.currentTimeMillis()))));
                                                  }
                                                    if (codeInfo.getCodes().size()>0) { // still have codes
                                                        LogManager.getInstance().logEvent(MutableMap.of(
                                                                "ui", MutableMap.of("mil_reset",
                                                                        MutableMap.of("failed_to_clear_still_seeing_codes",
                                                                                System.currentTimeMillis()))));
                                                    }
                                                  showFailedScreen();
                                                } else {
                                                    // An empty code list with incomplete info counts as
                                                    // cleared.
                                                    handleTroubleCodes(codeInfo);
                                                }
                                            }
                                        })
                                        .addCompletionListener(new SilentFutureListener() {
                                            @Override
                                            public void completed(Future future) {
                                                handleTroubleCodeReadFailure((SilentFuture) future);
                                            }

                                            // Only logs and leaves the screen as it is; the
                                            // one-minute timeout then settles the result, which
                                            // counts as cleared because milOff was set true before
                                            // this read was scheduled.
                                            public void handleTroubleCodeReadFailure(
                                                    SilentFuture<AutomaticDevice.TroubleCodeInfo> codeFuture) {
                                                LogManager.getInstance().logEvent(MutableMap.of("ui",
                                                        MutableMap.of("mil_reset",
                                                                MutableMap.of("failed_to_read_codes",
                                                                        System.currentTimeMillis()))));
                                            }
                                        });
                            }}, TimeUnit.SECONDS.toMillis(7));
                    }
                }
            }).addCompletionListener(new SilentFutureListener() {
                @Override
                public void completed(Future future) {
                    handleMilStatusFailure((SilentFuture) future);
                }

                public void handleMilStatusFailure(SilentFuture<Boolean> milFuture) {
                    LogManager.getInstance().logEvent(MutableMap.of("ui",
                            MutableMap.of("mil_reset",
                                    MutableMap.of("failed_to_read_mil_status",
                                            System.currentTimeMillis()))));
                    // A failed status read restarts the whole MIL wait through checkMIL, which
                    // resets the one-minute timeout and schedules another read in 7 seconds, so
                    // each failure begins a new minute.
                    checkMIL(null);
                }
            });
    }

    /**
     * Success handling with two callers: the timeout passes null after the MIL was read off, and
     * the code read passes its result.
     */
    private void handleTroubleCodes(AutomaticDevice.TroubleCodeInfo troubleCodeInfo) {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        // The null path finishes everything here, posting an empty, incomplete TroubleCodeInfo and
        // MILClearedEvent and then dismissing, without waiting for a DtcInfoUpdatedEvent.
        if (troubleCodeInfo == null) {
            troubleCodeInfo = new AutomaticDevice.TroubleCodeInfo(new ArrayList<>(),
                    false, "", "", "");
            MalfunctionManager.getInstance().setLastCheckTime(System.currentTimeMillis());
            MalfunctionManager.getInstance().setPaused(false);
            milCleared = true;
            EventBus.getSharedBus().post(new HardwareEvents.TroubleCodesReadEvent(troubleCodeInfo));
            EventBus.getSharedBus().post(new Events.MILClearedEvent());
            LogManager.getInstance().logEvent(MutableMap.of("ui",  MutableMap.of("mil_reset",
                    MutableMap.of("success", System.currentTimeMillis()))));
            dismiss();

        } else {
            // With real codes the screen stays open, and doneCheckingEvent closes it once a
            // DtcInfoUpdatedEvent arrives; the timeout was already cancelled above.
            milCleared = true;
            MalfunctionManager.getInstance().setPaused(false);
            EventBus.getSharedBus().post(new HardwareEvents.TroubleCodesReadEvent(troubleCodeInfo));
        }
    }

    /**
     * Called from Timer threads, future listeners and the UI; it cancels both timers first, so no
     * later task runs over the failed screen.
     */
    public void showFailedScreen() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        if (retryTimer != null) {
            retryTimer.cancel();
        }
        try {
            // The replace happens only while the fragment is attached; a commit after the activity
            // has saved its state throws IllegalStateException, which the catch below ignores.
            if (isAdded()) {
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.anim_setup_in_from_right, R.anim.anim_setup_out_to_left)
                        .replace(R.id.container, new ClearMILFailedFragment())
                        .commit();
            }
        } catch (IllegalStateException e) {
            // activity already shutdown
        }
    }
}
