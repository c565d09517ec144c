/*
 * Links the hardware layer to the Android app. It builds protocol-backed device objects for a
 * socket, receives their connect, disconnect, data and future callbacks, and forwards the
 * resulting events to the shared event bus on the main thread. One static currentDevice, guarded
 * by a lock on AbstractAutomaticDevice.class, is set in onConnected and cleared in onDisconnected,
 * and most static helpers read it. On connect it registers firmware zips from the device's private
 * directory with FirmwareUpdateManager and installs a delegate that logs update progress and posts
 * it on a separate bus. Static helpers fetch firmware URLs from the server and download the zips
 * into that same per-device directory.
 */
package com.peltanor.hardware;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.peltanor.AutomaticApplication;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.Vehicle;
import com.peltanor.data.managers.LogManager;
import com.peltanor.data.managers.NotificationManager;
import com.peltanor.data.managers.TripManager;
import com.peltanor.data.managers.VehicleManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.exceptions.AutomaticFirmwareException;
import com.peltanor.exceptions.FirmwareFileMissingException;
import com.peltanor.guava.collect.MutableMap;
import com.peltanor.hardware.protocol.HardwareProtocol;
import com.peltanor.hardware.protocol.ProtocolPacket;
import com.peltanor.hardware.protocol.SecureProtocolImpl;
import com.peltanor.hardware.protocol.firmwareupdate.FirmwareUpdateManager;
import com.peltanor.hardware.protocol.firmwareupdate.FirmwareUpdateType;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.platform.DeviceSocket;
import com.peltanor.platform.Event;
import com.peltanor.states.DriveStateMachineEvents;
import com.peltanor.util.ALog;
import com.peltanor.util.EventfulObject;
import com.peltanor.util.Log;
import com.peltanor.util.SettableFuture;
import com.peltanor.util.Utils;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * An Android-specific implementation of the AutomaticDevice.DeviceDelegate
 */
public class AndroidHardwareDevice implements AutomaticDevice.DeviceDelegate {

  /**
   * Set only by onConnected and cleared by onDisconnected; getOrCreateDevice builds new devices
   * but never stores them here.
   */
  private static AbstractAutomaticDevice currentDevice;

  /**
   * Wraps whatever device is current at call time. get() on the result yields null when nothing is
   * connected, and the reference does not follow later connects.
   */
  public static WeakReference<AutomaticDevice> currentDeviceRef() {
    synchronized (AbstractAutomaticDevice.class) {
      return new WeakReference<AutomaticDevice>(currentDevice);
    }
  }
  
  
  /**
   * Registering lets driveStartedEvent receive shared-bus events; getOrCreateDevice unregisters
   * the previous delegate so only the newest instance listens.
   */
  private AndroidHardwareDevice() {
    EventBus.getSharedBus().register(this);
  }
  
  /**
   * Kept apart from the shared bus; the update delegate posts firmware update started, progress
   * and completed events here.
   */
  public static final Bus bus = EventBus.createBus();

  public static DeviceSocket socket = null;

  private static AndroidHardwareDevice currentDelegate;
  

