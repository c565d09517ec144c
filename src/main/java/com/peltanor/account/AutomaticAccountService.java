/*
 * Bound Android service that plugs the app into the platform AccountManager as the authenticator
 * for a single account of its type, and hands server-issued grant tokens to other apps. The static
 * helpers enforce the account rules: getAutomaticAccount and createAccountFromActivity refuse to
 * work with more than one account, and deleteAccounts removes accounts and waits on a semaphore
 * until every removal callback has run. Token requests from other packages go through the inner
 * Authenticator. It checks a trusted-package set filled in onCreate and a set of authorized
 * packages kept in default SharedPreferences, and sends packages that fail these checks to a
 * one-touch authorization activity. grantTokenToApp, called from an activity, fetches a grant
 * token, records the requesting package as authorized, and those packages later receive
 * auth-change and trip-end intents.
 */
package com.peltanor.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.peltanor.AutomaticApplication;
import com.peltanor.R;
import com.peltanor.data.UserInfo;
import com.peltanor.exceptions.AccountException;
import com.peltanor.exceptions.AutomaticNetworkException;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.ResponsesPublic;
import com.peltanor.ui.auth.AuthActivity;
import com.peltanor.ui.auth.OneTouchAuthActivity;
import com.peltanor.util.ALog;
import com.peltanor.util.AsyncRunnable;
import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AutomaticAccountService extends Service {
    /**
     * Created in onCreate and cleared in onDestroy; onBind hands out its binder, so it must exist
     * whenever the system binds.
     */
    private Authenticator authenticator;

    /**
     * Receives the grant token from requestGrantToken, or null when the server request failed.
     */
    public interface CredentialsGrantedCallback {
        public void onCredentialsGranted(String grantToken);
    }

    /**
     * Returns the single account whose type is the automatic_account_name string, or null when
     * none exists. It throws when there is more than one, because the rest of the class assumes a
     * single account. Like the other static synchronized methods, it locks on the class.
     */
    public static synchronized Account getAutomaticAccount() throws AccountException {
        String automaticAccountName = AutomaticApplication.getAppContext().getString(R.string.automatic_account_name);
        final AccountManager account_manager = AccountManager.get(AutomaticApplication.getAppContext());
        final Account[] accounts = account_manager.getAccountsByType(automaticAccountName);
        if (accounts.length > 1) {
            ALog.logInfo("more than one automatic account");
            throw new AccountException("more than one automatic account");
        } else if (accounts.length == 1) {
            return accounts[0];
        }
        return null;
    }

    /**
     * Finishes an add-account flow whose AccountAuthenticatorResponse arrived as an extra on the
     * activity's intent. It returns true only when the account was added and the result was
     * delivered; with no response extra it does nothing and returns false.
     */
    public static synchronized boolean createAccountFromActivity(String authToken,
                                                                 Activity activity) {
        final AccountAuthenticatorResponse response = (AccountAuthenticatorResponse) activity
                .getIntent().getParcelableExtra(
                        AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        boolean success = false;
        if (response != null) {
            final Bundle result = new Bundle();
            try {
                final AccountManager account_manager = AccountManager.get(activity);
                Account[] accounts = account_manager.getAccountsByType(activity
                        .getString(R.string.automatic_account_name));
                // An existing account aborts creation; the catch below reports error -5 to the
                // response, and no second account is added.
                if (accounts.length != 0) {
                    ALog.logInfo("trying to create more than one account");
                    throw new AccountException("trying to create more than one account");
                }
                // The account is added with no password or user data; authToken goes only into the
                // result bundle.
                account_manager
                        .addAccountExplicitly(new Account(activity
                                        .getString(R.string.automatic_account_pretty_name), activity
                                        .getString(R.string.automatic_account_name)), null, null
                        );
                result.putString(AccountManager.KEY_ACCOUNT_NAME,
                        activity.getString(R.string.automatic_account_pretty_name)
                );
                result.putString(AccountManager.KEY_ACCOUNT_TYPE,
                        activity.getString(R.string.automatic_account_token_type)
                );
                result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                response.onResult(result);
                success = true;
            } catch (AccountException e) {
                response.onError(-5,
                        activity.getString(R.string.invalid_account_type)
                );
            }
        }
        return success;
    }

    /**
     * Reads the response, client id and scopes from the activity's intent, using defaultScopes
     * when no scopes extra was sent. On success the caller receives the grant token as both auth
     * token and user data, and requestingPackage joins the authorized set. The activity is
     * finished once the outcome has been reported.
     */
    public static synchronized void grantTokenToApp(final String requestingPackage,
                                                    final String accountType,
                                                    final Activity activity) {
        final AccountAuthenticatorResponse response = (AccountAuthenticatorResponse) activity
                .getIntent().getParcelableExtra(
                        AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        String temp = activity.getIntent().getStringExtra("com.peltanor.client.scopes");
        final String scopes = temp == null?defaultScopes:temp;
        final String clientId = activity.getIntent().getStringExtra("com.peltanor.client_id");
        AutomaticAccountService.log("grantTokenAccessToApp " + requestingPackage + " "
                + clientId);

        // The grant request is made only when account type, response and client id are all
        // present; otherwise the error branch reports -6 straight away.
        if (accountType != null && response != null && clientId != null) {
            AutomaticAccountService.requestGrantToken(clientId, scopes, new CredentialsGrantedCallback() {
                @Override
                public void onCredentialsGranted(final String grantToken) {
                    AutomaticAccountService.log("grant token acquired " + grantToken);
                    // Delivering the result, updating preferences and finishing the activity all
                    // happen on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (grantToken != null) {
                                final Bundle result = new Bundle();
                                result.putString(AccountManager.KEY_ACCOUNT_NAME,
                                        activity.getString(R.string.automatic_account_pretty_name)
                                );
                                result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                                result.putString(AccountManager.KEY_AUTHTOKEN, grantToken);
                                result.putString(AccountManager.KEY_USERDATA, grantToken);
                                response.onResult(result);

                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                                // Copied into a new HashSet before adding, because the set
                                // returned by getStringSet must not be modified; storing a new
                                // instance also makes putStringSet record the change.
                                Set<String> authorizedApps = new HashSet<String>(sharedPreferences.getStringSet("com.peltanor.client.authorized_apps", defaultAuthorizedApps));
                                authorizedApps.add(requestingPackage);
                                // apply writes asynchronously. isAuthorizedApp,
                                // notifyAppsAuthChanged and notifyAppsTripEnded read this same
                                // key.
                                sharedPreferences.edit().putStringSet("com.peltanor.client.authorized_apps", authorizedApps).apply();
                            } else {
                                response.onError(-6, activity.getString(R.string.grant_account_access_failure));
                            }
                            activity.finish();
                        }
                    });
                }
            });
        } else {
            response.onError(-6, activity.getString(
                    R.string.grant_account_invalid_text));
            activity.finish();
        }
    }

    /**
     * Asks the server for a grant token for clientId and scopes. It calls back with the token on
     * success, or with null after logging the error to Crashlytics on failure, so callers need
     * only test for null.
     */
    private static synchronized void requestGrantToken(final String clientId, String scopes,
                                                       final CredentialsGrantedCallback callback) {
        AutomaticClientInternal.client().getGrantToken(clientId, scopes,
                new Callback<ResponsesPublic.GrantTokenResponse>() {
                    @Override
                    public void success(ResponsesPublic.GrantTokenResponse grantTokenResponse,
                                        Response response) {
                        AutomaticAccountService.log("getGrantToken success " +
                                grantTokenResponse.grant_token);
                        callback.onCredentialsGranted(grantTokenResponse.grant_token);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Crashlytics.logException(error);
                        AutomaticAccountService.log("failure " + error);
                        callback.onCredentialsGranted(null);
                    }
                }
        );
    }

    /**
     * Sends an AUTH_TOKEN_CHANGED intent to a fixed MessageService component in each authorized
     * package. When nothing is stored, the default set is used instead; the null check covers that
     * default still being null if this service's onCreate has not run in the process.
     */
    public static synchronized void notifyAppsAuthChanged(Context activity) {
        AutomaticAccountService.log("notifyAppsAuthChanged informing clients");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        Set<String> authorizedApps = sharedPreferences.getStringSet("com.peltanor.client.authorized_apps", defaultAuthorizedApps);
        if (authorizedApps != null) {
            for (String authorizedApp : authorizedApps) {
                // Explicit component: the intent names the package and service class, so it
                // reaches only that package's service.
                ComponentName componentName = new ComponentName(authorizedApp, "com.peltanor.client.MessageService");
                Intent  intent = new Intent("com.peltanor.message.AUTH_TOKEN_CHANGED");
                intent.setComponent(componentName);
                activity.startService(intent);
                AutomaticAccountService.log("reset sent to " + authorizedApp);
            }
            AutomaticAccountService.log("notifyAppsAuthChanged clients informed");
        }
    }

    /**
     * Delivers trip ends the same way as notifyAppsAuthChanged. Every intent carries endTime;
     * address is added only when it is non-null and not "Unknown" in any letter case.
     */
    public static synchronized void notifyAppsTripEnded(long endTime, String address, Context activity) {
        AutomaticAccountService.log("notifyAppsTripEnded informing clients");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        final Set<String> authorizedApps = sharedPreferences.getStringSet("com.peltanor.client.authorized_apps", defaultAuthorizedApps);
        if (authorizedApps != null) {
            AutomaticAccountService.log("notifyAppsTripEnded " +  authorizedApps.size());
            for (String authorizedApp : authorizedApps) {
                ComponentName componentName = new ComponentName(authorizedApp, "com.peltanor.client.MessageService");
                Intent intent = new Intent("com.peltanor.message.TRIP_ENDED");
                if (address != null && !address.equalsIgnoreCase("Unknown")) {
                    intent.putExtra("com.peltanor.message.TRIP_ENDED.address", address);
                }
                intent.putExtra("com.peltanor.message.TRIP_ENDED.endtime", endTime);
                intent.setComponent(componentName);
                activity.startService(intent);
                AutomaticAccountService.log("trip ended sent  to " + authorizedApp);
            }
            AutomaticAccountService.log("notifyAppsTripEnded done");
        }
    }

    /**
     * Turns a missing account into an AccountException after logging it to Crashlytics. When there
     * are several accounts, getAutomaticAccount throws and that exception passes up from here.
     */
    public static void ensureAccountExists() throws AccountException {
        if (getAutomaticAccount() == null) {
            ALog.logInfo("Accounts or OAuth Failure: Did not find account while updating the auth token");
            Crashlytics.logException(new AutomaticNetworkException("Accounts or OAuth Failure: Did not find " +
                    "account while updating the auth token"));
            throw new AccountException("");
        }
    }

    /**
     * Callback for deleted accounts. Indicated whether or not all accounts where deleted
     */
    public interface AccountDeletionCallback {
        /**
         * allSuccess is false when at least one removal returned false or threw.
         */
        void deleted(boolean allSuccess);
    }

    /**
     * Delete Automatic accounts, optionally keeping the first one.
     *
     * @param recreateInvisibleAccount if true, the first account is kept
     * @param callback                 told whether all removals succeeded; may be null
     */
    public static void deleteAccounts(boolean recreateInvisibleAccount, AccountDeletionCallback callback) {
        final boolean keepInvisibleAccount = recreateInvisibleAccount;
        // keep is the index of the first account removed: 0 removes all of them, 1 leaves
        // accounts[0]. For example, three accounts with keep 1 remove accounts[1] and accounts[2]
        // and wait for two callbacks.
        final int keep = keepInvisibleAccount ? 1 : 0;
        final AccountDeletionCallback actual = callback;
        log("deleteAccounts");
        // run blocks on allDone, and the removal callbacks are posted to the main thread because
        // no handler is given, so run must not execute on the main thread.
        new AsyncRunnable() {
            @Override
            public void run() {
                // OAuth data is cleared before the lookup, even when no account ends up being
                // removed.
                UserInfo.getInstance().clearOAuthResponse();
                String automaticAccountType = AutomaticApplication
                        .getAppContext().getString(R.string.automatic_account_name);
                AccountManager accountManager = AccountManager.get(AutomaticApplication
                        .getAppContext());
                Account[] accounts = accountManager
                        .getAccountsByType(automaticAccountType);
                // Returns early and reports success when nothing lies beyond the kept account:
                // zero accounts, or one account with keep 1.
                if (accounts.length - keep < 1) {
                    // nothing to do
                    if (actual != null){
                        actual.deleted(true);
                    }
                    return;
                }
                try {
                    // Counts down once per removal callback; the callback that brings it to zero
                    // releases allDone, so acquire returns only after every removal has reported.
                    final AtomicInteger count = new AtomicInteger(accounts.length - keep);
                    final Semaphore allDone = new Semaphore(0);
                    final AtomicBoolean allSuccess = new AtomicBoolean(true);
                    log("deleteAccounts no accounts = " + accounts.length);
                    for (int i = keep; i < accounts.length; i++) {
                        // The null handler argument makes AccountManager run this callback on the
                        // main thread.
                        accountManager.removeAccount(accounts[i],
                                new AccountManagerCallback<Boolean>() {
                                    @Override
                                    public void run(AccountManagerFuture<Boolean> accountManagerFuture) {
                                        log("deleteAccounts callback");
                                        boolean result;
                                        try {
                                            result = accountManagerFuture.getResult();
                                        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                                            result = false;
                                        }
                                        log("deleteAccounts callback result = " + result);

                                        if (!result) {
                                            allSuccess.set(false);
                                        }
                                        int num = count.decrementAndGet();
                                        if (num < 1) {
                                            allDone.release();
                                        }
                                    }
                                }, null
                        );
                    }
                    log("deleteAccounts waiting for all to complete");
                    // Blocks until the last callback releases the single permit.
                    allDone.acquire();
                    log("deleteAccounts finished " + allSuccess.get());
                    if (actual != null) {
                        actual.deleted(allSuccess.get());
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Serves the AccountManager requests for this account type. Only addAccount,
     * confirmCredentials and getAuthToken do work; the other four methods throw
     * UnsupportedOperationException.
     */
    public class Authenticator extends AbstractAccountAuthenticator {

        public Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(
                AccountAuthenticatorResponse accountAuthenticatorResponse, String s) {
            log("editProperties");
            throw new UnsupportedOperationException();
        }

        /**
         * Allows one account of accountType: when one already exists, the result is error -4. For
         * the matching account and token types, it either creates the account at once with an
         * access token already held by UserInfo, or returns an AuthActivity intent that carries
         * the response. Any other pair of types gets error -2.
         */
        @Override
        synchronized public Bundle addAccount(
                final AccountAuthenticatorResponse response, String accountType, String authTokenType,
                String[] features, Bundle bundle) {
            // implements creation of an automatic account. we only allow the creation of one account.
            final Bundle result = new Bundle();
            logBundle("addAccount", bundle);
            // AccountManager puts the caller's package under androidPackageName in the options
            // bundle; it is forwarded to AuthActivity.
            final String requestingPackage = bundle.getString("androidPackageName");
            final AccountManager account_manager = AccountManager.get(AutomaticAccountService.this);
            final Account[] accounts = account_manager.getAccountsByType(accountType);

            if (accounts.length != 0) {
                result.putInt(AccountManager.KEY_ERROR_CODE,
                        -4
                );
                result.putString(AccountManager.KEY_ERROR_MESSAGE,
                        getString(R.string.invalid_account_type)
                );
            } else if (accountType
                    .equals(getString(R.string.automatic_account_name))
                    && getString(R.string.automatic_account_token_type)
                    .equals(authTokenType)) {
                String accessToken = UserInfo.getInstance().getAccessToken();

                // An empty token is treated like null, so the user goes through AuthActivity.
                if (accessToken != null && accessToken.length() > 0) {
                    // an access token already exists, so create the account with it
                    AutomaticAccountService.log("migrating - creating returning auth token");
                    final Account account = new Account(
                            getString(R.string.automatic_account_pretty_name),
                            getString(R.string.automatic_account_name)
                    );
                    account_manager.addAccountExplicitly(account, null, null);
                    result.putString(AccountManager.KEY_ACCOUNT_NAME,
                            getString(R.string.automatic_account_pretty_name));
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE,
                            getString(R.string.automatic_account_token_type));
                    result.putString(AccountManager.KEY_AUTHTOKEN, accessToken);
                } else {
                    // launch activity to add account.
                    AutomaticAccountService.log("launching activity to add account");
                    Intent intent = new Intent(AutomaticAccountService.this, AuthActivity.class);
                    intent.putExtra("account_type", accountType);
                    intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
                    intent.putExtra("com.peltanor.client.package", requestingPackage);
                    result.putParcelable(AccountManager.KEY_INTENT, intent);
                }
            } else {
                AutomaticAccountService.log("error - account and token type are bad or untrusted app");
                result.putInt(AccountManager.KEY_ERROR_CODE,
                        -2
                );
                result.putString(AccountManager.KEY_ERROR_MESSAGE,
                        getString(R.string.invalid_token_type)
                );
            }
            return result;
        }

        /**
         * Hands a grant token to another app. The caller's package is read from a custom bundle
         * key; unless that package is both trusted and already authorized, OneTouchAuthActivity is
         * started and its intent is also returned. Otherwise the method returns null and answers
         * later through response, with the token under KEY_USERDATA or error -3.
         */
        @Override
        public Bundle confirmCredentials(
                final AccountAuthenticatorResponse response, Account account, Bundle bundle) {
            logBundle("confirmCredentials", bundle);
            final String clientId = bundle.getString("com.peltanor.client_id");
            final String scopes = bundle.getString("com.peltanor.client.scopes");
            final String mScopes = scopes == null ? defaultScopes : scopes;
            ALog.logInfo(String.format("getAuthToken client_id=%s scopes=%s", clientId, mScopes));
            final Bundle result = new Bundle();
            String requestingPackage = bundle.getString("com.peltanor.client.package");

            AutomaticAccountService.log("requestingPackage " + requestingPackage);

            if (!isTrustedPackage(requestingPackage) || !isAuthorizedApp(requestingPackage)) {
                ALog.logInfo("new app requesting access - launch one-touch-auth");
                Intent intent = new Intent(AutomaticAccountService.this, OneTouchAuthActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("com.peltanor.client.package", requestingPackage);
                intent.putExtra("com.peltanor.client_id", clientId);
                intent.putExtra("com.peltanor.client.scopes", mScopes);
                intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
                intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.automatic_account_token_type));
                intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, getString(R.string.automatic_account_pretty_name));
                // The activity is started here as well as returned in KEY_INTENT.
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
                AutomaticAccountService.this.startActivity(intent);
                result.putParcelable(AccountManager.KEY_INTENT, intent);
            } else {
                AutomaticAccountService.log("trusted app returning grant token");
                AutomaticAccountService.requestGrantToken(clientId, mScopes, new CredentialsGrantedCallback() {
                    @Override
                    public void onCredentialsGranted(String grantToken) {
                        if (grantToken != null) {
                            AutomaticAccountService.log("grant token returned automatically to app");
                            result.putString(AccountManager.KEY_ACCOUNT_NAME, getString(
                                    R.string.automatic_account_pretty_name));
                            result.putString(AccountManager.KEY_ACCOUNT_TYPE, getString(
                                    R.string.automatic_account_token_type));
                            result.putString(AccountManager.KEY_USERDATA, grantToken);
                        } else {
                            result.putInt(AccountManager.KEY_ERROR_CODE,
                                    -3);
                            result.putString(AccountManager.KEY_ERROR_MESSAGE,
                                    getString(R.string.grant_account_access_failure));
                        }
                        response.onResult(result);
                    }
                });
                // Returning null tells AccountManager that the answer will come through response,
                // which the callback above calls.
                return null;
            }
            return result;
        }

        /**
         * Returns error -3 when the account lookup throws because several accounts exist.
         * Otherwise the token type and the caller's androidPackageName must match; a trusted
         * package that is not yet authorized is sent to OneTouchAuthActivity, and an authorized
         * one gets a grant token as KEY_AUTHTOKEN, delivered asynchronously.
         */
        @Override
        public Bundle getAuthToken(final AccountAuthenticatorResponse response, Account account,
                                   String authTokenType, Bundle bundle) {
            logBundle("getAuthToken", bundle);
            final String clientId = bundle.getString("com.peltanor.client_id");
            final String scopes = bundle.getString("com.peltanor.client.scopes");
            final String mScopes = scopes == null ? defaultScopes : scopes;
            log("getAuthToken " + clientId);
            final Bundle result = new Bundle();

            try {
                // Called only for its exception; a missing account returns null here and does not
                // stop the request.
                getAutomaticAccount();
            } catch (AccountException e) {
                result.putInt(AccountManager.KEY_ERROR_CODE,
                        -3);
                result.putString(AccountManager.KEY_ERROR_MESSAGE,
                        getString(R.string.account_corrupted));
                return result;
            }
            String requestingPackage = bundle.getString("androidPackageName");

            // Failing either check gives -3 with the account_corrupted message; only trusted
            // packages can go further.
            if (!authTokenType.equals(getString(R.string.automatic_account_token_type)) ||
                    !isTrustedPackage(requestingPackage)) {
                log("bad token type");
                result.putInt(AccountManager.KEY_ERROR_CODE,
                        -3);
                result.putString(AccountManager.KEY_ERROR_MESSAGE,
                        getString(R.string.account_corrupted));
            } else {
                log("requestingPackage " + requestingPackage);

                if (!isAuthorizedApp(requestingPackage)) {

                    ALog.logInfo("new app requesting access - launch one-touch-auth");
                    Intent intent = new Intent(AutomaticAccountService.this, OneTouchAuthActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("com.peltanor.client.package", requestingPackage);
                    intent.putExtra("com.peltanor.client_id", clientId);
                    intent.putExtra("com.peltanor.client.scopes", mScopes);
                    intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
                    intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.automatic_account_token_type));
                    intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, getString(R.string.automatic_account_pretty_name));
                    AutomaticAccountService.this.startActivity(intent);
                    result.putParcelable(AccountManager.KEY_INTENT, intent);
                } else {
                    ALog.logInfo("trusted app returning grant token");
                    AutomaticAccountService.requestGrantToken(clientId, mScopes, new CredentialsGrantedCallback() {
                        @Override
                        public void onCredentialsGranted(String grantToken) {
                            if (grantToken != null) {
                                ALog.logInfo("grant token returned automatically to app");
                                result.putString(AccountManager.KEY_ACCOUNT_NAME, getString(R.string.automatic_account_pretty_name));
                                result.putString(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.automatic_account_token_type));
                                result.putString(AccountManager.KEY_AUTHTOKEN, grantToken);
                            } else {
                                result.putInt(AccountManager.KEY_ERROR_CODE, -3);
                                result.putString(AccountManager.KEY_ERROR_MESSAGE, getString(R.string.grant_account_access_failure));
                            }
                            response.onResult(result);
                        }
                    });
                    // null again means the result arrives later through response.onResult in the
                    // callback.
                    return null;
                }
            }
            return result;
        }

        @Override
        public String getAuthTokenLabel(String s) {
            log("getAuthTokenLabel");
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse,
                                        Account account, String s, Bundle bundle) {
            log("updateCredentials");
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse accountAuthenticatorResponse,
                                  Account account, String[] strings) {
            log("hasFeatures");
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Both sets start null and are created in onCreate. defaultAuthorizedApps stays empty and is
     * only the fallback when no authorized_apps preference has been stored yet.
     */
    private static Set<String> defaultAuthorizedApps = null;
    private static Set<String> trustedPackages = null;
    /**
     * Used whenever a request carries no scopes value; the scopes are separated by spaces.
     */
    private static String defaultScopes =
            "scope:user:profile scope:trip scope:behavior scope:location scope:vehicle:profile scope:vehicle:events";


    /**
     * The body is empty, so every log call, including those made by logBundle, produces no output.
     */
    static void log(String message){}

    /**
     * Logs only the bundle's keys, never their values.
     */
    static void logBundle(String message, Bundle bundle) {
        log(message);
        Set<String> set = bundle.keySet();
        Iterator<String> iter = set.iterator();
        while (iter.hasNext()) {
            log("\t" + message + " key " + iter.next());
        }
    }

    /**
     * The static sets are filled only when they are null, so a service recreated in the same
     * process keeps the existing instances.
     */
    @Override
    public void onCreate() {
        log("AutomaticAccountService created");
        authenticator = new Authenticator(this);

        if (defaultAuthorizedApps == null) {
            defaultAuthorizedApps = new HashSet<String>();
        }

        if (trustedPackages == null) {
            trustedPackages = new HashSet<String>();
            trustedPackages.add("com.peltanor.licenseplus");
        }
    }

    @Override
    public void onDestroy() {
        log("AutomaticAccountService destroyed");
        authenticator = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the authenticator's binder, which is how AccountManager reaches the
        // Authenticator methods.
        return authenticator.getIBinder();
    }

    /**
     * Checks the stored authorized_apps set, or the empty default when none is stored; a null
     * packageName returns false because equals on a stored name never matches null.
     */
    boolean isAuthorizedApp(String packageName) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Set<String> authorizedApps = sharedPreferences.getStringSet("com.peltanor.client.authorized_apps",defaultAuthorizedApps);

        for (String authorizedApp : authorizedApps) {
            if (authorizedApp.equals(packageName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Membership test against the fixed set filled in onCreate; null is rejected first.
     */
    boolean isTrustedPackage(String packageName) {
        if (packageName == null) {
            return false;
        }
        for (String trustedPackage : trustedPackages) {
            if (packageName.equals(trustedPackage)) {
                return true;
            }
        }

        return false;
    }
}
