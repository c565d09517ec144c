/*
 * Shows a parked car's spot on a Google Map. onCreate reads coordinates, address and car name from
 * the extras that InsightsFragment puts, binds the views, and defers setupMap to the first layout
 * so the map's width is known for camera padding. setupMap places a marker whose info window shows
 * the address and shares it on click, frames the camera, and wires the switch between normal and
 * hybrid map types. startNavigation opens a maps URL with the spot as destination.
 */
package com.peltanor.ui.insights;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class ParkingMapActivity extends FragmentActivity implements GoogleMap.InfoWindowAdapter {
	public static final BitmapDescriptor parkingIcon = BitmapDescriptorFactory.fromResource(
			R.drawable.launch_trip_start);

	SwitchCompat mapSwitch;
	TextView carNameView;
	LinearLayout parkingMapContainer;

	private MapFragment mapFragment;
	private LatLng parkingLocation;
	private String parkingAddress;
	private String carName;
	/**
	 * True shows the normal map, false the hybrid one; kept only for this instance.
	 */
	private boolean normalMapType = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// With no extras parkingLocation stays null, so setupMap and startNavigation do nothing; a
		// missing coordinate key reads as 0.0.
		if (extras != null) {
			double lat = extras.getDouble("parking_lat");
			double lng = extras.getDouble("parking_lng");
			parkingLocation = new LatLng(lat, lng);
			parkingAddress = extras.getString("parking_address");
			carName = extras.getString("car_name");
			// A missing or empty address becomes "unknown" so the info window and share text
			// always have content.
			if (parkingAddress == null || parkingAddress.isEmpty())
				parkingAddress = "unknown";
		}
		setContentView(R.layout.activity_map);
		ButterKnife.inject(this);
		mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
		carNameView.setText(carName);
		// Removed on its first call so setupMap runs once, after the map fragment has a width.
		carNameView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						carNameView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						setupMap();
					}
				}
		);

	}

	private void setupMap() {
		final GoogleMap map = mapFragment.getMap();
		// A null map or location leaves the screen without marker, camera move or switch handling.
		if (map != null && parkingLocation != null) {
			map.setMyLocationEnabled(true);
			UiSettings settings = map.getUiSettings();
			settings.setMyLocationButtonEnabled(true);
			settings.setMapToolbarEnabled(true);
			settings.setZoomControlsEnabled(false);
			Marker marker = map.addMarker(new MarkerOptions().icon(parkingIcon).position(parkingLocation));
			map.setInfoWindowAdapter(this);
			// Opens the info window at once; getInfoWindow returns null, so the map uses its
			// default frame around getInfoContents.
			marker.showInfoWindow();

			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					// The shared text is the address, a blank line, then a maps link with latitude
					// and longitude.
					String message = parkingAddress + "\n\n";
					message += String.format("https://maps.google.com/maps?q=%s,%s", parkingLocation.latitude, parkingLocation.longitude);
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, message);
					startActivity(Intent.createChooser(sendIntent, "Share Parking Location"));
				}
			});

			LatLngBounds.Builder latLngs = new LatLngBounds.Builder();
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location lastKnown = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			latLngs.include(parkingLocation);
			if (lastKnown != null) {
				latLngs.include(new LatLng(lastKnown.getLatitude(), lastKnown.getLongitude()));
				// Padding scales with width: 900 px gives 300, while 500 px gives (500-200)/2 =
				// 150, leaving a 200 px box for the bounds.
				int dimension = mapFragment.getView().getWidth();
				int padding = dimension / 3;
				if (dimension < 600) {
					padding = (dimension - 200) / 2;
				}
				map.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngs.build(), padding));
			} else {
				// Without a last known location the camera centers on the spot at zoom 16.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(parkingLocation, 16));
			}

			mapSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					} else {
						map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					}
					normalMapType = isChecked;
				}
			});
			// setChecked fires the listener only if the state changes, so the next line applies
			// the map type either way.
			mapSwitch.setChecked(normalMapType);
			map.setMapType(normalMapType ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_HYBRID);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Applied after finish so the closing uses these animations instead of the default.
		int enter = R.anim.fade_in_out;
		int exit = R.anim.slide_down_out;
		overridePendingTransition(enter, exit);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		// The container supplies layout params only; the view is not attached to it.
		TextView address = (TextView) getLayoutInflater().inflate(R.layout.marker_info, parkingMapContainer, false);
		address.setText(parkingAddress);
		return address;
	}

	/**
	 * Does nothing when no parking location was passed in.
	 */
	public void startNavigation(View view) {
		if (parkingLocation == null)
			return;
		Uri navigation = Uri.parse(String.format("https://maps.google.com/maps?daddr=%s,%s&dirflg=w", parkingLocation.latitude, parkingLocation.longitude));
		Intent goto_nav = new Intent(Intent.ACTION_VIEW);
		goto_nav.setData(navigation);
		startActivity(goto_nav);
	}
}
