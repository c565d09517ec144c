/*
 * Reads diagnostic trouble codes from the connected hardware device and turns each reading into
 * stored code records, a check-engine notification and bus events. checkTroubleCodes starts an
 * asynchronous read and posts its result as a TroubleCodesReadEvent. handleEvent, subscribed on
 * the shared EventBus beside the drive-start and MIL-push triggers, consumes that event. It first
 * closes stored open codes through closeOpenTroubleCodes, then records newly opened codes, posts a
 * DtcInfoUpdatedEvent and asks the API for descriptions of codes that lack one. The single
 * instance lives in the private Singleton enum and is registered on the bus when the enum is first
 * loaded, which happens on the first getInstance call.
 */
package com.peltanor.data.managers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.peltanor.AutomaticApplication;
import com.peltanor.R;
import com.peltanor.data.MILCheckDate;
import com.peltanor.data.TroubleCodesDao;
import com.peltanor.data.Vehicle;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.RequestsInternal;
import com.peltanor.net.ResponsesPublic;
import com.peltanor.states.DriveStateMachineEvents;
import com.peltanor.ui.insights.InsightsActivity;
import com.peltanor.util.ALog;
import com.peltanor.util.AsyncRunnable;
import com.peltanor.util.RetryCallback;
import com.peltanor.util.SilentFuture;
import com.peltanor.util.SilentFutureListener;
import com.peltanor.util.TimeUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MalfunctionManager {

    /**
     * Wall-clock milliseconds at which checkTroubleCodes last started a hardware read; 0 until the
     * first read, and setLastCheckTime can overwrite it.
     */
    private long lastCheckTime = 0;
    /**
     * Set to true after a completed read has been posted as a TroubleCodesReadEvent; only reset
     * clears it.
     */
    private boolean codesRead = false;
    /**
     * Changed only through setMilReported and reset; this class reads it only in getMilReported.
     */
    private boolean milReported = false;

    private enum Singleton {
        MANAGER;
        private final MalfunctionManager instance = new MalfunctionManager();

        Singleton() {
            EventBus.getSharedBus().register(instance);
        }
    }

    public static MalfunctionManager getInstance() {
        return MalfunctionManager.Singleton.MANAGER.instance;
    }

    /**
     * When true, handleEvent drops incoming readings entirely: nothing is stored, notified, posted
     * or looked up. It is toggled only by setPaused.
     */
    private boolean paused = false;

    /**
     * Check for trouble codes whenever a drive starts
     */
    @Subscribe
    public void driveStartedEvent(DriveStateMachineEvents.DriveStartedEvent event) {
        // Goes through getInstance, but this subscriber is the registered singleton itself, so the
        // effect is the same as calling checkTroubleCodes directly.
        getInstance().checkTroubleCodes();
    }

    @Subscribe
    public void onMilPushEvent(HardwareEvents.MilPushEvent event) {
        // A MIL push only triggers a fresh read; no data from the push event itself is used.
        checkTroubleCodes();
    }

    /**
     * Handles the TroubleCodeReadEvent when the DTCs have been successfully read from the ECU.
     * Filters out ones we haven't seen before, syncs to DB, and looks up the DTC descriptions from API.
     *
     * @param event The TroubleCodesEvent
     */
    @Subscribe
    public void handleEvent(final HardwareEvents.TroubleCodesReadEvent event) {

        if (paused) {
            return;
        }

        // Used here only for its size in the log line below; closeOpenTroubleCodes runs its own
        // query of the same open codes.
        final List<TroubleCodesDao.TroubleCodeData> previouslyOpenCodes =
                TroubleCodesDao.queryOpenCodes(event.vehicleVin());

        final AutomaticDevice.TroubleCodeInfo frames = event.data();
        ALog.logInfo("MalfunctionManager: Link replied with " + frames.getCodes().size() +
                " MIL codes; (" + previouslyOpenCodes.size() + " open in SQL), and light status: " +
                frames.isComplete());

        // look up the vehicle the codes were read from
        final Vehicle vehicle = VehicleManager.getInstance().getVehicle(event.vehicleVin());

        // An unknown VIN leads only to the log line in the else branch: nothing is notified,
        // stored or posted.
        if (vehicle != null) {
            // we have a vehicle, figure out this is a first check, and notify if needed
            if (!vehicle.fuelUpdated && frames.isComplete()) {
                // show a notification if MIL on after not being on
                showMilNotification(vehicle.getDefaultName());
            } else if (!frames.isComplete()) {
                // clear the light notification if the MIL light is off
                android.app.NotificationManager systemNotifier = (android.app.NotificationManager) AutomaticApplication.
                        getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels with the same tag (vehicle name) and id 1 that showMilNotification posts
                // with, so the light-off reading removes that vehicle's check-engine notification.
                systemNotifier.cancel(vehicle.getDefaultName(), 1);
            }

            // store the light status on the vehicle if it changed
            if (vehicle.fuelUpdated != frames.isComplete()) {
                // vehicle.fuelUpdated holds the last seen light status (frames.isComplete). It is
                // compared before being written, so the notification branch above still sees the
                // old value. The notification therefore fires only on an off-to-on change, and the
                // vehicle is saved only when the value flips.
                vehicle.fuelUpdated = frames.isComplete();
                VehicleManager.getInstance().saveVehicle(vehicle);
            }

            // An end date of 0 marks a code that is still open; the scan below relies on that
            // convention.
            for (AutomaticDevice.TroubleCode frame : frames.getCodes()) {
                ALog.logInfo("MalfunctionManager: Code: " + frame.code() + " (start: " +
                                TimeUtils.formatDateDefault(Long.valueOf(frame.startDate())) +
                                ", end: " + TimeUtils.formatDateDefault(Long.valueOf(frame.endDate())) + ")"
                );
            }


            final TroubleCodesDao dao = new TroubleCodesDao();
            final List<String> newCodes = new ArrayList<String>();
            final List<TroubleCodesDao.TroubleCodeData> newReadCodes =
                    new ArrayList<TroubleCodesDao.TroubleCodeData>();

            // Closing runs first, against the same event, so stored rows that this reading ends or
            // no longer lists are saved with an end date before new codes are looked up.
            closeOpenTroubleCodes(event);

            for (final AutomaticDevice.TroubleCode frame : frames.getCodes()) {

                // only inspect "open" trouble codes
                if (frame.endDate() == 0) {

                    // Only frames with endDate 0 reach this point. A row whose startDate is 0
                    // counts as newly seen: it takes the frame's dates, is saved, and goes into
                    // both lists. A row that already has a start date but no problem text goes
                    // only into newCodes, so its description is requested again. For example, a
                    // stored open code whose earlier lookup left problem null is retried on every
                    // reading.
                    TroubleCodesDao.TroubleCodeData data =
                            dao.findOrCreateCode(frame.code(), event.vehicleVin(), true);
                    // if it doesn't have a start date, it's new
                    if (data != null && data.startDate() == 0) {
                        data.setStartDate(frame.startDate());
                        data.setEndDate(frame.endDate());
                        newCodes.add(frame.code());
                        newReadCodes.add(data);
                        dao.save(data);
                    } else if (data != null && data.problem() == null) {
                        newCodes.add(frame.code());
                    }
                }
            }

            // Stamped before any network call, so the check time per VIN is recorded even if the
            // description request never succeeds. The event below is posted even when newReadCodes
            // is empty and carries the current light status.
            MILCheckDate.setLastChecked(event.vehicleVin(), TimeUtils.nowMillis());
            // post event with the newly read codes
            EventBus.getSharedBus().post(
                    new Events.DtcInfoUpdatedEvent(newReadCodes, frames.isComplete()));

            // The API is called only when at least one code needs a description; RetryCallback
            // wraps the callback that handles the response.
            if (newCodes.size() > 0) {
                final RequestsInternal.DtcDescription dtcRequest = new RequestsInternal.DtcDescription();
                dtcRequest.vin = event.vehicleVin();
                dtcRequest.dtc = newCodes;
                AutomaticClientInternal.client().apiV3()
                    .dtcDescription(dtcRequest, new RetryCallback<>("dtcDescription", dtcRequest,
                            RequestsInternal.DtcDescription.class,
                            new Callback<ResponsesPublic.DtcDescriptionResponse>() {
                        public void success(final ResponsesPublic.DtcDescriptionResponse response,
                                            final Response response2) {
                            // Database work in the success handler runs inside an AsyncRunnable.
                            // For each returned description, the row for that code and VIN is
                            // fetched, filled with the problem and solution text, and saved.
                            new AsyncRunnable() {
                                public void run() {
                                    TroubleCodesDao dao = new TroubleCodesDao();
                                    List<TroubleCodesDao.TroubleCodeData> updatedCodes = new ArrayList<TroubleCodesDao.TroubleCodeData>();
                                    // A null response or description list still refreshes the
                                    // check time and posts both events, each with an empty list.
                                    if (response != null && response.descriptions != null) {
                                        for (ResponsesPublic.DtcDescription info : response.descriptions) {
                                            TroubleCodesDao.TroubleCodeData data = dao.findOrCreateCode(info.dtcCode, event.vehicleVin(), false);
                                            if (data != null) {
                                                data.setProblem(info.dtcDescription);
                                                data.setSolution(info.dtcSolution);
                                                updatedCodes.add(data);
                                            }
                                            dao.save(data);
                                        }
                                    }
                                    MILCheckDate.setLastChecked(event.vehicleVin(), TimeUtils.nowMillis());
                                    // frames is the captured original reading, so the light status
                                    // in this event is the one from that read, not a newer one.
                                    EventBus.getSharedBus().post(new Events.DtcInfoUpdatedEvent(updatedCodes, frames.isComplete()));
                                    EventBus.getSharedBus().post(new Events.DtcInfoUpdatedFromServerEvent(updatedCodes));
                                }
                            };
                        }

                        public void failure(RetrofitError error) {
                        }
                    })
                );
            }

        } else {
            ALog.logInfo("MalfunctionManager: DTC checked, but vehicle not found.");
        }
    }

    /**
     * Posts the check-engine notification under the vehicle name as tag and id 1. A new post for
     * the same vehicle replaces the old one, and handleEvent cancels it with the same pair.
     * Tapping opens InsightsActivity through a TaskStackBuilder back stack. Request code 21 with
     * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent made with that code.
     */
    public static void showMilNotification(String vehicleName) {
        Context context = AutomaticApplication.getAppContext();
        String message = context.getString(R.string.check_engine_message);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification_check_engine)
                .setContentTitle(context.getString(R.string.check_engine_title))
                .setContentText(message);

        Intent resultIntent = new Intent(context, InsightsActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(21, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        android.app.NotificationManager systemNotifier =
                (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        systemNotifier.notify(vehicleName, 1, builder.build());
    }

    /**
     * Gives end dates to stored open codes from one reading and saves the affected rows together
     * with one saveAll. It uses two rules: end dates reported by the device, then a light-status
     * rule that closes rows at the current time.
     */
    private void closeOpenTroubleCodes(final HardwareEvents.TroubleCodesReadEvent event) {
        ALog.logVerbose("MalfunctionManager", "Closing DTC Codes");
        TroubleCodesDao dao = new TroubleCodesDao();
        final List<TroubleCodesDao.TroubleCodeData> previouslyOpenCodes =
                TroubleCodesDao.queryOpenCodes(event.vehicleVin());
        final Set<TroubleCodesDao.TroubleCodeData> saveCodes = new HashSet<TroubleCodesDao.TroubleCodeData>();
        final AutomaticDevice.TroubleCodeInfo info = event.data();

        // Check and mark trouble codes that have ended
        for (AutomaticDevice.TroubleCode code : info.getCodes()) {
            // First rule: a reported code with a nonzero end date closes every stored open row
            // with the same code string, copying the device's end date.
            final long endDate = code.endDate();
            if (endDate != 0) {
                for (TroubleCodesDao.TroubleCodeData previousCode : previouslyOpenCodes) {
                    if (previousCode.code().equals(code.code())) {
                        previousCode.setEndDate(endDate);
                        saveCodes.add(previousCode);
                    }
                }
            }
        }

        // One timestamp is shared by both branches below, so every row closed in this pass by the
        // light-status rule gets the same end date.
        Long now = System.currentTimeMillis();

        // Mark all still open trouble codes as closed if the light is off
        if (!info.isComplete()) {
            // Light off: each stored open row not already closed by the first rule gets now as its
            // end date. The endDate() == 0 check keeps the device date set earlier.
            for (TroubleCodesDao.TroubleCodeData previousCode : previouslyOpenCodes) {
                if (previousCode.endDate() == 0) {
                    previousCode.setEndDate(now);
                    saveCodes.add(previousCode);
                }
            }
        } else {
            // Malfunction Indicator Light is on. Only mark trouble codes as closed
            // if we received Trouble codes from the car, which implies there might have
            // been trouble codes read from the car which we have not yet seen previously.
            if (info.getCodes().size() > 0) {
                // Light on with codes present: any stored open row whose code string is missing
                // from this reading is closed at now. For example, stored open {A, B} with reading
                // {A} closes B. A light-on reading with an empty code list closes nothing.
                for (TroubleCodesDao.TroubleCodeData previousCode : previouslyOpenCodes) {
                    boolean found = false;
                    for (AutomaticDevice.TroubleCode code : info.getCodes()) {
                        if (code.code().equals(previousCode.code())) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        previousCode.setEndDate(now);
                        saveCodes.add(previousCode);
                    }
                }
            }
        }

        ALog.logInfo("MalfunctionManager: Saving " + saveCodes.size() + " of " +
                previouslyOpenCodes.size() + " codes to SQLite");
        // Called even when saveCodes is empty.
        dao.saveAll(saveCodes);
        ALog.logVerbose("MalfunctionManager", "Done closing DTC Codes");
    }

    /******** Public Methods ***********/

    /**
     * Reads the trouble codes from the OBD port and posts them once read.
     * Skipped while in setup.
     */
    public void checkTroubleCodes() {
        long timeDiff = System.currentTimeMillis() - lastCheckTime;

        // While debugLoggingEnabled is set, no read starts and lastCheckTime is left unchanged.
        if (AutomaticApplication.debugLoggingEnabled) {
            ALog.logInfo("Not checking MIL because we're in Setup");
            return;
        }

        // When the current-device reference holds no device, the method does nothing and
        // lastCheckTime is not updated.
        final AutomaticDevice currentHardware = (AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();
        if (currentHardware != null) {
            // Stamped when the read is issued, not when it completes.
            lastCheckTime = System.currentTimeMillis();
            // The protocol read is issued before the trouble-code read; its result is not used
            // here.
            currentHardware.readVehicleProtocol();
            currentHardware.readTroubleCodes()
                .addListener(new SilentFutureListener() {
                    @Override
                    public void completed(Future future) {
                        onTroubleCodesRead((SilentFuture<AutomaticDevice.TroubleCodeInfo>) future);
                    }

                    public void onTroubleCodesRead(SilentFuture<AutomaticDevice.TroubleCodeInfo> future) {
                        // The read result goes out as a TroubleCodesReadEvent, which handleEvent
                        // on this same registered instance consumes. codesRead is set after the
                        // post.
                        EventBus.getSharedBus().post(
                                new HardwareEvents.TroubleCodesReadEvent(future.get()));
                        codesRead = true;
                    }
                })
                .addCompletionListener(new SilentFutureListener() {
                    @Override
                    public void completed(Future future) {
                        onTroubleCodesFailed((SilentFuture<AutomaticDevice.TroubleCodeInfo>) future);
                    }

                    public void onTroubleCodesFailed(SilentFuture<AutomaticDevice.TroubleCodeInfo> future) {
                        ALog.logInfo("MalfunctionManager: failed reading trouble codes");
                    }
                });
        }
    }

    public boolean getCodesRead() {
        return codesRead;
    }

    public boolean getMilReported() {
        return milReported;
    }

    public void setMilReported(boolean reported) {
        milReported = reported;
    }

    public void setLastCheckTime(long time) {
        lastCheckTime = time;
    }

    /**
     * Clears only the two flags; lastCheckTime and paused keep their values.
     */
    public void reset() {
        milReported = false;
        codesRead = false;
    }

    public void setPaused(boolean pause) {
        // While true, readings still arrive but handleEvent ignores them; checkTroubleCodes itself
        // still starts reads.
        paused = pause;
    }

    /**
     * Deletes all stored trouble codes.
     */
    public void clearAllTroubleCodes() {
        TroubleCodesDao dao = new TroubleCodesDao();
        // Removes every stored code for all vehicles, so the next reading treats each open code as
        // new again.
        dao.clearAllCodes();
    }
}
