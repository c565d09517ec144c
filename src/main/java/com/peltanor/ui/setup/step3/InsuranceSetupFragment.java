/*
 * Shows the insurance program's setup screen from InsuranceManager's program data. It tints the
 * hosting activity's background, fills four texts with phrased strings and loads the program logo
 * with Picasso. The footer's dismissSetup opens insights and closes the setup activity.
 */
package com.peltanor.ui.setup.step3;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.data.managers.InsuranceManager;
import com.peltanor.ui.insights.InsightsActivity;
import com.squareup.picasso.Picasso;

public class InsuranceSetupFragment extends Fragment {

    TextView footerButton;

    TextView topText;
    TextView bottomText;

    TextView titleText;
    TextView subTitleText;
    ImageView logo;

    public InsuranceSetupFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_insurance_setup, container, false);
        ButterKnife.inject(this, view);

        String bgColor = InsuranceManager.getInstance().getProgramInfo().color;

        // A null program color falls back to policy_grey. Any other value goes to
        // Color.parseColor, which throws IllegalArgumentException for a string it cannot parse.
        int color = bgColor == null ? getResources().getColor(R.color.policy_grey) : Color.parseColor(bgColor);
        // This colors a view in the activity, not in this fragment, so the activity layout must
        // contain setup_activity_background.
        getActivity().findViewById(R.id.setup_activity_background).setBackgroundColor(color);

        // Each text is a string resource with one named program value filled in by
        // InsuranceManager.
        titleText.setText(InsuranceManager.getInstance().getPhrasedString(R.string.insurance_setup_title, InsuranceManager.Substitution.InsuranceProgram));
        subTitleText.setText(InsuranceManager.getInstance().getPhrasedString(R.string.insurance_setup_subtitle, InsuranceManager.Substitution.InsurancePartner));
        topText.setText(InsuranceManager.getInstance().getPhrasedString(R.string.insurance_setup_discount, InsuranceManager.Substitution.MaxDiscountPercent));
        bottomText.setText(InsuranceManager.getInstance().getPhrasedString(R.string.insurance_setup_drive, InsuranceManager.Substitution.ProgramDurationDays));

        // Picasso loads the logo asynchronously and sets it on logo when the image arrives.
        Picasso.with(getActivity()).
                load(InsuranceManager.getInstance().getNormalLogoUrl()).
                into(logo);

        return view;
    }

    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    public void dismissSetup() {
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.stay);

        Log.d("InsuranceSetupFragment", "launchInsights from InsuranceSetupFragment");
        InsightsActivity.launch(getActivity());
        // Finishing removes setup from the back stack, so pressing back from insights does not
        // return here.
        getActivity().finish();
    }
}
