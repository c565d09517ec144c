/*
 * Shows one trip full screen: a map of its route or of a chain of brief-stop trips, a timeline of
 * lettered places, safety warnings, stats and a business-tag toggle. onCreate rebuilds the trip
 * from JSON in the intent extras and creates a FullScreenTripPresenter, which fetches the tag of
 * each underlying trip. Once the layout first settles, onCreate either loads the map or shows the
 * route-not-found view. The same letters title the map markers and key nodeLabels, which the
 * presenter reads to build info windows. Tag toggles only change presenter state and the button;
 * onStop is where a change is sent to the server.
 */
package com.peltanor.ui.insights;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.support.v4.view.GestureDetectorCompat;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.net.ResponsesInternal.Trips.Trip;
import com.peltanor.net.ResponsesInternal.Trips.Trip.SafetyData2;
import com.peltanor.net.responses.Tags.TripTag;
import com.peltanor.ui.activity.AutomaticActivity;
import com.peltanor.ui.insights.InsightsAdapter.BriefStopTrip;
import com.peltanor.util.ALog;
import com.peltanor.util.MapUtils;
import com.peltanor.util.MapUtils.Decoded;
import com.peltanor.util.Utils;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FullScreenTripActivity extends AutomaticActivity {

/**
 * Reveals the route and tagging panels on an upward scroll that starts over the warnings and stats
 * area. Map clicks in drawRoute and drawStops hide the panels again.
 */
class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

   @Override
   public boolean onDown(final MotionEvent e) {
      return true;
   }


   @Override
   public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {

      boolean result = false;
      // Acts only while the route panel is hidden, so a scroll with the panels already open does
      // nothing and returns false.
      if (e1 != null && tripRouteContainer.getVisibility() == View.GONE) {
         // The gesture must start vertically within the band running from the top of driveWarnings
         // to the bottom of tripStats.
         if (e1.getY() >= driveWarnings.getTop() && e1.getY() <= tripStats.getBottom()) {
            // distanceY is the previous Y minus the current Y, so a positive value means the
            // finger moved up.
            if (distanceY > 0) {
               tripRouteContainer.setVisibility(View.VISIBLE);
               tripTaggingContainer.setVisibility(View.VISIBLE);
               result = true;
            }
         }
      }
      return result;
   }
}

   /**
    * Holds the trip being shown and its business-tag state. It also serves as the map's info
    * window adapter and info window click listener.
    */
   class FullScreenTripPresenter implements InfoWindowAdapter, OnInfoWindowClickListener {

      /**
       * The trip passed in from onCreate. For a brief-stop trip this is a BriefStopTrip, whose
       * stopTrips are fetched and tagged one by one.
       */
      ResponsesInternal.Trips.Trip trip;

      /**
       * Holds one slot per underlying trip, filled by successful tag fetches. A slot stays null if
       * its fetch fails.
       */
      String[] tripTags;

      /**
       * Count of tag fetches still outstanding. It starts at tripCount and reaches zero once every
       * fetch has either succeeded or failed.
       */
      int pendingRequests;

      /* 1 = tagged as business, 0 = no tag */
      int tagState;

      /**
       * Tag state as last read from or sent to the server. commitTagChange sends requests only when
       * tagState differs from it.
       */
      int lastTagState;

      /**
       * 1 for a plain trip, or the number of stop trips for a BriefStopTrip. It sizes both
       * tripTags and pendingRequests.
       */
      int tripCount;


      /**
       * Starts one tag fetch per underlying trip. With an empty stopTrips list, tripCount is 0 and
       * nothing is fetched, so computeTripTag never runs and tagState keeps its default of 0.
       */
      FullScreenTripPresenter(final ResponsesInternal.Trips.Trip trip) {
         this.trip = trip;

         this.tripCount = 1;
         if (this.trip instanceof BriefStopTrip) {
            this.tripCount = ((BriefStopTrip) this.trip).stopTrips.size();
         }

         this.tripTags = new String[this.tripCount];
         // Set before any fetch starts, so each callback's decrement counts down from the full
         // total.
         this.pendingRequests = this.tripCount;

         if (this.trip instanceof BriefStopTrip) {
            for (int index = 0; index < this.tripCount; index++) {
               fetchTripTag(index);
            }
         }
         else {
            fetchTripTag(0);
         }
      }


      /**
       * Flips the state between 1 and 0 locally; nothing is sent until commitTagChange.
       */
      public void toggleTagState() {
         if (this.tagState == 1) {
            this.tagState = 0;
         }
         else {
            this.tagState = 1;
         }
      }


      /**
       * Sends requests only when the state has moved away from lastTagState, so toggling twice
       * before onStop leaves both equal and sends nothing. lastTagState is updated at once,
       * without waiting for the responses, whose failures are only logged.
       */
      public void commitTagChange() {
         if (this.tagState != this.lastTagState) {
            switch (this.tagState) {
               case 0:
                  removeTagFromTrips();
                  break;
               case 1:
                  applyTagToTrips();
                  break;
            }
            this.lastTagState = this.tagState;
         }

      }


      /**
       * Asks the server for the business tag of the trip at index. Index 0 uses this.trip.id and
       * later indexes use stopTrips.get(index).id. Both callbacks call onTagFetched, so the
       * pending count drops whatever the outcome.
       */
      private void fetchTripTag(final int index) {

         String tripId = "";
         if (index == 0) {
            tripId = this.trip.id;
         }
         else if (this.trip instanceof BriefStopTrip) {
            tripId = ((BriefStopTrip) this.trip).stopTrips.get(index).id;
         }
         else {
            ALog.logFatal("FullScreenTripPresenter::getTripTag reach an impossible case");
         }

         final String theTripId = tripId;
         AutomaticClientInternal.client().getTripTag(
                  tripId, "business",
                  new Callback<TripTag>() {

                     @Override
                     public void failure(final RetrofitError error) {
                        // errorCode stays 0 when the error carries no HTTP response at all, so
                        // that case still shows the error toast.
                        int errorCode = 0;
                        if (error != null && error.getResponse() != null) {
                           errorCode = error.getResponse().getStatus();
                        }
                        onTagFetched();

                        ALog.logInfo(String.format("FullScreenTripPresenter::getTripTag failure. tripId %s, error code %d",
                                 theTripId, errorCode));

                        // A 404 is not shown to the user, while any other code, 0 included, is. In
                        // both cases the slot in tripTags stays null, so computeTripTag treats
                        // that trip as untagged.
                        if (errorCode != 404) {
                           showTagError();
                        }

                     }


                     @Override
                     public void success(final TripTag tag, final Response response) {
                        // Stores the returned tag text, which computeTripTag compares to
                        // "business" ignoring case.
                        tripTags[index] = tag.tag;

                        onTagFetched();

                        ALog.logInfo(String.format("FullScreenTripPresenter::getTripTag success. tripId %s",
                                 theTripId));
                     }

                  });
      }


      /**
       * synchronized so that concurrent callbacks cannot lose a decrement. computeTripTag runs on
       * the call that brings the count to zero.
       */
      private synchronized void onTagFetched() {
         this.pendingRequests--;
         if (this.pendingRequests == 0) {
            computeTripTag();
         }
      }


      /**
       * The trip counts as business only if every slot equals "business" ignoring case; one null
       * or different slot gives state 0. For example, {business, null} gives 0 and {Business,
       * BUSINESS} gives 1. Both outcomes also set lastTagState, so the fetched state is not sent
       * back on commit, and both redraw the button.
       */
      private void computeTripTag() {
         for (final String tag : this.tripTags) {
            if (!"business".equalsIgnoreCase(tag)) {
               /* One of the requests were not tagged */
               this.tagState = 0;
               this.lastTagState = this.tagState;
               updateTagButton();

               ALog.logInfo("FullScreenTripPresenter::computeTripTag. No tag.");
               return;
            }
         }

         this.tagState = 1;
         this.lastTagState = this.tagState;
         updateTagButton();

         ALog.logInfo("FullScreenTripPresenter::computeTripTag. Tag Business.");
      }


      /**
       * Tags every stop trip of a BriefStopTrip, or the single trip otherwise. Each request is
       * independent and its result is only logged.
       */
      private void applyTagToTrips() {
         if (this.trip instanceof BriefStopTrip) {
            for (final Trip trip : ((BriefStopTrip) this.trip).stopTrips) {
               tagTrip(trip);
            }
         }
         else {
            tagTrip(this.trip);
         }
      }


      private void tagTrip(final Trip trip) {

         AutomaticClientInternal.client().tagTrip(trip.id,
                  "business", new Callback<TripTag>() {

                     @Override
                     public void failure(final RetrofitError error) {
                        int errorCode = 0;
                        if (error != null && error.getResponse() != null) {
                           errorCode = error.getResponse().getStatus();
                        }
                        ALog.logInfo(String.format("FullScreenTripPresenter::tagTrip failure. tripId %s, error code %d",
                                 trip.id, errorCode));
                     }


                     @Override
                     public void success(final TripTag tag, final Response response) {
                        ALog.logInfo(String.format("FullScreenTripPresenter::tagTrip success. tripId %s",
                                 trip.id));
                     }

                  });
      }


      /**
       * Mirrors applyTagToTrips, sending one remove request per underlying trip.
       */
      private void removeTagFromTrips() {
         if (this.trip instanceof BriefStopTrip) {
            for (final Trip trip : ((BriefStopTrip) this.trip).stopTrips) {
               removeTag(trip);
            }
         }
         else {
            removeTag(this.trip);
         }
      }


      private void removeTag(final Trip trip) {
         AutomaticClientInternal.client().removeTripTag(trip.id,
                  "business", new Callback<String>() {

                     @Override
                     public void failure(final RetrofitError error) {
                        int errorCode = 0;
                        if (error != null && error.getResponse() != null) {
                           errorCode = error.getResponse().getStatus();
                        }

                        ALog.logInfo(String.format("FullScreenTripPresenter::removeTripTag failure. tripId %s, error code %d",
                                 trip.id, errorCode));
                     }


                     @Override
                     public void success(final String response, final Response response2) {
                        ALog.logInfo(String.format("FullScreenTripPresenter::removeTripTag success. tripId %s",
                                 trip.id));
                     }

                  });
      }


      /**
       * Returning null keeps the map's default window frame, and the map then asks getInfoContents
       * for the content.
       */
      @Override
      public View getInfoWindow(final Marker marker) {
         return null;
      }


      /**
       * Returns null for markers whose getTitle() is not a key of nodeLabels, such as safety markers. The
       * view is inflated against mapView but not attached to it.
       */
      @Override
      public View getInfoContents(final Marker marker) {
         TextView window = null;
         if (marker.getTitle() != null && FullScreenTripActivity.this.nodeLabels.keySet().contains(marker.getTitle())) {
            window = (TextView) getLayoutInflater().inflate(R.layout.map_info_window, mapView, false);
            window.setText(nodeLabels.get(marker.getTitle()));
         }
         return window;
      }


      @Override
      public void onInfoWindowClick(final Marker marker) {
         // The text is the node label, a blank line, then a maps query built from marker.getPosition().
         String msg = nodeLabels.get(marker.getTitle()) + "\n\n";
         msg += "https://maps.google.com/maps?q=" + marker.getPosition().latitude + "," + marker.getPosition().longitude;

         // Shares the text through a chooser, so the user picks which app receives it.
         final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
         startActivity(Intent.createChooser(intent, "Share Location"));
      }

   }

