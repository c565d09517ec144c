/*
 * Runs the phone-verification step of crash-alert setup. It fetches a unique code and a target
 * number from the server, texts the code from the device by SMS, and waits for a Pusher event on a
 * per-user channel that carries back the verified phone number. The right footer button's tag
 * holds the current action, and continueWithSetup dispatches on it. The
 * uniqueCode/verificationNumber pair, the smsSent flag and the Pusher connection state decide when
 * an SMS may go out. One shared timeoutTimer is cancelled and replaced at each stage so that only
 * the latest timeout or advance task is pending. Once a number arrives, the emergency status is
 * enabled on the server, or the step advances after a delay, and then the activity is told to
 * continue.
 */
package com.peltanor.ui.crashalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SwitchCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.data.GlobalPrefsManager;
import com.peltanor.data.UserInfo;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.RequestsInternal;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.net.ResponsesPublic;
import com.peltanor.ui.dialogs.SIMCheckDisableWarning;
import com.peltanor.ui.views.HTMLTextView;
import com.peltanor.util.ALog;
import com.peltanor.util.MainThreadRunnable;
import com.peltanor.util.PhoneUtils;
import com.peltanor.util.RetryCallback;
import com.peltanor.util.Utils;
import com.pusher.client.Pusher;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.squareup.phrase.Phrase;

import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Listens to the Pusher connection itself and to the verification event on its channel. The
 * matching callbacks are onConnectionStateChange, onError and onEvent.
 */
public class VerifyPhoneFragment extends Fragment implements SubscriptionEventListener, ConnectionEventListener  {
    Pusher pusher;
    Channel channel;

    HTMLTextView titleTextView;
    TextView subtitleTextView;
    TextView phoneNumberTextView;
    HTMLTextView bodyTextView;
    TextView detailTextView;
    ImageView phoneImageView;
    View footerLeft;
    View footerRight;
    ProgressBar progressBar;
    TextView textFooterRight;
    ImageView imageFooterRight;
    SwitchCompat simCheckSwitch;

    /**
     * Wait before moving on to the next setup step after a number is shown: 15 s.
     */
    private static final long nextTileDelay = TimeUnit.SECONDS.toMillis(15);
    /**
     * How long a code request or sent SMS may go unanswered before TimeoutOnVerification runs: 20
     * s.
     */
    private static final long verificationTimeout = TimeUnit.SECONDS.toMillis(20);

    /**
     * These four constants are stored as view tags on the footer containers and read back by
     * continueWithSetup and cancelSetup.
     */
    private static final int FOOTER_ACTION_SEND_SMS = 103;
    private static final int FOOTER_ACTION_SUBMIT_NUMBER = 104;
    private static final int FOOTER_ACTION_BACK = 106;
    private static final int FOOTER_ACTION_CANCEL = 107;

    /**
     * Decides at the end of the step whether the activity advances to the next step or is told
     * setup finished.
     */
    private boolean partOfSetup;
    private boolean requestingCode;
    /**
     * Switches the title, subtitle, body and left footer action to the alternate text. It also
     * makes onPhoneNumberReceived advance on a timer instead of enabling the emergency status.
     */
    private boolean useAlternateFooter;
    private String phoneNumber;
    /**
     * Both come from getVerificationCode. An SMS can only be sent once both are non-null.
     */
    private String uniqueCode, verificationNumber;



    private boolean requestPending;
    /**
     * Set once a number is on screen; afterwards sendVerificationSms no longer sends.
     */
    private boolean numberDisplayed;
    /**
     * Records that a send was requested. The code-arrival and Pusher-connect callbacks only send
     * when this is true, so they finish a request the user already made.
     */
    private boolean smsSent;
    private boolean finishOnComplete;

    BroadcastReceiver smsSentReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key matches the one written by newInstance, so the fragment expects to be created
        // through it.
        partOfSetup = getArguments().getBoolean("is_part_of_setup_process");

