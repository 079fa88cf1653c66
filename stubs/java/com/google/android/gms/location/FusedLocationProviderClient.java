// Stand-in for play-services-location's FusedLocationProviderClient: there is no location provider,
// so it reports no fix. getLastLocation completes with null; requestLocationUpdates keeps the
// callback until removeLocationUpdates but never calls it. All answers are completed Tasks.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class FusedLocationProviderClient {
    private final Set<LocationCallback> callbacks =
            Collections.newSetFromMap(Collections.synchronizedMap(new IdentityHashMap<LocationCallback, Boolean>()));

    FusedLocationProviderClient() {
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(null);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        callbacks.add(callback);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        callbacks.remove(callback);
        return Tasks.forResult(null);
    }
}