/**
 * Binds one timeline row: its time, letter label, address, and the connector views above and below
 * it.
 */
static class TripNodeViewHolder {

   TextView timeText;

   View topConnector;

   View bottomConnector;

   TextView labelText;

   TextView addressText;


   public TripNodeViewHolder(final View root) {
      ButterKnife.inject(this, root);
   }


   /**
    * time goes through Utils.toMillis and is shown with TIME_FORMAT in upper case, so " 3:07 pm"
    * becomes " 3:07 PM". connector selects which connector views show; any value other than the
    * three NODE_ constants leaves their visibility as it was.
    */
   public void bind(final long time, final String label, final String address, final int connector) {
      Time timeStamp = new Time();
      timeStamp.set(Utils.toMillis(time));
      this.timeText.setText(timeStamp.format(TIME_FORMAT).toUpperCase());

      this.labelText.setText(label);
      this.addressText.setText(address);

      switch (connector) {
         case NODE_TOP_HIDDEN:
            this.topConnector.setVisibility(View.GONE);
            this.bottomConnector.setVisibility(View.VISIBLE);
            break;
         case NODE_TOP_BOTTOM_VISIBLE:
            this.topConnector.setVisibility(View.VISIBLE);
            this.bottomConnector.setVisibility(View.VISIBLE);
            break;

         case NODE_BOTTOM_HIDDEN:
            this.topConnector.setVisibility(View.VISIBLE);
            this.bottomConnector.setVisibility(View.GONE);
            break;
      }

   }
}

