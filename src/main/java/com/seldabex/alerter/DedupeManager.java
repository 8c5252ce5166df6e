package com.seldabex.alerter;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All state is static and shared by every caller in the process; the decision methods synchronize
 * on the class.
 */
public class DedupeManager {
    // tunable parameters
    private static long PER_KEY_SUPPRESSION_MS = 3 * 60 * 1000L; // 3 minutes default (fallback)
    private static long GLOBAL_RATE_LIMIT_MS = 3 * 1000L; // 3 seconds global limit
    private static double REARM_DISTANCE_METERS = 505.0;
    private static double HYSTERESIS_METERS = 25.0; // margin to prevent flicker around radius edge

    // Last-key map: holds last trigger ts/lat/lon, whether it was "triggered", and last seen distance to the camera
    private static class LastEntry {
        /**
         * Time and user position when the entry was created. These never change afterwards, so the
         * 24-hour cleanup and the time fallback count from creation, which for a triggered entry
         * is the trigger.
         */
        final long ts;
        final double lat, lon;
        boolean triggered; // true only if we returned true for this key
        double lastCamDistance; // distance to the camera when last checked

        LastEntry(long ts, double lat, double lon) {
            this.ts = ts;
            this.lat = lat;
            this.lon = lon;
            this.triggered = false;
            this.lastCamDistance = Double.POSITIVE_INFINITY;
        }
    }

    private static final ConcurrentHashMap<String, LastEntry> lastByKey = new ConcurrentHashMap<>();

    // Global last-trigger timestamp
    private static volatile long lastGlobalTrigger = 0L;

    /**
     * Simple API (no camera info).
     * Falls back to time-based suppression only.
     */
    public static synchronized boolean shouldTrigger(String key) {
        // With everything NaN, only the per-key time window and the global limit apply, and a key
        // seen for the first time triggers at once.
        return shouldTrigger(key, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
    }

    /**
     * Smarter API.
     *
     * Rules:
     * - Global rate limit prevents too-frequent triggers across all keys (GLOBAL_RATE_LIMIT_MS).
     * - If the same key triggered before:
     * - If we are still "inside the camera" (distance <= radius + HYSTERESIS) -> suppress repeats.
     * - Outside the area, re-arm only once the user moved REARM_DISTANCE_METERS from the position
     * where we last triggered for this key.
     * - Without coordinates, fall back to PER_KEY_SUPPRESSION_MS.
     * - If the key was seen but not triggered -> trigger when the user enters the area
     * (was outside radius + HYSTERESIS and is now inside and closer).
     * - If no previous record -> allow trigger if inside radius + HYSTERESIS.
     *
     * Parameters:
     * key: cache key
     * userLat/userLon: user position (NaN if unknown)
     * camLat/camLon: camera position (NaN if unknown)
     * radiusMeters: alert detection radius used by caller
     */
    public static synchronized boolean shouldTrigger(String key, double userLat, double userLon,
                                                     double camLat, double camLon, double radiusMeters) {
        long now = System.currentTimeMillis();

        // Global rate limit (prevents bursts)
        if (now - lastGlobalTrigger < GLOBAL_RATE_LIMIT_MS) return false;

        // Calls stopped by the global limit above record nothing. Coordinates count only when user
        // and camera positions are both known.
        boolean hasCamCoords = !Double.isNaN(userLat) && !Double.isNaN(userLon) && !Double.isNaN(camLat) && !Double.isNaN(camLon);
        double distToCam = Double.POSITIVE_INFINITY;
        if (hasCamCoords) distToCam = distanceMeters(userLat, userLon, camLat, camLon);

        LastEntry last = lastByKey.get(key);

        if (last != null) {
            long deltaMs = now - last.ts;

            // Read before the update below so the enter check compares against the previous call's
            // distance.
            double lastCamDist = last.lastCamDistance; // previous seen distance to camera

            // If we have coords, update last known cam distance for this key
            if (hasCamCoords) {
                last.lastCamDistance = distToCam;
                lastByKey.put(key, last);
            }

            if (last.triggered) {
                // distance from last trigger user position
                double drivenFromLastTrigger = Double.POSITIVE_INFINITY;
                if (hasCamCoords) drivenFromLastTrigger = distanceMeters(last.lat, last.lon, userLat, userLon);

                // Re-arming needs both conditions: farther than radius + hysteresis from the
                // camera, and at least REARM_DISTANCE_METERS from the last trigger position.
                // Example with radius 200: beyond 225 m from the camera and 505 m from where it
                // fired. A re-arm returns true at once, even though the user is outside the area.
                if (hasCamCoords) {
                    // still inside camera area -> keep suppressed until rearm conditions met
                    if (distToCam <= radiusMeters + HYSTERESIS_METERS) {
                        // still inside and we already triggered -> suppress for this key
                        last.lastCamDistance = distToCam;
                        lastByKey.put(key, last);
                        return false;
                    } else {
                        // we are outside camera area now (distToCam > radius + hysteresis)
                        // rearm if user moved enough from last trigger
                        if (drivenFromLastTrigger < REARM_DISTANCE_METERS) {
                            // hasn't moved enough -> keep suppressed
                            last.lastCamDistance = distToCam;
                            lastByKey.put(key, last);
                            return false;
                        }
                        // else: rearm -> allow processing below
                    }
                } else {
                    // No coords to compute distance -> fallback to time-based suppression
                    if (deltaMs < PER_KEY_SUPPRESSION_MS) {
                        // Counted from the trigger time: with the 3-minute default, a repeat 2
                        // minutes later is dropped.
                        return false;
                    }
                    // else allow (fall-through)
                }
            } else {
                // last entry exists but not triggered previously (triggered == false)
                if (hasCamCoords) {
                    // Entering takes three things: now within radius + hysteresis, previously
                    // outside it, and closer than before. Example with radius 200: 300 m then 220
                    // m triggers, while 210 m then 200 m doesn't.
                    if (distToCam > radiusMeters + HYSTERESIS_METERS) {
                        // still outside hysteresis and haven't triggered yet -> do nothing (wait until enter)
                        last.lastCamDistance = distToCam;
                        lastByKey.put(key, last);
                        return false;
                    }
                    // already inside on the previous check -> not a new entry
                    if (lastCamDist <= radiusMeters + HYSTERESIS_METERS) {
                        return false;
                    }
                    // only an approach counts as entering
                    if (!(distToCam < lastCamDist)) {
                        last.lastCamDistance = distToCam;
                        lastByKey.put(key, last);
                        return false;
                    }
                    // entered the area -> allow processing below
                } else {
                    // no coords -> fallback to timed suppression to prevent repeated triggers
                    if (deltaMs < PER_KEY_SUPPRESSION_MS) {
                        return false;
                    }
                }
            }
        } else {
            // No last record: create placeholder with current position/lastCamDistance (helps future enter detection)
            LastEntry e = new LastEntry(now, userLat, userLon);
            if (hasCamCoords) e.lastCamDistance = distToCam;
            // Stored even when this call goes on to trigger; the entry is then replaced below.
            lastByKey.put(key, e);

            // If we have coords and user is not within radius + hysteresis, we don't want to trigger immediately
            // (we want the "enter" event) - but record it so we can detect enter later.
            if (hasCamCoords && distToCam > radiusMeters + HYSTERESIS_METERS) {
                return false;
            }
            // else allow processing below (we're inside the area)
        }

        // Passed checks -> mark triggered and update global last-trigger
        LastEntry newEntry = new LastEntry(now, userLat, userLon);
        // The fresh entry resets ts and the re-arm reference position to now.
        newEntry.triggered = true;
        if (hasCamCoords) newEntry.lastCamDistance = distToCam;
        lastByKey.put(key, newEntry);
        lastGlobalTrigger = now;

        // drop entries older than a day
        cleanupStale(now);
        return true;
    }

    /**
     * Records a trigger made outside shouldTrigger and also starts the global rate-limit window.
     * lastCamDistance stays infinite.
     */
    public static synchronized void markTriggered(String key, double lat, double lon) {
        long now = System.currentTimeMillis();
        LastEntry e = new LastEntry(now, lat, lon);
        e.triggered = true;
        lastByKey.put(key, e);
        lastGlobalTrigger = now;
    }

    /**
     * Runs only after a successful shouldTrigger, so stale entries stay until the next alert.
     */
    private static void cleanupStale(long now) {
        Iterator<Map.Entry<String, LastEntry>> it = lastByKey.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, LastEntry> en = it.next();
            // cleanup older than 24 hours
            if (now - en.getValue().ts > 24L * 60L * 60L * 1000L) it.remove();
        }
    }

