/*
 * Pushes the user's saved audio settings to the connected device. One instance is created when the
 * class loads and registers itself on the shared event bus, so each DeviceConnectedEvent can
 * trigger applyAudioSettings. That method walks every key in ConfigCommandKeys.keys, picks the
 * stored value or a default, and passes it to setAudioSetting. setAudioSetting sends an on/off
 * preference, except that an enabled speed_warn on a device with adjustable speed warnings goes
 * through setSpeedThreshold, which builds a raw byte command. Outcomes are reported only as log
 * lines from LoggableLinkEventHandler.
 */
package com.peltanor.data.managers;

import com.peltanor.AutomaticApplication;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.UserInfo;
import com.peltanor.eventbus.EventBus;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.ConfigCommandKeys;
import com.peltanor.hardware.DeviceFeatures;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.hardware.protocol.AudioSettingsValue;
import com.peltanor.util.ALog;
import com.peltanor.util.SilentFuture;
import com.peltanor.util.SilentFutureListener;
import com.peltanor.util.logger.AutomaticLogManager;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * Applies the user's audio settings to the connected device.
 */
public class AudioManager {
    /**
     * Created eagerly during class initialization, and the private constructor subscribes it to
     * the shared bus, so the subscription exists as soon as anything touches the class.
     */
    static AudioManager instance =  new AudioManager();
    private AudioManager(){ EventBus.getSharedBus().register(this); }

    /**
     * Logs the outcome of a setPreference call. The message is chosen by the enabled flag fixed at
     * construction, not by the value the future holds.
     */
    class LoggableLinkEventHandler implements SilentFutureListener {
        String settingName;
        String settingValue;
        Boolean enabled;

        @Override
        public void completed(Future deviceEventFuture ) {
            handleResult((SilentFuture<Boolean>)deviceEventFuture);
        }
        public LoggableLinkEventHandler(Boolean enabled,String settingName, String settingValue){
            this.settingName = settingName;
            this.settingValue = settingValue;
            this.enabled = enabled;
        }

        public void handleResult(SilentFuture<Boolean> deviceEventFuture ) {
            if(enabled) {
                ALog.logInfo("Success: Set audio setting: " + settingName + " to " + settingValue);
            } else {
                ALog.logInfo("[ERROR] Failed to set audio setting: " + settingName + " to " + settingValue);
            }
        }
    }
    public static AudioManager getInstance(){ return instance; }
    public static AudioManager getSharedInstance() { return instance; }

    /**
     * Runs for each device connection event. Nothing is sent when debug logging is enabled or the
     * event carries no device.
     */
    @Subscribe
    public void syncAudioSettings(HardwareEvents.DeviceConnectedEvent connectedEvent){
        AutomaticDevice device = connectedEvent.data();
        if(!AutomaticApplication.debugLoggingEnabled){
            if(device != null) {
                applyAudioSettings();
            }
        }
    }


    public void applyAudioSettings() {
        // Preferences are reread first, so settings saved since the last load are the ones
        // applied.
        UserInfo.reloadFromPreferences();
        HashMap<String, AudioSettingsValue> userSettings = UserInfo.getInstance().audioSettings;

        if(userSettings != null && userSettings.size()>0){
            LogManager.getInstance().logMessage("User has audioSettings: " + Arrays.toString(userSettings.entrySet().toArray()));
        }

        // Every known key is sent on each call, not only the stored ones, so each key in the list
        // gets a value: the stored one or the default below.
        for(String settingKey:ConfigCommandKeys.keys){
            if(userSettings != null && userSettings.containsKey(settingKey)){
                AudioSettingsValue audioSettingsValue = userSettings.get(settingKey);
                boolean enabled = audioSettingsValue.enabled;

                setAudioSetting(settingKey,enabled);
            } else {
                // speed warnings default to off while the insurance check applies, everything else defaults to on
                if(InsuranceManager.getInstance().isCurrentVehicleActive() && settingKey.equals("speed_warn")){
                    setAudioSetting(settingKey,false);
                } else {
                    setAudioSetting(settingKey,true);
                }
            }
        }
    }

    public void setAudioSetting(String settingKey, Boolean setting) {
        // setting must not be null, because the ternary unboxes it.
        String settingValue = setting? "on" : "off";
        AutomaticDevice device = AndroidHardwareDevice.currentDeviceRef().get();
        if(device != null){
            // Only an enabled speed_warn on a device with the adjustable feature takes the
            // threshold path. Disabling speed_warn, or any device without the feature, sends the
            // plain preference string.
            if( settingKey.equalsIgnoreCase("speed_warn")
                    && LinkInfoManager.hasFeature(LinkInfoManager.getInstance().findLinkInfoForDevice(device),
                    DeviceFeatures.ADJUSTABLE_SPEED_WARN)
                    && setting){
                setSpeedThreshold(UserInfo.getInstance().getSpeedFeedbackThreshold());
            } else {
                device.setPreference(settingKey, settingValue).addListener(new LoggableLinkEventHandler(true,settingKey,settingValue)).addCompletionListener(new LoggableLinkEventHandler(false,settingKey,settingValue));
            }
        }
        else{
            AutomaticLogManager.logWithMessage(2,"AudioManager", "failed to set speed threshold, link not connected");
        }
    }

    public boolean setSpeedThreshold(float speed){
        ALog.logInfo("Trying to set Speed Threshold to " + speed);
        AutomaticDevice device = AndroidHardwareDevice.currentDeviceRef().get();
        if(device != null){
            // The command is the bytes of "speed_warn", ":" and "on" in that order, followed by
            // one byte holding the rounded speed.
            List<byte[]> list = new ArrayList<byte[]>();
            int speedInt = Math.round(speed);
            list.add("speed_warn".getBytes());
            list.add(":".getBytes());
            list.add("on".getBytes());
            // The cast keeps only the low 8 bits. A threshold of 65.4 rounds to 65 and is sent as
            // the single byte 65, while 300 would be sent as 44.
            list.add(new byte[] { (byte) speedInt });
            device.setPreference(concatBytes(list)).addListener(new LoggableLinkEventHandler(true,"speed_warn", String.valueOf(speed)))
                    .addCompletionListener(new LoggableLinkEventHandler(false,"speed_warn", String.valueOf(speed)));
            // true means only that the command went to a connected device, not that the device
            // accepted it.
            return true;
        }
        else{
            AutomaticLogManager.logWithMessage(2,"AudioManager", "failed to set speed threshold, link not connected");
            return false;
        }
    }

    /**
     * Joins the arrays in list order. On any write error it prints the stack trace and returns an
     * empty array instead of throwing.
     */
    private byte[] concatBytes(List<byte[]> list) {
        byte[] byteArray;
        try{
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            for(byte[] individualByteArray : list){
                outputStream.write(individualByteArray);
            }
            byteArray = outputStream.toByteArray();
        }
        catch(Exception e){
            byteArray = new byte[0];
            e.printStackTrace();
        }
        return byteArray;
    }
}