/**
 * These letters title the map markers and label the timeline rows. The same letter is a key in
 * nodeLabels, so the marker and the row for one place share it. Any index past the last entry
 * throws.
 */
private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
         "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

/**
 * Connector modes for TripNodeViewHolder.bind. The top row of the timeline hides its top line, the
 * bottom row hides its bottom line, and middle rows show both.
 */
private static final int NODE_TOP_HIDDEN = 1;

private static final int NODE_TOP_BOTTOM_VISIBLE = 2;

private static final int NODE_BOTTOM_HIDDEN = 3;

/**
 * Drawable levels set on the warning icons' backgrounds, so the background drawable can change its
 * look when a warning is present.
 */
private static final int LEVEL_NO_WARN = 0;

private static final int LEVEL_WARN = 1;

/**
 * Android Time strftime-style pattern giving a space-padded 12-hour hour, the minutes and an am/pm
 * marker.
 */
private static final String TIME_FORMAT = "%l:%M %p";

/**
 * These view fields are assigned by the generated ViewInjector during ButterKnife.inject, which is
 * why they are not private.
 */
LinearLayout fullScreenTripView;

View tripRouteNotFound;

TextView routeNotFoundUrl;

MapView mapView;

/**
 * Holds the timeline. A map click hides it and an upward scroll in MyGestureListener shows it
 * again.
 */
