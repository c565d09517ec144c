/*
 * Shows the trip timeline for the current vehicle beside a car icon that slides down as the list
 * scrolls. Trip, parking and drive-state events from the shared bus feed InsightsAdapter, after
 * which the car's geometry and visibility are recomputed. onScroll pages in more trips near the
 * list end and maps the scroll offset to the icon's top margin. Header and car heights are read
 * only after the first layout, and the scroll listener is attached at that point. Bus registration
 * spans onCreate to onDestroy, and the view fields are bound in onCreateView and cleared in
 * onDestroyView.
 */
package com.peltanor.ui.insights;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.cache.Token;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.UserInfo;
import com.peltanor.data.Vehicle;
import com.peltanor.data.managers.LogManager;
import com.peltanor.data.managers.TripManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.guava.collect.MutableMap;
import com.peltanor.net.ResponsesInternal.Trips;
import com.peltanor.net.ResponsesInternal.Trips.Trip;
import com.peltanor.ui.insights.InsightsAdapter.BriefStopTrip;
import com.peltanor.ui.insights.InsightsAdapter.ParkingViewholder;
import com.peltanor.ui.views.CarView;
import com.peltanor.util.ALog;
import com.peltanor.util.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Subscribe;

import java.util.TimeZone;

public class InsightsFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	// UI -------------------------------------------------------------------------------------------------------

	public interface InsightsScrollListener {
		/**
		 * Receives the pixel scroll offset on every onScroll that passes its guards, even when the
		 * offset has not changed.
		 */
		void onOffsetChanged(long scrollOffset);
	}

	/**
	 * Package-private so InsightsFragment$$ViewInjector can assign it; null between onDestroyView
	 * and the next onCreateView.
	 */
	ListView listView;

	CarView carIcon;

	InsightsPullToRefresh swipeRefreshLayout;

	private InsightsAdapter adapter;
	/**
	 * Both transitions cross-fade from a transparent layer to a car drawable; transitionUp is used
	 * when scrolling back toward the top, transitionDown when scrolling down.
	 */
	private TransitionDrawable transitionUp;
	private TransitionDrawable transitionDown;
	/**
	 * Pixel distance from the list's top as computed in onScroll; previousScrollOffset keeps the
	 * last differing value to tell scroll direction.
	 */
	long scrollOffset;
	long previousScrollOffset;
	InsightsScrollListener scrollListener;
	/**
	 * Week token last requested or received; used for refreshes, paging and the drive-state check.
	 */
	Token token;
	/**
	 * Set when a touch scroll or fling starts from idle, forcing the next offset change to restart
	 * the transition even if that drawable is already shown.
	 */
	boolean transitionPending = false;
	int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	/**
	 * Car geometry in pixels: headerHeight is measured after layout, carTravel is the icon's
	 * movement range, carBaseMargin its top margin at offset 0, and topOffset/bottomOffset come
	 * from setOffsets.
	 */
	int headerHeight = 0;
	int carTravel = 0;
	int carBaseMargin = 0;
	int carHeight = 0;
	int topOffset = 0;
	int bottomOffset = 0;
	/**
	 * When false, scroll handling and the parking-row click do nothing and list touches are
	 * consumed.
	 */
	boolean enabled = true;
	/**
	 * Stops a second next-page request from being sent before the pending response arrives;
	 * insightsUpdated clears it.
	 */
	public boolean requestingNextPage = false;

	// Lifecycle ------------------------------------------------------------------------------------------------

	public InsightsFragment() {}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Built in onAttach because getResources needs an attached activity; cross-fade lets the
		// transparent layer fade out as the car fades in.
		transitionUp = new TransitionDrawable(new Drawable[] {
				new ColorDrawable(Color.TRANSPARENT),
				getResources().getDrawable(R.drawable.driving_to_parked)
		});
		transitionDown = new TransitionDrawable(new Drawable[] {
				new ColorDrawable(Color.TRANSPARENT),
				getResources().getDrawable(R.drawable.parked_to_driving)
		});
		transitionUp.setCrossFadeEnabled(true);
		transitionDown.setCrossFadeEnabled(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter outlives the view, so each new ListView from onCreateView reuses it and bus
		// events can update it while no view exists.
		adapter = new InsightsAdapter(this,getLayoutInflater(savedInstanceState),getResources());
		// Events can arrive while the bound views are null, which is why several handlers check
		// swipeRefreshLayout or carIcon first.
		EventBus.getSharedBus().register(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.insights, container, false);
		ButterKnife.inject(this, view);
		if (UserInfo.getInstance().getCurrentVehicle() != null) {
			updateCarColor(UserInfo.getInstance().getCurrentVehicle().vin);
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		swipeRefreshLayout.setOnRefreshListener(this);
		// Before the first layout getHeight returns 0, so header and car heights, and the scroll
		// listener that depends on them, wait for this callback.
		listView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Removed on its first call so the measuring runs once per view.
						listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						headerHeight = view.findViewById(R.id.header).getHeight();
						// Attach the scroll listener once the header view has been measured
						listView.setOnScrollListener(InsightsFragment.this);
						carHeight = carIcon.getMeasuredHeight();
					}
				}
		);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-applies padding and car geometry in case setOffsets or the trip data changed while
		// paused.
		adapter.setPaddingHeight(topOffset + bottomOffset);
		updateCarVisibility();
		updateCarPosition();

		if (LinkInfoManager.hasLink3() && TripManager.getInstance().canUpload()) {
			ALog.logInfo("InsightsFragment.onResume user has Link3 - refreshing UserInfo and trips");
			LinkInfoManager.getInstance().fetchLinkInfoFromServer();
			UserInfo.getInstance().pushToServer();
			onRefresh();
		}

		// Runs the scroll logic once by hand so the car margin and offset listener match the
		// restored list position; its guards return early when no cells are visible.
		onScroll(listView, listView.getFirstVisiblePosition(), listView.getChildCount(), listView.getCount());
	}

	@Override
	public void onDestroyView() {
		// Resetting before super nulls listView, carIcon and swipeRefreshLayout for this view.
		ButterKnife.reset(this);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		EventBus.getSharedBus().unregister(this);
		super.onDestroy();
	}
	
	// Events ---------------------------------------------------------------------------------------------------

	@Override
	public void onRefresh() {
		swipeRefreshLayout.setRefreshing(true);
		// Always re-requests the current token; a second request with a null token follows only
		// when the token is set and not expired.
		TripManager.getInstance().requestTrips(token, true, 0);
		if (token != null && !token.isExpired()) {
			TripManager.getInstance().requestTrips(null, true, 0);
		}
	}

	public void setRefreshOffset(int insuranceCardHeight) {
		if (swipeRefreshLayout != null) {
			// The spinner starts at the card's height and ends 50dp lower; no-op when the view is
			// not bound.
			swipeRefreshLayout.setProgressViewOffset(true, insuranceCardHeight, insuranceCardHeight + Utils.dipToPixels(50));
		}
	}

	@Subscribe
	public void setRequestedWeekToken(Events.Trip.Request tripRequestEvent) {
		token = tripRequestEvent.token;
		adapter.onTokenUpdated(tripRequestEvent.token);
		updateCarVisibility();
	}

	@Subscribe
	public void insightsUpdated(Events.Trip.Response insightUpdate) {
		if (adapter == null) {
			return;
		}
		if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
		// A mismatched token is only logged; the response's token is adopted regardless.
		if (!insightUpdate.token.equals(token) && !insightUpdate.token.enabled) {
			ALog.logInfo("Error: Token we got was not the token we requested!  Updating insights anyway.");
		}
		token = insightUpdate.token;
		// Counted before setTrips so the check below can tell whether the list grew or shrank.
		int itemCount = adapter.getCount();
		Trips trips = insightUpdate.token.getTrips();
        // Logs an analytics event only for a non-empty trip array on an expired token while a
        // current vehicle exists.
        if (trips != null && insightUpdate.token.isExpired() && trips.trips != null && trips.trips.length > 0 && UserInfo.getInstance().getCurrentVehicle() != null) {
            LogManager.getInstance().logEvent(MutableMap.of("ui", MutableMap.of("trips_count", trips.trips.length, "vin", UserInfo.getInstance().getCurrentVehicle().vin, "set_current_week", insightUpdate.token.getStartMillis(), "time zone", TimeZone.getDefault().getDisplayName())));
        }
		if (insightUpdate.token.isExpired()) {
			adapter.setTrips(trips, false);
		} else {
			adapter.setTrips(trips, true);
		}
		if (swipeRefreshLayout != null) swipeRefreshLayout.setEnabled(true);
		adapter.onTokenUpdated(insightUpdate.token);
        if (insightUpdate.token.enabled) {
            adapter.notifyDataSetChanged();
        }
		updateDriveState(insightUpdate.token, TripManager.getInstance().getDriveCellState());
		// Requires the host to be InsightsActivity; another host throws ClassCastException.
		InsightsActivity currentActivity = (InsightsActivity) getActivity();
		currentActivity.updateInsuranceVisibility();
		updateCarPosition();
		// Cleared so onScroll may request the next page again.
		requestingNextPage = false;
		// Jumps to the top when the response came from cache, or when the row count changed and
		// the trips report neither a next page nor the last page; a next-page response that
		// appends rows keeps the position.
		if (trips != null && (insightUpdate instanceof Events.Trip.Response.Cache || ((itemCount != adapter.getCount()) && !trips.hasNextPage() && !trips.isLastPage()))) {
			scrollToTop();
		}
	}

	@Subscribe
	public void parkedLocationUpdated(Events.ParkedLocation.Response parkedLocationEvent) {
		// Ignored unless the event's VIN matches the current vehicle, compared case-insensitively.
		if (parkedLocationEvent.vin != null && UserInfo.getInstance().getCurrentVehicle() != null && parkedLocationEvent.vin.equalsIgnoreCase(UserInfo.getInstance().getCurrentVehicle().vin)) {
			adapter.setParkedLocation(new LatLng(parkedLocationEvent.parkedLocation.lat, parkedLocationEvent.parkedLocation.lon));
			updateCarPosition();
		}
	}

	@Subscribe
	public void driveStateChanged(DriveCellState driveState) {
		// Uses the last known token, since drive-state events carry none.
		updateDriveState(token, driveState);
		updateCarPosition();
	}

	@Subscribe
	public void getTripsFromCache(Events.Trip.Request.CacheAndNetwork cacheRequest) {
		// Recolors the car for the requested vehicle as the request goes out, before any trips
		// arrive.
		updateCarColor(cacheRequest.token.car.vin);
	}

	private void updateDriveState(Token token, DriveCellState driveState) {
		Vehicle activeCar = UserInfo.getInstance().getCurrentVehicle();
		// Every condition must hold for the state to be shown: a token that reports isExpired, an
		// active car with a VIN, a non-null state, and DriveCellState.currentVin equal to that VIN
		// ignoring case.
		if (token == null || !token.isExpired()
				|| activeCar == null || activeCar.vin == null
				|| driveState == null || DriveCellState.currentVin == null
				|| !DriveCellState.currentVin.equalsIgnoreCase(activeCar.vin)) {
			// if we are currently driving (or locating, etc.) and the
			// token is not for the current drive cell view,
			// do not show drivestate view.
			driveState = DriveCellState.NONE;
		}
		if (adapter != null) {
			adapter.setDriveState(driveState);
		}
		updateCarVisibility();
	}

	// UI Events ------------------------------------------------------------------------------------------------

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row 1 is the parking row; trips sit at even rows from 4 up, so rows 4, 6 and 8 open
		// trips while odd rows do nothing.
		if (position == 1) {
			ParkingViewholder viewHolder = (ParkingViewholder) view.getTag();
			// only launch the parking activity if there is actually a parking place
			if (viewHolder != null && enabled) {
				Intent launchMap = new Intent(getActivity(), ParkingMapActivity.class);
				// These extra keys must match the ones ParkingMapActivity.onCreate reads.
				launchMap.putExtra("parking_lat", viewHolder.latitude);
				launchMap.putExtra("parking_lng", viewHolder.longitude);
				launchMap.putExtra("parking_address", adapter.getLastTrip().endLocationName);
				launchMap.putExtra("car_name", UserInfo.getInstance().getCurrentVehicle().getLabel());
				// The map screen scales up from the tapped row's bounds.
				ActivityCompat.startActivity(
						getActivity(),
						launchMap,
						ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle()
				);
			}
		} else if (position >= 4 && position % 2 == 0 && adapter.hasTrips()) {
			Trip trip = adapter.getTripAt(position);
			openTripDetails(trip);
		}
	}

    private void openTripDetails(Trip trip) {
		// Serialize trip and send to the details activity
        Intent startFsi = new Intent(getActivity(), FullScreenTripActivity.class);
        // Serializing with the runtime class keeps BriefStopTrip's own fields, and the flag tells
        // the details screen which class to parse.
        String tripJson = trip instanceof BriefStopTrip ? Utils.getGson().toJson(trip, BriefStopTrip.class)
                : Utils.getGson().toJson(trip, Trip.class);

        startFsi.putExtra("is_brief_stop_trip", trip instanceof BriefStopTrip);
        startFsi.putExtra("trip_data", tripJson);
        ActivityCompat.startActivity(getActivity(), startFsi, null);
    }

	@Override
	public void onScroll(AbsListView view, int firstCellIndex, int visibleCellCount, int totalCellCount) {
		// Skips while disabled, when nothing is visible, when the list's count differs from the
		// adapter's, or when the first index lies past the adapter's last row.
		if (!enabled || visibleCellCount < 1 || (totalCellCount != adapter.getCount()) || firstCellIndex > (adapter.getCount() - 1)) {
			return;
		}
		// Fires within 4 cells of the end: with 20 cells, first index 12 and 5 visible, 17 >= 16
		// requests the next page once.
		if (firstCellIndex + visibleCellCount >= totalCellCount - 4 && (token != null && token.hasMorePages()) && !requestingNextPage) {
			// Request the next page when nearing the end of the list
			requestingNextPage = true;
			TripManager.getInstance().requestTrips(token, false, 0);
		}
		// Offset is the adapter's offset of the first visible row plus how far that row's top is
		// above the list, plus the padding; with item offset 300, child top -40 and padding 0 this
		// gives 340.
		scrollOffset = adapter.getItemOffset(firstCellIndex) - listView.getChildAt(0).getTop();
		scrollOffset += listView.getPaddingTop();
		// Pull-to-refresh is allowed only when the list sits exactly at offset 0.
		swipeRefreshLayout.setScrolled(scrollOffset == 0);

		if (scrollOffset != previousScrollOffset) {
			final TransitionDrawable transition;

			if (scrollOffset > previousScrollOffset) {
				transition = transitionDown;
			} else {
				transition = transitionUp;
			}

			// Restarted only on a direction change or a fresh gesture, so a steady scroll does not
			// restart the fade every frame.
			if (transitionPending || carIcon.getDrawable() != transition) {
				transitionPending = false;
				transition.resetTransition();
				carIcon.setImageDrawable(transition);
				transition.startTransition(100);
			}

			previousScrollOffset = scrollOffset;
		}

		if (scrollListener != null) {
			scrollListener.onOffsetChanged(scrollOffset);
		}

		// Set the car position as a modifier to it's base margin
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) carIcon.getLayoutParams();
		// The car moves in proportion to scroll progress: offset 500, total height 2500, header
		// 500 and travel 400 give 500/2000 × 400 = 100 px past the base margin.
		lp.topMargin = carBaseMargin + (int) (((double) scrollOffset / (adapter.getTotalHeight() - headerHeight)) * carTravel);
		carIcon.setLayoutParams(lp);

		// Set the selection in the list at the car's position
		adapter.setSelectedPosition(listView, listView.pointToPosition(1, lp.topMargin));
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (!enabled) return;
		switch (scrollState) {
		case SCROLL_STATE_IDLE:
			// When scrolling stops the current fade is reversed over 500 ms.
			final TransitionDrawable transition = (TransitionDrawable) carIcon.getDrawable();

			if (transition != null) {
				transition.reverseTransition(500);
			}

			break;
		case SCROLL_STATE_TOUCH_SCROLL:
		case SCROLL_STATE_FLING:
			// Only a gesture that begins from idle marks a pending transition.
			if (this.scrollState == SCROLL_STATE_IDLE) {
				transitionPending = true;
			}
		}

		// Kept so the next state change can tell whether scrolling began from idle.
		this.scrollState = scrollState;
	}

	// Methods --------------------------------------------------------------------------------------------------

	public void scrollToTop() {
		if (listView != null) listView.setSelection(0);
		// The adapter's selection is reset even when no list view is bound.
		adapter.resetSelection();
	}

	public void scrollToEnd() {
		listView.smoothScrollToPosition(adapter.getCount());
	}

	public void setScrollListener(InsightsScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	/**
	 * Called by the host with pixel offsets; the sum becomes the adapter's padding and the car
	 * geometry is recomputed.
	 */
	public void setOffsets(int topOffset, int bottomOffset) {
		this.topOffset = topOffset;
		this.bottomOffset = bottomOffset;
		adapter.setPaddingHeight(this.topOffset + this.bottomOffset);
		updateCarPosition();
	}

	public void updateCarPosition() {
		// Calculate car positions and margins
		carTravel = headerHeight - topOffset - bottomOffset - carHeight - (3 * adapter.nodeHalfSize);
		carBaseMargin = topOffset + bottomOffset + adapter.nodeHalfSize;
		if (adapter.isParkingShown()) {
			//subtract the 1 node spacing and add one node spacing for both
			carTravel -= adapter.nodeSpacing;
			carBaseMargin += adapter.nodeSpacing;
		}
		if (carIcon != null) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) carIcon.getLayoutParams();
			// Mutates the existing layout params in place and requests a layout rather than
			// setting new params.
			lp.topMargin = carBaseMargin;
			carIcon.requestLayout();
		}

		ALog.logVerbose("InsightsFragment", "calculateCarScroll()");
	}
	
	private void updateCarVisibility() {
		if (carIcon != null) {
			// Hidden only when the adapter exists and has neither trips nor the get-started row.
			if (adapter == null || adapter.hasTrips() || adapter.isGetStartedShown()) {
				carIcon.setVisibility(View.VISIBLE);
			} else {
				carIcon.setVisibility(View.GONE);
			}
		}
	}

    public void updateCarColor(String vin) {
        if (carIcon != null) {
            if (UserInfo.getInstance().getVehicleInfo(vin) != null) {
                // Parses the vehicle's stored color string into RGBA; an unknown VIN falls back to
                // white.
                float[] rgba = Utils.parseRgba(UserInfo.getInstance().getVehicleInfo(vin).color);
                carIcon.setColor(Utils.rgbaToColor(rgba));
            } else {
                carIcon.setColor(Color.WHITE);
            }
        }
    }

	public Boolean hasVisibleItems() {
		// Reports only whether the get-started row is shown, not whether trips exist.
		return adapter.isGetStartedShown();
	}

	public void setInteractionEnabled(boolean enabled) {
		this.enabled = enabled;
		if (enabled) {
			listView.setOnTouchListener(null);
		} else {
			// A listener that returns true consumes every touch, blocking list interaction until
			// interaction is re-enabled.
			listView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
	}
}
