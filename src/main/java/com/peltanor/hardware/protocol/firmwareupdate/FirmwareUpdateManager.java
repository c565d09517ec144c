package com.peltanor.hardware.protocol.firmwareupdate;

import com.peltanor.hardware.AbstractAutomaticDevice;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.DeviceFeatures;
import com.peltanor.platform.BaseEvent;
import com.peltanor.util.ListenableFuture;
import com.peltanor.util.SilentFuture;
import com.peltanor.util.SilentFutureListener;
import com.peltanor.util.logger.AutomaticLogManager;

import java.io.File;
import java.util.EnumSet;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;

/**
 * Manager for handling firmware update logic.
 */
public class FirmwareUpdateManager {
    /**
     * The enum holder creates the instance once, during class initialisation, which the JVM
     * performs thread-safely.
     */
    private enum Singleton {
        MANAGER;
        private FirmwareUpdateManager instance = new FirmwareUpdateManager();
    }

    public static FirmwareUpdateManager getInstance() {
        return FirmwareUpdateManager.Singleton.MANAGER.instance;
    }

    public interface FirmwareUpdate {
        FirmwareUpdateType getType();

        String getVersion();

        String getRawVersion();

        Float getProgress();

    }

    /**
     * Everything from the first hyphen is dropped, so "1.2.3-beta" becomes "1.2.3". A null version
     * becomes the string "null".
     */
    public static String stripVersionSuffix(final String version) {
        String strippedVersion;

        if (version == null) {
            strippedVersion = "null";
        }
        else {
            int hyphen = version.indexOf('-');

            strippedVersion = (hyphen < 0) ? version : version.substring(0, hyphen);
        }

        return strippedVersion;
    }


    public static class FirmwareUpdateEvent extends BaseEvent<FirmwareUpdate> {
        public FirmwareUpdateEvent(String name, FirmwareUpdate object) {
            super(name, object);
        }
    }

    public static class FirmwareUpdateProgress extends FirmwareUpdateEvent {
        public FirmwareUpdateProgress(FirmwareUpdate object) {
            super("FirmwareUpdateProgress", object);
        }
    }

    public static class FirmwareUpdateStarted extends FirmwareUpdateEvent {
        public FirmwareUpdateStarted(FirmwareUpdate object) {
            super("FirmwareUpdateStarted", object);
        }
    }

    public static class FirmwareUpdateCompleted extends FirmwareUpdateEvent {
        public FirmwareUpdateCompleted(FirmwareUpdate object) {
            super("FirmwareUpdateCompleted", object);
        }
    }

    /**
     * This interface defines the delegate interface for that class to use when delivering status notification
     * during firmware update.
     */
    public interface FirmwareUpdateDelegate {
        /**
         * Notifies the delegate that a firmware update is beginning.
         *
         * @param update the firmware update
         */
        void onUpdateStarted(FirmwareUpdate update);

        /**
         * Notifies the delegate that a firmware update is progressing.
         *
         * @param update the firmware update
         * @param percent the progress percent (0 to 1)
         */
        void onUpdateProgress(FirmwareUpdate update, float percent);

        /**
         * Notifies the delegate that a firmware update has finished.
         *
         * @param update the firmware update
         */
        void onUpdateFinished(FirmwareUpdate update);

        /**
         * Returns the directory to use to store temporary firmware uncompress files.
         *
         * @return the firmware storage directory
         */
        File getFirmwareDir();
    }

    /**
     * Sets the delegate to use.
     *
     * @param delegate the delegate to use
     */
    public void setDelegate(FirmwareUpdateDelegate delegate) {
        // All constants share the one delegate. It must be set before anything unpacks firmware,
        // since unpackFirmware calls delegate.getFirmwareDir().
        for (FirmwareUpdateType updateType : FirmwareUpdateType.values()) {
            updateType.delegate = delegate;
        }
    }

    /**
     * Sets the file for the firmware type.
     *
     * @param type the firmware type
     * @param file the firmware file
     */
    public void setFirmwareFile(FirmwareUpdateType type, File file) {
        type.setFile(file);
    }

    /**
     * Clears the file for the firmware type.
     *
     * @param type the firmware type
     */
    public void clearFirmwareFile(FirmwareUpdateType type) {
        type.clearFile();
    }

