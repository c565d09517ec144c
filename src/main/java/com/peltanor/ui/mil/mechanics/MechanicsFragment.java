/*
 * Finds auto repair shops and car dealers near the device and shows them as lettered map markers
 * above a matching list. onCreateView injects the views, sets up the map and adapter, and calls
 * requestLocation. That call uses a recent last fix or waits for a new one, then
 * searchAroundLocation starts YelpTask. The task signs an OAuth request and fetches the JSON on a
 * worker thread, and showResults parses it with Gson, places the markers and fills the adapter.
 * The markers list, selectedMarker and location are shared by showResults, selectMarker and the
 * map and list click handlers, and every MapView lifecycle call is forwarded to the map.
 */
package com.peltanor.ui.mil.mechanics;

import android.app.ProgressDialog;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.peltanor.R;
import com.peltanor.data.Mechanics;
import com.peltanor.provider.PlayServicesProvider;
import com.peltanor.util.MainThreadRunnable;
import com.peltanor.util.MapUtils;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

public class MechanicsFragment extends Fragment implements AdapterView.OnItemClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMyLocationButtonClickListener {

    /**
     * Padding used when fitting the map camera to the bounds of the results.
     */
    private static int mapPadding;

    /**
     * Both fields are filled by ButterKnife.inject in onCreateView and set back to null by
     * ButterKnife.reset in onDestroyView.
     */
    @InjectView(R.id.mapview) MapView mapView;
    @InjectView(R.id.car_and_driver_item_list) ListView listView;

    ProgressDialog progressDialog;
    /**
     * Stays null until a fix arrives; a later null fix from the listener does not overwrite a good
     * one.
     */
    Location location;
    MechanicsAdapter adapter;

    /**
     * Index i is both marker label markerLabels[i] and adapter row i; selectMarker swaps markers
     * in place and never reorders them.
     */
    ArrayList<Marker> markers = new ArrayList<Marker>();
    /**
     * The one marker drawn with the yelp_map icon instead of yelp_cloud.
     */
    Marker selectedMarker;
    /**
     * Ten labels, one for each result that the query's limit=10 asks for.
     */
    public static final String[] markerLabels = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J"};

    Gson gson = new Gson();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapPadding = getResources().getDimensionPixelOffset(R.dimen.yelp_top_offset);
        View rootView = inflater.inflate(R.layout.car_and_driver_fragment, container, false);
        // Must run before any use of mapView or listView, because those fields are null until
        // injection.
        ButterKnife.inject(this, rootView);

        showProgress();

        if (mapView != null) {
            // MapView has to receive onCreate before getMap is used, which is why every lifecycle
            // callback below forwards to it.
            mapView.onCreate(savedInstanceState);
            GoogleMap mMap = mapView.getMap();
            mMap.setMyLocationEnabled(true);
            mMap.setOnMarkerClickListener(this);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.setOnMyLocationButtonClickListener(this);
        }
        // The adapter starts empty and is only filled when showResults calls setData.
        adapter = new MechanicsAdapter(getFragmentManager(), inflater);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // requestLocation calls showProgress again; the same dialog instance is reused, so no
        // second dialog is created.
        requestLocation();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (mapView != null) {
            // ButterKnife.reset then nulls mapView, so the later onDestroy skips a second
            // onDestroy on the map.
            mapView.onDestroy();
        }
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    public void showProgress() {
        // Created lazily once and reused on later calls; it is cancelable, so the user can dismiss
        // it while waiting.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(true);
        }

