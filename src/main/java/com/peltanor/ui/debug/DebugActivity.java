/*
 * Runs a developer screen that shows the shared logEvents list in a filterable ListView and offers
 * a long options menu of test actions. onCreate injects the views, builds the adapter and the
 * SearchView that filters the list, and registers the subscribers on the shared event bus, which
 * onDestroy undoes. onCreateOptionsMenu gives each item an integer id that onOptionsItemSelected
 * switches on, so an added item needs a matching case to do anything. Most actions call singleton
 * managers, the current hardware device or the API client, many through small dialogs built in
 * code. Static fields hold the list, adapter and progress bar so static helpers can reach them
 * without an instance.
 */
package com.peltanor.ui.debug;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.peltanor.AutomaticApplication;
import com.peltanor.R;
import com.peltanor.data.AutomaticLocation;
import com.peltanor.data.GlobalPrefsManager;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.TroubleCodesDao;
import com.peltanor.data.UserInfo;
import com.peltanor.data.Vehicle;
import com.peltanor.data.logging.Logs;
import com.peltanor.data.managers.InsuranceManager;
import com.peltanor.data.managers.LogManager;
import com.peltanor.data.managers.MalfunctionManager;
import com.peltanor.data.managers.NotificationManager;
import com.peltanor.data.managers.TripManager;
import com.peltanor.data.managers.cron.CronManager;
import com.peltanor.data.managers.cron.CronTasks;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.hardware.AbstractAutomaticDevice;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.DeviceFeatures;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.hardware.protocol.firmwareupdate.FirmwareUpdateManager;
import com.peltanor.mock.MockLocations;
import com.peltanor.net.ApiFieldsInternal;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.provider.PlayServicesProvider;
import com.peltanor.provider.ProviderEvents;
import com.peltanor.provider.bluetooth.BluetoothProvider;
import com.peltanor.states.AndroidStateMachine;
import com.peltanor.ui.activity.AutomaticActionBarActivity;
import com.peltanor.ui.insurance.DiscountActivity;
import com.peltanor.ui.insurance.ProgramCompleteActivity;
import com.peltanor.ui.setup.SetupActivity;
import com.peltanor.util.ALog;
import com.peltanor.util.LocationUtils;
import com.peltanor.util.Log;
import com.peltanor.util.SilentFuture;
import com.peltanor.util.SilentFutureListener;
import com.peltanor.util.Utils;
import com.peltanor.util.debug.EventLogAdapter;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as the search box's text listener: each change in the action-bar SearchView arrives in
 * onQueryTextChange and filters the log list.
 */
public class DebugActivity extends AutomaticActionBarActivity implements SearchView.OnQueryTextListener {

    private static boolean debugEnabled = false;
    public static boolean enabled = false;
    private static int logLevel = 0;
    private static String lastMessage = null;

    public static boolean verbose = false;
    /**
     * Both flags are set to true together by the Corrupt OAuth Token menu item; nothing in this
     * class sets them back to false, so they stay true for the rest of the process.
     */
    public static boolean corruptToken = false;
    public static boolean tokenCorrupted = false;

    /**
     * Static, so the entries outlive any one activity instance; each new instance's adapter wraps
     * this same list, and the Clear item empties it for all of them.
     */
    public static List<LogEventEntry> logEvents = new ArrayList<>();
    /**
     * Null until the first onCreate; logEvent checks it before touching the list, and Clear relies
     * on it being set because the menu only exists after onCreate.
     */
    public static EventLogAdapter logAdapter;

    /**
     * Static so the static setFirmwareProgress can reach it; each onCreate replaces it with the
     * new instance's bar.
     */
    public static ProgressBar progressBar;
    final CharSequence[] eventNames = {
            "DeviceDisconnected",
            "DeviceIgnitionOn",
            "DeviceIgnitionOff"
    };

    /**
     * Filled by ButterKnife.inject in onCreate and null before that, so setStatusText and the
     * drive-state subscriber need onCreate to have run.
     */
    @InjectView(R.id.txt_status)
    TextView driveStateView;

    /**
     * Filled by the same injection; its tag carries the paused flag that isPaused reads.
     */
    @InjectView(R.id.lv_events)
    ListView logListView;
    private SearchView searchView;
    /**
     * Mirrored into logListView's tag; isPaused reads the tag, not this field, so pauseLog and
     * resumeLog change both together.
     */
    private Boolean paused = false;
    /**
     * Pending choice from the chunk-size dialog: starts at Logs.maxLogBytes when the activity is
     * built, changes on each spinner pick, and reaches Logs.maxLogBytes only on Confirm.
     */
    private Integer chunkSize = Logs.maxLogBytes;

    // Logging into the debug screen is switched off; these calls do nothing.
    public static void logMessage(String msg) {
    }

    /**
     * Ignores both arguments, like logMessage above it.
     */
    public static void logTagged(String tag, String msg) {
    }

    /**
     * Scales a fraction by 100 and rounds, e.g. 0.426 becomes Math.round(42.6) = 43; before any
     * onCreate the bar is null and the call does nothing.
     */
    public static void setFirmwareProgress(float v) {
        if (progressBar != null) {
            progressBar.setProgress(Math.round(100.0f * v));
        }
    }

