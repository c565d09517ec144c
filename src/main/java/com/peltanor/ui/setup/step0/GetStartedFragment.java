/*
 * Entry step of setup. Its left footer button either logs out or leaves setup, depending on
 * whether the account already has vehicles and encryption keys. The right button advances to the
 * Bluetooth step. Creating the view also starts a trip upload, logs the visit and increments a
 * start counter on the application. Back presses are routed to the same logic as the left button
 * while the fragment is resumed.
 */
package com.peltanor.ui.setup.step0;

import com.peltanor.R;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.AutomaticApplication;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.managers.LogManager;
import com.peltanor.data.managers.TripManager;
import com.peltanor.data.managers.VehicleManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.guava.collect.MutableMap;
import com.peltanor.ui.auth.AuthActivity;
import com.peltanor.ui.setup.SetupActivity;

public class GetStartedFragment extends Fragment implements SetupActivity.SetupBackPressedListener {
    TextView setupFooterLeftTextView;
    TextView setupFooterRightTextView;
    /**
     * Decided in onCreateView and read by logOutOrGoBack, so back behaviour matches the label
     * shown.
     */
    private boolean logOutOnBack;

    public GetStartedFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setup_get_started, container, false);
        ButterKnife.inject(this, rootView);
        setupFooterRightTextView.setText(R.string.setup_footer_next);
        // Log out is offered when there are zero vehicles or zero encryption keys. For example,
        // one vehicle with no keys still shows log out; only when both counts are non-zero does
        // the button simply go back.
        if (VehicleManager.getInstance().getVehicles().size() == 0 || LinkInfoManager.getInstance().countEncryptionKeys() == 0) {
            logOutOnBack = true;
            setupFooterLeftTextView.setText(R.string.setup_footer_logout);
            setupFooterLeftTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_setup_footer_logout, 0, 0, 0);
        } else {
            logOutOnBack = false;
            setupFooterLeftTextView.setText(R.string.setup_footer_back);
            setupFooterLeftTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_setup_footer_back, 0, 0, 0);
        }
        // Starts a trip upload with false each time this view is created.
        TripManager.getInstance().startUpload(false);
        LogManager.getInstance().logEvent(MutableMap.of("ui", MutableMap.of("setup", MutableMap.of("intro", System.currentTimeMillis()))));
        // Incremented on every view creation, so recreating the view counts again.
        AutomaticApplication.startFlags++;
        return rootView;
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

    /**
     * Logging out asks for confirmation first; going back just finishes the host activity with the
     * activity transition animations.
     */
    public void logOutOrGoBack() {
        if (logOutOnBack) {
            showLogoutConfirmation();
        } else {
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_out);
        }
    }

    private void showLogoutConfirmation() {
        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("Really Log Out?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EventBus.getSharedBus().post(new Events.LogoutAttemptEvent());
                        // Clears the task and starts authentication as a new task, so no setup
                        // screens remain behind it; the logout event is posted before this.
                        startActivity(new Intent(getActivity(), AuthActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                        getActivity().overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_out);
                        getActivity().finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Forward transition to the Bluetooth step. The pop animations mirror the ones the Bluetooth
     * step uses when it returns here.
     */
    public void goToBluetoothFragment() {
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.anim_setup_in_from_right, R.anim.anim_setup_out_to_left,
                        R.anim.anim_setup_in_from_left, R.anim.anim_setup_out_to_right)
                .replace(R.id.setup_fragment_container, new BluetoothFragment())
                .commit();
    }

    /**
     * Back shares the left button's logic and returns true.
     */
    @Override
    public boolean onBackPressed() {
        logOutOrGoBack();
        return true;
    }
}