    /**
     * Checks whether any update is currently available or in progress, and if so initiates/resumes the update for the device.
     *
     * @param device the device to update
     */
    public void checkAutomaticUpdate(AbstractAutomaticDevice device) {
        // Unlike checkUpdate, this path does not check the Link1 or OBD-version condition.
        if (FirmwareUpdateType.AUTOMATIC.isUpdateAvailable(device.firmwareVersion())) {
            FirmwareUpdateType.AUTOMATIC.startUpdate(device);
        }
    }

    /**
     * Checks whether any update is currently available or in progress whether the GPS or OBD versions on the device
     * are out of date and if so, initiates the update for the device.
     *
     * @param device the device to update
     */
    public void checkUpdate(AutomaticDevice device) {
        AbstractAutomaticDevice abstractDevice = (AbstractAutomaticDevice) device;
        String firmwareVersion = device.firmwareVersion();
        String obdVersion = device.obdFirmwareVersion();

        // Checks run in order AUT, OBD, GPS. Each start returns at once, so at most one update is
        // begun per call.
        if (FirmwareUpdateType.AUTOMATIC.isUpdateAvailable(firmwareVersion)) {
            //The AUT update is only started on a Link1 device or when the OBD version is at least 1.42.

            if ((abstractDevice.isLink1()) || (FirmwareUpdateType.parseVersion(obdVersion) >= FirmwareUpdateType.parseVersion("1.42"))) {
                AutomaticLogManager.logWithMessage(3, "FirmwareUpdate", "Starting AUT update from: " + firmwareVersion + " -- to --> " +
                        FirmwareUpdateType.AUTOMATIC.readLocalVersion());

                FirmwareUpdateType.AUTOMATIC.startUpdate(abstractDevice);
                return;
            }
        }

        EnumSet<DeviceFeatures> deviceFeatures = device.deviceFeatures();

        if (deviceFeatures != null) {
            if (deviceFeatures.contains(DeviceFeatures.OBD_FIRMWARE_UPDATE)) {
                // OBD needs a non-empty version that does not contain "ad" in any letter case and
                // is older than the local file.
                if ((obdVersion != null) && !obdVersion.isEmpty() && !StringUtils.containsIgnoreCase(obdVersion, "ad") && FirmwareUpdateType.OBD.isUpdateAvailable(obdVersion)) {
                    AutomaticLogManager.logWithMessage(3, "FirmwareUpdate", "Starting OBD update from: " + obdVersion + " -- to --> " +
                            FirmwareUpdateType.OBD.readLocalVersion());

                    FirmwareUpdateType.OBD.startUpdate(abstractDevice);
                    return;
                }
            }
        }

        //No valid check update, try GPS update
        checkGpsUpdate(abstractDevice);
    }

    /**
     * GPS is only tried when neither the AUT nor the OBD update was started.
     */
    private void checkGpsUpdate(final AbstractAutomaticDevice device) {
        String firmwareVersion = device.firmwareVersion();
        EnumSet<DeviceFeatures> deviceFeatures = device.deviceFeatures();

        //Starting with firmware version 1.0.60 we attempt a gps update
        if (deviceFeatures != null) {
            if (deviceFeatures.contains(DeviceFeatures.GPS)) {
                // A null or empty firmware version parses to 0, so no GPS version read is made.
                if (FirmwareUpdateType.parseVersion(firmwareVersion) >= FirmwareUpdateType.parseVersion("1.0.60")) {
                    ListenableFuture<String> gpsFirmwareFuture = device.readGpsFirmwareVersion();

                    gpsFirmwareFuture.addListener(new SilentFutureListener() {
                        @Override
                        public void completed(Future future) {
                            SilentFuture<String> silentGpsFuture = (SilentFuture<String>) future;

                            // The version arrives asynchronously. A null or empty result starts
                            // nothing.
                            handleGpsVersion(silentGpsFuture);
                        }


                        public void handleGpsVersion(SilentFuture<String> future) {
                            String gpsVersion = future.get();

                            if ((gpsVersion != null) && !gpsVersion.isEmpty()) {
                                if (FirmwareUpdateType.GPS.isUpdateAvailable(gpsVersion)) {
                                    AutomaticLogManager.logWithMessage(3, "FirmwareUpdate", "Starting GPS update from: " + gpsVersion + " -- to --> " +
                                            FirmwareUpdateType.GPS.readLocalVersion());
                                    FirmwareUpdateType.GPS.startUpdate(device);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

}
