/*
 * Hosts two child fragments in stacked front and back containers and flips between them with
 * card-flip animators. onCreateView inflates the layout and binds the containers. It starts with
 * the front visible and the back gone, places the key fragment in front and the button fragment in
 * back, and logs a timed event. showFront and showBack make both containers visible for the flip,
 * run two animator sets together, and hide one side when the flip ends. Both methods use the bound
 * containers, so they need a view that exists between onCreateView and onDestroyView.
 */
package com.peltanor.ui.mil.clear;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.data.managers.LogManager;
import com.peltanor.guava.collect.MutableMap;

public class ClearMILKOEOParentFragment extends Fragment {

    FrameLayout frontContainer;
    FrameLayout backContainer;

    /**
     * Both child fragments are created when the parent is constructed and reused by onCreateView;
     * onDestroyView sets both references to null.
     */
    private ClearMILKOEOKeyFragment keyFragment = new ClearMILKOEOKeyFragment();
    private ClearMILKOEOBtnFragment btnFragment = new ClearMILKOEOBtnFragment();

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clear_mil_koeo_parent, container, false);
        ButterKnife.inject(this, view);

        // Starting state: only the key fragment's side is shown, and the back stays GONE until a
        // flip.
        frontContainer.setVisibility(View.VISIBLE);
        backContainer.setVisibility(View.GONE);

        // Each child goes into its own committed transaction, targeting the container ids that
        // were just bound.
        getChildFragmentManager().beginTransaction().replace(R.id.container_front, keyFragment)
                .commit();
        getChildFragmentManager().beginTransaction().replace(R.id.container_back, btnFragment)
                .commit();

        // Logs a nested map ui -> mil_reset -> koeo whose innermost value is the current time in
        // milliseconds.
        LogManager.getInstance().logEvent(MutableMap.of("ui",
                MutableMap.of("mil_reset", MutableMap.of("koeo", System.currentTimeMillis()))));

        return view;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
        keyFragment = null;
        btnFragment = null;
    }

    /**
     * Both containers are made visible first so both halves of the flip are drawn while the
     * animators run; the end listener then leaves the front shown and the back GONE.
     */
    public void showFront() {
        frontContainer.setVisibility(View.VISIBLE);
        backContainer.setVisibility(View.VISIBLE);

        AnimatorSet fOut = (AnimatorSet) AnimatorInflater
                .loadAnimator(getActivity(), R.anim.fragment_flip_front_out);
        fOut.setTarget(frontContainer);

        AnimatorSet bIn = (AnimatorSet) AnimatorInflater
                .loadAnimator(getActivity(), R.anim.fragment_flip_back_in);
        bIn.setTarget(backContainer);

        AnimatorSet flip = new AnimatorSet();
        // with() makes the outgoing front animation and the incoming back animation start together
        // as one set.
        flip.play(fOut).with(bIn);
        flip.start();
        flip.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                frontContainer.setVisibility(View.VISIBLE);
                backContainer.setVisibility(View.GONE);
            }
        });
    }

    public void showBack() {
        // Enables the back fragment's left footer button before its side is flipped into view.
        btnFragment.setButtonFooterLeftEnabled(true);

        frontContainer.setVisibility(View.VISIBLE);
        backContainer.setVisibility(View.VISIBLE);

        AnimatorSet bIn = (AnimatorSet) AnimatorInflater
                .loadAnimator(getActivity(), R.anim.fragment_flip_back_out);
        bIn.setTarget(backContainer);

        AnimatorSet fOut = (AnimatorSet) AnimatorInflater
                .loadAnimator(getActivity(), R.anim.fragment_flip_front_in);
        fOut.setTarget(frontContainer);

        AnimatorSet flip = new AnimatorSet();
        flip.play(bIn).with(fOut);
        flip.start();
        // When the flip ends, the front is hidden and only the back stays visible, the reverse of
        // showFront's end state.
        flip.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                frontContainer.setVisibility(View.GONE);
                backContainer.setVisibility(View.VISIBLE);
            }
        });
    }
}
