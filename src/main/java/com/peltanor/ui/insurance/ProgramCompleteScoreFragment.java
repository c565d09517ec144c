/*
 * Runs the last step of the program-complete flow: it shows the score screen with a gray activity
 * footer. From here the user can return to the save step or close the whole activity with the next
 * button.
 */
package com.peltanor.ui.insurance;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;

public class ProgramCompleteScoreFragment extends Fragment {

    TextView textFooterRight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_program_complete_score, container, false);
        ButterKnife.inject(this, view);
        getActivity().findViewById(R.id.insurance_completed_footer).setBackgroundColor(getResources().getColor(R.color.automatic_gray_medium));

        // The right footer label is set in code here, replacing whatever text the layout gives it.
        textFooterRight.setText("Got it!");

        return view;
    }

    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    public void finishActivity() {
        // Finishing the hosting activity ends the whole flow from this step.
        getActivity().finish();
    }

    public void showSaveScreen() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment frag = new ProgramCompleteSaveFragment();
        fm.beginTransaction().replace(R.id.fragment_holder, frag).commit();
    }
}
