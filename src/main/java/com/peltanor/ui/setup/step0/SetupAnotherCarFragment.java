package com.peltanor.ui.setup.step0;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.ui.setup.SetupActivity;

/**
 * Entry screen for adding another car. Continue opens the intro step, and back closes the
 * activity.
 */
public class SetupAnotherCarFragment extends Fragment implements SetupActivity.SetupBackPressedListener {
    TextView setupFooterLeftTextView;
    TextView setupFooterRightTextView;
    /**
     * Read only in onCreateView, so enableAlternateLayout must be called before the view is
     * created. It is not kept in arguments, so a re-created fragment uses the default layout.
     */
    private boolean alternateLayout;

    public SetupAnotherCarFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = alternateLayout ? 2130903214 :
                2130903211;
        View rootView = inflater.inflate(layout, container, false);
        ButterKnife.inject(this, rootView);
        setupFooterLeftTextView.setText(2131165895);
        // Removes any left icon the layout sets on the footer.
        setupFooterLeftTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        setupFooterRightTextView.setText(2131166004);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SetupActivity) getActivity()).setBackPressedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((SetupActivity) getActivity()).clearBackPressedListener(this);
    }

    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    public void goBack() {
        getActivity().finish();
        getActivity().overridePendingTransition(2130968606, 2130968610);
    }

    public void moveToGetStarted() {
        getFragmentManager().beginTransaction()
                .setCustomAnimations(2130968605, 2130968608,
                        2130968604, 2130968609)
                .replace(2131624132, new GetStartedFragment())
                .commit();
    }

    @Override
    public boolean onBackPressed() {
        goBack();
        return false;
    }

    public void enableAlternateLayout() {
        this.alternateLayout = true;
    }
}