    /**
     * Needs driveStateView, which exists only after onCreate's injection.
     */
    public void setStatusText(String text) {
        driveStateView.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        // Looked up directly rather than injected, and stored in the static field for
        // setFirmwareProgress.
        progressBar = ((ProgressBar) findViewById(R.id.progress_bar));
        // Must run before the lines below, which use logListView; until this call it is null.
        ButterKnife.inject(this);
        // Each new instance builds its own adapter over the static logEvents list and replaces the
        // static adapter.
        logAdapter = new EventLogAdapter(this, logEvents);
        // Lets the list pass filter text to the adapter's filter, which onQueryTextChange drives.
        logListView.setTextFilterEnabled(true);
        logListView.setAdapter(logAdapter);
        // Seeds the tag with false, so the first tap of the Pause item takes the resumeLog branch.
        logListView.setTag(paused);

        // Built here because onCreateOptionsMenu, which runs after onCreate, installs it as the
        // Search item's action view; the action bar's themed context makes it match the bar.
        searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setIconifiedByDefault(true);
        searchView.setSubmitButtonEnabled(false);
        searchView.setQueryHint("Search");
        searchView.setOnQueryTextListener(this);

        // Registers driveStateChanged and logEvent with the shared bus; onDestroy unregisters
        // them.
        EventBus.getSharedBus().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The debug screen closes itself as soon as it comes to the foreground.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the bus keeps delivering events to a destroyed activity and its views.
        EventBus.getSharedBus().unregister(this);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // An empty query removes the filter so every entry shows again; any other text filters
        // through the adapter.
        if (TextUtils.isEmpty(newText)) {
            logListView.clearTextFilter();
        } else {
            logListView.setFilterText(newText);
        }

        // Returning true marks the change as handled.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens on each keystroke.
        return false;
    }

