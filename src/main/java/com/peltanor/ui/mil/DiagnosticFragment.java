/*
 * Shows the engine-light (MIL) screen for the current vehicle inside InsightsActivity: a list of
 * open trouble codes under one or two header views, a fuel gauge with range estimate and low-fuel
 * marker, and for enrolled vehicles an insurance header. onCreateView inflates the headers and
 * registers on the shared event bus. onResume resets MIL state, asks the device for ignition state
 * and fresh trouble codes, then loads stored codes through refreshCodes. Later bus events
 * (DtcInfoUpdatedEvent, MILClearedEvent, fuel, ignition and drive events) re-run refreshCodes, the
 * fuel gauge or the clear-button logic. The clear button starts disabled on each resume and is
 * enabled only while driving after codes have been read.
 */
package com.peltanor.ui.mil;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.data.MILCheckDate;
import com.peltanor.data.TroubleCodesDao;
import com.peltanor.data.UserInfo;
import com.peltanor.data.Vehicle;
import com.peltanor.data.managers.InsuranceManager;
import com.peltanor.data.managers.MalfunctionManager;
import com.peltanor.data.managers.TripManager;
import com.peltanor.data.managers.VehicleManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.service.AutomaticService;
import com.peltanor.ui.insights.DriveCellState;
import com.peltanor.ui.insights.InsightsActivity;
import com.peltanor.ui.mil.clear.ClearMILActivity;
import com.peltanor.ui.mil.mechanics.MechanicsActivity;
import com.peltanor.ui.views.FuelLevelDividerView;
import com.peltanor.util.ALog;
import com.peltanor.util.SilentFuture;
import com.peltanor.util.SilentFutureListener;
import com.peltanor.util.TimeUtils;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class DiagnosticFragment extends Fragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener{
    /**
     * View fields filled by ButterKnife.inject in onCreateView and cleared by ButterKnife.reset in
     * onDestroyView; handlers that can fire outside that span check isAdded or null first.
     */
    FuelLevelDividerView fuelLevelDivider;
    ProgressBar fuelLevelBar;
    TextView headerMilTitle;
    TextView headerMilSubtitle;
    Space topMargin;
    Button findMechanicsButton;
    Button clearEngineLightButton;
    /**
     * The button's original text, saved so updateHeader can put it back after it has been replaced
     * with the clear-codes label.
     */
    CharSequence clearEngineLightLabel;
    TextView milDescription;
    View milDescriptionDivider;
    TextView estimateRange;
    ImageView engineInfoIcon;
    View fuelInfoContainer;
    ImageButton fuelMenuButton;
    Button setLowFuelWarningButton;
    View lowFuelLevelBar;

    TextView insuranceName;
    TextView installAppButton;
    TextView callInsuranceText;
    TextView insurancePercentText;
    View insuranceDivider;
    LinearLayout insuranceContainer;

    /**
     * Set only for enrolled vehicles; when null the install button is hidden and openInsuranceApp
     * does nothing.
     */
    String insurancePackage;

    Vehicle vehicle;
    UserInfo.VehicleInfo vehicleInfo;

    /**
     * Screen edges of the fuel bar, captured on the first gauge update; 0 in fuelBarLeft means not
     * captured yet.
     */
    int fuelBarLeft;
    int fuelBarRight;

    ListView listView;
    LinearLayout headerView;
    LinearLayout insuranceHeader;

    /**
     * Replaced on every refreshCodes; the adapter is handed the same list, so both always show one
     * set.
     */
    List<TroubleCodesDao.TroubleCodeData> troubleCodes = new ArrayList<TroubleCodesDao.TroubleCodeData>();

    /**
     * Host activity; the cast in onCreateView assumes the fragment is only placed in
     * InsightsActivity.
     */
    InsightsActivity insightsActivity;

    public DiagnosticFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle){
        View answer = inflater.inflate(R.layout.fragment_diagnostics, container, false);

        // Registration here pairs with the unregister in onDestroyView, so bus events arrive only
        // while the view exists.
        EventBus.getSharedBus().register(this);
        insightsActivity = (InsightsActivity) getActivity();
        listView = (ListView) answer.findViewById(R.id.list_view);
        if (InsuranceManager.getInstance().isCurrentVehicleEnrolled()) {
            insuranceHeader = (LinearLayout) inflater.inflate(R.layout.insurance_header, listView, false);
            ImageView partnerLogo = (ImageView) insuranceHeader.findViewById(R.id.partner_logo_image);

            Picasso.with(getActivity()).load(InsuranceManager.getInstance().getHorizontalSmallLogoUrl()).into(partnerLogo);

            // Added first, so the insurance header sits above the diagnostic header; once a header
            // exists, ListView wraps any adapter, which refreshCodes relies on when it unwraps
            // with WrapperListAdapter.
            listView.addHeaderView(insuranceHeader,null, false);
            this.insurancePackage = InsuranceManager.getInstance().getProgramInfo().appPackage;
        }
        headerView = (LinearLayout) inflater.inflate(R.layout.diagnostic_listview_header, listView, false);
        listView.addHeaderView(headerView,null,false);

        // Fills the view fields; every listener and text setup below depends on it.
        ButterKnife.inject(this, answer);

        findMechanicsButton.setOnClickListener(this);
        fuelMenuButton.setOnClickListener(this);
        clearEngineLightButton.setOnClickListener(this);
        clearEngineLightLabel = clearEngineLightButton.getText();
        setLowFuelWarningButton.setOnClickListener(this);


        if (InsuranceManager.getInstance().isCurrentVehicleEnrolled()) {
            installAppButton.setOnClickListener(this);
            callInsuranceText.setOnClickListener(this);
            insuranceName.setText(InsuranceManager.getInstance().getPartnerName());
            callInsuranceText.setText(InsuranceManager.getInstance().getProgramInfo().phoneNumber);
            // The discount row shows only for a complete enrollment; for example a discount of 15
            // is shown as "15%".
            if (InsuranceManager.getInstance().isCurrentVehicleComplete()) {
                insuranceDivider.setVisibility(View.VISIBLE);
                insuranceContainer.setVisibility(View.VISIBLE);
                insurancePercentText.setText(InsuranceManager.getInstance().getCurrentDiscountPercent() + "%");
            } else {
                insuranceDivider.setVisibility(View.GONE);
                insuranceContainer.setVisibility(View.GONE);
            }
            if (insurancePackage != null) {
                installAppButton.setVisibility(View.VISIBLE);
            } else {
                installAppButton.setVisibility(View.GONE);
            }
        }
        // Uses topMarginHeight, so setTopMarginHeight must be called before the view is created or
        // the spacer gets height 0.
        topMargin.setLayoutParams(new LinearLayout.LayoutParams(0, topMarginHeight));


        return answer;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clear old MIL data (since we're going to check it anyway)
        MalfunctionManager.getInstance().reset();
        // Set the clear function to disabled and then let the ignition check decide whether it should be enabled
        disableClearButton();
        // Without a connected device the ignition check is skipped and the clear button stays
        // disabled; with one, the callback re-evaluates the button once ignition state is known.
        AutomaticDevice device = (AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();
        if (device != null) {
            device.checkIgnition(true).addListener(new SilentFutureListener() {
                @Override
                public void completed(Future future) {
                    onIgnitionChecked((SilentFuture) future);
                }

                public void onIgnitionChecked(SilentFuture<HardwareEvents.IgnitionEvent> future) {
                    refreshClearState();
                }
            });
        }
        // The spinner is hidden again at the end of refreshCodes.
        if (insightsActivity != null) {
			insightsActivity.showProgressSpinner();
		}
        // Check for trouble codes - results arrive as a DtcInfoUpdatedEvent
        MalfunctionManager.getInstance().checkTroubleCodes();

        // Cached for the fuel gauge, low-fuel logic and the low-fuel settings button.
        vehicle = UserInfo.getInstance().getCurrentVehicle();
        if (vehicle != null) {
            refreshCodes(vehicle.vin, null);
        }

        if (vehicle != null) {
            // A missing VehicleInfo is created with defaults and stored, so updateLowFuelAlert
            // always has one to read after a resume with a vehicle.
            vehicleInfo = UserInfo.getInstance().getVehicleInfo(vehicle.vin);
            if (vehicleInfo == null) {
                vehicleInfo = new UserInfo.VehicleInfo();
                UserInfo.getInstance().setVehicleInfo(vehicle.vin, vehicleInfo);
            }
        }


        // Need an initial width for the fuel bar, but the layout must be drawn first,
        // so add an OnGlobalLayoutListener
        fuelLevelBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on its first call so the gauge update runs once per resume, after the
                // bar has real edges and width for updateFuelGauge and the low-fuel marker.
                fuelLevelBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (vehicle != null && vehicle.supportsFuelLevel()) {
                    updateFuelGauge(vehicle.fuelPercent, vehicle.fuelTankCapacity, vehicle.getFuelEconomy());
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Views are released before leaving the bus; handlers that may still run guard on isAdded
        // or null views.
        ButterKnife.reset(this);
        EventBus.getSharedBus().unregister(this);
        super.onDestroyView();
    }


    @Subscribe
    public void justCleared(Events.MILClearedEvent event) {
        // once the user clears the MIL we can assume they know about it
        MalfunctionManager.getInstance().setMilReported(true);

        // if happens while they're still on the page, update the view
        if (isAdded() && UserInfo.getInstance().getCurrentVehicle() != null) {
            // With MIL now reported and no event passed, refreshCodes takes its light-off branch
            // and shows the on-screen cleared message.
            refreshCodes(UserInfo.getInstance().getCurrentVehicle().vin, null);
        }
    }

    /**
     * Must be called before onCreateView to take effect, since the value is applied only there.
     */
    public void setTopMarginHeight(int topMarginHeight) {
        this.topMarginHeight = topMarginHeight;
    }

    /**
     * This is how we get updated MIL data
     */
    @Subscribe
    public void updateMIL(final Events.DtcInfoUpdatedEvent event) {
        // Events for any vehicle other than the one on screen, or arriving after the fragment is
        // detached, are ignored.
        if (isAdded() && event.vehicleVin() != null) {
            // this method is only used for the currently displayed car
            Vehicle currentVehicle = UserInfo.getInstance().getCurrentVehicle();
            if (currentVehicle != null && event.vehicleVin().equals(currentVehicle.vin)) {
                    refreshCodes(event.vehicleVin(), event);
            }
        }
    }

    @Subscribe
    public void updateFuelLevel(Events.FuelLevelUpdatedEvent event) {
        Vehicle v = event.data();
        // Ignores updates for other vehicles and for vehicles without fuel-level support.
        if (v.equals(UserInfo.getInstance().getCurrentVehicle()) && v.supportsFuelLevel()) {
            updateFuelGauge(v.fuelPercent, v.fuelTankCapacity,v.getFuelEconomy());
        }
    }

    private void updateFuelGauge(Number percentFull, Number tankCapacity, Number fuelEconomy) {
        // percentFull is a fraction of a full tank; for example 0.42 becomes progress 42.
        int percent = Math.round(percentFull.floatValue() * 100);
        fuelLevelBar.setProgress(percent);
        // Edges are read once and reused, so later layout changes don't move the divider.
        if (fuelBarLeft == 0) {
            fuelBarLeft = fuelLevelBar.getLeft();
            fuelBarRight = fuelLevelBar.getRight();
        }

        fuelLevelDivider.setFuelPercent(percent, fuelBarLeft, fuelBarRight);

        fuelLevelDivider.invalidate();

        // Range is fraction times capacity times economy, rounded; for example 0.42 × 50 × 30 =
        // 630, in whatever units capacity and economy use.
        int fuelLeft = Math.round(percentFull.floatValue() * tankCapacity.floatValue() * fuelEconomy.floatValue());

        estimateRange.setText(String.format(getString(R.string.DiagnosticFragment_update_fuel_gauge_fuel_estimate), fuelLeft));

        // Each gauge update also re-applies the low-fuel colours and marker.
        updateLowFuelAlert();
    }

    @Override
    public void onClick(View v){
        // One listener serves every button; ids not listed here are ignored.
        switch(v.getId()){
            case R.id.find_mechanics_btn:
                startActivity(new Intent(getActivity(), MechanicsActivity.class));
                break;
            case R.id.clear_engine_light_btn:
                startActivity(new Intent(getActivity(), ClearMILActivity.class));
                break;
            case R.id.fuel_menu_btn:
                // The popup's item clicks come back to onMenuItemClick on this fragment.
                PopupMenu popup = new PopupMenu(insightsActivity, v);
                popup.getMenuInflater().inflate(R.menu.menu_diagnostic, popup.getMenu());
                popup.setOnMenuItemClickListener(this);
                popup.show();
                break;
            case R.id.set_low_fuel_warning_btn:
                insightsActivity.showFuelWarningSettings(vehicle,vehicleInfo,this);
                break;
            case R.id.insurance_install_app:
                openInsuranceApp();
                break;
            case R.id.insurance_call:
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                String uri = "tel:" + InsuranceManager.getInstance().getProgramInfo().phoneNumber;
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(uri));
                startActivity(intent);
                break;
        }

    }

    private void openInsuranceApp() {
        if (insurancePackage != null) {
            // A null launch intent means the package isn't installed, so the store listing is
            // tried: first the market link, and if no app handles it, the store web page.
            Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(insurancePackage);
            if (launchIntent == null) {
                // fall back to the web store page when no market app can handle the link
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + insurancePackage)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + insurancePackage)));
                }
                return;
            }
            startActivity(launchIntent);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch(menuItem.getItemId()){
            case R.id.menu_find_a_gas_station:
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("geo:0,0?q=gas+stations"));
                // resolveActivity checks that some app handles the geo query before starting it;
                // otherwise a toast asks for a map app.
                if(i.resolveActivity(insightsActivity.getPackageManager()) != null)
                    startActivity(i);
                else
                    Toast.makeText(insightsActivity, "Please install a map application", Toast.LENGTH_SHORT).show();
                return true;
        }

        // Unhandled menu items are left to other handlers.
        return false;
    }

    /**
     * Refreshes trouble code list from SQLite / Updates UI to reflect said list
     */
    public void refreshCodes(String vin, Events.DtcInfoUpdatedEvent dtcInfoUpdatedEvent) {

        // Load the open codes from SQLite
        new TroubleCodesDao();
        // Replaces troubleCodes with the open codes stored for this VIN; the adapter is handed the
        // new list further down.
        troubleCodes = TroubleCodesDao.queryOpenCodes(vin);

        // The fuel section is shown only when the vehicle looked up by this VIN reports fuel-level
        // support.
        Vehicle vehicle = VehicleManager.getInstance().getVehicle(vin);
        if (vehicle != null && vehicle.supportsFuelLevel()) {
            fuelInfoContainer.setVisibility(View.VISIBLE);
        } else {
            fuelInfoContainer.setVisibility(View.GONE);
        }

        ALog.logInfo("Found " + troubleCodes.size() + " open codes in SQLite for vin " + vin);

        // show the codes if there are any, or if the event reports the light on, unless the MIL was already reported
        if ((troubleCodes.size() > 0 || (troubleCodes.size() == 0 && dtcInfoUpdatedEvent != null && dtcInfoUpdatedEvent.lightIsOn != null && dtcInfoUpdatedEvent.lightIsOn ))
                && !MalfunctionManager.getInstance().getMilReported()) {
            // If they didn't pass an event, assume the light is on whenever we have troubles codes
            if (dtcInfoUpdatedEvent == null) {
                updateHeader(true);
            } else {
                // lightIsOn may be null when codes exist; updateHeader treats null as light off.
                updateHeader(dtcInfoUpdatedEvent.lightIsOn);
            }

            // No adapter on the first pass or after the light-off branch cleared it; otherwise
            // getAdapter returns the header wrapper, so the real adapter is unwrapped.
            if (listView.getAdapter() == null) {
                DiagnosticAdapter adapter = new DiagnosticAdapter(troubleCodes, insightsActivity);
                listView.setAdapter(adapter);
            } else {
                DiagnosticAdapter adapter = (DiagnosticAdapter) ((WrapperListAdapter) listView.getAdapter()).getWrappedAdapter();
                if(adapter != null) {
                    adapter.setCodes(troubleCodes);
                }else {
                    DiagnosticAdapter newAdapter = new DiagnosticAdapter(troubleCodes, insightsActivity);
                    listView.setAdapter(newAdapter);
                }
            }

            // refresh clear light button text if necessary
            AutomaticDevice device = (AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();
            // Queries ignition again so the clear button is re-checked when the answer arrives;
            // the direct refreshClearState call below applies the current state at once.
            if (device != null) {
                device.checkIgnition(true).addListener(new SilentFutureListener() {
                    @Override
                    public void completed(Future future) {
                        onIgnitionChecked((SilentFuture) future);
                    }

                    public void onIgnitionChecked(SilentFuture<HardwareEvents.IgnitionEvent> future) {
                        refreshClearState();
                    }
                });
            }
            refreshClearState();

        } else {
            // Dropping the adapter empties the code list and makes the next code-bearing refresh
            // build a new adapter.
            listView.setAdapter(null);

            headerMilTitle.setText(R.string.answer_engine_light_off_title);

            // Reads the last check time for the current vehicle; 0 means none is stored, which
            // picks the other argument to format instead of the date pattern.
            long lastChecked = MILCheckDate.getLastChecked(UserInfo.getInstance().getCurrentVehicle().vin, 0);
            Time lastCheckTime = TimeUtils.fromMillis(lastChecked);
            String dateString = getString(R.string.answer_engine_light_off_subtitle, lastCheckTime.format(lastChecked != 0 ? "%m/%d %l:%M %p" : "never"));
            headerMilSubtitle.setText(dateString);
            clearEngineLightButton.setVisibility(View.GONE);

            engineInfoIcon.setImageResource(R.drawable.ic_lock_engine_off);

            milDescriptionDivider.setVisibility(View.VISIBLE);
            milDescription.setVisibility(View.VISIBLE);
            // Once the MIL has been reported, the cleared message is shown in the description and
            // also as a toast.
            if(MalfunctionManager.getInstance().getMilReported()){
                milDescription.setText(getString(R.string.answer_engine_light_off_on_screen));
                Toast.makeText(insightsActivity, getString(R.string.answer_engine_light_off_on_screen), Toast.LENGTH_LONG).show();
            }else{
                milDescription.setText(getString(R.string.answer_engine_light_off));
            }
        }

        // Runs on both branches, closing the spinner opened in onResume.
        insightsActivity.hideProgressSpinner();
    }

    /**
     * Sets the title, icon and clear button for the light-on state, then picks the subtitle.
     * Example: 2 codes with light on show the plural count; 2 codes with light off or null switch
     * the title to "Trouble Codes Detected!" and the button to CLEAR CODES; 0 codes with light on
     * show the no-codes text; 0 codes with light off leave the subtitle unchanged.
     */
    private void updateHeader(Boolean lightOn) {
        String titleText = getString(R.string.answer_engine_light_on);
        if (titleText != null) {
            headerMilTitle.setText(titleText);
        }
        engineInfoIcon.setImageResource(R.drawable.ic_lock_engine_on);
        clearEngineLightButton.setVisibility(View.VISIBLE);
        // Restores the saved label, because an earlier call may have replaced it.
        clearEngineLightButton.setText(clearEngineLightLabel);
        if (troubleCodes.size() > 0) {
            if (lightOn != null && lightOn) {
                String detailsText = getResources().getQuantityString(R.plurals.answer_x_trouble_codes_found, troubleCodes.size(), troubleCodes.size());
                headerMilSubtitle.setText(detailsText);
                headerMilTitle.setVisibility(View.VISIBLE);

            } else {
                String troubleCodesRubricText = getResources().getQuantityString(R.plurals.answer_x_trouble_codes_found_throw_engine_light, troubleCodes.size(), troubleCodes.size());
                headerMilSubtitle.setText(troubleCodesRubricText);
                headerMilTitle.setText("Trouble Codes Detected!");
                clearEngineLightButton.setText("CLEAR CODES");
            }
        } else if (lightOn != null && lightOn){
            headerMilSubtitle.setText(getString(R.string.answer_no_trouble_codes));
            headerMilTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With a device and a drive state named "drive" (case ignored) it tries to enable the button;
     * with a device in any other state the button is left as is; with no device it is disabled.
     */
    public void refreshClearState() {
        AutomaticDevice device = (AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();
        if (device != null) {
            if (AutomaticService.getDriveStateName().equalsIgnoreCase("drive")) {
                enableClearButton();
            }
        } else {
            disableClearButton();
        }
    }

    /**
     * Drive data arriving is taken as a cue to try enabling; enableClearButton applies its own
     * checks.
     */
    @Subscribe
    public void watchDriveState(HardwareEvents.DriveDataReadEvent driveDataReadEvent) {
        enableClearButton();
    }

    @Subscribe
    public void watchIgnitionOn(HardwareEvents.DeviceIgnitionOnEvent deviceIgnitionOnEvent) {
        enableClearButton();
    }

    /**
     * Enables the button only if the fragment is attached, codes have been read, the view still
     * exists, a vehicle is current and the trip state is DRIVING; otherwise it changes nothing.
     */
    public void enableClearButton() {
        if (isAdded() && MalfunctionManager.getInstance().getCodesRead() && clearEngineLightButton != null && UserInfo.getInstance().getCurrentVehicle() != null) {
            if (TripManager.getInstance().driveCellState() == DriveCellState.DRIVING) {
                clearEngineLightButton.setEnabled(true);
                milDescription.setText(R.string.answer_enabled_clear_light_condition);
            }
        }
    }

    @Subscribe
    public void disableClearLightBtn(HardwareEvents.DeviceIgnitionOffEvent e) {
        disableClearButton();
    }

    @Subscribe
    public void disableClearLightBtn(HardwareEvents.DeviceDisconnectedEvent e) {
        disableClearButton();
    }

    /**
     * The null check covers events arriving after ButterKnife.reset has cleared the views.
     */
    public void disableClearButton() {
        if (isAdded() && clearEngineLightButton != null) {
            clearEngineLightButton.setEnabled(false);
            milDescription.setText(R.string.answer_disabled_clear_light_condition);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Re-applies the low-fuel display when the fragment is shown again, since the alert
        // settings may have changed while it was hidden.
        if (!hidden && vehicle != null && vehicle.supportsFuelLevel()) {
            updateLowFuelAlert();
        }
        super.onHiddenChanged(hidden);
    }

    private void updateLowFuelAlert() {
        // Needs vehicleInfo, which onResume creates when a vehicle is current.
        boolean isLowFuel = TripManager.isLowFuel(vehicle,vehicleInfo);

        if (isLowFuel) {
            estimateRange.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gas_alert, 0, 0, 0);
            estimateRange.setTextColor(getResources().getColor(R.color.app_red));
            fuelLevelBar.setBackgroundResource(R.drawable.ic_inner_fuel_bar_below_low);
        } else {
            estimateRange.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gas, 0, 0, 0);
            estimateRange.setTextColor(getResources().getColor(R.color.dark_text_secondary));
            fuelLevelBar.setBackgroundResource(R.drawable.ic_inner_fuel_bar);
        }
        if (vehicleInfo.lowFuelAlertOn) {
            lowFuelLevelBar.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = lowFuelLevelBar.getLayoutParams();
            // The marker width is the alert fraction of the bar width; for example 0.15 of a 400
            // px bar gives 60 px.
            params.width = Math.round(vehicleInfo.lowFuelAlertLevel.floatValue() * fuelLevelBar.getWidth());
            lowFuelLevelBar.setLayoutParams(params);
            // The warning range uses the same formula as the range estimate; for example 0.15 × 50
            // × 30 gives 225.
            setLowFuelWarningButton.setText(String.format(getString(R.string.diagnostic_fragment_warning_at_range), Math.round(vehicleInfo.lowFuelAlertLevel.floatValue() * vehicle.fuelTankCapacity.floatValue() * vehicle.getFuelEconomy().floatValue())));
            if (isLowFuel) {
                lowFuelLevelBar.setBackgroundColor(getResources().getColor(R.color.progress_bar_red_low_fuel_alert));
                setLowFuelWarningButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning_active, 0, 0, 0);
                setLowFuelWarningButton.setTextColor(getResources().getColor(R.color.app_red_alert_active));
            } else {
                lowFuelLevelBar.setBackgroundColor(getResources().getColor(R.color.inner_progress_bar_yellow_low_fuel_alert));
                setLowFuelWarningButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning_inactive, 0, 0, 0);
                setLowFuelWarningButton.setTextColor(getResources().getColor(R.color.app_red_alert_inactive));
            }
        } else {
            // INVISIBLE keeps the marker's space in the layout while hiding it.
            lowFuelLevelBar.setVisibility(View.INVISIBLE);
            setLowFuelWarningButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning_active, 0, 0, 0);
            setLowFuelWarningButton.setText(getString(R.string.set_low_fuel_warning));
            setLowFuelWarningButton.setTextColor(getResources().getColor(R.color.app_red_alert_active));
        }
    }


    /**
     * Height for the top spacer, 0 until setTopMarginHeight is called.
     */
    int topMarginHeight;
}
