/*
 * Runs the PIN step of setup: six display boxes mirror the text typed into one EditText, and the
 * value is restored from and saved to default shared preferences under "setup_security_pin".
 * onCreateView binds the views, builds the ordered pinViews list, restores the saved PIN and
 * installs a watcher that keeps pin and the boxes in sync. Submitting a complete six-character PIN
 * replaces this fragment with PlugInParentFragment. While resumed, the fragment is the
 * SetupActivity's back handler and sends the user to BluetoothFragment instead. pin is shared by
 * the watcher, submitPIN and updatePinDisplay, and pinViews must be filled before updatePinDisplay
 * runs.
 */
package com.peltanor.ui.setup.step1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.data.managers.LogManager;
import com.peltanor.guava.collect.MutableMap;
import com.peltanor.ui.setup.SetupActivity;
import com.peltanor.ui.setup.step0.BluetoothFragment;
import com.peltanor.ui.setup.step2.PlugInParentFragment;

import java.util.ArrayList;

public class SecurityPINFragment extends Fragment implements SetupActivity.SetupBackPressedListener{

    EditText pinInput;
    TextView pin1;
    TextView pin2;
    TextView pin3;
    TextView pin4;
    TextView pin5;
    TextView pin6;
    TextView footerLeftTextView;

    /**
     * Box order matters: index i shows character i of pin.
     */
    ArrayList<TextView> pinViews;
    /**
     * Upper-cased copy of the input text, refreshed on every edit; submitPIN checks only its
     * length before saving it.
     */
    String pin = "";
    private SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_security_pin, container, false);
        ButterKnife.inject(this, view);
        // Built before the first updatePinDisplay call below, since that method indexes this list
        // at positions 0 to 5.
        pinViews = new ArrayList<TextView>(6);
        pinViews.add(pin1);
        pinViews.add(pin2);
        pinViews.add(pin3);
        pinViews.add(pin4);
        pinViews.add(pin5);
        pinViews.add(pin6);
        footerLeftTextView.setText(R.string.setup_text_bluetooth_footer_skip);
        footerLeftTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_signal_att, 0, 0, 0);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Restores a previously submitted PIN, or an empty string on first run, so returning to
        // this step shows the old value.
        pin = preferences.getString("setup_security_pin", "");
        // The text is set before the watcher is added, so restoring does not trigger the watcher.
        pinInput.setText(pin);
        updatePinDisplay();
        pinInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Upper-casing means a lowercase entry is shown and saved in capitals, while the
                // EditText keeps the case that was typed.
                pin = pinInput.getText().toString().toUpperCase();
                updatePinDisplay();

                // At exactly six characters the soft keyboard is hidden. A longer entry shows its
                // first six characters with no box selected, and submitPIN rejects it.
                if (pin.length() == 6) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
                }
            }
        });
        // Logs a nested map ui → setup → pin holding the current time in milliseconds, marking
        // that this step was shown.
        LogManager.getInstance().logEvent(MutableMap.of("ui", MutableMap.of("setup", MutableMap.of("pin", Long.valueOf(System.currentTimeMillis())))));
        return view;
    }

    @Override
    public void onResume() {
        // While resumed, back presses are routed to onBackPressed here, and the keyboard opens at
        // once so typing needs no tap first.
        super.onResume();
        ((SetupActivity)getActivity()).setBackPressedListener(this);
        showKeyboard();
    }

    @Override
    public void onPause() {
        // Unregistering on pause stops a fragment that is no longer in front from handling back
        // presses.
        super.onPause();
        ((SetupActivity)getActivity()).clearBackPressedListener(this);
    }

    @Override
    public void onDestroyView() {
        // Clears the bound fields; pinViews still holds the old TextViews until onCreateView
        // rebuilds it.
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    public void goBack() {
        getActivity().onBackPressed();
    }

    /**
     * Only a PIN of exactly six characters is accepted; for example, "12AB5" shows a toast and
     * stays on this step.
     */
    public void submitPIN() {
        if (pin.length() != 6) {
            Toast.makeText(getActivity(), "Pin incomplete", Toast.LENGTH_SHORT).show();
        } else {
            // apply writes in the background; the key matches the one read in onCreateView, so a
            // later visit shows this upper-cased value.
            preferences.edit().putString("setup_security_pin", pin).apply();
            LogManager.getInstance().logMessage("User entered PIN");
            // Forward slide animations, with their mirror for popping; there is no addToBackStack
            // call.
            getFragmentManager().beginTransaction().setCustomAnimations(
                    R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                    R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                    .replace(R.id.setup_content_container, new PlugInParentFragment()).commit();
        }
    }

    public void showKeyboard() {
        // Focus is requested first because showSoftInput opens the keyboard for the view that is
        // passed, which should hold focus.
        pinInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(pinInput, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Clears and deselects all six boxes, then selects the box for the next character. For
     * example, pin "12" fills boxes 0 and 1 and selects box 2, while a full "123456" selects box 5
     * instead of indexing past the end.
     */
    private void updatePinDisplay() {
        for (int i = 0; i < 6; i++) {
            pinViews.get(i).setText(pin.length() > i ? ""+pin.charAt(i) : "");
            pinViews.get(i).setSelected(false);
        }
        if (pin.length() < 6) {
            pinViews.get(pin.length()).setSelected(true);
        } else if (pin.length() == 6) {
            pinViews.get(5).setSelected(true);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns to the Bluetooth step with mirrored slide animations and returns true to mark
        // the back press as handled.
        getFragmentManager().beginTransaction().setCustomAnimations(
                R.anim.slide_in_from_left, R.anim.slide_out_to_right,
                R.anim.slide_in_from_right, R.anim.slide_out_to_left)
                .replace(R.id.setup_content_container, new BluetoothFragment()).commit();
        return true;
    }
}
