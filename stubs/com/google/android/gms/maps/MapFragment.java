// Stand-in for Google Play Services' MapFragment: a plain fragment whose view is the placeholder MapView.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(getActivity());
        return mapView;
    }

    /** The map, or null before the view exists. */
    public GoogleMap getMap() {
        return mapView != null ? mapView.getMap() : null;
    }
}
