/* Part of the location stand-in (see FusedLocationProviderClient): how often and how precisely. */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long fastestInterval;
    int priority;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** The platform manager takes one interval; the fastest one below is what it is given. */
    public LocationRequest setInterval(long millis) {
        if (fastestInterval == 0) fastestInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
