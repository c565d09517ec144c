/*
 * Tells the user a companion app is missing and offers to open its store listing or to leave;
 * either button finishes the host activity. A flag set through setNewMemberSetup before the view
 * is created swaps the layout's texts for alternate strings.
 */
package com.peltanor.ui.profile;

import com.peltanor.R;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

public class LPlusMissingFragment extends Fragment {
    TextView title;

    TextView description;

    Button downloadButton;

    Button dismissButton;

    private boolean newMemberSetup = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lplus_missing, container, false);
        ButterKnife.inject(this, view);

        // When the flag is false the texts are left as the layout defines them.
        if (newMemberSetup) {
            title.setText(R.string.lplus_missing_title);
            description.setText(R.string.lplus_missing_description);
            downloadButton.setText(R.string.lplus_missing_download);
            dismissButton.setText(R.string.lplus_missing_dismiss);
        }

        return view;
    }

    public void setNewMemberSetup(boolean isNewMember) {
        this.newMemberSetup = isNewMember;
    }

    /**
     * Tries the store app's market scheme first and falls back to the store's web page only if no
     * activity handles that; if neither opens, nothing further happens. The host activity is
     * finished in every case.
     */
    public void downloadLicensePlus() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.peltanor.licenseplus")));
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.peltanor.licenseplus")));
            } catch (ActivityNotFoundException anfe) {
            }
        }

        getActivity().finish();
    }

    public void quitApp() {
        getActivity().finish();
    }

}