View tripRouteContainer;

LinearLayout tripRoute;

LinearLayout driveWarnings;

LinearLayout tripStats;

TextView warnBrakesIcon;

TextView warnBrakesText;

TextView warnSpeedIcon;

TextView warnSpeedText;

TextView warnAccelIcon;

TextView warnAccelText;

TextView durationMinutes;

TextView distanceText;

TextView mpgText;

TextView fuelCostText;

TextView tripDateText;

View tripTaggingContainer;

TextView tripTagBusiness;

/**
 * Fed from onTouchEvent, which only receives touches that no child view consumed.
 */
private GestureDetectorCompat gestureDetector;

/**
 * Maps a letter to a location name. populateTripNodes fills it, and the presenter's info window
 * code looks it up by marker.getTitle().
 */
private HashMap<String, String> nodeLabels;

/**
 * Used by the tag button, the map callbacks and onStop; updateTagButton reads its tagState.
 */
private FullScreenTripPresenter presenter;

private int routeColor;

private int altRouteColor;

/**
 * Padding passed to newLatLngBounds, read as a pixel offset from a dimension resource.
 */
private int mapPaddingPx;

private BitmapDescriptor hardAccelIcon;

private BitmapDescriptor hardBrakeIcon;

/**
 * Start and end icons for a plain trip, labeled A and B. drawStops builds its own icon for each
 * letter instead.
 */
private BitmapDescriptor startMarkerIcon;

private BitmapDescriptor endMarkerIcon;


/**
 * Order matters here: views must be injected before mapView.onCreate, and the presenter must exist
 * before updateTagButton, bindStats and populateTripNodes read it.
 */
@Override
protected void onCreate(final Bundle savedInstanceState) {
   super.onCreate(savedInstanceState);
   setContentView(R.layout.activity_full_screen_trip);
   ButterKnife.inject(this);
   // MapView needs each activity lifecycle call forwarded to it; this and the other lifecycle
   // overrides do that.
   this.mapView.onCreate(savedInstanceState);

   Trip trip = null;
   Bundle bundle = getIntent().getExtras();
   if (bundle != null) {
      // is_brief_stop_trip chooses which class the trip_data JSON is parsed into. With no extras
      // at all, the trip stays null.
      boolean brief = bundle.getBoolean("is_brief_stop_trip");
      String json = bundle.getString("trip_data");
      trip = brief ? Utils.getGson().fromJson(json, BriefStopTrip.class) : Utils.getGson()
               .fromJson(json, Trip.class);
   }

   this.presenter = new FullScreenTripPresenter(trip);

   Resources res = getResources();
   this.mapPaddingPx = res.getDimensionPixelOffset(R.dimen.map_padding);

   final int resId = R.drawable.ic_map_marker;
   this.startMarkerIcon = MapUtils.createLabeledIcon(resId, LETTERS[0]);
   this.endMarkerIcon = MapUtils.createLabeledIcon(resId, LETTERS[1]);
   this.hardBrakeIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_hard_brake);
   this.hardAccelIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_hard_accel);

   this.routeColor = res.getColor(R.color.trip_route_pathway);
   this.altRouteColor = res.getColor(R.color.trip_path_alt);

   this.gestureDetector = new GestureDetectorCompat(this, new MyGestureListener());

   // Map work waits for the first global layout, because moving the camera to bounds with padding
   // needs the map view to have a size. The listener removes itself first, so it runs only once.
   fullScreenTripView.getViewTreeObserver().addOnGlobalLayoutListener(
            new OnGlobalLayoutListener() {

               @Override
               public void onGlobalLayout() {
                  fullScreenTripView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                  // A trip without a path gets the route-not-found view with a help link instead
                  // of a map, and the map view is taken out of the layout.
                  if(presenter.trip.hasPath()){
                     loadMapAsync();
                  }
                  else{
                     tripRouteNotFound.setVisibility(View.VISIBLE);

                     routeNotFoundUrl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                           Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://community.vendor.example/forum/topics/what-does-route-not-available-mean"));
                           startActivity(i);
                        }
                     });

                     mapView.setVisibility(View.GONE);
                  }

               }

            });


   // Draws the button with the default tag state 0 until the presenter's fetches finish and
   // computeTripTag redraws it.
   updateTagButton();
   bindStats(this.presenter.trip);
   populateTripNodes(this.presenter.trip);
}


