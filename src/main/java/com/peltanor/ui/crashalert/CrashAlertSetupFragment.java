/*
 * Shows the crash-alert setup intro as a two-sided card, with the start page in the front
 * container and the how-it-works page in the back container. flipToBack and flipToFront animate
 * between the faces. The nested start fragment sends its clicks up to this parent through
 * getParentFragment. The parent then calls the hosting CrashAlertSetupActivity to close or advance
 * the setup. Both containers must be injected in onCreateView before a flip runs, because the flip
 * methods use them directly.
 */
package com.peltanor.ui.crashalert;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.ui.setup.SetupActivity;

public class CrashAlertSetupFragment extends Fragment implements SetupActivity.SetupBackPressedListener{

  /**
   * Set by ButterKnife in onCreateView and cleared by the injector's reset, so they are only
   * usable while the view exists.
   */
  FrameLayout containerFront;
  FrameLayout containerBack;

  /**
   * Created once per parent instance and placed into the two containers by the child transactions
   * in onCreateView.
   */
  private Fragment startFragment = new CrashAlertSetupStartFragment();
  private Fragment howItWorksFragment = new HowItWorksHolderFragment();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    View v = inflater.inflate(R.layout.crash_alert_setup, container, false);
    ButterKnife.inject(this, v);

    // Starts with only the front face visible; the back stays GONE until a flip shows it.
    containerFront.setVisibility(View.VISIBLE);
    containerBack.setVisibility(View.GONE);

    // Uses the child fragment manager so that the start page's getParentFragment returns this
    // fragment, which its click handlers cast to.
    getChildFragmentManager().beginTransaction().replace(R.id.container_front, startFragment).commit();
    getChildFragmentManager().beginTransaction().replace(R.id.container_back, howItWorksFragment).commit();

    return v;
  }

  /**
   * Both faces are made visible first so the incoming and outgoing halves play at the same time.
   * The end listener then hides the back, which leaves the front as the only visible face.
   */
  public void flipToFront(){
    containerFront.setVisibility(View.VISIBLE);
    containerBack.setVisibility(View.VISIBLE);

    AnimatorSet frontAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.card_flip_left_in);
    frontAnimator.setTarget(containerFront);
    AnimatorSet backAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.card_flip_left_out);
    backAnimator.setTarget(containerBack);

    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.play(frontAnimator).with(backAnimator);
    animatorSet.start();

    // Restores the one-face state once both animators have finished.
    animatorSet.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation){
        containerFront.setVisibility(View.VISIBLE);
        containerBack.setVisibility(View.GONE);
      }
    });
  }

  /**
   * Mirror of flipToFront using the right-hand animators: the back turns in, the front turns out,
   * and the front is hidden when the set ends.
   */
  public void flipToBack(){
    containerFront.setVisibility(View.VISIBLE);
    containerBack.setVisibility(View.VISIBLE);

    AnimatorSet backAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.card_flip_right_in);
    backAnimator.setTarget(containerBack);
    AnimatorSet frontAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.card_flip_right_out);
    frontAnimator.setTarget(containerFront);

    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.play(backAnimator).with(frontAnimator);
    animatorSet.start();

    animatorSet.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation){
        containerFront.setVisibility(View.GONE);
        containerBack.setVisibility(View.VISIBLE);
      }
    });
  }

  @Override
  public boolean onBackPressed(){
    return true;
  }

  /**
   * Casts the host activity, so this page works only inside a CrashAlertSetupActivity; any other
   * host throws ClassCastException.
   */
  public void cancelSetup(){
    ((CrashAlertSetupActivity) getActivity()).closeSetup();
  }

  public void continueWithSetup(){
    ((CrashAlertSetupActivity) getActivity()).advanceSetupStep();
  }

  /**
   * Front face of the card, with no logic of its own: each click is passed to the parent, so it
   * must be added as a child of a CrashAlertSetupFragment.
   */
  public static class CrashAlertSetupStartFragment extends Fragment{

    Button howItWorksButton;

    LinearLayout cancelSetupLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
      View v = inflater.inflate(R.layout.crash_alert_setup_start, container, false);
      ButterKnife.inject(this, v);

      return v;
    }

    /**
     * Called from the how-it-works button and turns the parent card to its back face.
     */
    public void howItWorks(){
      ((CrashAlertSetupFragment) getParentFragment()).flipToBack();
    }

    public void cancelSetup(){
      ((CrashAlertSetupFragment) getParentFragment()).cancelSetup();
    }

    public void continueWithSetup(){
      ((CrashAlertSetupFragment) getParentFragment()).continueWithSetup();
    }
  }
}
