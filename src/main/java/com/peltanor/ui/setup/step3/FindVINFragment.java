/*
 * Shows help for finding a VIN during setup, with footer actions to email support or return to
 * manual entry. It reaches its parent through two references. The inherited parentFragment is cast
 * to StartIgnitionParentFragment for progress checks and the manual-input switch. parent must be
 * filled by setParent before the back key or showRestartDialog is used.
 */
package com.peltanor.ui.setup.step3;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.ui.setup.SetupChildFragment;
import com.peltanor.ui.zxing.integration.IntentIntegrator;
import com.peltanor.util.SupportUtils;

public class FindVINFragment extends SetupChildFragment {

    StartIgnitionParentFragment parent;

    TextView leftText;
    TextView rightText;

    public FindVINFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_vin, container, false);
        ButterKnife.inject(this, view);

        leftText.setText(R.string.find_my_vin_call_support);
        leftText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_small_phone, 0, 0, 0);

        rightText.setText(R.string.back_button);
        rightText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_small_back, 0);

        // A back key event reaching this view calls showRestartDialog and is consumed; every other
        // key is passed on.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    showRestartDialog();
                    return true;
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume hides the parent's progress and clears this child's progress state.
        parentFragment.showProgress(false);
        updateProgressState(false);
    }

    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    public void emailSupport() {
        SupportUtils.sendSupportEmail(getActivity());
    }

    public void switchToManualInput() {
        // Taps are ignored while the parent shows progress, so the screen cannot change
        // mid-operation.
        if (!parentFragment.isProgressVisible()) {
            ((StartIgnitionParentFragment)parentFragment).transitionToManualInput();
        }
    }

    @Override
    public void showRestartDialog() {
        parent.reset();
    }

    /**
     * Instead of showing progress, this override opens the barcode scanner and hands
     * parentFragment, not this fragment, to IntentIntegrator.
     */
    @Override
    public void showProgress() {
        // launch the fragment-based scanner
        IntentIntegrator integrator = new IntentIntegrator(getActivity(), parentFragment);
        integrator.initiateScan();
    }

    public void setParent(StartIgnitionParentFragment parent) {
        this.parent = parent;
    }
}