    /**
     * Each item's second argument is the id onOptionsItemSelected switches on, while the third is
     * only display order, so the two differ, e.g. Try Upload has id 22 but order 5. The submenu
     * parents 7 and 11 have no case and only open their submenus.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The Search item shows searchView in the bar, so searchView must already exist when the
        // menu is built.
        menu.add(0, 1, 0, colorText("Search"))
                .setIcon(android.R.drawable.ic_menu_search)
                .setActionView(searchView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Id 0 is the pause toggle; pauseLog and resumeLog swap this icon and title.
        menu.add(0, 0, 1, colorText("Pause"))
                .setIcon(android.R.drawable.ic_media_pause) // wired to be a toggleable button
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(0, 2, 2, colorText("Clear"))
                .setIcon(android.R.drawable.ic_menu_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(0, 3, 3, colorText("Email"))
                .setIcon(android.R.drawable.ic_menu_share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.add(0, 4, 4, colorText("Force Connect"))
                .setIcon(R.drawable.connected)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.add(0, 22, 5, colorText("Try Upload"))
                .setIcon(android.R.drawable.ic_menu_upload)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.add(0, 50, 6, colorText("Try Upload (Deferred)"))
                .setIcon(android.R.drawable.ic_menu_upload)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.add(0, 5, 7, colorText("Force Upload"))
                .setIcon(android.R.drawable.ic_menu_upload)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.add(0, 6, 8, colorText("View Log Files"))
                .setIcon(R.drawable.document)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Rating options sub-menu
        {
            // Submenu ids 8 and 9 reset the rating counts and open the threshold dialog.
            SubMenu subMenu = menu.addSubMenu(0, 7, 9, colorText("Rating..."));
            subMenu.add(0, 8, 0, colorText("Reset counts"));
            subMenu.add(0, 9, 1, colorText("Set thresh"));
        }

        // Check for update options sub-menu
        {
            // Set Version (13) is listed before Check (12) because order, not id, sets the
            // position.
            SubMenu subMenu = menu.addSubMenu(0, 11, 10, colorText("Update..."));
            subMenu.add(0, 13, 1, colorText("Set Version"));
            subMenu.add(0, 12, 2, colorText("Check"));
        }

        menu.add(0, 14, 11, colorText("Fake a Crash Detection"));

        menu.add(0, 10, 12, colorText("Show globalPrefs"));

        menu.add(0, 17, 13, colorText("Read VIN"));
        menu.add(0, 18, 14, colorText("Set VIN"));
        menu.add(0, 16, 15, colorText("Post SIM Missing Notif."));
        menu.add(0, 19, 16, colorText("Mock location"));
        menu.add(0, 20, 17, colorText("Sync prefs"));
        menu.add(0, 21, 18, colorText("Test Missed Call"));
        menu.add(0, 24, 19, colorText("Run Battery Cron"));
        menu.add(0, 25, 20, colorText("Pause State Machine"));
        menu.add(0, 26, 21, colorText("Resume State Machine"));
        menu.add(0, 27, 22, colorText("Mock Fuel Level"));
        menu.add(0, 28, 23, colorText("Set Chunk Size"));
        menu.add(0, 29, 24, colorText("Check FDs (needs root)"));
        menu.add(0, 30, 25, colorText("View LinkInfo"));
        menu.add(0, 31, 26, colorText("GCM Try"));
        menu.add(0, 32, 27, colorText("Complete Ins. Prog."));
        menu.add(0, 33, 28, colorText("Insurance Graph Test"));
        menu.add(0, 35, 29, colorText("GPS Check"));
        menu.add(0, 36, 30, colorText("Clear Orphan Links"));
        menu.add(0, 37, 31, colorText("Post Setup Notification"));
        menu.add(0, 40, 32, colorText("Corrupt OAuth Token"));
        menu.add(0, 38, 33, colorText("Send command to config port"));
        menu.add(0, 39, 34, colorText("Mock Insurance Program"));
        menu.add(0, 41, 35, colorText("Start BT Server thread"));
        menu.add(0, 42, 36, colorText("Send Service Ping"));
        menu.add(0, 43, 37, colorText("Disable Vin auto read"));
        menu.add(0, 44, 38, colorText("Send symbols in Debug Logs"));
        menu.add(0, 45, 39, colorText("Get firmware for latest device"));
        menu.add(0, 46, 40, colorText("Simulate MIL Edge Cases"));
        menu.add(0, 47, 41, colorText("Clear Local DTC Cache"));
        menu.add(0, 48, 42, colorText("Clear lastConnectedDevice"));
        menu.add(0, 49, 43, colorText("Get GPS Point"));
        menu.add(0, 51, 44, colorText("Read vehicle capabilities"));

        // Returns whatever the base activity returns, which decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Spans the whole title, index 0 to its length, in black so menu text is black whatever the
     * theme.
     */
    private CharSequence colorText(String title) {
        SpannableString s = new SpannableString(title);
        s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Ids come from onCreateOptionsMenu; every path, including an unmatched id, returns true,
        // so no selection falls through to the base class.
        switch (item.getItemId()) {
            case 0:
                // When the tag is true, pauseLog turns auto-scroll back on and stores false; when
                // false, resumeLog stops it and stores true, so each tap flips the state.
                if (isPaused()) {
                    pauseLog(item);
                } else {
                    resumeLog(item);
                }
                break;
            case 2:
                // Clears the static list itself, so the entries are gone for later instances too;
                // the adapter must be notified or the list keeps showing stale rows.
                logEvents.clear();
                logAdapter.notifyDataSetChanged();
                break;
            case 3:
                Log.sendHistoryByEmail(this, "Something went wrong");
                break;
            case 4:
                // Reverse connect is switched off while the force-connect event goes out, then
                // switched back on 20 s (20000 ms) later.
                BluetoothProvider.getInstance().disableReverseConnect();
                EventBus.getSharedBus().post(new ProviderEvents.BluetoothForceConnectionEvent());
                // The Handler binds to the looper of the thread running this menu callback; the
                // re-enable runs even if the activity has finished by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothProvider.getInstance().enableReverseConnect();
                    }
                }, TimeUnit.SECONDS.toMillis(20));
                break;
            case 5:
                // Item 5 uploads at once, while item 22 calls startUpload(true) and item 50
                // schedules an upload 10 s out.
                TripManager.getInstance().forceUploadNow();
                break;
            case 6:
                startActivity(new Intent(this, DebugLogsActivity.class));
                break;
            case 8:
                UserInfo.getInstance().resetRatingState();
                break;
            case 9:
                showRatingDialog();
                break;
            case 10:
                // Shows the prefs manager's toString in a long toast.
                Toast.makeText(this, GlobalPrefsManager.getInstance().toString(), Toast.LENGTH_LONG).show();
                break;
            case 12:
                // Item 12 runs the version check in the background; item 13 opens the dialog that
                // sets both version numbers by hand.
                UserInfo.getInstance().checkVersionInBackground();
                break;
            case 13:
                showVersionDialog();
                break;
            case 14:
                showFakeCrashDialog();
                break;
            case 16:
                NotificationManager.showSimChangeNotification();
                break;
            case 17:
                showReadVinDialog();
                break;
            case 18:
                showSetVinDialog();
                break;
            case 19:
                PlayServicesProvider.getInstance().startMockTrip(MockLocations.aroundTheBlockRoute);
                break;
            case 20:
                UserInfo.getInstance().syncWithServer();
                break;
            case 21:
                NotificationManager.showMissedCallNotification(1);
                break;
            case 22:
                TripManager.getInstance().startUpload(true);
                break;
            case 25:
                AutomaticApplication.pauseStateMachine();
                break;
            case 26:
                AutomaticApplication.resumeStateMachine();
                break;
            case 27:
                // Captured by the Set listener; the text is read only when Set is tapped.
                EditText drivertInput = new EditText(this);
                new AlertDialog.Builder(this)
                        .setTitle("Input fuel tank capacity(0 ~ 100)")
                        .setView(drivertInput)
                        .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // Expects whole-number text: 75 gives 75 / 100f = 0.75f;
                                // Integer.parseInt throws NumberFormatException on empty or
                                // non-numeric text.
                                Vehicle.defaultFuelLevel = Integer.parseInt(drivertInput.getText().toString()) / 100f;
                            }
                        })
                        .setNegativeButton("Clear", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // Clear sets the field to null rather than to a number.
                                Vehicle.defaultFuelLevel = null;
                            }
                        })
                        .show();
                break;
            case 28:
                showChunkSizeDialog();
                break;
            case 29:
                // Only reports when su is missing from the system bin paths; when it is found,
                // nothing further happens here.
                if (!Utils.isInSystemBinPaths("su")) {
                    Toast.makeText(this, "Couldn't find SU.  Device may not be rooted.", Toast.LENGTH_LONG).show();
                }
                break;
            case 30:
                LinkInfoManager.getInstance().logStoredLinkInfos();
                break;
            case 31:
                // Schedules the GCM token check through the cron manager rather than running it
                // inline.
                CronManager.schedule(CronTasks.checkGcmTokenTask);
                break;
            case 32:
                // Posts the insurance notification first, then opens the program-complete screen.
                NotificationManager.showInsuranceNotification();
                startActivity(new Intent(this, ProgramCompleteActivity.class));
                break;
            case 33:
                startActivity(new Intent(this, DiscountActivity.class));
                break;
            case 35:
                // Posts the bad-location notification only when GPS is off.
                if (!LocationUtils.isGpsEnabled()) {
                    NotificationManager.showBadLocationNotification();
                }
                break;
            case 36:
                clearOrphanLinks();
                break;
            case 37:
                NotificationManager.showSetupRerunNotification();
                break;
            case 40:
                // Both flags are set before stressDeviceInfoRequests fires its ten requests.
                corruptToken = true;
                tokenCorrupted = true;
                stressDeviceInfoRequests();
                break;
            case 38:
                showConfigCommandDialog();
                break;
            case 41:
                BluetoothProvider.getInstance().startListening();
                break;
            case 42:
                // An implicit broadcast with only the action set, so any receiver registered for
                // that action gets it.
                Intent serviceIntent = new Intent();
                serviceIntent.setAction("com.peltanor.ACTION_PING");
                ALog.logInfo("Sending Service Message broadcast: ACTION_PING");
                sendBroadcast(serviceIntent);
                break;
            case 39:
                showInsuranceDialog();
                break;
            case 43:
                showVinAutoReadDialog();
                break;
            case 44:
                // Logs a fixed string of brackets, punctuation, quotes and backslashes through
                // LogManager.
                LogManager.getInstance().logMessage("{;'/';.,}{][-.}%!@#$%^&*(\\/\\/\"';'");
                break;
            case 45:
                // Uses the first element of getDeviceIds() in its iteration order, so at least one
                // stored id is needed; the result is only logged and the returned device is not
                // read.
                AutomaticClientInternal.client().getDeviceInfo(
                        (String) LinkInfoManager.getDeviceIds().toArray()[0], new Callback<ResponsesInternal.DeviceList.AutomaticDevice>() {
                            @Override
                            public void success(ResponsesInternal.DeviceList.AutomaticDevice automaticDevice, Response response) {
                                handleDevice(automaticDevice, response);
                            }

                            void handleDevice(ResponsesInternal.DeviceList.AutomaticDevice automaticDevice, Response response) {
                                ALog.logInfo("Success: Got latest firmware");
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                ALog.logInfo("Failed to get latest firmware");
                            }
                        });
                break;
            case 46:
                showMilDialog();
                break;
            case 47:
                MalfunctionManager.getInstance().clearAllTroubleCodes();
                break;
            case 48:
                LinkInfoManager.getInstance().clearLastConnectedLinkInfo();
                break;
            case 49:
                // currentDeviceRef().get() is null when no device is current; the read needs a
                // device that also reports the GPS feature, otherwise nothing happens.
                AutomaticDevice device = (AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();
                if (device != null && device.deviceFeatures().contains(DeviceFeatures.GPS)) {
                    device.readLastRealtimeGpsPoint().addListener(new SilentFutureListener() {
                        @Override
                        public void completed(Future future) {
                            // The listener gets a raw Future and casts it back to the map-valued
                            // SilentFuture the read returned.
                            onPointReceived((SilentFuture<Map<String, Object>>) future);
                        }

                        void onPointReceived(SilentFuture<Map<String, Object>> future) {
                            // A null future, a null map or an empty map is skipped, and so is a
                            // map that getByMap cannot turn into a location.
                            if (future != null && future.get() != null && !future.get().isEmpty()) {
                                AutomaticLocation lastRealtimeGpsPoint = AutomaticLocation.getByMap(future.get());
                                if (lastRealtimeGpsPoint != null) {
                                    ALog.logInfo(lastRealtimeGpsPoint.toString());
                                    // The point is both written to ALog and recorded through
                                    // LogManager.logLocation.
                                    LogManager.getInstance().logLocation(lastRealtimeGpsPoint);
                                }
                            }
                        }
                    });
                }
                break;
            case 50:
                // Schedules an upload 10 s (10000 ms) from now.
                TripManager.getInstance().scheduleUpload(TimeUnit.SECONDS.toMillis(10));
                break;
            case 51:
                AutomaticDevice autoDevice = ((AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get());
                // Without a current device only an error toast shows.
                if (autoDevice != null) {
                    autoDevice.readVehicleCapabilities();
                } else {
                    Toast.makeText(this, "Error: Not connected", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Builds a dialog of two buttons, each posting a DtcInfoUpdatedEvent 10 s after the tap: the
     * first with an empty code list and the MIL flag on, the second with one code and the flag
     * off. The buttons do not close the dialog, so repeated taps queue one event each; Done only
     * dismisses.
     */
    private void showMilDialog() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        LinearLayout continerLayout = new LinearLayout(this);
        continerLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        continerLayout.setOrientation(LinearLayout.VERTICAL);

        Button devMilOnBtn = new Button(this);
        devMilOnBtn.setText("MIL on, no codes");
        devMilOnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The Handler uses the UI thread's looper, since the click arrives there, so the
                // event is posted from the main thread after 10000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final Boolean milOn = true;
                        final List<TroubleCodesDao.TroubleCodeData> dtcList = new ArrayList<>();
                        Events.DtcInfoUpdatedEvent dtcInfoUpdatedEvent = new Events.DtcInfoUpdatedEvent(dtcList, milOn);
                        // The VIN is read when the runnable fires, not at the tap, so a current
                        // vehicle must exist 10 s later.
                        dtcInfoUpdatedEvent.setVin(UserInfo.getInstance().getCurrentVehicle().vin);
                        EventBus.getSharedBus().post(dtcInfoUpdatedEvent);
                    }
                }, TimeUnit.SECONDS.toMillis(10));

                Toast.makeText(DebugActivity.this, "10 second countdown...", Toast.LENGTH_LONG).show();
            }
        });
        continerLayout.addView(devMilOnBtn);

        Button prodMilOnBtn = new Button(this);
        prodMilOnBtn.setText("MIL off, with codes");
        prodMilOnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final Boolean milOn = false;
                        final List<TroubleCodesDao.TroubleCodeData> dtcList = new ArrayList<>();
                        // One code stamped one hour before now, currentTimeMillis() minus
                        // 3,600,000 ms, with 0L as the third argument.
                        dtcList.add(new TroubleCodesDao.TroubleCodeData("some code", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1), 0L));
                        Events.DtcInfoUpdatedEvent dtcInfoUpdatedEvent = new Events.DtcInfoUpdatedEvent(dtcList, milOn);
                        dtcInfoUpdatedEvent.setVin(UserInfo.getInstance().getCurrentVehicle().vin);
                        EventBus.getSharedBus().post(dtcInfoUpdatedEvent);

                    }
                }, TimeUnit.SECONDS.toMillis(10));

                Toast.makeText(DebugActivity.this, "10 second countdown...", Toast.LENGTH_LONG).show();
            }
        });
        continerLayout.addView(prodMilOnBtn);

        scrollView.addView(continerLayout);

        new AlertDialog.Builder(this)
                .setTitle("Select One")
                .setView(scrollView)
                .setCancelable(true)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Fires ten getDeviceInfo calls, i from 0 to 9, each with a fresh random UUID as the id; they
     * run without waiting, success only logs and failure is ignored.
     */
    private void stressDeviceInfoRequests() {
        for (int i = 0; i < 10; i += 1) {
            AutomaticClientInternal.client().getDeviceInfo(UUID.randomUUID().toString(), new Callback<ResponsesInternal.DeviceList.AutomaticDevice>() {
                @Override
                public void success(ResponsesInternal.DeviceList.AutomaticDevice automaticDevice, Response response) {
                    handleDevice(automaticDevice, response);
                }

                void handleDevice(ResponsesInternal.DeviceList.AutomaticDevice automaticDevice, Response response) {
                    ALog.logInfo("Success!");
                }

                @Override
                public void failure(RetrofitError retrofitError) {

                }
            });
        }
    }

    /**
     * Four buttons set InsuranceManager's static demo fields and then applyInsuranceConfig:
     * onboarding waits 8 s with day 0 of 100 and opens setup, halfway applies day 50 of 100 at
     * once, complete waits 8 s with day 100 of 100 and ended set, and the last turns the mock off.
     */
    private void showInsuranceDialog() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        LinearLayout continerLayout = new LinearLayout(this);
        continerLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        continerLayout.setOrientation(LinearLayout.VERTICAL);

        Button devOnboardingBtn = new Button(this);
        devOnboardingBtn.setText("Simulate Onboarding");
        devOnboardingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Starts the mock program today (0 days ago), 100 days long and not yet
                        // ended.
                        InsuranceManager.demoMode = true;
                        InsuranceManager.programEnded = false;
                        InsuranceManager.startDaysAgo = 0;
                        InsuranceManager.programLengthDays = 100;
                        applyInsuranceConfig();
                        Intent onboardingIntent = new Intent(DebugActivity.this, SetupActivity.class);
                        // The extra marks this setup launch as a mock insurance setup.
                        onboardingIntent.putExtra("com.peltanor.insurance.MOCK_INSURANCE_SETUP", true);
                        startActivity(onboardingIntent);
                    }
                }, TimeUnit.SECONDS.toMillis(8));

                Toast.makeText(DebugActivity.this, "8 second countdown...", Toast.LENGTH_LONG).show();
            }
        });
        continerLayout.addView(devOnboardingBtn);

        Button devHalfwayBtn = new Button(this);
        devHalfwayBtn.setText("Simulate Halfway point");
        devHalfwayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Runs at once with no delay: 50 of 100 days puts the mock program at its
                // midpoint.
                InsuranceManager.demoMode = true;
                InsuranceManager.programEnded = false;
                InsuranceManager.startDaysAgo = 50;
                InsuranceManager.programLengthDays = 100;
                applyInsuranceConfig();

                Toast.makeText(DebugActivity.this, "Done!", Toast.LENGTH_LONG).show();
            }
        });
        continerLayout.addView(devHalfwayBtn);

        Button devCompleteBtn = new Button(this);
        devCompleteBtn.setText("Simulate Program Complete");
        devCompleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InsuranceManager.demoMode = true;
                        InsuranceManager.programEnded = true;
                        InsuranceManager.startDaysAgo = 100;
                        InsuranceManager.programLengthDays = 100;
                        applyInsuranceConfig();
                        // demoMode goes back to false right after applying, unlike the onboarding
                        // and halfway buttons, which leave it true.
                        InsuranceManager.demoMode = false;
                    }
                }, TimeUnit.SECONDS.toMillis(8));

                Toast.makeText(DebugActivity.this, "8 second countdown...", Toast.LENGTH_LONG).show();
            }
        });
        continerLayout.addView(devCompleteBtn);

        Button devIgnoreBtn = new Button(this);
        devIgnoreBtn.setText("Disable Mock Mode");
        devIgnoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // programEnded is cleared here because disableInsuranceMock does not touch it.
                InsuranceManager.programEnded = false;
                disableInsuranceMock();
            }
        });
        continerLayout.addView(devIgnoreBtn);

        scrollView.addView(continerLayout);

        new AlertDialog.Builder(this)
                .setTitle("Select One")
                .setView(scrollView)
                .setCancelable(true)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The demo and customer flags and the program info and status are cleared before InfoChanged
     * is posted, and the state is saved and pushed to the server only after the customer flag is
     * false.
     */
    private void disableInsuranceMock() {
        InsuranceManager.demoMode = false;
        UserInfo.getInstance().insuranceProgramCustomer = false;
        InsuranceManager.getInstance().setProgramInfo(null);
        InsuranceManager.getInstance().setProgramStatus(null);
        EventBus.getSharedBus().post(new Events.Insurance.InfoChanged());
        Toast.makeText(this, "Done!", Toast.LENGTH_LONG).show();
        UserInfo.getInstance().saveToPreferences();
        UserInfo.getInstance().pushToServer();
    }

    /**
     * Feeds UserInfo a Configurations whose features list holds one default-constructed insurance
     * entry, then clears the program status after the configurations are applied.
     */
    private void applyInsuranceConfig() {
        ResponsesInternal.Configurations configs = new ResponsesInternal.Configurations();
        configs.features = new ResponsesInternal.Configurations.Features();
        configs.features.insurance = new ResponsesInternal.Configurations.Insurance[] { new ResponsesInternal.Configurations.Insurance() };
        UserInfo.getInstance().applyConfigurations(configs);
        InsuranceManager.getInstance().setProgramStatus(null);
    }

    /**
     * Offers seven labelled sizes, e.g. 64k is 65536 bytes, 500k is 1024 * 512 = 524288 and 1mb is
     * 1048576. Picks only change chunkSize; Confirm copies it to Logs.maxLogBytes and Cancel puts
     * chunkSize back.
     */
    private void showChunkSizeDialog() {
        Spinner spinner = new Spinner(this);
        final Map<String, Integer> chunkSizes = new HashMap<>();
        chunkSizes.put("8k", 1024 * 8);
        chunkSizes.put("16k", 1024 * 16);
        chunkSizes.put("32k ", 1024 * 32);
        chunkSizes.put("64k", 1024 * 64);
        chunkSizes.put("500k", 1024 * 512);
        chunkSizes.put("1mb", 1024 * 1024);
        chunkSizes.put("2mb", 1024 * 1024 * 2);

        // HashMap order is unspecified, so the spinner order can differ from the put order; keys
        // fixes one order and spinner positions index into it.
        final List<String> keys = new ArrayList<>();
        for (String key : chunkSizes.keySet()) {
            keys.add(key);
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, keys);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);

        // A Spinner also reports its first selection once laid out, so chunkSize may take position
        // 0's size before any pick; Cancel undoes that.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                chunkSize = chunkSizes.get(keys.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        // The prompt becomes the label whose size equals the current Logs.maxLogBytes; with no
        // match the prompt is left unset.
        for (Map.Entry<String, Integer> kv : chunkSizes.entrySet()) {
            if (kv.getValue() == Logs.maxLogBytes) {
                spinner.setPrompt(kv.getKey());
            }
        }

        new AlertDialog.Builder(this)
                .setTitle("Select a chunk size")
                .setView(spinner)
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Only Confirm writes the global; until then the choice lives in
                        // chunkSize.
                        Logs.maxLogBytes = chunkSize;
                        ALog.logInfo("Set chunk size to " + chunkSize);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Reset so the pending value matches the size actually in use again.
                        chunkSize = Logs.maxLogBytes;
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shows the state event's data after a "Drive State: " prefix.
     */
    @Subscribe
    public void driveStateChanged(AndroidStateMachine.StateChangedEvent stateChangedEvent) {
        driveStateView.setText("Drive State: " + stateChangedEvent.data());
    }

    /**
     * Subscribes to Object, so the shared bus delivers every posted event here. Firmware-update
     * events set the status text and progress directly; any other event only schedules
     * deferNotifyDataSetChanged on the main looper, which works whichever thread posted. Nothing
     * happens before an adapter exists.
     */
    @Subscribe
    public void logEvent(final Object message) {
        if (logAdapter != null) {
            if (message instanceof FirmwareUpdateManager.FirmwareUpdateEvent) {
                FirmwareUpdateManager.FirmwareUpdate firmwareState = ((FirmwareUpdateManager.FirmwareUpdateEvent) message).data();
                setStatusText("FW up: " + firmwareState.getRawVersion());
                setFirmwareProgress(firmwareState.getProgress());
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        logListView.deferNotifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Needs a current device, else a toast and return. Ask Car calls readVIN(false) and Link Cache
     * calls readVIN(true), both on the device captured when the dialog opened.
     */
    private void showReadVinDialog() {
        AutomaticDevice device = (AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();
        if (device == null) {
            Toast.makeText(this, "Not connected!", Toast.LENGTH_LONG).show();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle("Read VIN")
                .setPositiveButton("Ask Car", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        device.readVIN(false);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Link Cache", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        device.readVIN(true);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The typed text goes to setDeviceVin as is, empty included; the device must be an
     * AbstractAutomaticDevice for the cast.
     */
    private void showSetVinDialog() {
        final EditText edit = new EditText(this);
        edit.setHint("Enter a VIN");
        final AutomaticDevice device = (AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();
        if (device == null) {
            Toast.makeText(this, "Not connected!", Toast.LENGTH_LONG).show();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle("Set Link VIN")
                .setView(edit)
                .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String vinString = edit.getText().toString();
                        ((AbstractAutomaticDevice)device).setDeviceVin(vinString);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Both fields must parse as floats when Try is tapped; happiness goes to setExperienceOverall
     * before the threshold goes to setRateThresh. The hints suggest 0 to 1, but nothing here
     * checks the range.
     */
    private void showRatingDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText thresh = new EditText(this);
        thresh.setHint("Global Thresh (0-1)");
        final EditText happiness = new EditText(this);
        happiness.setHint("My Happiness (0-1)");

        layout.addView(thresh);
        layout.addView(happiness);

        new AlertDialog.Builder(this)
                .setTitle("Set Rating Params")
                .setView(layout)
                .setPositiveButton("Try", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String threshStr = thresh.getText().toString();
                        String myHappiness = happiness.getText().toString();
                        UserInfo.getInstance().setExperienceOverall(Float.parseFloat(myHappiness));
                        GlobalPrefsManager.getInstance().setRateThresh(Float.parseFloat(threshStr));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * Stores the typed latest version code for the current build channel, then calls
     * notifyIfNewerVersion with the typed own code, e.g. latest 240 and mine 232. Both fields must
     * parse as integers.
     */
    private void showVersionDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText latest = new EditText(this);
        latest.setHint("Latest Version");
        final EditText mine = new EditText(this);
        mine.setHint("My Version (ex: 232)");

        layout.addView(latest);
        layout.addView(mine);

        new AlertDialog.Builder(this)
                .setTitle("Set Version Params")
                .setView(layout)
                .setPositiveButton("Try", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String latestAppCode = latest.getText().toString();
                        String myVersionCode = mine.getText().toString();
                        GlobalPrefsManager.getInstance().setLatestAppVersion(Utils.getBuildChannel(), Integer.valueOf(latestAppCode));
                        UserInfo.getInstance().notifyIfNewerVersion(Integer.valueOf(myVersionCode));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Refused outright on the production environment. Otherwise the crash event is posted only if
     * the typed text equals yes ignoring case, so YES works and y does not.
     */
    private void showFakeCrashDialog() {
        if (AutomaticClientInternal.client().getEnvironment().equals(ApiFieldsInternal.Env.PRODUCTION)) {
            Toast.makeText(this, "Not doing this because we're on Production", Toast.LENGTH_LONG).show();
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText confirmInput = new EditText(this);
        confirmInput.setHint("Type yes to confirm");
        layout.addView(confirmInput);
        Utils.showSoftKeyboard(confirmInput);

        new AlertDialog.Builder(this)
                .setTitle("ARE YOU SURE?")
                .setView(layout)
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (confirmInput.getText().toString().equalsIgnoreCase("yes")) {

                            Toast.makeText(DebugActivity.this, "Simulating crash in 5 seconds...", Toast.LENGTH_LONG).show();

                            // A new single-thread scheduled executor runs the post after 5 s, so
                            // the event is posted from that executor's thread, not the UI thread.
                            Executors.newSingleThreadScheduledExecutor()
                                    .schedule(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The CrashDetectedEvent carries null as its data.
                                            EventBus.getSharedBus().post(new HardwareEvents.CrashDetectedEvent(null));
                                        }
                                    }, 5, TimeUnit.SECONDS);
                        } else {
                            Toast.makeText(DebugActivity.this, "Text did not match, aborting.", Toast.LENGTH_LONG).show();
                        }
                        dialog.dismiss();
                        // Both buttons toggle the keyboard after showSoftKeyboard opened it for
                        // the input.
                        Utils.toggleSoftKeyboard();
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.toggleSoftKeyboard();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Reads the flag back from the list tag written in onCreate, pauseLog and resumeLog.
     */
    private Boolean isPaused() {
        return (Boolean) logListView.getTag();
    }

    /**
     * Turns always-scroll back on, stores false in the field and tag, jumps to the last entry and
     * shows the Pause icon and title.
     */
    public void pauseLog(MenuItem menuItem) {
        logListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        this.paused = false;
        // Boolean is immutable, so the tag must be set again after each change for isPaused to see
        // it.
        logListView.setTag(paused);
        scrollToBottom();
        menuItem.setIcon(android.R.drawable.ic_media_pause).setTitle("Pause");
    }

    /**
     * Stops auto-scroll so new entries do not move the view, stores true and shows the play icon
     * with the Unpause title.
     */
    public void resumeLog(MenuItem menuItem) {
        logListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
        this.paused = true;
        logListView.setTag(paused);
        menuItem.setIcon(android.R.drawable.ic_media_play).setTitle("Unpause");
    }

    /**
     * Posting defers the selection until the list runs its queued work; the target is the last
     * index, count minus 1.
     */
    private void scrollToBottom() {
        logListView.post(new Runnable() {
            @Override
            public void run() {
                logListView.setSelection(logAdapter.getCount() - 1);
            }
        });
    }

    /**
     * For each stored link info with no associated vehicle (null or empty): asks the server to
     * delete it, removes the private app directory named by its hardware id, and drops it from
     * LinkInfoManager. The server call is asynchronous and only logs, so the local removal happens
     * whatever the server answers.
     */
    private static void clearOrphanLinks() {
        for (ResponsesInternal.LinkInfo linkInfo : LinkInfoManager.getInstance().getAllLinkInfos()) {
            if (linkInfo.associatedVehicle == null || linkInfo.associatedVehicle.isEmpty()) {
                AutomaticClientInternal.client().deleteLinkInfo(linkInfo.hardwareDeviceId,
                        new Callback<String>() {
                            @Override
                            public void success(String s, Response response) {
                                handleDeleteSuccess(s, response);
                            }

                            void handleDeleteSuccess(String jobId, Response response) {
                                ALog.logInfo("DebugActivity:: deleteLinkInfo success.");
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                ALog.logInfo("DebugActivity:: deleteLinkInfo failure. " + retrofitError.toString());
                            }
                        });
                try {
                    // getDir creates the directory when absent, and forceDelete removes it with
                    // its contents; an IOException is printed and the loop still removes the link
                    // info.
                    FileUtils.forceDelete(AutomaticApplication.getAppContext().getDir(linkInfo.hardwareDeviceId, Context.MODE_PRIVATE));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                LinkInfoManager.getInstance().removeLinkInfo(linkInfo);
            }
        }
    }

    /**
     * Send reads the command and sends it to the current device's config port, writing the reply
     * into resultView; the dialog stays open across sends until Done.
     */
    private void showConfigCommandDialog() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final EditText commandBox = new EditText(this);
        final TextView resultView = new TextView(this);
        Button sendButton = new Button(this);
        sendButton.setText("send");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String command = commandBox.getText().toString();
                final AutomaticDevice device = (AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();
                // Empty text or no current device makes a tap do nothing.
                if (command != null && !command.isEmpty() && device != null) {
                    device.sendCommandToConfigPort(command).addListener(new SilentFutureListener() {
                        @Override
                        public void completed(Future future) {
                            handleResponse((SilentFuture<String>) future);
                        }

                        void handleResponse(SilentFuture<String> future) {
                            // Shows the future's value as the reply text.
                            resultView.setText(future.get());
                        }
                    });
                }
            }
        });

        linearLayout.addView(resultView);
        linearLayout.addView(commandBox);
        linearLayout.addView(sendButton);

        new AlertDialog.Builder(this)
                .setTitle("Send command to config port")
                .setView(linearLayout)
                .setNeutralButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Yes writes true and No writes false to the debug_disable_vin_auto_read default preference;
     * closing the dialog any other way leaves it unchanged, and apply() saves asynchronously.
     */
    private void showVinAutoReadDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Disable Vin Auto Read in Setup?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.getDefaultPrefs().edit().putBoolean("debug_disable_vin_auto_read", true).apply();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.getDefaultPrefs().edit().putBoolean("debug_disable_vin_auto_read", false).apply();
                    }
                })
                .show();
    }
}
