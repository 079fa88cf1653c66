/*
 * Functional interface for receiving a Location, usable as a lambda.
 */
package app.model.profile;

import android.location.Location;

@FunctionalInterface
public interface LocationUpdateCallback {
    void onLocation(Location location);
}
