/*
 * Shows the crash alert settings screen: an on/off switch for the alert, a SIM check switch and,
 * when the alert is on, the user's phone number and emergency contacts. The fragment takes this
 * state from the UserInfo singleton each time it resumes. Turning the alert on hands off to
 * CrashAlertSetupActivity. Turning it off asks for confirmation, then sends a disabled
 * EmergencyStatus to the server and updates UserInfo only once the request succeeds. The view
 * injector wires the click handlers, and setTopmostHeight must be called before the view is
 * created for its height to apply.
 */
package com.peltanor.ui.crashalert;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SwitchCompat;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.data.UserInfo;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.RequestsInternal;
import com.peltanor.ui.dialogs.SIMCheckDisableWarning;
import com.peltanor.util.ALog;
import com.peltanor.util.RetryCallback;
import com.peltanor.util.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Crash alert top-level fragment.
 */
public class CrashAlertFragment extends Fragment {

    TextView   crashAlertLabel;
    SwitchCompat crashAlertSwitch;

    SwitchCompat simCheckSwitch;
    ViewGroup    simCheckRow;

    TextView  infoText;

    View                topmostView;

    TextView phoneNumber;
    TextView emergencyContact;

    TextView           phoneNumberLabel;
    TextView      emergencyContactLabel;


