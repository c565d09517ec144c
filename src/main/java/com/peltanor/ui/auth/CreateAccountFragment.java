/*
 * Runs the sign-up form: five text fields are checked on every edit, which enables the create
 * button and sets indicator drawable levels. createAccount sends a NewAccount request. On success
 * it starts the GCM registration service, pulls global prefs through a RetryCallback, requests an
 * OAuth token, stores it, starts a configurations fetch without waiting, and then calls the
 * inherited no-argument handleAuthSuccess. A failure at any step shows an error dialog and calls
 * showProgress(false). onCreateView must inject the views before any text or focus callback can
 * run, and onDestroyView nulls them again.
 */
package com.peltanor.ui.auth;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.AutomaticApplication;
import com.peltanor.R;
import com.peltanor.data.GlobalPrefsManager;
import com.peltanor.data.UserInfo;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.RequestsInternal;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.net.ResponsesPublic;
import com.peltanor.service.gcm.AutGcmRegistrationIntentService;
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

public class CreateAccountFragment extends AuthFragment implements TextWatcher {

    /**
     * Fixed text that onCreateView puts on progressDialog.
     */
    private String progressMessage = "Creating account...";
    /**
     * Created in onCreateView, shown and hidden by showProgress, and dismissed in onDestroyView.
     */
    private ProgressDialog progressDialog;

    /**
     * This field and the view fields below are set by ButterKnife.inject and are null before
     * onCreateView and after onDestroyView.
     */
    AutoCompleteTextView firstNameText;

    AutoCompleteTextView lastNameText;

    AutoCompleteTextView emailText;

    AutoCompleteTextView passwordText;

    AutoCompleteTextView passwordVerifyText;

    Button createAccountButton;

    View tooltip;

    TextView tooltipTextView;

