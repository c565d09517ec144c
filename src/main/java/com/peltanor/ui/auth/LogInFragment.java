/*
 * Shows the email/password login form and runs a chained sign-in when the form is submitted. Text
 * watchers and focus callbacks keep the field indicator icons and the login button's enabled state
 * in step with input validity. logIn posts a login request, then fetches user prefs, global prefs,
 * an OAuth token and configurations in turn. It may then ask the user to pick a phone number, and
 * it ends with a link-info sync that calls handleAuthSuccess. Apart from the configurations call,
 * whose failure is ignored, a failed step stops the chain and calls showProgress(false) to
 * re-enable the form, usually with an error dialog.
 */
package com.peltanor.ui.auth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.peltanor.AutomaticApplication;
import com.peltanor.BuildConfig;
import com.peltanor.R;
import com.peltanor.data.GlobalPrefsManager;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.UserInfo;
import com.peltanor.data.managers.LogManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.RequestsInternal;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.net.ResponsesPublic;
import com.peltanor.provider.bluetooth.BluetoothProvider;
import com.peltanor.service.gcm.AutGcmRegistrationIntentService;
import com.peltanor.ui.UIEvents;
import com.peltanor.ui.activity.AutomaticActionBarActivity;
import com.peltanor.util.ALog;
import com.peltanor.util.RetryCallback;
import com.peltanor.util.Utils;

