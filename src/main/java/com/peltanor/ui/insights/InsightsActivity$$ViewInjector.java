/*
 * Binds InsightsActivity's view fields to the views of its inflated layout and wires the click
 * handlers of six of them back to activity methods. inject looks up each view by resource id,
 * casts it to the field's type and stores it on the target. reset later clears the same fields.
 * The two methods share no state; they only read and write the target's package-visible fields, so
 * those fields must keep their names and types for this code to compile.
 */
package com.peltanor.ui.insights;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.ui.views.ProgressCircle;

/**
 * Holds only static helpers, so no instance is created; the activity passes itself as both target
 * and source.
 */
public class InsightsActivity$$ViewInjector
{
    /**
     * Each lookup goes through ButterKnife's findRequiredView, which fails at once if the id is
     * absent from the content view. The quoted text names the field and handler for that error
     * message. A view of the wrong widget class fails at the cast instead. Because the lookups
     * need the layout already set, the activity calls this only after setContentView.
     */
    public static void inject(ButterKnife.Finder finder, final InsightsActivity target, Object source)
    {
        // Reused for every view that also gets a click listener, so the view can be stored on the
        // target and given its listener without a second lookup.
        View view;
        view = finder.findRequiredView(source, R.id.home_button, "field 'mHomeButton' and method 'onHomeClick'");
        target.mHomeButton = view;
        // The listener captures the final target, so each click calls the activity instance that
        // was injected, not whichever activity exists later.
        view.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View p0)
            {
                // The handler ignores the clicked view. handleHomeClick itself only acts when no
                // animation is running and the fragment back stack is not empty.
                target.handleHomeClick();
            }
        });
        target.mUpCarat = (ImageView)finder.findRequiredView(source, R.id.up_carat, "field 'mUpCarat'");
        target.mAppIcon = (ImageView)finder.findRequiredView(source, R.id.action_bar_icon, "field 'mAppIcon'");
        target.mProgressBar = (ProgressBar)finder.findRequiredView(source, R.id.insightsProgress, "field 'mProgressBar'");
        view = finder.findRequiredView(source, R.id.car_status_view_engine_button_mil, "field 'mEngineButton' and method 'onMILClick'");
        target.mEngineButton = view;
        view.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View p0)
            {
                target.showMilScreen();
            }
        });
        target.mEngineButtonImg = (ImageView)finder.findRequiredView(source, R.id.car_status_view_engine_button_image, "field 'mEngineButtonImg'");
        // Stored as a plain View, since the activity only toggles its visibility.
        target.mEngineButtonBadge = finder.findRequiredView(source, R.id.car_status_view_engine_button_badge, "field 'mEngineButtonBadge'");
        target.mEngineButtonBadgeTextView = (TextView)finder.findRequiredView(source, R.id.car_status_view_engine_button_badge_text, "field 'mEngineButtonBadgeTextView'");
        view = finder.findRequiredView(source, R.id.button_profile, "field 'mButtonProfile' and method 'onActionBarMoreClick'");
        // The view is kept as an ImageButton, while its click opens the profile screen through
        // switchScreen.
        target.mButtonProfile = (ImageButton)view;
        view.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View p0)
            {
                target.showProfileScreen();
            }
        });
        target.mHeader = (ViewGroup)finder.findRequiredView(source, R.id.header, "field 'mHeader'");
        target.mActionBar = (ViewGroup)finder.findRequiredView(source, R.id.action_bar, "field 'mActionBar'");
        target.mCarSpinner = (Spinner)finder.findRequiredView(source, R.id.car_spinner, "field 'mCarSpinner'");
        target.mHeaderInsights = (ViewGroup)finder.findRequiredView(source, R.id.header_insights, "field 'mHeaderInsights'");
        target.mHeaderInsightsWeekPager = (ViewGroup)finder.findRequiredView(source, R.id.header_insights_week_pager, "field 'mHeaderInsightsWeekPager'");
        target.mScoreComment = (TextView)finder.findRequiredView(source, R.id.score_comment, "field 'mScoreComment'");
        target.mWeekBrakesIcon = (TextView)finder.findRequiredView(source, R.id.week_brakes_icon, "field 'mWeekBrakesIcon'");
        target.mWeekSpeedIcon = (TextView)finder.findRequiredView(source, R.id.week_speed_icon, "field 'mWeekSpeedIcon'");
        target.mWeekAccelIcon = (TextView)finder.findRequiredView(source, R.id.week_accel_icon, "field 'mWeekAccelIcon'");
        target.mCenterContainer = (ViewGroup)finder.findRequiredView(source, R.id.score_container, "field 'mCenterContainer'");
        target.mScoreCircle = (ProgressCircle)finder.findRequiredView(source, R.id.score_circle, "field 'mScoreCircle'");
        // The score text doubles as the toggle for the weekly graph, which slides over the screen
        // from below.
        view = finder.findRequiredView(source, R.id.score, "field 'mScoreText' and method 'toggleGraph'");
        target.mScoreText = (TextView)view;
        view.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View p0)
            {
                target.toggleWeeklyGraph();
            }
        });
        target.mDiscount = (RelativeLayout)finder.findRequiredView(source, R.id.discount, "field 'mDiscount'");
        target.mDiscountTextContainer = (ViewGroup)finder.findRequiredView(source, R.id.discount_percent_container, "field 'mDiscountTextContainer'");
        // Tapping the discount percent opens the discount screen. openDiscount only does so while
        // the current vehicle is in an active insurance program.
        view = finder.findRequiredView(source, R.id.discount_percent, "field 'mDiscountText' and method 'discountScreen'");
        target.mDiscountText = (TextView)view;
        view.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View p0)
            {
                target.openDiscount();
            }
        });
        target.mDiscountLabel = (TextView)finder.findRequiredView(source, R.id.discount_label, "field 'mDiscountLabel'");
        target.mScoreCircleInsurance = (ImageView)finder.findRequiredView(source, R.id.score_circle_insurance, "field 'mScoreCircleInsurance'");
        target.mStatMiles = (TextView)finder.findRequiredView(source, R.id.stat_miles, "field 'mStatMiles'");
        target.mWeekMilesLabel = (TextView)finder.findRequiredView(source, R.id.week_miles_label, "field 'mWeekMilesLabel'");
        target.mStatFuelCost = (TextView)finder.findRequiredView(source, R.id.stat_cost, "field 'mStatFuelCost'");
        target.mWeekFuelLabel = (TextView)finder.findRequiredView(source, R.id.week_fuel_label, "field 'mWeekFuelLabel'");
        target.mStatDuration = (TextView)finder.findRequiredView(source, R.id.stat_duration, "field 'mStatDuration'");
        target.mWeekDurationLabel = (TextView)finder.findRequiredView(source, R.id.week_duration_label, "field 'mWeekDurationLabel'");
        target.mStatMpg = (TextView)finder.findRequiredView(source, R.id.stat_mpg, "field 'mStatMpg'");
        target.mWeekMpgLabel = (TextView)finder.findRequiredView(source, R.id.week_mpg_label, "field 'mWeekMpgLabel'");
        // The three week-navigation buttons share one handler and pass the clicked view on.
        // switchWeek then picks previous, next or the latest week from the view's id.
        view = finder.findRequiredView(source, R.id.latest_week_btn, "field 'mLatestWeekBtn' and method 'switchWeek'");
        target.mLatestWeekBtn = (TextView)view;
        view.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View p0)
            {
                // p0 is the clicked button. Its id selects the branch in switchWeek, and any id
                // other than the previous or next button falls to the latest week.
                target.switchWeek(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.next_week_btn, "field 'mNextWeekBtn' and method 'switchWeek'");
        target.mNextWeekBtn = (ImageButton)view;
        view.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View p0)
            {
                target.switchWeek(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.prev_week_btn, "field 'mPrevWeekBtn' and method 'switchWeek'");
        target.mPrevWeekBtn = (ImageButton)view;
        view.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View p0)
            {
                target.switchWeek(p0);
            }
        });
        // The debug views are bound like the others, so the layout must contain them even when the
        // toolbar stays hidden.
        target.debugEvent = (TextView)finder.findRequiredView(source, R.id.debugEvent, "field 'debugEvent'");
        target.debugToolbar = (LinearLayout)finder.findRequiredView(source, R.id.debugToolbar, "field 'debugToolbar'");
        target.debugStateText = (TextView)finder.findRequiredView(source, R.id.debugStateText, "field 'debugStateText'");
        target.debugLogText = (TextView)finder.findRequiredView(source, R.id.debugLogText, "field 'debugLogText'");
        target.mProgressSpinner = (ProgressBar)finder.findRequiredView(source, R.id.progressSpinner, "field 'mProgressSpinner'");
        target.mWeeklyGraphContainer = (RelativeLayout)finder.findRequiredView(source, R.id.week_graph_container, "field 'mWeeklyGraphContainer'");
        target.mGraphContainer = (LinearLayout)finder.findRequiredView(source, R.id.graph_container, "field 'mGraphContainer'");
        target.mHeaderInsightsTimeLeft = (LinearLayout)finder.findRequiredView(source, R.id.header_insights_time_left, "field 'mHeaderInsightsTimeLeft'");
        target.mTimeLeft = (TextView)finder.findRequiredView(source, R.id.time_left, "field 'mTimeLeft'");
        target.mBadgeNumber = (FrameLayout)finder.findRequiredView(source, R.id.badge_number, "field 'mBadgeNumber'");
        target.mBadgeText = (TextView)finder.findRequiredView(source, R.id.badge_text, "field 'mBadgeText'");
        target.mLicensePlus = (TextView)finder.findRequiredView(source, R.id.license_plus, "field 'mLicensePlus'");
        target.mInsightsProgressBar = (ProgressBar)finder.findRequiredView(source, R.id.insightsProgressBar, "field 'mInsightsProgressBar'");
    }

    /**
     * Sets every field that inject assigned back to null, in the same order. It does not remove
     * the click listeners, which stay on the views themselves.
     */
    public static void reset(InsightsActivity target)
    {
        target.mHomeButton = null;
        target.mUpCarat = null;
        target.mAppIcon = null;
        target.mProgressBar = null;
        target.mEngineButton = null;
        target.mEngineButtonImg = null;
        target.mEngineButtonBadge = null;
        target.mEngineButtonBadgeTextView = null;
        target.mButtonProfile = null;
        target.mHeader = null;
        target.mActionBar = null;
        target.mCarSpinner = null;
        target.mHeaderInsights = null;
        target.mHeaderInsightsWeekPager = null;
        target.mScoreComment = null;
        target.mWeekBrakesIcon = null;
        target.mWeekSpeedIcon = null;
        target.mWeekAccelIcon = null;
        target.mCenterContainer = null;
        target.mScoreCircle = null;
        target.mScoreText = null;
        target.mDiscount = null;
        target.mDiscountTextContainer = null;
        target.mDiscountText = null;
        target.mDiscountLabel = null;
        target.mScoreCircleInsurance = null;
        target.mStatMiles = null;
        target.mWeekMilesLabel = null;
        target.mStatFuelCost = null;
        target.mWeekFuelLabel = null;
        target.mStatDuration = null;
        target.mWeekDurationLabel = null;
        target.mStatMpg = null;
        target.mWeekMpgLabel = null;
        target.mLatestWeekBtn = null;
        target.mNextWeekBtn = null;
        target.mPrevWeekBtn = null;
        target.debugEvent = null;
        target.debugToolbar = null;
        target.debugStateText = null;
        target.debugLogText = null;
        target.mProgressSpinner = null;
        target.mWeeklyGraphContainer = null;
        target.mGraphContainer = null;
        target.mHeaderInsightsTimeLeft = null;
        target.mTimeLeft = null;
        target.mBadgeNumber = null;
        target.mBadgeText = null;
        target.mLicensePlus = null;
        target.mInsightsProgressBar = null;
    }
}
