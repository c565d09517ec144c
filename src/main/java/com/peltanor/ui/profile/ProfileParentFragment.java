/*
 * Hosts one child screen in a placeholder below a top spacer whose height is given from outside.
 * On each resume it checks the one-shot showInsights flag. When the flag is set, it swaps in the
 * InsightsActivity's speeding fragment, sized to the same spacer height, and clears the flag.
 * Otherwise it shows its own ProfileFragment. It also keeps a resumed flag that callers can set
 * and read.
 */
package com.peltanor.ui.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.ui.insights.InsightsActivity;

import java.lang.reflect.Field;

public class ProfileParentFragment extends Fragment {
    Space mTopMargin;

    ProfileFragment profileFragment;
    /**
     * Set through setSpacerHeight and read in onCreateView and onResume, so it must be set before
     * the view is created.
     */
    int spacerHeight;
    public boolean showInsights;
    private boolean resumed;

    public ProfileParentFragment(){
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_parent, container, false);
        ButterKnife.inject(this, view);
        // Width 0 with the given height, so the spacer only pushes the placeholder down.
        mTopMargin.setLayoutParams(new LinearLayout.LayoutParams(0, spacerHeight));
        // A new ProfileFragment is made on each view creation and linked back to this parent, so
        // getProfileValue works only after onCreateView has run.
        profileFragment = new ProfileFragment();
        profileFragment.setParent(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed=true;
        // The host activity must be an InsightsActivity, or the cast throws ClassCastException.
        if(showInsights){
            ((InsightsActivity)getActivity()).getSpeedingFragment().setContainerHeight(spacerHeight);
            getChildFragmentManager().beginTransaction().replace(R.id.insightsPlaceholder, ((InsightsActivity) getActivity()).getSpeedingFragment()).commit();
            // The next resume shows the profile again unless the flag is set anew.
            showInsights = false;
        } else {
            getChildFragmentManager().beginTransaction().replace(R.id.insightsPlaceholder, profileFragment).commit();
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();

        // Clear the retained child fragment manager so a fresh one is created on the next attach
        try {
            // A missing field or denied access is rethrown as an unchecked RuntimeException, so
            // the detach fails rather than going on.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

    }
    
    /**
     * Throws NullPointerException if called before onCreateView created the child fragment.
     */
    public int getProfileValue() {
    	return profileFragment.getHeaderCount();
    }

    public void setSpacerHeight(int height) {
        this.spacerHeight = height;
    }

    public void setResumed(boolean resumed){
        this.resumed = resumed;
    }

    public boolean wasResumed(){
        return resumed;
    }
}
