package com.lorrinor.market;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.LatLng;
import com.lorrinor.Dart;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.map.MapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The map destination geocodes the address it is given, marks the point and moves the camera there. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapTest.DeviceGeocoder.class)
public class MapTest {
    static final LatLng CITY_HALL = new LatLng(25.0375, 121.5637);

    /**
     * Plays the device's geocoder: every address is at CITY_HALL. Robolectric's ShadowGeocoder
     * answers only the listener form of getFromLocationName, from a list set on the Geocoder the
     * test holds; MapFragment makes a new Geocoder per attempt and calls the blocking form, which
     * on API 35 asks the location service (left unanswered by Robolectric) and times out.
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static final List<String> asked = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            asked.add(locationName);
            Address address = new Address(Locale.TAIWAN);
            address.setLatitude(CITY_HALL.latitude);
            address.setLongitude(CITY_HALL.longitude);
            return Collections.singletonList(address);
        }
    }

    @Test
    public void theAddressIsMarkedAndTheCameraMovesToIt() {
        // As StoreInfoFragment and RouteHandle MapView open it.
        Bundle args = new Bundle();
        args.putString("Address", "台北市信義區市府路1號");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class)
                .putExtra("Graphic", R.navigation.car_manager_graph).putExtra("StartDestination", R.id.map)
                .putExtra("Bundle", args);
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        Dart.idle(500);

        List<Fragment> shown = activity.getSupportFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().getFragments();
        MapFragment map = (MapFragment) shown.get(shown.size() - 1);
        assertEquals(Collections.singletonList("台北市信義區市府路1號"), DeviceGeocoder.asked);
        assertEquals(1, map.map.getMarkers().size());
        assertEquals(CITY_HALL, map.map.getMarkers().get(0).getPosition());
        // The fixed starting view first, then the found point, closer.
        List<CameraUpdate> moves = map.map.getCameraUpdates();
        assertEquals(2, moves.size());
        assertEquals(14f, moves.get(0).zoom, 0);
        assertEquals(CITY_HALL, moves.get(1).target);
        assertEquals(16f, moves.get(1).zoom, 0);
    }
}