    /**
     * Pixel height for topmostView; it stays 0 unless setTopmostHeight runs before onCreateView.
     */
    int topmostHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_crash_alert, container, false);
        ButterKnife.inject( this, v );

        // Applies the height given through setTopmostHeight at full width.
        topmostView.setLayoutParams( new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topmostHeight));

        // A link movement method is needed for links in the HTML string to respond to taps.
        infoText.setMovementMethod(LinkMovementMethod.getInstance());
        infoText.setText(Html.fromHtml(getString(R.string.crash_alert_learn_more)));

        ignoreSwitchMoves();

        return v;
    }

    @Override public void onResume() {
        super.onResume();

        // Re-reads the saved flags on every resume, so the switches reflect UserInfo after
        // returning from another screen.
        crashAlertSwitch.setChecked( UserInfo.getInstance().easEnabled );
        simCheckSwitch.setChecked( UserInfo.getInstance().simCheck );

        setDetailsVisible(crashAlertSwitch.isChecked());
    }

    /**
     * Sets the height of the topmost view, in pixels.
     */
    public void setTopmostHeight( int topmostHeight ) {
        this.topmostHeight = topmostHeight;
    }

    /**
     * Listener for crash alert switch
     */
    public void onSetupClicked() {
        // The switch has already flipped when this runs, so checked means the user is turning the
        // alert on.
        if( crashAlertSwitch.isChecked() ) {
            startActivity( new Intent( getActivity(), CrashAlertSetupActivity.class ));

            // Puts the switch back to off; it shows on only after onResume reads easEnabled as
            // true.
            crashAlertSwitch.setChecked( false );
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT );
            // Not cancelable, so the user must pick a button, and each button settles the switch
            // state.
            builder.setTitle( R.string.retheme_dialog_title )
                    .setMessage(R.string.retheme_dialog_message )
                    .setCancelable(false)
                    .setNegativeButton( R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancel restores the switch to on, undoing the user's flip.
                            crashAlertSwitch.setChecked( true );
                            dialogInterface.dismiss();
                        }
                    })
                    .setPositiveButton( R.string.turn_line_off, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Details hide right away, before the server answers.
                            setDetailsVisible(false);

                            RequestsInternal.EmergencyStatus emergencyStatus = new RequestsInternal.EmergencyStatus();
                            emergencyStatus.enabled = false;
                            ((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility( true );

                            // RetryCallback wraps the real callback together with the request
                            // name, body and body class.
                            AutomaticClientInternal.client().apiV3().emergencyStatus( emergencyStatus, new RetryCallback<String>("emergencyStatus", emergencyStatus, RequestsInternal.EmergencyStatus.class, new Callback<String>() {
                                @Override
                                public void success(String s, Response response) {
                                    // UserInfo changes only after the request succeeds; it is then
                                    // saved locally and pushed.
                                    UserInfo.getInstance().easEnabled = false;
                                    UserInfo.getInstance().saveToPreferences();
                                    UserInfo.getInstance().pushToServer();

                                    // The reply can arrive after the fragment is detached, when
                                    // getActivity would be null, so UI updates are skipped then.
                                    if( isAdded()) {
                                        crashAlertSwitch.setChecked(false);
                                        ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
                                        setDetailsVisible(false);
                                    }

                                }

                                @Override
                                public void failure(RetrofitError retrofitError) {
                                    // Either the error or its response may be null, so the reason
                                    // is logged only when both exist.
                                    if( retrofitError!=null && retrofitError.getResponse()!=null ) {
                                        ALog.logInfo(retrofitError.getResponse().getReason());
                                    }

                                    if( isAdded() ) {
                                        // Restores the switch to on, since the alert was not
                                        // disabled.
                                        crashAlertSwitch.setChecked(true);
                                        ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
                                    }
                                }
                            }) );
                        }
                    });

            builder.show();
        }
    }

    /**
     * Open phone number setup
     */
    public void openPhoneNumberSetup() {
        Intent intent = new Intent( getActivity(), CrashAlertSetupActivity.class);
        // The action extra is 0 here and 1 in openEmergencyContactSetup, and it is the only
        // difference between the two intents.
        intent.putExtra("action", 0);
        startActivity( intent );
    }

    public void onSimCheckToggled() {
        // Turning SIM check off goes through SIMCheckDisableWarning, which is handed the switch.
        // Turning it on saves and pushes the flag at once.
        if( ! simCheckSwitch.isChecked() ) {
            new SIMCheckDisableWarning( simCheckSwitch ).show( getFragmentManager(), "sim_check" );
        } else {
            simCheckSwitch.setChecked( true );
            UserInfo.getInstance().simCheck = true;
            UserInfo.getInstance().saveToPreferences();
            UserInfo.getInstance().pushToServer();
        }
    }

    /**
     * Open emergency contact setup
     */
    public void openEmergencyContactSetup() {
        Intent intent = new Intent( getActivity(), CrashAlertSetupActivity.class);
        intent.putExtra("action", 1);
        startActivity( intent );
    }

    public void ignoreSwitchMoves() {
        // Swallow drag gestures on the crash alert switch.
        crashAlertSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consuming only ACTION_MOVE keeps the switch from being dragged to a new state,
                // while taps still reach it and call onSetupClicked.
                return motionEvent.getActionMasked()==MotionEvent.ACTION_MOVE;
            }
        });
    }

    /**
     * Shows/hides phone number/emergency contact if crash alert is enabled
     */
    private void setDetailsVisible( boolean on ) {
        if( on ) {
            phoneNumberLabel.setVisibility(View.VISIBLE);
            phoneNumber.setVisibility(View.VISIBLE);
            emergencyContactLabel.setVisibility(View.VISIBLE);
            emergencyContact.setVisibility(View.VISIBLE);
            emergencyContact.setSingleLine(false);
            simCheckRow.setVisibility(View.VISIBLE);
            // Without a stored number, the field keeps its current text.
            if( UserInfo.getInstance().phoneNumber!=null )
                phoneNumber.setText( PhoneNumberUtils.formatNumber( UserInfo.getInstance().phoneNumber) );
            updateEmergencyContactText();
        } else {
            // INVISIBLE rather than GONE keeps the rows' space, so the layout does not shift.
            simCheckRow.setVisibility(View.INVISIBLE);
            phoneNumberLabel.setVisibility(View.INVISIBLE);
            phoneNumber.setVisibility(View.INVISIBLE);
            emergencyContactLabel.setVisibility(View.INVISIBLE);
            emergencyContact.setVisibility(View.INVISIBLE);
        }
    }

    private void updateEmergencyContactText() {
        final RequestsInternal.EmergencyContacts.Contact[] contacts = UserInfo.getInstance().easContacts;
        if( contacts!=null && contacts.length!=0 ) {
            // Names at most three contacts: one gives "A", two give "A and B", and three or more
            // give "A, B, and C" with the rest left out. None or null shows the
            // emergency_contact_alert string.
            if( contacts.length==1 ) {
                emergencyContact.setText( Utils.fullName(contacts[0]) );
            } else if( contacts.length==2 ) {
                emergencyContact.setText(Utils.fullName(contacts[0]) + " and " + Utils.fullName(contacts[1]) );
            } else if( contacts.length>=3 ) {
                emergencyContact.setText(Utils.fullName(contacts[0]) + ", " + Utils.fullName(contacts[1]) + ", and " + Utils.fullName(contacts[2]) );
            }
        } else {
            emergencyContact.setText( getActivity().getString(R.string.emergency_contact_alert) );
        }
    }

}
