/*
 * Feeds a list view that draws a vertical road of past trips: trip cards alternating with location
 * nodes, below a padding row, an optional parked-car map and an optional drive-status cell. With
 * no trips it shows a fixed set of get-started cards instead. getRowType maps each position to a
 * RowType from the trip list, drive state, parked location and get-started flag, and getView
 * inflates or reuses the matching holder and binds it. Each setter that changes this state
 * recomputes the cumulative row heights in itemOffsets and notifies the list, and setTrips and
 * setParkedLocation first clear the node-type cache. setSelectedPosition highlights one trip or
 * card and rebinds only the visible rows next to the old and new selection.
 */
package com.peltanor.ui.insights;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.BuildConfig;
import com.peltanor.R;
import com.peltanor.cache.Token;
import com.peltanor.cache.WeekIndex;
import com.peltanor.data.UserInfo;
import com.peltanor.data.managers.InsuranceManager;
import com.peltanor.data.managers.TripManager;
import com.peltanor.guava.collect.MutableMap;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.util.MapUtils;
import com.peltanor.util.Utils;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.phrase.Phrase;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Rows follow a fixed layout: 0 is padding, 1 is parking or empty, 2 is the drive cell or empty,
 * and from 3 on odd rows are nodes and even rows are trips. Trip k sits at row 4 + 2k, its end
 * node at 3 + 2k above it and its start node at 5 + 2k below it.
 */
public class InsightsAdapter extends BaseAdapter {


    /**
     * Used by getView for the trip fuel cost (two decimals) and distance (one decimal) texts. Both
     * formats are static, so every adapter instance shares them.
     */
    public static final DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    public static final DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");

    /**
     * Get-started row positions in order. The constructor measures the first N of them, where N is
     * the size of the active row map, so the key at index i must also be a key of that map.
     */
    public static final int[] sizeKeys = new int[]{4, 6, 8, 10, 12, 14};
    /**
     * Static, so the value outlives any one adapter; onTokenUpdated writes it and getCount,
     * getRowType and resetSelection read it.
     */
    public static boolean getStartedShown = true;

    // get-started row position -> card shown in that row
    final LinkedHashMap<Integer, Integer> standardRowCounts = new MutableMap.builder<Integer, Integer>()
            .put(4, 2)
            .put(6, 3)
            .put(8, 4)
            .put(10, 5)
            .put(12, 6)
            .build();
    /**
     * Same mapping for a vehicle with an active insurance program: six cards, numbered 7 to 12, at
     * rows 4 to 14. getCount reserves 16 rows for this case, so that every even row from 4 to 14
     * gets a card.
     */
    final LinkedHashMap<Integer, Integer> insuranceRowCounts = new MutableMap.builder<Integer, Integer>()
            .put(4, 7)
            .put(6, 8)
            .put(8, 9)
            .put(10, 10)
            .put(12, 11)
            .put(14, 12)
            .build();

    /**
     * Each ordinal doubles as the list's view-type id in getItemViewType, and getViewTypeCount
     * returns the number of constants. Adding a constant therefore adds a recycling bin.
     */
    enum RowType {
        TRIP,
        DRIVE_CELL,
        PARKING,
        NODE_SINGLE,
        NODE_DOUBLE,
        PADDING,
        EMPTY,
        GET_STARTED,
        LOADING
        ;
    }

