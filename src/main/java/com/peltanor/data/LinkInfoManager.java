/*
 * Keeps a local registry of the user's Link adapters (LinkInfo records) in a static map keyed by
 * hardwareDeviceId, mirrored as JSON strings in a private SharedPreferences file and pushed to the
 * server. The first call to getInstance loads the records from preferences, or from the server
 * when preferences are empty and the user is logged in, and subscribes to the event bus. Bus
 * events for device connection and VIN reads update fields on the matching record and mark it
 * unsynchronized. Every change ends in scheduleSync, which after a quiet period POSTs each
 * unsynchronized record. Writes to the map and preferences hold the LinkInfoManager.class lock.
 */
package com.peltanor.data;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.peltanor.AutomaticApplication;
import com.peltanor.data.managers.LogManager;
import com.peltanor.data.managers.VehicleManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.exceptions.AutomaticException;
import com.peltanor.exceptions.AutomaticHardwareFailure;
import com.peltanor.exceptions.BackfilledVinException;
import com.peltanor.hardware.AbstractAutomaticDevice;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.DeviceFeatures;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.hardware.ProtocolMessageConfigs;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.RequestsInternal;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.platform.BluetoothDevice;
import com.peltanor.ui.debug.DebugActivity;
import com.peltanor.util.ALog;
import com.peltanor.util.Hex;
import com.peltanor.util.RetryCallback;
import com.peltanor.util.SilentFuture;
import com.peltanor.util.SilentFutureListener;
import com.peltanor.util.Utils;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LinkInfoManager {

    /**
     * Record of the most recent connected Link; set by deviceConnected and onVinReadEvent, and the
     * target of VIN writes outside Setup.
     */
    public static ResponsesInternal.LinkInfo lastConnectedLinkInfo;
    /**
     * Scratch record used while debugLoggingEnabled is set; created lazily by getSetupLinkInfo and
     * replaced by resetSetupLinkInfo.
     */
    private static ResponsesInternal.LinkInfo setupLinkInfo;
    /**
     * In-memory copy of every record, keyed by hardwareDeviceId; the same key is used for the
     * preference entry, so the two stay in step only when code changes both.
     */
    public static final HashMap<String, ResponsesInternal.LinkInfo> linkInfos = new HashMap<String, ResponsesInternal.LinkInfo>();
    /**
     * Built when the class is initialised, so the first access to any member triggers
     * loadFromPreferences and bus registration.
     */
    private static final LinkInfoManager instance = new LinkInfoManager();
    public static String firmwareVersion = "unknown";
    /**
     * Set once a load has finished: at once for a preference load, or inside either server
     * callback, so it stays false while the first fetch is in flight.
     */
    public static boolean initialLoadDone;
    /**
     * Replaced on every scheduleSync because a cancelled java.util.Timer cannot schedule new
     * tasks.
     */
    private Timer syncTimer = new Timer();

    public static LinkInfoManager getInstance() {
        return instance;
    }

    private LinkInfoManager() {
        // Loading runs before registration, so bus events only reach the manager once the map
        // holds the stored records, or a server fetch has started.
        loadFromPreferences();
        EventBus.getSharedBus().register(this);
    }

    private void loadFromPreferences() {
        Map<String, ?> prefs = AutomaticApplication.getAppContext()
                .getSharedPreferences(AutomaticPrefConstants.LINK_INFO_MANAGER_CLASS_NAME, Context.MODE_PRIVATE).getAll();
        // Only an empty preference file with a logged-in user goes to the server; an empty file
        // with no user takes the else branch, loads nothing and marks the load done.
        if (prefs.size() == 0 && UserInfo.getInstance().isLoggedIn()){
            fetchLinkInfoFromServer();
        } else{
            Gson gson = Utils.getGson();
            for (String key : prefs.keySet()) {
                // Each preference value must be a JSON string; the record is re-keyed by its own
                // hardwareDeviceId, not by the preference key.
                ResponsesInternal.LinkInfo info = gson.fromJson((String) prefs.get(key), ResponsesInternal.LinkInfo.class);
                linkInfos.put(info.hardwareDeviceId, info);
            }
            initialLoadDone = true;
        }
        ALog.logInfoWithDetail("LinkInfo.size() on launch is " + linkInfos.size(), Utils.getGson().toJson(linkInfos));
        DebugActivity.logMessage(Utils.getGson().toJson(linkInfos));
    }

    public void fetchLinkInfoFromServer() {
        // Asynchronous; the map fills and initialLoadDone is set only when a callback runs.
        AutomaticClientInternal.client().apiV3()
                .getLinkInfo(new RetryCallback<>("getLinkInfo", new Callback<ResponsesInternal.LinkInfoList>() {
                    @Override
                    public void success(ResponsesInternal.LinkInfoList linkInfoList, Response response) {
                        for (ResponsesInternal.LinkInfo info : linkInfoList.linkInfoList) {
                            // Server records are marked synchronized before saving so the next
                            // synchronizeLinkInfos does not POST them back.
                            info.isSynchronized = true;
                            saveLinkInfo(info);
                        }
                        initialLoadDone = true;
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        ALog.logDebug("Error GETTING LinkInfo!");
                        // Failure still ends the initial load, leaving the map empty rather than
                        // blocking callers that wait on the flag.
                        initialLoadDone = true;
                    }
                }
                ));
    }

    /**
     * Runs for each connection event. The map pass runs under the class lock; the lookup, event
     * log and analytics afterwards run outside it, and a sync is always scheduled.
     */
    @Subscribe
    public void deviceConnected(HardwareEvents.DeviceConnectedEvent event) {

        synchronized (LinkInfoManager.class) {

            // Every record is re-saved after the loop, whether it changed or not; saving inside
            // the loop would replace map values while they are being iterated.
            ArrayList<ResponsesInternal.LinkInfo> linkInfos2Save = new ArrayList<ResponsesInternal.LinkInfo>();
            // Old ids are removed only after the loop, because removing them from the map during
            // iteration would break the iteration.
            ArrayList<String> replacedDeviceIds = new ArrayList<String>();

            if (event != null) {
                if (event.data() != null) {
                    firmwareVersion = event.data().firmwareVersion();
                }
            }

            // first find linkinfo that matches device that is connected and update fields
            for (ResponsesInternal.LinkInfo linkInfo : linkInfos.values()) {
                // A record is matched by MAC address when both the record and the event device
                // have one; otherwise it falls back to comparing the stored id with
                // event.data().deviceId().
                if (linkInfo.macAddress == null || event == null || event.device() == null || event.device().macAddress() == null) {
                    // We don't have a MAC address. Let's see if the hardwareDeviceId matches
                    if (linkInfo.hardwareDeviceId != null && event != null && event.data() != null
                            && linkInfo.hardwareDeviceId.equalsIgnoreCase(event.data().deviceId())) {
                        // An empty MAC string is not adopted, so a record keeps waiting for a
                        // usable address.
                        if (event.data().macAddress() != null && event.data().macAddress().length() > 0) {
                            // A real, valid MAC Address is provided
                            linkInfo.macAddress = event.data().macAddress();
                            linkInfo.isSynchronized = false;
                        }
                    }
                } else {
                    // We have a MAC address. If it matches, we know it's the same Link
                    if (linkInfo.macAddress.equalsIgnoreCase(event.device().macAddress())) {

                        if (linkInfo.hardwareDeviceId != null) {
                            // Ids are expected to be exactly 24 characters; a shorter one starts
                            // the asynchronous repair in fixTruncatedDeviceId, which later
                            // replaces this record.
                            if (linkInfo.hardwareDeviceId.length() < 24) {
                                ALog.logInfo("Error: Detected deviceId < 24 characters.  Attempting to fix...");
                                Crashlytics.logException(new AutomaticHardwareFailure("Attempting to fix truncated deviceId"));
                                fixTruncatedDeviceId(linkInfo, event.device());
                            }

                            // A 24-character id from the device that differs from the stored one
                            // replaces it; the old key goes on replacedDeviceIds so the record is
                            // stored only under the new id.
                            if (event.device().deviceId() != null && event.device().deviceId().length() == 24) {

                                // The deviceId stored in the Link's flash changed; adopt the new one.
                                if (linkInfo.hardwareDeviceId != null && !linkInfo.hardwareDeviceId.equalsIgnoreCase(event.device().deviceId())) {
                                    replacedDeviceIds.add(linkInfo.hardwareDeviceId);
                                    linkInfo.isSynchronized = false;
                                    linkInfo.hardwareDeviceId = event.device().deviceId();
                                    ALog.logInfo("DeviceId reported from Link has changed!  Setting new deviceId: " + event.device().deviceId());
                                }
                            }
                        } else {
                            // A record with no id takes whatever id the device reports, even null.
                            linkInfo.isSynchronized = false;
                            linkInfo.hardwareDeviceId = event.device().deviceId();
                            ALog.logInfo("DeviceId reported from Link has changed!  Setting new deviceId: " + event.device().deviceId());
                        }

                        // sets the vin when initially retrieved from Device
                        if (Utils.isVinLength(event.device().vehicleVin()) && (linkInfo.associatedVehicle == null || !linkInfo.associatedVehicle.equalsIgnoreCase(event.device().vehicleVin()))) {
                            linkInfo.associatedVehicle = event.device().vehicleVin();
                            linkInfo.isSynchronized = false;
                        }

                        // sets features when initially retrieved from Device
                        String[] features = featureNames(((AutomaticDevice) event.data()).deviceFeatures());
                        // A stored null feature list is compared as empty, so any device feature
                        // marks the record changed on first connection.
                        if (featuresChanged(linkInfo.supportedFeatures == null ? new String[]{} : linkInfo.supportedFeatures, features)) {
                            linkInfo.supportedFeatures = features;
                            linkInfo.isSynchronized = false;
                        }

                        // Once any Link reports CRASH_ALERT and the EAS prompt has not been shown,
                        // the prompt flag is set and persisted for the next launch.
                        if (anyLinkHasFeature(DeviceFeatures.CRASH_ALERT) && !UserInfo.getInstance().easPrompted) {
                            UserInfo.getInstance().promptEasOnNextLaunch = true;
                            UserInfo.getInstance().saveToPreferences();
                        }

                        // Vehicle capability reading is started only when debugLoggingEnabled is
                        // off and the record has a VIN; the result is written to LogManager when
                        // the future completes.
                        if (!AutomaticApplication.debugLoggingEnabled && linkInfo.associatedVehicle != null) {
                            String vehicleName = linkInfo.associatedVehicle;
                            event.device().currentVehicleProtocol();
                            VehicleManager.getInstance().getVehicle(linkInfo.associatedVehicle);
                            final SilentFutureListener listener = new SilentFutureListener() {
                                @Override
                                public void completed(Future future) {
                                    List<ProtocolMessageConfigs.VehicleOBDCapabilities> vehicleOBDCapabilityList =
                                            ((SilentFuture<List<ProtocolMessageConfigs.VehicleOBDCapabilities>>) future).get();
                                    LogManager.getInstance().logMessage(Utils.getGson().toJson(vehicleOBDCapabilityList));
                                }
                            };
                            event.device().readVehicleCapabilities().addListener(listener);
                        }

                        // lastSeen is a full-style date string in the US locale;
                        // getMostRecentLinkInfo later parses it back into a Date.
                        linkInfo.lastSeen = DateFormat.getDateInstance(DateFormat.FULL, Locale.US).format(new Date());
                        // Any MAC match marks the record unsynchronized because lastSeen always
                        // changes.
                        linkInfo.isSynchronized = false;
                    }
                }
                linkInfos2Save.add(linkInfo);
            }
            // Old keys leave both the map and preferences before the saves below, so only the new
            // key remains.
            for (String oldDeviceId : replacedDeviceIds) {
                linkInfos.remove(oldDeviceId);
                Utils.removePref(AutomaticPrefConstants.LINK_INFO_MANAGER_CLASS_NAME, oldDeviceId);
            }
            for (ResponsesInternal.LinkInfo l : linkInfos2Save) {
                saveLinkInfo(l);
            }
        }


        if (event != null && event.data() != null) {
            // Looked up again after saving because saveLinkInfo can store a new merged object in
            // place of the one edited above.
            ResponsesInternal.LinkInfo linkInfo = findLinkInfoForDevice(event.data()); //after updating the link, fetch it

            if (linkInfo != null) {
                lastConnectedLinkInfo = linkInfo;

                HashMap event_props = new HashMap();
                event_props.put("ticks", event.ticks());
                event_props.put("device_id", linkInfo.hardwareDeviceId);
                event_props.put("firmware_version", event.data().firmwareVersion());
                // Connection ticks, device id and firmware version are logged as one real-time
                // event named after the bus event.
                RequestsInternal.RealTimeEventLog eventLog = new RequestsInternal.RealTimeEventLog(event_props, event.name(), 1);
                LogManager.getInstance().getLogs().eventLog.write(eventLog);

                reportAdapterGeneration(linkInfo);
            } else {
                // No local record of this Link, which is expected during Setup.
                ALog.logInfo("Warning: Not setting deviceId in LinkInfoManager.onDeviceConnected() because we couldn't find a record of this link.  (This is OK if we're in Setup)");
            }
        }

        scheduleSync();
    }

    /**
     * Two fallbacks for a truncated id: a Setup packet request first, then a "DEVID" preference
     * read from the device. Both run only while the device is connected, and each valid reply goes
     * to updateDeviceId.
     */
    private void fixTruncatedDeviceId(final ResponsesInternal.LinkInfo linkInfo, final AutomaticDevice device) {
        if (device != null && device.isConnected()) {
            device.requestSetupPacket().addListener(new SilentFutureListener() {
                @Override
                public void completed(Future setupFuture) {
                    ProtocolMessageConfigs.SetupResponse setupResponse =
                            ((SilentFuture<ProtocolMessageConfigs.SetupResponse>) setupFuture).get();
                    String deviceId = setupResponse.deviceId();
                    // updateDeviceId ignores any id that is not 24 characters, so a bad reply
                    // leaves the record as it was.
                    updateDeviceId(linkInfo, deviceId);
                }
            }).addCompletionListener(new SilentFutureListener() {
                @Override
                public void completed(Future setupFuture) {
                    ALog.logInfo("Error: Got no response to Setup packet.  Trying config port...");
                    // The connection is checked again inside the callback because the device may
                    // have disconnected since the request was sent.
                    if (device != null && device.isConnected()) {
                        device.readPreference("DEVID").addListener(new SilentFutureListener() {
                            @Override
                            public void completed(Future future) {
                                updateDeviceId(linkInfo, ((SilentFuture<String>) future).get());
                            }
                        }).addCompletionListener(new SilentFutureListener() {
                            @Override
                            public void completed(Future future) {
                                ALog.logInfo("Error: Failed to get deviceId from CONFIG port.  Failing out.");
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Replaces a record's id in four ordered steps. The remote delete must read the old id before
     * it is overwritten, and the save re-keys the record under the new id.
     */
    private void updateDeviceId(final ResponsesInternal.LinkInfo linkInfo, String deviceId) {
        if (deviceId != null && deviceId.length() == 24) {
            ALog.logInfo("Success: Got a valid deviceId! (" + deviceId + ")  Updating local and remote records.");

            // 1. Delete local
            synchronized (LinkInfoManager.class) {
                removeLinkInfo(linkInfo);
            }

            // 2. Delete remote
            AutomaticClientInternal.client().deleteLinkInfo(linkInfo.hardwareDeviceId, new Callback<String>() {
                @Override
                public void success(String s, Response response) {
                    ALog.logInfo("Successfully deleted remote LinkInfo!");
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    ALog.logInfo("Error: could not delete remote LinkInfo!");
                }
            });

            // 3. Create and save new linkInfo
            linkInfo.hardwareDeviceId = deviceId;
            linkInfo.isSynchronized = false;

            synchronized (LinkInfoManager.class) {
                saveLinkInfo(linkInfo);
            }

            // The re-keyed record is unsynchronized, so the scheduled sync POSTs it under its new
            // id.
            scheduleSync();
        } else {
            ALog.logInfo("Error: Still got a bad deviceId: " + deviceId);
        }
    }

    /**
     * Writes a VIN read from the device into the right LinkInfo record, or tries to backfill an
     * invalid one. It acts only when the event carries a connected device.
     */
    @Subscribe
    public void onVinReadEvent(HardwareEvents.DeviceVinReadEvent event) {
        if (event != null) {
            // The event payload is preferred; vehicleVin() is used only when the payload is null.
            String vehicleVin = event.data();

            if (vehicleVin == null) {
                vehicleVin = event.vehicleVin();
            }

            if (event.device() != null) {
                if (event.device() == null || (event.device() != null && event.device().isConnected())) {
                    if (!Utils.isVinLength(vehicleVin)) {

                        // Invalid VIN reads are ignored in Setup.
                        if (AutomaticApplication.debugLoggingEnabled || getInstance().getLinkInfoCount() == 0) {
                            ALog.logInfo("Error: Received invalid VIN: " + vehicleVin + ", but we were in Setup, so we did not backfill");
                            return;
                        }

                        // VehicleManager.resolveVin supplies a replacement VIN; a non-null result
                        // is written to the device and reported to Crashlytics.
                        String backfilledVin = VehicleManager.getInstance().resolveVin(event, vehicleVin);

                        if (backfilledVin != null && event.device() != null) {
                            // in this case we found a valid VIN to backfill
                            ((AbstractAutomaticDevice) event.device()).setDeviceVin(backfilledVin);
                            ALog.logInfo("Error: Received invalid VIN: " + vehicleVin + ". Backfilling to: " + backfilledVin);
                            Crashlytics.logException(new BackfilledVinException());
                        } else {
                            // With no VIN to backfill, a persisted flag asks for Setup to be rerun
                            // on the next launch.
                            Utils.getDefaultPrefs().edit().putBoolean("com.peltanor.reRunSetup", true).apply();
                            ALog.logFatal("Fatal: Couldn't find back-filled VIN.  Prompting the user to run Setup on next launch.");
                        }

                    } else {
                        ALog.logInfo("Read VIN: " + vehicleVin);
                        if (AutomaticApplication.debugLoggingEnabled) {
                            // While debugLoggingEnabled is set, the VIN goes to the setup record
                            // rather than a stored one.
                            getSetupLinkInfo().associatedVehicle = vehicleVin;
                        } else if (lastConnectedLinkInfo != null) {
                            lastConnectedLinkInfo.associatedVehicle = vehicleVin;
                        } else {
                            // With no cached record, the current device's record is looked up and
                            // cached for later events; the VIN itself is not written on this path.
                            AutomaticDevice lastConnectedDevice = (AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();
                            if (lastConnectedDevice != null) {
                                ResponsesInternal.LinkInfo linkInfo = LinkInfoManager.getInstance().findLinkInfoForDevice(lastConnectedDevice);
                                if (linkInfo != null) lastConnectedLinkInfo = linkInfo;
                            }
                            if (lastConnectedLinkInfo == null) {
                                String errorMessage = "Error: lastConnectedDevice was null on DeviceVinReadEvent!  Did not set VIN.";
                                Crashlytics.logException(new AutomaticException(errorMessage));
                                ALog.logInfo(errorMessage);
                            }
                        }
                    }
                }
            }
        }
    }

    /***
     * Returns true if the two feature lists differ in length or if a previous feature is missing
     * from the new list (compared ignoring case).
     */
    private boolean featuresChanged(String[] previousFeatures, String[] features) {
        // Worked example: previous ["gps","link2"] and new ["GPS","link2"] have the same length
        // and each previous entry matches ignoring case, so the result is false; previous ["gps"]
        // and new ["gps","link3"] differ in length, so the result is true.
        if (features.length == previousFeatures.length) {
            for (String prev : previousFeatures) {
                Boolean inArray = false;
                for (String f : features) {
                    if (f.equalsIgnoreCase(prev)) inArray = Boolean.TRUE;
                }
                if (!inArray) return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /* this will always save even if there are no changes */
    public void saveLinkInfo(ResponsesInternal.LinkInfo linkInfoToSave) {
        synchronized (LinkInfoManager.class) {
            String key = linkInfoToSave.hardwareDeviceId;
            Gson gson = Utils.getGson();
            ResponsesInternal.LinkInfo oldLinkInfo = linkInfos.get(key);
            String combinedData;
            if (linkInfos.containsKey(key)) {

                // Merge the new fields over the stored record so fields not set here are kept.
                Map<String, Object> preSavedData = gson.fromJson(gson.toJson(oldLinkInfo), Map.class);
                Map<String, Object> thisSavedData = gson.fromJson(gson.toJson(linkInfoToSave), Map.class);
                preSavedData.putAll(thisSavedData);
                combinedData = gson.toJson(preSavedData);
                linkInfoToSave = gson.fromJson(combinedData, ResponsesInternal.LinkInfo.class);

            } else {
                combinedData = gson.toJson(linkInfoToSave);
            }
            // The merged object, not the caller's, becomes the map value; callers that keep
            // editing their own instance must save again.
            linkInfos.put(key, linkInfoToSave); //save to memory
            AutomaticApplication.getAppContext().getSharedPreferences(
                    AutomaticPrefConstants.LINK_INFO_MANAGER_CLASS_NAME, Context.MODE_PRIVATE).edit().putString(linkInfoToSave.hardwareDeviceId, combinedData).apply(); //save to local prefs
        }
    }

    public void removeLinkInfo(ResponsesInternal.LinkInfo linkInfoToRemove) {
        synchronized (LinkInfoManager.class) {
            // Removes by the record's current id, so a record whose id was changed in place must
            // be removed before the change.
            LinkInfoManager.linkInfos.remove(linkInfoToRemove.hardwareDeviceId);
            Utils.removePref(AutomaticPrefConstants.LINK_INFO_MANAGER_CLASS_NAME, linkInfoToRemove.hardwareDeviceId);
        }
    }

    public ResponsesInternal.LinkInfo getLinkInfoByDeviceId(String deviceId) {
        // Lookup is by exact, case-sensitive key, unlike the MAC and VIN lookups.
        return linkInfos.get(deviceId);
    }

    public ResponsesInternal.LinkInfo getLinkInfoByMacAddress(String macAddress) {
        // Returns the first match in HashMap order; use getLinkInfosByMacAddress when several
        // records can share a MAC.
        for (ResponsesInternal.LinkInfo li : linkInfos.values()) {
            if (li != null && li.macAddress != null && li.macAddress.equalsIgnoreCase(macAddress)) {
                return li;
            }
        }
        return null;
    }

    public ArrayList<ResponsesInternal.LinkInfo> getLinkInfosByMacAddress(String macAddress) {
        ArrayList<ResponsesInternal.LinkInfo> linkInfoList = new ArrayList<ResponsesInternal.LinkInfo>();
        for (ResponsesInternal.LinkInfo li : linkInfos.values()) {
            if (li != null && li.macAddress != null && li.macAddress.equalsIgnoreCase(macAddress)) {
                linkInfoList.add(li);
            }
        }
        return linkInfoList;
    }

    /**
     * Returns the first record whose VIN matches ignoring case, or null; a null VIN matches
     * nothing.
     */
    public ResponsesInternal.LinkInfo getLinkInfoByVehicleVin(String vehicleVin) {
        for (ResponsesInternal.LinkInfo li : linkInfos.values()) {
            if (li.associatedVehicle != null && li.associatedVehicle.equalsIgnoreCase(vehicleVin)) {
                return li;
            }
        }
        return null;
    }

    /***
     * Returns a copy of the list in case it's being edited elsewhere.
     */
    public List<ResponsesInternal.LinkInfo> getAllLinkInfos() {
        // The list is a snapshot; changes to the records in it still affect the stored objects.
        return new ArrayList<ResponsesInternal.LinkInfo>(linkInfos.values());
    }

    public void clearLinkInfos() {
        synchronized (LinkInfoManager.class) {
            // Clears preferences and memory together under the lock, so no save can slip in
            // between.
            AutomaticApplication.getAppContext()
                    .getSharedPreferences(AutomaticPrefConstants.LINK_INFO_MANAGER_CLASS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
            linkInfos.clear();
        }
    }

    /**
     * Debounces syncing: each call cancels any pending run and starts a fresh 10-second delay. For
     * example, calls at 0 s and 4 s give one sync at 14 s.
     */
    public void scheduleSync() {
        ALog.logVerbose("LinkInfo", "Scheduling sync");
        // if we have a sync timer, re-schedule it to sync only after
        // no re-scheduling occurred for a predetermined period
        syncTimer.cancel();
        syncTimer.purge();
        syncTimer = new Timer();
        syncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, not the caller's.
                LinkInfoManager.this.synchronizeLinkInfos();
            }
        }, TimeUnit.SECONDS.toMillis(10));
    }

    /***
     * Find local LinkInfos that have not be synchronized to the server and post them.
     */
    public void synchronizeLinkInfos() {
        // Builds and POSTs a request for each unsynchronized record with an id, then re-saves
        // every record and drops local records that fail isValid. All of this runs under the class
        // lock, but the POST callbacks run later.
        synchronized (LinkInfoManager.class) {
            ALog.logInfo("Synchronizing: LinkInfo size is: " + linkInfos.size());
            DebugActivity.logMessage(Utils.getGson().toJson(linkInfos.values()));


            ArrayList<ResponsesInternal.LinkInfo> linkInfos2Save = new ArrayList<ResponsesInternal.LinkInfo>();
            ArrayList<ResponsesInternal.LinkInfo> linkInfos2Remove = new ArrayList<ResponsesInternal.LinkInfo>();

            for (final ResponsesInternal.LinkInfo linkInfo : linkInfos.values()) {
                linkInfos2Save.add(linkInfo);
                // A record with no id is never posted, though it is still re-saved below.
                if (linkInfo.hardwareDeviceId == null) {
                    ALog.logInfo("Error: Not synchronizing because deviceId was null!");
                    continue;
                }

                if (!linkInfo.isSynchronized) {

                    final RequestsInternal.LinkInfo linkInfoRequest = new RequestsInternal.LinkInfo();
                    linkInfoRequest.wrappedKey = linkInfo.wrappedKey;
                    linkInfoRequest.supportedFeatures = linkInfo.supportedFeatures;
                    linkInfoRequest.iosBluetoothId = linkInfo.iosBluetoothId;
                    linkInfoRequest.autBluetoothId = linkInfo.autBluetoothId;
                    linkInfoRequest.hardwareDeviceId = linkInfo.hardwareDeviceId;
                    if (linkInfo.encryptionKey != null) {
                        // The encryption key is sent in lower case, whatever case is stored.
                        linkInfoRequest.encryptionKey = linkInfo.encryptionKey.toLowerCase();
                    }
                    linkInfoRequest.associatedVehicle = linkInfo.associatedVehicle;
                    linkInfoRequest.lastSeen = linkInfo.lastSeen;
                    linkInfoRequest.macAddress = linkInfo.macAddress;
                    linkInfoRequest.phoneIdentifier = linkInfo.phoneIdentifier;
                    TelephonyManager tm = (TelephonyManager) AutomaticApplication.getAppContext()
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    // The phone identifier is read from TelephonyManager on every request rather
                    // than from the record.
                    linkInfoRequest.androidPhoneIdentifier = tm.getDeviceId();
                    if (linkInfo.lastConnectedVersion != null) {
                        linkInfoRequest.lastConnectedVersion = linkInfo.lastConnectedVersion;
                    }

                    linkInfoRequest.flagFW1Upgrade = linkInfo.flagFW1Upgrade;

                    // Checked after the request is built; an invalid record is never posted and is
                    // removed from memory and preferences once the loop ends.
                    if (!isValid(linkInfo)) {
                        ALog.logInfo("Error: Linkinfo fields didn't validate--removing Link!");
                        linkInfos2Remove.add(linkInfo);
                        continue;
                    }

                    ALog.logVerbose("LinkInfo", "Doing sync for link with key: " + linkInfoRequest.hardwareDeviceId);

                    AutomaticClientInternal.client().apiV3()
                            .postLinkInfo(linkInfoRequest, new RetryCallback<>("postLinkInfo", linkInfoRequest, RequestsInternal.LinkInfo.class,
                                    new Callback<String>() {
                                        @Override
                                        public void success(String s, Response response) {
                                            // The success callback marks the captured record
                                            // synchronized and saves it, so the flag merges over
                                            // whatever is stored under that id by then.
                                            synchronized (LinkInfoManager.class) {
                                                linkInfo.isSynchronized = true;
                                                saveLinkInfo(linkInfo);
                                                ALog.logInfo("Successfully POSTed LinkInfo for key: " + linkInfoRequest.hardwareDeviceId);
                                            }
                                        }

                                        @Override
                                        public void failure(RetrofitError retrofitError) {
                                            // A failed POST only logs, leaving the record
                                            // unsynchronized so the next sync posts it again.
                                            if (retrofitError != null && retrofitError.getResponse() != null && retrofitError.getKind() != null) {
                                                ALog.logDebug("Error POSTING LinkInfo for key: " + linkInfoRequest.hardwareDeviceId + ", " + retrofitError.getResponse().getStatus());
                                            } else {
                                                ALog.logDebug("Error POSTING LinkInfo for key: " + linkInfoRequest.hardwareDeviceId);
                                            }
                                        }
                                    }
                            ));
                }
            }

            for (ResponsesInternal.LinkInfo li : linkInfos2Save) {
                //Can't do this inside of above loop because that loop can reach in to the linkArray and add/save/put things causing CMEs
                saveLinkInfo(li);
            }

            for (ResponsesInternal.LinkInfo li : linkInfos2Remove) {
                removeLinkInfo(li);
            }
        }

    }

    /**
     * Rejects a record whose non-null fields are too short: an encryption key under 30 characters,
     * a VIN under 16, or a MAC under 17 (the length of "AA:BB:CC:DD:EE:FF"). Null fields always
     * pass.
     */
    private static boolean isValid(ResponsesInternal.LinkInfo linkInfo) {
        boolean obj = false;
        if (linkInfo.encryptionKey != null && linkInfo.encryptionKey.length() < 30) {
            ALog.logInfo("Error: Encryption key did not validate!");
        } else if (linkInfo.associatedVehicle != null && linkInfo.associatedVehicle.length() < 16) {
            ALog.logInfo("Error: VIN did not validate!");
        } else if (linkInfo.macAddress != null && linkInfo.macAddress.length() < 17) {
            ALog.logFatal("Error: MAC Address did not validate (mac: " + linkInfo.macAddress + ")");
        } else {
            obj = true;
        }
        return obj;
    }


    public int getLinkInfoCount() {
        return linkInfos.size();
    }

    /**
     * Names follow EnumSet iteration order, which is enum declaration order, and each is the
     * constant's toString in lower case; this is the form hasFeature and anyLinkHasFeature look
     * for.
     */
    public static String[] featureNames(EnumSet<DeviceFeatures> deviceFeatures) {
        String[] features = new String[deviceFeatures.size()];
        DeviceFeatures[] values = deviceFeatures.toArray(new DeviceFeatures[deviceFeatures.size()]);

        for (int i = 0; i < deviceFeatures.size(); i++) {
            features[i] = values[i].toString().toLowerCase();
        }

        return features;
    }

    public static boolean hasFeature(ResponsesInternal.LinkInfo linkInfo, DeviceFeatures f) {
        if (linkInfo != null) {
            String feature = f.toString().toLowerCase();
            // The match is exact and case-sensitive, so stored features must already be lower
            // case, as featureNames produces them.
            if (linkInfo.supportedFeatures != null && Arrays.asList(linkInfo.supportedFeatures).contains(feature)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans every stored record; the result is false when the map is empty.
     */
    public static boolean anyLinkHasFeature(DeviceFeatures f) {
        String feature = f.toString().toLowerCase();
        for (ResponsesInternal.LinkInfo linkInfo : linkInfos.values()) {
            if (linkInfo.supportedFeatures != null && Arrays.asList(linkInfo.supportedFeatures).contains(feature)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Duplicates are removed by exact string, so the same MAC in two cases appears twice;
     * hasMacAddress compares ignoring case.
     */
    public Set<String> getMacAddresses() {
        Set<String> set = new HashSet<String>();
        for (ResponsesInternal.LinkInfo info : LinkInfoManager.linkInfos.values()) {
            if (info.macAddress != null) {
                set.add(info.macAddress);
            }
        }
        return set;
    }

    public boolean isKnownDevice(BluetoothDevice btDevice) {
        return btDevice != null && getLinkInfoByMacAddress(btDevice.getAddress()) != null;
    }

    public byte[] getEncryptionKey(BluetoothDevice device) {
        byte[] raw = null;
        if (device != null) {
            ResponsesInternal.LinkInfo linkInfo = LinkInfoManager.getInstance().getLinkInfoByMacAddress(device.getAddress());
            if (linkInfo != null) {
                String key = linkInfo.encryptionKey;
                if (key != null) {
                    // The stored hex string is decoded with Hex.fromHexString; a null result means
                    // no device, no record for its MAC, or no key.
                    raw = Hex.fromHexString(key);
                }
            }
        }
        return raw;
    }

    public int countEncryptionKeys() {
        int count = 0;
        for (ResponsesInternal.LinkInfo li : linkInfos.values()) {
            if (li.encryptionKey != null) {
                count++;
            }
        }
        return count;
    }

    public void logStoredLinkInfos() {
        ArrayList<ResponsesInternal.LinkInfo> logList = new ArrayList<ResponsesInternal.LinkInfo>();
        // Reads preferences directly rather than the map, so the log shows what is persisted,
        // which can differ from memory until a save or apply finishes.
        Map<String, ?> prefs = AutomaticApplication.getAppContext()
                .getSharedPreferences(AutomaticPrefConstants.LINK_INFO_MANAGER_CLASS_NAME, Context.MODE_PRIVATE).getAll();
        Gson gson = Utils.getGson();
        for (String key : prefs.keySet()) {
            ResponsesInternal.LinkInfo info = gson.fromJson((String) prefs.get(key), ResponsesInternal.LinkInfo.class);
            logList.add(info);
        }
        ALog.logInfoWithDetail("LinkInfo.size() in prefs is " + logList.size(), Utils.getGson().toJson(logList));

        DebugActivity.logMessage(Utils.getGson().toJson(logList));
    }

    // A Link without GPS support is treated as a first generation Link.
    public static boolean isNotGpsLink(ResponsesInternal.LinkInfo linkInfo) {
        // A null record has no features, so it counts as not GPS.
        return !hasFeature(linkInfo, DeviceFeatures.GPS);
    }

    public static boolean isLink2(ResponsesInternal.LinkInfo linkInfo) {
        return hasFeature(linkInfo, DeviceFeatures.LINK2);
    }

    public static boolean isLink3(ResponsesInternal.LinkInfo info) {
        return hasFeature(info, DeviceFeatures.LINK3);
    }

    public static boolean hasLink3() {
        return anyLinkHasFeature(DeviceFeatures.LINK3);
    }

    public static ResponsesInternal.LinkInfo getSetupLinkInfo() {
        // Created on first use; not stored in the map or preferences.
        if (setupLinkInfo == null) {
            setupLinkInfo = new ResponsesInternal.LinkInfo();
        }
        return setupLinkInfo;
    }

    public void resetSetupLinkInfo() {
        setupLinkInfo = new ResponsesInternal.LinkInfo();
        ALog.logInfo("Notice: Resetting setupLinkInfo");
    }


    public boolean hasMacAddress(String mac) {
        for (String macAddress : getMacAddresses()) {
            if (macAddress.equalsIgnoreCase(mac)) return true;
        }
        return false;
    }

    /**
     * True when the map is empty, since no record fails the check.
     */
    public static boolean allLinksReverseConnect() {
        for (ResponsesInternal.LinkInfo linkInfo : linkInfos.values()) {
            if (!hasFeature(linkInfo, DeviceFeatures.REVERSE_CONNECT)) {
                return false;
            }
        }
        return true;
    }

    public static boolean anyLinkReverseConnect() {
        for (ResponsesInternal.LinkInfo linkInfo : linkInfos.values()) {
            if (hasFeature(linkInfo, DeviceFeatures.REVERSE_CONNECT)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isReverseConnect(ResponsesInternal.LinkInfo linkInfo) {
        return linkInfo == null ? false : hasFeature(linkInfo, DeviceFeatures.REVERSE_CONNECT);
    }

    public static Set<String> getDeviceIds() {
        // Returns the map's live key view, so it changes as records are added or removed, and
        // removing through it removes the records from memory.
        return linkInfos.keySet();
    }

    public void removeLinksForVehicle(String vehicleVin) {
        // Passing "" as the id to keep removes every record for the VIN except one whose id is
        // empty.
        removeOtherLinksForVehicle(vehicleVin, "");
    }

    /**
     * Removes every record for a VIN except the one with keepDeviceId, both compared ignoring
     * case. Matches are collected under the lock and removed outside it.
     */
    public void removeOtherLinksForVehicle(String associatedVehicle, String keepDeviceId) {
        ArrayList<ResponsesInternal.LinkInfo> matchingLinks = new ArrayList<ResponsesInternal.LinkInfo>();
        synchronized (LinkInfoManager.class) {
            for (ResponsesInternal.LinkInfo linkInfo : linkInfos.values()) {
                if (linkInfo.associatedVehicle != null && linkInfo.associatedVehicle.equalsIgnoreCase(associatedVehicle)) {
                    if (linkInfo.hardwareDeviceId != null && !linkInfo.hardwareDeviceId.equalsIgnoreCase(keepDeviceId)) {
                        matchingLinks.add(linkInfo);
                    }
                }
            }
        }
        for (ResponsesInternal.LinkInfo info : matchingLinks) {
            // For each match, the remote delete is sent without waiting, then the app-private
            // directory named by the device id is deleted, then the local record is removed.
            AutomaticClientInternal.client().deleteLinkInfo(info.hardwareDeviceId, (new Callback<String>() {
                @Override
                public void success(String s, Response response) {
                    ALog.logInfo("LinkInfoManager:: deleteLinkInfo success.");
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    ALog.logInfo("LinkInfoManager:: deleteLinkInfo failure. " + retrofitError.toString());
                }
            }));
            try {
                // Context.getDir creates the directory when it is missing, so forceDelete always
                // has a directory to remove.
                FileUtils.forceDelete(AutomaticApplication.getAppContext().getDir(info.hardwareDeviceId, Context.MODE_PRIVATE));
            } catch (IOException io) {
                Crashlytics.logException(io);
                io.printStackTrace();
            }
            removeLinkInfo(info);
        }
    }


    /**
     * Records without lastSeen are skipped; null is returned when none has one.
     */
    public ResponsesInternal.LinkInfo getMostRecentLinkInfo() {
        ResponsesInternal.LinkInfo mostRecent = null;
        for (ResponsesInternal.LinkInfo linkInfo : getAllLinkInfos()) {
            if (linkInfo.lastSeen != null) {
                if (mostRecent == null) {
                    mostRecent = linkInfo;
                } else if ((new Date(linkInfo.lastSeen)).after(new Date(mostRecent.lastSeen))) {
                    mostRecent = linkInfo;
                }
            }
        }
        return mostRecent;
    }

    // Looks up by MAC address first, then by deviceId.
    public ResponsesInternal.LinkInfo findLinkInfoForDevice(AutomaticDevice device) {
        if (device != null) {
            if (device.macAddress() !=null ) {
                ResponsesInternal.LinkInfo linkInfo = getLinkInfoByMacAddress(device.macAddress());
                if (linkInfo!=null) return linkInfo;
            }
            if (device.deviceId() !=null) {
                return getLinkInfoByDeviceId(device.deviceId());
            }
        }
        return null;
    }

    public ArrayList<ResponsesInternal.LinkInfo> getLinksWithDuplicateMac() {
        ArrayList<ResponsesInternal.LinkInfo> duplicateMacLinks = new ArrayList<ResponsesInternal.LinkInfo>();
        for (ResponsesInternal.LinkInfo linkInfo : getAllLinkInfos()) {
            // Each member of a duplicate group adds the whole group, so two records sharing a MAC
            // put four entries in the list. A null MAC never matches, so such records are not
            // listed.
            ArrayList<ResponsesInternal.LinkInfo> byMac = getLinkInfosByMacAddress(linkInfo.macAddress);
            if (byMac.size() > 1) {
                duplicateMacLinks.addAll(byMac);
            }
        }
        return duplicateMacLinks;

    }

    public void clearLastConnectedLinkInfo() {
        lastConnectedLinkInfo = null;
    }

    /**
     * The first matching test picks the label: any record without GPS is "Link1" even if it also
     * lists LINK2 or LINK3, and a null record is "Link1" too.
     */
    private void reportAdapterGeneration(ResponsesInternal.LinkInfo linkInfo) {
        String label = "Unknown";
        if (isNotGpsLink(linkInfo)) {
            label = "Link1";
        } else if (isLink2(linkInfo)) {
            label = "Link2";
        } else if (isLink3(linkInfo)) {
            label = "Link3";
        }
        // The label goes to analytics custom dimension 2 and is set as a Crashlytics key for later
        // crash reports.
        AutomaticApplication.getAnalyticsTracker().send(new HitBuilders.EventBuilder().setCustomDimension(2, label).build());
        Crashlytics.setString("adapterGeneration", label);
    }
}
