/*
 * Shows the engine-start step of setup and turns ignition state strings into on-screen progress.
 * onIgnitionStateChanged hides both ignition layouts and shows the registering overlay with a
 * status text for the stage. It then moves the progress bar through targets of 33, 67, 90 and 100
 * with animateProgress. The shared progressAnimator field lets each new stage cancel the animation
 * already running. The two ignition containers switch between key and button instructions, and
 * showProgress also posts a ContinueButtonClickedEvent.
 */
package com.peltanor.ui.setup.step3;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.eventbus.EventBus;
import com.peltanor.ui.setup.SetupChildFragment;
import com.peltanor.ui.views.HTMLTextView;

public class StartEngineFragment extends SetupChildFragment {

    View registeringOverlay;
    View keyIgnitionLayout;
    View buttonIgnitionLayout;
    ProgressBar progressBar;
    TextView statusText;
    HTMLTextView headerTitle;

    ObjectAnimator progressAnimator;

    public StartEngineFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_start_engine, container, false);
        ButterKnife.inject(this, view);

        registeringOverlay.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    /**
     * Unrecognized states change nothing; a null state throws from equals.
     */
    public void onIgnitionStateChanged(String ignitionState) {

        if (ignitionState.equals("ignition.state.configuring.vehicle")) {
            keyIgnitionLayout.setVisibility(View.GONE);
            buttonIgnitionLayout.setVisibility(View.GONE);
            registeringOverlay.setVisibility(View.VISIBLE);
            statusText.setText(R.string.sending_vehicle_info);
            headerTitle.setHTMLText(getResources().getString(R.string.configuring_your_vehicle));
            // Only the first stage resets the bar to zero. With a first-phase duration of 0 it
            // jumps there, then climbs to 33 over 30 seconds.
            progressBar.setProgress(0);
            animateProgress(0, 0, 33, 30 * 1000);

        } else if (ignitionState.equals("ignition.state.ignition.detected")) {
            keyIgnitionLayout.setVisibility(View.GONE);
            buttonIgnitionLayout.setVisibility(View.GONE);
            registeringOverlay.setVisibility(View.VISIBLE);
            statusText.setText(R.string.sending_uploading_usage_data);
            headerTitle.setHTMLText(getResources().getString(R.string.configuring_your_vehicle));
            // Takes 300 ms to catch up to 33, then climbs to 67 over 30 seconds. The next two
            // stages follow the same pattern, from 67 to 90 and then, over 5 seconds, from 90 to
            // 100.
            animateProgress(33, 300, 67, 30 * 1000);

        } else if (ignitionState.equals("ignition.state.capabilities.read")) {
            keyIgnitionLayout.setVisibility(View.GONE);
            buttonIgnitionLayout.setVisibility(View.GONE);
            registeringOverlay.setVisibility(View.VISIBLE);
            statusText.setText(R.string.retrieving_vehicle_info);
            headerTitle.setHTMLText(getResources().getString(R.string.configuring_your_vehicle));
            animateProgress(67, 300, 90, 30 * 1000);

        } else if (ignitionState.equals("ignition.state.vin.detected")) {
            keyIgnitionLayout.setVisibility(View.GONE);
            buttonIgnitionLayout.setVisibility(View.GONE);
            registeringOverlay.setVisibility(View.VISIBLE);
            statusText.setText(R.string.finalizing_setup);
            headerTitle.setHTMLText(getResources().getString(R.string.configuring_your_vehicle));
            animateProgress(90, 300, 100, 5 * 1000);
        }
    }

    /**
     * Two phases. First from the current progress to start in duration1 ms, then from there to end
     * in duration2 ms. progressAnimator holds whichever phase is current, and that is what is
     * cancelled here.
     */
    public void animateProgress(int start, int duration1, final int end, final int duration2) {

        // If an earlier first phase is still running, cancelling sets its cancelled flag before
        // its end callback runs. That way it does not start a stale second phase on top of the new
        // one.
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }

        // The animation starts from the bar's current value, so an interrupted stage continues
        // from where it stopped instead of jumping.
        final ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), start);
        animator.setDuration(duration1);
        progressAnimator = animator;

        animator.addListener(new AnimatorListenerAdapter() {
            // A separate flag for each animator. On cancel, Android calls onAnimationCancel before
            // onAnimationEnd, which lets the end handler tell a cancel from a normal finish.
            boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // progressBar is null after ButterKnife.reset, so a first phase that ends after
                // the view is destroyed starts nothing.
                if (progressBar != null && !cancelled) {
                    // The second phase runs from the bar's actual value, normally start, to end
                    // over duration2. It replaces progressAnimator so that the next call can
                    // cancel it.
                    progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), end);
                    progressAnimator.setDuration(duration2);
                    progressAnimator.start();
                }
            }
        });

        // runOnUiThread starts the animator at once when already on the UI thread and posts it to
        // that thread otherwise.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                animator.start();
            }
        });
    }

    @Override
    public void showProgress() {
        super.showProgress();
        // After the inherited progress handling, tells subscribers on the shared bus that continue
        // was pressed.
        EventBus.getSharedBus().post(new StartEngineTile.ContinueButtonClickedEvent(true));
    }

    public void showButtonIgnition() {
        keyIgnitionLayout.setVisibility(View.GONE);
        buttonIgnitionLayout.setVisibility(View.VISIBLE);
    }

    public void showKeyIgnition() {
        keyIgnitionLayout.setVisibility(View.VISIBLE);
        buttonIgnitionLayout.setVisibility(View.GONE);
    }
}