  /**
   * Reuses the current device only when it is still connected and the socket's connected device
   * equals the one behind the current device's socket; otherwise it builds a fresh device with a
   * fresh delegate. The new device does not become currentDevice until its delegate's onConnected
   * runs.
   */
  public static AutomaticDevice getOrCreateDevice(DeviceSocket socket) {
    AbstractAutomaticDevice retDevice;

    synchronized (AbstractAutomaticDevice.class) {
      if (currentDevice == null || !currentDevice.isConnected()
          || !socket.connectedDevice().equals(currentDevice.socket().connectedDevice())) {

        retDevice = new AbstractAutomaticDevice(socket) {
          @Override
          protected HardwareProtocol createProtocol(InputStream is, OutputStream os) {
            return new SecureProtocolImpl(is, os) {
              @Override
              public boolean isPortBlocked(PORTS port) {
                // Every port except CONNECT and SETUP is reported blocked.
                return port != PORTS.CONNECT && port != PORTS.SETUP;
              }

              @Override
              public boolean isPortPending(PORTS port) {
                // Every port except SETUP and AUT_SERVER is reported pending.
                return port != PORTS.SETUP && port != PORTS.AUT_SERVER;
              }

              @Override
              public boolean isReady() {
                // Reads the static currentDevice when called, not the device being built. It is
                // ready when nothing is connected, when the feature set is empty, or when ANDROID
                // is absent from it.
                return currentDevice == null || currentDevice.deviceFeatures().isEmpty()
                    || !currentDevice.deviceFeatures().contains(DeviceFeatures.ANDROID);
              }
            };
          }

          public void onPacketSent(ProtocolPacket packet, boolean inProgress) {

          }
        };
        // Takes the old delegate off the shared bus before replacing it, so a drive event is not
        // handled by two delegates.
        if (currentDelegate != null) {
          EventBus.getSharedBus().unregister(currentDelegate);
        }
        currentDelegate = new AndroidHardwareDevice();
        retDevice.setDelegate(currentDelegate);
      } else {
        retDevice = currentDevice;
      }
    }

    return retDevice;
  }

  /**
   * Sends the vehicle's ignitionOffOnRpmZero flag to the device as the ign_off_rpm_zero
   * preference, "on" for true and "off" for false. Nothing is sent when the VIN is not found or
   * the flag is null.
   */
  @Subscribe
  public void driveStartedEvent(DriveStateMachineEvents.DriveStartedEvent driveEvent) {
    VehicleManager vehicleManager = VehicleManager.getInstance();
    Vehicle currentVehicle = vehicleManager.getVehicle(driveEvent.vehicleVin());
    if (currentVehicle != null && currentVehicle.ignitionOffOnRpmZero != null) {
      currentDevice.setPreference("ign_off_rpm_zero",
          currentVehicle.ignitionOffOnRpmZero ? "on" : "off");
    }
  }

  /**
   * Preference flag. Once it is stored as true, downloadFirmware stops deleting the unzipped
   * firmware directories, so that cleanup runs only once.
   */
  private static String firmwareFlushedKey = "flushed.state.firmware";

