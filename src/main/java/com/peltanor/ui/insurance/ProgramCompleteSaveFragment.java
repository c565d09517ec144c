/*
 * Runs the middle step of the program-complete flow: it shows the save screen and turns the
 * activity footer gray. On request it moves forward to the score step, back to the congrats step,
 * or plays a notification sound. Each move replaces the fragment in fragment_holder with a new
 * instance.
 */
package com.peltanor.ui.insurance;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.util.Utils;

public class ProgramCompleteSaveFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_program_complete_save, container, false);
        ButterKnife.inject(this, view);
        // Overrides the program color that the congrats step set on the shared activity footer.
        getActivity().findViewById(R.id.insurance_completed_footer).setBackgroundColor(getResources().getColor(R.color.automatic_gray_medium));
        return view;
    }

    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    public void showScoreScreen() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment frag = new ProgramCompleteScoreFragment();
        fm.beginTransaction().replace(R.id.fragment_holder, frag).commit();
    }

    public void showCongratsScreen() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment frag = new InsuranceCongratsFragment();
        fm.beginTransaction().replace(R.id.fragment_holder, frag).commit();
    }

    public void playSound() {
        // Plays the raw saved_notify resource through Utils, with the hosting activity as context.
        Utils.playSound(getActivity(), R.raw.saved_notify);
    }
}
