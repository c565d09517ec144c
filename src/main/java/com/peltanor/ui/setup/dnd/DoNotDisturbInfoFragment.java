/*
 * Info screen for do-not-disturb, reached from settings. One button closes the host activity; the
 * other turns the feature on, persists it, and then closes.
 */
package com.peltanor.ui.setup.dnd;

import com.peltanor.R;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.peltanor.data.UserInfo;
import com.peltanor.data.managers.TripManager;

public class DoNotDisturbInfoFragment extends Fragment {

    public DoNotDisturbInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_do_not_disturb, container, false);
        // Attaches the click handlers to the inflated root before the view is handed back.
        ButterKnife.inject(this, rootView);
        return rootView;
    }

    public void finishActivity() {
        getActivity().finish();
    }

    /**
     * Sets the flag, saves it to preferences, pushes it to the server and informs the trip
     * manager, in that order, then finishes the host activity.
     */
    public void enableDoNotDisturb() {
        UserInfo.getInstance().dndEnabled = true;
        UserInfo.getInstance().saveToPreferences();
        UserInfo.getInstance().pushToServer();
        TripManager.getInstance().setDoNotDisturb(true);
        finishActivity();
    }
}
