/*
 * Shows the confirmation screen of the problem report flow. It fills a feedback text from an HTML
 * string with tappable links, and on every resume it sets the action bar title to the success
 * title.
 */
package com.peltanor.ui.profile;

import com.peltanor.R;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

public class ReportProblemSuccessFragment extends Fragment {
    TextView feedbackText;

    /**
     * The host must be an ActionBarActivity for the cast to succeed; the title is set before the
     * superclass resume runs.
     */
    @Override
    public void onResume() {
        ((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.report_problem_success_title);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_problem_success, container, false);
        ButterKnife.inject(this, view);
        // Needed so the links in the HTML text respond to taps.
        feedbackText.setMovementMethod(LinkMovementMethod.getInstance());
        feedbackText.setText(Html.fromHtml(getString(R.string.report_problem_feedback_html)));
        return view;
    }
}