    TextView termsAndConditions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AutomaticActionBarActivity)getActivity()).getSupportActionBar().show();
        // Sets the activity title.
        getActivity().setTitle(R.string.auth_create_account_action_bar_title);
        View view = inflater.inflate(R.layout.fragment_auth_create_account, container, false);
        // Must come before the listener setup below, because every view field is null until inject
        // fills it.
        ButterKnife.inject(this, view);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(progressMessage);

        // The same TextWatcher is registered on all five fields, so an edit to any of them reruns
        // afterTextChanged for the whole form.
        firstNameText.addTextChangedListener(this);
        lastNameText.addTextChangedListener(this);
        emailText.addTextChangedListener(this);
        passwordText.addTextChangedListener(this);
        passwordVerifyText.addTextChangedListener(this);

        // Email suggestions come from getCachedEmails() and feed the dropdown on the email
        // field.
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(getActivity(), android.R.layout
                        .simple_dropdown_item_1line, getCachedEmails());
        emailText.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Dismisses the dialog so it does not stay on screen once the form's views are gone.
        progressDialog.dismiss();
        // After this, the view fields are null. showProgress returns early on that, so network
        // callbacks that arrive late leave the form alone.
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    /**
     * Names and email are trimmed and the password is not, so spaces at either end of the password
     * are part of what is sent.
     */
    void createAccount() {
        final RequestsInternal.NewAccount account = new RequestsInternal.NewAccount();
        account.first_name = firstNameText.getText().toString().trim();
        account.last_name = lastNameText.getText().toString().trim();
        account.username = emailText.getText().toString().trim();
        account.password = passwordText.getText().toString();
        account.digest = Utils.hmacSha1((account.username + account.password).toLowerCase());
        account.app_version = AutomaticClientInternal.APP_VERSIONCODE;
        account.time_zone = TimeZone.getDefault().getID();
        account.platform = "android";
        account.phone_id = Build.SERIAL;
        // Disables every field and the button before the request goes out, so a second tap cannot
        // start another request.
        showProgress(true);
        AutomaticClientInternal.client()
                .createAccount(account, new Callback<ResponsesInternal.Auth>() {
                    @Override
                    public void success(ResponsesInternal.Auth auth, Response response) {
                        handleAuthSuccess(auth, response);
                    }

                    // The steps run in sequence, each one inside the previous step's success
                    // callback. From the auth response only username is used. The token request
                    // uses the credentials from the final account captured above.
                    void handleAuthSuccess(final ResponsesInternal.Auth auth, Response response) {
                        Context context = AutomaticApplication.getAppContext();
                        Intent intent = new Intent(context, AutGcmRegistrationIntentService.class);
                        context.startService(intent);

                        AutomaticClientInternal.client().pullGlobalPrefs(
                                new RetryCallback("getGlobalPrefs", new
                                        Callback<ResponsesInternal.GlobalPrefs>() {
                                    @Override
                                    public void success(ResponsesInternal.GlobalPrefs
                                                                globalPrefs,
                                                        Response response) {
                                        handleGlobalPrefs(globalPrefs, response);
                                    }

                                    void handleGlobalPrefs(ResponsesInternal.GlobalPrefs
                                                                   globalPrefs, Response response) {
                                        // Global prefs are stored before the token request starts.
                                        // cacheEmail records the server-returned username, which
                                        // getCachedEmails can offer on a later visit.
                                        GlobalPrefsManager.setGlobalPrefs(globalPrefs);
                                        cacheEmail(auth.username);

                                        AutomaticClientInternal.client().getOAuthToken(account.username,
                                                account.password, new Callback<ResponsesPublic.OAuthResponse>() {
                                            @Override
                                            public void success(ResponsesPublic.OAuthResponse
                                                                        oAuthResponse,
                                                                Response response) {

                                                handleOAuthResponse(oAuthResponse, response);
                                            }

                                            void handleOAuthResponse(ResponsesPublic
                                                                             .OAuthResponse
                                                                             oAuthResponse,
                                                                     Response response) {
                                                // The token is stored before the configurations
                                                // request and before the hand-off, so the code that
                                                // runs next can already use it.
                                                UserInfo.getInstance().setOAuthResponse(oAuthResponse);
                                                // Configurations are fetched without blocking.
                                                // handleAuthSuccess runs right after this request is
                                                // queued and does not wait for the reply, so a
                                                // failure here is only logged.
                                                AutomaticClientInternal.client().getConfigurations(new Callback<ResponsesInternal.Configurations>() {
                                                    @Override
                                                    public void success(ResponsesInternal.Configurations configurations, Response response) {
                                                        handleConfigurations(configurations, response);
                                                    }

                                                    void handleConfigurations(ResponsesInternal.Configurations
                                                                                      configurationList, Response response) {
                                                        UserInfo.getInstance().applyConfigurations(configurationList);
                                                    }

                                                    @Override
                                                    public void failure(RetrofitError error) {
                                                        ALog.logInfo("Failed to get configurations");
                                                    }
                                                });
                                                // Passes control to the fragment-level
                                                // handleAuthSuccess, not to the anonymous callback's
                                                // method of the same name, which takes arguments.
                                                CreateAccountFragment.this.handleAuthSuccess();
                                            }

                                            @Override
                                            public void failure(RetrofitError error) {
                                                ALog.logInfo("Failed to get token");
                                                // A token failure is reported as an internal server
                                                // error, whatever its cause.
                                                showErrorDialog(ERROR_STATE.INTERNAL_SERVER_ERROR);
                                                showProgress(false);
                                            }
                                        });
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        ALog.logInfo( "Failed to retrieve global prefs");
                                        // Any global-prefs failure that reaches this callback is
                                        // reported as no internet.
                                        showErrorDialog(ERROR_STATE.NO_INTERNET);
                                        showProgress(false);
                                    }
                                }));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Network causes are checked before HTTP status. For example, a 409
                        // response maps to ACCOUNT_DUPLICATE, while a 503 response, or an error
                        // with no response and an unmatched cause, falls through to
                        // INTERNAL_SERVER_ERROR.
                        if (error.getCause() instanceof UnknownHostException) {
                            showErrorDialog(ERROR_STATE.NO_INTERNET);
                        } else if (error.getCause() instanceof TimeoutException) {
                            showErrorDialog(ERROR_STATE.CREATE_ACCOUNT_TIMEOUT);
                        } else if (error.getResponse() != null && error.getResponse().getStatus() == 409) {
                            showErrorDialog(ERROR_STATE.ACCOUNT_DUPLICATE);
                        } else if (error.getResponse() != null && error.getResponse().getStatus() == 429) {
                            showErrorDialog(ERROR_STATE.TOO_MANY_REQUESTS);
                        } else if (error.getResponse() != null && error.getResponse().getStatus() == 400) {
                            showErrorDialog(ERROR_STATE.BAD_REQUEST);
                        } else {
                            showErrorDialog(ERROR_STATE.INTERNAL_SERVER_ERROR);
                        }
                        error.printStackTrace();
                        // Re-enables the form last. This does nothing if the view was already
                        // destroyed.
                        showProgress(false);
                    }
                });
    }

    /**
     * Acts only on Done from the confirmation field. With the button enabled, it submits and
     * returns false. With the button disabled, it returns true, which marks the action handled so
     * the TextView's default Done handling is skipped.
     */
    public boolean handleEditorAction(TextView v, int id) {
        if (v == passwordVerifyText && id == EditorInfo.IME_ACTION_DONE) {
            if (createAccountButton.isEnabled()) {
                createAccount();
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void showProgress(boolean isLoading) {
        // Network callbacks can arrive after onDestroyView has nulled the fields, so a null
        // firstNameText stops the method here.
        if (firstNameText == null) {
            return;
        }
        firstNameText.setEnabled(!isLoading);
        lastNameText.setEnabled(!isLoading);
        emailText.setEnabled(!isLoading);
        passwordText.setEnabled(!isLoading);
        passwordVerifyText.setEnabled(!isLoading);
        // Ending progress enables the button without calling isFormValid. The next text edit
        // recomputes it.
        createAccountButton.setEnabled(!isLoading);
        if (isLoading) {
            progressDialog.show();
        } else {
            // hide, not dismiss, keeps the one dialog reusable for the next attempt. It is
            // dismissed only in onDestroyView.
            progressDialog.hide();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Validity and every indicator are recomputed on each edit of any of the five fields.
        Boolean valid = isFormValid();
        updateIndicators();
        createAccountButton.setEnabled(valid);
    }

    /**
     * TextUtils.isGraphic is true when at least one character is not whitespace. Both names need
     * such a character and at most 75 characters, the password needs 8 to 75 characters, and the
     * confirmation must be equal to it. The password has no isGraphic check of its own, but being
     * equal to a confirmation that passes isGraphic implies one. For example, "abc12345" passes on
     * length, while "abc1234" or a 76-character password fails.
     */
    private boolean isFormValid() {
        return TextUtils.isGraphic(firstNameText.getText().toString())
                && TextUtils.isGraphic(lastNameText.getText().toString())
                && isValidEmail(emailText.getText())
                && passwordText.length() >= 8
                && TextUtils.isGraphic(passwordVerifyText.getText().toString())
                && passwordText.getText().toString().equals(passwordVerifyText.getText().toString())
                && firstNameText.length() <= 75
                && lastNameText.length() <= 75
                && passwordText.length() <= 75
                && passwordVerifyText.length() <= 75;

    }

    /**
     * Sets the levels of each field's left compound drawable, so the layout must give these fields
     * one. Within each if-chain the order decides the result: focus comes first for the names, but
     * a valid address comes first for the email.
     */
    private void updateIndicators() {
        // One indicator on the first name field covers both name fields.
        Drawable firstNameDrawable = firstNameText.getCompoundDrawables()[0];
        if ((firstNameText.isFocused() || lastNameText.isFocused())
                && firstNameText.length() <= 75
                && lastNameText.length() <= 75) {
            firstNameDrawable.setLevel(LEVEL_FOCUSED);
        } else if (firstNameText.length() == 0 && lastNameText.length() == 0) {
            // Reached only when neither name field is focused and both are empty.
            firstNameDrawable.setLevel(LEVEL_NEUTRAL);
        } else if (firstNameText.length() > 0
                && TextUtils.isGraphic(firstNameText.getText())
                && lastNameText.length() > 0
                && TextUtils.isGraphic(lastNameText.getText())
                && firstNameText.length() <= 75
                && lastNameText.length() <= 75) {
            firstNameDrawable.setLevel(LEVEL_VALID);
        } else {
            // Covers one name filled and the other empty, a name made only of whitespace, and a
            // name over 75 characters. An 80-character first name shows invalid even while
            // focused, because the focused branch fails its length check.
            firstNameDrawable.setLevel(LEVEL_INVALID);
        }

        Drawable emailDrawable = emailText.getCompoundDrawables()[0];
        // A valid address shows as valid even while it is being typed into, because this test
        // comes before the focus test.
        if (isValidEmail(emailText.getText())) {
            emailDrawable.setLevel(LEVEL_VALID);
        } else if (emailText.isFocused() && emailText.length() <= 75) {
            emailDrawable.setLevel(LEVEL_FOCUSED);
        } else if (emailText.length() == 0) {
            emailDrawable.setLevel(LEVEL_NEUTRAL);
        } else {
            emailDrawable.setLevel(LEVEL_INVALID);
        }

        String currentPassword = passwordText.getText().toString();
        // The tooltip shows only while the password field is focused, contains a non-whitespace
        // character and is shorter than 8. The format argument is the number of characters still
        // needed: 5 typed gives 3.
        if (passwordText.isFocused() && TextUtils.isGraphic(currentPassword) &&
                currentPassword.length() < 8) {
            tooltipTextView.setText(((getString(R.string.create_account_tooltip, 8 -
                    currentPassword.length()))));
            tooltip.setVisibility(View.VISIBLE);
        } else {
            tooltip.setVisibility(View.GONE);
        }

        Drawable passwordDrawable = passwordText.getCompoundDrawables()[0];
        String currentPasswordVerify = passwordVerifyText.getText().toString();
        // The password turns valid only once the confirmation matches, so typing a long enough
        // password alone leaves it focused or invalid.
        if (currentPassword.length() >= 8
                && currentPassword.length() <= 75
                && TextUtils.isGraphic(currentPassword)
                && currentPassword.compareTo(currentPasswordVerify) == 0) {
            passwordDrawable.setLevel(LEVEL_VALID);
        } else if (passwordText.isFocused() && currentPassword.length() <= 75 && TextUtils
                .isGraphic(currentPassword)) {
            passwordDrawable.setLevel(LEVEL_FOCUSED);
        } else if (passwordVerifyText.isFocused()) {
            // While the confirmation is focused, it must be a prefix of the password. With
            // "abcdefgh", "abc" shows focused, and "abx" or anything longer than the password
            // shows invalid. The length test runs first so substring never goes past the end of
            // the password.
            if (currentPasswordVerify.length() > currentPassword.length() ||
                    currentPassword.substring(0, currentPasswordVerify.length())
                            .compareTo(currentPasswordVerify) != 0) {
                passwordDrawable.setLevel(LEVEL_INVALID);
            } else {
                passwordDrawable.setLevel(LEVEL_FOCUSED);
            }
        } else if (currentPassword.length() == 0) {
            passwordDrawable.setLevel(LEVEL_NEUTRAL);
        } else {
            passwordDrawable.setLevel(LEVEL_INVALID);
        }
    }

    /**
     * Only gaining focus refreshes the indicators. A field that loses focus is redrawn only when
     * another bound field gains focus or any text changes.
     */
    public void onFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            updateIndicators();
        }
    }

    void showTerms() {
        TermsFragment termsFragment = new TermsFragment();
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view in the window supplies the token. The first name field is used to hide the soft
        // keyboard before the dialog opens.
        imm.hideSoftInputFromWindow(firstNameText.getWindowToken(), 0);

        // Uses the activity's framework FragmentManager.
        termsFragment.show(getActivity().getFragmentManager(), "fragment_terms");
    }

}
