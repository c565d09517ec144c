/*
 * Runs a report-a-problem flow in one placeholder: a list of problems, then a detail screen for
 * the chosen entry, then a success screen. The list fragment calls showProblemDetail, which hides
 * the list and adds the detail on the back stack. showSuccess hides the detail and adds the
 * success screen outside the back stack, recording this in successShown. Back and the home button
 * both go through onBackPressed, which hides the success screen if it is shown, pops the detail
 * and re-enables list clicks.
 */
package com.peltanor.ui.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.ui.activity.AutomaticActionBarActivity;

public class ReportProblemActivity extends AutomaticActionBarActivity {
    /**
     * Tags let the list and detail fragments be found again after the activity is recreated.
     */
    private static final String PROBLEM_TAG = "problemList";
    private static final String DETAIL_TAG = "problemDetail";

    private ReportAProblemFragment problemFragment;
    private Fragment detailFragment;
    private Fragment successFragment;
    private boolean successShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_problem);

        ButterKnife.inject(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        problemFragment = new ReportAProblemFragment();
        // On first creation the list is added under its tag. After recreation the fragment manager
        // has already restored the fragments, so the fresh instance is dropped and the restored
        // ones are looked up by tag.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.reportProblemPlaceholder, problemFragment, PROBLEM_TAG).commit();
        } else {
            problemFragment = (ReportAProblemFragment) getSupportFragmentManager().findFragmentByTag(PROBLEM_TAG);
            detailFragment = getSupportFragmentManager().findFragmentByTag(DETAIL_TAG);
        }
    }

    public void showProblemDetail(int position) {
        // The clicked row position is handed to the detail fragment.
        detailFragment = ProblemDetailFragment.newInstance(position);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left, R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_to_right)
                .hide(problemFragment)
                .add(R.id.reportProblemPlaceholder, detailFragment, DETAIL_TAG)
                .addToBackStack(null)
                .commit();
    }

    /**
     * The success screen is added without a back stack entry, so popping alone would not remove
     * it; successShown tells onBackPressed to hide it first.
     */
    public void showSuccess() {
        successFragment = new ReportProblemSuccessFragment();
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left, R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_to_right)
                .hide(detailFragment)
                .add(R.id.reportProblemPlaceholder, successFragment)
                .commit();
        successShown = true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation reuses the back handling so the fragment state and title stay
                // consistent.
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // With no back stack entry only the list is showing, so the activity closes as usual.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            if (successShown) {
                successShown = false;
                getSupportFragmentManager().beginTransaction().hide(successFragment).commit();
            }
            getSupportFragmentManager().popBackStack();
            // The list's click guard is cleared so a row can be opened again. The title is
            // restored because the success screen sets its own.
            problemFragment.itemClicked=false;
            getSupportActionBar().setTitle(R.string.report_problem_title);
        }
    }

    public static class ReportAProblemFragment extends Fragment implements AdapterView.OnItemClickListener {
        ListView problemList;

        TextView feedbackText;
        /**
         * Blocks opening several detail screens from rapid taps; it is set on the first click and
         * cleared on resume or on back.
         */
        public boolean itemClicked;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_report_problem, container, false);
            ButterKnife.inject(this, view);
            problemList.setOnItemClickListener(this);
            problemList.setAdapter(new ProblemsAdapter(this));
            // Without this movement method the links in the HTML feedback text would not respond
            // to taps.
            feedbackText.setMovementMethod(LinkMovementMethod.getInstance());
            feedbackText.setText(Html.fromHtml(getString(R.string.report_problem_feedback_html)));
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            itemClicked=false;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // i is the tapped row position, passed on as the detail index.
            if(!itemClicked) {
                ((ReportProblemActivity) getActivity()).showProblemDetail(i);
                itemClicked=true;
            }
        }
    }
}