    /**
     * Letters for the node and stop labels. The start node is always A. The end node is B for a
     * plain trip, or LETTERS[number of legs] for a merged trip, with the stops lettered in
     * between.
     */
    private static final String[] LETTERS = new String[]{
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    private final LayoutInflater inflater;
    /**
     * Pixel sizes read or measured once in the constructor. recomputeOffsets adds them up per row
     * type, so later changes to the layouts' sizes only reach a new adapter.
     */
    protected final int nodeSize;
    protected final int nodeHalfSize;
    protected final int nodeSpacing;
    protected final int driveCellHeight;
    protected final int tripHeight;
    protected final int loadingHeight;
    protected final int stopLabelHeight; // height of a single stop label
    /**
     * Height of a stop label with its compound drawables removed. getStopHeight counts it once per
     * merged trip, for the heading label that getView adds without an icon.
     */
    protected final int stopBaseHeight;
    private final int defaultColor;
    private final int selectedColor;
    private final int selectedTextColor;
    private final int defaultTextColor;
    private final Drawable nodeDefaultDrawable;
    private final Drawable nodeSelectedDrawable;
    private final Drawable driveCellDrawable;
    private final Drawable driveCellSelectedDrawable;
    private final String noLongDriveText;
    private final String shortDriveText;
    private final String longDriveText;

    private final InsightsFragment fragment;
    /**
     * Remembers the single-or-double decision for node rows, because that decision compares two
     * trips' nicknames. setTrips and setParkedLocation clear it.
     */
    private SparseArray<RowType> rowTypeCache = new SparseArray<>();
    /**
     * Measured get-started card heights keyed by row position. The constructor fills it, and
     * recomputeOffsets reads it for GET_STARTED rows.
     */
    private SparseIntArray stopHeights = new SparseIntArray();

    /**
     * Height of row 0. It stays 0 until setPaddingHeight is called, and getView reapplies it on
     * each bind.
     */
    private int paddingHeight = 0;

    /**
     * Selected row, kept even: 4 is the first trip and 2 the drive cell. resetSelection may set
     * -10, a value more than one away from every row, so nothing is highlighted.
     */
    private int selectedPosition = 4;
    private DriveCellState driveState = DriveCellState.NONE;
    /**
     * Set by setTrips and setParkedLocation. The next setSelectedPosition call then skips its
     * partial rebind and clears the flag.
     */
    private boolean dataChanged = false;

    private Resources resources;
    /**
     * True only inside setSelectedPosition's rebind loop. getView then updates highlight colours
     * and alpha but skips rebinding texts and content.
     */
    private boolean refreshingSelection = false;

    /**
     * Cumulative top offsets: entry i is the summed height of rows 0 to i-1, and the last entry is
     * the total height. recomputeOffsets replaces the whole array.
     */
    private long[] itemOffsets = {0, 0, 0, 0};

    /**
     * Trips newest first: the parking row reads index 0 as the latest trip, and mergeStops takes
     * the end of a run from its first leg. The list is either a fixed-size Arrays.asList view or
     * the ArrayList that groupBriefStops returns.
     */
    private List<ResponsesInternal.Trips.Trip> trips = new ArrayList<ResponsesInternal.Trips.Trip>();
    /**
     * When true, getCount adds one trailing LOADING row after the last node.
     */
    private boolean hasMorePages;
    /**
     * Null hides the parking row. getView reads it without a check, so PARKING must be produced
     * only while it is set.
     */
    private LatLng parkedLocation;
    /**
     * Newest trip for which a parking snapshot has been scheduled, compared by start time, so each
     * newer trip schedules only once.
     */
    private ResponsesInternal.Trips.Trip lastTrip;
    private GoogleMap googleMap;
    /**
     * First parent passed to getView. getItem reuses it in debug builds.
     */
    private ViewGroup listParent;
    /**
     * Each listener is created on the first bind of a card that uses its sound, and then shared by
     * every card with that sound. It keeps the Context from that first bind.
     */
    private View.OnClickListener firstSoundListener;
    private View.OnClickListener secondSoundListener;
    private View.OnClickListener thirdSoundListener;

    /**
     * A trip built by mergeStops from consecutive legs joined by short stops. stopTrips holds the
     * original legs, newest first. stopNames holds the names of the intermediate stops, also
     * newest first, which is one fewer name than legs.
     */
    public static class BriefStopTrip extends ResponsesInternal.Trips.Trip {
        ArrayList<String> stopNames;
        List<ResponsesInternal.Trips.Trip> stopTrips;
    }

    /**
     * Measures each row layout once while it is detached, so offsets can be computed before any
     * row is drawn. The get-started heights depend on the insurance state at this moment.
     */
    public InsightsAdapter(InsightsFragment fragment, LayoutInflater inflater, Resources resources) {
        this.inflater = inflater;
        this.fragment = fragment;
        this.resources = resources;
        this.nodeSize = this.resources.getDimensionPixelSize(R.dimen.insights_node_size);
        this.nodeHalfSize = nodeSize / 2;
        this.nodeSpacing = this.resources.getDimensionPixelSize(R.dimen.insights_node_spacing);

        // The Maps library is initialised here once, before any parking row creates a MapView.
        MapsInitializer.initialize(fragment.getActivity());

        View view = this.inflater.inflate(R.layout.insights_drive_cell, null, false);
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        this.driveCellHeight = view.getMeasuredHeight();

        view = this.inflater.inflate(R.layout.insights_trip, null, false);
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        this.tripHeight = view.getMeasuredHeight();

        view = this.inflater.inflate(R.layout.insights_loading_footer, null, false);
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        this.loadingHeight = view.getMeasuredHeight();

        view = this.inflater.inflate(R.layout.insights_get_started, null, false);
        // One throwaway holder is bound to each card in turn, so the same view can be measured
        // once per card.
        GetStartedTripsViewHolder mGSHolder = new GetStartedTripsViewHolder(view);
        // The stop label is measured twice: first with its icon, for the stop rows, then with its
        // drawables cleared, for the heading row.
        TextView dummyStopLabel = (TextView)this.inflater.inflate(R.layout.row_insights_stop_label, null, false);
        dummyStopLabel.measure(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        this.stopLabelHeight = dummyStopLabel.getMeasuredHeight();
        dummyStopLabel.setCompoundDrawables(null,null,null,null);
        dummyStopLabel.measure(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        this.stopBaseHeight = dummyStopLabel.getMeasuredHeight();

        // Only as many cards are measured as the active mapping holds: five standard or six
        // insurance. Rows that are not measured later count as zero height in recomputeOffsets.
        int itemCountCheck = standardRowCounts.size();
        if (InsuranceManager.getInstance().isCurrentVehicleActive()){
            itemCountCheck = insuranceRowCounts.size();
        }
        for(int i = 0; i < itemCountCheck; i++){ // measure the height of each get-started card
            // bindGetStarted picks the card through getCellCount, so each sizeKeys[i] used here
            // must be a key of the active map.
            bindGetStarted(fragment.getActivity().getApplicationContext(), mGSHolder, sizeKeys[i] );
            view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            stopHeights.append(sizeKeys[i], view.getMeasuredHeight());
        }


        this.defaultColor = resources.getColor(R.color.insights_road_default);
        this.selectedColor = resources.getColor(R.color.insights_road_selected);
        this.selectedTextColor = resources.getColor(R.color.insights_node_text_selected);
        this.defaultTextColor = resources.getColor(R.color.insights_node_text_default);
        this.nodeDefaultDrawable = resources.getDrawable(R.drawable.insights_node_background_default);
        this.nodeSelectedDrawable = resources.getDrawable(R.drawable.insights_node_background_selected);
        this.driveCellDrawable = resources.getDrawable(R.drawable.insights_drive_cell_bg);
        this.driveCellSelectedDrawable = resources.getDrawable(R.drawable.insights_drive_cell_bg_selected);
        this.noLongDriveText = resources.getString(R.string.insights_long_driver_alert_none);
        this.shortDriveText = resources.getString(R.string.insights_long_driver_alert_short);
        this.longDriveText = resources.getString(R.string.insights_long_driver_alert_long);
    }

    /**
     * With no trips: 16 rows (six cards) for an insurance vehicle, 14 rows (five cards) otherwise,
     * or 0 when get-started is off. With n trips there are 2n + 4 rows: three fixed rows, n trips
     * and n + 1 nodes, plus one loading row when more pages exist. For n = 3 that is rows 0 to 9,
     * or 0 to 10 with loading.
     */
    @Override
    public int getCount() {
                    // without trips, a fixed number of rows holds the get-started cards
                    if (trips.isEmpty() &&  isGetStartedShown() && InsuranceManager.getInstance().isCurrentVehicleActive()) {
                        return 16;
                    }
                    if (trips.isEmpty() && isGetStartedShown()) {
                        return 14;
                    }
                    if (trips.isEmpty()) {
                        return 0;
                    }
                    else if (hasMorePages) {
                        return trips.size() * 2 + 4 + 1;
                    }
                    else {
                        return trips.size() * 2 + 4;
                    }

    }

    /**
     * Always false, so the list never switches to its empty view because of this adapter, even
     * while getCount returns 0.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    public boolean hasTrips() {
        return !trips.isEmpty();
    }

    /**
     * Debug builds return the view bound for the row. Otherwise the result is the trip nearest the
     * row via getTripAt, or null when there are no trips.
     */
    @Override
    public Object getItem(int i) {
        if (BuildConfig.debugBuild) {
            return getView(i, null, listParent);
        }
        else if (!trips.isEmpty()) {
            return getTripAt(i);
        }
        return null;
    }

    /**
     * Computes (position - 3) / 2 and clamps it to the range 0 to size - 1. Node 3 and trip 4 give
     * 0, and node 5 and trip 6 give 1. Rows 0 to 2 give 0, and with n trips the loading row 2n + 4
     * gives n, which clamps to n - 1.
     */
    private int getTripIndex(int position) {
        int index = Math.min((position - 3) / 2, trips.size() - 1);
        if(BuildConfig.debugBuild){
        }
        return index < 0 ? 0 : index;
    }

    /**
     * Returns null only when there are no trips; otherwise the clamp keeps the index in range.
     */
    ResponsesInternal.Trips.Trip getTripAt(int i) {
        if (!trips.isEmpty()) {
            return trips.get(getTripIndex(i));
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        if(null == listParent) {
            listParent = parent;
        }
        switch (getRowType(position)) {
            case PADDING:
                // The padding row is a bare View, and its height is reapplied on every bind so
                // that setPaddingHeight takes effect on visible rows.
                if (view == null ) {
                    view = new View(parent.getContext());
                }
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        paddingHeight));
                break;
            case EMPTY:
                if (view == null ) {
                    view = new View(parent.getContext());
                }
                break;

            case LOADING:
                // The loading footer is inflated fresh on every bind, and any recycled view is
                // ignored.
                view = inflater.inflate(R.layout.insights_loading_footer, parent, false);
                break;

            case PARKING:
                ParkingViewholder aVH;
                // Map setup runs once per inflated parking row: onCreate comes before getMap, and
                // the toolbar, compass, zoom controls and gestures are turned off. A tap on the
                // map or the marker is forwarded as a click on this row, using the position and
                // parent of the bind that created the row.
                if (view == null || view.getTag() == null || !(view.getTag() instanceof ParkingViewholder)) {
                    view = this.inflater.inflate(R.layout.insights_parking, parent, false);
                    aVH = new ParkingViewholder(view);
                    view.setTag(aVH);

                    aVH.mapView.onCreate((Bundle) null);

                    // getMap may return null, in which case this row gets no setup and no click
                    // forwarding.
                    final GoogleMap map = aVH.mapView.getMap();
                    if (null != map) {
                        UiSettings settings = map.getUiSettings();
                        settings.setMapToolbarEnabled(false);
                        settings.setCompassEnabled(false);
                        settings.setZoomControlsEnabled(false);
                        settings.setAllGesturesEnabled(false);
                        final View itemView = view;
                        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {
                                InsightsAdapter.this.fragment.onItemClick((ListView)parent, itemView, position, itemView.getId());
                            }
                        });
                        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                InsightsAdapter.this.fragment.onItemClick((ListView)parent, itemView, position, itemView.getId());
                                return true;
                            }
                        });
                    }
                }
                else {
                    aVH = (ParkingViewholder) view.getTag();
                }

                final GoogleMap map = aVH.mapView.getMap();
                // Rebinding needs a ready map and at least one trip. parkedLocation is non-null
                // here because getRowType returns PARKING only while isParkingShown holds.
                if (null != map && trips.size() > 0) {
                    ResponsesInternal.Trips.Trip aTrip = trips.get(0); //get latest trip
                    aVH.latitude = parkedLocation.latitude;
                    aVH.longitude = parkedLocation.longitude;
                    // Old markers are cleared before the parked-car marker is placed and the
                    // camera is centred on it at zoom 16.
                    map.clear();
                    map.addMarker(new MarkerOptions().position(parkedLocation).icon(ParkingMapActivity.parkingIcon));
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(parkedLocation, 16f));

                    // A notification is scheduled only when no trip has been handled yet, or the
                    // newest trip started later than the one last handled. Rebinding the same row
                    // therefore does not post again.
                    if (null == lastTrip || (Utils.toMillis(lastTrip.startEpochTime) < Utils.toMillis(aTrip.startEpochTime))) {
                        lastTrip = aTrip;
                        this.googleMap = map;
                        final String coordinates = parkedLocation.latitude + "," + parkedLocation.longitude;
                        // The snapshot waits until the map has loaded. coordinates is fixed now,
                        // but lastTrip is read when the snapshot arrives.
                        this.googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {

                                googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                                    @Override
                                    public void onSnapshotReady(Bitmap bitmap) {
                                        // Any exception from posting the notification is logged to
                                        // Crashlytics and does not propagate.
                                        try {
                                            TripManager.getInstance().postParkingNotification(Utils.toMillis(lastTrip.endEpochTime),
                                                    lastTrip.endLocationName,
                                                    bitmap,
                                                    lastTrip.vin,
                                                    coordinates);
                                        } catch (final Exception e) {
                                            HashMap<String, String> additionalInfo = new HashMap<String, String>();
                                            additionalInfo.put("TripManager", TripManager.getInstance() == null? "null":"not null");
                                            additionalInfo.put("mLastTrip", lastTrip == null? "null":"not null");
                                            additionalInfo.put("mParkedLocation", parkedLocation == null? "null":"not null");
                                            additionalInfo.put("latlng", coordinates);

                                            Crashlytics.logException(e);
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
                break;
            case DRIVE_CELL:
                DriveStateViewholder mVH;
                if (view == null || view.getTag() == null || !(view.getTag() instanceof DriveStateViewholder)) {
                    view = this.inflater.inflate(R.layout.insights_drive_cell, parent, false);
                    mVH = new DriveStateViewholder(view);
                    view.setTag(mVH);
                } else {
                    mVH = (DriveStateViewholder) view.getTag();
                }

                // A difference of less than 1 between two ints means they are equal, so the cell
                // is highlighted only while row 2 is selected.
                if(Math.abs(selectedPosition - position) < 1) {
                    mVH.roadArrow.setImageDrawable(this.driveCellSelectedDrawable);
                    mVH.roadImage.setBackgroundColor(this.selectedColor);
                } else {
                    mVH.roadArrow.setImageDrawable(this.driveCellDrawable);
                    mVH.roadImage.setBackgroundColor(this.defaultColor);
                }

                // Skipped during a selection rebind. With get-started on and no drive state, the
                // cell shows a centred prompt without the spinner; otherwise it shows the state's
                // text and the spinner.
                if (!refreshingSelection) {
                    if (isGetStartedShown() && driveState == DriveCellState.NONE) {
                        mVH.statusText.setText(R.string.insights_get_started_centered_status);
                        mVH.spinner.setVisibility(View.GONE);
                    }
                    else {
                        mVH.statusText.setText(driveState.toString());
                        mVH.spinner.setVisibility(View.VISIBLE);
                    }
                }
                break;

            case GET_STARTED:
                GetStartedTripsViewHolder mGSHolder;
                if (view == null || view.getTag() == null || !(view.getTag() instanceof GetStartedTripsViewHolder)) {
                    view = this.inflater.inflate(R.layout.insights_get_started, parent, false);
                    mGSHolder = new GetStartedTripsViewHolder(view);
                    view.setTag(mGSHolder);
                }
                else {
                    mGSHolder = (GetStartedTripsViewHolder) view.getTag();
                }

                // The selected card is drawn at full opacity with the selected road colour; all
                // other cards are dimmed to 0.6.
                if(position == selectedPosition) {
                    mGSHolder.roadImage.setBackgroundColor(this.selectedColor);
                    mGSHolder.tripTriangle.setAlpha(1);
                    mGSHolder.tripContent.setAlpha(1);
                } else {
                    mGSHolder.roadImage.setBackgroundColor(this.defaultColor);
                    mGSHolder.tripTriangle.setAlpha(0.6f);
                    mGSHolder.tripContent.setAlpha(0.6f);
                }

                if(!refreshingSelection) {
                    // The row position, not a card index, is passed in; getCellCount turns it into
                    // the card number.
                    bindGetStarted(parent.getContext(), mGSHolder, position);
                }
                
                break;

            case TRIP:
                // Trip row 4 + 2k resolves to trips[k] through the clamped index.
                final ResponsesInternal.Trips.Trip trip = getTripAt(position);
                TripViewHolder tripVH;
                if (view == null || view.getTag() == null || !(view.getTag() instanceof TripViewHolder)) {
                    view = this.inflater.inflate(R.layout.insights_trip, parent, false);
                    tripVH = new TripViewHolder(view);
                    view.setTag(tripVH);
                }
                else {
                    tripVH = (TripViewHolder) view.getTag();
                }

                // Slot visibility follows the insurance state: insurance vehicles show warningFour
                // and its spacer, and other vehicles show warningTwo and its spacer. The speed and
                // late-night bindings below are gated on the same check.
                if (InsuranceManager.getInstance().isCurrentVehicleActive()) {
                    tripVH.warningTwo.setVisibility(View.GONE);
                    tripVH.spaceTwoThree.setVisibility(View.GONE);
                    tripVH.warningFour.setVisibility(View.VISIBLE);
                    tripVH.spaceThreeFour.setVisibility(View.VISIBLE);
                }
                else {
                    tripVH.warningFour.setVisibility(View.GONE);
                    tripVH.spaceThreeFour.setVisibility(View.GONE);
                    tripVH.warningTwo.setVisibility(View.VISIBLE);
                    tripVH.spaceTwoThree.setVisibility(View.VISIBLE);
                }

                if (!refreshingSelection) {
                    // Distance is divided by 1609.34, the number of metres in a mile, and shown to
                    // one decimal, so 16093.4 gives 10.0.
                    tripVH.distanceText.setText( oneDecimalFormat.format(trip.distance / 1609.34));
                    tripVH.costText.setText(twoDecimalFormat.format(trip.fuelCost));

                    // A merged trip lists its stops: first a heading label without an icon, then
                    // one label per stop, lettered from LETTERS[number of stops] downward. With
                    // two stops the labels read C and then B, which leaves A for the start node
                    // and D, from three legs, for the end node.
                    if (trip instanceof BriefStopTrip) {
                        tripVH.briefStopDivider.setVisibility(View.VISIBLE);
                        tripVH.briefStopsLayout.setVisibility(View.VISIBLE);
                        // The container is emptied first because a recycled card may still hold
                        // another trip's labels.
                        tripVH.briefStopsLayout.removeAllViews();
                        TextView stopLabel = (TextView)inflater.inflate(R.layout.row_insights_stop_label, tripVH.briefStopsLayout, false);
                        stopLabel.setText(R.string.ftue_setup_extra_stops_heading);

                        stopLabel.setCompoundDrawables(null,null,null,null);
                        stopLabel.setTextColor(resources.getColor(R.color.map_stop_label_color));
                        stopLabel.setPadding(26,0,0,0);
                        tripVH.briefStopsLayout.addView(stopLabel);

                        int letterCounter = ((BriefStopTrip)trip).stopNames.size();
                        for(String stopName:((BriefStopTrip)trip).stopNames) {
                            stopLabel = (TextView)inflater.inflate(R.layout.row_insights_stop_label, tripVH.briefStopsLayout, false);
                            stopLabel.setText(stopName);
                            stopLabel.setCompoundDrawablesWithIntrinsicBounds(MapUtils.createLabeledDrawable(R.drawable.insights_stop_label_icon, LETTERS[letterCounter]),
                                    null, null, null);
                            tripVH.briefStopsLayout.addView(stopLabel);
                            letterCounter--;
                        }

                    } else {
                        // For a plain trip the section is hidden, and any labels left from an
                        // earlier bind stay inside it unseen.
                        tripVH.briefStopDivider.setVisibility(View.GONE);
                        tripVH.briefStopsLayout.setVisibility(View.GONE);
                    }

                    // Background level 1 marks a warning and the icon shows the count; level 0
                    // clears the icon text.
                    if (trip.hardBrakes() > 0) {
                        tripVH.brakesIcon.setText(String.valueOf(trip.hardBrakes()));
                        tripVH.brakesIcon.getBackground().setLevel(1);
                        tripVH.brakesText.setText(R.string.insights_brakes);
                    }
                    else {
                        tripVH.brakesIcon.setText(null);
                        tripVH.brakesIcon.getBackground().setLevel(0);
                        tripVH.brakesText.setText(R.string.insights_no_brakes);
                    }

                    if (!InsuranceManager.getInstance().isCurrentVehicleActive()) {
                        // 0 means none. Values up to 90 show "<1" below 60 and "1" from 60 to 90.
                        // Larger values are divided by 60 and rounded, so 91 gives 2 and 150 gives
                        // 3.
                        if (trip.durationOver70 == 0) {
                            tripVH.speedText.setText(noLongDriveText);
                            tripVH.speedIcon.setText(null);
                            tripVH.speedIcon.getBackground().setLevel(0);
                        } else if (trip.durationOver70 <= 90) {
                            tripVH.speedText.setText(shortDriveText);
                            tripVH.speedIcon.setText(trip.durationOver70 < 60 ? "<1" : "1");
                            tripVH.speedIcon.getBackground().setLevel(1);
                        } else {
                            tripVH.speedText.setText(longDriveText);
                            tripVH.speedIcon.setText(String.valueOf(Math.round(trip.durationOver70 / 60.0f)));
                            tripVH.speedIcon.getBackground().setLevel(1);
                        }
                    }

                    if (trip.hardAccels() > 0) {
                        tripVH.accelIcon.setText(String.valueOf(trip.hardAccels()));
                        tripVH.accelIcon.getBackground().setLevel(1);
                        tripVH.accelText.setText(R.string.insights_accelerations);
                    }
                    else {
                        tripVH.accelIcon.setText(null);
                        tripVH.accelIcon.getBackground().setLevel(0);
                        tripVH.accelText.setText(R.string.insights_no_accelerations);
                    }

                    if (InsuranceManager.getInstance().isCurrentVehicleActive()) {
                        // The icon never shows text in either case; only its background level and
                        // the label change.
                        if (trip.lateNightDriving()) {
                            tripVH.lateNightIcon.setText(null);
                            tripVH.lateNightIcon.getBackground().setLevel(1);
                            tripVH.lateNightText.setText(R.string.insights_late);
                        }
                        else {
                            tripVH.lateNightIcon.setText(null);
                            tripVH.lateNightIcon.getBackground().setLevel(0);
                            tripVH.lateNightText.setText(R.string.insights_not_late);
                        }
                    }
                }

                // The selected trip gets full opacity and the selected road colour. Any other trip
                // is dimmed, and the alpha check skips this work when the card is already dimmed.
                if (position == selectedPosition) {
                    tripVH.roadImage.setBackgroundColor(this.selectedColor);
                    tripVH.tripTriangle.setAlpha(1);
                    tripVH.tripContent.setAlpha(1);
                }
                else {
                    if (tripVH.tripTriangle.getAlpha() != 0.6f) {
                        tripVH.roadImage.setBackgroundColor(this.defaultColor);
                        tripVH.tripTriangle.setAlpha(0.6f);
                        tripVH.tripContent.setAlpha(0.6f);
                    }
                }
                break;

            case NODE_SINGLE:
                NodeViewHolder nodeVH;
                if (view == null || view.getTag() == null || !(view.getTag() instanceof NodeViewHolder)) {
                    view = this.inflater.inflate(R.layout.insights_single_node, parent, false);
                    nodeVH = new NodeViewHolder(view);
                    view.setTag(nodeVH);
                }
                else {
                    nodeVH = (NodeViewHolder) view.getTag();
                }

                // With no trips the get-started nodes show no location. Node 3 is the end of the
                // newest trip, row 4. Any other single node shows the start of the trip above it,
                // and getRowType makes such a node single only when that start matches the next
                // trip's end.
                if (trips.isEmpty()) {
                    nodeVH.locationText.setText("");
                } else if (position == 3) {
                    nodeVH.locationText.setText(getTripAt(position+1).endLocationNickname);
                } else {
                    nodeVH.locationText.setText(getTripAt(position - 1).startLocationNickname);
                }


                // Node 3 drops its upper road only when no drive cell sits above it, and the node
                // in the final row drops its lower road. When a loading row follows, the last node
                // keeps both roads.
                if (position == 3 && !isDriveCellShown()) { //for origin node
                    nodeVH.topRoadImage.setVisibility(View.GONE);
                    nodeVH.bottomRoadImage.setVisibility(View.VISIBLE);

                } else if (position == getCount()-1) {      //for last node
                    nodeVH.topRoadImage.setVisibility(View.VISIBLE);
                    nodeVH.bottomRoadImage.setVisibility(View.GONE);
                } else {
                    nodeVH.topRoadImage.setVisibility(View.VISIBLE);
                    nodeVH.bottomRoadImage.setVisibility(View.VISIBLE);
                }

                // The upper road takes the selected colour when the trip above is selected, and
                // the lower road when the trip below is selected.
                nodeVH.topRoadImage.setBackgroundColor(this.selectedPosition == position - 1 ? this.selectedColor : this.defaultColor);
                nodeVH.bottomRoadImage.setBackgroundColor(this.selectedPosition == position + 1 ? this.selectedColor : this.defaultColor);

                // A node counts as selected when the selected row is directly above or below it,
                // so each selection lights up two nodes.
                boolean selected = Math.abs(selectedPosition - position) <= 1;
                if(!selected) {
                    nodeVH.roadNodeText.setBackgroundDrawable(this.nodeDefaultDrawable);
                    nodeVH.locationText.setTextColor(this.defaultTextColor);

                    nodeVH.roadNodeText.setText(null);
                    nodeVH.timeText.setText(null);
                    nodeVH.dateText.setText(null);
                } else {
                    nodeVH.roadNodeText.setBackgroundDrawable(this.nodeSelectedDrawable);
                    nodeVH.locationText.setTextColor(this.selectedTextColor);

                    // The node above the selected trip is that trip's end. It is labelled B, or
                    // the letter after the stops for a merged trip, and shows the end time as
                    // hour, minute and upper-case AM/PM, plus a weekday, month and day date.
                    if (selectedPosition == position+1) {
                        ResponsesInternal.Trips.Trip aTrip = getTripAt(selectedPosition);
                        if (aTrip instanceof BriefStopTrip) {
                            nodeVH.roadNodeText.setText(LETTERS[(((BriefStopTrip) aTrip).stopTrips.size()) % LETTERS.length]);
                        } else {
                            nodeVH.roadNodeText.setText("B");
                        }
                        nodeVH.bottomRoadImage.setBackgroundColor(this.selectedColor);


                        Time time;
                        if(trips.isEmpty()){
                            nodeVH.timeText.setText("");
                            nodeVH.dateText.setText("");
                        } else {
                            time = new Time();
                            time.set(Utils.toMillis(getTripAt(selectedPosition).endEpochTime));
                            nodeVH.timeText.setText(time.format("%l:%M %p").toUpperCase());
                            nodeVH.dateText.setText(time.format("%a, %b %e"));
                        }

                    } else if (selectedPosition == position-1) {
                        nodeVH.topRoadImage.setBackgroundColor(this.selectedColor);
                        nodeVH.roadNodeText.setText("A");
                        if(trips.isEmpty()){
                            nodeVH.timeText.setText("");
                            nodeVH.dateText.setText("");
                        }
                        else if(position > 3) {
                            Time time = new Time();
                            time.set(Utils.toMillis(getTripAt(selectedPosition).startEpochTime));
                            nodeVH.timeText.setText(time.format("%l:%M %p").toUpperCase());
                            nodeVH.dateText.setText(null);
                        } else {
                            nodeVH.timeText.setText(null);
                            nodeVH.dateText.setText(null);
                        }
                    }
                }

                break;

            // A double node is used when the trip above starts somewhere other than where the trip
            // below ends. Its first half shows that start and its second half shows that end, and
            // each half is highlighted independently.
            case NODE_DOUBLE:
                DoubleNodeViewHolder doubleNodeVH;
                if (view != null && view.getTag() != null && view.getTag() instanceof DoubleNodeViewHolder) {
                    doubleNodeVH = (DoubleNodeViewHolder) view.getTag();
                }
                else {
                    view = this.inflater.inflate(R.layout.insights_double_node, parent, false);
                    doubleNodeVH = new DoubleNodeViewHolder(view);
                    view.setTag(doubleNodeVH);
                }

                doubleNodeVH.firstNode.locationText.setText(getTripAt(position - 1).startLocationNickname);
                doubleNodeVH.secondNode.locationText.setText(getTripAt(position + 1).endLocationNickname);

                // The first half is highlighted as a start node, labelled A with a start time,
                // when the trip above it is selected.
                if (selectedPosition == position - 1) {
                    doubleNodeVH.firstNode.roadNodeText.setBackgroundDrawable(this.nodeSelectedDrawable);
                    doubleNodeVH.firstNode.topRoadImage.setBackgroundColor(this.selectedColor);
                    doubleNodeVH.firstNode.roadNodeText.setText("A");

                    Time time = new Time();
                    time.set(Utils.toMillis(getTripAt(selectedPosition).startEpochTime));
                    doubleNodeVH.firstNode.timeText.setText(time.format("%l:%M %p").toUpperCase());
                    doubleNodeVH.firstNode.dateText.setText(null);
                    doubleNodeVH.firstNode.locationText.setTextColor(this.selectedTextColor);
                }
                else {
                    doubleNodeVH.firstNode.roadNodeText.setBackgroundDrawable(this.nodeDefaultDrawable);
                    doubleNodeVH.firstNode.topRoadImage.setBackgroundColor(this.defaultColor);
                    doubleNodeVH.firstNode.roadNodeText.setText(null);

                    doubleNodeVH.firstNode.timeText.setText(null);
                    doubleNodeVH.firstNode.dateText.setText(null);
                    doubleNodeVH.firstNode.locationText.setTextColor(this.defaultTextColor);
                }

                // The second half is highlighted as an end node, lettered like a single end node
                // and showing time and date, when the trip below it is selected.
                if (selectedPosition == position+1) {
                    doubleNodeVH.secondNode.roadNodeText.setBackgroundDrawable(this.nodeSelectedDrawable);
                    doubleNodeVH.secondNode.bottomRoadImage.setBackgroundColor(this.selectedColor);

                    ResponsesInternal.Trips.Trip aTrip = getTripAt(selectedPosition);
                    if (aTrip instanceof BriefStopTrip) {
                        doubleNodeVH.secondNode.roadNodeText.setText(LETTERS[ (((BriefStopTrip) aTrip).stopTrips.size()) % LETTERS.length ]);
                    } else {
                        doubleNodeVH.secondNode.roadNodeText.setText("B");
                    }

                    Time time = new Time();
                    time.set(Utils.toMillis(getTripAt(selectedPosition).endEpochTime));
                    doubleNodeVH.secondNode.timeText.setText(time.format("%l:%M %p").toUpperCase());
                    doubleNodeVH.secondNode.dateText.setText(time.format("%a, %b %e"));
                    doubleNodeVH.secondNode.locationText.setTextColor(this.selectedTextColor);
                }
                else {
                    doubleNodeVH.secondNode.roadNodeText.setBackgroundDrawable(this.nodeDefaultDrawable);
                    doubleNodeVH.secondNode.bottomRoadImage.setBackgroundColor(this.defaultColor);
                    doubleNodeVH.secondNode.roadNodeText.setText(null);
                    doubleNodeVH.secondNode.timeText.setText(null);
                    doubleNodeVH.secondNode.dateText.setText(null);
                    doubleNodeVH.secondNode.locationText.setTextColor(this.defaultTextColor);
                }
                break;
        }

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the ordinal, which stays below getViewTypeCount as the list requires.
        return getRowType(position).ordinal();
    }

    /**
     * Rows 0 to 2 are fixed slots. After them a trailing loading row takes precedence, even rows
     * are trips or get-started cards, and odd rows are nodes.
     */
    public RowType getRowType(int position) {
        if (position == 0) {
            return RowType.PADDING;
        } else if(position == 1){
            if(isParkingShown()){
                return RowType.PARKING;
            }else{
                return RowType.EMPTY;
            }
        } else if (position == 2) {
            if (isDriveCellShown()){
                return RowType.DRIVE_CELL;
            }
            else{
                return RowType.EMPTY;
            }
        } else if (position == getCount()-1 && hasMorePages) {
            return RowType.LOADING;
        } else if (position % 2 == 0) {
            if(trips.isEmpty()){
                if (isGetStartedShown()) {
                    return RowType.GET_STARTED;
                } else {
                    return RowType.EMPTY;
                }
            }else{
                return RowType.TRIP;
            }
        } else {
            // With no trips every odd row is a plain node, and the cache is not used.
            if (trips.isEmpty()) {
                return RowType.NODE_SINGLE;
            }

            RowType value = rowTypeCache.get(position);
            if (value == null) {
                // The first node, the last node, and the node just above a loading row are always
                // single. Any other node is single when the trip above starts at the nickname
                // where the trip below ends.
                if(position == 3 || (position == getCount()-1 && !hasMorePages) || (position == getCount()-2 && hasMorePages)){
                    value = RowType.NODE_SINGLE;
                } else if (getTripAt(position - 1).startLocationNickname.equals(getTripAt(position+1).endLocationNickname)) {
                    value = RowType.NODE_SINGLE;
                } else {
                    value = RowType.NODE_DOUBLE;
                }
                // The decision is cached per row until setTrips or setParkedLocation clears the
                // cache.
                rowTypeCache.put(position, value);
            }

            return value;
        }
    }

    @Override
    public int getViewTypeCount() {
        // One type per RowType constant, matching the ordinals returned by getItemViewType.
        return RowType.values().length;
    }

    /**
     * The card content comes from getCellCount(position): standard rows 4 to 12 give cards 2 to 6,
     * and insurance rows 4 to 14 give cards 7 to 12. Cards 3, 4, 5, 7 and 8 show the sound button;
     * 4 and 7 share one listener, and 5 and 8 share another.
     */
    public void bindGetStarted(final Context mContext, final GetStartedTripsViewHolder mHolder, int position){
        switch (getCellCount(position)){
            case(2):
                mHolder.title.setText(R.string.getstarted_title_get_started);
                mHolder.title.setTextColor(mContext.getResources().getColor(R.color.dt_gray));
                mHolder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_insights_grey,0,0,0);
                mHolder.primaryText.setText(R.string.getstarted_content_status_text_connect_car);
                mHolder.secondaryText.setVisibility(View.GONE);
                mHolder.soundButton.setVisibility(View.GONE);
                break;
            
            case(3):
                mHolder.title.setText(R.string.getstarted_title_ready_track);
                mHolder.title.setTextColor(mContext.getResources().getColor(R.color.getstarted_green));
                mHolder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_insights_green,0,0,0);
                mHolder.primaryText.setText(R.string.getstarted_content_status_text_3dots);
                mHolder.secondaryText.setVisibility(View.VISIBLE);
                mHolder.secondaryText.setText(R.string.getstarted_content_subtitle_text_3dots);
                mHolder.soundButton.setVisibility(View.VISIBLE);
                if(null == firstSoundListener) {
                    firstSoundListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.playSound(mContext, R.raw.get_started_sound_green_3);
                        }
                    };
                }
                mHolder.soundButton.setOnClickListener(firstSoundListener);
                break;
            
            case(4):
                mHolder.title.setText(R.string.getstarted_title_4dots);
                mHolder.title.setTextColor(mContext.getResources().getColor(R.color.purple));
                mHolder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_insights_purple,0,0,0);
                mHolder.primaryText.setText(R.string.getstarted_content_status_text_4dots);
                mHolder.secondaryText.setVisibility(View.VISIBLE);
                mHolder.secondaryText.setText(R.string.getstarted_content_subtitle_text_4dots);
                mHolder.soundButton.setVisibility(View.VISIBLE);
                if(null == secondSoundListener) {
                    secondSoundListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.playSound(mContext, R.raw.get_started_sound_purple_4);
                        }
                    };
                }
                mHolder.soundButton.setOnClickListener(secondSoundListener);
                break;

            case(5):
                mHolder.title.setText(R.string.getstarted_title_5dots);
                mHolder.title.setTextColor(mContext.getResources().getColor(R.color.orange));
                mHolder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_insights_orange,0,0,0);
                mHolder.primaryText.setText(R.string.getstarted_content_status_text_5dots);
                mHolder.secondaryText.setVisibility(View.VISIBLE);
                mHolder.secondaryText.setText(R.string.getstarted_content_subtitle_text_5dots);
                mHolder.soundButton.setVisibility(View.VISIBLE);
                if(null == thirdSoundListener) {
                    thirdSoundListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.playSound(mContext, R.raw.get_started_sound_yellow_5);
                        }
                    };
                }
                mHolder.soundButton.setOnClickListener(thirdSoundListener);
                break;
                
            case(6):
                mHolder.title.setText(R.string.getstarted_title_6dots);
                mHolder.title.setTextColor(mContext.getResources().getColor(R.color.bright_blue));
                mHolder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_insights_blue,0,0,0);
                mHolder.primaryText.setText(R.string.getstarted_content_status_text_6dots);
                mHolder.secondaryText.setVisibility(View.GONE);
                mHolder.soundButton.setVisibility(View.GONE);
                break;

            case(7):
                mHolder.title.setText(R.string.getstarted_title_8dots);
                mHolder.title.setTextColor(mContext.getResources().getColor(R.color.purple));
                mHolder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.insights_stopped_car_icon_highres_ext,0,0,0);
                mHolder.primaryText.setText(R.string.getstarted_content_status_text_8dots);
                mHolder.secondaryText.setVisibility(View.VISIBLE);
                mHolder.secondaryText.setText(R.string.getstarted_content_subtitle_text_8dots);
                mHolder.soundButton.setVisibility(View.VISIBLE);
                if(null == secondSoundListener) {
                    secondSoundListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.playSound(mContext, R.raw.get_started_sound_purple_4);
                        }
                    };
                }
                mHolder.soundButton.setOnClickListener(secondSoundListener);
                break;

            case(8):
                mHolder.title.setText(R.string.getstarted_title_9dots);
                mHolder.title.setTextColor(mContext.getResources().getColor(R.color.orange));
                mHolder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_insights_orange,0,0,0);
                mHolder.primaryText.setText(R.string.getstarted_content_status_text_9dots);
                mHolder.secondaryText.setVisibility(View.VISIBLE);
                mHolder.secondaryText.setText(R.string.getstarted_content_subtitle_text_9dots);
                mHolder.soundButton.setVisibility(View.VISIBLE);
                if(null == thirdSoundListener) {
                    thirdSoundListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.playSound(mContext, R.raw.get_started_sound_yellow_5);
                        }
                    };
                }
                mHolder.soundButton.setOnClickListener(thirdSoundListener);
                break;

            case(9):
                mHolder.title.setText(R.string.getstarted_title_1dots);
                mHolder.title.setTextColor(mContext.getResources().getColor(R.color.white_bg));
                mHolder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.insights_parked_car_icon,0,0,0);
                mHolder.primaryText.setText(R.string.getstarted_content_status_text_1dots);
                mHolder.secondaryText.setVisibility(View.GONE);
                mHolder.soundButton.setVisibility(View.GONE);
                break;

            case(10):
                mHolder.title.setText(R.string.getstarted_title_10dots);
                mHolder.title.setTextColor(mContext.getResources().getColor(R.color.getstarted_gray));
                mHolder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_explore_more_car,0,0,0);
                mHolder.primaryText.setText(R.string.getstarted_content_status_text_10dots);
                mHolder.secondaryText.setVisibility(View.GONE);
                mHolder.soundButton.setVisibility(View.GONE);
                break;

            case(11): //Insurance Explanation Card
                mHolder.title.setText("");
                mHolder.title.setTextColor(mContext.getResources().getColor(R.color.orange));
                // The title icon is loaded from a remote logo URL. The Target is stored on the
                // holder because Picasso keeps only a weak reference to a Target, and an
                // unreferenced one could be collected before the bitmap arrives.
                mHolder.logoTarget = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    BitmapDrawable drawableIcon = new BitmapDrawable(resources, bitmap);

                                    mHolder.title.setCompoundDrawablesWithIntrinsicBounds(drawableIcon, null, null, null);
                            }
                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {}
                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {}
                };
                Picasso.with(mContext)
                        .load(InsuranceManager.getInstance().getNormalLogoUrl())
                        .into(mHolder.logoTarget);
                // The partner name and the program length in days are substituted into the card
                // text template.
                String primaryCardText = Phrase.from(mContext.getString(R.string.getstarted_insurance_card_text))
                        .put(InsuranceManager.Substitution.InsurancePartner.getKey(), InsuranceManager.getInstance().getPartnerName())
                        .put(InsuranceManager.Substitution.ProgramDurationDays.getKey(), InsuranceManager.getInstance().getProgramDurationDays().intValue())
                        .format().toString();
                mHolder.primaryText.setText(primaryCardText);
                mHolder.secondaryText.setVisibility(View.GONE);
                mHolder.soundButton.setVisibility(View.GONE);
                break;

            case(12):
                mHolder.title.setText(R.string.getstarted_title_12dots);
                mHolder.title.setTextColor(mContext.getResources().getColor(R.color.bright_blue));
                mHolder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_insights_blue,0,0,0);
                mHolder.primaryText.setText(R.string.getstarted_content_status_text_12dots);
                mHolder.secondaryText.setVisibility(View.GONE);
                mHolder.soundButton.setVisibility(View.GONE);
                break;
        }
    }


    /**
     * position must be a key of the active map, or the null lookup fails when it is unboxed.
     * getView and the constructor pass only rows 4 and up that lie within the card count.
     */
    private int getCellCount(int position){
        if(InsuranceManager.getInstance().isCurrentVehicleActive()){
            return insuranceRowCounts.get(position);
        }
        else{
            return standardRowCounts.get(position);
        }
    }

    /**
     * Replaces the trips and optionally forgets the parked location, then clears the cache and
     * recomputes offsets before notifying the list. The order matters because recomputeOffsets
     * calls getRowType and getCount, which read the new state. hasMorePages is cleared on the last
     * page and set only for insurance vehicles; otherwise it keeps its previous value.
     */
    public void setTrips(ResponsesInternal.Trips newTrips, boolean clearParked) {
        dataChanged = true;
        if (newTrips.trips == null) {
            newTrips.trips = new ResponsesInternal.Trips.Trip[0];
        }
        // A fixed-size list backed by the response's array.
        trips = Arrays.asList(newTrips.trips);
        if(newTrips.isLastPage()){
                hasMorePages = false;
        }else if(InsuranceManager.getInstance().isCurrentVehicleActive()) {
                hasMorePages = true;
        }

        // Merging needs at least two trips and the user's brief-stop setting.
        if(UserInfo.getInstance().briefStopEnabled && trips.size() >= 2) {
            trips = groupBriefStops(trips);
        }

        if(clearParked) parkedLocation = null;

        rowTypeCache.clear();
        this.recomputeOffsets();
        this.notifyDataSetChanged();

    }

    /**
     * Changing the location can switch row 1 between PARKING and EMPTY, so the cache and offsets
     * are rebuilt.
     */
    public void setParkedLocation(LatLng mLocation) {
        dataChanged = true;
        this.parkedLocation = mLocation;
        rowTypeCache.clear();
        this.recomputeOffsets();
        this.notifyDataSetChanged();
    }

    /**
     * Row types do not depend on padding, so only the offsets are recomputed.
     */
    public void setPaddingHeight(int height) {
        paddingHeight = height;
        this.recomputeOffsets();
        this.notifyDataSetChanged();
    }

    /**
     * A null token changes nothing. Otherwise get-started follows the latest week index of the
     * token's vehicle, and an insurance vehicle with no trips forces it on whatever that index
     * says.
     */
    public void onTokenUpdated(Token token) {

        if(null != token){
            boolean gsShown = WeekIndex.getLatest(token.car.vin,0) == 0; // true until the first trip is recorded

            // The list is notified only when the value actually changes.
            if(this.getStartedShown != gsShown) {
                this.getStartedShown = gsShown;
                this.notifyDataSetChanged();
            }
            if(InsuranceManager.getInstance().isCurrentVehicleActive() && trips.size() == 0){
                this.getStartedShown = true;
                this.notifyDataSetChanged();
            }
        }
    }

    public boolean isGetStartedShown() {return getStartedShown;}

    /**
     * A selection still on the first trip (row 4) moves to the drive cell (row 2) once that cell
     * is shown; any other selection is kept.
     */
    public void setDriveState(DriveCellState newState) {
        driveState = newState;

        if (selectedPosition == 4 && isDriveCellShown() ) {
            selectedPosition = 2;
        }

        this.recomputeOffsets();
        this.notifyDataSetChanged();
    }

    public boolean isDriveCellShown() {
        // The drive cell shows whenever there is a drive state, and also while get-started is on.
        return (driveState != DriveCellState.NONE || isGetStartedShown());
    }

    /**
     * Parking gives way to the drive cell, so rows 1 and 2 are never filled at the same time.
     */
    public boolean isParkingShown() { return parkedLocation != null && !isDriveCellShown(); }

    /**
     * Walks every row once and adds its type's height. EMPTY rows add nothing and parking rows add
     * nodeSpacing. For example, with padding 100, two plain trips of height t, single nodes of
     * size s, and no parking or drive cell, the offsets run 0, 100, 100, 100, 100+s, 100+s+t,
     * 100+2s+t, 100+2s+2t, and the total is 100+3s+2t.
     */
    private void recomputeOffsets() {
        int localCount = getCount();
        long[] offsets = new long[localCount+1];

        offsets[0] = 0;
        long totalHeight = 0;
        for(int i = 0; i < localCount; i++) {
            getRowType(i);
            switch(getRowType(i)) {
                case PARKING:
                    totalHeight += nodeSpacing;
                    break;
                case DRIVE_CELL:
                    totalHeight += driveCellHeight;
                    break;
                case PADDING:
                    totalHeight += paddingHeight;
                    break;
                case TRIP:
                    // getStopHeight adds 0 for a plain trip, so when any trip is merged only the
                    // merged ones grow.
                    if(hasBriefStops()) {
                        totalHeight += getStopHeight(getTripAt(i));
                    }
                    totalHeight += tripHeight;
                    break;
                case NODE_SINGLE:
                    totalHeight += nodeSize;
                    break;
                case NODE_DOUBLE:
                    totalHeight += nodeSize * 2;
                    break;
                case GET_STARTED:
                    // A row that was not measured in the constructor reads as 0 from the
                    // SparseIntArray.
                    totalHeight += stopHeights.get(i);
                    break;
                case LOADING:
                    totalHeight += loadingHeight;
                    break;
            }
            offsets[i+1] = totalHeight;
        }

        itemOffsets = offsets;
    }

    /**
     * Adds the heading height plus one label height per stop: two stops give stopBaseHeight + 2 ×
     * stopLabelHeight. Plain trips, and merged trips with no stop names, add 0.
     */
    private long getStopHeight(ResponsesInternal.Trips.Trip trip) {
        long stopOffset = 0;
        if(trip instanceof BriefStopTrip) {
            if(((BriefStopTrip)trip).stopNames != null && ((BriefStopTrip)trip).stopNames.size() > 0) {
                stopOffset = stopOffset + stopBaseHeight + (stopLabelHeight*((BriefStopTrip) trip).stopNames.size());
            }
        }
        return stopOffset;
    }

    private boolean hasBriefStops() {
        for(ResponsesInternal.Trips.Trip trip:trips){
            if (trip instanceof BriefStopTrip) {
                return true;
            }
        }
        return false;
    }

    /**
     * Positions 0 to getCount() index directly, and getCount() itself gives the total height.
     * Larger positions wrap to the start of the array.
     */
    public long getItemOffset(int position) {
        return itemOffsets[position % itemOffsets.length];
    }

    public long getTotalHeight() {
        return itemOffsets[itemOffsets.length-1];
    }

    /**
     * With no trips the selection goes to the drive cell while get-started is on, and to -10,
     * which matches no row, when it is off. With trips it goes to the drive cell if that is shown,
     * otherwise to the first trip.
     */
    public void resetSelection() {
        if (trips.isEmpty() && isGetStartedShown()) {
            selectedPosition = 2;
        } else if (trips.isEmpty()) {
            selectedPosition = -10;
        } else if (isDriveCellShown()) {
            selectedPosition = 2;
        } else {
            selectedPosition = 4;
        }
    }

    public void setSelectedPosition(ListView listView, int position) {
        // An odd node row snaps to the trip row below it, so selecting node 5 selects trip 6.
        if (position % 2 == 1) {
            position += 1;
        }

        // Ignored for the fixed rows 0 and 1, for no change, and for the first call after a data
        // change.
        if (position >= 2 && this.selectedPosition != position && !dataChanged) {
            int oldPosition = this.selectedPosition;
            this.selectedPosition = position;

            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int lastVisiblePosition = listView.getLastVisiblePosition();

            this.refreshingSelection = true;
            // Only visible rows within one of the old or new selection are rebound in place:
            // moving from 4 to 6 rebinds rows 3 to 7. getView's view-type checks let it reuse each
            // child.
            for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                if (Math.abs(i - position) <= 1 || Math.abs(i - oldPosition) <= 1) {
                    View view = listView.getChildAt(i - firstVisiblePosition);
                    try {
                        this.getView(i, view, listView);
                    } catch(IndexOutOfBoundsException e){
                        // ignored
                    }
                }
            }
            // Cleared again so that later getView calls rebind content in full.
            this.refreshingSelection = false;
        }

        // Cleared on every call, so a data change suppresses only one selection rebind.
        dataChanged = false;
    }

    public ResponsesInternal.Trips.Trip getLastTrip() {
        return lastTrip;
    }

    /**
     * Fields are filled by ButterKnife.inject through the matching injector, which assigns them
     * directly from the same package, so they must stay non-private.
     */
    static class DriveStateViewholder {

        View contentView;
        View roadImage;
        ImageView roadArrow;
        ProgressBar spinner;
        TextView statusText;

        public DriveStateViewholder(View view) {
            ButterKnife.inject(this, view);
        }

    }

    static class TripViewHolder {
        LinearLayout rootLayout;
        View roadImage;

        View tripTriangle;
        View tripContent;

        TextView distanceText;
        TextView costText;

        View briefStopDivider;
        LinearLayout briefStopsLayout;

        TextView brakesIcon;
        TextView brakesText;

        TextView speedIcon;
        TextView speedText;

        TextView accelIcon;
        TextView accelText;

        TextView lateNightIcon;
        TextView lateNightText;

        LinearLayout warningTwo;
        LinearLayout warningFour;
        Space spaceTwoThree;
        Space spaceThreeFour;

        public TripViewHolder(View view) {
            ButterKnife.inject(this, view);
        }

    }

    static class NodeViewHolder {
        View topRoadImage;
        TextView roadNodeText;
        View bottomRoadImage;
        TextView timeText;
        TextView dateText;
        TextView locationText;

        public NodeViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    /**
     * Builds a node holder over each half of the layout. The first half hides its lower road and
     * the second its upper road, so road is drawn only above the first node and below the second.
     */
    static class DoubleNodeViewHolder {
        final NodeViewHolder firstNode;
        final NodeViewHolder secondNode;

        public DoubleNodeViewHolder(View view) {
            firstNode = new NodeViewHolder(view.findViewById(R.id.firstNode));
            secondNode = new NodeViewHolder(view.findViewById(R.id.secondNode));
            firstNode.bottomRoadImage.setVisibility(View.GONE);
            secondNode.topRoadImage.setVisibility(View.GONE);
        }
    }

    static class GetStartedTripsViewHolder{
        View roadImage;

        View tripTriangle;
        View tripContent;

        TextView title;
        Button soundButton;
        TextView primaryText;
        TextView secondaryText;
        /**
         * Holds the Picasso target for card 11 so it stays reachable until the logo arrives.
         */
        Target logoTarget;
        public GetStartedTripsViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    protected static class ParkingViewholder {
        MapView mapView;
        View rootView;
        /**
         * Set to the parked coordinates each time the row is rebound with a map and trips.
         */
        public double latitude;
        public double longitude;

        public ParkingViewholder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    /**
     * Collapses each run of consecutive trips that isSameStop links into one BriefStopTrip, and
     * passes single trips through unchanged. start and end bound the current run in oldTrips, and
     * a run stops at 25 legs, so stops use at most the letters B to Y and the end node Z. For legs
     * L0 to L3 where L1 to L0 and L2 to L1 are short stops but L3 to L2 is not, the result is
     * [merge(L0..L2), L3].
     */
    private ArrayList<ResponsesInternal.Trips.Trip> groupBriefStops(List<ResponsesInternal.Trips.Trip> oldTrips) {
        ArrayList<ResponsesInternal.Trips.Trip> newTrips = new ArrayList<ResponsesInternal.Trips.Trip>();
        int start = 0;
        int end = 0;
        for(int i = 1; i < oldTrips.size(); i++) {
            if (end - start < 24
                    && isSameStop(oldTrips.get(i), oldTrips.get(i - 1))) {
                end++;
            } else {
                if(start==end) {
                    newTrips.add(oldTrips.get(start));
                } else {
                    newTrips.add(mergeStops(oldTrips, start, end));
                }
                start = i;
                end = i;
            }
        }
        //Add the last trip
        if(start==end){
            newTrips.add(oldTrips.get(start));
        } else {
            newTrips.add(mergeStops(oldTrips, start, end));
        }
        return newTrips;
    }

    /**
     * trip is the older leg and otherTrip the newer one that follows it. They are linked when the
     * newer leg starts less than 15 minutes after the older one ends, a negative gap included, and
     * within 402.25 metres of where it ended.
     */
    private boolean isSameStop(ResponsesInternal.Trips.Trip trip, ResponsesInternal.Trips.Trip otherTrip) {
        if(Utils.toMillis(otherTrip.startEpochTime) - Utils.toMillis(trip.endEpochTime) < 15 * DateUtils.MINUTE_IN_MILLIS
                && MapUtils.distanceMeters(trip.endLocationLat, trip.endLocationLon,
                otherTrip.startLocationLat, otherTrip.startLocationLon) <= 402.25f) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * start and end are inclusive indexes into the newest-first list. The start place and time
     * come from the oldest leg (last in the range), the end place and time from the newest
     * (first), and the identity fields also from the newest. averageMPG is total distance over
     * total fuel: legs of 10 at 20 and 30 at 30 give 40 / 1.5 ≈ 26.67. cityFraction is
     * distance-weighted: 10 all-city plus 30 half-city gives 25 / 40 = 0.625.
     */
    private BriefStopTrip mergeStops(List<ResponsesInternal.Trips.Trip> trips, int start, int end) {
        BriefStopTrip mergedTrip = new BriefStopTrip();
        mergedTrip.stopNames = new ArrayList<String>();
        // A view backed by the given list, not a copy.
        mergedTrip.stopTrips = trips.subList(start,end+1);

        ResponsesInternal.Trips.Trip firstTrip = mergedTrip.stopTrips.get(0);
        ResponsesInternal.Trips.Trip lastTrip = mergedTrip.stopTrips.get(mergedTrip.stopTrips.size() - 1);
        double totalFuel = 0;
        double totalCityMiles = 0;
        double totalHighwayMiles = 0;

        // set start and end locations from first and last item
        mergedTrip.user_id = firstTrip.user_id;
        mergedTrip.vin = firstTrip.vin;
        mergedTrip.id = firstTrip.id;
        mergedTrip.weekScore = firstTrip.weekScore;
        mergedTrip.startLocationNickname = lastTrip.startLocationNickname;
        mergedTrip.startLocationLat = lastTrip.startLocationLat;
        mergedTrip.startLocationLon = lastTrip.startLocationLon;
        mergedTrip.startLocationAccuracy = lastTrip.startLocationAccuracy;
        mergedTrip.startEpochTime = Utils.toMillis(lastTrip.startEpochTime);
        mergedTrip.endLocationNickname = firstTrip.endLocationNickname;
        mergedTrip.endLocationName = firstTrip.endLocationName;
        mergedTrip.endLocationLat = firstTrip.endLocationLat;
        mergedTrip.endLocationLon = firstTrip.endLocationLon;
        mergedTrip.endLocationAccuracy = firstTrip.endLocationAccuracy;
        mergedTrip.endEpochTime = Utils.toMillis(firstTrip.endEpochTime);
        mergedTrip.parkedLocationLat = firstTrip.parkedLocationLat;
        mergedTrip.parkedLocationLon = firstTrip.parkedLocationLon;

        for(ResponsesInternal.Trips.Trip mTrip:mergedTrip.stopTrips){
            mergedTrip.distance += mTrip.distance;
            mergedTrip.fuelCost += mTrip.fuelCost;
            mergedTrip.durationOver70 += mTrip.durationOver70;
            mergedTrip.durationOver75 += mTrip.durationOver75;
            mergedTrip.durationOver80 += mTrip.durationOver80;
            totalFuel += mTrip.distance / mTrip.averageMPG;
            totalCityMiles += mTrip.distance * mTrip.cityFraction;
            totalHighwayMiles += mTrip.distance * mTrip.highwayFraction;

            // Each older leg's path is put in front, so the merged path runs from the oldest leg
            // to the newest.
            if(mTrip.hasPath()) mergedTrip.path = mTrip.getPath() + mergedTrip.getPath();

            // The stop name is the text before the first comma of the end location name. It falls
            // back to the full name, then to the nickname, when the result is empty.
            String endStopLocation = mTrip.endLocationName == null ? null : mTrip.endLocationName.split(",")[0];
            if(endStopLocation == null || endStopLocation.isEmpty()) {
                endStopLocation = mTrip.endLocationName;
            }
            if(endStopLocation == null || endStopLocation.isEmpty()) {
                endStopLocation = mTrip.endLocationNickname;
            }
            mergedTrip.stopNames.add(endStopLocation);

            // Each older leg's arrays are placed before those already gathered, keeping the same
            // oldest-first order as the path.
            mergedTrip.safetyData2 = ArrayUtils.<ResponsesInternal.Trips.Trip.SafetyData2>addAll(mTrip.safetyData2, mergedTrip.safetyData2);
            mergedTrip.safetyData = ArrayUtils.<ResponsesInternal.Trips.Trip.SafetyData2>addAll(mTrip.safetyData, mergedTrip.safetyData);
            mergedTrip.speedingData = ArrayUtils.<ResponsesInternal.Trips.Trip.SpeedingData>addAll(mTrip.speedingData, mergedTrip.speedingData);

        }
        mergedTrip.averageMPG = mergedTrip.distance / totalFuel;
        mergedTrip.cityFraction = totalCityMiles / (totalCityMiles + totalHighwayMiles);
        if(Double.isNaN(mergedTrip.cityFraction)) { // no distance recorded
            mergedTrip.cityFraction = 0.0d;
        }
        mergedTrip.highwayFraction = 1.0d - mergedTrip.cityFraction;

        // The first name is the newest leg's end, which is the merged trip's destination rather
        // than a stop, so it is dropped; a three-leg trip keeps two stop names.
        mergedTrip.stopNames.remove(0);
        // defaults from first item
        mergedTrip.avgmpgFromEPA = firstTrip.avgmpgFromEPA;
        mergedTrip.fuelVolume = firstTrip.fuelVolume;

        return mergedTrip;
    }

}
