// Stand-in for a Google Analytics tracker, which Maven Central doesn't serve: it logs each hit.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String propertyId;

    Tracker(String propertyId) {
        this.propertyId = propertyId;
    }

    public void send(Map<String, String> hit) {
        Log.i("Analytics", propertyId + " " + hit);
    }
}