  /**
   * Sends one asynchronous device-info request per linked device id. Each response is handled on
   * its own and downloads into a private directory named after that device's id.
   */
  public static void checkFirmwareUpdates() {
    for (String deviceId : LinkInfoManager.getDeviceIds()) {
      AutomaticClientInternal.client().getDeviceInfo(deviceId,
          new Callback<ResponsesInternal.DeviceList.AutomaticDevice>() {
            @Override
            public void success(ResponsesInternal.DeviceList.AutomaticDevice deviceInfo,
                Response response) {
              handleDeviceInfo(deviceInfo, response);
            }

            // A firmware type whose minimum app version is not met keeps a null URL, so
            // downloadFirmware skips it, while the types that pass still download. The GPS URL
            // also stays null for a link that is not a GPS link, and that case does not count as a
            // failure.
            void handleDeviceInfo(ResponsesInternal.DeviceList.AutomaticDevice deviceInfo,
                Response response) {
              File filesDir =
                  AutomaticApplication.getAppContext().getDir(deviceInfo.id, Context.MODE_PRIVATE);
              boolean failure = false;
              String automaticFwUrl = null, obdFwUrl = null, gpsFwUrl = null;
              ResponsesInternal.LinkInfo linkInfo = LinkInfoManager.getInstance().getLinkInfoByDeviceId(deviceInfo.id);
              if (deviceInfo
                  .meetsMinimumAppVersion(ResponsesInternal.FWType.AUT)) {
                automaticFwUrl = deviceInfo.getAutomaticFirmwareUrl();
              } else {
                ALog.logInfo("Error: Minimum app version not met for AUT firmware: (min is "
                    + deviceInfo
                        .getMinimumAppVersion(ResponsesInternal.FWType.AUT)
                    + ", user has " + Utils.getVersionCode() + ")");
                Crashlytics.logException(new AutomaticFirmwareException(
                    "Minimum app version not met!  AUT Firmware not updating."));
                failure = true;
              }
              if (deviceInfo
                  .meetsMinimumAppVersion(ResponsesInternal.FWType.OBD)) {
                obdFwUrl = deviceInfo.getObdFirmwareUrl();
              } else {
                ALog.logInfo("Error: Minimum app version not met for OBD firmware: (min is "
                    + deviceInfo
                        .getMinimumAppVersion(ResponsesInternal.FWType.OBD)
                    + ", user has " + Utils.getVersionCode() + ")");
                Crashlytics.logException(new AutomaticFirmwareException(
                    "Minimum app version not met!  OBD Firmware not updating."));
                failure = true;
              }
              if (deviceInfo
                  .meetsMinimumAppVersion(ResponsesInternal.FWType.GPS)) {
                gpsFwUrl =
                    LinkInfoManager.isNotGpsLink(linkInfo) ? null : deviceInfo.getGpsUrl();
              } else {
                ALog.logInfo("Error: Minimum app version not met for GPS firmware: (min is "
                    + deviceInfo
                        .getMinimumAppVersion(ResponsesInternal.FWType.GPS)
                    + ", user has " + Utils.getVersionCode() + ")");
                Crashlytics.logException(new AutomaticFirmwareException(
                    "Minimum app version not met!  GPS Firmware not updating."));
                failure = true;
              }
              // A single notification covers any number of failed types.
              if (failure) {
                NotificationManager.notifyUpdate(31338, null);
              }

              downloadFirmware(automaticFwUrl, obdFwUrl, gpsFwUrl, filesDir);

            }

            @Override
            public void failure(RetrofitError error) {
              // -1 marks a failure that has no HTTP response, such as a network error; otherwise
              // the HTTP status is logged.
              int errorCode = -1;
              if (error != null && error.getResponse() != null) {
                errorCode = error.getResponse().getStatus();
              }
              ALog.logInfo("Error: getDeviceFirmware failed with (" + errorCode + ")");
            }

          });
    }
  }
  

