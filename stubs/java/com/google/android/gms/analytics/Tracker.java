// Stand-in for Google Analytics (v4) Tracker: nothing is sent anywhere. Each send keeps the hit (the
// tracker's own parameters, e.g. the screen name "&cd", merged with the hit's) in memory, in `hits`.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    /** Every hit sent so far, oldest first. */
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final Map<String, String> params = new HashMap<>();

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    public void setScreenName(String screenName) {
        synchronized (params) {
            if (screenName == null) params.remove("&cd");
            else params.put("&cd", screenName);
        }
    }

    public void send(Map<String, String> hit) {
        Map<String, String> merged;
        synchronized (params) {
            merged = new HashMap<>(params);
        }
        if (hit != null) merged.putAll(hit);
        hits.add(merged);
    }
}
