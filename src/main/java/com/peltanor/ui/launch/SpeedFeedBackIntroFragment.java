/*
 * Shows the speed feedback intro page, the last one in the sequence. Creating its view marks the
 * intro as displayed, saves and pushes user info, and keeps the host. The user can either dismiss,
 * which finishes the host, or end the intro with a result asking for the settings.
 */
package com.peltanor.ui.launch;

import com.peltanor.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.peltanor.data.UserInfo;

public class SpeedFeedBackIntroFragment extends Fragment {

    NewFeatureIntroActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_speed_feedback_intro, container, false);
        ButterKnife.inject(this, view);

        final UserInfo userInfo = UserInfo.getInstance();
        // This page is recorded as seen as soon as its view is created.
        userInfo.featureIntroductions.hasDisplayedSpeedFeedback = true;
        userInfo.saveToPreferences();
        userInfo.pushToServer();
        activity = (NewFeatureIntroActivity)getActivity();

        return view;
    }

    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    public void dismiss(){
        // Because this page is last, the host finishes.
        activity.showNextFragment();
    }

    public void launchSpeedFeedbackSettings() {
        Intent intent = new Intent();
        // The boolean extra goes back to the caller with RESULT_OK. Finishing directly ends the
        // sequence without calling showNextFragment.
        intent.putExtra("com.peltanor.GO_TO_SPEED_FEEDBACK_SETTINGS", true);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
