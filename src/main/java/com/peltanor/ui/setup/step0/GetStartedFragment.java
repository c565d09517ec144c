package com.peltanor.ui.setup.step0;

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

/**
 * First setup step. Back either logs out or closes setup, depending on stored vehicles and keys.
 */
public class GetStartedFragment extends Fragment implements SetupActivity.SetupBackPressedListener {
    TextView setupFooterLeftTextView;
    TextView setupFooterRightTextView;
    private boolean logOutOnBack;

    public GetStartedFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(2130903213, container, false);
        ButterKnife.inject(this, rootView);
        setupFooterRightTextView.setText(2131166004);
        // With no vehicles or no stored encryption keys, the left footer and the back press offer
        // log out instead of closing.
        if (VehicleManager.getInstance().getVehicles().size() == 0 || LinkInfoManager.getInstance().countEncryptionKeys() == 0) {
            logOutOnBack = true;
            setupFooterLeftTextView.setText(2131166005);
            setupFooterLeftTextView.setCompoundDrawablesWithIntrinsicBounds(2130837973, 0, 0, 0);
        } else {
            logOutOnBack = false;
            setupFooterLeftTextView.setText(2131166003);
            setupFooterLeftTextView.setCompoundDrawablesWithIntrinsicBounds(2130837964, 0, 0, 0);
        }
        TripManager.getInstance().startUpload(false);
        LogManager.getInstance().logEvent(MutableMap.of("ui", MutableMap.of("setup", MutableMap.of("intro", System.currentTimeMillis()))));
        // Incremented on every view creation, including when returning from the Bluetooth step.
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
     * Shared by the left footer button and the back key.
     */
    public void logOutOrGoBack() {
        if (logOutOnBack) {
            showLogoutConfirmation();
        } else {
            getActivity().finish();
            getActivity().overridePendingTransition(2130968606, 2130968610);
        }
    }

    private void showLogoutConfirmation() {
        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("Really Log Out?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EventBus.getSharedBus().post(new Events.LogoutAttemptEvent());
                        // Clearing the task keeps back from returning into setup after logout.
                        startActivity(new Intent(getActivity(), AuthActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                        getActivity().overridePendingTransition(2130968606, 2130968610);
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

    public void goToBluetoothFragment() {
        // Forward animations. The reverse pair is used when the Bluetooth step comes back here.
        getFragmentManager().beginTransaction()
                .setCustomAnimations(2130968605, 2130968608,
                        2130968604, 2130968609)
                .replace(2131624132, new BluetoothFragment())
                .commit();
    }

    @Override
    public boolean onBackPressed() {
        logOutOrGoBack();
        return true;
    }
}
