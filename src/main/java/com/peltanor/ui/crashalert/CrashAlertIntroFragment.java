/*
 * Shows the Crash Alert introduction screen; its two buttons are wired by the generated injector
 * to dismissIntro and openLearnMore.
 */
package com.peltanor.ui.crashalert;

import com.peltanor.R;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

public class CrashAlertIntroFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_crash_alert_intro, container, false);
        // Must run after inflation so the injector can find both button views inside rootView.
        ButterKnife.inject(this, rootView);

        return rootView;
    }

    public void dismissIntro() {
        getActivity().finish();
        // Runs right after finish so the closing activity uses the app's own enter and exit
        // animations instead of the system default.
        getActivity().overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_out);
    }

    public void openLearnMore() {
        // Leaves the choice of app to the system, which picks whatever handles ACTION_VIEW for
        // this URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/crash-alert/"));
        startActivity(intent);
    }
}
