/*
 * Shows the final setup screen and finishes setup. The screen has two states, chosen by whether
 * vin is set. Before a VIN arrives it shows a waiting state with a spinner and a disabled footer.
 * Once setVin supplies a VIN it shows a success state and makes that vehicle current. The enabled
 * footer runs finishSetup, which pushes user data, starts trip upload and logs how long setup
 * took. It then either posts an insurance event or opens insights and closes the activity.
 */
package com.peltanor.ui.setup.step3;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.AutomaticApplication;
import com.peltanor.R;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.UserInfo;
import com.peltanor.data.Vehicle;
import com.peltanor.data.managers.AudioManager;
import com.peltanor.data.managers.InsuranceManager;
import com.peltanor.data.managers.LogManager;
import com.peltanor.data.managers.TripManager;
import com.peltanor.data.managers.VehicleManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.guava.collect.MutableMap;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.DeviceFeatures;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.ui.insights.InsightsActivity;
import com.peltanor.ui.setup.SetupActivity;
import com.peltanor.ui.views.HTMLTextView;
import com.peltanor.util.Utils;

public class CongratsFragment extends Fragment {

    ProgressBar bigProgressBar;
    ImageView checkImage;
    HTMLTextView titleText;
    TextView statusText;
    TextView registeredText;
    TextView footerButton;

    /**
     * Null until setVin is called; updateView reads it to choose between the waiting and success
     * layouts.
     */
    String vin;

    public CongratsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_congrats, container, false);
        ButterKnife.inject(this, view);
        updateView();
        // Marks setup as finished as soon as this screen is built, before a VIN arrives or the
        // footer is pressed.
        SetupActivity.setupCompleted = true;
        UserInfo.getInstance().setShowNewPhoneWarning(false);
        return view;
    }

    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    /**
     * Uses the bound views directly, so it needs injection to have run first; onCreateView calls
     * it right after ButterKnife.inject.
     */
    private void updateView() {
        if (vin != null) {

            Vehicle vehicle = VehicleManager.getInstance().getVehicle(vin);
            // For an unknown VIN, the current vehicle and statusText stay as they were, but the
            // rest of the success state is still shown.
            if (vehicle != null) {
                UserInfo.getInstance().setCurrentVehicle(vehicle);

                statusText.setText(vehicle.getNameWithYear());
            }

            // If the link info for this VIN has the CRASH_ALERT feature and easEnabled is false,
            // sets promptEasOnNextLaunch and saves preferences so the flag survives a restart.
            if (LinkInfoManager.hasFeature(LinkInfoManager.getInstance().getLinkInfoByVehicleVin(vin), DeviceFeatures.CRASH_ALERT) && !UserInfo.getInstance().easEnabled) {
                UserInfo.getInstance().promptEasOnNextLaunch = true;
                UserInfo.getInstance().saveToPreferences();
            }

            bigProgressBar.setVisibility(View.GONE);
            titleText.setHTMLText(getString(R.string.setup_congrats_headline));
            checkImage.setVisibility(View.VISIBLE);
            statusText.setTextColor(getResources().getColor(R.color.setup_success));
            registeredText.setVisibility(View.VISIBLE);
            // The footer becomes clickable only here, so finishSetup cannot be reached from the UI
            // until a VIN has been set.
            footerButton.setEnabled(true);

        } else {
            titleText.setText(getString(R.string.setup_success_congrats));
            checkImage.setVisibility(View.GONE);
            statusText.setText(getString(R.string.setup_success_congrats_device_calibration_in_progress));
            statusText.setTextColor(getResources().getColor(R.color.setup_error));
            registeredText.setVisibility(View.GONE);
            bigProgressBar.setVisibility(View.VISIBLE);
            footerButton.setEnabled(false);
        }
    }

    public void setVin(String theVin) {
        vin = theVin;
        updateView();
    }

    public void finishSetup() {

        // Clear the stored security PIN
        Utils.getDefaultPrefs().edit().putString("setup_security_pin", "").apply();

        UserInfo.getInstance().pushToServer();

        TripManager.getInstance().startUpload(false);

        // Time elapsed since AutomaticApplication.lastStartTime. For example, a start at 1,000 ms
        // and a press at 91,000 ms logs 90,000.
        long setupTimeInMillis = System.currentTimeMillis() - AutomaticApplication.lastStartTime;
        LogManager.getInstance().logEvent(MutableMap.of("setup_time", setupTimeInMillis, "setup_attempts", AutomaticApplication.startFlags));

        AudioManager.getSharedInstance().applyAudioSettings();

        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.stay);

        // With no current device, a DeviceDisconnectedEvent carrying null is posted instead of the
        // ignition check.
        AutomaticDevice currentDevice = AndroidHardwareDevice.currentDeviceRef().get();
        if (currentDevice != null) {
            // Trigger an ignition check.
            currentDevice.checkIgnition(true);
        } else {
            EventBus.getSharedBus().post(new HardwareEvents.DeviceDisconnectedEvent(null));
        }

        // If the setup vehicle is active for insurance, this activity stays open and only the
        // event is posted. Otherwise insights is launched and the activity finishes.
        if (InsuranceManager.getInstance().isVehicleActive(LinkInfoManager.getSetupLinkInfo().associatedVehicle)) {
            EventBus.getSharedBus().post(new StartEngineTile.InsuranceInfoEvent());
        } else {
            Log.d("CongratsFragment", "launchInsights from CongratsFragment");
            InsightsActivity.launch(getActivity());
            getActivity().finish();
        }
    }

}
