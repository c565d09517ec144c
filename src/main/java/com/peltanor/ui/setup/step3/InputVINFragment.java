/*
 * Lets the user type a VIN during setup or start a barcode scan. afterTextChanged copies each edit
 * to the parent StartIgnitionParentFragment. onResume copies the parent's VIN back into the field,
 * so the typed value survives the view being rebuilt. The keyboard's done action hides the
 * keyboard and calls showProgress. showProgress validates the text and either shows an error
 * dialog or submits the VIN to the parent.
 */
package com.peltanor.ui.setup.step3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.ui.setup.SetupChildFragment;
import com.peltanor.ui.zxing.integration.IntentIntegrator;
import com.peltanor.util.VinValidator;

public class InputVINFragment extends SetupChildFragment implements TextWatcher, TextView.OnEditorActionListener {

    EditText vinInput;

    TextView leftText;

    StartIgnitionParentFragment parent;

    public InputVINFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_input_vin, container, false);
        ButterKnife.inject(this, view);

        leftText.setText(R.string.find_my_vin_call_support);
        leftText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_small_phone, 0, 0, 0);

        vinInput.setOnEditorActionListener(this);
        vinInput.addTextChangedListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateProgressState(false);

        if (parentFragment != null) {
            parentFragment.showProgress(false);
            // This setText triggers afterTextChanged, which writes the same value straight back to
            // the parent.
            this.vinInput.setText(((StartIgnitionParentFragment)parentFragment).getVin());
        }
    }

    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    public void scanBarcode() {
        if (!parentFragment.isProgressVisible()) {
            // launch the fragment-based scanner
            IntentIntegrator integrator = new IntentIntegrator(getActivity(), parentFragment);
            integrator.initiateScan();
        }
    }

    @Override
    public void showRestartDialog() {
        parent.reset();
    }

    @Override
    public void showProgress() {
        // Validation runs on a lowercased copy, but the VIN submitted below is the text exactly as
        // typed.
        String inputVin = vinInput.getText().toString().toLowerCase();
        // An invalid VIN leaves the parent unchanged and only shows a dialog whose single button
        // dismisses it.
        if (!VinValidator.isValidVin(inputVin)) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

            alertDialog.setTitle(R.string.manual_vin_edittext_length);
            alertDialog.setMessage(R.string.manual_vin_edittext_message);
            alertDialog.setNegativeButton(R.string.manual_vin_edittext_negative_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.show();

        } else if (parentFragment != null) {
            ((StartIgnitionParentFragment)parentFragment).submitVIN(vinInput.getText().toString());
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (getActivity() != null) {
                // The keyboard is hidden only while an activity is attached, but showProgress runs
                // either way.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            showProgress();
        }
        // Returns true for every action id, so the field consumes all editor actions, not just
        // done.
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Runs after every change, including the setText in onResume, so the parent's VIN always
     * matches the field whenever parentFragment is set.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (parentFragment != null) {
            ((StartIgnitionParentFragment)parentFragment).setVin(s.toString());
        }
    }

    /**
     * showRestartDialog relies on this reference, so it must be set before that call.
     */
    public void setParent(StartIgnitionParentFragment parent) {
        this.parent = parent;
    }

}
