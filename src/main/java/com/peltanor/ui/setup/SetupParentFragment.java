/*
 * Base class for setup screens that host child steps. It keeps the progress-visible flag that
 * children read when they resume, and leaves pushing that flag into the child views to subclasses.
 * Its showErrorDialogFor overloads pack an error state name, a device id or a state string into
 * arguments and show a SetupErrorDialogFragment.
 */
package com.peltanor.ui.setup;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.peltanor.states.AndroidStateMachine;

public abstract class SetupParentFragment extends Fragment {

	public AndroidStateMachine<String> machine;
	protected boolean mProgressVisible = false;

	/**
	 * The flag is stored before the subclass updates its children, so a child that resumes later
	 * reads the same value.
	 */
	public void showProgress(boolean flag) {
		mProgressVisible = flag;
		setChildProgressBarVisibility(flag);
	}

	public boolean isProgressVisible() {
		return mProgressVisible;
	}

	public abstract void setChildProgressBarVisibility(boolean visible);

	public void showErrorDialogFor(SetupErrorDialogFragment.ERROR_STATE errorState) {
		SetupErrorDialogFragment setupErrorFragment = new SetupErrorDialogFragment();
		Bundle args = new Bundle();
		// Stored as the constant's name; SetupErrorDialogFragment parses it back with valueOf.
		args.putString("errorState", errorState.name());
		setupErrorFragment.setArguments(args);
		setupErrorFragment.show(getFragmentManager(), "");
	}

	public void showErrorDialogFor(SetupErrorDialogFragment.ERROR_STATE errorState, String deviceId) {
		SetupErrorDialogFragment setupErrorFragment = new SetupErrorDialogFragment();
		Bundle args = new Bundle();
		args.putString("errorState", errorState.name());
		// The device id is what lets a duplicate-device error find the stored keys for that
		// device.
		args.putString("deviceId", deviceId);
		setupErrorFragment.setArguments(args);
		setupErrorFragment.show(getFragmentManager(), "");
	}

	public void showErrorDialogFor(String errorState) {
		SetupErrorDialogFragment setupErrorFragment = new SetupErrorDialogFragment();
		Bundle args = new Bundle();
		// Passes a setup state string, which selects the dialog title through applyStateString.
		args.putString("state", errorState);
		setupErrorFragment.setArguments(args);
		setupErrorFragment.show(getFragmentManager(), "");

	}
}
