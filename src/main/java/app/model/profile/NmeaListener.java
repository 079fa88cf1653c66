/*
 * Stores the newest GGA sentence from the NMEA stream on its PositionTracker, stamped with the
 * wall-clock time it arrived, for later altitude reading.
 */
package app.model.profile;

import android.location.OnNmeaMessageListener;

import java.util.Calendar;

public final class NmeaListener implements OnNmeaMessageListener {
    public final PositionTracker tracker;

    public NmeaListener(PositionTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onNmeaMessage(String nmeaMessage, long timestamp) {
        // Other sentence types are ignored, and the timestamp argument is unused.
        if (nmeaMessage.startsWith("$GPGGA")) {
            tracker.lastNmeaSentence = nmeaMessage;
            tracker.lastNmeaTime = Calendar.getInstance();
        }
    }
}
