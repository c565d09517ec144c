/*
 * Shows the OBD port setup step. It inflates its layout, lets the injector bind the footer button
 * and the support link, and clears that binding when its view is destroyed. A restart request
 * disables the footer and calls flipToFront on the PlugInParentFragment that hosts it.
 */
package com.peltanor.ui.setup.step2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.ui.setup.SetupChildFragment;
import com.peltanor.util.SupportUtils;

public class OBDPortFragment extends SetupChildFragment {

    View buttonFooterLeft;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.setup_step_2_obdport_fragment, container, false);
        // Binding has to run after inflation, because the injector looks the views up in this
        // view.
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    public void sendEmailToSupport() {
        SupportUtils.emailSupport(getActivity());
    }

    public void setFooterLeftEnabled(boolean isEnabled) {
        // The check covers calls made before onCreateView or after onDestroyView has reset the
        // field to null.
        if (buttonFooterLeft != null) {
            buttonFooterLeft.setEnabled(isEnabled);
        }
    }

    @Override
    public void showRestartDialog() {
        buttonFooterLeft.setEnabled(false);
        ((PlugInParentFragment)parentFragment).flipToFront();
    }
}
