/*
 * Runs the ignition step of setup. A state machine built in onCreate decides which child fragment
 * fills fragment_container, and stateChanged reacts to each transition by logging it, showing an
 * error dialog or swapping the child. A VIN reaches the machine through submitVIN, either from a
 * scan result in onActivityResult or from a direct call. The registration result arrives on the
 * shared event bus in storeLinkVehiclePair, which records the device and vehicle in the setup link
 * info, saves it and schedules a sync. The machine and the bus registration last from onCreate
 * until onDestroy.
 */
package com.peltanor.ui.setup.step3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.UserInfo;
import com.peltanor.data.managers.LogManager;
import com.peltanor.data.managers.VehicleManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.guava.collect.MutableMap;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.platform.Event;
import com.peltanor.provider.ProviderEvents;
import com.peltanor.states.AndroidStateMachine;
import com.peltanor.ui.setup.SetupActivity;
import com.peltanor.ui.setup.SetupChildFragment;
import com.peltanor.ui.setup.SetupErrorDialogFragment;
import com.peltanor.ui.setup.SetupParentFragment;
import com.peltanor.ui.setup.SetupRestartDialogFragment;
import com.peltanor.ui.zxing.integration.IntentIntegrator;
import com.peltanor.ui.zxing.integration.IntentResult;
import com.zaldetia.states.StateMachine;
import com.squareup.otto.Subscribe;

import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import retrofit.RetrofitError;

public class StartIgnitionParentFragment extends SetupParentFragment implements SetupActivity.SetupBackPressedListener, StateMachine.StateMachineListener<String> {

    /**
     * Each child is created once per parent and the same instance is put back on every replace.
     */
    private StartEngineFragment mStartEngineFragment = new StartEngineFragment();
    private FindVINFragment mFindVINFragment = new FindVINFragment();
    private InputVINFragment mInputVINFragment = new InputVINFragment();
    private CongratsFragment mCongratsFragment = new CongratsFragment();
    private InsuranceSetupFragment mInsuranceFragment = new InsuranceSetupFragment();

    private Boolean CONNECT_ON_WAKE = true;

    /**
     * Holds the last VIN accepted by submitVIN (lowercase, 17 characters) or whatever setVin
     * stored.
     */
    private String mVIN;