        // Receives the broadcast from the PendingIntent passed to SmsManager. getResultCode is the
        // sending outcome reported for that SMS.
        smsSentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int resultCode = getResultCode();
                if (resultCode == Activity.RESULT_OK) {
                    // the SMS went out, so restart the verification timeout
                    if (timeoutTimer != null)
                        timeoutTimer.cancel();


                    timeoutTimer = new Timer();
                    timeoutTimer.schedule(new TimeoutOnVerification(), verificationTimeout);
                }
                else {
                    // Any send failure falls back to asking the user to type the number.
                    promptPhoneNumber();
                }
            }
        };
        // Starts fetching prefs, connecting Pusher and requesting a code before any view exists.
        // The view-touching steps go through MainThreadRunnable and null checks.
        startSetup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crash_alert_setup, container, false);
        ButterKnife.inject(this, view);
        // Puts the freshly injected views into the initial send-SMS state.
        updateViewState();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timeoutTimer != null)
            timeoutTimer.cancel();
        // Pairs with the registration in startSetup.
        getActivity().unregisterReceiver(smsSentReceiver);
    }

    @Override
    public void onEvent(String channelName, String eventName, String data) {
        // The event payload itself is taken as the phone number. Unbinding and disconnecting right
        // after means later events on the channel are ignored.
        onPhoneNumberReceived(data);
        channel.unbind("verification", this);
        pusher.disconnect();
        ALog.logInfo("PUSHER EVENT: " + eventName + ", DATA: " + data + ", CHANNEL: " + channelName);
    }

    @Override
    public void onConnectionStateChange(ConnectionStateChange change) {
        if (change.getCurrentState() == ConnectionState.CONNECTED && getActivity() != null){
            ALog.logInfo("PUSHER DID CONNECT");
            ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);

            // Connecting can be the last missing condition. If the user already asked to send and
            // the code is known, the SMS goes out now.
            if (isReadyToVerify() && smsSent)
                sendVerificationSms();
        }
    }

    Timer pusherRetryTimer;

    /**
     * Retries three seconds later. Cancelling the earlier retry timer first keeps at most one
     * retry pending when errors come in bursts.
     */
    @Override
    public void onError(String message, String code, Exception e) {
        ALog.logInfo("error connecting to pusher, waiting 3 seconds & trying again");

        if (pusherRetryTimer != null)
            pusherRetryTimer.cancel();

        pusherRetryTimer = new Timer();
        pusherRetryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (pusher != null && pusher.getConnection() != null) {
                    // loadGlobalPrefs builds and connects a fresh Pusher instance, replacing the
                    // field, unless the old one reached CONNECTED in the meantime.
                    if (pusher.getConnection().getState() != ConnectionState.CONNECTED)
                        loadGlobalPrefs();
                }
            }
        }, TimeUnit.SECONDS.toMillis(3));
    }

    public void toggleSimCheck() {
        // The click has already flipped the switch. Unchecked means the user is turning the check
        // off, which goes through the warning dialog. Checked is saved locally and pushed to the
        // server.
        if (!simCheckSwitch.isChecked()) {
            new SIMCheckDisableWarning(simCheckSwitch).show(getFragmentManager(), "sim_check");
        }
        else {
            simCheckSwitch.setChecked(true);
            UserInfo.getInstance().simCheck = true;
            UserInfo.getInstance().saveToPreferences();
            UserInfo.getInstance().pushToServer();
        }
    }

    public static Fragment newInstance(boolean isPartOfSetup) {
        Fragment fragment = new VerifyPhoneFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_part_of_setup_process", isPartOfSetup);
        fragment.setArguments(args);
        return fragment;
    }

    public void startSetup() {
        loadGlobalPrefs();

        // The action string must match the Intent built in sendVerificationSms, or the sent result
        // never reaches smsSentReceiver.
        getActivity().registerReceiver(smsSentReceiver, new IntentFilter("com.peltanor.intents.SMS_SENT"));

        requestVerificationCode();
    }

    Timer timeoutTimer;

    /**
     * Acts only while the code or the verification number is still missing and the fragment is
     * attached. It resets the view to its initial state and offers a dialog whose try-again button
     * calls sendVerificationSms again.
     */
    private class TimeoutOnVerification extends TimerTask {

        @Override
        public void run() {
            if ((verificationNumber == null || uniqueCode == null) && getActivity() != null) {
                new MainThreadRunnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null)
                            ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
                    }
                };

                updateViewState();

                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 3);
                builder.setTitle(R.string.phone_verification_timeout_title);
                builder.setMessage(R.string.phone_verification_timeout_message);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new MainThreadRunnable(){

                            @Override
                            public void run() {
                                sendVerificationSms();
                            }
                        };
                    }
                });

                new MainThreadRunnable() {

                    @Override
                    public void run() {
                        builder.show();
                    }
                };
            }
        }
    }

    /**
     * Shows the received number with the loading state cleared. It then replaces timeoutTimer with
     * a task that advances the setup step after another nextTileDelay, so the number stays visible
     * about 15 s before moving on.
     */
    private class MoveToNextTileTask extends TimerTask {
        @Override
        public void run() {
            if (finishOnComplete)
                getActivity().finish();

            setLoadingState(false);
            showPhoneNumber(phoneNumber);
            if (timeoutTimer != null)
                timeoutTimer.cancel();

            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() != null)
                        ((CrashAlertSetupActivity)getActivity()).advanceSetupStep();
                }
            }, nextTileDelay);
        }
    }

    /**
     * Offers the number read from the SIM or "None of these". The dialog cannot be cancelled, so
     * one choice must be made. Choosing the number accepts it as verified. Choosing "None of
     * these" falls back to the SMS route.
     */
    private void showPhoneNumberChoices(final String number) {
        final CharSequence choices[] = new CharSequence[] {number, "None of these"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Verify Phone Number")
                .setItems(choices, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Compares against the label text rather than the index, so it depends on
                        // the literal matching the second item.
                        if (choices[which].toString().equalsIgnoreCase("None of these")) {
                            // From now on the right button re-sends through
                            // FOOTER_ACTION_SUBMIT_NUMBER instead of reading the SIM again.
                            footerRight.setTag(FOOTER_ACTION_SUBMIT_NUMBER);

                            if (isReadyToVerify() && !smsSent) {
                                sendVerificationSms();
                                smsSent = true;
                            }


                            dialog.dismiss();
                        }
                        else {
                           onPhoneNumberReceived(number);
                        }
                    }

                }).setCancelable(false).show();
    }

    /**
     * Uses the cached Pusher key if one is non-empty. Otherwise it pulls the global prefs from the
     * server and reads the key again after they arrive. If that pull fails, the user is asked for
     * the number by hand.
     */
    private void loadGlobalPrefs() {
        String pusherApiKey = GlobalPrefsManager.getInstance().getPusherApiKey();
        if (pusherApiKey != null && pusherApiKey.length() > 0) {
            connectPusher(pusherApiKey);
        } else {
            AutomaticClientInternal.client().pullGlobalPrefs(new RetryCallback<>("getGlobalPrefs", new Callback<ResponsesInternal.GlobalPrefs>() {
                        @Override
                        public void success(ResponsesInternal.GlobalPrefs globalPrefs, Response response) {
                            String pusherApiKey = GlobalPrefsManager.getInstance().getPusherApiKey();
                            // An empty or still-missing key after a successful pull leaves Pusher
                            // unconnected. In that case isReadyToVerify treats the null pusher as
                            // ready.
                            if (pusherApiKey != null && pusherApiKey.length() > 0) {
                                connectPusher(pusherApiKey);
                            }
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            promptPhoneNumber();
                            ALog.logInfo("Error connecting to pusher, trying again");
                        }
                    })
            );
        }
    }

    public void connectPusher(String key) {
        // The host and port come from the endpoint URI, and the same port is used for plain and
        // secure sockets. Encryption is on only when the scheme is exactly "wss", as with the
        // default on port 443.
        android.net.Uri pusherHost = android.net.Uri.parse(Utils.getDefaultPrefs().getString("com.peltanor.AutomaticClient.endpoint.pusher", "wss://ws.pusherapp.com:443"));
        pusher = new Pusher(key, new com.pusher.client.PusherOptions().setHost(pusherHost.getHost()).setWsPort(pusherHost.getPort()).setWssPort(pusherHost.getPort()).setEncrypted("wss".equals(pusherHost.getScheme())));
        pusher.connect(this, ConnectionState.ALL);

        // Each user has their own channel, so the verification event is scoped to this account.
        channel = pusher.subscribe("phone-verification-" + UserInfo.getInstance().userId);
        channel.bind("verification", this);
    }

    /**
     * Restores the start state: emergency phone icon, no number shown, spinner off, right button
     * set to send the SMS. The left button becomes back or cancel depending on useAlternateFooter.
     * The switch is synced with the stored simCheck flag.
     */
    public void updateViewState() {
        new MainThreadRunnable() {
            @Override
            public void run() {
                phoneImageView.setImageResource(R.drawable.ic_phone_emergency);
                phoneImageView.setVisibility(View.VISIBLE);
                phoneNumberTextView.setVisibility(View.GONE);
                detailTextView.setVisibility(View.VISIBLE);

                setLoadingState(false);

                textFooterRight.setText(R.string.send_verification_sms);
                footerRight.setTag(FOOTER_ACTION_SEND_SMS);

                footerLeft.setEnabled(true);
                footerRight.setEnabled(true);

                if (useAlternateFooter) {
                    titleTextView.setHTMLText(getResources().getString(R.string.phone_verification_title_alternate));
                    subtitleTextView.setText(R.string.phone_verification_subtitle_alternate);
                    bodyTextView.setHTMLText(getResources().getString(R.string.phone_verification_body_alternate));

                    footerLeft.setTag(FOOTER_ACTION_BACK);

                } else {
                    titleTextView.setHTMLText(getResources().getString(R.string.phone_verification_title));
                    subtitleTextView.setText(R.string.phone_verification_subtitle);

                    footerLeft.setTag(FOOTER_ACTION_CANCEL);
                }

                simCheckSwitch.setChecked(UserInfo.getInstance().simCheck);
            }
        };
    }

    /**
     * Swaps the right footer's icon and text for the spinner and disables the button while work is
     * running, and reverses that afterwards. When progressBar is null, before inject or after
     * reset, nothing changes.
     */
    public void setLoadingState(final boolean inProgress) {
        new MainThreadRunnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    if (inProgress) {
                        imageFooterRight.setVisibility(View.GONE);
                        textFooterRight.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        footerRight.setEnabled(false);
                    } else {
                        imageFooterRight.setVisibility(View.VISIBLE);
                        textFooterRight.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        footerRight.setEnabled(true);
                    }
                }
            }
        };
    }

    /**
     * Enables the emergency status on the server. On success, the setup continues through
     * continueWithSetup(footerRight). That button's tag is by then no footer action, so the
     * default branch runs, sees easEnabled true and advances or finishes.
     */
    public void enableEmergencyStatus() {
        RequestsInternal.EmergencyStatus eas = new RequestsInternal.EmergencyStatus();
        eas.enabled = true;
        AutomaticClientInternal.client().apiV3().emergencyStatus(eas, new RetryCallback<>("emergencyStatus", eas, RequestsInternal.EmergencyStatus.class, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                UserInfo.getInstance().easEnabled = true;

                // The callback can arrive after the fragment is detached. The local flag is still
                // set, but the UI is only touched while it is added.
                if (isAdded()) {
                    setLoadingState(false);
                    continueWithSetup(footerRight);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 3);
                builder.setTitle(R.string.phone_verification_failure);

                // A host lookup failure is shown as no connection. Any other error gets the
                // generic update message.
                if (retrofitError.getCause() instanceof UnknownHostException) {
                    builder.setMessage(R.string.error_no_connection);
                } else {
                    builder.setMessage(R.string.error_updating_phone_number);
                }

                builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        }));
    }

    /**
     * Skips the call when a request is already in flight or both values are already known.
     * requestingCode is cleared on both success and failure, so a later call can try again.
     */
    public void requestVerificationCode() {
        if (!requestingCode && (uniqueCode == null || verificationNumber == null)) {
            requestingCode = true;
            AutomaticClientInternal.client().apiV3().getVerificationCode(new RetryCallback<>("getVerificationCode", new Callback<ResponsesPublic.PhoneVerificationCode>() {
                @Override
                public void success(ResponsesPublic.PhoneVerificationCode phoneVerificationCode, Response response) {
                    ALog.logInfo("DID RECEIVE PHONE VERIFICATION CODE");

                    uniqueCode = phoneVerificationCode.uniqueCode;
                    verificationNumber = phoneVerificationCode.verificationNumber;

                    requestingCode = false;

                    // Sends now only if the user already asked (smsSent) and Pusher is ready,
                    // finishing a send that was waiting for the code.
                    if (isReadyToVerify() && smsSent) {
                        sendVerificationSms();
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    ALog.logInfo("ERROR: DIDN'T RECEIVE PHONE VERIFICATION CODE");
                    requestingCode = false;

                    if (retrofitError != null) {
                        if (retrofitError.getResponse() != null) {
                            ALog.logInfo(retrofitError.getResponse().getReason());
                        }
                    }
                }
            }));
        }
    }

    /**
     * Dispatches on the right button's tag. SEND_SMS first tries the SIM's own number.
     * SUBMIT_NUMBER sends the code SMS at most once per smsSent. Any other tag means a number was
     * received: enable the emergency status if it is still off, otherwise move on.
     */
    public void continueWithSetup(View v) {
        switch ((Integer) v.getTag()) {
            case FOOTER_ACTION_SEND_SMS:
                final TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                String number = tMgr.getLine1Number();

                // No number from the SIM: switch the button to the submit action and send the SMS
                // immediately if the code and connection are ready.
                if (number == null || number.length() <= 0) {
                    v.setTag(FOOTER_ACTION_SUBMIT_NUMBER);

                    if (isReadyToVerify() && !smsSent) {
                        sendVerificationSms();
                        smsSent = true;

                    }

                } else {
                    showPhoneNumberChoices(PhoneNumberUtils.formatNumber(number));
                }
                break;

            case FOOTER_ACTION_SUBMIT_NUMBER:
                if (isReadyToVerify() && !smsSent) {

                    sendVerificationSms();
                    smsSent = true;
                }

                break;

            default:
                // Example: right after a number arrives with easEnabled false, this calls
                // enableEmergencyStatus and stops. Its success sets easEnabled and calls back
                // here, and the second pass reaches advanceSetupStep or onSetupFinished.
                if (!useAlternateFooter && !UserInfo.getInstance().easEnabled) {
                    enableEmergencyStatus();
                    break;
                }
                if (partOfSetup) {
                    if (getActivity() != null) {
                        ((CrashAlertSetupActivity) getActivity()).advanceSetupStep();
                    }
                } else {
                    ((CrashAlertSetupActivity) getActivity()).onSetupFinished(this);
                }
                break;
        }
    }

    /**
     * The back action, set only with the alternate footer, asks before disabling the emergency
     * status. Cancel and any other tag close the setup.
     */
    public void cancelSetup(View v) {
        switch ((Integer) v.getTag()) {
            case FOOTER_ACTION_BACK:
                confirmDisableEmergency();
                break;
            case FOOTER_ACTION_CANCEL:
                ((CrashAlertSetupActivity) getActivity()).closeSetup();
                break;
            default:
                ((CrashAlertSetupActivity) getActivity()).closeSetup();
                break;
        }
    }

    /**
     * Cancelling timeoutTimer stops a pending verification timeout from popping its dialog after
     * success. numberDisplayed then blocks any further SMS sends. The number is stored in UserInfo
     * as well as shown formatted.
     */
    public void showPhoneNumber(final String number) {
        new MainThreadRunnable() {

            @Override
            public void run() {
                if (timeoutTimer != null)
                    timeoutTimer.cancel();

                numberDisplayed = true;
                UserInfo.getInstance().setPhoneNumber(number);

                phoneNumberTextView.setVisibility(View.VISIBLE);
                phoneNumberTextView.setText(PhoneNumberUtils.formatNumber(number));

                detailTextView.setVisibility(View.GONE);
                phoneImageView.setImageResource(R.drawable.ic_phone_hooray);
            }
        };
    }

    /**
     * Common end point for a number from the Pusher event, the SIM choice dialog or manual entry.
     */
    public void onPhoneNumberReceived(String number) {
        phoneNumber = number;

        if (pusher != null)
            pusher.disconnect();

        showPhoneNumber(number);

        // Clears this flag, since a number has now been confirmed.
        Utils.getDefaultPrefs().edit().putBoolean("validate_phone_on_next_launch", false).apply();

        // The alternate path only waits nextTileDelay and then runs MoveToNextTileTask. The normal
        // path enables the emergency status first.
        if (useAlternateFooter) {
            if (timeoutTimer != null)
                timeoutTimer.cancel();

            timeoutTimer = new Timer();
            timeoutTimer.schedule(new MoveToNextTileTask(), nextTileDelay);

        } else {
            enableEmergencyStatus();
        }

        // no footer action matches this tag, so the next click takes the default path
        footerRight.setTag(1234567);
    }

    /**
     * Without a code yet, it shows loading, arms the 20 s timeout and requests the code. The
     * code-arrival callback sends later, provided smsSent was set. With a code, it texts it to
     * verificationNumber unless a number is already displayed.
     */
    public void sendVerificationSms() {
        if (uniqueCode == null || verificationNumber == null) {
                requestPending = true;
                setLoadingState(true);

                if (timeoutTimer != null)
                    timeoutTimer.cancel();

                timeoutTimer = new Timer();
                timeoutTimer.schedule(new TimeoutOnVerification(), verificationTimeout);

                requestVerificationCode();

        }
        else {

            if (!numberDisplayed) {
                if (timeoutTimer != null)
                    timeoutTimer.cancel();

                // The SMS body is the format resource with the code filled into its "code"
                // placeholder.
                String message = Phrase.from(getResources(), R.string.init_phone_verfication_sms_format).put("code", uniqueCode).format().toString();

                // The broadcast carries the SMS_SENT action that smsSentReceiver is registered
                // for, so the send result restarts or abandons the wait.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 16, new Intent("com.peltanor.intents.SMS_SENT"), 0);
                SmsManager sms = SmsManager.getDefault();
                sms.sendTextMessage(verificationNumber, null, message, pendingIntent, null);

                timeoutTimer = new Timer();
                timeoutTimer.schedule(new TimeoutOnVerification(), verificationTimeout);

                setLoadingState(true);

                // A further click on the right button goes to SUBMIT_NUMBER, which re-sends only
                // while smsSent is false.
                footerRight.setTag(FOOTER_ACTION_SUBMIT_NUMBER);
            }
        }
    }

    /**
     * After confirmation, it posts enabled=false to the server. Only a success while the fragment
     * is resumed clears easEnabled and drops the Pusher subscription. A failure just logs the
     * reason and hides the spinner.
     */
    public void confirmDisableEmergency() {
        final VerifyPhoneFragment fragment = this;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 3);
        builder.setTitle(R.string.disable_embedded_message);
        builder.setMessage(R.string.disable_embedded_message_body);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);

                RequestsInternal.EmergencyStatus eas = new RequestsInternal.EmergencyStatus();
                eas.enabled = false;

                AutomaticClientInternal.client().apiV3().emergencyStatus(eas, new RetryCallback<>("emergencyStatus", eas, RequestsInternal.EmergencyStatus.class, new Callback<String>() {
                    @Override
                    public void success(String s, Response response) {
                        if (isResumed()) {
                            UserInfo.getInstance().easEnabled = false;

                            if (channel != null && pusher != null) {
                                channel.unbind("verification", (fragment));
                                pusher.disconnect();
                            }

                            ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        if (retrofitError != null) {
                            if (retrofitError.getResponse() != null) {
                                ALog.logInfo("error: " + retrofitError.getResponse().getReason());
                            }
                        }

                        if (getActivity() != null)
                            ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
                    }
                }));
            }
        });

        builder.show();
    }

    /**
     * Builds the entry dialog in code and cannot be cancelled by touch. A valid number is accepted
     * as verified. An invalid one shows a toast and opens a new prompt. Cancel asks for
     * confirmation, and "No, Go Back" reopens the prompt.
     */
    private void promptPhoneNumber() {
        final Context context = getActivity();
        if (context != null) {
            final LinearLayout container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);

            final int padding = Utils.dipToPixels(10);
            container.setPadding(padding, padding, padding, padding);

            final TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);

            final EditText input = new EditText(context);
            input.setHint("xxx-xxx-xxxx");
            input.setPadding(padding, padding, padding, padding);
            input.setInputType(InputType.TYPE_CLASS_PHONE);

            tv.setText("We couldn't automatically determine your phone number.  Please enter it below.");

            container.addView(tv);
            container.addView(input);

            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setTitle("Error")
                    .setView(container)
                    .setCancelable(false)
                    .setPositiveButton("Ok",  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String value = input.getText().toString();

                            if (PhoneUtils.isValidNumber(value)) {
                                phoneNumber = value;
                                onPhoneNumberReceived(phoneNumber);
                                dialog.dismiss();
                            }
                            else {
                                Toast.makeText(context, "Invalid phone number.  Please fix.", Toast.LENGTH_LONG).show();

                                promptPhoneNumber();
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                            b.setTitle("Really Cancel?")
                                    .setMessage("Crash Alert will not function without a valid phone number.")
                                    .setCancelable(false)
                                    .setPositiveButton("Yes, Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Only closes the dialog; setup state is left
                                            // unchanged.
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton("No, Go Back", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            promptPhoneNumber();
                                        }
                                    }).show();
                        }
                    })
                    .show();
        }
    }

    /**
     * Requires both server values. A null pusher counts as ready, so verification can proceed
     * without Pusher. Example: code and number known but the connection still connecting gives
     * false. Once it reaches CONNECTED, onConnectionStateChange sends any requested SMS.
     */
    private boolean isReadyToVerify() {
        return  verificationNumber != null &&
                uniqueCode != null &&
                (pusher == null ||
                pusher.getConnection().getState() == ConnectionState.CONNECTED);
    }
}
