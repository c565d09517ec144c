/*
 * Shows the frag_auth_space layout and nothing else; it has no state, fields or callbacks.
 */
package com.peltanor.ui.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltanor.R;

public class SpaceFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_auth_space, container, false);
    }
}
