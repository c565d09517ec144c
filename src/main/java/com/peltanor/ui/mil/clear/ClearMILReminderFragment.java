/*
 * Shows a reminder screen with two buttons bound through ButterKnife. One button closes the
 * hosting activity with a slide transition. The other swaps ClearMILEngineOffFragment into
 * container_body through the same fragment manager that holds this fragment.
 */
package com.peltanor.ui.mil.clear;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.peltanor.R;

public class ClearMILReminderFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clear_mil_reminder, container, false);

        ButterKnife.inject(this, view);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Bindings are reset before the superclass tears down the view.
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    public void dismiss() {
        getActivity().finish();
        // overridePendingTransition is called right after finish so the slide animations apply to
        // this closing activity.
        getActivity().overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
    }

    public void goToEngineOffFragment() {
        // Uses replace without addToBackStack, so pressing back does not return to the reminder.
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.container_body, new ClearMILEngineOffFragment()).commit();
    }
}
