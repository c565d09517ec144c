/*
 * Intro step for setting up an additional car. Depending on a flag, it inflates one of two layouts
 * with the same footer. Next moves to the get-started step; back finishes the host activity.
 */
package com.peltanor.ui.setup.step0;

import com.peltanor.R;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.ui.setup.SetupActivity;

public class SetupAnotherCarFragment extends Fragment implements SetupActivity.SetupBackPressedListener {
    TextView setupFooterLeftTextView;
    TextView setupFooterRightTextView;
    /**
     * Chooses the layout inflated in onCreateView; it must be set through enableAlternateLayout
     * before the view is created.
     */
    private boolean alternateLayout;

    public SetupAnotherCarFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both layouts must contain the footer views the binder requires.
        int layout = alternateLayout ? R.layout.fragment_setup_replace_adapter :
                R.layout.fragment_setup_another_car;
        View rootView = inflater.inflate(layout, container, false);
        ButterKnife.inject(this, rootView);
        setupFooterLeftTextView.setText(R.string.setup_another_car_footer_left);
        // Clears any compound drawable on the left label, unlike the other steps, which show an
        // icon there.
        setupFooterLeftTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        setupFooterRightTextView.setText(R.string.setup_footer_next);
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

    /**
     * Leaves setup by finishing the host activity with the activity transition animations.
     */
    public void goBack() {
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_out);
    }

    public void moveToGetStarted() {
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.anim_setup_in_from_right, R.anim.anim_setup_out_to_left,
                        R.anim.anim_setup_in_from_left, R.anim.anim_setup_out_to_right)
                .replace(R.id.setup_fragment_container, new GetStartedFragment())
                .commit();
    }

    @Override
    public boolean onBackPressed() {
        goBack();
        return false;
    }

    /**
     * Only affects views created after this call; an already inflated view keeps its layout.
     */
    public void enableAlternateLayout() {
        this.alternateLayout = true;
    }
}
