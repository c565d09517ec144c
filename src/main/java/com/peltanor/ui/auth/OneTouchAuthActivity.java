/*
 * Asks the user whether a client app named in an intent extra may receive a token of the account
 * type passed in the intent. onCreate reads both extras and shows the app's label and icon when
 * the package can be found. It then waits for allow(), which is bound to the allow button and
 * passes the package and type to AutomaticAccountService.grantTokenToApp.
 */
package com.peltanor.ui.auth;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.account.AutomaticAccountService;
import com.peltanor.util.ALog;

public class OneTouchAuthActivity extends Activity {

    private String clientPackage, tokenType;

    TextView statusText;
    ImageView appIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onetouch_grant);
        ButterKnife.inject(this);
        clientPackage = getIntent().getStringExtra("com.peltanor.client.package");
        tokenType = getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);

        // A missing extra ends the activity at once, still calling grantTokenToApp but with a null
        // token type.
        if(clientPackage == null || tokenType == null) {
            ALog.logInfo("OneTouchAuthActivity with no client package or token type");
            AutomaticAccountService.grantTokenToApp(clientPackage, null, this);
            finish();
            return;
        }

        PackageManager packageManager = getPackageManager();

        try {
            ApplicationInfo app = packageManager.getApplicationInfo(clientPackage, 0);
            String label = packageManager.getApplicationLabel(app).toString();
            appIcon.setImageDrawable(packageManager.getApplicationIcon(app));
            statusText.setText(String.format(getString(R.string.onetouch_status_text), label));
        } catch (final PackageManager.NameNotFoundException e) {
            statusText.setText(String.format(getString(R.string.onetouch_status_text), clientPackage));
        }

        ButterKnife.inject(this);
    }

    public void allow() {
        ALog.logInfo("auth key granted for " + clientPackage);
        AutomaticAccountService.grantTokenToApp(clientPackage, tokenType, this);
    }
}
