/*
 * Shows the first step of the program-complete flow. It displays the discount percent earned for
 * the most recently completed vehicle, the program's title, details text and logo, and tints the
 * activity's footer with the program color. Tapping the footer replaces this fragment with
 * ProgramCompleteSaveFragment in the same fragment_holder container.
 */
package com.peltanor.ui.insurance;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.data.Vehicle;
import com.peltanor.data.managers.InsuranceManager;
import com.peltanor.data.managers.InsuranceManager.Substitution;
import com.peltanor.data.managers.VehicleManager;
import com.peltanor.ui.views.HTMLTextView;
import com.squareup.picasso.Picasso;

public class InsuranceCongratsFragment extends Fragment {
    TextView subtitle;
    TextView footer;
    HTMLTextView bottom;
    TextView discountPercent;
    ImageView logo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_insurance_congrats, container, false);
        ButterKnife.inject(this, view);
        String colorHex = InsuranceManager.getInstance().getProgramInfo().color;
        int programColor = (colorHex == null) ? getResources().getColor(R.color.automatic_red) : Color.parseColor(colorHex);
        // The footer belongs to the hosting activity's layout, not this fragment's view, so it is
        // found through getActivity(). The save and score steps repaint it gray, and this step
        // paints it back when the user returns.
        getActivity().findViewById(R.id.insurance_completed_footer).setBackgroundColor(programColor);

        // get latest car VIN
        Vehicle vehicle = VehicleManager.getInstance().getVehicle(InsuranceManager.getInstance().getLastCompletedCarVin());
        InsuranceManager.setCompleteTileStatus(vehicle, true);

        int percent = InsuranceManager.getInstance().getDiscountPercent(vehicle.vin);

        // BufferType.SPANNABLE makes getText return a Spannable. The two spans cover only the last
        // character, the percent sign: for 15, the text "15%" shows "%" raised and at 0.4 times
        // the digits' size.
        discountPercent.setText(String.valueOf(percent) + "%", TextView.BufferType.SPANNABLE);
        Spannable s = (Spannable) discountPercent.getText();
        s.setSpan(new SuperscriptSpan(), s.length() - 1, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new RelativeSizeSpan(0.4f), s.length() - 1, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        discountPercent.setText(s);
        subtitle.setText(InsuranceManager.getInstance().getPhrasedString(R.string.experience_program_completion_title, Substitution.ProgramDurationDays));
        bottom.setText(InsuranceManager.getInstance().getPhrasedString(R.string.experience_program_completion_details_format, Substitution.InsurancePartner));
        Picasso.with(getActivity()).load(InsuranceManager.getInstance().getNormalLogoUrl()).into(logo);

        return view;
    }

    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    public void showSaveScreen() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment frag = new ProgramCompleteSaveFragment();
        // Not added to the back stack. Returning from the save step uses that step's own previous
        // button, which builds a new congrats fragment.
        fm.beginTransaction().replace(R.id.fragment_holder, frag).commit();
    }
}
