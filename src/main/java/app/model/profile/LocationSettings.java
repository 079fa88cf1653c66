/*
 * Immutable location request settings parsed from a channel map. Any missing entry gets a default:
 * accuracy 5, distance filter 0, time interval 5000 and no MSL altitude.
 */
package app.model.profile;

import java.util.Map;

public final class LocationSettings {
    public final long distanceFilter;
    public final int accuracy;
    public final long timeInterval;
    public final boolean useMSLAltitude;

    public LocationSettings(int accuracy, long distanceFilter, long timeInterval, boolean useMSLAltitude) {
        this.accuracy = accuracy;
        this.distanceFilter = distanceFilter;
        this.timeInterval = timeInterval;
        this.useMSLAltitude = useMSLAltitude;
    }

    /**
     * A null map gives the same defaults as a map with every key missing.
     */
    public static LocationSettings fromMap(Map<String, Object> map) {
        if (map == null) {
            return new LocationSettings(5, 0, 5000, false);
        } else {
            // Each entry is read as Integer; the distance filter and the interval are widened to
            // long by the constructor.
            var accuracy = (Integer) map.get("accuracy");
            var distanceFilter = (Integer) map.get("distanceFilter");
            var timeInterval = (Integer) map.get("timeInterval");
            var useMSLAltitude = (Boolean) map.get("useMSLAltitude");
            return new LocationSettings(
                    accuracy == null ? 5 : switch (accuracy) {
                    case 0 -> 1;
                    case 1 -> 2;
                    case 2 -> 3;
                    case 3 -> 4;
                    case 5 -> 6;
                    default -> 5;
                },
                    distanceFilter == null ? 0 : distanceFilter,
                    timeInterval == null ? 5000 : timeInterval,
                    useMSLAltitude != null && useMSLAltitude
            );
        }
    }
}