    // Call with user's location periodically.
    // This removes keys whose stored position is at least REARM_DISTANCE_METERS away.
    public static synchronized void rearmByDistance(double lat, double lon) {
        // Removing an entry makes the next call treat the key as new: with coordinates inside the
        // area it fires at once, without the approach check.
        if (Double.isNaN(lat) || Double.isNaN(lon)) return;
        Iterator<Map.Entry<String, LastEntry>> it = lastByKey.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, LastEntry> en = it.next();
            LastEntry le = en.getValue();
            if (le == null) { it.remove(); continue; }
            // A NaN stored position gives a NaN distance, which fails the comparison, so such
            // entries stay until the 24-hour cleanup.
            double driven = distanceMeters(lat, lon, le.lat, le.lon);
            if (driven >= REARM_DISTANCE_METERS) {
                it.remove();
            }
        }
    }

    private static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        final double R = 6371000;
        double φ1 = Math.toRadians(lat1);
        double φ2 = Math.toRadians(lat2);
        double Δφ = Math.toRadians(lat2-lat1);
        double Δλ = Math.toRadians(lon2-lon1);
        double a = Math.sin(Δφ/2)*Math.sin(Δφ/2) + Math.cos(φ1)*Math.cos(φ2)*Math.sin(Δλ/2)*Math.sin(Δλ/2);
        double c = 2*Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        return R*c;
    }

    // Setters to change the defaults at runtime
    public static synchronized void setPerKeySuppressionMs(long ms) { PER_KEY_SUPPRESSION_MS = ms; }
    /**
     * Setters take effect on the next call for every key, including entries already stored. They
     * take the same class lock as the decision methods, which read these limits.
     */
    public static synchronized void setGlobalRateLimitMs(long ms) { GLOBAL_RATE_LIMIT_MS = ms; }
    public static synchronized void setRearmDistanceMeters(double m) { REARM_DISTANCE_METERS = m; }
    public static synchronized void setHysteresisMeters(double m) { HYSTERESIS_METERS = m; }
}