@Override
protected void onResume() {
   super.onResume();
   this.mapView.onResume();
}


@Override
protected void onPause() {
   super.onPause();
   this.mapView.onPause();
}


@Override
protected void onStop() {
   super.onStop();
   // Tag toggles reach the server here, when the activity stops, rather than on each tap.
   this.presenter.commitTagChange();
}


@Override
protected void onDestroy() {
   super.onDestroy();
   this.mapView.onDestroy();

}


@Override
protected void onSaveInstanceState(final Bundle outState) {
   super.onSaveInstanceState(outState);
   this.mapView.onSaveInstanceState(outState);
}


@Override
public void onSaveInstanceState(final Bundle outState, final PersistableBundle outPersistentState) {
   super.onSaveInstanceState(outState, outPersistentState);
   this.mapView.onSaveInstanceState(outState);
}


@Override
public void onLowMemory() {
   super.onLowMemory();
   this.mapView.onLowMemory();
}


/**
 * Drawing waits for the GoogleMap. A BriefStopTrip draws each of its stop trips; any other trip
 * draws a single route.
 */
private void loadMapAsync() {
   mapView.getMapAsync(new OnMapReadyCallback() {

      @Override
      public void onMapReady(final GoogleMap googleMap) {
         if (FullScreenTripActivity.this.presenter.trip instanceof BriefStopTrip) {
            drawStops(googleMap, (BriefStopTrip) FullScreenTripActivity.this.presenter.trip);
         }
         else {
            drawRoute(googleMap, FullScreenTripActivity.this.presenter.trip);
         }
      }
   });
}


/**
 * Decodes the trip's path on a background thread, then draws it on the main thread. A null decode
 * draws nothing. decoded.points must not be empty, since its first and last points place markers A
 * and B.
 */
private void drawRoute(final GoogleMap map, final Trip trip) {

   AsyncTask<Void, Void, Decoded> mapTask = new AsyncTask<Void, Void, Decoded>() {

      @Override
      protected Decoded doInBackground(final Void... params) {
         Decoded decoded = MapUtils.decodeTrip(trip);
         return decoded;
      }


      @Override
      protected void onPostExecute(final MapUtils.Decoded decoded) {
         if (decoded != null) {
            // Clears earlier shapes and markers so that a repeated draw does not stack them.
            map.clear();

            map.addPolyline(new PolylineOptions().addAll(decoded.points).color(routeColor).zIndex(0));

            for (List<LatLng> segment : decoded.segments) {
               // Segments are drawn above the main route, at z-index 1 and in the alternate color.
               map.addPolyline(new PolylineOptions().addAll(segment).color(altRouteColor).zIndex(1));
            }


            map.addMarker(new MarkerOptions().position(decoded.points.get(0)).title(LETTERS[0])
                     .icon(startMarkerIcon));

            map.addMarker(
                     new MarkerOptions().position(decoded.points.get(decoded.points.size() - 1))
                              .title(LETTERS[1]).icon(endMarkerIcon));

            drawSafetyMarkers(decoded.trip, map);


            // The presenter turns marker titles into label views and shares the location of a
            // tapped window.
            map.setInfoWindowAdapter((InfoWindowAdapter) FullScreenTripActivity.this.presenter);
            map.setOnInfoWindowClickListener((OnInfoWindowClickListener) FullScreenTripActivity.this.presenter);

            // The camera move is posted to the main looper rather than run inline, so it runs
            // after the current main-thread work.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

               @Override
               public void run() {
                  map.moveCamera(CameraUpdateFactory.newLatLngBounds(decoded.bounds, mapPaddingPx));
               }

            });

            // A map tap hides the timeline and tagging panels; MyGestureListener shows them again.
            map.setOnMapClickListener(new OnMapClickListener() {

               @Override
               public void onMapClick(final LatLng point) {
                  FullScreenTripActivity.this.tripRouteContainer.setVisibility(View.GONE);
                  FullScreenTripActivity.this.tripTaggingContainer.setVisibility(View.GONE);
               }

            });

            map.setOnMarkerClickListener(new OnMarkerClickListener() {

               @Override
               public boolean onMarkerClick(final Marker marker) {
                  // Returning true consumes the click, so the map skips its default camera move
                  // and the info window is shown here instead.
                  if (!marker.isInfoWindowShown()) {
                     marker.showInfoWindow();
                  }
                  return true;
               }
            });
         }
      }

   };

   mapTask.execute();
}