import java.net.UnknownHostException;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LogInFragment extends AuthFragment implements TextWatcher {

    private ForgotPasswordFragment forgotPasswordFragment;
    private String loggingInMessage = "Logging in...";

    private ProgressDialog progressDialog;

    /**
     * Bound by the view injector in onCreateView and nulled by ButterKnife.reset in onDestroyView,
     * so these widget fields are only usable while the view exists.
     */
    AutoCompleteTextView emailField;

    AutoCompleteTextView passwordField;

    Button loginButton;

    /**
     * Set through setPrefilledEmail before the view is created; onCreateView copies it into the
     * email field when it is non-null.
     */
    private String prefilledEmail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        ((AutomaticActionBarActivity) getActivity()).getSupportActionBar().show();
        getActivity().setTitle(R.string.automatic_auth);

        View root = inflater.inflate(R.layout.frag_auth_login, container, false);
        // inject must come before the listener and adapter setup below, because that setup
        // dereferences the bound fields.
        ButterKnife.inject(this, root);

        // Created once per view and reused by showProgress for every login attempt.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(loggingInMessage);

        // Both fields report to this fragment's afterTextChanged, which re-validates the whole
        // form on each edit.
        emailField.addTextChangedListener(this);
        passwordField.addTextChangedListener(this);

        // Runs after the watchers are attached, so setting the prefilled text also fires
        // afterTextChanged and updates the button and indicators.
        if(prefilledEmail != null) {
            emailField.setText(prefilledEmail);
        }

        // Suggestions come from getCachedEmails; a successful login adds its account through
        // cacheEmail further down the chain.
        emailField.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, getCachedEmails()));

        return root;
    }

    @Override
    public void onDestroyView() {
        // Dismissing here keeps a showing dialog from outliving the view it belongs to.
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    public void setPrefilledEmail(String email) {
        this.prefilledEmail = email;
    }

    /**
     * Hands the current email text to a new ForgotPasswordFragment and swaps it into
     * fragment_container. The back stack entry lets Back return to this login form.
     */
    public void forgotPassword() {
        forgotPasswordFragment = new ForgotPasswordFragment();
        forgotPasswordFragment.setEmail(emailField.getText().toString());

        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, forgotPasswordFragment).
                addToBackStack("forgotPass").commit();
    }


    /**
     * Reads the form, builds the signed login request and starts the asynchronous chain. Each
     * later request is started from the previous request's success callback, so the steps run
     * strictly in sequence.
     */
    void logIn() {

        final RequestsInternal.Login loginRequest = new RequestsInternal.Login();
        // Only the username is trimmed; the password is sent exactly as typed.
        loginRequest.username = emailField.getText().toString().trim();
        loginRequest.password = passwordField.getText().toString();
        loginRequest.timestamp = System.currentTimeMillis();

        loginRequest.digest = Utils.hmacSha1((loginRequest.username +
                loginRequest.password).toLowerCase() + loginRequest.timestamp.toString());
        loginRequest.app_version = AutomaticClientInternal.APP_VERSIONCODE;
        loginRequest.time_zone = TimeZone.getDefault().getID();
        loginRequest.platform = "android";
        loginRequest.phone_id = Build.SERIAL;


        // Disables the form and shows the progress dialog before the request, so the login cannot
        // be submitted again while it is in flight.
        showProgress(true);
        AutomaticClientInternal.client().logIn(loginRequest, new Callback<ResponsesInternal.Auth>() {

            @Override
            public void success(ResponsesInternal.Auth auth, Response response) {
                // A final copy for the nested anonymous callbacks, which read auth2.username once
                // the global prefs arrive.
                final ResponsesInternal.Auth auth2 = auth;

                // GCM registration starts as soon as the login call succeeds, whether or not the
                // remaining steps do.
                AutomaticApplication.getAppContext().startService(new Intent(AutomaticApplication.getAppContext(),
                        AutGcmRegistrationIntentService.class));

                // The user-prefs and global-prefs requests go through RetryCallback wrappers,
                // while the later token and configuration calls use plain callbacks.
                AutomaticClientInternal.client().apiV3().getUserPrefs(new RetryCallback<>("getUserPrefs", new Callback<String>() {

                    @Override
                    public void success(String userPrefs, Response response) {
                        // If importFromJson returns false, the chain stops: a logout event is
                        // posted and the save-preferences error is shown.
                        if(UserInfo.getInstance().importFromJson(userPrefs)) {

                            AutomaticClientInternal.client().pullGlobalPrefs(new RetryCallback("getGlobalPrefs", new Callback<ResponsesInternal.GlobalPrefs>() {

                                @Override
                                public void success(ResponsesInternal.GlobalPrefs globalPrefs, final Response response) {
                                    GlobalPrefsManager.setGlobalPrefs(globalPrefs);
                                    // The email is cached only after the global prefs arrive, and
                                    // it uses the username returned by the server rather than the
                                    // typed text.
                                    cacheEmail(auth2.username);

                                    // The OAuth token is requested with the credentials kept in
                                    // loginRequest, meaning the trimmed username and the untrimmed
                                    // password.
                                    AutomaticClientInternal.client().getOAuthToken(loginRequest.username, loginRequest.password, new Callback<ResponsesPublic.OAuthResponse>() {

                                        @Override
                                        public void success(ResponsesPublic.OAuthResponse oauthResponse, Response response) {
                                            UserInfo.getInstance().setOAuthResponse(oauthResponse);
                                            AutomaticClientInternal.client().getConfigurations(new Callback<ResponsesInternal.Configurations>() {
                                                @Override
                                                public void success(ResponsesInternal.Configurations configurations, Response response) {
                                                    UserInfo.getInstance().applyConfigurations(configurations);
                                                    // When easEnabled is set and the multidexEnabled
                                                    // build flag is off, syncLinkInfo is deferred until
                                                    // the user picks an entry in the phone dialog.
                                                    if(UserInfo.getInstance().easEnabled && !BuildConfig.multidexEnabled) {
                                                        showPhoneVerificationDialog();
                                                    } else {
                                                        syncLinkInfo();
                                                    }
                                                }

                                                // A failed configurations fetch is logged but does
                                                // not stop sign-in. easEnabled is then read as
                                                // UserInfo already held it, and the same branch as
                                                // on success follows.
                                                @Override
                                                public void failure(RetrofitError error) {
                                                    ALog.logInfo("Failed to get configurations");
                                                    if(UserInfo.getInstance().easEnabled && !BuildConfig.multidexEnabled) {
                                                        showPhoneVerificationDialog();
                                                    } else {
                                                        syncLinkInfo();
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            // isResumed guards the dialog: when the fragment is no
                                            // longer resumed, only the progress state is reset.
                                            if(isResumed()) {
                                                handleLoginError(error);
                                            } else {
                                                showProgress(false);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    ALog.logInfo("Failed to retrieve global prefs");
                                    // Unlike the other failures, this path shows the no-internet
                                    // error whatever the resume state and posts no logout event.
                                    showError(ERROR_STATE.NO_INTERNET);
                                }
                            }));
                        }

                        else {
                            //Log out and report that the preferences could not be saved
                            EventBus.getSharedBus().post(new Events.LogoutAttemptEvent());
                            showErrorDialog(ERROR_STATE.ERROR_SAVING_PREFERENCES);
                            showProgress(false);
                        }
                    }

                    // A failed user-prefs fetch posts a logout event before the usual
                    // resume-guarded error handling.
                    @Override
                    public void failure(RetrofitError error) {
                        //Log out of the automatic service before reporting the error
                        EventBus.getSharedBus().post(new Events.LogoutAttemptEvent());
                        LogManager.getInstance().logMessage("ERROR:  Failed to retrieve keystore");

                        if(isResumed()) {
                            handleLoginError(error);
                        } else {
                            showProgress(false);
                        }
                    }
                }));

            }

            @Override
            public void failure(RetrofitError error) {
                if(isResumed()) {
                    handleLoginError(error);
                } else {
                    showProgress(false);
                }
            }

        });
    }

    /**
     * Lists UserInfo's phone choices in a non-cancelable dialog. Any pick saves UserInfo and
     * continues with syncLinkInfo, so the chain resumes only once the user taps an entry.
     */
    private void showPhoneVerificationDialog() {
        final CharSequence[] items = UserInfo.getInstance().getPhoneNumberChoices();
        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("Verify Phone Number")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The last entry stores the literal "Verify" instead of a number and shows
                        // no toast; with three items, for example, which == 2 takes this branch.
                        if(which == items.length-1) {
                            UserInfo.getInstance().setPhoneNumber("Verify");
                        } else {
                            String choice = items[which].toString();
                            UserInfo.getInstance().setPhoneNumber(choice);
                            Toast.makeText(getActivity(), "Thanks!", Toast.LENGTH_SHORT).show();
                        }
                        UserInfo.getInstance().saveToPreferences();
                        syncLinkInfo();
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Maps the failure to one dialog, checking in this order: unknown host, timeout, HTTP 401,
     * HTTP 429, then anything else as an internal server error. That last case covers, for
     * example, a 500 response or a failure with no response at all. The null checks cover errors
     * that carry no HTTP response. In every case it then resets the form and posts AuthFailed.
     */
    private void handleLoginError(RetrofitError error) {
        if(error.getCause() instanceof UnknownHostException) {
            showErrorDialog(ERROR_STATE.NO_INTERNET);
        } else if(error.getCause() instanceof TimeoutException) {
            showErrorDialog(ERROR_STATE.LOGIN_TIMEOUT);
        } else if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
            showErrorDialog(ERROR_STATE.LOGIN_DENIED);
        } else if (error.getResponse() != null && error.getResponse().getStatus() == 429) {
            showErrorDialog(ERROR_STATE.TOO_MANY_REQUESTS);
        } else {
            showErrorDialog(ERROR_STATE.INTERNAL_SERVER_ERROR);
        }

        error.printStackTrace();
        showProgress(false);
        EventBus.getSharedBus().post(new UIEvents.AuthFailed());
    }


    /**
     * Same tail as handleLoginError, for callers that already know their error state.
     */
    private void showError(ERROR_STATE errorState) {
        showErrorDialog(errorState);
        showProgress(false);
        EventBus.getSharedBus().post(new UIEvents.AuthFailed());
    }


    /**
     * Last step of the chain. It stores every returned LinkInfo marked as synchronized and calls
     * handleAuthSuccess. After that it starts Bluetooth listening if LinkInfoManager reports any
     * reverse-connect link.
     */
    private void syncLinkInfo() {
        AutomaticClientInternal.client().apiV3().getLinkInfo(new Callback<ResponsesInternal.LinkInfoList>() {
            @Override
            public void success(ResponsesInternal.LinkInfoList linkInfoList, Response response) {

                // An empty list saves nothing but still completes sign-in.
                for(ResponsesInternal.LinkInfo linkInfo : linkInfoList.linkInfoList) {
                    linkInfo.isSynchronized = true;
                    LinkInfoManager.getInstance().saveLinkInfo(linkInfo);
                }

                handleAuthSuccess();

                if(LinkInfoManager.anyLinkReverseConnect()) {
                    BluetoothProvider.getInstance().startListening();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ALog.logDebug("Error GETTING LinkInfo");
                // A link-info failure also posts a logout event before the resume-guarded error
                // handling.
                EventBus.getSharedBus().post(new Events.LogoutAttemptEvent());
                if(isResumed()) {
                    handleLoginError(error);
                } else {
                    showProgress(false);
                }
            }
        });
    }

    /**
     * Only the Done action on the password field is handled. With the button enabled it logs in
     * and returns false; otherwise it returns true, so the action is swallowed while the form is
     * invalid. Any other field or action returns false and gets the framework's default handling.
     */
    public boolean onEditorAction(TextView textView, int i) {
        boolean consumed = false;
        if(textView == passwordField && i == EditorInfo.IME_ACTION_DONE) {
            if(loginButton.isEnabled()) {
                logIn();
            } else {
                consumed = true;
            }
        }
        return consumed;
    }

    // true disables the form and shows the progress dialog
    @Override
    protected void showProgress(boolean enabled) {
        // Skipped when the fragment is not added, because network callbacks can arrive after it
        // has left its activity.
        if(isAdded()) {
            emailField.setEnabled(!enabled);
            passwordField.setEnabled(!enabled);
            // Disabling the button also blocks the Done-key path in onEditorAction, which checks
            // isEnabled.
            loginButton.setEnabled(!enabled);

            if(enabled) {
                progressDialog.show();
            } else {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Enables login only when the email passes isValidEmail and the password is 8 to 75 characters
     * long with at least one non-whitespace character (TextUtils.isGraphic). For example, a
     * 7-character password or one made of 8 spaces keeps the button disabled.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        updateFieldIndicators();

        loginButton.setEnabled(
                isValidEmail(emailField.getText()) &&
                        TextUtils.isGraphic(passwordField.getText().toString()) &&
                        passwordField.length() >= 8 &&
                        passwordField.length() <= 75);
    }

    /**
     * Sets levels on each field's left compound drawable (index 0), so both fields need a
     * level-aware left drawable in the layout.
     */
    private void updateFieldIndicators() {
        Drawable field1Image = emailField.getCompoundDrawables()[0];

        // Email states are checked in priority order: valid, then active while focused and at most
        // 75 characters, then neutral when empty or whitespace-only, else invalid. For example,
        // unfocused 80-character text that fails isValidEmail shows as invalid.
        if(isValidEmail(emailField.getText())) {
            field1Image.setLevel(LEVEL_VALID);
        } else if(emailField.isFocused() && emailField.length() <= 75) {
            field1Image.setLevel(LEVEL_ACTIVE);
        } else if(emailField.length() == 0 || !TextUtils.isGraphic(emailField.getText().toString())) {
            field1Image.setLevel(LEVEL_NEUTRAL);
        } else {
            field1Image.setLevel(LEVEL_INVALID);
        }


        Drawable field3Image = passwordField.getCompoundDrawables()[0];
        // The password uses the same 8-to-75 graphic rule as the login button. Unlike the email,
        // an unfocused whitespace-only password that is not empty shows as invalid rather than
        // neutral.
        if(passwordField.length() >= 8 && TextUtils.isGraphic(passwordField.getText().toString()) &&
                passwordField.length() <= 75) {
            field3Image.setLevel(LEVEL_VALID);
        } else if(passwordField.isFocused() && passwordField.length() <= 75) {
            field3Image.setLevel(LEVEL_ACTIVE);
        } else if(passwordField.length() == 0) {
            field3Image.setLevel(LEVEL_NEUTRAL);
        } else {
            field3Image.setLevel(LEVEL_INVALID);
        }
    }

    /**
     * Only a gain of focus triggers a refresh. Because both indicators are recomputed, moving from
     * one field to the other also updates the field that was left.
     */
    public void onFieldFocusChanged(boolean focus) {
        if(focus) {
            updateFieldIndicators();
        }
    }
}
