/*
 * Decides at startup where to send the user. If an account exists, it opens insights; if not, it
 * runs the AccountManager add-account flow and opens insights once that flow returns a result. If
 * the account lookup throws AccountException, accounts are deleted and the lookup runs once more
 * inside the deletion callback. A second failure is only logged, so nothing is launched. The
 * activity never sets a content view.
 */
package com.peltanor.ui.launch;

import com.peltanor.R;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;

import com.peltanor.account.AutomaticAccountService;
import com.peltanor.exceptions.AccountException;
import com.peltanor.ui.insights.InsightsActivity;
import com.peltanor.util.ALog;

import java.io.IOException;

public class LaunchActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Account automaticAccount = AutomaticAccountService.getAutomaticAccount();
            handleAccount(automaticAccount);
        } catch (AccountException e) {
            AutomaticAccountService.deleteAccounts(true,
                    new AutomaticAccountService.AccountDeletionCallback() {
                        // The success flag is not checked, so the retry runs whether or not
                        // deletion worked.
                        @Override public void deleted(boolean success) {
                            // Retry once the accounts have been deleted
                            try {
                                Account account = AutomaticAccountService.getAutomaticAccount();
                                handleAccount(account);
                            } catch (AccountException ae) {
                                // On this path the activity stays open with nothing launched.
                                ALog.logInfo("Error: Failed to initialize account correctly due to multiple accounts");
                            }
                        }
                    });
        }
    }

    void handleAccount(Account account) {
        // A null account means none exists yet, so the user goes through the add-account flow
        // before insights.
        if (account == null) {
            addAccountForAuthorization();
        } else {
            logLaunchAuth("checkLplusPromotionOrLaunchInsights from authorizeOrLaunch");
            InsightsActivity.launch(this);
        }
    }

    void addAccountForAuthorization() {
        AccountManagerCallback<Bundle> callbackAddAccount = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> result) {
                try {
                    logLaunchAuth("in callbackAddAccount");
                    // getResult throws if the flow was cancelled or failed. Otherwise every key in
                    // the returned bundle is logged for tracing.
                    Bundle bundle = result.getResult();
                    for (String key : bundle.keySet()) {
                        logLaunchAuth("add account result key: " + key + ",value: " + bundle.get(key));
                    }

                    logLaunchAuth("checkLplusPromotionOrLaunchInsights from authorize");
                    InsightsActivity.launch(LaunchActivity.this);

                } catch (IOException | OperationCanceledException | AuthenticatorException e) {
                    // On failure insights is not opened and the error is only logged.
                    logLaunchAuth("authorize failed");
                    ALog.logThrowable("Authentication failed", e);
                }
            }
        };

        logLaunchAuth("authorize");

        // Passing this activity lets AccountManager start the authenticator's screen itself. With
        // a null handler the callback runs on the main thread.
        AccountManager.get(this).addAccount(getString(R.string.automatic_account_name),
                getString(R.string.automatic_account_token_type), null, null, this, callbackAddAccount, null);
    }

    void logLaunchAuth(String message) {
        // The fixed prefix keeps every launch and authorization trace together in the log.
        ALog.logInfo("LAUNCHAUTH " + message);
    }
}
