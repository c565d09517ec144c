/*
 * Runs intro pages one at a time in a single container. The order is fuel grade, low fuel,
 * drive-mode connect tone, drive-mode disconnect tone, then speed feedback, and any page whose
 * Utils check fails is skipped. Each page's dismiss calls showNextFragment, which picks the
 * successor from the type of currentFragment. When no later page applies, the activity finishes.
 */
package com.peltanor.ui.launch;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.ui.activity.AutomaticActivity;
import com.peltanor.util.Utils;

public class NewFeatureIntroActivity extends AutomaticActivity {

    Fragment currentFragment;
    FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_feature_intro);

        ButterKnife.inject(this);

        fragmentManager = getSupportFragmentManager();

        // After recreation the fragment manager has already restored the page, so only the
        // reference is recovered. Building a new page here would restart the sequence.
        if (savedInstanceState != null) {
            currentFragment = fragmentManager.findFragmentById(R.id.fragment_container);
            return;
        }

        // The first page is the earliest one whose check passes. The final branch shows speed
        // feedback without checking shouldShowSpeedFeedbackIntro.
        if (Utils.shouldShowFuelGradeIntro()) {
            currentFragment = new FuelGradePickerIntroFragment();
        } else if (Utils.shouldShowLowFuelIntro()) {
            currentFragment = new LowFuelWarningIntroFragment();
        } else if (Utils.shouldShowDriveModeToneIntro()) {
            currentFragment = new DriveModeToneConnectIntroFragment();
        } else {
            currentFragment = new SpeedFeedBackIntroFragment();
        }

        fragmentManager.beginTransaction().replace(R.id.fragment_container, currentFragment).commit();
    }

    public void showNextFragment() {
        // For example, if only the low fuel and speed feedback checks pass, the pages run low
        // fuel, then speed feedback, then finish.
        if (currentFragment instanceof FuelGradePickerIntroFragment) {
            showLowFuelWarningOrNext();
        } else if (currentFragment instanceof LowFuelWarningIntroFragment) {
            showDriveModeToneOrNext();
        } else if (currentFragment instanceof DriveModeToneConnectIntroFragment) {
            // The disconnect page has no check of its own; it always follows the connect page.
            replaceFragment(new DriveModeToneDisconnectIntroFragment());
        } else if (currentFragment instanceof DriveModeToneDisconnectIntroFragment) {
            showSpeedFeedbackOrFinish();
        } else {
            // Speed feedback, or any other page, ends the sequence.
            finish();
        }
    }

    private void showLowFuelWarningOrNext() {
        if (Utils.shouldShowLowFuelIntro()) {
            replaceFragment(new LowFuelWarningIntroFragment());
        } else {
            showDriveModeToneOrNext();
        }
    }

    private void showDriveModeToneOrNext() {
        if (Utils.shouldShowDriveModeToneIntro()) {
            replaceFragment(new DriveModeToneConnectIntroFragment());
        } else {
            showSpeedFeedbackOrFinish();
        }
    }

    private void showSpeedFeedbackOrFinish() {
        if (Utils.shouldShowSpeedFeedbackIntro()) {
            replaceFragment(new SpeedFeedBackIntroFragment());
        } else {
            finish();
        }
    }

    private void replaceFragment(Fragment newFragment) {
        // currentFragment must be updated before committing, because showNextFragment dispatches
        // on it.
        currentFragment = newFragment;
        fragmentManager.beginTransaction().setCustomAnimations(R.anim.anim_activity_in,
                R.anim.anim_intro_out).replace(R.id.fragment_container, currentFragment).commit();
    }
}