/**
 * Decodes every stop trip in the background and drops any whose decode returns null. It then draws
 * them all with lettered stop markers and fits the camera to their joint bounds.
 */
private void drawStops(final GoogleMap map, final BriefStopTrip stopTrip) {
   AsyncTask<Void, Void, List<Decoded>> mapTask = new AsyncTask<Void, Void, List<Decoded>>() {

      @Override
      protected List<Decoded> doInBackground(Void... params) {
         List<Decoded> stops = new ArrayList<Decoded>();
         for (Trip trip : stopTrip.stopTrips) {
            Decoded decoded = MapUtils.decodeTrip(trip);
            if (decoded != null) {
               stops.add(decoded);
            }
         }

         return stops;
      }


      protected void onPostExecute(final List<Decoded> stops) {
         map.clear();
         int letter = 0;
         final LatLngBounds.Builder bounds = new LatLngBounds.Builder();

         // Walks the list from last to first so the letters grow from A. When every stop trip
         // decodes, with three of them, index 2 gets A at its start, index 1 gets B, and index 0
         // gets C at its start and D at its end. These match the letters that populateTripNodes
         // uses.
         for (int i = stops.size() - 1; i >= 0; i--) {
            final Decoded decoded = stops.get(i);

            map.addPolyline(new PolylineOptions().addAll(decoded.points).color(routeColor).zIndex(0));
            for (final List<LatLng> segment : decoded.segments) {
               map.addPolyline(new PolylineOptions().addAll(segment).color(altRouteColor).zIndex(1));
            }
            if (i == stopTrip.stopTrips.size() - 1) {
               map.addMarker(new MarkerOptions().position(decoded.points.get(0)).title(LETTERS[letter])
                        .icon(MapUtils.createLabeledIcon(R.drawable.ic_map_marker_stop, LETTERS[letter])));
            }
            else if (i == 0) {
               map.addMarker(new MarkerOptions().position(decoded.points.get(0)).title(LETTERS[letter])
                        .icon(MapUtils.createLabeledIcon(R.drawable.ic_map_marker_stop, LETTERS[letter])));
               letter++;
               map.addMarker(new MarkerOptions().position(decoded.points.get(decoded.points.size() - 1))
                        .title(LETTERS[letter]).icon(MapUtils.createLabeledIcon(R.drawable.ic_map_marker_stop, LETTERS[letter])));
            }
            else {
               map.addMarker(new MarkerOptions().position(decoded.points.get(0)).title(LETTERS[letter])
                        .icon(MapUtils.createLabeledIcon(R.drawable.ic_map_marker_stop, LETTERS[letter])));
            }
            letter++;

            drawSafetyMarkers(decoded.trip, map);
            // Each stop's bounds corners widen the overall bounds that the camera fits.
            bounds.include(decoded.bounds.northeast).include(decoded.bounds.southwest);
         }

         map.setInfoWindowAdapter((InfoWindowAdapter) FullScreenTripActivity.this.presenter);
         map.setOnInfoWindowClickListener((OnInfoWindowClickListener) FullScreenTripActivity.this.presenter);

         new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
               // LatLngBounds.Builder.build throws when nothing was included, as with an empty
               // stops list. That exception is logged to Crashlytics here instead of escaping the
               // Runnable.
               try {
                  map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), FullScreenTripActivity.this.mapPaddingPx));
               }
               catch (Exception e) {
                  Crashlytics.logException(e);
               }
            }

         });

         map.setOnMapClickListener(new OnMapClickListener() {

            @Override
            public void onMapClick(final LatLng point) {
               FullScreenTripActivity.this.tripRouteContainer.setVisibility(View.GONE);
               FullScreenTripActivity.this.tripTaggingContainer.setVisibility(View.GONE);
            }
         });

         map.setOnMarkerClickListener(new OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(final Marker marker) {
               if (!marker.isInfoWindowShown()) {
                  marker.showInfoWindow();
               }
               return true;
            }
         });
      }

   };

   mapTask.execute();
}


