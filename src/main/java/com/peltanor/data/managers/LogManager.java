/*
 * Routes app diagnostics into the files kept by Logs: general debug entries, drive data, location
 * points and real-time events each go to their own log. The constructor opens Logs, installs four
 * AutomaticLogManager sinks and registers on the shared event bus. Bus handlers turn hardware and
 * provider events into maps. logEvent stamps a ts onto any debug entry that lacks one before
 * writing it. The size, purge, clear and upload-batch methods delegate to Logs.
 */
package com.peltanor.data.managers;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.peltanor.AutomaticApplication;
import com.peltanor.data.AutomaticLocation;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.UserInfo;
import com.peltanor.data.logging.Logs;
import com.peltanor.data.logging.UploadBatch;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.exceptions.FilesystemException;
import com.peltanor.exceptions.UnsupportedObjectException;
import com.peltanor.guava.collect.MutableMap;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.hardware.ProtocolMessageConfigs;
import com.peltanor.net.RequestsInternal;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.platform.BaseEvent;
import com.peltanor.provider.PlayServicesProvider;
import com.peltanor.provider.ProviderEvents;
import com.peltanor.ui.debug.DebugActivity;
import com.peltanor.util.ALog;
import com.peltanor.util.Utils;
import com.peltanor.util.logger.AutomaticLogManager;
import com.peltanor.util.logger.AutomaticLogger;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class LogManager {

    private static final LogManager instance = new LogManager();
    /**
     * Stays null when the Logs constructor throws; every logging method below dereferences it.
     */
    private Logs logs;

    /**
     * When set, every event posted on the bus is written to the debug log
     */
    private static boolean loggingEnabled = false;

    public static LogManager getInstance() {
        return instance;
    }

    public LogManager() {
        try {
            logs = new Logs();
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            Toast.makeText(AutomaticApplication.getAppContext(), "Logging failure.  Please contact help@vendor.example for assistance.", Toast.LENGTH_LONG).show();
            EventBus.getSharedBus().post(new Events.LogoutAttemptEvent());
            return;
        }
        // Level 3 messages are appended to this instance's debug log as plain text; the tag and
        // exception are ignored.
        AutomaticLogManager.addLogger(3, new AutomaticLogger() {
            @Override
            public void log(String tag, String msg, Exception exception) {
                LogManager.this.logMessage(msg);
            }
        });
        AutomaticLogManager.addLogger(2, new AutomaticLogger() {
            @Override
            public void log(String tag, String msg, Exception exception) {
                DebugActivity.logMessage(msg);
            }
        });
        AutomaticLogManager.addLogger(1, new AutomaticLogger() {
            @Override
            public void log(String tag, String msg, Exception exception) {
                ALog.logVerbose(tag, msg);
            }
        });
        // The crash report is posted to the main looper, so it is recorded on the main thread
        // whatever thread logged it; tag and msg are ignored.
        AutomaticLogManager.addLogger(4, new AutomaticLogger() {
            @Override
            public void log(String tag, String msg, final Exception exception) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Crashlytics.logException(exception);
                    }
                });
            }
        });
        // Registered last, so bus events reach this object only after logs and all four sinks are
        // set up.
        EventBus.getSharedBus().register(this);
    }

    /**
     * Records only the trip event's class name and the current time, not its data.
     */
    @Subscribe
    public void onTripEvent(Events.Trip event) {
        logEvent(MutableMap.<String, Object>of("ev_name", event.getClass().getName()
                , "ts", System.currentTimeMillis()
        ));
    }

    /**
     * Otto also delivers events to handlers for their supertypes, so any posted event whose type
     * extends BaseEvent arrives here as well as at its specific handler. Nothing is logged unless
     * loggingEnabled is set.
     */
    @Subscribe
    public void onEvent(BaseEvent event) {
        if (!loggingEnabled) {
            return;
        }
        // For device-related events carrying an AutomaticDevice, only the hardware id and firmware
        // version are logged, each defaulting to "unknown". Any other data on these events is
        // dropped and only the event name is written.
        if (event.data() != null && (event instanceof ProviderEvents.BluetoothEvent || event instanceof HardwareEvents || event instanceof Events.ExistingLinkDetectedEvent)) {
            if (event.data() instanceof AutomaticDevice) {
                AutomaticDevice device = (AutomaticDevice) event.data();
                String firmwareVersion = device.firmwareVersion();
                ResponsesInternal.LinkInfo linkInfo = LinkInfoManager.getInstance().findLinkInfoForDevice(device);
                String deviceId = (linkInfo == null || linkInfo.hardwareDeviceId == null) ? "unknown" : linkInfo.hardwareDeviceId;
                firmwareVersion = firmwareVersion == null ? "unknown" : firmwareVersion;
                logEvent(MutableMap.<String, Object>of("ev_name", event.name(),
                        "ev_data", MutableMap.<String, Object>of(
                                "device_id", deviceId,
                                "firmware_version", firmwareVersion
                        )
                ));
            } else {
                logEvent(MutableMap.<String, Object>of("ev_name", event.name()));
            }
        } else if (event.name() != null && event.name().equalsIgnoreCase("LOCATION_CHANGED")) {
            logMessage(event.name());
        } else {
            if (event.data() == null) {
                logEvent(MutableMap.<String, Object>of("ev_name", event.name()));
            } else {
                logEvent(MutableMap.<String, Object>of("ev_name", event.name(),
                        "ev_data", event.data()
                ));
            }
        }
    }

    /**
     * Writes four separate debug entries, each stamped with its own ts. The last one nests ui,
     * then read_dtcs, then the vehicle VIN mapped to the number of codes; two codes give
     * {"ui":{"read_dtcs":{VIN:2}}}.
     */
    @Subscribe
    public void onCodesRead(HardwareEvents.TroubleCodesReadEvent event) {
        logEvent(MutableMap.<String, Object>of("mil_data", event.data().getVin()));
        logEvent(MutableMap.<String, Object>of("0101", event.data().getProtocol()));
        logEvent(MutableMap.<String, Object>of("03", event.data().getMessage()));
        logEvent(MutableMap.<String, Object>of("ui", MutableMap.<String, Object>of("read_dtcs", MutableMap.<String, Object>of(event.vehicleVin(), event.data().getCodes().size()))));
    }

    @Subscribe
    public void onProtocolRead(HardwareEvents.VehicleProtocolReadEvent event) {
        logEvent(MutableMap.<String, Object>of("ATDP", event.data()));
    }

    /**
     * Each drive map is tagged with the VIN in place and written to the drive log. The debug entry
     * gets only the event name and timestamps.
     */
    @Subscribe
    public void onDriveRead(HardwareEvents.DriveDataReadEvent event) {
        logDriveData((List<Map<String, Object>>) event.data(), event.vehicleVin());
        logEvent(MutableMap.<String, Object>of("ev_name", event.name(),
                "ev_data", event.getTimestamps()
        ));
    }

    @Subscribe
    public void onLocationChanged(ProviderEvents.LocationChangedEvent event) {
        logLocation(event.data());
    }

    /**
     * Skipped in mock mode, as in LocationTraceManager. Otherwise each usable GPS map goes to the
     * location log, followed by a debug entry with the timestamps.
     */
    @Subscribe
    public void onGpsRead(HardwareEvents.GpsDataReadEvent event) {
        if (PlayServicesProvider.mockMode) {
            return;
        }
        logGpsLocations((List<Map<String, Object>>) event.data());
        logEvent(MutableMap.<String, Object>of("ev_name", event.name(),
                "ev_data", event.getTimestamps()
        ));
    }

    /**
     * Sets the VIN on the event data before serialize, so the written real-time entry carries it.
     */
    @Subscribe
    public void onHardEvent(HardwareEvents.DriveEvent event) {
        event.data().setVin(event.vehicleVin());
        RequestsInternal.RealTimeEventLog eventLog = new RequestsInternal.RealTimeEventLog(((ProtocolMessageConfigs.DriveEventData)event.data()).serialize(), "drive_event");
        logs.eventLog.write(eventLog);
    }

    @Subscribe
    public void onDeviceDisconnectedEvent(HardwareEvents.DeviceDisconnectedEvent event) {
        Map<String, Object> ev = new HashMap<>();
        ev.put("device_id", event.deviceId);
        ev.put("firmware_version", event.firmwareVersion);
        RequestsInternal.RealTimeEventLog eventLog = new RequestsInternal.RealTimeEventLog(ev, event.name(), 1);
        logs.eventLog.write(eventLog);
    }

    @Subscribe
    public void onDeviceConnectFailedEvent(HardwareEvents.DeviceConnectFailedEvent event) {
        Map<String, Object> ev = new HashMap<>();
        RequestsInternal.RealTimeEventLog eventLog = new RequestsInternal.RealTimeEventLog(ev, event.name(), 1);
        logs.eventLog.write(eventLog);
    }

    /**
     * Writes a real-time event named BAD_BLUETOOTH with an empty payload.
     */
    public void logBadBluetooth() {
        Map<String, Object> ev = new HashMap<>();
        RequestsInternal.RealTimeEventLog eventLog = new RequestsInternal.RealTimeEventLog(ev, "BAD_BLUETOOTH", 1);
        logs.eventLog.write(eventLog);
    }

    public void logRealTimeEvent(Map<String, Object> map) {
        RequestsInternal.RealTimeEventLog eventLog = new RequestsInternal.RealTimeEventLog(map);
        logs.eventLog.write(eventLog);
    }

    /**
     * Mutates the caller's map; with a null vin the map is written unchanged.
     */
    public void logWithVin(Map<String, Object> map, String vin) {
        if (vin != null) {
            map.put("vin", vin);
        }
        logs.driveLog.write(map);
    }

    public void logDriveData(List<Map<String, Object>> driveDataBuffer, String vin) {
        if (driveDataBuffer == null || driveDataBuffer.isEmpty()) {
            return;
        }
        for (Map<String, Object> data : driveDataBuffer) {
            logWithVin(data, vin);
        }
    }

    public void logLocation(AutomaticLocation location) {
        logs.locationLog.write(location.toMap());
    }

    /**
     * Null or empty maps, and maps that getByMap cannot convert, are skipped without any log line.
     */
    private void logGpsLocations(List<Map<String, Object>> locationBuffer) {
        if (locationBuffer == null || locationBuffer.isEmpty()) {
            return;
        }
        for (Map<String, Object> obj : locationBuffer) {
            if (obj == null || obj.isEmpty()) {
                continue;
            }
            AutomaticLocation location = AutomaticLocation.getByMap(obj);
            if (location != null) {
                logLocation(location);
            }
        }
    }

    /**
     * Anything other than AccelPortData is rejected with UnsupportedObjectException before the
     * cast.
     */
    public void logAccelPort(Object obj) {
        if (!(obj instanceof ProtocolMessageConfigs.AccelPortData)) {
            throw new UnsupportedObjectException();
        }
        logs.debugLog.write(new RequestsInternal.DebugLog(((ProtocolMessageConfigs.AccelPortData) obj).serialize()));
    }

    /**
     * A null buffer throws NullPointerException; each map becomes its own debug entry.
     */
    public void logAccelData(List<Map<String, Object>> accelEventBuffer) {
        for (Map<String, Object> map : accelEventBuffer) {
            logEvent(map);
        }
    }

    /**
     * Stamping happens only when ts is missing or null, and it goes on a HashMap copy, so the
     * caller's map is left untouched. For example, {device_type: X} is written as {device_type: X,
     * ts: now}.
     */
    public void logEvent(Map<String, Object> event) {
        if (event.get("ts") == null) {
            Map<String, Object> timestampedEvent = new HashMap<>(event);
            timestampedEvent.put("ts", System.currentTimeMillis());
            event = timestampedEvent;
        }
        logs.debugLog.write(new RequestsInternal.DebugLog(event));
    }

    public void logMessage(String message) {
        logs.debugLog.write(new RequestsInternal.DebugLog(message));
    }

    public Map<String, Object> getLogSummary() {
        return logs.getSizes();
    }

    public long getLogSize() {
        return logs.getTotalSize();
    }

    public void clearLogs() {
        logs.clearAll();
    }

    public Boolean getUploadPending() {
        return logs.cut();
    }

    public void logDeviceType() {
        String deviceType = "Unknown";
        if (!TextUtils.isEmpty(Build.MODEL)) {
            deviceType = Build.MODEL;
        } else if (!TextUtils.isEmpty(Build.DEVICE)) {
            deviceType = Build.DEVICE;
        }
        logEvent(MutableMap.<String, Object>of("device_type", deviceType));
    }

    /**
     * 8388608 is 8 × 1024 × 1024 bytes, and a size exactly equal to it also purges. The purge
     * message is written after clearing, so it becomes the first entry of the fresh logs.
     */
    public void purgeLogsIfLarge() {
        long size = getLogSize();
        if (size >= 8388608L) {
            clearLogs();
            logMessage("Purged logs (were " + size + " bytes)");
        } else {
            logMessage("Log size is fine (" + size + " bytes)");
        }
    }

    /**
     * loggingEnabled is static, so this flag is shared by every LogManager instance.
     */
    public void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    /**
     * Returns whether logging is enabled or not
     * @return boolean
     */
    public boolean isLoggingEnabled(){
        return loggingEnabled;
    }

    public Logs getLogs() {
        return logs;
    }

    /**
     * Retrieves the next batch of logs to upload
     *
     * @return A pair that contains the {@link com.peltanor.net.RequestsInternal.UploadData}
     * to upload and its {@linkplain com.peltanor.data.logging.UploadBatch}
     */
    public Pair<RequestsInternal.UploadData, UploadBatch> getNextUploadBatch() {
        return logs.createUploadBatch();
    }

    public void logAppStart() {
        // appStartTime is set just before uptime is computed from it, so the logged uptime is
        // about zero; logAppUptime later measures from this moment.
        UserInfo.appStartTime = System.currentTimeMillis();
        logEvent(MutableMap.<String, Object>of("os_version", Utils.getOsVersion(),
                "app_version", Utils.getVersionCode(),
                "app_state", AutomaticApplication.crashReportingEnabled ? "foreground" : "background",
                "uptime", System.currentTimeMillis() - UserInfo.appStartTime,
                "device_type", Utils.getDeviceModel()
                ));
    }

    public void logAppUptime() {
        // app_state is chosen from AutomaticApplication.crashReportingEnabled; uptime is
        // milliseconds since logAppStart last ran.
        logEvent(MutableMap.<String, Object>of("app_state", AutomaticApplication.crashReportingEnabled ? "foreground" : "background",
                "uptime", System.currentTimeMillis() - UserInfo.appStartTime
        ));
    }

    @Subscribe
    public void onAccelDataRead(HardwareEvents.AccelDataRead event) {
        if (event != null && event.data() != null) {
            // Every sample is serialized first. The list then goes to the debug log, where each
            // entry gains ts in a copy, and to the drive log without a VIN. If anything throws,
            // each sample is written individually through logAccelPort, so samples already written
            // in the first pass can appear twice.
            try {
                List<Map<String, Object>> list = new ArrayList<>();
                for (ProtocolMessageConfigs.AccelPortData accelPortData : event.data()) {
                    list.add(accelPortData.serialize());
                }
                LogManager.getInstance().logAccelData(list);
                logDriveData(list, null);
            } catch (Exception e) {
                e.printStackTrace();
                // fall back to logging each sample on its own
                for (ProtocolMessageConfigs.AccelPortData accelPortData : event.data()) {
                    LogManager.getInstance().logAccelPort(accelPortData);
                }
            }
        } else {
            logMessage("Error: Accel Data was null; didn't log!");
        }
    }

    @Subscribe
    public void onDebugDataEvent(HardwareEvents.DebugDataEvent event) {
        String data = "";
        // A missing debug_data key logs an empty string; a value that is not a String fails the
        // cast with ClassCastException.
        if (event.data().containsKey("debug_data")) {
            data = (String) event.data().get("debug_data");
        }
        logEvent(MutableMap.<String, Object>of("debug_data", data));
    }

    /**
     * Deletes log files
     */
    public static void deleteLogFiles() {
        // listFiles returns null when logsDir is missing or cannot be read, and then nothing is
        // deleted.
        File[] files = Logs.logsDir.listFiles();
        if (files != null && files.length > 0) {
            for (File f : files) {
                try {
                    // forceDelete also removes directories recursively. A failure is reported and
                    // the loop moves on, and the closing message is logged even if some deletions
                    // failed.
                    FileUtils.forceDelete(f);
                } catch (IOException e) {
                    ALog.logInfo("Fatal error: Could not delete log file :  " + f.getName() + " (" + e.getMessage() + ")");
                    Crashlytics.logException(new FilesystemException("Fatal: Can't delete chunk from filesystem!"));
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
            ALog.logInfo("Error: Flushed logs!");
        }
    }

    /**
     * Checks whether there is any remaining log files
     * @return true if neither the logs dir nor the batches dir contains files
     */
    public boolean hasNoLogFiles(){
        //Checking the logs dir and the batched logs dir
        File[] rawLogs = Logs.batchesDir.listFiles();
        // This local shadows the logs field. The result is false if either directory lists at
        // least one entry, and a null listing counts as empty: one batch file and an empty logs
        // dir give false.
        File[] logs = Logs.logsDir.listFiles();
        return !(rawLogs!=null && rawLogs.length!=0 || logs!=null && logs.length!= 0);

    }
}
