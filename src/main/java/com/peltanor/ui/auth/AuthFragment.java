/*
 * Base class for the sign-in fragments. It reads timeout, retry and page limits from integer
 * resources and checks email input. It also keeps a private set of emails used before, merged with
 * the device's Google account names to give suggestions. Failures go through showErrorDialog,
 * which posts AuthFailed on the event bus before anything else and then turns the error state into
 * a dialog. Success goes through handleAuthSuccess, which starts the state machine, creates an
 * OS-level account and finishes the host activity before posting AuthSuccess. Subclasses provide
 * showProgress.
 */
package com.peltanor.ui.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Patterns;

import com.peltanor.AutomaticApplication;
import com.peltanor.R;
import com.peltanor.account.AutomaticAccountService;
import com.peltanor.data.UserInfo;
import com.peltanor.eventbus.EventBus;
import com.peltanor.exceptions.AutomaticException;
import com.peltanor.ui.UIEvents;
import com.peltanor.ui.insights.InsightsActivity;
import com.peltanor.util.ALog;
import com.crashlytics.android.Crashlytics;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class AuthFragment extends Fragment {

    /**
     * These four fields are set in onCreate from resources and stay zero until then, so subclasses
     * must not read them any earlier.
     */
    protected int maxAttempts;
    protected int retryDelay;
    protected int defaultTimeout;
    protected int pageSize;

    /**
     * Each value has its own title and message case in showErrorDialog.
     */
    protected enum ERROR_STATE {NO_INTERNET, INTERNAL_SERVER_ERROR, ACCOUNT_DUPLICATE,
        CREATE_ACCOUNT_TIMEOUT, LOGIN_DENIED, LOGIN_TIMEOUT, TOO_MANY_REQUESTS, ERROR_SAVING_PREFERENCES,
        BAD_REQUEST}

    protected abstract void showProgress(boolean show);

    /** Drawable levels for the input fields' level-list backgrounds. */
    protected static final int LEVEL_NEUTRAL = 0;
    protected static final int LEVEL_FOCUSED = 1;
    protected static final int LEVEL_VALID = 2;
    protected static final int LEVEL_INVALID = 3;
    /**
     * ACTIVE is an alias of FOCUSED, so both select drawable level 1.
     */
    protected static final int LEVEL_ACTIVE = LEVEL_FOCUSED;

    protected static final Pattern EMAIL_PATTERN = android.util.Patterns.EMAIL_ADDRESS;
    /**
     * Set when the object is built, using the application context, so it works before the fragment
     * is attached. The application context must already exist at that point.
     */
    private SharedPreferences emailCachePrefs = AutomaticApplication.getAppContext().getSharedPreferences("email_cache", Context.MODE_PRIVATE);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        defaultTimeout = res.getInteger(R.integer.defaultTimeout);
        maxAttempts = res.getInteger(R.integer.maxAttempts);
        retryDelay = res.getInteger(R.integer.retryDelay);
        pageSize = res.getInteger(R.integer.pageSize);
    }

    protected boolean isValidEmail(CharSequence userName) {
        return userName.length() <= 75 && TextUtils.isGraphic(userName) &&
                EMAIL_PATTERN.matcher(userName).matches();
    }

    /**
     * Shows nothing once the fragment has left its activity, since the builder uses getActivity().
     * AuthFailed is posted before the dialog shows, whatever the cause.
     */
    protected void showErrorDialog(ERROR_STATE cause) {

        EventBus.getSharedBus().post(new UIEvents.AuthFailed());
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        switch (cause) {
            case NO_INTERNET:
                builder.setTitle(getString(R.string.no_internet_title));
                builder.setMessage(getString(R.string.no_internet_message));
                break;
            case INTERNAL_SERVER_ERROR:
                builder.setTitle(getString(R.string.server_error_title));
                builder.setMessage(getString(R.string.server_error_message));
                break;
            case ACCOUNT_DUPLICATE:
                builder.setTitle(getString(R.string.error_account_duplicate_title));
                builder.setMessage(getString(R.string.error_account_duplicate_message));
                break;
            case CREATE_ACCOUNT_TIMEOUT:
                builder.setTitle(getString(R.string.error_account_create_title));
                builder.setMessage(getString(R.string.timeout_message));
                break;
            case LOGIN_DENIED:
                builder.setTitle(getString(R.string.error_oauth_rejected_title));
                builder.setMessage(getString(R.string.error_oauth_rejected_message));
                break;
            case LOGIN_TIMEOUT:
                builder.setTitle(getString(R.string.error_oauth_timeout_title));
                builder.setMessage(getString(R.string.timeout_message));
                break;
            case TOO_MANY_REQUESTS:
                builder.setTitle("Rate Limit Exceeded");
                builder.setMessage("You've tried to do that too many times.  Please wait and try again later.");
                break;
            case ERROR_SAVING_PREFERENCES:
                builder.setTitle("Error Saving Preferences");
                builder.setMessage("Sorry!  We can't seem to log you in.  Please contact help@support.example for assistance.");
                break;
            case BAD_REQUEST:
                builder.setTitle("Invalid Fields");
                builder.setMessage("Please check fields for invalid info.  Passwords must be 8 or more characters with at least one number and one uppercase letter.  Contact help@support.example if you need additional assistance.");
                break;
        }
        // The null listener means OK only closes the dialog.
        builder.setPositiveButton(R.string.dialog_ok, null);
        builder.show();
    }

    protected String[] getCachedEmails() {
        // Needs an attached fragment, because the context comes from getActivity.
        AccountManager manager = AccountManager.get(getActivity().getApplicationContext());
        Account[] accounts = manager.getAccountsByType("com.google");
        // The set from getStringSet is copied into a new HashSet before it is changed. Names found
        // in both the cache and the accounts appear once, and the order of the result is not
        // defined.
        Set<String> emails = new HashSet<String>(emailCachePrefs.getStringSet("email_cache", new HashSet<String>()));
        for (Account account : accounts) {
            // A Google account name is added only if it has the form of an email address.
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                emails.add(account.name);
            }
        }
        return emails.toArray(new String[emails.size()]);
    }

    protected void cacheEmail(String email) {
        // Adds to a copy and writes that copy back, rather than changing the set returned by
        // getStringSet. Adding an email that is already there leaves the set unchanged.
        Set<String> emails = new HashSet<String>(emailCachePrefs.getStringSet("email_cache", new HashSet<String>()));
        emails.add(email);
        emailCachePrefs.edit().putStringSet("email_cache", emails).apply();
    }

    @SuppressWarnings("deprecation")
    protected void handleAuthSuccess() {
        // The state machine starts even when the fragment is detached. Only the account step and
        // the navigation step below depend on isAdded.
        AutomaticApplication.startStateMachineDefault();
        showProgress(false);

        if (isAdded()) {
            boolean success = AutomaticAccountService.createAccountFromActivity(UserInfo.getInstance().getAccessToken(), getActivity());
            // If account creation fails, the failure is logged both locally and to Crashlytics,
            // and InsightsActivity is started directly. On success no activity is started here.
            if (!success){
                ALog.logInfo("AutomaticAccountService.createAccount() failed.  User may not have their account bound at the OS level.");
                Crashlytics.logException(new AutomaticException("AutomaticAccountService.createAccount() failed.  User may not have their account bound at the OS level."));
                startActivity(new Intent(getActivity(), InsightsActivity.class));
            }
            // The auth screen finishes in both cases. overridePendingTransition must follow finish
            // for the fade to apply.
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.finish_fade_in, R.anim.finish_fade_out);
        }
        // This is posted last and even when the fragment is detached, so listeners hear of success
        // only after the activity has been asked to finish.
        EventBus.getSharedBus().post(new UIEvents.AuthSuccess());
    }
}
