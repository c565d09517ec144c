/*
 * Drives the main insights screen. It shows a collapsible header with a vehicle spinner, a score
 * circle or an insurance discount, weekly trip stats and a day-by-day score graph, and below it a
 * fragment container that starts with InsightsFragment. Views are bound in onCreate. The shared
 * EventBus then delivers trip, score, week-index, car, device and insurance events to the
 * @Subscribe methods, which fill the header. currentToken is taken from each trip request seen on
 * the bus; it decides which responses are shown and how the week buttons behave. Moving to the
 * profile or diagnostics screen pushes a fragment and runs animateToScreen, which shrinks the
 * score circle into the app-icon slot; back navigation reverses this, and the animating and
 * currentScreen fields gate both directions.
 */
package com.peltanor.ui.insights;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.peltanor.AutomaticApplication;
import com.peltanor.BuildConfig;
import com.peltanor.R;
import com.peltanor.cache.Token;
import com.peltanor.cache.WeekIndex;
import com.peltanor.cache.WeekToken;
import com.peltanor.data.AutomaticDetectedActivity;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.TroubleCodesDao;
import com.peltanor.data.UserInfo;
import com.peltanor.data.Vehicle;
import com.peltanor.data.managers.InsuranceManager;
import com.peltanor.data.managers.LogManager;
import com.peltanor.data.managers.MalfunctionManager;
import com.peltanor.data.managers.NotificationManager;
import com.peltanor.data.managers.TripManager;
import com.peltanor.data.managers.VehicleManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.exceptions.AutomaticException;
import com.peltanor.guava.collect.MutableMap;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.net.ApiFieldsInternal;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.provider.ProviderEvents;
import com.peltanor.provider.bluetooth.BluetoothProvider;
import com.peltanor.states.AndroidStateMachine;
import com.peltanor.ui.activity.AutomaticActionBarActivity;
import com.peltanor.ui.crashalert.CrashAlertFragment;
import com.peltanor.ui.crashalert.CrashAlertSetupActivity;
import com.peltanor.ui.debug.DebugEvent;
import com.peltanor.ui.insurance.DiscountActivity;
import com.peltanor.ui.insurance.ProgramCompleteActivity;
import com.peltanor.ui.launch.NewFeatureIntroActivity;
import com.peltanor.ui.mil.DiagnosticFragment;
import com.peltanor.ui.mil.FuelWarningSettingsFragment;
import com.peltanor.ui.profile.AudioSettingsFragment;
import com.peltanor.ui.profile.ConnectionStatusFragment;
import com.peltanor.ui.profile.ConnectionToneFragment;
import com.peltanor.ui.profile.DataSharingFragment;
import com.peltanor.ui.profile.FuelGradePickerFragment;
import com.peltanor.ui.profile.HardAccelFragment;
import com.peltanor.ui.profile.HardBrakeFragment;
import com.peltanor.ui.profile.LplusMissingActivity;
import com.peltanor.ui.profile.ProfileFragment;
import com.peltanor.ui.profile.ProfileParentFragment;
import com.peltanor.ui.profile.SpeedFeedbackGraphFragment;
import com.peltanor.ui.profile.SpeedingFragment;
import com.peltanor.ui.profile.VehicleSettingsFragment;
import com.peltanor.ui.setup.SetupActivity;
import com.peltanor.ui.setup.dnd.DoNotDisturbActivity;
import com.peltanor.ui.views.GraphBar;
import com.peltanor.ui.views.ProgressCircle;
import com.peltanor.util.ALog;
import com.peltanor.util.TimeUtils;
import com.peltanor.util.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.MapsInitializer;
import com.squareup.otto.Subscribe;
import com.squareup.phrase.Phrase;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as the spinner's selection listener and as InsightsFragment's scroll listener, through
 * onOffsetChanged.
 */
