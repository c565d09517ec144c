/*
 * Shows an endlessly swipeable tour with two buttons that lead to account creation or log-in. The
 * page position drives a set of parallax layers and a row of seven indicator views. onCreateView
 * gathers the parallax and indicator views by id after ButterKnife has bound the pager, then
 * registers this fragment as the pager's page listener. Scroll callbacks pass the position,
 * wrapped to the indicator count, to every parallax view, and selection callbacks move the active
 * indicator. The adapter alternates between two SpaceFragment instances by page parity.
 */
package com.peltanor.ui.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.ui.activity.AutomaticActionBarActivity;
import com.peltanor.ui.views.ParallaxView;

import java.util.ArrayList;
import java.util.List;

public class TourFragment extends Fragment implements ViewPager.OnPageChangeListener {


    ViewPager   viewPager;

    /**
     * The adapter returns these for even and odd pages, and onPageSelected swaps in a new instance
     * for the parity that is not showing.
     */
    SpaceFragment evenSpaceFragment;
    SpaceFragment oddSpaceFragment;

    private   static final int[]    parallaxIds = {
            R.id.tour_parallax_00,
            R.id.tour_parallax_01,
            R.id.tour_parallax_02,
            R.id.tour_parallax_03,
            R.id.tour_parallax_04,
            R.id.tour_parallax_05,
            R.id.tour_parallax_06,
            R.id.tour_parallax_07,
            R.id.tour_parallax_08,
            R.id.tour_parallax_09,

            R.id.tour_parallax_10,
            R.id.tour_parallax_11,
            R.id.tour_parallax_12,
            R.id.tour_parallax_13,
            R.id.tour_parallax_14,
            R.id.tour_parallax_15,
            R.id.tour_parallax_16,
            R.id.tour_parallax_17,
            R.id.tour_parallax_18,
            R.id.tour_parallax_19,
            R.id.tour_parallax_20,
            R.id.tour_parallax_21,
            R.id.tour_parallax_22,
            R.id.tour_parallax_23,
            R.id.tour_parallax_24,
            R.id.tour_parallax_25
    };

    private static final int[]       indicatorIds = {
            R.id.tour_indicator_1,
            R.id.tour_indicator_2,
            R.id.tour_indicator_3,
            R.id.tour_indicator_4,
            R.id.tour_indicator_5,
            R.id.tour_indicator_6,
            R.id.tour_indicator_7
    };


    List<ParallaxView> parallaxViews = new ArrayList<>();
    List<ImageView>    indicators = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tour, container, false);
        ButterKnife.inject(this, v);

        RelativeLayout mainLayout = (RelativeLayout) v.findViewById(R.id.ll_main);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mainLayout.getLayoutParams();
        marginLayoutParams.setMargins(0,0,0,0);
        mainLayout.setLayoutParams(marginLayoutParams);

        // Clearing first keeps the lists from growing if the view is created again for the same
        // fragment instance.
        parallaxViews.clear();
        for( int resId: parallaxIds ) {
            logDebug( "view " + resId + " is " + v.findViewById( resId ) );
            parallaxViews.add( (ParallaxView) v.findViewById( resId) );
        }

        indicators.clear();
        for( int resId: indicatorIds ) {
            logDebug( "indicator " + resId + " is " + v.findViewById( resId ) );
            indicators.add( (ImageView) v.findViewById( resId) );
        }
        // Marks the first indicator, matching page 0, where onResume places the pager.
        indicators.get( 0 ).setActivated( true );

        viewPager.clearOnPageChangeListeners();
        viewPager.setOnPageChangeListener( this );

        oddSpaceFragment = new SpaceFragment();
        evenSpaceFragment = new SpaceFragment();
        viewPager.setAdapter( new FragmentPagerAdapter( getChildFragmentManager() ) {
            @Override
            public Fragment getItem(int i) {
                if( i%2==1) return oddSpaceFragment;
                else return evenSpaceFragment;
            }

            @Override
            public int getCount() {
                // Integer.MAX_VALUE pages make the tour effectively endless going forward, and
                // every position maps to one of the two fragments.
                return Integer.MAX_VALUE;
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AutomaticActionBarActivity) getActivity()).getSupportActionBar().hide();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts from the first page each time the fragment resumes.
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
        // Wraps the unbounded page index to the seven-step cycle, e.g. page 9 gives 9 % 7 = 2. i2
        // is the pixel offset passed on with it.
        final int currentPos = (i % indicators.size());
        for( ParallaxView parallaxView: parallaxViews ) {
            parallaxView.updateParallax( currentPos, i2, getResources().getDisplayMetrics() );
        }
    }

    @Override
    public void onPageSelected(int i) {
        // Replaces the fragment of the opposite parity, e.g. selecting page 3 makes a new even
        // fragment, so later getItem calls for neighbouring pages return a fresh instance instead
        // of the one on screen.
        if( i%2 == 1 ) {
            evenSpaceFragment = new SpaceFragment();
        } else {
            oddSpaceFragment = new SpaceFragment();
        }

        final int currentPos = (i % indicators.size());
        // Exactly one indicator ends up activated: page 8 gives 8 % 7 = 1, which lights the second
        // one.
        for( int j=0; j<indicators.size(); j++ ) {
            indicators.get(j).setActivated((j==currentPos) );
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Listener for the screen buttons.
     */
    public void openAuthScreen( Button v ) {
        // Any button other than create_account_button, i.e. the login button, opens the log-in
        // screen.
        AuthFragment authFragment = null;
        if( v.getId() == R.id.create_account_button ) {
            authFragment = new CreateAccountFragment();
        } else authFragment = new LogInFragment();

        // Adding to the back stack lets Back return from the auth screen to this tour.
        getFragmentManager().beginTransaction()
                .addToBackStack( null )
                .replace( R.id.activity_fragment_container, authFragment )
                .commit();
    }


    /**
     * Has no body, so the messages built in onCreateView are discarded.
     */
    void logDebug(String text) {
    }

}