  /**
   * Acts only while a device is connected. The zip goes into the directory named by that device's
   * hardware id, and downloadFactoryFirmware then hands it to the update manager.
   */
  public static void updateFirmware(String url) {
    if (currentDevice == null || !currentDevice.isConnected()) {
      ALog.logInfo("Error: device was not connected!  Could not update firmware");
      return;
    }
    File filesDir =
        AutomaticApplication.getAppContext().getDir(getHardwareDeviceId(currentDevice),
            Context.MODE_PRIVATE);
    downloadFactoryFirmware(url, filesDir);
  }

  
  /**
   * Each target file is the enum constant's name plus .zip, for example AUTOMATIC.zip, and the old
   * unzipped content sits in the lowercase directory, such as automatic.
   */
  private static void downloadFirmware(String automaticFwUrl, String obdFwUrl, String gpsFwUrl, File filesDir) {
    try {
      File automaticFwFile = new File(filesDir, FirmwareUpdateType.AUTOMATIC.name() + ".zip");
      File obdFwFile = new File(filesDir, FirmwareUpdateType.OBD.name() + ".zip");
      File gpsFwFile = new File(filesDir, FirmwareUpdateType.GPS.name() + ".zip");
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AutomaticApplication.getAppContext());
      // The flag is set even when a deletion fails, so a directory that could not be removed is
      // not tried again.
      if (!prefs.getBoolean(firmwareFlushedKey, false)) {
        File objSubDir = new File(filesDir, FirmwareUpdateType.AUTOMATIC.name().toLowerCase());
        // Each directory is deleted inside its own try, so one failure does not stop the other
        // deletions.
        try {
          if (objSubDir.exists()) {
            FileUtils.deleteDirectory(objSubDir);
          }
        } catch (IOException e) {
          ALog.logInfo("WARNING: could not remove old unzipped firmware "
              + objSubDir);
        }
        objSubDir = new File(filesDir, FirmwareUpdateType.OBD.name().toLowerCase());
        try {
          if (objSubDir.exists()) {
            FileUtils.deleteDirectory(objSubDir);
          }
        } catch (IOException e) {
          ALog.logInfo("WARNING: could not remove old unzipped firmware "
              + objSubDir);
        }

        objSubDir = new File(filesDir, FirmwareUpdateType.GPS.name().toLowerCase());
        try {
          if (objSubDir.exists()) {
            FileUtils.deleteDirectory(objSubDir);
          }
        } catch (IOException e) {
          ALog.logInfo("WARNING: could not remove old unzipped firmware "
              + objSubDir);
        }

        prefs.edit().putBoolean(firmwareFlushedKey, true).commit();
      }

      // A null or empty URL skips that type. Downloads start in AUT, OBD, GPS order.
      if (automaticFwUrl != null && !automaticFwUrl.isEmpty()) {
        URL fwUrl = new URL(automaticFwUrl);
        TripManager.downloadFirmware(automaticFwFile, filesDir, fwUrl, FirmwareUpdateType.AUTOMATIC, new Runnable() {
          @Override
          public void run() {
            ALog.logInfo("AUT Firmware downloaded.");
          }
        });
      }
      if (obdFwUrl != null && !obdFwUrl.isEmpty()) {
        URL fwUrl = new URL(obdFwUrl);
        TripManager.downloadFirmware(obdFwFile, filesDir, fwUrl,
            FirmwareUpdateType.OBD, new Runnable() {
              @Override
              public void run() {
                ALog.logInfo("OBD Firmware downloaded.");
              }
            });        
      }
      if (gpsFwUrl != null && !gpsFwUrl.isEmpty()) {
        URL fwUrl = new URL(gpsFwUrl);
        TripManager.downloadFirmware(gpsFwFile, filesDir, fwUrl,
            FirmwareUpdateType.GPS, new Runnable() {
              @Override
              public void run() {
                ALog.logInfo("GPS Firmware downloaded.");
              }
            });
      }
    } catch (MalformedURLException e) {
      // Reached on the first malformed URL, and types after it are not started. For example, a bad
      // OBD URL means GPS is never requested, while the AUT download already was.
      e.printStackTrace();
    }
  }

  
  /**
   * Unlike downloadFirmware, the completion callback acts on the result. It registers the
   * AUTOMATIC zip and, if a device is connected when the download finishes, asks the manager to
   * check for an update.
   */
  private static void downloadFactoryFirmware(String fwUrl, final File dir) {
    try {
      final File zipFile = new File(dir, FirmwareUpdateType.AUTOMATIC.name() + ".zip");
      if( fwUrl != null && !fwUrl.isEmpty()) {
        
        TripManager.downloadFirmware(zipFile, dir, new URL( fwUrl), FirmwareUpdateType.AUTOMATIC, new Runnable() {
          @Override
          public void run() {
            Log.debug("AndroidHardwareDevice", "Starting firmware update");
            // A file that is missing after the download is reported both to Crashlytics and as a
            // FirmwareFileMissingEvent on the shared bus.
            if ( zipFile.exists()) {
              FirmwareUpdateManager.getInstance().setFirmwareFile(FirmwareUpdateType.AUTOMATIC, zipFile);
              if( currentDevice != null && currentDevice.isConnected())
                FirmwareUpdateManager.getInstance().checkUpdate(currentDevice);

            } else {
              Crashlytics.logException(new FirmwareFileMissingException("Firmware file missing"));
              EventBus.getSharedBus().post(new Events.FirmwareFileMissingEvent());
            }
            ALog.logInfo("Factory Firmware downloaded.");
          }
        });
      } else {
        ALog.logInfo("Error: Firmware URL was empty! Could not update factory firmware!");
      }
      
    } catch (MalformedURLException e) {
      ALog.logInfo("Error: Firmware URL was malformed! Could not update factory firmware!");
      e.printStackTrace();
    }
  }

  
  /**
   * Brings the manager's registered files in line with this directory. An existing zip is
   * registered and a missing one clears that type, so no entry remains for a file that is absent
   * here.
   */
  private void setFirmwareFiles(File filesDir) {
    File autFwFile = new File( filesDir, FirmwareUpdateType.AUTOMATIC.name() + ".zip");
    File obdFwFile = new File( filesDir, FirmwareUpdateType.OBD.name() + ".zip");
    File gpsFwFile = new File( filesDir, FirmwareUpdateType.GPS.name() + ".zip");
    
    Log.debug("AndroidHardwareDevice", "setFirmwareFiles AUTOMATIC " + autFwFile.getPath());
    if ( autFwFile.exists()) {
      FirmwareUpdateManager.getInstance().setFirmwareFile(FirmwareUpdateType.AUTOMATIC, autFwFile);
    } else {
      FirmwareUpdateManager.getInstance().clearFirmwareFile(FirmwareUpdateType.AUTOMATIC);
    }
    
    if ( obdFwFile.exists()) {
      FirmwareUpdateManager.getInstance().setFirmwareFile(FirmwareUpdateType.OBD, obdFwFile);
    } else {
      FirmwareUpdateManager.getInstance().clearFirmwareFile(FirmwareUpdateType.OBD);
    }

    if ( gpsFwFile.exists()) {
      FirmwareUpdateManager.getInstance().setFirmwareFile(FirmwareUpdateType.GPS, gpsFwFile);
    } else {
      FirmwareUpdateManager.getInstance().clearFirmwareFile(FirmwareUpdateType.GPS);
    }

  }

  /**
   * Reposts every event through the main looper, so shared-bus subscribers run on the main thread
   * whatever thread the device calls from.
   */
  @Override
  public final void onEvent(final Event event) {
    Handler mainHandler = new Handler(Looper.getMainLooper());
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        EventBus.getSharedBus().post(event);
      }
    };
    mainHandler.post(runnable);
  }

  /**
   * Order matters here. currentDevice is stored first because getHardwareDeviceId and the update
   * delegate read it, and firmware files are registered before checkUpdate runs at the end.
   */
  @Override
  public void onConnected(AutomaticDevice socket) {
    synchronized (AbstractAutomaticDevice.class) {
      currentDevice = (AbstractAutomaticDevice) socket;
    }
    if ( !AutomaticApplication.debugLoggingEnabled) {
      LinkInfoManager.lastConnectedLinkInfo = LinkInfoManager.getInstance().findLinkInfoForDevice(socket);
    }
    // Read from this class's preference namespace; a missing value counts as 0 ticks.
    Number disconnectTicks = (Number) getValue("device_connected_ticks");
    if (disconnectTicks == null) {
      disconnectTicks = 0;
    }
    onEvent(new HardwareEvents.DeviceConnectedEvent(socket, disconnectTicks.longValue()));

    ALog.logInfo("AndroidHardwareDevice::onConnectComplete");

    String hardwareDeviceId = getHardwareDeviceId(currentDevice);
    File filesDir =
        AutomaticApplication.getAppContext().getDir(hardwareDeviceId, Context.MODE_PRIVATE);

    setFirmwareFiles(filesDir);

    if (socket.firmwareVersion() != null) {
      LogManager.getInstance().logEvent(MutableMap.mapOf("firmware_version", socket.firmwareVersion()));
      Crashlytics.setString("firmware_version", socket.firmwareVersion());
    }

    // Replaced on every connect. Each callback resolves currentDevice when it fires, not the
    // device connected here, except that onUpdateFinished falls back to the connected device once
    // currentDevice is cleared; the firmware dir is this device's (its files were set above), also
    // once it has disconnected (an update event is described on the main thread later).
    FirmwareUpdateManager.getInstance().setDelegate(new FirmwareUpdateManager.FirmwareUpdateDelegate() {
      @Override
      public File getFirmwareDir() {
        return filesDir;
      }

      @Override
      public void onUpdateStarted(FirmwareUpdateManager.FirmwareUpdate update) {
        // Needs currentDevice to be set when the update starts, because both the id lookup and the
        // comparison below read it.
        String hardwareDeviceId = getHardwareDeviceId(currentDevice);
        
        // Progress is multiplied by 1000, truncated, then divided by 100, so 0.4567 becomes 456
        // and then 4.56.
        LogManager.getInstance().logEvent(
            MutableMap.mapOf("firmware_update", "starting", "update_version",
                update.getVersion(), "device_id", hardwareDeviceId,
                "progress", ((int) (update.getProgress() * 1000)) / 100f));
        
        if( update.getType().equals(FirmwareUpdateType.OBD)) {
          ALog.logInfo("OBD Firmware update starting.");
        } else if( update.getType().equals(FirmwareUpdateType.AUTOMATIC)) {
          ALog.logInfo("AUT Firmware update starting.");
        } else if( update.getType().equals(FirmwareUpdateType.GPS)) {
          ALog.logInfo("GPS Firmware update starting.");
        }
        
        ALog.logInfo(update.getType().toString() + " Firmware Update Started to : " + update.getVersion());
        // Logs when the hardware id taken from link info differs from the id the device itself
        // reports.
        if (!hardwareDeviceId.equals(currentDevice.deviceId())) {
          ALog.logInfo("deviceId0 bug detected - was " + currentDevice.deviceId()
              + " changed to " + hardwareDeviceId);
        }
        bus.post(new FirmwareUpdateManager.FirmwareUpdateStarted(update));
      }

      @Override
      public void onUpdateFinished(FirmwareUpdateManager.FirmwareUpdate update) {
        // Falls back to the device passed to onConnected once currentDevice has been cleared, so a
        // finish after a disconnect still yields an id.
        AbstractAutomaticDevice device =
            currentDevice != null ? currentDevice : (AbstractAutomaticDevice) socket;
        String hardwareDeviceId = getHardwareDeviceId(device);
        
        LogManager.getInstance().logEvent(
            MutableMap.mapOf("firmware_update", "done", "update_version",
                update.getVersion(), "device_id", hardwareDeviceId));
        bus.post(new FirmwareUpdateManager.FirmwareUpdateCompleted(update));
        ALog.logInfo(update.getType().toString() + " Firmware Update Completed! Now at: " + update.getVersion());
        
        if( update.getType().equals(FirmwareUpdateType.OBD)) {
          ALog.logInfo("OBD Firmware update complete.");
          // The key is the hardware id plus a suffix, e.g. "<id>_last_firmware_update_time", and
          // holds milliseconds since the epoch; GPS updates store no time.
          AndroidHardwareDevice.this.storeValue(hardwareDeviceId
              + "_last_firmware_update_time", System.currentTimeMillis());
        } else if( update.getType().equals(FirmwareUpdateType.AUTOMATIC)) {
          ALog.logInfo("AUT Firmware update starting.");
          AndroidHardwareDevice.this.storeValue(hardwareDeviceId
              + "_last_firmware_update_time", System.currentTimeMillis());
          // flagFw1UpgradeIfNeeded looks up link info through currentDevice, so it runs only while
          // a device is still set.
          if( device.isLink1() && currentDevice != null )
            flagFw1UpgradeIfNeeded(update.getVersion());
        } else if( update.getType().equals(FirmwareUpdateType.GPS)) {
          ALog.logInfo("GPS Firmware update starting.");
        }
      }

      @Override
      public void onUpdateProgress(FirmwareUpdateManager.FirmwareUpdate update, float progress) {
        // Uses the same scaling as onUpdateStarted, so 0.5 is logged as 5.0.
        LogManager.getInstance().logEvent(
            MutableMap.mapOf("firmware_update", "progress",
                "progress", ((int) (progress * 1000)) / 100f));
        bus.post(new FirmwareUpdateManager.FirmwareUpdateProgress(update));
      }
    });

    // Skipped entirely when debug logging is enabled, like the link info lookup earlier.
    if ( !AutomaticApplication.debugLoggingEnabled) {
      currentDevice.readVIN(true);

      FirmwareUpdateManager.getInstance().checkUpdate(socket);
    }
  }

  /**
   * Compares only the last character of the first dot-separated part. For example, "0.9.2" gives
   * '0' and "1.0.1" gives '1', which sets the flag. Any other pair, or link info without
   * lastConnectedVersion, changes nothing.
   */
  private void flagFw1UpgradeIfNeeded(String runningVersion) {
    ResponsesInternal.LinkInfo li = LinkInfoManager.getInstance().findLinkInfoForDevice(currentDevice);
    if ( li != null && li.lastConnectedVersion != null) {
      String[] oldVersParts = li.lastConnectedVersion.split("\\.");
      String[] newVersParts = runningVersion.split("\\.");
      
      char major = oldVersParts[0].charAt(oldVersParts[0].length()-1);
      char new_major = newVersParts[0].charAt(newVersParts[0].length()-1);
      
      // major version moved from 0 to 1: flag the LinkInfo and schedule a sync
      if ( major == '0' && new_major == '1') {
        li.flagFW1Upgrade = true;
        li.isSynchronized = false;
        LinkInfoManager.getInstance().saveLinkInfo(li);
        LinkInfoManager.getInstance().scheduleSync();
      }
    }
  }

  @Override
  public void onConnectFailed(AutomaticDevice socket, String message, boolean isFixable) {
    onEvent(new HardwareEvents.DeviceConnectFailedEvent(socket, message, isFixable));
  }

  /**
   * The event carries the stored currentDevice rather than the device argument, and the event is
   * queued and the field cleared under the same lock.
   */
  @Override
  public void onDisconnected(AutomaticDevice device) {
    synchronized (AbstractAutomaticDevice.class) {
      onEvent(new HardwareEvents.DeviceDisconnectedEvent(currentDevice));
      currentDevice = null;
    }
  }

  @Override
  public void onDataReceived(Map params) {
    LogManager.getInstance().logEvent(params);
  }

  /**
   * The future is settled on the main thread, and cancellation takes precedence over the result.
   * An EventfulObject future then has its event posted on the shared bus, or a missing event is
   * logged. A null result for such a future is also logged right away on the calling thread.
   */
  @Override
  public <V> void completeFuture(final SettableFuture<V> future, final V result, final boolean canceled) {
    if (result == null && (future instanceof EventfulObject)) {
      logNullResponse();
    }
    Handler mainHandler = new Handler(Looper.getMainLooper());
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        if (canceled) {
          future.cancel(true);
        } else {
          future.setResult(result);
        }
        if (future instanceof EventfulObject) {
          if (((EventfulObject) future).getEvent() != null) {
            EventBus.getSharedBus().post(((EventfulObject) future).getEvent());
          } else {
            logNullResponse();
          }
        }
      }
    };
    mainHandler.post(runnable);
  }

  private void logNullResponse() {
    ALog.logInfo("Response.data == null");
  }

  /**
   * Values live in a preference store keyed by this class's name, which getValue and storeValue
   * share.
   */
  @Override
  public <V> V getValue(String key) {
    String classname = AndroidHardwareDevice.class.getName();
    return Utils.getPref(classname, key);
  }

  @Override
  public <V> void storeValue(String key, V value) {
    String classname = AndroidHardwareDevice.class.getName();
    Utils.setPref(classname, key, value);
  }

  /**
   * Prefers the hardwareDeviceId from the device's link info. Without one it falls back to
   * device.deviceId(), and still returns that value after logging when it is null or shorter than
   * 24 characters.
   */
  static String getHardwareDeviceId(AutomaticDevice device) {
    String hardwareDeviceId;
    ResponsesInternal.LinkInfo linkInfo =
        LinkInfoManager.getInstance().findLinkInfoForDevice(device);
    if ( linkInfo == null || linkInfo.hardwareDeviceId == null) {
      hardwareDeviceId = device.deviceId();
      if ( hardwareDeviceId == null || hardwareDeviceId.length() < 24) {
        ALog.logInfo("ERROR: This adapter's deviceId() appears to be invalid, but we are using it anyway: " + hardwareDeviceId);
      }
      
    } else {
      hardwareDeviceId = linkInfo.hardwareDeviceId;
    }
    return hardwareDeviceId;
  }
}