    /**
     * Only these three children get progress updates from setChildProgressBarVisibility; the
     * congrats and insurance fragments are left out.
     */
    private SetupChildFragment[] childFragments = {
            mStartEngineFragment,
            mFindVINFragment,
            mInputVINFragment
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The definition is registered and this listener added before start, so any transition
        // made by start can reach stateChanged.
        machine = new AndroidStateMachine<String>();
        machine.setContext(this);
        machine.registerDefinition(StartEngineTile.StartEngineStateMachineDefinition.class);
        machine.addListener(this);
        machine.start();
        // Needed for storeLinkVehiclePair to receive its @Subscribe event; matched by the
        // unregister in onDestroy.
        EventBus.getSharedBus().register(this);
        // Logs a nested map ui → setup → ignition holding the current time in milliseconds.
        LogManager.getInstance().logEvent(MutableMap.<String,Object>of("ui", MutableMap.<String, Object>of("setup",
                MutableMap.<String, Object>of("ignition", System.currentTimeMillis()))));
        // The two VIN children get this parent, which gives them access to submitVIN, getVin and
        // transitionToManualInput.
        mFindVINFragment.setParent(this);
        mInputVINFragment.setParent(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_ignition_parent, container, false);
        ButterKnife.inject(this, view);

        // Posted each time the view is created, not only on first creation.
        EventBus.getSharedBus().post(new ProviderEvents.BluetoothForceConnectionEvent());

        // Only need to show the first fragment here. The others are shown
        // based on the state machine's transitions
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, mStartEngineFragment)
                .commit();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SetupActivity) getActivity()).setBackPressedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((SetupActivity) getActivity()).clearBackPressedListener(this);
    }

    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The listener is removed before the machine is nulled so no later transition calls
        // stateChanged with machine gone.
        this.machine.removeListener(this);
        this.machine.deleteAllTransitions();
        this.machine = null;
        EventBus.getSharedBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void setChildProgressBarVisibility(boolean visible) {
        for(SetupChildFragment childFragment : childFragments) {
            childFragment.updateProgressState(visible);
        }
    }

    //machine state change notification
    @Override
    public void stateChanged(final String previousStateName, final String currentStateName, Event<?> lastEvent) {
        // previousStateName is null on the first transition, so that log entry has no "from" key.
        // Both branches call lastEvent.toString(), so a transition must carry an event.
        if (previousStateName != null)
            LogManager.getInstance().logEvent(MutableMap.<String,Object>of("transition", MutableMap.<String,Object>of("from", previousStateName, "to",
                    currentStateName, "event", lastEvent.toString())));
        else
            LogManager.getInstance().logEvent(MutableMap.<String,Object>of("transition", MutableMap.<String,Object>of("to",
                    currentStateName, "event", lastEvent.toString())));

        // Transitions that happen while not resumed are still logged above but cause no UI change.
        if(isResumed()) {
            if (currentStateName.equals("ignition.state.timeout")) {
                // For a timeout, the error dialog is chosen by the state that timed out, not by
                // the timeout state itself.
                showErrorDialogFor(previousStateName);
            } else if (currentStateName.equals("ignition.state.registration.failed")) {

                // The event data for this state must be a RetrofitError. Its cause is checked in
                // order: unknown host gives NO_INTERNET, timeout gives VIN_TIMEOUT, an HTTP 409
                // response gives VIN_DUPLICATE, and anything else gives CONNECT_FAILED. For
                // example, a 409 with no network cause shows the duplicate dialog.
                RetrofitError error = (RetrofitError) lastEvent.data();

                // figure out why the VIN registration failed
                if(error.getCause() instanceof UnknownHostException) {
                    showErrorDialogFor(SetupErrorDialogFragment.ERROR_STATE.NO_INTERNET);
                } else if(error.getCause() instanceof TimeoutException) {
                    showErrorDialogFor(SetupErrorDialogFragment.ERROR_STATE.VIN_TIMEOUT);
                } else if(error.getResponse() != null && error.getResponse().getStatus() == 409) {
                    // vin already exists
                    showErrorDialogFor(SetupErrorDialogFragment.ERROR_STATE.VIN_DUPLICATE);
                } else {
                    showErrorDialogFor(SetupErrorDialogFragment.ERROR_STATE.CONNECT_FAILED);
                }
            } else if(currentStateName.equals("ignition.state.vin.undetected")){
                transitionToVINInput(lastEvent);
            } else if (currentStateName.equals("ignition.state.registering.vehicle")) {
                // The congrats screen appears as soon as registration starts; the VIN is filled in
                // later by the vehicle.registered branch.
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, mCongratsFragment)
                        .commit();
            } else if (currentStateName.equals("ignition.state.vehicle.registered")) {
                // Here the event data is a Pair whose second element is the VIN string.
                mCongratsFragment.setVin((String) ((Pair) lastEvent.data()).second);

                // The current device reference may hold null, which is checked. Only devices that
                // do not support auto log are told to read drive data now.
                AutomaticDevice device = (AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();
                if(device != null && !device.supportsAutoLog()){
                    device.readDriveData();
                }
            } else if (currentStateName.equals("ignition.state.insurance")) {
                // Transition to insurance fragment
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, mInsuranceFragment)
                        .commit();
            } else {
                // Any other state goes to the start-engine child, and only while it is resumed.
                if (mStartEngineFragment.isResumed()) mStartEngineFragment.onIgnitionStateChanged(currentStateName);
            }
        }
    }

    public void transitionToManualInput() {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, mInputVINFragment)
                .commit();
    }

    /**
     * A RegistrationFailedEventVIN shows manual input plus an error dialog. Any other event means
     * no VIN was detected and leads to the find-VIN screen.
     */
    public void transitionToVINInput(Event e){
        // If we have attempted to register broken VIN, display the error and
        // transition to manual VIN input
        if(e instanceof StartEngineTile.RegistrationFailedEventVIN) {
            // The replace is skipped when manual input is already showing, but the dialog below is
            // still shown each time.
            if (!mInputVINFragment.isVisible()) {
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, mInputVINFragment)
                        .commit();
            }

            new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(R.string.setup_ignition_vin_error_title)
                    .setMessage(R.string.setup_ignition_vin_error_message)
                    .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        } else {
            // No VIN detected, send user to the find-VIN fragment
            if (!mInputVINFragment.isVisible() && !mFindVINFragment.isVisible()) {
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, mFindVINFragment)
                        .commit();
            }
        }
    }

    /**
     * Activity result handler
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results that parseActivityResult cannot parse, and scans whose getContents() is null, are ignored.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null && scanningResult.getContents() != null) {
            submitVIN(scanningResult.getContents());
        }
    }

    public void submitVIN(String vinText){
        // Lowercases the text and strips one leading "i" only when the text is longer than 17
        // characters. Example: "I" followed by 17 characters becomes 18 lowercase characters,
        // loses the "i" and is accepted. Any result that is not exactly 17 characters is dropped
        // without feedback.
        String text = vinText.toLowerCase();
        if (text.length()>17 && text.startsWith("i")){
            text=text.substring(1); // remove potential VIN prefix
        }
        if (text.length()==17){
            mVIN = text;
            // The setup link info is updated before the event is sent, so it already holds the VIN
            // when the machine handles it.
            LinkInfoManager.getSetupLinkInfo().associatedVehicle = text;
            machine.handleEvent(new StartEngineTile.UserEnteredVinEvent(mVIN));
        }
    }

    /**
     * Sets only the field; link info and the machine are left untouched.
     */
    public void setVin(String vin) {
        mVIN = vin;
    }

    public String getVin(){
        return mVIN;
    }

    @Override
    public boolean onBackPressed() {
        // Always consumes the back press and offers a restart dialog instead of leaving the step.
        SetupRestartDialogFragment frag  = new SetupRestartDialogFragment();
        frag.show(getFragmentManager(), "restart");
        return true;
    }

    @Subscribe
    public void storeLinkVehiclePair(StartEngineTile.RegistrationCompleteEvent e){
        // The event data is a Pair of device id (first) and vehicle id (second). The link removal
        // below uses the hardwareDeviceId already held in the setup link info, because the
        // first-element update comes after it.
        if (((Pair)e.data()).second != null) {
            String associatedVehicle = (String)((Pair)e.data()).second;
            LinkInfoManager.getSetupLinkInfo().associatedVehicle = associatedVehicle;

            // Update the UserInfo with the registered vehicle
            UserInfo.getInstance().setCurrentVehicle(VehicleManager.getInstance().getVehicle(associatedVehicle));

            //remove old links for this vehicle, but not for the given device
            LinkInfoManager.getInstance().removeOtherLinksForVehicle(associatedVehicle,LinkInfoManager.getSetupLinkInfo().hardwareDeviceId);
        }
        if (((Pair)e.data()).first != null) {
            // "%32s" left-pads to 32 characters with spaces, which become zeros. For example
            // "1a2b" becomes 28 zeros followed by "1a2b". Values of 32 or more characters pass
            // through unchanged.
            LinkInfoManager.getSetupLinkInfo().autBluetoothId = String.format("%32s", ((Pair)e.data()).first).replace(' ', '0');
            LinkInfoManager.getSetupLinkInfo().hardwareDeviceId = (String)((Pair)e.data()).first;
        }
        // The link is marked unsynchronized before saving so the scheduled sync picks it up.
        LinkInfoManager.getSetupLinkInfo().isSynchronized = false;
        LinkInfoManager.getInstance().saveLinkInfo(LinkInfoManager.getSetupLinkInfo());
        LinkInfoManager.getInstance().scheduleSync();
    }

    public void reset() {
        // Returns to the first child and resets the machine through a bus event rather than a
        // direct call.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, mStartEngineFragment)
                .commit();
        EventBus.getSharedBus().post(new StateMachine.StateMachineReset(null));
    }
}