/**
 * Adds a centered icon at each safety event whose type contains hard_accel or hard_brake, checking
 * hard_accel first, and skips events of any other type. These markers have no title, so
 * getInfoContents gives them no label.
 */
private void drawSafetyMarkers(final Trip trip, final GoogleMap map) {
   for (SafetyData2 safetyData : trip.getSafetyData()) {
      BitmapDescriptor icon = null;
      if (safetyData.type.contains("hard_accel")) {
         icon = hardAccelIcon;
      }
      else if (safetyData.type.contains("hard_brake")) {
         icon = hardBrakeIcon;
      }

      if (icon != null) {
         map.addMarker(new MarkerOptions().position(new LatLng(safetyData.lat, safetyData.lon))
                  .anchor(0.5f, 0.5f).icon(icon));
      }

   }

}


private void bindStats(final Trip trip) {
   // Each warning row shows the count on the icon with a warn string, or an empty icon with a
   // no-warn string when the count is zero.
   if (trip.hardBrakes() > 0) {
      this.warnBrakesIcon.setText(String.valueOf(trip.hardBrakes()));
      this.warnBrakesIcon.getBackground().setLevel(LEVEL_WARN);
      this.warnBrakesText.setText(R.string.stats_warn_braking);
   }
   else {
      this.warnBrakesIcon.setText(null);
      this.warnBrakesIcon.getBackground().setLevel(LEVEL_NO_WARN);
      this.warnBrakesText.setText(R.string.stats_nowarn_braking);
   }

   // durationOver70 is bucketed. 0 shows no warning. Up to 90 shows "<1" below 60 and "1" from 60
   // to 90. Above 90 shows the value divided by 60 and rounded, so 150 gives round(2.5) = 3.
   if (trip.durationOver70 == 0) {
      this.warnSpeedText.setText(R.string.stats_nowarn_speeding);
      this.warnSpeedIcon.setText(null);
      this.warnSpeedIcon.getBackground().setLevel(LEVEL_NO_WARN);
   }
   else if (trip.durationOver70 <= 90) {
      this.warnSpeedText.setText(R.string.stats_warn_speeding);
      this.warnSpeedIcon.setText(trip.durationOver70 < 60 ? "<1" : "1");
      this.warnSpeedIcon.getBackground().setLevel(LEVEL_WARN);
   }
   else {
      this.warnSpeedText.setText(R.string.stats_warn_speeding);
      this.warnSpeedIcon.setText(String.valueOf(Math.round(trip.durationOver70 / 60f)));
      this.warnSpeedIcon.getBackground().setLevel(LEVEL_WARN);
   }

   if (trip.hardAccels() > 0) {
      this.warnAccelIcon.setText(String.valueOf(trip.hardAccels()));
      this.warnAccelIcon.getBackground().setLevel(LEVEL_WARN);
      this.warnAccelText.setText(R.string.stats_warn_accel);
   }
   else {
      this.warnAccelIcon.setText(null);
      this.warnAccelIcon.getBackground().setLevel(LEVEL_NO_WARN);
      this.warnAccelText.setText(R.string.stats_nowarn_accel);
   }

   // The difference between the two times in milliseconds, truncated to whole seconds.
   long duration = (Utils.toMillis(trip.endEpochTime) - Utils
            .toMillis(trip.startEpochTime)) / 1000;

   // Rounds up to whole minutes: 120 s gives 2, and 125 s gives 2 + 1 = 3.
   this.durationMinutes.setText("" + (duration / 60 + (duration % 60 == 0 ? 0 : 1)));
   // Divides by 1609.34, the number of meters in a mile, and shows one decimal, so 16093.4 gives
   // "10.0".
   this.distanceText.setText(String.format("%.1f", trip.distance / 1609.34D));
   this.mpgText.setText(String.format("%.1f", trip.averageMPG));
   this.fuelCostText.setText(String.format("%.2f", trip.fuelCost));
}


/**
 * Builds the timeline rows in tripRoute, from the latest place at the top down to the start at the
 * bottom. It also records each row's letter and place name in nodeLabels for the map info windows.
 * nodeLabels is reset here, but rows are only ever appended to tripRoute.
 */
