/*
 * Shows a four-page how-it-works carousel. The holder inflates a view pager whose adapter creates
 * one page fragment per position, and it keeps a row of four indicator images in step with the
 * selected page. Each page chooses its image and HTML text by its position argument. The first
 * page also starts an animation and, 1.5 seconds later, plays a crash sound that it loaded into a
 * SoundPool when it was created. The two bottom buttons hand control to the parent fragment, which
 * must be a CrashAlertSetupFragment.
 */
package com.peltanor.ui.crashalert;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;

import java.util.ArrayList;
import java.util.List;

public class HowItWorksHolderFragment extends Fragment implements ViewPager.OnPageChangeListener {
  ViewPager viewPager;
  LinearLayout flipBackButton;
  LinearLayout continueButton;
  /**
   * Holds the indicators in the order of indicatorIds, so list index equals pager position 0 to 3.
   */
  List<ImageView> indicators = new ArrayList<>();
  /**
   * Four ids, matching the adapter's count of 4; onPageSelected indexes by page, so the two counts
   * must agree.
   */
  private static final int[] indicatorIds = new int[] {R.id.animation_bullet1, R.id.animation_bullet2, R.id.animation_bullet3, R.id.animation_bullet4};

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_viewpager, container, false);
    ButterKnife.inject(this, view);
    HowItWorksFragmentAdapter adapter = new HowItWorksFragmentAdapter(getChildFragmentManager());
    // With four pages, a limit of 3 keeps every page's view alive, so the first page's animation
    // and delayed sound are not rerun by swiping away and back.
    viewPager.setOffscreenPageLimit(3);
    viewPager.setAdapter(adapter);
    viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);

    // A new view may be created for this same fragment instance, so stale indicators are dropped
    // before the new ones are added.
    indicators.clear();
    for (int i : indicatorIds) {
      ImageView imageView = (ImageView)view.findViewById(i);
      indicators.add(imageView);
    }

    // The first indicator is activated by hand here because no selection callback is made for the
    // initial page.
    indicators.get(0).setActivated(true);
    viewPager.setOnPageChangeListener(this);

    return view;
  }

  @Override
  public void onPageScrolled(int i, float v, int i2) {
  }

  @Override
  public void onPageSelected(int i) {
    // Only the selected index is activated and every other indicator is cleared; selecting page 2,
    // for example, activates only the third indicator.
    for(int j = 0; j < indicators.size(); j ++) {
      indicators.get(j).setActivated(j == i);
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  private static class HowItWorksFragmentAdapter extends FragmentPagerAdapter {

    public HowItWorksFragmentAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      return HowItWorksFragment.newInstance(position);
    }

    @Override
    public int getCount() {
      return 4;
    }
  }

  public static class HowItWorksFragment extends Fragment {
    ImageView howItWorksImage;
    TextView howItWorksText;

    private int pageNumber;
    private int[] backgroundIds = new int[]{R.drawable.img_setup_carcrash, R.drawable.animation_crash_sent, R.drawable.animation_contact_you, R.drawable.animation_contact_help};
    private int[] textIds = new int[]{R.string.crash_dispatch_how_it_works_text_one, R.string.crash_dispatch_how_it_works_text_two, R.string.crash_dispatch_how_it_works_text_three, R.string.crash_dispatch_how_it_works_text_four};
    private SoundPool soundPool;
    private boolean soundLoaded;
    private int soundId;

    static Fragment newInstance(int num) {
      Fragment f = new HowItWorksFragment();
      Bundle args = new Bundle();
      args.putInt("num", num);
      f.setArguments(args);
      return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // With no arguments, the page falls back to the first page.
      pageNumber = getArguments() != null ? getArguments().getInt("num") : 0;
      // Only the first page loads the sound; on other pages soundPool stays null, which the null
      // checks in the runnable and in onDestroy rely on.
      if(pageNumber == 0) {
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
          @Override
          public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            // Loading is asynchronous, so this flag keeps play from being called before the sample
            // is ready.
            soundLoaded = true;
          }
        });
        soundId = soundPool.load(getActivity(), R.raw.airbag_deployment, 1);
      }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_page, container, false);
      ButterKnife.inject(this, view);
      // The page number indexes both four-element arrays, so a value outside 0 to 3 throws here.
      howItWorksImage.setBackgroundResource(backgroundIds[pageNumber]);
      howItWorksText.setText(Html.fromHtml(getString(textIds[pageNumber])));
      if (pageNumber == 0) {
        // The cast assumes the first page's background drawable is an animation; other pages never
        // reach this cast.
        final AnimationDrawable backgroundAnimation = (AnimationDrawable)howItWorksImage.getBackground();
        // Play the crash sound shortly after the animation starts, at the music stream's current volume.
        howItWorksImage.postDelayed(new Runnable() {
          @Override
          public void run() {
            // This runs 1.5 seconds later, by which point the fragment may be detached or its pool
            // already released.
            if (getActivity() == null || soundPool == null) {
              return;
            }
            AudioManager mgr = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
            // The float cast keeps the division from truncating to zero; for example, volume 6 of
            // a maximum of 15 gives 0.4 for both channels.
            float volInDouble = (float)mgr.getStreamVolume(AudioManager.STREAM_MUSIC) / mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (soundLoaded) {
              soundPool.play(soundId, volInDouble, volInDouble, 1, 0, 1f);
            }
          }
        }, 1500);
        backgroundAnimation.start();
      }
      return view;
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
      if (soundPool != null) {
        soundPool.release();
        // Nulling the pool after releasing it makes any still-pending runnable return without
        // playing.
        soundPool = null;
      }
    }

  }

  /**
   * Requires the parent fragment to be a CrashAlertSetupFragment, otherwise the cast throws.
   */
  public void flipBack() {
    ((CrashAlertSetupFragment)getParentFragment()).flipToFront();
  }

  public void continueSetup() {
    ((CrashAlertSetupFragment)getParentFragment()).continueWithSetup();
  }

}