public class InsightsActivity extends AutomaticActionBarActivity implements AdapterView.OnItemSelectedListener,
		InsightsFragment.InsightsScrollListener 
{
	/**
	 * currentScreen takes a new value only on the last frame of animateToScreen, so during a
	 * transition it still names the screen being left.
	 */
	protected enum Screen { PROFILE, INSIGHTS, MIL }
	protected enum DIALOG_STATE {
		WARN_BLUETOOTH,
	}

	/**
	 * "0.0" rounds to one decimal, so 12.345 shows as "12.3". "0.00" gives cents, so 4.5 shows as
	 * "4.50". "00" pads minutes, so 5 shows as "05". The instances are static and shared by all
	 * activity instances.
	 */
	private final static DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
	private final static DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
	private final static DecimalFormat twoDigitFormat = new DecimalFormat("00");

	/**
	 * Assigned by the view injector during onCreate; all of them are non-null from then until
	 * reset.
	 */
	View mHomeButton;
	ImageView mUpCarat;
	ImageView mAppIcon;
	ProgressBar mProgressBar;
	View mEngineButton;
	ImageView mEngineButtonImg;
	View mEngineButtonBadge;
	TextView mEngineButtonBadgeTextView;
	ImageButton mButtonProfile;
	ViewGroup mHeader;
	ViewGroup mActionBar;
	Spinner mCarSpinner;
	ViewGroup mHeaderInsights;
	ViewGroup mHeaderInsightsWeekPager;
	TextView mScoreComment;
	TextView mWeekBrakesIcon;
	TextView mWeekSpeedIcon;
	TextView mWeekAccelIcon;
	ViewGroup mCenterContainer;
	ProgressCircle mScoreCircle;
	TextView mScoreText;
	RelativeLayout mDiscount;
	ViewGroup mDiscountTextContainer;
	TextView mDiscountText;
	TextView mDiscountLabel;
	ImageView mScoreCircleInsurance;
	TextView mStatMiles;
	TextView mWeekMilesLabel;
	TextView mStatFuelCost;
	TextView mWeekFuelLabel;
	TextView mStatDuration;
	TextView mWeekDurationLabel;
	TextView mStatMpg;
	TextView mWeekMpgLabel;
	TextView mLatestWeekBtn;
	ImageButton mNextWeekBtn;
	ImageButton mPrevWeekBtn;
	TextView debugEvent;
	LinearLayout debugToolbar;
	TextView debugStateText;
	TextView debugLogText;
	ProgressBar mProgressSpinner;
	RelativeLayout mWeeklyGraphContainer;
	LinearLayout mGraphContainer;
	LinearLayout mHeaderInsightsTimeLeft;
	TextView mTimeLeft;
	FrameLayout mBadgeNumber;
	TextView mBadgeText;
	TextView mLicensePlus;
	ProgressBar mInsightsProgressBar;


	/**
	 * Starts the activity with quick fade transitions. overridePendingTransition must follow
	 * startActivity to take effect.
	 */
	public static void launch(Activity activity)
	{
		ALog.logInfo("Launching Insights activity");
		Intent intent = new Intent(activity, InsightsActivity.class);
		// The warning extra is added only when the user has not let the app manage Bluetooth and
		// Bluetooth is currently off. When the app may manage it, onResume turns Bluetooth on
		// instead.
		if (!UserInfo.getInstance().letAutomaticManageBluetooth && !BluetoothProvider.getInstance().isBluetoothEnabled())
			intent.putExtra("com.peltanor.WARN_BLUETOOTH", true);

		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.fade_in_quick, R.anim.fade_out_quick);
	}

	AutomaticClientInternal client = AutomaticClientInternal.client();

	/**
	 * Filled by updateHeaderOffsets after the first layout. headerOffset is how far the header may
	 * slide up; headerHeight is the strip that stays visible below it.
	 */
	private int headerOffset = 0;
	private int headerHeight = 0;

	/**
	 * True from the start of animateToScreen until its last frame. While it is set, switchWeek,
	 * handleHomeClick and switchScreen do nothing, so transitions cannot overlap.
	 */
	private boolean animating = false;
	private Interpolator interpolator = new LinearInterpolator();
	private Screen currentScreen = Screen.INSIGHTS;
	/**
	 * The score container's position and size, captured once at first layout. animateToScreen
	 * returns the container to these values when going back to insights.
	 */
	private int centerLeft;
	private int centerTop;
	private int centerSize;
	/**
	 * 0 means no launch prompt has been shown yet; 1, 2 and 3 mark the crash-alert, feature-intro
	 * and license prompts. checkSetupState prompts only at 0, so each prompt appears at most once
	 * per activity lifetime; onDestroy resets the value.
	 */
	private int setupPromptStep = 0;
	/**
	 * Tracks whether the weekly graph has been slid up over the fragment. Both toggleWeeklyGraph
	 * and onBackPressed read and flip it.
	 */
	private boolean weeklyGraphShown;
	private String[] weekDayLabels;

	/**
	 * Fragments created lazily by the getters and show* methods are kept in these fields and
	 * reused on later visits, except where a method builds a new one each time.
	 */
	FragmentManager fragmentManager;
	InsightsFragment insightsFragment;
	DiagnosticFragment diagnosticFragment;
	ProfileParentFragment profileParentFragment;
	ProfileFragment profileFragment;
	AudioSettingsFragment audioSettingsFragment;
	HardBrakeFragment hardBrakeFragment;
	SpeedingFragment speedingFragment;
	HardAccelFragment hardAccelFragment;
	ConnectionToneFragment connectionToneFragment;
	SpeedFeedbackGraphFragment speedFeedbackGraphFragment;
	FuelWarningSettingsFragment fuelWarningSettingsFragment;
	ConnectionStatusFragment connectionStatusFragment;
	private Vehicle selectedVehicle;
	private Context context;

	/**
	 * The token of the latest trip request seen on the bus. Trip responses for any other token are
	 * ignored by populateStatsHeader and showProgress.
	 */
	Token currentToken;
	/**
	 * A private copy made by setVehicles. The spinner adapter is built over this same list, so a
	 * spinner position is also an index into it.
	 */
	List<Vehicle> vehicles = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.context = this;
		fragmentManager = getSupportFragmentManager();

		getSupportActionBar().hide();

		setContentView(R.layout.insights_activity);
		// Must follow setContentView, because the injector looks the views up in the content view
		// that was just set.
		ButterKnife.inject(this);

		weekDayLabels = getResources().getStringArray(R.array.weekday_labels);
		initStatsAdapter();

		MapsInitializer.initialize(this);

		mHomeButton.setClickable(false);
		mHomeButton.setFocusable(false);

		// Clears any leftover back-stack entry before a fresh InsightsFragment replaces the
		// container contents. commitAllowingStateLoss keeps the commit from throwing if the state
		// was already saved.
		fragmentManager.popBackStackImmediate();

		insightsFragment = new InsightsFragment();
		fragmentManager.beginTransaction().replace(R.id.fragment_container, insightsFragment).commitAllowingStateLoss();

		// Positions are only known after the first layout pass, so the header geometry is read
		// here rather than directly in onCreate.
		mHeader.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// Removed first, so the block runs once. A later layout would otherwise recapture
				// positions that animateToScreen has moved.
				mHeader.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				updateHeaderOffsets();

				// Converts the container's gravity-based position into fixed margins of the same
				// values. applyTransformation can then animate leftMargin and topMargin.
				centerLeft = mCenterContainer.getLeft();
				centerTop = mCenterContainer.getTop();
				centerSize = mCenterContainer.getHeight();

				// Store as a margin instead of a gravity so we can animate
				// the position of the view
				FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(centerSize, centerSize);
				centerParams.leftMargin = centerLeft;
				centerParams.topMargin = centerTop;
				mCenterContainer.setLayoutParams(centerParams);

				// -1 is MATCH_PARENT. The top margin places the weekly graph just below the
				// visible header strip, and updateHeaderOffsets must run first for that sum to be
				// set.
				FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(-1, -1);
				containerParams.topMargin = headerOffset + headerHeight;

				mWeeklyGraphContainer.setLayoutParams(containerParams);
				mWeeklyGraphContainer.setVisibility(View.INVISIBLE);

				// Passes the full header height to the fragment so its pull-to-refresh starts
				// below the header.
				insightsFragment.setRefreshOffset(mHeader.getHeight());

				layoutGraphBars();
			}
		});

		// Before API 21 the spinner gets a transparent background. setBackground exists only from
		// API 16, so on 16 to 20 the background is also cleared.
		if (Build.VERSION.SDK_INT < 21)
		{
			mCarSpinner.setBackgroundColor(Color.TRANSPARENT);

			if (Build.VERSION.SDK_INT >= 16)
				mCarSpinner.setBackground(null);
		}

		mCarSpinner.setOnItemSelectedListener(this);
		EventBus.getSharedBus().register(this);

		if (getIntent() != null && getIntent().hasExtra("com.peltanor.WARN_BLUETOOTH"))
			showDialog(DIALOG_STATE.WARN_BLUETOOTH);

		// If the score text is empty or only whitespace, a full circle showing 100 is drawn until
		// updateScore delivers a real score.
		if (mScoreText != null && !TextUtils.isGraphic(mScoreText.getText()))
		{
			mScoreCircle.setProgress(100);
			mScoreText.setText(String.valueOf(100));
		}

		// Opens crash-alert setup with action 0 when the phone still needs validation and the
		// feature is on.
		if (UserInfo.getInstance().shouldValidatePhone() && UserInfo.getInstance().easEnabled)
		{
			Intent crashAlertIntent = new Intent(InsightsActivity.this, CrashAlertSetupActivity.class);
			crashAlertIntent.putExtra("action", 0);
			startActivity(crashAlertIntent);
		}

		if(UserInfo.getInstance().insuranceProgramCustomer)
		{
			// The call returns a Boolean that may be null; only an explicit false opens
			// ProgramCompleteActivity, and null is ignored.
			Boolean status = InsuranceManager.getInstance().isCompleteTileEnabled(UserInfo.getInstance().getCurrentVehicle());
			if(status != null && status == false)
			{
				Intent programIntent = new Intent(InsightsActivity.this,ProgramCompleteActivity.class);
				startActivity(programIntent);
			}
		}

	}

	/**
	 * With an active insurance vehicle the progress bar is the strip that stays visible; otherwise
	 * it is the week pager. For example, a pager at top 150 under a 56-pixel action bar gives
	 * headerOffset 206, and its height becomes headerHeight.
	 */
	private void updateHeaderOffsets()
	{
		if(InsuranceManager.getInstance().isCurrentVehicleActive())
		{
			headerOffset = mInsightsProgressBar.getTop() + mActionBar.getHeight();
			headerHeight = mInsightsProgressBar.getHeight();
		}
		else
		{
			headerOffset = mHeaderInsightsWeekPager.getTop() + mActionBar.getHeight();
			headerHeight = mHeaderInsightsWeekPager.getHeight();
		}
		// The fragment gets the same offsets and this activity as scroll listener, so its
		// scrolling reports back through onOffsetChanged.
		insightsFragment.setOffsets(headerOffset, headerHeight);
		insightsFragment.setScrollListener(this);
	}

	/**
	 * Runs every time the screen returns: it logs the foreground state, asks for configurations,
	 * checks setup, retries failed uploads when online, refreshes the engine badge and posts the
	 * drive-cell state for the fragment.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		LogManager.getInstance().logEvent(MutableMap.of("app_state", "foreground"));
		AutomaticClientInternal.client().getConfigurations();

		checkSetupState();

		if (Utils.isNetworkConnected()) {
			TripManager.getInstance().retryFailedUpload();
		}

		// Unless every link reverse-connects, a significant-movement event is posted once per
		// resume with fixed values.
		if (!LinkInfoManager.allLinksReverseConnect()) {
			// Post a significant movement event once on launch
			EventBus.getSharedBus().post(new ProviderEvents.SignificantMovementEvent(new AutomaticDetectedActivity(4, 100)));
		}

		updateMilBadge();

		EventBus.getSharedBus().post(TripManager.getInstance().getDriveCellState());

		mProgressBar.setVisibility(View.GONE);

		updateInsuranceVisibility();

		// When the app manages Bluetooth and it is off, Bluetooth is turned on here instead of the
		// warning dialog being shown.
		if (UserInfo.getInstance().letAutomaticManageBluetooth && !BluetoothProvider.getInstance().isBluetoothEnabled())
			BluetoothProvider.getInstance().enableBluetooth(true);

		// The ping broadcast is sent only when debug logging is disabled.
		if(!AutomaticApplication.debugLoggingEnabled) {
			ALog.logInfo("Sending Service Message broadcast: ACTION_PING");
			android.content.Intent intent = new android.content.Intent();
			intent.setAction("com.peltanor.ACTION_PING");
			sendBroadcast(intent);
		}
	}

	/**
	 * Unregisters from the bus before teardown so no event reaches views being destroyed. The
	 * background event is logged only when the activity is really finishing, not on a
	 * configuration change.
	 */
	@Override
	protected void onDestroy()
	{
		EventBus.getSharedBus().unregister(this);
		super.onDestroy();

		if (isFinishing()) {
			LogManager.getInstance().logEvent(MutableMap.of("app_state", "background"));
		}

		setupPromptStep = 0;
	}

	/**
	 * Back has three layers: a nested profile page pops inside the profile parent; a single
	 * top-level entry animates back to insights; otherwise an open weekly graph slides down, and
	 * failing that the default back runs.
	 */
	@Override
	public void onBackPressed()
	{
		// Short-circuit order matters here, because profileParentFragment is only dereferenced
		// once the current screen is PROFILE.
		if (fragmentManager.getBackStackEntryCount() > 0 && currentScreen == Screen.PROFILE
				&& profileParentFragment.getChildFragmentManager().getBackStackEntryCount() > 0)
		{
			if (profileFragment != null) {
				profileFragment.refreshAdapter();
				profileFragment.refreshParent();
			}

			profileParentFragment.getChildFragmentManager().popBackStack();

			refreshInsightsFragment();
		}
		else
		{
			// Exactly one entry means only the profile or diagnostics fragment pushed by
			// switchScreen is on the stack.
			if (fragmentManager.getBackStackEntryCount() == 1)
			{
				animateToScreen(Screen.INSIGHTS);

				// fragment without backstack should be visible now. Refreshing adapter once more since changes happend on backstack.
				refreshInsightsFragment();

				AutomaticApplication.trackScreenView(InsightsActivity.class.getSimpleName());
			}

			if (profileFragment != null) {
				profileFragment.refreshAdapter();
				profileFragment.refreshParent();
			}

			if (speedFeedbackGraphFragment != null && speedFeedbackGraphFragment.isAdded())
				speedingFragment.refreshSpeeding();

			// currentScreen stays unchanged until the animation's last frame. Right after
			// animateToScreen(INSIGHTS) it still names the old screen, so this falls to
			// super.onBackPressed, which pops the entry.
			if (weeklyGraphShown && currentScreen == Screen.INSIGHTS)
			{
				weeklyGraphShown = false;
				Animation a = AnimationUtils.loadAnimation(this, R.anim.slide_down);
				a.setFillAfter(true);
				mWeeklyGraphContainer.startAnimation(a);
				insightsFragment.setInteractionEnabled(true);
			} else
			{
				super.onBackPressed();
			}
		}
	}

	/**
	 * Reached when the user picks a car, and when code calls setSelection on the spinner. The
	 * position indexes vehicles because the adapter wraps that list.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Guards the lookup: an empty list would make vehicles.get(position) throw.
		if (vehicles != null && vehicles.size() != 0)
		{
			updateMilBadge();

			Vehicle vehicle = vehicles.get(position);
			selectedVehicle = vehicle;

			UserInfo.getInstance().setCurrentVehicle(vehicle);

			// Insurance vehicles request a plain Token with a fixed start value; other vehicles
			// request their current week token.
			if(InsuranceManager.getInstance().isCurrentVehicleActive())
				EventBus.getSharedBus().post(new Events.Trip.Request.CacheAndNetwork(new Token(vehicle, 946728000L)));
			else
			{
				// The week is re-requested only when the car differs from the one in currentToken,
				// so reselecting the same car keeps the week being viewed.
				if (currentToken == null || !vehicle.equals(currentToken.car))
					EventBus.getSharedBus().post(new Events.Trip.Request.CacheAndNetwork(WeekIndex.getWeekToken(vehicle)));

				// Update the index to make sure the swipe gestures are enabled/disabled correctly
				EventBus.getSharedBus().post(new Events.WeekIndexLatestTripRequest(vehicle));
			}
		}
	}

	/**
	 * Slides the header up with the scroll until headerOffset is reached. With headerOffset 206,
	 * an offset of 50 gives a margin of -50, and an offset of 300 is clamped to -206.
	 */
	@Override
	public void onOffsetChanged(long offset)
	{
		int margin;
		if (offset < headerOffset)
		{
			margin = (int) -offset;
		}
		else
		{
			margin = -headerOffset;
		}
		// Layout is requested only when the margin really changes, which avoids a relayout on
		// every scroll step.
		if (margin != ((FrameLayout.LayoutParams) mHeader.getLayoutParams()).topMargin)
		{
			((FrameLayout.LayoutParams) mHeader.getLayoutParams()).topMargin = margin;
			mHeader.requestLayout();
		}
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// Only stores the intent. The Bluetooth warning is read in onCreate, so an extra on a
		// later intent does not show the dialog.
		setIntent(intent);
	}

	@Subscribe
	public void onLogout(Events.LogoutCompleteEvent e)
	{
		finish();
	}

	@Subscribe
	public void eventLogDebug(EventBus.DebugLogEvent e)
	{
		debugEvent.setText("Event: " + e.logString);
	}

	@Subscribe
	public void handleStateChangedEvent(AndroidStateMachine.StateChangedEvent e)
	{
		if (debugStateText != null)
			debugStateText.setText("State: " + e.data().toString());
	}

    @Subscribe
    public void debugLogEvent(DebugEvent e)
    {
        if (e.text != null)
            debugLogText.setText("Log: " + e.text);
    }

	/**
	 * NetworkOnly requests show the action-bar progress bar. Only a network response for
	 * currentToken hides it, so a response for an older request leaves it visible.
	 */
	@Subscribe
	public void showProgress(Events.Trip e)
	{
		if(e instanceof Events.Trip.Request.NetworkOnly)
			mProgressBar.setVisibility(View.VISIBLE);
		else if(e instanceof Events.Trip.Response.Network && e.token.equals(currentToken))
			mProgressBar.setVisibility(View.GONE);
	}

	/**
	 * Called from onResume. It refreshes the vehicle list, then either runs at most one launch
	 * prompt or sends the user to setup. Setup is needed when there are no cars, no encryption
	 * keys, or the re-run flag is set.
	 */
	public void checkSetupState()
	{
		List<Vehicle> vehicles = VehicleManager.getInstance().getVehicles();
		setVehicles(vehicles);
		int numCars = vehicles.size();
		Boolean rerun = Utils.getDefaultPrefs().getBoolean("com.peltanor.reRunSetup", false);

		int numLinks = LinkInfoManager.getInstance().countEncryptionKeys();
		LogManager.getInstance().logEvent(MutableMap.of("cars", numCars, "keystores", numLinks,
				"re_run_setup", rerun));

		if (numCars != 0 && numLinks != 0 && !rerun)
		{
			// Prompts run only while the step is 0. If none of the three conditions hold, the step
			// stays 0 and the check runs again on the next resume.
			if (setupPromptStep == 0)
			{
				if (UserInfo.getInstance().promptEasOnNextLaunch && !UserInfo.getInstance().easEnabled &&
						!BuildConfig.multidexEnabled) {
					// Users who were already shown the do-not-disturb prompt go straight to
					// crash-alert setup. Request code 5 is checked again in onActivityResult.
					startActivityForResult(new Intent(context, UserInfo.getInstance().dndPrompted ? CrashAlertSetupActivity.class : DoNotDisturbActivity.class), 5);

					// record that the crash alert setup has been shown
					setupPromptStep = 1;

					// we did the check. we can dismiss the "turn crash alerts on" notification
					NotificationManager.cancelNotification(31342);
				} else if (Utils.shouldShowAnyIntro() && !BuildConfig.multidexEnabled) {
					startActivityForResult(new Intent(context, NewFeatureIntroActivity.class), 3);
					overridePendingTransition(R.anim.fade_in_quick, R.anim.fade_out_quick);
					setupPromptStep = 2;
				} else if (shouldPromptLicensePlus() && !BuildConfig.multidexEnabled) {
					startActivity(new Intent(context, LplusMissingActivity.class));
					setupPromptStep = 3;
				}

				// The reminder is posted only when crash alerts still need a prompt and the setup
				// screen was not opened in this call.
				if (setupPromptStep != 1 && UserInfo.getInstance().promptEasOnNextLaunch && !UserInfo.getInstance().easEnabled) {
					NotificationManager.showReminderNotification();
				}
			}
		}
		else
		{
			ALog.logInfo("Warning: Launching SetupActivity with cars.size() = " + numCars + ", numSetupLinks = "
					+ numLinks + ", and reRunSetup = " + rerun);

			// In debug-logging builds setup is never launched. A warning is logged in that case.
			if(!AutomaticApplication.debugLoggingEnabled)
			{
				// Logs an exception only when setup runs because of the flag alone, with cars and
				// keys present.
				if (rerun && numCars > 0 && numLinks > 0)
					ALog.logException("Warning: User was prompted to re-run Setup!", new AutomaticException("Error: Prompting user to re-run setup!"));
	
				Intent setupIntent = new Intent(getApplicationContext(), SetupActivity.class);
				setupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(setupIntent);
				// Clears the flag so the next resume does not reopen setup.
				Utils.getDefaultPrefs().edit().putBoolean("com.peltanor.reRunSetup", false).apply();
			}
		}

		if (TripManager.getInstance().uploadStatus != 0
				&& TripManager.getInstance().uploadStatus != 2) {
			client.refreshCars();
		}
	}

    /**
     * True only when the license app is missing, promotion is on and the nag is due.
     */
    private boolean shouldPromptLicensePlus() {
        return !Utils.isLicensePlusInstalled(this)
                && UserInfo.getInstance().promoteLicensePlus
                && UserInfo.getInstance().shouldShowLicensePlusNag();
    }

	@Subscribe
	public void carsUpdated(Events.CarCacheUpdated request)
	{
		setVehicles(request.vehicles);
	}

	/**
	 * Copies the list so later changes to the caller's list do not shift spinner positions. The
	 * spinner is only rebuilt while the insights screen is current.
	 */
	void setVehicles(List<Vehicle> vehicles) {
		this.vehicles = new ArrayList<Vehicle>(vehicles);
		if (currentScreen == Screen.INSIGHTS) {
			selectCurrentVehicle();
		}
	}

	/**
	 * Picks the spinner entry in priority order: the car of the connected device, then the car
	 * previously selected, then the car of the most recent link. Matching is by VIN, and
	 * case-insensitive only for the link. The spinner is enabled only with two or more cars.
	 */
	void selectCurrentVehicle()
	{
		mCarSpinner.setEnabled(vehicles.size() >= 2);
		populateCarSpinner();

		// The cast assumes the current hardware device is an AutomaticDevice; a null reference
		// skips to the next case.
		AutomaticDevice activeDevice = (AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();
		if (activeDevice != null && activeDevice.vehicleVin() != null)
		{
			for (int i = 0; i < vehicles.size(); i++)
			{
				if (activeDevice.vehicleVin().equals(vehicles.get(i).vin))
				{
					mCarSpinner.setSelection(i);
					break;
				}
			}
		} else if (selectedVehicle != null)
		{
			for (int i = 0; i < vehicles.size(); i++)
			{
				ResponsesInternal.Cars.Car car = vehicles.get(i);
				// Entries are typed as the car response class and compared with equals against the
				// selected Vehicle.
				if (selectedVehicle.equals(car))
				{
					UserInfo.getInstance().setCurrentVehicle(selectedVehicle);

					mCarSpinner.setSelection(i);
					break;
				}
			}
		} else
		{
			// If no devices are detected, select the last one used
			ResponsesInternal.LinkInfo linkInfo = LinkInfoManager.getInstance().getMostRecentLinkInfo();

			if (linkInfo != null)
			{
				for (int i = 0; i < vehicles.size(); i++)
				{
					if (linkInfo.associatedVehicle != null && linkInfo.associatedVehicle.equalsIgnoreCase(vehicles.get(i).vin)) {
						UserInfo.getInstance().setCurrentVehicle(vehicles.get(i));
						mCarSpinner.setSelection(i);
						break;
					}
				}
			}
		}
	}

	/**
	 * A new adapter starts at position 0, which is why callers set the selection again afterwards.
	 */
	public void populateCarSpinner()
	{
		ArrayAdapter<Vehicle> adapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, vehicles);
		adapter.setDropDownViewResource(R.layout.status_car_spinner_dropdown_item);
		mCarSpinner.setAdapter(adapter);
	}

	/**
	 * A new spinner adapter starts at its first item, so after the vehicle entries were rebuilt
	 * (e.g. a changed nickname) the header's spinner is put back on the current vehicle.
	 */
	public void refreshHeader()
	{
		int index = vehicles.indexOf(UserInfo.getInstance().getCurrentVehicle());
		// If the current vehicle is not in the list, indexOf gives -1 and the spinner is left
		// unchanged.
		if (index >= 0)
		{
			mCarSpinner.setSelection(index);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{

	}

	@Override
	public void onUserLeaveHint()
	{
		LogManager.getInstance().logEvent(MutableMap.of("app_state", "background"));
		super.onUserLeaveHint();
	}

	/**
	 * Selects the spinner entry whose VIN exactly matches the newly connected device. That
	 * selection reaches onItemSelected, which loads the car's data.
	 */
	@Subscribe
	public void onDeviceConnected(HardwareEvents.DeviceConnectedEvent event)
	{
		for (int i = 0; i < vehicles.size(); i++)
		{
			if (vehicles.get(i).vin.equals(event.data().vehicleVin()))
			{
				mCarSpinner.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Every trip request posted on the bus, including this activity's own, becomes currentToken.
	 */
	@Subscribe
	public void setRequestedWeekToken(Events.Trip.Request request)
	{
		currentToken = request.token;
	}

	/**
	 * Insurance vehicles show program totals whatever the token. Otherwise only responses for
	 * currentToken that carry trips fill the weekly stats.
	 */
	@Subscribe
	public void populateStatsHeader(Events.Trip.Response response)
	{
		if (InsuranceManager.getInstance().isCurrentVehicleActive())
		{
			populateInsuranceStats();
		} else if(response.token.equals(currentToken))
		{
			ResponsesInternal.Trips.Trip[] trips = response.token.getTrips().trips;
			if (trips != null)
			{
				WeekStats weekStats = new WeekStats(trips);
				// Distance is divided by 1609.34, the metres in a mile, so 16093.4 shows as
				// "10.0".
				mStatMiles.setText(oneDecimalFormat.format(weekStats.totalDistance / 1609.34));
				mStatFuelCost.setText("$" + twoDecimalFormat.format(weekStats.totalFuelCost));
				// Durations of an hour or more show as hours and minutes with the hour label, so
				// 135 gives "2:15"; below that, 45 shows as "45" with the minute label.
				if (weekStats.durationMinutes >= 60)
				{
					mStatDuration.setText((weekStats.durationMinutes / 60) + ":"
							+ twoDigitFormat.format(weekStats.durationMinutes % 60));
					mWeekDurationLabel.setText(R.string.week_duration_hr);
				} else
				{
					mStatDuration.setText(String.valueOf(weekStats.durationMinutes));
					mWeekDurationLabel.setText(R.string.week_duration_min);
				}
				mStatMpg.setText(oneDecimalFormat.format(weekStats.averageMpg));
			}
		}
	}

	/**
	 * Ignores responses without a VIN. It accepts a score when no car is known yet, or when the
	 * VIN matches the current token's car ignoring case.
	 */
	@Subscribe
	public void updateScore(Events.Score.Response response)
	{
		if (response == null || response.vehicleScore == null || response.vehicleScore.vin == null)
			return;

		if (currentToken == null || currentToken.car == null || response.vehicleScore.vin.equalsIgnoreCase(currentToken.car.vin))
		{
			ResponsesInternal.Scores.Score.VehicleScore score = response.vehicleScore;

			// The score is rounded, so 87.6 becomes 88. The circle is reset only when that number
			// differs from the text on screen, which avoids restarting its animation for an
			// unchanged score.
			int roundedScore = Math.round(score.score.floatValue());
			if (mScoreText != null && !String.valueOf(roundedScore)
					.equalsIgnoreCase(mScoreText.getText().toString()) && mScoreCircle != null)
			{
				mScoreCircle.cancelAnimation();
				mScoreCircle.setProgress(roundedScore);
				mScoreText.setText(String.valueOf(roundedScore));
			}

			populateDayScores(score.dayData);
			setWeekEventCounts(score.weekHardBrakes, score.weekSecsOver70, score.weekHardAccels);
			if (score.percentile != null)
				showPercentile(score);

		}
	}


	/**
	 * A second subscriber to trip responses, next to populateStatsHeader, so the week buttons
	 * follow every response.
	 */
	@Subscribe
	public void onAllResponses(Events.Trip.Response response) {
		updateWeekNavigation();
	}
	
	@Subscribe
	public void onWeekIndexResponse(Events.WeekIndexResponse response) {
		updateWeekNavigation();

		if (currentToken != null) {
			// If the week being viewed starts after the latest indexed week for this car, the
			// latest week is requested instead.
			if (currentToken.getStartMillis() > WeekIndex.getLatest(response.weekToken.car.vin, TimeUtils.nowMillis()))
				EventBus.getSharedBus().post(new Events.Trip.Request.CacheAndNetwork(WeekIndex.getWeekToken(response.weekToken.car)));
		}
	}

	@Subscribe
	public void onMILUpdated(Events.DtcInfoUpdatedEvent e) {
		if (UserInfo.getInstance().getCurrentVehicle() != null){
			updateMilBadge();
		}
	}

	/**
	 * Does nothing while animating or when currentToken is not a WeekToken, as with the plain
	 * token used for insurance. A null token from the index is not posted.
	 */
	void switchWeek(View v)
	{
		if (!animating && currentToken != null && currentToken instanceof WeekToken)
		{
			WeekToken nextToken;
			switch (v.getId())
			{
				case R.id.prev_week_btn:
					nextToken = WeekIndex.createWeekToken(currentToken.car, ((WeekToken) currentToken).getPrevWeekTime());
					AutomaticApplication.getAnalyticsTracker().send(new HitBuilders.EventBuilder(
							"User Interactions", "Selected Previous Trip Week").build());
					break;
				case R.id.next_week_btn:
					nextToken = WeekIndex.createWeekToken(currentToken.car, ((WeekToken) currentToken).getNextWeekTime());
					AutomaticApplication.getAnalyticsTracker().send(new HitBuilders.EventBuilder(
							"User Interactions", "Selected Next Trip Week").build());
					break;
				// Reached by the latest-week button and any other view id; it jumps to the car's
				// current week.
				default:
					nextToken = WeekIndex.getWeekToken(currentToken.car);
					AutomaticApplication.getAnalyticsTracker().send(new HitBuilders.EventBuilder(
							"User Interactions", "Selected Current Trip Week").build());
					break;
			}

			if (nextToken != null)
				EventBus.getSharedBus().post(new Events.Trip.Request.CacheAndNetwork(nextToken));

			mScoreCircle.cancelAnimation();
		}
	}

	/**
	 * The home button is made clickable only off the insights screen; this also requires a
	 * back-stack entry before acting as back.
	 */
	void handleHomeClick()
	{
		if (!animating && fragmentManager.getBackStackEntryCount() > 0)
		{
			onBackPressed();
		}
	}

	void showMilScreen()
	{
		switchScreen(Screen.MIL);
	}

	void showProfileScreen()
	{
		switchScreen(Screen.PROFILE);
	}

	/**
	 * Also hides the progress spinner and unpauses the malfunction manager on every call. The
	 * badge shows the number of open trouble codes for the current vehicle, and with no codes or
	 * no vehicle the plain icon is used.
	 */
	private void updateMilBadge() {
		hideProgressSpinner();
		MalfunctionManager.getInstance().setPaused(false);

		Vehicle vehicle = UserInfo.getInstance().getCurrentVehicle();
		if (vehicle != null){
			new TroubleCodesDao();
			List<?> openCodes = TroubleCodesDao.queryOpenCodes(vehicle.vin);

			if (openCodes.size() > 0){
				mEngineButtonBadge.setVisibility(View.VISIBLE);
				mEngineButtonImg.setImageResource(R.drawable.mil_button_revealed);
				mEngineButtonBadgeTextView.setText(""+openCodes.size());
			}
			else {
				mEngineButtonBadge.setVisibility(View.GONE);
				mEngineButtonImg.setImageResource(R.drawable.mil_button_hidden);
			}
		}
		else {
			mEngineButtonBadge.setVisibility(View.GONE);
			mEngineButtonImg.setImageResource(R.drawable.mil_button_hidden);
		}
	}

	private void initStatsAdapter()
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.status_car_spinner_dropdown_item,
				getResources().getStringArray(R.array.sort_types));
	}

	public void showProgressSpinner()
	{
		mProgressSpinner.setVisibility(View.VISIBLE);
	}

	public void hideProgressSpinner()
	{
		mProgressSpinner.setVisibility(View.INVISIBLE);
	}

	/**
	 * Besides showing or hiding the toolbar, colours it by API environment; an environment that is
	 * neither staging nor production shows a toast.
	 */
	public void setDebugToolbarVisible(boolean value)
	{
		debugToolbar.setVisibility(value ? View.VISIBLE : View.GONE);

		if (AutomaticClientInternal.client().getEnvironment().equals(ApiFieldsInternal.Env.STAGING))
		{
			debugToolbar.setBackgroundColor(Color.parseColor("#feffb8"));
		} else if (AutomaticClientInternal.client().getEnvironment().equals(ApiFieldsInternal.Env.PRODUCTION))
		{
			debugToolbar.setBackgroundColor(Color.parseColor("#ffb3b3"));
		} else
		{
			ALog.logInfo("Unknown build environment");
			Toast.makeText(this, "Unknown build environment", Toast.LENGTH_SHORT).show();
		}
	}


	public void setUserInfoFlag(boolean value)
	{
		UserInfo.getInstance().setAutomaticManagesBluetooth(value);
	}

	/**
	 * Recolours the fragment for the current vehicle. When cars are loaded it rebuilds the spinner
	 * and reposts the drive-cell state.
	 */
	private void refreshInsightsFragment()
	{
		if (insightsFragment != null) {
			insightsFragment.updateCarColor(UserInfo.getInstance().getCurrentVehicle().vin);
			if (vehicles != null && vehicles.size() > 0) {
				setVehicles(vehicles);
				EventBus.getSharedBus().post(TripManager.getInstance().getDriveCellState());
			}
		}
	}

	/**
	 * Labels the latest-week button "this week", "last week" or "week of" a date. Each arrow is
	 * enabled only if its target week time is after Token.referenceTime; disabled arrows are drawn
	 * at half opacity. The latest button is enabled while the token has not expired.
	 */
	public void updateWeekNavigation() {
		if (currentToken != null && currentToken instanceof WeekToken)
		{
			boolean enabled;

			WeekToken nextWeek = (WeekToken) currentToken;
			if (nextWeek.contains(TimeUtils.now()))
			{
				mLatestWeekBtn.setText(R.string.this_week);
			} else if (nextWeek.contains(TimeUtils.weekAgo()))
			{
				mLatestWeekBtn.setText(R.string.last_week);
			} else
			{
				mLatestWeekBtn.setText(getResources().getString(R.string.week_of, nextWeek.formatStartDate()));
			}

			enabled = nextWeek.getNextWeekTime() > Token.referenceTime;
			mNextWeekBtn.setEnabled(enabled);
			mNextWeekBtn.setClickable(enabled);
			mNextWeekBtn.setAlpha(enabled ? 1.0f : 0.5f);

			enabled = nextWeek.getPrevWeekTime() > Token.referenceTime;
			mPrevWeekBtn.setEnabled(enabled);
			mPrevWeekBtn.setClickable(enabled);
			mPrevWeekBtn.setAlpha(enabled ? 1.0f : 0.5f);


			enabled = !nextWeek.isExpired();
			mLatestWeekBtn.setEnabled(enabled);
			mLatestWeekBtn.setClickable(enabled);
		}
	}

	/**
	 * Leaves only from the insights screen and only when no animation runs. An open weekly graph
	 * is closed first, and the current vehicle is remembered so selectCurrentVehicle can restore
	 * it on return.
	 */
	private void switchScreen(final Screen screen)
	{
		if (!animating && currentScreen == Screen.INSIGHTS)
		{
			if (weeklyGraphShown)
				toggleWeeklyGraph();

			selectedVehicle = UserInfo.getInstance().getCurrentVehicle();
			Fragment fragment;
			switch (screen)
			{
				case PROFILE:
					fragment = getProfileParentFragment();
					((ProfileParentFragment) fragment).setSpacerHeight(mHomeButton.getHeight());
					AutomaticApplication.trackScreenView(ProfileFragment.class.getSimpleName());
					break;
				default:
					fragment = getDiagnosticFragment();
					((DiagnosticFragment) fragment).setTopMarginHeight(mHomeButton.getHeight());
					AutomaticApplication.trackScreenView(DiagnosticFragment.class.getSimpleName());
					break;
			}

			// The insights fragment is hidden rather than removed, so it keeps its state. The
			// entry is named after InsightsFragment, so returnToInsights can pop back to it
			// inclusively.
			fragmentManager.beginTransaction()
					.setCustomAnimations(R.anim.fade_in_then_slide_up, R.anim.fade_out_then_slide_down,
							R.anim.fade_in_fast, R.anim.fade_out_fast)
					.hide(insightsFragment).add(R.id.fragment_container, fragment).addToBackStack(InsightsFragment.class.getName())
					.commitAllowingStateLoss();

			animateToScreen(screen);
		}
	}

	/**
	 * Created on first use and reused afterwards, so diagnostics keeps one instance per activity.
	 */
	DiagnosticFragment getDiagnosticFragment()
	{
		if (diagnosticFragment == null)
		{
			diagnosticFragment = new DiagnosticFragment();
		}
		return diagnosticFragment;
	}

	ProfileParentFragment getProfileParentFragment()
	{
		if (profileParentFragment == null)
		{
			profileParentFragment = new ProfileParentFragment();
		}
		return profileParentFragment;
	}

	public SpeedingFragment getSpeedingFragment()
	{
		if (speedingFragment == null)
		{
			speedingFragment = new SpeedingFragment();
		}
		return speedingFragment;
	}

	/**
	 * Morphs the header over 300 ms, moving and resizing the score container between its captured
	 * centre slot and the app-icon slot. The screen's header block is grown from or collapsed to
	 * zero height. currentScreen, clickability and the animating flag change only on the final
	 * frame.
	 */
	void animateToScreen(final Screen screen)
	{
		animating = true;

		((FrameLayout.LayoutParams) mHeader.getLayoutParams()).topMargin = 0;
		mHeader.requestLayout();

		final int fromLeft = mCenterContainer.getLeft();
		final int fromTop = mCenterContainer.getTop();
		final int fromSize = mCenterContainer.getHeight();
		final int fromCenterPadding = mCenterContainer.getPaddingLeft();
		final float fromStrokeWidth = mScoreCircle.getStrokeWidth();
		final float fromTextSize = mScoreText.getTextSize();
		final float fromSmallText = mDiscountText.getTextSize();

		// Only the insights screen has a header block, so fromHeader is set only when leaving
		// insights and toHeader only when returning.
		View fromHeader = null, toHeader = null;
		switch (currentScreen)
		{
			case INSIGHTS:
				fromHeader = mHeaderInsights;
				break;
		}

		final boolean toScreenInsights = (screen == Screen.INSIGHTS);
		int toLayout = 0;

		switch (screen)
		{
			case INSIGHTS:
				toLayout = R.layout.insights;
				toHeader = mHeaderInsights;
				selectCurrentVehicle();
				break;
			default:
				mCarSpinner.setEnabled(false);
				break;
		}

		int fromHeight = (fromHeader != null) ? fromHeader.getHeight() : 0;
		int toHeight = 0;
		if (toLayout > 0)
		{
			// A throwaway copy of the insights header is measured at the header's width with
			// unbounded height to learn how tall the block will grow.
			View dummyHeaderTo = getLayoutInflater().inflate(R.layout.insights, null, false);
			dummyHeaderTo.measure(View.MeasureSpec.makeMeasureSpec(mHeader.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			toHeight = dummyHeaderTo.getMeasuredHeight();
		}

		// Starts invisible so it can fade in while it grows.
		if (toHeader != null)
		{
			toHeader.setAlpha(0);
			toHeader.setVisibility(View.VISIBLE);
		}

		final int toLeft = (toScreenInsights) ? centerLeft : mAppIcon.getLeft();
		final int toTop = (toScreenInsights) ? centerTop : mAppIcon.getTop();
		final int toSize = (toScreenInsights) ? centerSize : mAppIcon.getHeight();
		final int toCenterPadding = (toScreenInsights) ? 0 : (int) (mAppIcon.getHeight() * 0.1);
		// The factors are inverses in each direction, so a round trip restores the sizes. For
		// example, an 80 px score font shrinks to 20 px and grows back to 80 px; stroke width
		// halves then doubles, and the small text divides then multiplies by 3.
		final float toTextSize = fromTextSize * ((toScreenInsights) ? 4f : 0.25f);
		final float toStrokeWidth = fromStrokeWidth * ((toScreenInsights) ? 2f : 0.5f);
		final float toSmallText = fromSmallText * ((toScreenInsights) ? 3f : 1f / 3f);
		final int toContainerPadding = (toScreenInsights) ? fromCenterPadding : (int) (mAppIcon.getHeight() * 0.1);

		final View finalToHeader = toHeader;
		final View finalFromHeader = fromHeader;
		final int finalFromHeight = fromHeight;
		final int finalToHeight = toHeight;

		Animation a = new Animation()
		{
			int mContainerPadding = 0;

			@Override
			public boolean willChangeBounds()
			{
				return true;
			}

			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t)
			{
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mCenterContainer.getLayoutParams();
				// Each value moves linearly. With fromLeft 400, toLeft 16 and t = 0.5, the margin
				// becomes 400 + (int)(-384 * 0.5) = 208.
				layoutParams.leftMargin = fromLeft + (int) ((toLeft - fromLeft) * interpolatedTime);
				layoutParams.topMargin = fromTop + (int) ((toTop - fromTop) * interpolatedTime);
				layoutParams.height = fromSize + (int) ((toSize - fromSize) * interpolatedTime);
				layoutParams.width = fromSize + (int) ((toSize - fromSize) * interpolatedTime);
				mContainerPadding = fromCenterPadding + (int) ((toCenterPadding - fromCenterPadding) * interpolatedTime);
				mCenterContainer.setPadding(mContainerPadding, mContainerPadding, mContainerPadding, mContainerPadding);
				mDiscountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fromSmallText + (toSmallText - fromSmallText) * interpolatedTime);
				mDiscountLabel.setAlpha(toScreenInsights ? interpolatedTime : 1 - interpolatedTime);
				mScoreCircle.setStrokeWidth(fromStrokeWidth + (toStrokeWidth - fromStrokeWidth) * interpolatedTime);
				mScoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fromTextSize + (toTextSize - fromTextSize) * interpolatedTime);
				mUpCarat.setAlpha(toScreenInsights ? 1 - interpolatedTime : interpolatedTime);
				mAppIcon.setAlpha(toScreenInsights ? interpolatedTime : 1 - interpolatedTime);

				if(InsuranceManager.getInstance().isCurrentVehicleActive())
				{
					mDiscountLabel.setAlpha(toScreenInsights ? interpolatedTime : 1 - interpolatedTime);
				}

				// For insurance vehicles the discount label is made visible in the first tenth of
				// the way back to insights, so its fade-in can be seen.
				if(interpolatedTime >= 0 && interpolatedTime <= .1 && InsuranceManager.getInstance().isCurrentVehicleActive() && toScreenInsights)
					mDiscountLabel.setVisibility(View.VISIBLE);


				int heightDelta = finalFromHeight + (int) ((finalToHeight - finalFromHeight) * interpolatedTime);

				if (finalToHeader != null)
				{
					finalToHeader.getLayoutParams().height = heightDelta;
					finalToHeader.setAlpha(interpolatedTime);
				}

				if (finalFromHeader != null)
				{
					finalFromHeader.getLayoutParams().height = heightDelta;
					finalFromHeader.setAlpha(1 - interpolatedTime);
				}

				// Runs once on the final frame. The grown header returns to WRAP_CONTENT and the
				// old one goes GONE, so later layouts are not pinned to animated heights.
				if (interpolatedTime == 1)
				{
					if (finalToHeader != null)
					{
						finalToHeader.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					}

					if (finalFromHeader != null)
					{
						finalFromHeader.setVisibility(View.GONE);
					}

					mHomeButton.setClickable(!toScreenInsights);
					mHomeButton.setFocusable(!toScreenInsights);
					mScoreText.setClickable(toScreenInsights);
					currentScreen = screen;

					if (currentScreen == Screen.PROFILE)
					{
						mCarSpinner.setEnabled(false);
					}

					if(InsuranceManager.getInstance().isCurrentVehicleActive())
					{
						mDiscountLabel.setVisibility(toScreenInsights ? View.VISIBLE : View.GONE);
					}

					animating = false;
				}

				mHeader.requestLayout();
			}
		};
		a.setDuration(100 * 3);
		a.setInterpolator(interpolator);
		mHeader.startAnimation(a);

		// Fade the remaining header elements
		fadeView(mEngineButton, toScreenInsights);
		fadeView(mButtonProfile, toScreenInsights);
	}

	/**
	 * A view that is fading in becomes visible at the start and enabled at the end; one that is
	 * fading out is disabled at the start and GONE at the end. Either way it cannot be clicked
	 * while half faded.
	 */
	private void fadeView(final View view, final boolean visible)
	{
		view.animate().alpha(visible ? 1 : 0).setDuration(100 * 3).
				setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						if(visible)
							view.setVisibility(View.VISIBLE);
						else
							view.setEnabled(false);
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						if(visible)
							view.setEnabled(true);
						else
							view.setVisibility(View.GONE);
					}
				}).start();
	}

	public void setProfileFragment(ProfileFragment fragment) {
		profileFragment = fragment;
	}

	/**
	 * Builds a simple OK dialog. WARN_BLUETOOTH is the only state, and it sets the title and
	 * message.
	 */
	protected void showDialog(DIALOG_STATE dialogState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (dialogState)
		{
			case WARN_BLUETOOTH:
				builder.setTitle("Warning");
				builder.setMessage("Bluetooth is turned off; Roadwise will not function properly unless you enabled Bluetooth.");
				break;
		}

		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}

	/**
	 * Pops every entry down to and including the one switchScreen pushed, then animates the header
	 * back.
	 */
	public void returnToInsights()
	{
		fragmentManager.popBackStack(InsightsFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		animateToScreen(Screen.INSIGHTS);
		AutomaticApplication.trackScreenView(InsightsActivity.class.getSimpleName());
	}

	/**
	 * Rebuilding the adapter resets the spinner, so the index is reselected before the settings
	 * fragment is stacked over the profile parent.
	 */
	public void showVehicleSettings(int index)
	{
		populateCarSpinner();
		mCarSpinner.setSelection(index);
		final Fragment fragment = VehicleSettingsFragment.newInstance(index);
		((VehicleSettingsFragment) fragment).setLayoutHeight(mAppIcon.getHeight() * 2);
		// Like the other settings pages, the fragment is added over a hidden parent with an
		// unnamed back-stack entry, so each back press pops one page.
		fragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in_then_slide_up, R.anim.fade_out_then_slide_down,
				R.anim.fade_in_fast, R.anim.fade_out_fast).hide(profileParentFragment)
				.add(R.id.fragment_container, fragment).addToBackStack(null)
				.commitAllowingStateLoss();

		AutomaticApplication.trackScreenView(VehicleSettingsFragment.class.getSimpleName());
	}

	public void showCrashAlertSettings()
	{
		final Fragment fragment = new CrashAlertFragment();
		((CrashAlertFragment) fragment).setTopmostHeight(mAppIcon.getHeight() * 2);
		fragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in_then_slide_up, R.anim.fade_out_then_slide_down,
				R.anim.fade_in_fast, R.anim.fade_out_fast).hide(profileParentFragment)
				.add(R.id.fragment_container, fragment).addToBackStack(null)
				.commitAllowingStateLoss();

		AutomaticApplication.trackScreenView("CrashAlertSettingsFragment");
	}

	public void showAudioSettings()
	{
		if (audioSettingsFragment == null)
		{
			audioSettingsFragment = new AudioSettingsFragment();
		}
		audioSettingsFragment.setContainerHeight(mAppIcon.getHeight() * 2);

		fragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in_then_slide_up, R.anim.fade_out_then_slide_down,
				R.anim.fade_in_fast, R.anim.fade_out_fast).hide(profileParentFragment)
				.add(R.id.fragment_container, audioSettingsFragment).addToBackStack(null)
				.commitAllowingStateLoss();

		AutomaticApplication.trackScreenView(AudioSettingsFragment.class.getSimpleName());
	}

	/**
	 * A new instance is built on every call, unlike the lazily reused settings fragments.
	 */
	public void showConnectionStatus()
	{
		connectionStatusFragment = new ConnectionStatusFragment();
		connectionStatusFragment.setContainerHeight(mAppIcon.getHeight() * 2);

		fragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in_then_slide_up, R.anim.fade_out_then_slide_down,
				R.anim.fade_in_fast, R.anim.fade_out_fast).hide(profileParentFragment)
				.add(R.id.fragment_container, connectionStatusFragment).addToBackStack(null)
				.commitAllowingStateLoss();
	}

	/**
	 * Stacked over the audio settings fragment, which must therefore already exist; the
	 * hard-accel, speeding and connection-tone pages do the same.
	 */
	public void showHardBrake()
	{
		if (hardBrakeFragment == null)
		{
			hardBrakeFragment = new HardBrakeFragment();
		}
		hardBrakeFragment.setLayoutHeight(mAppIcon.getHeight() * 2);

		fragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in_then_slide_up, R.anim.fade_out_then_slide_down,
				R.anim.fade_in_fast, R.anim.fade_out_fast).hide(audioSettingsFragment)
				.add(R.id.fragment_container, hardBrakeFragment).addToBackStack(null)
				.commitAllowingStateLoss();

		AutomaticApplication.trackScreenView(HardBrakeFragment.class.getSimpleName());
	}

	public void showSpeeding()
	{
		if (speedingFragment == null)
		{
			speedingFragment = new SpeedingFragment();
		}
		speedingFragment.setContainerHeight(mAppIcon.getHeight() * 2);

		fragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in_then_slide_up, R.anim.fade_out_then_slide_down,
				R.anim.fade_in_fast, R.anim.fade_out_fast).hide(audioSettingsFragment)
				.add(R.id.fragment_container, speedingFragment).addToBackStack(null)
				.commitAllowingStateLoss();

		AutomaticApplication.trackScreenView(SpeedingFragment.class.getSimpleName());
	}

	public void showHardAccel()
	{
		if (hardAccelFragment == null)
		{
			hardAccelFragment = new HardAccelFragment();
		}
		hardAccelFragment.setLayoutHeight(mAppIcon.getHeight() * 2);

		fragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in_then_slide_up, R.anim.fade_out_then_slide_down,
				R.anim.fade_in_fast, R.anim.fade_out_fast).hide(audioSettingsFragment)
				.add(R.id.fragment_container, hardAccelFragment).addToBackStack(null)
				.commitAllowingStateLoss();

		AutomaticApplication.trackScreenView(HardAccelFragment.class.getSimpleName());
	}

	public void showConnectionTone()
	{
		if (connectionToneFragment == null)
		{
			connectionToneFragment = new ConnectionToneFragment();
		}
		connectionToneFragment.setContainerHeight(mAppIcon.getHeight() * 2);

		fragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in_then_slide_up, R.anim.fade_out_then_slide_down,
				R.anim.fade_in_fast, R.anim.fade_out_fast).hide(audioSettingsFragment)
				.add(R.id.fragment_container, connectionToneFragment).addToBackStack(null)
				.commitAllowingStateLoss();

		AutomaticApplication.trackScreenView(ConnectionToneFragment.class.getSimpleName());
	}

	/**
	 * Uses 1.5 times the icon height rather than 2, and hides the speeding page it is opened from.
	 */
	public void showSpeedFeedbackGraph()
	{
		if (speedFeedbackGraphFragment == null)
		{
			speedFeedbackGraphFragment = new SpeedFeedbackGraphFragment();
		}
		speedFeedbackGraphFragment.setContainerHeight((int) Math.round(mAppIcon.getHeight() * 1.5));

		fragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in_then_slide_up, R.anim.fade_out_then_slide_down,
				R.anim.fade_in_fast, R.anim.fade_out_fast).hide(speedingFragment)
				.add(R.id.fragment_container, speedFeedbackGraphFragment).addToBackStack(null)
				.commitAllowingStateLoss();

		AutomaticApplication.trackScreenView("SpeedThresholdFragment");
	}

	/**
	 * The caller passes the fragment to hide, so this page can be opened from several screens. The
	 * vehicle and its info are set before the fragment is added.
	 */
	public void showFuelWarningSettings(Vehicle vehicle, UserInfo.VehicleInfo vehicleInfo, Fragment showingFragment)
	{
		if (fuelWarningSettingsFragment == null)
		{
			fuelWarningSettingsFragment = new FuelWarningSettingsFragment();
		}
		fuelWarningSettingsFragment.setTopPaddingHeight((int) Math.round(mAppIcon.getHeight() * 1.5));
		fuelWarningSettingsFragment.setVehicle(vehicle);
		fuelWarningSettingsFragment.setVehicleInfo(vehicleInfo);

		fragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in_then_slide_up, R.anim.fade_out_then_slide_down,
				R.anim.fade_in_fast, R.anim.fade_out_fast).hide(showingFragment)
				.add(R.id.fragment_container, fuelWarningSettingsFragment).addToBackStack(null)
				.commitAllowingStateLoss();

		AutomaticApplication.trackScreenView(FuelWarningSettingsFragment.class.getSimpleName());
	}

	public void showFuelGradePicker(Fragment showingFragment, ResponsesInternal.Cars.Car car)
	{
		FuelGradePickerFragment fragment = new FuelGradePickerFragment();
		fragment.setLayoutHeight((int) Math.round(mAppIcon.getHeight() * 1.5));
		fragment.setCar(car);

		fragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in_then_slide_up, R.anim.fade_out_then_slide_down,
				R.anim.fade_in_fast, R.anim.fade_out_fast).hide(showingFragment)
				.add(R.id.fragment_container, fragment).addToBackStack(null)
				.commitAllowingStateLoss();

		AutomaticApplication.trackScreenView(FuelGradePickerFragment.class.getSimpleName());
	}

	/**
	 * No fragment is hidden here, so the new page is added on top of whatever is showing.
	 */
	public void showDataSharing()
	{
		final Fragment fragment = new DataSharingFragment();
		((DataSharingFragment)fragment).setContainerHeight(mAppIcon.getHeight() * 2);
		fragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in_then_slide_up, R.anim.fade_out_then_slide_down,
				R.anim.fade_in_fast, R.anim.fade_out_fast)
				.add(R.id.fragment_container, fragment).addToBackStack(null)
				.commitAllowingStateLoss();
	}

	/**
	 * Scrolls the fragment to the top first. Showing disables fragment interaction only when the
	 * slide-up ends; hiding re-enables it at once. fillAfter keeps the container at its final
	 * animated position.
	 */
	public void toggleWeeklyGraph()
	{
		insightsFragment.scrollToTop();

		if (weeklyGraphShown)
		{
			weeklyGraphShown = false;
			Animation a = AnimationUtils.loadAnimation(this, R.anim.slide_down);
			a.setFillAfter(true);
			mWeeklyGraphContainer.startAnimation(a);
			mWeeklyGraphContainer.setVisibility(View.GONE);
			insightsFragment.setInteractionEnabled(true);
		} else
		{
			weeklyGraphShown = true;
			Animation a = AnimationUtils.loadAnimation(this, R.anim.slide_up);

			if (a != null)
			{
				a.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						insightsFragment.setInteractionEnabled(false);
					}
				});
				a.setFillAfter(true);
				mWeeklyGraphContainer.startAnimation(a);
				AutomaticApplication.getAnalyticsTracker().send(new HitBuilders.EventBuilder("User Interactions",
						"Showed Weekly Score Graph").build());
			}
		}
	}

	public void openDiscount()
	{
		if(InsuranceManager.getInstance().isCurrentVehicleActive())
		{
			Intent discountIntent = new Intent(InsightsActivity.this, DiscountActivity.class);
			startActivity(discountIntent);
		}
	}

	/**
	 * Splits the screen width, less the container's padding and margins, evenly across the bars,
	 * with 5 dp on each side of every bar. For example, a 1080 px width with 40 px of padding and
	 * 7 bars gives 148 px per slot. weekDayLabels must have at least one label per bar.
	 */
	private void layoutGraphBars()
	{
		final int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int graphPadding = mGraphContainer.getPaddingLeft() + mGraphContainer.getPaddingRight();
		final RelativeLayout.LayoutParams graphLayout = (RelativeLayout.LayoutParams) mGraphContainer.getLayoutParams();
		graphPadding += graphLayout.leftMargin + graphLayout.rightMargin;
		int divider = (screenWidth - graphPadding) / mGraphContainer.getChildCount();
		int margins = dpToPx(5);
		// One params object is shared by all bars; each bar holds the same instance.
		final LinearLayout.LayoutParams barLayout = new LinearLayout.LayoutParams(divider - margins * 2, -1);

		for (int i = 0; i < mGraphContainer.getChildCount(); ++i)
		{
			GraphBar graphBar = (GraphBar) mGraphContainer.getChildAt(i);
			barLayout.setMargins(margins, 0, margins, 0);
			graphBar.setLayoutParams(barLayout);
			graphBar.setXAxisLabel(weekDayLabels[i]);
		}
	}

	/**
	 * Scales by densityDpi / 160, so 5 dp at 320 dpi becomes 10 px.
	 */
	private int dpToPx(int dp)
	{
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return Math.round(dp * (displayMetrics.densityDpi / 160f));
	}

	/**
	 * For each day code, a day score of 85 fills its bar to 0.85, and a day missing from the map
	 * animates to 0. A null map leaves the bars as they are.
	 */
	public void populateDayScores(Map<String, ResponsesInternal.Scores.Score.VehicleScore.DayScore> dayScoreMap)
	{
		if (dayScoreMap == null)
			return;

		String[] dayCodes = getResources().getStringArray(R.array.day_codes);
		for (int i = 0; i < dayCodes.length; i++)
		{
			float graphValue = 0;

			if(dayScoreMap.containsKey(dayCodes[i]))
			{
				ResponsesInternal.Scores.Score.VehicleScore.DayScore dayScore = dayScoreMap.get(dayCodes[i]);
				graphValue = dayScore.score / 100f;
			}

			GraphBar graphBar = (GraphBar) mGraphContainer.getChildAt(i);
			if(graphBar != null)
				graphBar.animateFill(graphValue);
		}
	}

	/**
	 * Seconds over the limit are shown as rounded minutes, so 150 seconds shows as "3".
	 */
	public void setWeekEventCounts(int brakeCount, long speedSeconds, int accelCount)
	{
		mWeekBrakesIcon.setText(brakeCount + "");
		mWeekSpeedIcon.setText(Math.round(speedSeconds / 60f) + "");
		mWeekAccelIcon.setText(accelCount + "");
	}

	/**
	 * Since a top driver is also above average, label and number depend only on the over-50 test,
	 * and the over-70 test only picks the icon. A percentile of 80 shows "above 20%" with the top
	 * icon, 60 shows "above 40%", and 30 shows "below 30%".
	 */
	public void showPercentile(ResponsesInternal.Scores.Score.VehicleScore vehicleScore)
	{

		if (vehicleScore == null || vehicleScore.percentile == null)
		{
			return;
		}

		boolean topDriver = vehicleScore.percentile.floatValue() > 70;
		boolean aboveAverage = vehicleScore.percentile.floatValue() > 50;
		String label = topDriver || aboveAverage
				? getString(R.string.percentile_above)
				: getString(R.string.percentile_below);
		int displayPercentile = topDriver || aboveAverage
				? 100 - vehicleScore.percentile.intValue()
				: vehicleScore.percentile.intValue();

		// Show the top drivers a special icon
		int drawable = topDriver
				? R.drawable.score_comment_icon_top_driver
				: aboveAverage
				? R.drawable.score_comment_icon_above_average
				: R.drawable.score_comment_icon_below_average;


		mScoreComment.setText(Phrase.from(getString(R.string.percentile_template))
				.put("score", String.valueOf(Math.round(vehicleScore.score.floatValue())))
				.put("percentile", label + " " + displayPercentile + "%")
				.format());
		mScoreComment.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
	}

	/**
	 * Request 3 comes from the feature intro: its extra opens the profile with speed insights
	 * flagged. Request 5 comes from crash-alert or do-not-disturb setup: for an insurance vehicle
	 * the insights list scrolls to its end once, and the flag is saved so this does not repeat.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// directly show speed feedback graph if requested
		if (requestCode == 3 && data != null) {
			if (data.getBooleanExtra("com.peltanor.GO_TO_SPEED_FEEDBACK_SETTINGS", false)) {
				getProfileParentFragment().showInsights = true;
				switchScreen(Screen.PROFILE);
			}
		}
		if(InsuranceManager.getInstance().isCurrentVehicleActive() && requestCode == 5 && insightsFragment.hasVisibleItems()
				&& !UserInfo.getInstance().getStartedShown && !BuildConfig.multidexEnabled)
		{
			insightsFragment.scrollToEnd();
			UserInfo.getInstance().getStartedShown = true;
			UserInfo.getInstance().saveToPreferences();
		}
	}


	/**
	 * Insurance vehicles use a plain token with a fixed start value. Otherwise currentToken is
	 * re-posted.
	 */
	public void requestCurrentWeek()
	{
		if (InsuranceManager.getInstance().isCurrentVehicleActive())
		{
			Vehicle vehicle = UserInfo.getInstance().getCurrentVehicle();
			if (vehicle != null)
				EventBus.getSharedBus().post(new Events.Trip.Request.CacheAndNetwork(new Token(vehicle, 946728000L)));
		}
		else
		{
			EventBus.getSharedBus().post(new Events.Trip.Request.CacheAndNetwork(currentToken));
		}
	}


	/**
	 * Switches the header between the insurance layout (discount, insurance circle, program
	 * progress bar) and the weekly layout (week pager, score circle, stats). A program of 90 days
	 * at progress 45 shows 50%; a duration of 0 or less leaves the bar at 0.
	 */
	public void updateInsuranceVisibility()
	{
		if (InsuranceManager.getInstance().isCurrentVehicleActive())
		{
			// Hide the things we don't care about in the header
			mHeaderInsightsWeekPager.setVisibility(View.GONE);
			mScoreCircle.setVisibility(View.GONE);
			mScoreText.setVisibility(View.GONE);

			mDiscount.setVisibility(View.VISIBLE);
			mScoreCircleInsurance.setVisibility(View.VISIBLE);
			mInsightsProgressBar.setVisibility(View.VISIBLE);
			float percentageComplete = 0;
			if(InsuranceManager.getInstance().getProgramInfo().durationDays > 0)
			{
				percentageComplete = 100f * InsuranceManager.getInstance().getProgramProgress() / InsuranceManager.getInstance().getProgramInfo().durationDays;
			}
			mInsightsProgressBar.setProgress(Math.round(percentageComplete));

			// The text must be stored as spannable for the cast below to work; the last character,
			// the percent sign, is raised and shrunk to 0.4 size.
			mDiscountText.setText(String.valueOf(InsuranceManager.getInstance().getCurrentDiscountPercent()) + "%", TextView.BufferType.SPANNABLE);
			Spannable percent = (Spannable)mDiscountText.getText();
			percent.setSpan(new SuperscriptSpan(), percent.length() - 1, percent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			percent.setSpan(new RelativeSizeSpan(0.4f), percent.length() - 1, percent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mDiscountText.setText(percent);
		}
		else
		{
			mStatMiles.setVisibility(View.VISIBLE);
			mWeekMilesLabel.setVisibility(View.VISIBLE);
			mStatFuelCost.setVisibility(View.VISIBLE);
			mWeekFuelLabel.setVisibility(View.VISIBLE);
			mStatDuration.setVisibility(View.VISIBLE);
			mWeekDurationLabel.setVisibility(View.VISIBLE);
			mStatMpg.setVisibility(View.VISIBLE);
			mWeekMpgLabel.setVisibility(View.VISIBLE);

			mHeaderInsightsWeekPager.setVisibility(View.VISIBLE);
			mScoreCircle.setVisibility(View.VISIBLE);
			mScoreText.setVisibility(View.VISIBLE);

			mDiscount.setVisibility(View.GONE);
			mScoreCircleInsurance.setVisibility(View.GONE);
			mHeaderInsightsTimeLeft.setVisibility(View.GONE);
			mTimeLeft.setVisibility(View.GONE);
			mBadgeNumber.setVisibility(View.GONE);
			mBadgeText.setVisibility(View.GONE);
			mInsightsProgressBar.setVisibility(View.GONE);
			mLicensePlus.setVisibility(View.GONE);
		}

		mHeader.requestLayout();

	}

	/**
	 * Re-runs the header switch and stats on any insurance change and sets analytics custom
	 * dimension 1 to the program id, or sends it blank when no program is active.
	 */
	@Subscribe
	public void insuranceStatusChanged(Events.Insurance.InfoChanged e)
	{
		updateInsuranceVisibility();
		populateInsuranceStats();

		if(InsuranceManager.getInstance().isCurrentVehicleActive())
			AutomaticApplication.getAnalyticsTracker().send(new HitBuilders.EventBuilder().setCustomDimension(1, InsuranceManager.getInstance().getProgramStatus().program_id).build());
		else
			AutomaticApplication.getAnalyticsTracker().send(new HitBuilders.EventBuilder().setCustomDimension(1, "").build());
	}

	/**
	 * Otto dispatches by parameter type, so this overload handles only program completion;
	 * afterwards the current vehicle's week is re-requested.
	 */
	@Subscribe
	public void insuranceStatusChanged(Events.Insurance.ProgramCompleted e)
	{
		if(AutomaticApplication.crashReportingEnabled)
		{
			startActivity(new Intent(this, ProgramCompleteActivity.class));
		}else
			NotificationManager.showInsuranceNotification();

		EventBus.getSharedBus().post(new Events.Trip.Request.CacheAndNetwork(WeekIndex.getWeekToken(UserInfo.getInstance().getCurrentVehicle())));
	}

	/**
	 * Program totals come from InsuranceManager, and the duration is always labelled in hours.
	 */
	private void populateInsuranceStats()
	{
		mStatMiles.setText(String.valueOf(InsuranceManager.getInstance().getTotalMiles()));
		mStatFuelCost.setText("$" + String.valueOf(InsuranceManager.getInstance().getTotalFuelDollars()));
		mStatDuration.setText(String.valueOf(InsuranceManager.getInstance().getTotalHours()));
		mWeekDurationLabel.setText(R.string.week_duration_hr);
		mStatMpg.setText(oneDecimalFormat.format(InsuranceManager.getInstance().getAggregateMpg()));
	}



}
