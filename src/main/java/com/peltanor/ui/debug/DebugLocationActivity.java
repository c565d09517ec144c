/*
 * Shows stored location fixes on a map for debugging. The static locations list is drawn at
 * creation as markers, accuracy circles and connecting lines, and each LocationChangedEvent from
 * the shared event bus draws one more point. The camera is fitted when the map finishes loading
 * and when the my-location button is pressed, covering every stored point plus the provider's last
 * location. Three buttons send stop or mode requests to PlayServicesProvider, and a Clear menu
 * item wipes both the map and the list.
 */
package com.peltanor.ui.debug;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltanor.R;
import com.peltanor.data.AutomaticLocation;
import com.peltanor.eventbus.EventBus;
import com.peltanor.provider.PlayServicesProvider;
import com.peltanor.provider.ProviderEvents;
import com.peltanor.states.AndroidStateMachine;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class DebugLocationActivity extends Activity implements GoogleMap.OnMapLoadedCallback, GoogleMap.OnMyLocationButtonClickListener
{
	/**
	 * Static, so it keeps the value last read in onCreate: the dimension resource converted to
	 * pixels, used as padding in fitCamera.
	 */
	private static int mapPadding;

	private MapView mapView;
	private TextView countText;

	private Button stopButton;
	private Button firstButton;
	private Button secondButton;

	/**
	 * Shared by every instance of this activity, so earlier fixes are still listed when the screen
	 * is reopened. drawAllLocations and fitCamera read it, and the Clear menu item empties it.
	 */
	public static ArrayList<AutomaticLocation> locations = new ArrayList<AutomaticLocation>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_debug_location);
		// Paired with the unregister call in onDestroy. The @Subscribe methods below get events
		// only while registered.
		EventBus.getSharedBus().register(this);

		mapPadding = getResources().getDimensionPixelOffset(R.dimen.map_padding);

		mapView = (MapView) findViewById(R.id.map);
		countText = (TextView) findViewById(R.id.location_count);
		stopButton = (Button) findViewById(R.id.btn_stopping);
		firstButton = (Button) findViewById(R.id.btn_first);
		secondButton = (Button) findViewById(R.id.btn_second);

		// The maps library is initialized and the MapView given its onCreate before getMap is
		// called and before anything is drawn.
		MapsInitializer.initialize(this);
		mapView.onCreate(savedInstanceState);
		GoogleMap map = mapView.getMap();
		map.setMyLocationEnabled(true);
		map.getUiSettings().setMyLocationButtonEnabled(true);
		map.getUiSettings().setZoomControlsEnabled(false);
		map.setOnMyLocationButtonClickListener(this);
		map.setOnMapLoadedCallback(this);

		drawAllLocations();

		stopButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				PlayServicesProvider.getInstance().toggleLocationUpdates(false);
			}
		});
		firstButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				PlayServicesProvider.getInstance().setLocationMode(1);
			}
		});
		secondButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				PlayServicesProvider.getInstance().setLocationMode(0);
			}
		});
	}

	@Override
	public void onMapLoaded()
	{
		if (mapView != null)
		{
			// Fitting waits for map load because bounds-with-padding camera updates need the map's
			// laid-out size.
			fitCamera();
		}
	}

	/**
	 * Draws in list order so each point at index i can link back to the point at i-1.
	 */
	private void drawAllLocations()
	{
		for (int i = 0; i < locations.size(); i++)
		{
			drawLocation(i, locations.get(i));
		}
	}

	/**
	 * Adds a marker, an accuracy circle with radius in meters and, for any index above zero, a
	 * blue 8-pixel line from the point stored at index-1. For example, index 2 links from
	 * locations[1]. Priority 105 gives a dark gray outline, 102 yellow and 100 red.
	 * PRIORITY_LOCATION_TRACE keeps the white outline but uses a light blue fill and a 5-pixel
	 * stroke. Any other value stays white with a faint black fill and a 2-pixel stroke.
	 */
	private void drawLocation(int index, AutomaticLocation location)
	{
		LatLng position = new LatLng(location.getLatitude(), location.getLongitude());

		LatLng lastPosition = null;
		if (index > 0)
		{
			if (locations.size() > 0)
				lastPosition = new LatLng(locations.get(index - 1).getLatitude(), locations.get(index - 1).getLongitude());
		}

		//determine color for bubble
		int color = Color.WHITE;
		// Alpha 13 of 255 leaves the fill about 5% opaque.
		int fillColor = Color.argb(13, 0, 0, 0);
		int lineWidth = 2;
		int priority = location.getPriority();
		if (priority == 105)
		{
			color = Color.DKGRAY;
		}
		else if (priority == 102)
		{
			color = Color.YELLOW;
		}
		else if (priority == 100)
		{
			color = Color.RED;
		}
		else if (priority == AutomaticLocation.PRIORITY_LOCATION_TRACE)
		{
			fillColor = Color.argb(13, 171, 175, 255);
			lineWidth = 5;
		}

		mapView.getMap().addMarker(new MarkerOptions().position(position));
		mapView.getMap().addCircle( new CircleOptions()
				.center(position)
				.radius(location.getAccuracy())
				.fillColor(fillColor)
				.strokeColor(color)
				.strokeWidth((float) lineWidth));

		if (index > 0)
			mapView.getMap().addPolyline((new PolylineOptions()
				.add(lastPosition)
				.add(position)
				.color(Color.BLUE)
				.width(8f)));

		countText.setText(locations.size() + " Location points");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add("Clear");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Matches on the exact title string added in onCreateOptionsMenu. Every item returns true.
		if (item.getTitle().equals("Clear"))
		{
			mapView.getMap().clear();
			countText.setText("No Location points");

			// Emptying the static list also removes these points from later fitCamera bounds.
			locations.clear();
		}

		return true;
	}

	@Subscribe
	public void locationChangedEvent(ProviderEvents.LocationChangedEvent e)
	{
		// Drawing at index size() links the new fix to the last stored one, or draws no line when
		// the list is empty.
		drawLocation(locations.size(), e.data());
	}

	@Subscribe
	public void driveStateChanged(AndroidStateMachine.StateChangedEvent e)
	{

	}

	@Override
	public void onResume()
	{
		super.onResume();
		finish();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (mapView != null)
		{
			// The MapView relies on the activity forwarding its pause, save-state, low-memory and
			// destroy callbacks.
			mapView.onPause();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (mapView != null)
		{
			mapView.onSaveInstanceState(outState);
		}

	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		if (mapView != null)
		{
			mapView.onLowMemory();
		}

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Unregistering stops bus events from drawing on a destroyed map.
		EventBus.getSharedBus().unregister(this);
		if (mapView != null)
		{
			mapView.onDestroy();
		}
	}

	@Override
	public boolean onMyLocationButtonClick()
	{
		fitCamera();

		// Returning true consumes the click, so the map's default move to the user's position is
		// replaced by fitCamera.
		return true;
	}

	/**
	 * Includes every stored point, then the provider's last location when one exists. hasPoints
	 * records whether anything was added. One point gives bounds that collapse to that point, and
	 * the camera animates there with mapPadding.
	 */
	private void fitCamera()
	{
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		boolean hasPoints = !locations.isEmpty();
		for (AutomaticLocation location : locations)
		{
			bounds.include(new LatLng(location.getLatitude(), location.getLongitude()));
		}
		if (PlayServicesProvider.getInstance().getLastLocation() != null)
		{
			bounds.include(new LatLng(PlayServicesProvider.getInstance().getLastLocation().getLatitude(), PlayServicesProvider.getInstance().getLastLocation().getLongitude()));
			hasPoints = true;
		}

		// bounds cannot be built without at least one point
		if (!hasPoints)
			return;

		CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), mapPadding);
		mapView.getMap().animateCamera(cu);
	}
}
