package com.lorrinor.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorrinor.R;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

	public GoogleMap map;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps);

		// Obtain the SupportMapFragment and get notified when the map is ready to be used.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// activity_maps must hold a SupportMapFragment with id map, otherwise the cast or this
		// call fails.
		mapFragment.getMapAsync(this);
	}

	/**
	 * Manipulates the map once available.
	 * This callback is triggered when the map is ready to be used.
	 * In this case, we just add a marker near Sydney, Australia.
	 */
	@Override
	public final void onMapReady(GoogleMap googleMap) {
		// map stays null until this callback runs, so code using it must wait for getMapAsync.
		map = googleMap;

		// Add a marker in Sydney and move the camera
		LatLng sydney = new LatLng(-34, 151);
		map.addMarker(new MarkerOptions().position(sydney).title("Marker in Sydney"));
		// newLatLng keeps the current zoom and only recentres on the marker.
		map.moveCamera(CameraUpdateFactory.newLatLng(sydney));
	}
}
