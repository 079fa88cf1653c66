package com.lorrinor.fragments.map;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class MapFragment extends SupportMapFragment implements OnMapReadyCallback {
    public String address;

    public Locale locale;
    public GoogleMap map;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getArguments();

        // Without arguments, address stays null and is still passed to the task.
        if (bundle != null)
            address = bundle.getString("Address");

        NavigationActivity.setTitleRes(getActivity(), R.string.map);

        // The locale comes from the language and country string resources, so geocoding follows
        // the app's localized resources.
        locale = new Locale(getString(R.string.language), getString(R.string.country));

        getMapAsync(this);
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // The task runs asynchronously, so the fixed camera position below shows first, until
        // onPostExecute animates to the geocoded point.
        new GeocodeTask(getContext(), map, locale).execute(address);
        LatLng iknow99 = new LatLng(24.715737, 121.408059);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(iknow99, 14));
    }

    public static final class GeocodeTask extends AsyncTask<String, Void, LatLng> {
        /**
         * A weak reference keeps the running task from holding the context alive. Once the context
         * is cleared, no dialog is shown and no lookup is made.
         */
        public final WeakReference<Context> contextRef;

        public final GoogleMap map;
        public final Locale locale;
        public ProgressDialog progressDialog;

        public GeocodeTask(Context context, GoogleMap map, Locale locale) {
            this.map = map;

            this.contextRef = new WeakReference<>(context);
            this.locale = locale;
        }

        @Override
        public final void onPreExecute() {
            super.onPreExecute();

            final Context context = contextRef.get();
            if (context == null)
                return;

            // The dialog cannot be cancelled, so it blocks input until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(context.getString(R.string.please_waiting));
            progressDialog.show();
        }

        @Override
        public final LatLng doInBackground(String[] params) {
            Context context = contextRef.get();
            if (context == null)
                return null;

            LatLng location = null;

            // Up to three geocoding attempts
            int count =  3;
            // Empty results and IOException both count as a failed attempt. count goes 3 to 2, 1,
            // then 0, which stops the loop after the third try. A match breaks out at once.
            while (true) {
                final Geocoder coder = new Geocoder(context, locale);

                try {
                    // Up to five matches are requested, but only the first is used.
                    final List<Address> addressList = coder.getFromLocationName(params[0], 5);

                    if (addressList!=null && addressList.size()>0) {
                        final Address address = addressList.get(0);

                        final double latitude = address.getLatitude();
                        final double longitude = address.getLongitude();

                        location = new LatLng(latitude, longitude);
                        break;
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                if (--count == 0)
                    break;
            }

            return location;
        }

        @Override
        public final void onPostExecute(LatLng location) {
            super.onPostExecute(location);

            if (progressDialog != null)
                progressDialog.dismiss();

            // location is null if the context was gone or all three attempts failed. In that case
            // the map keeps its initial position.
            if (location != null) {
                MarkerOptions preMarker = new MarkerOptions();
                preMarker.position(location);
                map.addMarker(preMarker);
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 16));
            }
        }
    }
}