private void populateTripNodes(final Trip trip) {
   Time timeStamp = new Time();
   timeStamp.set(Utils.toMillis(trip.endEpochTime));
   this.tripDateText.setText(timeStamp.format("%a, %b %e"));

   if (nodeLabels == null) {
      nodeLabels = new HashMap<String, String>();
   }
   else {
      nodeLabels.clear();
   }

   View endNode = null;
   View startNode = null;
   if (trip instanceof BriefStopTrip) {
      final BriefStopTrip stopTrip = (BriefStopTrip) trip;

      startNode = getLayoutInflater().inflate(R.layout.trip_node, tripRoute, false);
      TripNodeViewHolder startNodeHolder = new TripNodeViewHolder(startNode);
      startNodeHolder.bind(trip.startEpochTime, LETTERS[0], trip.getStartLocationName(),
               NODE_BOTTOM_HIDDEN);
      nodeLabels.put(LETTERS[0], trip.getStartLocationName());

      // Letters count down from the number of stop trips, so stopTrips.get(0), the top row, gets
      // the highest letter and the top-hidden connector. With 3 stop trips the rows read D, C, B,
      // then the start row A. More than 25 stop trips would index past LETTERS.
      int letter = stopTrip.stopTrips.size();
      for (Trip stop : stopTrip.stopTrips) {
         View stopNode = getLayoutInflater().inflate(R.layout.trip_node, tripRoute, false);
         TripNodeViewHolder stopHolder = new TripNodeViewHolder(stopNode);

         int nodeType = NODE_TOP_BOTTOM_VISIBLE;
         if (letter == stopTrip.stopTrips.size()) {
            nodeType = NODE_TOP_HIDDEN;
         }

         stopHolder.bind(stop.endEpochTime, LETTERS[letter], stop.getEndLocationName(), nodeType);
         nodeLabels.put(LETTERS[letter], stop.getEndLocationName());

         this.tripRoute.addView(stopNode);
         letter--;
      }

      // The start row is added last so that it sits at the bottom.
      tripRoute.addView(startNode);
   }
   else {
      startNode = getLayoutInflater().inflate(R.layout.trip_node, tripRoute, false);
      endNode = getLayoutInflater().inflate(R.layout.trip_node, tripRoute, false);

      TripNodeViewHolder start = new TripNodeViewHolder(startNode);
      TripNodeViewHolder end = new TripNodeViewHolder(endNode);
      start.bind(trip.startEpochTime, LETTERS[0], trip.getStartLocationName(),
               NODE_BOTTOM_HIDDEN);
      nodeLabels.put(LETTERS[0], trip.getStartLocationName());

      end.bind(trip.endEpochTime, LETTERS[1], trip.getEndLocationName(), NODE_TOP_HIDDEN);
      nodeLabels.put(LETTERS[1], trip.getEndLocationName());

      // The end row is added first, so the list reads B above A.
      tripRoute.addView(endNode);
      tripRoute.addView(startNode);
   }
}


@Override
public boolean onTouchEvent(final MotionEvent event) {
   // The detector sees every touch the activity receives, and the superclass result is still
   // returned unchanged.
   this.gestureDetector.onTouchEvent(event);
   return super.onTouchEvent(event);
}


public void showTaggingInfo() {
   Toast.makeText(this, R.string.trip_tagging_info, Toast.LENGTH_LONG).show();
}


/**
 * Called by the tag button's click listener from the view injector. It changes only local state
 * and redraws the button.
 */
public void toggleBusinessTag() {
   this.presenter.toggleTagState();
   updateTagButton();
}


/**
 * Only states 1 and 0 change the button. State 1 gives a filled white circle with white text;
 * state 0 gives an outline with the trip_tag_text color.
 */
private void updateTagButton() {
   int textColor = getResources().getColor(R.color.trip_tag_text);
   switch (this.presenter.tagState) {
      case 1:
         tripTagBusiness.setBackgroundResource(R.drawable.bg_outline_white_circle_filled_white);
         tripTagBusiness.setTextColor(Color.WHITE);
         break;

      case 0:
         tripTagBusiness.setBackgroundResource(R.drawable.bg_outline_white_circle);
         tripTagBusiness.setTextColor(textColor);
         break;
   }
}


/**
 * Shown for each tag fetch that fails with any code other than 404, so a brief-stop trip can show
 * several of these toasts.
 */
private void showTagError() {
   Toast.makeText(this, R.string.trip_tagging_error, Toast.LENGTH_SHORT).show();
}

}
