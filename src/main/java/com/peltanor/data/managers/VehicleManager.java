/*
 * Keeps an in-memory cache of vehicles keyed by VIN, loaded from SharedPreferences JSON when the
 * class initializes and written back as cars are stored, and handles removing a vehicle through
 * the server. Removal is a chain. removeCar pauses the app state machine, shows a progress dialog
 * and unregisters the car. The callback reaches onCarRemoved, which clears local data and then
 * either waits on a Timer thread for a matching connected device to go away or goes straight to
 * onDisconnected. onDisconnected cancels every timer, resumes the state machine and posts events.
 * resolveVin picks a full-length VIN from the cache and link info.
 */
package com.peltanor.data.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.peltanor.AutomaticApplication;
import com.peltanor.R;
import com.peltanor.data.AutomaticPrefConstants;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.UserInfo;
import com.peltanor.data.Vehicle;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.provider.bluetooth.BluetoothProvider;
import com.peltanor.ui.insights.InsightsActivity;
import com.peltanor.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VehicleManager {
    /**
     * The longest wait for the device to disconnect after a removal; once it passes, TimeoutTask
     * finishes the removal anyway.
     */
    private final long timeoutMillis = TimeUnit.SECONDS.toMillis(20);
    /**
     * Only the most recent dialog is held, and every finishing path dismisses it; a second removal
     * started before the first ends replaces this reference.
     */
    ProgressDialog progressDialog;
    private TimeoutTask timeoutTask;
    private DisconnectWatcher disconnectWatcher;
    /**
     * refreshTimer runs DisconnectWatcher with no delay, and the watcher creates waitTimer to run
     * TimeoutTask after timeoutMillis; cancelTimers cancels all four fields.
     */
    private Timer refreshTimer;
    private Timer waitTimer;

    /**
     * Initialization from SharedPreferences gives us our cache
     */
    public static final HashMap<String, ResponsesInternal.Cars.Car> carsByVin = new HashMap<>();

    static {
        // Each preference key is a VIN written by storeCar or saveVehicle, and each value is
        // parsed as a Vehicle. Every cache entry is therefore a Vehicle, which the casts in
        // getVehicle, getVehicles and storeCar rely on.
        SharedPreferences sharedPref = AutomaticApplication.getAppContext().getSharedPreferences(AutomaticPrefConstants.VEHICLE_CLASS_NAME, Context.MODE_PRIVATE);
        Map<String, ?> carMapRaw = sharedPref.getAll();
        Gson g = Utils.getGson();

        for (String vin : carMapRaw.keySet()) {
            carsByVin.put(vin, g.fromJson((String) carMapRaw.get(vin), Vehicle.class));
        }
    }

    public static VehicleManager getInstance() {
        return Singleton.MANAGER.manager;
    }

    /**
     * Writes only the persisted JSON under the VIN and leaves carsByVin untouched, so the map
     * reads this value from preferences only when the class is next initialized.
     */
    public void saveVehicle(Vehicle v) {
        String carSerialized = Utils.getGson().toJson(v);

        SharedPreferences sharedPref = AutomaticApplication.getAppContext().getSharedPreferences(AutomaticPrefConstants.VEHICLE_CLASS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(v.vin, carSerialized);
        editor.apply();
    }

    public void storeCar(ResponsesInternal.Cars.Car c) {
        //an already stored fuel level is not overwritten by the incoming car's
        Vehicle currentVehicle = (Vehicle) carsByVin.get(c.vin);
        boolean updating = currentVehicle != null;
        String carSerialized;
        Gson g = Utils.getGson();
        if (updating) {
            // Merges through generic JSON maps: keys from the incoming car overwrite stored keys,
            // and stored keys the incoming car lacks survive. For example, stored make A with
            // fuelPercent 40 plus incoming make B with fuelPercent 10 gives make B with
            // fuelPercent 40.
            Map<String, Object> previousCarMap = g.fromJson(g.toJson(currentVehicle), Map.class);
            Map<String, Object> newCarMap = g.fromJson(g.toJson(c), Map.class);
            if (currentVehicle.fuelPercent != null) {
                newCarMap.remove("fuelPercent");
            }
            previousCarMap.putAll(newCarMap);
            carSerialized = g.toJson(previousCarMap);
            Vehicle updatedCar = g.fromJson(carSerialized, Vehicle.class);
            // The map entry keeps the same object, which updateFrom changes in place instead of
            // replacing it.
            currentVehicle.updateFrom(updatedCar);
        } else {
            // A new car is turned into a Vehicle through a JSON round trip so that the cache holds
            // only Vehicle instances.
            carSerialized = g.toJson(c);
            currentVehicle = g.fromJson(carSerialized, Vehicle.class);
            carsByVin.put(currentVehicle.vin, currentVehicle);
        }

        SharedPreferences sharedPref = AutomaticApplication.getAppContext().getSharedPreferences(AutomaticPrefConstants.VEHICLE_CLASS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The merged JSON is what gets persisted, not just the incoming car, so preferences match
        // the merged result.
        editor.putString(currentVehicle.vin, carSerialized);
        editor.apply();
    }

    public void clearCars() {
        SharedPreferences sharedPref = AutomaticApplication.getAppContext().getSharedPreferences(AutomaticPrefConstants.VEHICLE_CLASS_NAME, Context.MODE_PRIVATE);
        sharedPref.edit().clear().apply();

        carsByVin.clear();
    }

    /**
     * Builds a new list, but its elements are the cached objects themselves. A valid nickname
     * overwrites displayName on the cached car in memory only, and the order follows HashMap
     * iteration.
     */
    public List<Vehicle> getVehicles() {
        List<Vehicle> vehicles = new ArrayList<>();
        for (ResponsesInternal.Cars.Car c : carsByVin.values()) {
            if (UserInfo.getInstance().hasValidNickname(c.vin)) {
                c.displayName = UserInfo.getInstance().getVehicleInfo(c.vin).nickName;
            }
            vehicles.add((Vehicle) c);
        }
        return vehicles;
    }

    public Vehicle getVehicle(String vin) {
        return (Vehicle) carsByVin.get(vin);
    }

    /**
     * Returns true at the first cached vehicle whose supportsFuelLevel is true, and false when the
     * cache is empty.
     */
    public boolean hasConnectedVehicle() {
        for (Vehicle v : getVehicles()) {
            if (v.supportsFuelLevel()) {
                return true;
            }
        }
        return false;
    }

    public void removeCar(final Activity activity, final ResponsesInternal.Cars.Car c) {
        // A null car returns before the state machine is paused, so there is nothing to resume.
        if (c == null) {
            if (null != activity) showErrorDialog(activity, "Couldn't remove car.");
            return;
        }
        AutomaticApplication.pauseStateMachine();
        if (null != activity) showProgressDialog(activity, "Removing Car", "Please wait...");

        // A 404 from the server also counts as removed; any other failure takes the error path in
        // onCarRemoved.
        AutomaticClientInternal.client().apiV3().unRegisterCar(c.vin, new Callback() {
            @Override
            public void success(Object o, Response response) {
                onUnregistered((String) o, response);
            }

            public void onUnregistered(String string, Response response) {
                onCarRemoved(true, activity, c);
            }

            @Override
            public void failure(RetrofitError error) {
                if (AutomaticClientInternal.isErrorType(error, HttpURLConnection.HTTP_NOT_FOUND)) {
                    onCarRemoved(true, activity, c);
                } else {
                    onCarRemoved(false, activity, c);
                }
            }
        });
    }

    private void onCarRemoved(boolean success, Activity activity, ResponsesInternal.Cars.Car c) {
        // The failure path resumes the state machine itself, because onDisconnected is never
        // reached from here.
        if (!success) {
            if (progressDialog != null) progressDialog.dismiss();
            AutomaticApplication.resumeStateMachine();
            if (null != activity)
                showErrorDialog(activity, activity.getString(R.string.default_error_text));
            return;
        }

        // Local cleanup covers the cache, the persisted JSON, the links for this VIN and the
        // user's per-VIN info entry.
        carsByVin.remove(c.vin);

        Utils.removePref(AutomaticPrefConstants.VEHICLE_CLASS_NAME, c.vin);

        LinkInfoManager.getInstance().removeLinksForVehicle(c.vin);

        if (UserInfo.getInstance().vehicleInfo != null && UserInfo.getInstance().vehicleInfo.size() > 0) {
            if (UserInfo.getInstance().vehicleInfo.containsKey(c.vin)) {
                UserInfo.getInstance().vehicleInfo.remove(c.vin);
            }
        }

        AutomaticDevice device = AndroidHardwareDevice.currentDeviceRef().get();
        // When the connected device reports this VIN (ignoring case), Bluetooth is turned off and
        // the watcher polls until the device is gone. Timers are cancelled first so that an
        // earlier watcher or timeout cannot fire into this removal.
        if (device != null && device.isConnected() && device.vehicleVin().equalsIgnoreCase(c.vin)) {
            BluetoothProvider.getInstance().enableBluetooth(false);
            cancelTimers();
            disconnectWatcher = new DisconnectWatcher(activity);
            refreshTimer = new Timer();
            refreshTimer.schedule(disconnectWatcher, 0);
        } else {
            onDisconnected(activity, true);
        }
    }

    private void onDisconnected(final Activity activity, boolean success) {
        // This method runs on the main thread, on the watcher's thread or on the timeout's thread;
        // cancelling the timers first stops whichever of the two other paths is still pending.
        cancelTimers();
        AutomaticApplication.resumeStateMachine();
        EventBus.getSharedBus().post(new Events.ForceDisconnect());
        if (progressDialog != null) progressDialog.dismiss();
        // Posted on every call, whatever the activity type, and before the navigation: from a Timer thread both
        // reach the main looper in this order, so the screens that the navigation closes see the new list.
        EventBus.getSharedBus().post(new Events.CarCacheUpdated(getVehicles())); //fire event
        // Navigation happens only after success with an InsightsActivity, and it is posted to the
        // main looper because this method may run on a Timer thread. If no vehicles are left, the
        // links are cleared and the app returns to insights; otherwise it goes back one screen.
        if (success && null != activity && activity instanceof InsightsActivity) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    InsightsActivity insightsActivity = (InsightsActivity) activity;
                    if (getInstance().getVehicles().size() == 0) {
                        LinkInfoManager.getInstance().clearLinkInfos();
                        insightsActivity.returnToInsights();
                    } else {
                        insightsActivity.onBackPressed();
                    }
                    insightsActivity.checkSetupState();
                }
            });
        }
    }

    private void showErrorDialog(Activity activity, String message) {
        if (null != activity) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.default_error_title));
            builder.setMessage(message);
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    private void showProgressDialog(Activity activity, String title, String message) {
        if (null != activity)
            progressDialog = ProgressDialog.show(activity, title, message, true);
    }

    /**
     * Cancelling disconnectWatcher also sets its flag, which ends its polling loop, and cancelling
     * a Timer ends that timer's thread.
     */
    private void cancelTimers() {
        if (timeoutTask != null) timeoutTask.cancel();
        if (disconnectWatcher != null) disconnectWatcher.cancel();
        if (refreshTimer != null) refreshTimer.cancel();
        if (waitTimer != null) waitTimer.cancel();
    }

    /**
     * Best effort to resolve a VIN from a few sources, given a provided candidate
     *
     * @param event     the VIN read event of the device
     * @param candidate partial VIN to match against known VINs
     * @return the resolved VIN, or null
     */
    public String resolveVin(HardwareEvents.DeviceVinReadEvent event, String candidate) {

        // Sources are tried in this order: the only cached vehicle, the link for the event's
        // device, the only vehicle with no link, and finally a substring match. Every result must
        // pass Utils.isVinLength, and if nothing does, null is returned.
        if (getVehicles().size() == 1) {
            String vin = getVehicles().get(0).vin;
            if (Utils.isVinLength(vin)) {
                return vin;
            }
        }

        if (event.device() != null) {
            //is this device associated with an existing LinkInfo?
            ResponsesInternal.LinkInfo associatedLinkInfo = LinkInfoManager.getInstance().findLinkInfoForDevice(event.device());
            // A device that has a link whose VIN fails the length check skips the unlinked-vehicle
            // guess and falls through to the candidate search.
            if (null != associatedLinkInfo) {
                if (Utils.isVinLength(associatedLinkInfo.associatedVehicle)) {
                    return associatedLinkInfo.associatedVehicle;
                }
            } else {
                //is there only one available car that should be associated to this device?
                List<Vehicle> guessCars = getVehicles();
                List<ResponsesInternal.LinkInfo> alreadyLinkedLinks = LinkInfoManager.getInstance().getAllLinkInfos();
                List<String> guessVehicleVins = new ArrayList<>();

                for (ResponsesInternal.Cars.Car car : guessCars) {
                    Vehicle vehicle = (Vehicle) car;
                    if (LinkInfoManager.getInstance().getLinkInfoByVehicleVin(vehicle.vin) == null) {
                        if (Utils.isVinLength(vehicle.vin)) {
                            guessVehicleVins.add(vehicle.vin);
                        }
                    }
                }
                if (guessVehicleVins.size() == 1) {
                    return guessVehicleVins.get(0);
                }
            }
        }

        //check if the candidate is a substring of a known vin
        if (null != candidate && candidate.length() > 10) {
            for (ResponsesInternal.LinkInfo link : LinkInfoManager.getInstance().getAllLinkInfos()) {
                if (Utils.isVinLength(link.associatedVehicle) && link.associatedVehicle.toLowerCase().contains(candidate.toLowerCase())) {
                    return link.associatedVehicle;
                }
            }

            for (Vehicle vehicle : getVehicles()) {
                if (Utils.isVinLength(vehicle.vin) && vehicle.vin.toLowerCase().contains(candidate.toLowerCase())) {
                    return vehicle.vin;
                }
            }
        }

        return null;
    }

    /**
     * Runs on refreshTimer's thread. It starts the timeout, spins until the current device
     * reference becomes null or the task is cancelled, and finishes the removal only when it was
     * not cancelled.
     */
    private class DisconnectWatcher extends TimerTask {
        Activity activity;
        /**
         * Volatile because cancel() is called from another thread while run() is looping.
         */
        volatile boolean cancelled;

        public DisconnectWatcher(Activity _act) {
            this.activity = _act;
        }

        @Override
        public boolean cancel() {
            cancelled = true;
            return super.cancel();
        }

        @Override
        public void run() {
            timeoutTask = new TimeoutTask(activity);
            waitTimer = new Timer();
            waitTimer.schedule(timeoutTask, timeoutMillis);

            //wait until the device is gone
            AutomaticDevice device;
            do {
                device = AndroidHardwareDevice.currentDeviceRef().get();
            } while (device != null && !cancelled);

            if (!cancelled) onDisconnected(activity, true);
        }
    }

    private class TimeoutTask extends TimerTask {
        Activity activity;

        public TimeoutTask(Activity _act) {
            this.activity = _act;
        }

        /**
         * Finishes the removal as if the device had disconnected; onDisconnected cancels the
         * watcher, so it does not finish a second time.
         */
        @Override
        public void run() {
            if (progressDialog != null) progressDialog.dismiss();
            AutomaticApplication.resumeStateMachine();
            onDisconnected(activity, true);
        }
    }

    /**
     * The enum constant is built once, on the first getInstance call, and the JVM makes that
     * initialization happen only once across threads.
     */
    private enum Singleton {
        MANAGER;

        private final VehicleManager manager;

        Singleton() {
            manager = new VehicleManager();
        }
    }
}
