/*
 * Infers whether the device is moving or staying put by comparing successive Wi-Fi scans, and
 * reports each verdict as a moving, still or unsure event. setWifiManaged and scheduleInitialScan
 * may switch Wi-Fi on and start a scan after a timer delay. startScan takes a scan-only Wi-Fi lock
 * and registers WifiBroadcastReceiver before it asks for a scan. The receiver builds a BSSID map
 * from the results, compares it with the previous scan's map, and sets proximity. The scanning
 * flag, lock, baseline map and retry counters are shared by the public calls, the timer thread and
 * the receiver, and stopScan undoes what startScan sets up.
 */
package com.peltanor.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.peltanor.AutomaticApplication;
import com.peltanor.data.UserInfo;
import com.peltanor.util.ALog;
import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class WifiProvider extends AbstractProvider {


    /**
     * Delay between turning Wi-Fi on and the first scan: 10 000 ms.
     */
    private final static long scanIntervalMs = TimeUnit.SECONDS.toMillis(10);
    private static WifiProvider instance = null;
    private WifiManager wifiManager;
    private WifiManager.WifiLock wifiLock;
    private long lastScanTime;
    private boolean scanning;
    /**
     * Baseline keyed by BSSID; onReceive replaces it with each differing scan, or clears it after
     * a run of retries.
     */
    private HashMap<String, ScanResult> lastScanResults = new HashMap<String, ScanResult>();
    private int retryCount = 0;
    /**
     * Set while identical scans are being retried; the next differing scan then resets the
     * baseline instead of being compared with it.
     */
    private boolean retrying;
    private boolean automaticWifiEnabled;
    private boolean restoreWifiPending = false;
    /**
     * Wi-Fi state captured by scheduleInitialScan; the receiver writes it back once a differing
     * scan has been stored.
     */
    private boolean wifiWasEnabled = true;
    private String scanSignature = "@0";
    /**
     * 1 means moving, -1 still, 0 unsure; startScan resets it to 0 without posting an event.
     */
    protected float proximity = 0;
    WifiBroadcastReceiver scanReceiver = new WifiBroadcastReceiver();
    Context context;

    public static WifiProvider getInstance() {
        if (instance == null) {
            instance = new WifiProvider(AutomaticApplication.getAppContext());
        }

        return instance;
    }

    public WifiProvider(Context context) {

        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.context = context;
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "WifiHandler");
    }

    /**
     * Any running scan is stopped first, so the new mode starts from a fresh scan. When enabling
     * with Wi-Fi off, Wi-Fi is turned on and a retrying scan follows after scanIntervalMs, but
     * only if UserInfo allows managing the radios; otherwise nothing is scheduled.
     */
    public void setWifiManaged(boolean wifiManaged) {

        if (wifiManaged) {
            stopScan();
            if (!wifiManager.isWifiEnabled()) {
                if (UserInfo.getInstance().letAutomaticManageBluetooth) {
                    enableWifiDelayed(true, scanIntervalMs);
                }
            } else {
                startScan(true);
            }
        } else {
            stopScan();
        }

        automaticWifiEnabled = wifiManaged;
    }

    /**
     * A RuntimeException from setWifiEnabled is logged and the timer is still scheduled; startScan
     * then returns at once if Wi-Fi stayed off. Each call creates its own Timer thread.
     */
    private void enableWifiDelayed(final Boolean shouldScan, long delayMs) {
        try {
            wifiManager.setWifiEnabled(true);
        } catch (RuntimeException re) {
            re.printStackTrace();
            Crashlytics.logException(re);
            ALog.logInfo("Error: Could not enable wifi due to Android bug");
        }

        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override public void run() {
                startScan(shouldScan);
            }
        };
        timer.schedule(task, delayMs);
    }


    /**
     * The field of the same name records the current Wi-Fi state so the receiver can restore it
     * later. The parameter only decides whether the delayed scan retries on identical results.
     */
    public void scheduleInitialScan(boolean wifiWasEnabled) {

        if (UserInfo.getInstance().letAutomaticManageBluetooth) {
            restoreWifiPending  = true;
            this.wifiWasEnabled = wifiManager.isWifiEnabled();
            enableWifiDelayed(wifiWasEnabled, scanIntervalMs);
        } else {
            ALog.logVerbose("WifiProvider", "Not performing initial WiFi scan b/c we have disabled Automatic's Management of Bluetooth and WiFi");
        }
    }

    /**
     * Returns without scanning while Wi-Fi is off, a scan is pending or the lock is held, so a
     * call made during a pending scan is ignored.
     */
    private void startScan(boolean retry) {
        if (!wifiManager.isWifiEnabled()) {
            return;
        }

        if (scanning) {
            return;
        }

        if (wifiLock.isHeld()) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registering before wifiManager.startScan means the receiver is already listening when
        // the results broadcast arrives.
        context.registerReceiver(scanReceiver, filter);
        scanning = true;
        proximity = 0;

        wifiLock.acquire();

        scanReceiver.setRetry(retry);
        wifiManager.startScan();
    }

    public void stopScan() {

        if (wifiLock.isHeld()) {
            wifiLock.release();
        }

        try {
            // unregisterReceiver throws when the receiver is not registered; swallowing that lets
            // stopScan be called when no scan is active.
            context.unregisterReceiver(scanReceiver);
        } catch (Exception ex) {
            // we don't really care if calling this raises an exception.
        }

        scanning = false;
    }

    /**
     * True only when Wi-Fi is on, the supplicant state is COMPLETED, and the current network ID
     * matches a saved configuration. A null or empty configuration list gives false.
     */
    public boolean isConnectedToKnownNetwork() {

        if (!wifiManager.isWifiEnabled()) {
            return false;
        }

        if (wifiManager.getConnectionInfo() == null ||
                wifiManager.getConnectionInfo().getSupplicantState() != SupplicantState.COMPLETED) {
            return false;
        }

        // Instead of using wifiManager.getConnectionInfo SSID we compare network IDs.
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();

        if (configs == null || configs.size() == 0) {
            return false;
        }

        for(WifiConfiguration w: configs) {
            if (w.networkId == wifiManager.getConnectionInfo().getNetworkId()) {
                return true;
            }
        }

        return false;
    }

    class WifiBroadcastReceiver extends BroadcastReceiver {

        private boolean retry;

        /**
         * With retry set, the receiver ends the scan itself and repeats it on identical results.
         * Without it, the lock and registration stay in place until stopScan.
         */
        public void setRetry(boolean retry) {
            this.retry = retry;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (scanning && retry) {
                wifiLock.release();

                try {
                    WifiProvider.this.context.unregisterReceiver(scanReceiver);
                } catch (Exception ex) {
                    // we don't really care if calling this raises an exception.
                }

                scanning = false;
            }

            lastScanTime = System.currentTimeMillis();

            List<ScanResult> results = wifiManager.getScanResults();

            if (results == null) {
                setProximity(0);
            } else {
                // The signature is the current time followed by "/SSID-BSSID" for each result,
                // with the SSID reduced to letters and spaces. For example, SSID "Cafe_5G" with
                // BSSID "aa:bb" adds "/CafeG-aa:bb".
                scanSignature = System.currentTimeMillis() + "";
                HashMap<String, ScanResult> scanMap = new HashMap<String, ScanResult>();

                for (ScanResult r : results) {
                    scanMap.put(r.BSSID, r);

                    String ssidSafe = r.SSID.replaceAll("[^A-Za-z ]", "");
                    scanSignature += "/" + ssidSafe + "-";
                    scanSignature += r.BSSID;
                }

                // With retry on, identical results rescan with retryCount going 1, 2, 3. The
                // fourth identical result resets the count and reports unsure.
                if (isSameScan(scanMap)) {

                    if (retry) {
                        retrying = true;

                        if (retryCount == 3) {
                            retryCount = 0;
                            setProximity(0);
                        } else {
                            retryCount++;
                            startScan(retry);
                        }
                    }
                } else {
                    retryCount = 0;

                    // A differing scan right after retries is not compared: the baseline is
                    // cleared, unsure is posted, and the Wi-Fi restore waits. The next scan then
                    // meets an empty baseline, which yields neither moving nor still.
                    if (retrying) {
                        // after identical retry scans, start over from an empty baseline
                        lastScanResults.clear();
                        setProximity(0);
                        retrying = false;

                        return;
                    } else {
                        retrying = false;
                    }

                    boolean intersect = false;

                    for (String bssid : scanMap.keySet()) {
                        if (lastScanResults.containsKey(bssid)) {
                            intersect = true;
                            break;
                        }
                    }

                    // Any shared BSSID counts as still. With none shared, moving is reported only
                    // when both scans saw more than one network; for example, 1 new against 3 old
                    // posts nothing, and proximity keeps its value.
                    if (intersect) {
                        // networks in common with the previous scan
                        setProximity(-1);
                    } else {
                        if (scanMap.size() > 1 && lastScanResults.size() > 1) {
                            // no networks in common with the previous scan
                            setProximity(1);
                        }
                    }

                    lastScanResults = scanMap;

                    // Wi-Fi is set back to the state captured by scheduleInitialScan only after a
                    // scan has been stored as the baseline.
                    if (restoreWifiPending) {
                        try {
                            wifiManager.setWifiEnabled(wifiWasEnabled);
                        } catch (RuntimeException re) {
                            re.printStackTrace();
                            Crashlytics.logException(re);
                            ALog.logInfo("Error: Could not enable wifi due to Android bug");
                        }
                        restoreWifiPending = false;
                    }
                }
            }
        }
    };

    /**
     * "Same" means the same non-empty set of BSSIDs, matched by lookup so order is irrelevant. A
     * BSSID whose SSID is unchanged must also keep its signal level; one whose SSID changed is not
     * checked on level.
     */
    private boolean isSameScan(HashMap<String, ScanResult> scanMap) {
        if (scanMap.size() == 0 || scanMap.size() != lastScanResults.size()) {
            return false;
        }

        // networks can be in different order so sort cannot be relied on

        for (ScanResult current : scanMap.values()) {
            ScanResult last = lastScanResults.get(current.BSSID);

            if (last == null) {
                return false;
            }

            if (last.SSID.equals(current.SSID)) {
                if (last.level != current.level) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Stores the value and posts one event for it: 1 gives moving, -1 still, and anything else,
     * including 0, unsure.
     */
    synchronized void setProximity(float p) {
        this.proximity = p;

        if (this.proximity == 1) {
            postEvent(new ProviderEvents.WifiMovingEvent(p));
        } else if (this.proximity == -1) {
            postEvent(new ProviderEvents.WifiStillEvent(p));
        } else {
            postEvent(new ProviderEvents.WifiUnsureEvent(p));
        }
    }
}
