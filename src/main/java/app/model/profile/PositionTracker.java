/*
 * Listens for NMEA sentences when MSL altitude is requested and copies the latest altitude into a
 * Location's extras. startListening must run first. applyMslAltitude then uses the sentence that
 * NmeaListener stored, but only if it is at most five seconds old.
 */
package app.model.profile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import java.util.Calendar;

import app.compat.LocationManagerHelper;

public final class PositionTracker {
    public final LocationManager locationManager;
    /**
     * Created only on API 24 and above, where OnNmeaMessageListener exists.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public NmeaListener nmeaListener;
    /**
     * Set only once the listener is added, so it stays false below API 24 or without MSL settings,
     * and applyMslAltitude then does nothing.
     */
    public boolean started = false;
    public String lastNmeaSentence;
    public Calendar lastNmeaTime;
    public final LocationSettings settings;

    public PositionTracker(Context context, LocationSettings settings) {
        this.settings = settings;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            nmeaListener = new NmeaListener(this);
        }
    }

    @SuppressLint("MissingPermission")
    public final void startListening() {
        // Repeat calls do not add the listener again.
        if (started) {
            return;
        }

        if (settings != null && settings.useMSLAltitude) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (locationManager != null) {
                    LocationManagerHelper.addNmeaListener(locationManager, nmeaListener);
                    started = true;
                }
            }
        }
    }

    public final void applyMslAltitude(Location position) {
        if (position == null) return;

        if (lastNmeaSentence == null || settings == null || !started) return;

        // Ignore NMEA data older than five seconds.
        var nowLessFiveSec = Calendar.getInstance();
        nowLessFiveSec.add(Calendar.SECOND, -5);
        if (lastNmeaTime != null && lastNmeaTime.before(nowLessFiveSec)) return;

        if (settings.useMSLAltitude) {
            var parts = lastNmeaSentence.split(",");
            // Field 9 of a GGA sentence is the altitude above mean sea level. An empty field or a
            // short sentence leaves the extras unchanged.
            if (!parts[0].startsWith("$GPGGA") || parts.length <= 9 || parts[9].isEmpty()) return;

            var mslAltitude = Double.parseDouble(parts[9]);
            if (position.getExtras() == null) {
                position.setExtras(Bundle.EMPTY);
            }
            position.getExtras().putDouble("geolocator_mslAltitude", mslAltitude);
        }

    }
}
