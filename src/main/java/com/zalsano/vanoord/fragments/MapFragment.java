/*
 * Shows a map with one marker at the coordinates passed in the host activity's intent.
 * onCreateView inflates a container, adds a SupportMapFragment into it as a child, and configures
 * the map in the asynchronous ready callback. That callback also shows a snackbar when no network
 * is available.
 */
package com.zalsano.vanoord.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapFragment extends BaseFragment {

    private SupportMapFragment mapFragment;
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_activity_fragment, container, false);
        mapFragment = new SupportMapFragment();
        // The callback runs once the map is ready, which can be after onCreateView has returned,
        // so setup never blocks view creation.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                if (map != null) {
                    map.getUiSettings().setZoomControlsEnabled(false);
                    map.getUiSettings().setRotateGesturesEnabled(false);
                    // Create marker
                    LatLng location = new LatLng(
                            getActivity().getIntent().getDoubleExtra(ActivityUnits.LATITUDE, 0),
                            getActivity().getIntent().getDoubleExtra(ActivityUnits.LONGITUDE, 0));
                    // A missing extra defaults to 0, which puts the marker at latitude 0,
                    // longitude 0.
                    MarkerOptions markerOptions = new MarkerOptions().position(location).title("");
                    Marker m = map.addMarker(markerOptions);
                    // The camera jumps to the marker at zoom 15, then animates to that same zoom
                    // over 2000 ms, and the marker's info window is opened.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(m.getPosition(), 15));
                    map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
                    m.showInfoWindow();

                    if (!Network.isNetworkAvailable(getActivity())) {
                        CancelableSnackBar.show(getRootView(), getActivity(),
                                R.string.network_unavailable, -1)
                                .show();
                    }
                }
            }
        });
        // Adding the child into map_container is what creates the map and later triggers the ready
        // callback above.
        getChildFragmentManager().beginTransaction().add(R.id.map_container, mapFragment).commit();
        return view;
    }
}
