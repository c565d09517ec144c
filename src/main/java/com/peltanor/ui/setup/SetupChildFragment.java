/*
 * Base class for setup screens nested inside a SetupParentFragment. It wires optional primary and
 * secondary buttons by view id: primary opens the restart dialog and secondary asks the parent to
 * show progress. Progress visibility is kept on the parent and copied into the child when it
 * resumes, so a child that was off screen catches up.
 */
package com.peltanor.ui.setup;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.peltanor.R;

public abstract class SetupChildFragment extends Fragment {
	protected View primaryButton;
	private View secondaryButton;
	private View contentContainer;
	private View progressIndicator;

	public SetupParentFragment parentFragment;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The cast throws if the parent fragment is not a SetupParentFragment; onResume also needs
		// this to be non-null.
		parentFragment = (SetupParentFragment) getParentFragment();
		
		primaryButton = view.findViewById(R.id.primary_button);
		secondaryButton = view.findViewById(R.id.secondary_button);
		contentContainer = view.findViewById(R.id.white_container);
		progressIndicator = view.findViewById(R.id.bluetooth_connecting_progress_indicator);

		// Each button is optional, so layouts without it are skipped.
		if (primaryButton != null) {
			primaryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showRestartDialog();
				}
			});
		}
		
		if (secondaryButton != null) {
			secondaryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showProgress();
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Copies the parent's stored flag, which may have changed while this child was paused.
		updateProgressState(parentFragment.isProgressVisible());
	}

	/**
	 * Runs only when the layout has a progress indicator, and then expects the white container and
	 * secondary button to exist too. When visible, the content is hidden and the secondary button
	 * is disabled so it cannot be tapped again while progress shows.
	 */
	public void updateProgressState(boolean progressVisible) {
		if (progressIndicator != null) {
			if (progressVisible == true) {
				contentContainer.setVisibility(View.GONE);
				progressIndicator.setVisibility(View.VISIBLE);
				secondaryButton.setEnabled(false);
			} else {
				contentContainer.setVisibility(View.VISIBLE);
				progressIndicator.setVisibility(View.GONE);
				secondaryButton.setEnabled(true);
			}
		}
	}
	
	public void showRestartDialog() {
		DialogFragment fragment = new SetupRestartDialogFragment();
		fragment.show(getFragmentManager(), "restart");
	}	

	public void showProgress() {
		// The parent stores the flag and calls back into its children through
		// setChildProgressBarVisibility.
		parentFragment.showProgress(true);
	}
}