        // The message is set on every show because searchAroundLocation replaces it with the
        // search-progress text.
        progressDialog.setMessage(getString(R.string.connecting_vehicle));
        progressDialog.show();
    }

    public void requestLocation() {
        showProgress();

        location = PlayServicesProvider.getInstance().getLastLocation();
        // What counts as recent is decided by PlayServicesProvider; an old or missing fix goes to
        // the listener path.
        if (location == null || !PlayServicesProvider.getInstance().isRecent(location)) {
            // No usable last location: wait for a fresh one before searching
            PlayServicesProvider.getInstance().addLocationListener(new PlayServicesProvider.LocationCallbackListener() {
                @Override
                public void onLocation(Location location) {
                    // A null callback value keeps any earlier location, and with no location at
                    // all the callback returns and the dialog stays up.
                    if (location != null) {
                        MechanicsFragment.this.location = location;
                    }
                    if (MechanicsFragment.this.location == null) {
                        return;
                    }
                    searchAroundLocation();
                    progressDialog.dismiss();
                    PlayServicesProvider.getInstance().setLocationMode(3);

                    new MainThreadRunnable() {
                        @Override
                        public void run() {
                            PlayServicesProvider.getInstance().clearLocationListeners();
                        }
                    };
                }
            });
            // Returning here keeps the search from running with a missing or stale fix; the
            // callback starts it once a fix arrives.
            return;
        }

        searchAroundLocation();
    }

    private void searchAroundLocation() {
        // The dialog is still showing here; it is dismissed in the location callback or in
        // showResults.
        progressDialog.setMessage(getString(R.string.caranddriver_progress) );
        // String concatenation of the doubles, e.g. 37.5 becomes "37.5", which searchYelp puts
        // straight into the query.
        final String latitude = location.getLatitude() + "";
        final String longitude = location.getLongitude() + "";

        searchYelp(latitude, longitude);
        // Zoom level 1 gives a very wide view around the user while the task runs; showResults
        // later moves the camera to fit the results.
        mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 1));
    }

    public void searchYelp(String latitude, String longitude) {
        // The base endpoint comes from default preferences with a built-in fallback; with latitude
        // "37.5" and longitude "-122.1" the query ends in "&ll=37.5,-122.1".
        String yelpURL = com.peltanor.util.Utils.getDefaultPrefs().getString("com.peltanor.AutomaticClient.endpoint.mechanics", "http://api.yelp.com/v2") + "/search?limit=10&term=&category_filter=autorepair,car_dealers&ll=" + latitude + "," + longitude;
        URL url = null;
        try {
            url = new URL(yelpURL);
        } catch (MalformedURLException e) {
            e.printStackTrace(); //this shouldn't be possible
        }
        // The fragment is passed so that error dialogs can name it as their target fragment.
        new YelpTask(this).execute(url);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long identifier) {
       // Rows from markers.size() on are businesses without coordinates, appended after the mapped
       // ones, so they have no marker; e.g. with 7 markers, taps on rows 7 to 9 are ignored.
       if (position < markers.size()) {
           selectMarker(position);
       }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The marker's index in markers gives its row; returning true consumes the click, so
        // selectMarker's camera and info window handling replaces the map's default.
        selectMarker(markers.lastIndexOf(marker));
        return true;
    }

    /**
     * Marker icons are not changed in place: each affected marker is removed and a new one is
     * added at the same index. E.g. with C selected, choosing index 5 redraws index 2 with
     * yelp_cloud "C" and index 5 with yelp_map "F". Choosing the already selected index matches
     * neither branch, so only the camera, info window and list position update.
     */
    private void selectMarker(int position) {
        String lastMarkerPosition = "";
        if (selectedMarker != null) {
            lastMarkerPosition = selectedMarker.getId();
        }
        for(int i = 0; i < markers.size(); i++) {
            Marker m = markers.get(i);
            if ( (m.getId().equals(lastMarkerPosition)) && (i != position) ) {
                //we changed from one selected to another so fix icon of last then select
                MarkerOptions options = new MarkerOptions().position(m.getPosition())
                        .title(m.getTitle())
                        .icon(MapUtils.createLabeledIcon(R.drawable.yelp_cloud, markerLabels[i]));
                Marker new_m = mapView.getMap().addMarker(options);
                // The anchor (0.5, 0) centres the icon horizontally, with its top edge on the
                // coordinate.
                new_m.setAnchor(0.5f, 0.0f);
                m.remove();
                markers.set(i, new_m);
            }else if (!m.getId().equals(lastMarkerPosition) && i == position) {
                //we aren't previously selected so select this one
                MarkerOptions options = new MarkerOptions().position(m.getPosition())
                        .title(m.getTitle())
                        .icon(MapUtils.createLabeledIcon(R.drawable.yelp_map, markerLabels[i]));
                selectedMarker = mapView.getMap().addMarker(options);
                selectedMarker.setAnchor(0.5f, 0.0f);
                m.remove();
                markers.set(i, selectedMarker);
            }
        }
        // Centring on the selection, opening its title and scrolling the list to the same row keep
        // the map and list in step.
        mapView.getMap().animateCamera(CameraUpdateFactory.newLatLng(selectedMarker.getPosition()));
        selectedMarker.showInfoWindow();
        listView.setSelection(position);
    }

    @Override
    public boolean onMyLocationButtonClick() {
        if (location == null) {
            // Returning false leaves the map's default my-location behaviour in place while there
            // is no fix yet.
            return false;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : markers) {
            builder.include(marker.getPosition());
        }
        builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
        // The bounds cover every marker plus the user, inset by mapPadding pixels on each side.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), mapPadding);
        mapView.getMap().animateCamera(cu);

        return true;
    }

    byte[] readStream(InputStream inStream) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int i;
        // Each read returns up to 1024 bytes and -1 at end of stream; e.g. a 2500-byte body may
        // arrive as 1024, 1024 and 452 bytes, all appended in order.
        while ((i = inStream.read(buffer)) != -1) {
            bo.write(buffer, 0, i);
        }
        return bo.toByteArray();
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so only
     * showResults touches views. As an inner class, the task reads the outer fragment's fields
     * directly.
     */
    private class YelpTask extends AsyncTask<URL, Void, String> {

        /**
         * Kept so showResults can pick the error message after a failed fetch.
         */
        Exception error;

        public YelpTask(MechanicsFragment fragment) {
            super();
            this.fragment = fragment;
        }

        private MechanicsFragment fragment;

        @Override
        protected String doInBackground(URL... params) {
            return fetchYelpResponse(params);
        }

        protected String fetchYelpResponse(URL... params) {
            InputStream inputStream = null;
            String data = "";
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) params[0].openConnection();
                OAuthConsumer consumer = new DefaultOAuthConsumer("YOUR_YELP_CONSUMER_KEY", "YOUR_YELP_CONSUMER_SECRET");
                consumer.setTokenWithSecret("YOUR_YELP_TOKEN", "YOUR_YELP_TOKEN_SECRET");
                try {
                    // Signing adds OAuth authorization to the connection before it connects;
                    // signing exceptions are only printed, and the request goes ahead anyway.
                    consumer.sign(urlConnection);
                } catch (OAuthMessageSignerException e) {
                    e.printStackTrace();
                } catch (OAuthExpectationFailedException e) {
                    e.printStackTrace();
                } catch (OAuthCommunicationException e) {
                    e.printStackTrace();
                }

                try {
                    if (urlConnection != null) {
                        inputStream = urlConnection.getInputStream();
                    }
                    // Buffering the whole body first lets the bytes be decoded as UTF-8 in one
                    // step.
                    byte[] buffer = readStream(inputStream);

                    data = new String(buffer, "UTF-8");
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            } catch (IOException e) {
                // Any IOException, including an UnknownHostException from name lookup, leads to a
                // null result and is logged to Crashlytics.
                error = e;
                e.printStackTrace();
                Crashlytics.logException(e);
                return null;
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            showResults(result);
        }

        protected void showResults(String result) {
            // The task can finish after the fragment is detached, when its manager and resources
            // can no longer be used.
            if (!isAdded()) {
                //if we are dismissed don't handle these responses anymore
                return;
            }
            progressDialog.dismiss();
            if (result == null) {
                Bundle args = new Bundle();
                try {
                    // A host lookup failure gets its own message; every other failure uses the
                    // generic one.
                    if (error != null && error instanceof UnknownHostException) {
                        args.putInt("messageRes", R.string.unknown_host_source);
                    } else {
                        args.putInt("messageRes", R.string.error_finding_mechanics);
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                MechanicsErrorDialogFragment newFragment = new MechanicsErrorDialogFragment();
                newFragment.setArguments(args);
                newFragment.setTargetFragment(fragment, 0);
                newFragment.setCancelable(false); // make it modal
                newFragment.show(getFragmentManager(), "error");
                return;
            }

            Mechanics mechanics;
            try {
                // Malformed JSON throws JsonSyntaxException; a null mechanics is allowed by the
                // checks below.
                mechanics = gson.fromJson(result, Mechanics.class);
            } catch (JsonSyntaxException e) {
                Bundle args = new Bundle();
                args.putInt("messageRes", R.string.error_finding_mechanics);
                MechanicsErrorDialogFragment newFragment = new MechanicsErrorDialogFragment();
                newFragment.setArguments(args);
                newFragment.setTargetFragment(fragment, 0);
                newFragment.setCancelable(false);
                if (!getFragmentManager().isDestroyed() ) {
                    newFragment.show(getFragmentManager(), "error");
                }
                Crashlytics.logException(e);
                return;
            }

            // The initial bounds take every business with coordinates plus the user's position.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            if (mechanics != null && mechanics.businesses != null && mechanics.businesses.length > 0) {
                for (Mechanics.Business business : mechanics.businesses) {
                    if (business != null && business.getLatLng() != null) {
                        builder.include(business.getLatLng());
                    }
                }
            }

            // Include current user location
            if (location != null) {
                builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
            }

            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), mapPadding);
            // moveCamera jumps straight to the fitted bounds, replacing the wide zoom-1 view.
            mapView.getMap().moveCamera(cu);

            ArrayList<Mechanics.Business> mapped = new ArrayList<Mechanics.Business>();
            ArrayList<Mechanics.Business> unmapped = new ArrayList<Mechanics.Business>();
            if(mechanics != null && mechanics.businesses != null) {
                for(int i = 0; i < mechanics.businesses.length; i++) {
                    Mechanics.Business business = mechanics.businesses[i];
                    if (business != null && business.getLatLng() != null) {
                        //put in marker
                        Marker m = mapView.getMap().addMarker(
                                new MarkerOptions().position(business.getLatLng()).title(business.name).icon(MapUtils.createLabeledIcon(R.drawable.yelp_cloud, markerLabels[mapped.size()])));
                        markers.add(m);
                        mapped.add(business);
                    } else if (business != null) {
                        unmapped.add(business);
                    }
                }
            }
            if (mechanics != null) {
                // Businesses without a marker come last, so rows and markers share their labels.
                mapped.addAll(unmapped);
                adapter.setData(location, mapped.toArray(new Mechanics.Business[mapped.size()]));
            }
        }
    }
}
