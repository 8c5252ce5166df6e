/*
 * Runs a foreground Android service that follows the device's location and raises an alert when
 * the device nears a speed camera while moving. Fixed cameras come from CameraStore. User-reported
 * cameras come from a Firestore query that runs every 10 seconds from a main-looper poll and again
 * after each location fix. Each fix passes accuracy and radius pre-filters on the calling thread.
 * A worker thread then smooths speed, debounces it, matches user and camera to road ways from
 * downloaded JSON tiles, and checks DedupeManager. Finally it either broadcasts to MainActivity or
 * starts AlertForegroundService. State is shared by the main looper, Firestore listeners and
 * short-lived worker threads, so it is kept in synchronized collections or volatile fields.
 */
package com.seldabex.alerter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Lifecycle order matters. onCreate builds the location client, the camera store, the notification
 * channel and the radius receiver. onStartCommand goes foreground and requests updates only while
 * not already running. onDestroy removes the location callback, the receiver and the poll so
 * nothing keeps firing after the service is gone.
 */
public class LocationDetectionService extends Service {
    private static final String TAG = "LocationDetectionSvc";

    // Notification / channel
    private static final String CHANNEL_ID = "loc_service_channel";
    /**
     * The same id is passed to startForeground, which ties the ongoing status notification to this
     * service until stopForeground removes it.
     */
    private static final int NOTIF_ID = 4242;

    // Camera feed URL
    private static final String CAM_URL = System.getProperty("alerter.camera_feed_url",
            "https://camera-feeds.example/osm-cameras-feed/osm_cameras.json");

    // Default radius configuration — make mutable so preferences can override at runtime
    private volatile double CHECK_RADIUS_METERS = 150.0; // default
    /**
     * Lower clamp bound for the check radius, used by both the broadcast receiver and loadPrefs. A
     * requested 20 m becomes 50 m.
     */
    private static final int MIN_RADIUS_METERS = 50;
    /**
     * Upper clamp bound. A requested 1000 m becomes 500 m, which also caps the Firestore latitude
     * window at about 0.0045 degrees either side.
     */
    private static final int MAX_RADIUS_METERS = 500;

    // Tile/config for preprocessed OSM tiles
    private static final String GH_PAGES_TILES_BASE = System.getProperty("alerter.road_tiles_url",
            "https://camera-feeds.example/preprocess-osm-road-speed-limits/tiles");
    /**
     * Every way lookup converts the point to a tile at this zoom. At zoom 13 there are 8192 tiles
     * along each axis, so a tile is about 4.9 km wide at the equator. The user and a nearby camera
     * therefore usually share one cached tile.
     */
    private static final int PREGENERATED_Z = 13; // preferred pregenerated tile zoom (z13)
    private static double TILE_MATCH_DISTANCE_M = 80.0;

    // Minimum sustained speed to allow alerts (m/s)
    private static final double MS_PER_MPH = 0.44704;
    /**
     * Threshold in mph, converted once below so that every runtime comparison is done in metres
     * per second.
     */
    private static final double MIN_ALERT_SPEED_MPH = 6.0; // require at least ~6 mph
    /**
     * 6 × 0.44704 gives 2.68224 m/s. isSustainedSpeed compares the smoothed speed against this
     * value with a strict greater-than.
     */
    private static final double MIN_ALERT_SPEED_MS = MIN_ALERT_SPEED_MPH * MS_PER_MPH; // 6 mph in m/s

    // Sustained-speed debounce configuration
    private static final int DEBOUNCE_REQUIRED_SAMPLES = 2;      // require 2 consecutive samples
    /**
     * Both this time span and the sample count must be met. With 2–5 s between location updates,
     * the second qualifying sample is normally already past 500 ms.
     */
    private static final long DEBOUNCE_REQUIRED_MS = 500;        // and about 0.5 second sustained
    /**
     * Guards the two debounce counters so that each read-modify-write in isSustainedSpeed is
     * atomic. A new worker thread is started per location fix, so two workers can overlap.
     */
    private final Object speedDebounceLock = new Object();
    /**
     * Counts successive smoothed samples above the speed threshold. It is reset to 0 by any sample
     * at or below it. Volatile because the skip log reads it outside the lock.
     */
    private volatile int consecutiveAboveCount = 0;
    /**
     * Wall-clock time of the first sample in the current run above the threshold. 0 means no run
     * is in progress.
     */
    private volatile long firstAboveTs = 0L;

    // Heading tolerance (degrees)
    private static final double MAX_HEADING_DIFF_DEG = 45.0;

    private static final double RELAXED_SEG_DIST_M = 3.0;
    /**
     * Compared with a haversine distance, which is never negative. With 0.0 this bypass applies
     * only when the user's coordinates equal the camera's exactly.
     */
    private static final double BYPASS_MAPMATCH_DISTANCE_M = 0.0; // if user is this close to the camera (meters), allow-through
    /**
     * Enables the last-chance acceptance in onNewLocation for any candidate within 8 m of the
     * user, whatever the way or segment results were.
     */
    private static final boolean ENABLE_RELAXED_WAY_MATCH = true; // set false to disable relaxed-match fallback

    // Accuracy ceiling for the distance/time speed fallback
    private static final float MAX_ACCEPTABLE_ACCURACY_M = 30.0f;
    /**
     * Applied through angleDiff, so wrap-around is handled. Bearings of 350° and 10° differ by 20°
     * and pass, while 0° and 45° differ by 45° and fail.
     */
    private static final double ANGLE_THRESH = 30.0; // max segment bearing difference for the segment fallback (degrees)

    // Speed sampling/smoothing
    private static final double SMOOTHING_ALPHA = 0.85; // weight for new sample (0..1)

    // Minimum time delta between samples to compute speed reliably (seconds)
    private static final double MIN_DT_S = 0.3;

    // Polling configuration (still used to fetch nearby user reports)
    private final long BACKGROUND_POLL_MS = 10_000L;
    /**
     * 7 days is 604,800,000 ms. getTileJson treats older entries as misses and refetches them. A
     * failed refetch returns null and leaves the old entry in the map until a later success
     * overwrites it.
     */
    private static final long TILE_CACHE_TTL_MS = 7L * 24L * 60L * 60L * 1000L; // 7 days

    /**
     * Created in onCreate. The null checks elsewhere cover calls made before that or after a
     * failed creation.
     */
    private FusedLocationProviderClient fused;
    /**
     * Kept in a field so onDestroy can pass this exact callback to removeLocationUpdates.
     */
    private LocationCallback callback;
    /**
     * Source of fixed cameras. onNewLocation ignores every fix until this reports isLoaded.
     */
    private CameraStore store;
    /**
     * Read and written only from lifecycle callbacks on the main thread. It stops a repeated start
     * command from registering a second location callback and going foreground again.
     */
    private boolean running = false;

    // --- Periodic background fetcher lifecycle ---
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * Each run asks for the last known location and refreshes user reports around it. It then
     * reposts itself from finally, so the 10 s cycle survives any exception. Only removeCallbacks
     * in onDestroy ends the chain.
     */
    private final Runnable backgroundPoll = new Runnable() {
        @Override public void run() {
            try {
                // The permission is checked on every tick because it can be revoked while the
                // service runs.
                if (fused != null && hasLocationPermission()) {
                    try {
                        fused.getLastLocation().addOnSuccessListener(l -> {
                            // The radius is truncated to int for the query, so 150.0 becomes 150.
                            // getLastLocation can deliver null when no recent fix exists, and such
                            // ticks do nothing.
                            if (l != null) fetchNearbyUserReports(l.getLatitude(), l.getLongitude(), (int) CHECK_RADIUS_METERS);
                        }).addOnFailureListener(e -> Log.w(TAG, "backgroundPoll getLastLocation failed", e));
                    } catch (SecurityException se) {
                        // Permission can disappear between the check above and this call, in which
                        // case the location API throws SecurityException.
                        Log.w(TAG, "SecurityException while calling getLastLocation in backgroundPoll", se);
                    }
                } else {
                    Log.d(TAG, "backgroundPoll skipped: no location permission or fused==null");
                }
            } catch (Exception e) {
                Log.w(TAG, "backgroundPoll outer exception", e);
            } finally {
                // re-schedule
                pollHandler.postDelayed(this, BACKGROUND_POLL_MS);
            }
        }
    };
    // ---------------------------------------------

    private final List<CameraStore.Camera> userCameras = Collections.synchronizedList(new ArrayList<>());

    // Camera type per user camera id
    private final Map<String,String> userCameraTypes = Collections.synchronizedMap(new HashMap<>());

    // Downloaded tile cache
    private final Map<String, TileCacheEntry> tileCache = Collections.synchronizedMap(new HashMap<>());

    // Precomputed way-match caches (fixed & user)
    private final Map<String, WayMatch> fixedCameraWayCache = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, WayMatch> userCameraWayCache = Collections.synchronizedMap(new HashMap<>());

    // Fixed camera ids (populated on background thread after store load)
    private final Set<String> fixedCameraIds = Collections.synchronizedSet(new HashSet<>());

    // Track previous location to compute speed/heading (simple heading approx)
    private volatile Location lastLocation = null;

    // keep last smoothed speed for continuity
    private volatile double lastSmoothedSpeed = 0.0;

    // Receiver for runtime radius updates
    private final android.content.BroadcastReceiver radiusReceiver = new android.content.BroadcastReceiver() {
        // Only the radius-changed action is acted on. Any other intent matching the filter is
        // ignored.
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            // A null intent is ignored without touching the current radius.
            if (intent == null) return;
            if ("com.seldabex.alerter.ACTION_RADIUS_CHANGED".equals(intent.getAction())) {
                // -1 is the sentinel for a missing extra. Together with a zero or negative value,
                // it sends control to the preference reload below.
                int val = intent.getIntExtra("pref_check_radius_m", -1);
                if (val > 0) {
                    // Clamps to 50..500. A broadcast value of 30 becomes 50, and 800 becomes 500.
                    int clamped = Math.max(MIN_RADIUS_METERS, Math.min(MAX_RADIUS_METERS, val));
                    // The field is volatile, so worker threads started after this write see the
                    // new radius on their next read.
                    CHECK_RADIUS_METERS = clamped;
                    Log.d(TAG, "Radius updated via broadcast to " + CHECK_RADIUS_METERS + "m");
                } else {
                    // fallback - reload from preferences
                    loadPrefs();
                }
            }
        }
    };

    /**
     * Builds everything the start command relies on, but requests no location updates itself.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        // The client is needed both by the store listener below and later by
        // requestLocationUpdates.
        fused = LocationServices.getFusedLocationProviderClient(this);
        // The listener receives whether the data came from cache and the camera count. It triggers
        // rebuilding of the fixed-id set and an immediate evaluation of the last known location.
        store = new CameraStore(getApplicationContext(), CAM_URL, (fromCache, count) -> {
            Log.d(TAG, "CameraStore loaded (fromCache=" + fromCache + ") count=" + count);
            Log.d(TAG, "Parsed & stored fixed camera coordinates: " + count + " entries");

            // Populate fixed-camera id set for faster downstream lookups (background thread)
            new Thread(() -> {
                try {
                    // The lambda reads the field, not a local. If the constructor invoked the
                    // listener before returning, the field would still be unassigned.
                    if (store == null) {
                        Log.w(TAG, "CameraStore callback: store == null, aborting fixed camera population");
                        return;
                    }
                    List<CameraStore.Camera> cams = store.getAllCameras();
                    if (cams == null) return;
                    Set<String> ids = new HashSet<>();
                    // Null cameras and null ids are skipped so the set never holds a null key.
                    for (CameraStore.Camera c : cams) if (c != null && c.id != null) ids.add(c.id);
                    // clear and addAll run under the set's own monitor, which
                    // Collections.synchronizedSet also uses for contains. Readers therefore never
                    // see the half-empty state between the two calls.
                    synchronized (fixedCameraIds) {
                        fixedCameraIds.clear();
                        fixedCameraIds.addAll(ids);
                    }

                    // Ensure fixedCameraWayCache doesn't contain stale entries for ids that no longer exist
                    synchronized (fixedCameraWayCache) {
                        // Removing through the keySet view deletes the map entries. Iterating that
                        // view is not synchronized by the wrapper, hence the explicit lock on the
                        // map. This drops cached way matches for cameras that left the store.
                        fixedCameraWayCache.keySet().removeIf(k -> !ids.contains(k));
                    }

                    Log.d(TAG, "Fixed camera ids updated: count=" + ids.size());
                } catch (Exception e) {
                    Log.w(TAG, "Fixed camera id population failed", e);
                }
            }).start();

            // If we do have a recent location, process it on callback to produce immediate feedback
            try {
                // Skipped without permission, because getLastLocation would throw.
                if (!hasLocationPermission()) {
                    Log.d(TAG, "Skipping immediate onNewLocation: no location permission");
                } else {
                    try {
                        // The success listener runs on the main thread and can receive null when
                        // the provider has no cached fix.
                        fused.getLastLocation().addOnSuccessListener(location -> {
                            // Gives feedback as soon as camera data exists, without waiting up to
                            // 5 s for the first requested update.
                            if (location != null) onNewLocation(location);
                        }).addOnFailureListener(e -> Log.w(TAG, "getLastLocation failed in CameraStore listener", e));
                    } catch (SecurityException se) {
                        Log.w(TAG, "SecurityException while calling getLastLocation in CameraStore listener", se);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "getLastLocation failed", e);
            }
        });

        // The channel must exist before the foreground notification that names CHANNEL_ID is
        // posted in onStartCommand.
        createChannel();

        // load initial preference value for radius
        loadPrefs();

        // Register local broadcast listener for radius changes
        android.content.IntentFilter filter = new android.content.IntentFilter("com.seldabex.alerter.ACTION_RADIUS_CHANGED");
        // LocalBroadcastManager delivers only in-process broadcasts. The matching unregister is in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(radiusReceiver, filter);
    }

    /**
     * Also runs when the system recreates the sticky service, possibly with a null intent. The
     * intent is never read, so that case needs no handling.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand - startId=" + startId + " flags=" + flags);
        // The first start goes foreground and subscribes. Later starts only return the sticky
        // flag.
        if (!running) {
            if (!hasLocationPermission()) {
                Log.w(TAG, "Missing location permission - stopping service");
                // Without permission there is nothing to monitor. START_NOT_STICKY stops the
                // system from restarting the service automatically.
                stopSelf();
                return START_NOT_STICKY;
            }
            Notification note = buildServiceNotification("Monitoring for speed cameras...");
            // A service launched with startForegroundService must call startForeground promptly.
            // This happens before the potentially slower location request.
            startForeground(NOTIF_ID, note);
            // Also begins the background poll when permission holds.
            requestLocationUpdates();
            running = true;
        }
        // START_STICKY asks the system to recreate the service after it is killed. That goes
        // through onCreate and this method again with running reset.
        return START_STICKY;
    }

    /**
     * Tapping the notification opens MainActivity.
     */
    private Notification buildServiceNotification(String text) {
        Intent main = new Intent(this, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
        // FLAG_IMMUTABLE is mandatory for PendingIntents on Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(this, 0, main,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ongoing and low priority, so the status entry cannot be swiped away and does not make a
        // sound.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Speed Camera Alerter")
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pi)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    /**
     * Registers the low-importance channel used by the service notification. Calling it again for
     * an existing id does not create a duplicate channel.
     */
    private void createChannel() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // A missing NotificationManager leaves the channel unregistered and returns quietly.
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "Location Monitor",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Monitors location to detect nearby speed cameras");
        nm.createNotificationChannel(ch);
    }

    /**
     * Either fine or coarse permission counts. Coarse-only fixes often report accuracy worse than
     * 80 m and are then dropped by onNewLocation.
     */
    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Subscribes to location updates and starts the report poll. Both steps need fused to exist
     * and location permission.
     */
    private void requestLocationUpdates() {
        if (fused == null) { Log.w(TAG, "FusedLocationProviderClient is null - cannot request updates"); return; }
        if (!hasLocationPermission()) { Log.w(TAG, "requestLocationUpdates called without permission"); return; }
        LocationRequest req;
        try {
            // Asks for high-accuracy fixes about every 5 s, but accepts them as often as every 2 s
            // when other apps cause faster updates.
            req = LocationRequest.create()
                    .setInterval(5000)
                    .setFastestInterval(2000)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } catch (NoClassDefFoundError e) {
            req = LocationRequest.create()
                    .setInterval(5000)
                    .setFastestInterval(2000)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        // Only the newest fix of a batched result is processed. Earlier fixes in the same batch
        // never reach onNewLocation.
        callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult r) {
                if (r == null) return;
                Location last = r.getLastLocation();
                if (last == null) return;
                onNewLocation(last);
            }

            @Override
            public void onLocationAvailability(LocationAvailability availability) {
                // Only logged. Losing availability does not pause alerting or polling.
                Log.d(TAG, "Location availability: " + (availability != null && availability.isLocationAvailable()));
            }
        };

        try {
            // Delivering on the main looper means onNewLocation's pre-filter runs on the main
            // thread. That is why the heavy work is handed to a worker thread.
            fused.requestLocationUpdates(req, callback, Looper.getMainLooper());
            Log.d(TAG, "Requested location updates");
        } catch (SecurityException se) {
            Log.w(TAG, "SecurityException requesting location updates: " + se.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception requesting location updates", e);
        }
        // Start periodic background poll for user reports only if we have permission
        if (hasLocationPermission()) {
            // The first post runs the poll at once. From then on the runnable reposts itself every
            // BACKGROUND_POLL_MS.
            try { pollHandler.post(backgroundPoll); } catch (Exception ignored) {}
        } else {
            Log.d(TAG, "Not starting backgroundPoll: no location permission");
        }
    }

    /**
     * Called when a new location is produced by the OS.
     * We perform lightweight steps on the main thread (distance + schedule fetch),
     * but move heavier work (parsing tiles, WayMatching, speed smoothing, alerts)
     * to a background thread to avoid blocking the UI/location callback thread.
     */
    private void onNewLocation(Location loc) {
        // Fixes that arrive before the camera store has loaded are dropped entirely and do not
        // become the previous sample.
        if (store == null || !store.isLoaded()) return;

        // Captured before the overwrite so the worker still compares against the fix that preceded
        // this one, even if more fixes arrive while it runs.
        final Location previousLocation = lastLocation;
        // Set before the accuracy check, so a fix rejected for poor accuracy still becomes the
        // previous sample for the next speed and heading estimate.
        lastLocation = loc; // update immediately on calling thread so other code can reference lastLocation

        final double userLat = loc.getLatitude();
        final double userLon = loc.getLongitude();
        Log.d(TAG, "New location: " + userLat + ", " + userLon);

        // lightweight initial accuracy check (avoid heavy work if bad)
        if (loc.hasAccuracy()) {
            // Fixes that carry no accuracy value skip this filter.
            float acc = loc.getAccuracy();
            // An accuracy radius over 80 m ends processing. No report fetch is scheduled for such
            // a fix either.
            if (acc > 80.0f) {
                Log.d(TAG, "Skipping onNewLocation due to poor accuracy: " + acc + "m");
                return;
            }
        }

        // Re-arm any suppressed zones (fast, local)
        DedupeManager.rearmByDistance(userLat, userLon);

        // Get nearby fixed cameras (fast, local lookup). This avoids constructing heavy candidate lists on UI thread.
        List<CameraStore.Camera> nearbyFixed = store.getNearby(userLat, userLon, CHECK_RADIUS_METERS);

        // Build a lightweight candidate list (no heavy compute here)
        List<CameraStore.Camera> candidates = new ArrayList<>();
        // The candidate list holds fixed and user cameras together. The worker tells them apart
        // later through fixedCameraIds.
        if (nearbyFixed != null) candidates.addAll(nearbyFixed);
        // Iterating a synchronizedList requires holding its lock, because fetchNearbyUserReports
        // replaces and removes entries in it.
        synchronized (userCameras) {
            for (CameraStore.Camera u : userCameras) {
                // Same haversine distance as the worker's recheck. A user camera 149 m away is
                // kept at the default 150 m radius.
                double d = distanceMeters(userLat, userLon, u.lat, u.lon);
                if (d <= CHECK_RADIUS_METERS) {
                    candidates.add(u);
                    Log.d(TAG, "User camera within range (pre-filter): " + u.id + " (" + d + "m)");
                }
            }
        }

        // If no candidates, we still probably want to schedule a background fetch of user reports.
        // Do that quickly (non-blocking) and exit fast so calling thread isn't blocked.
        if (candidates.isEmpty()) {
            Log.d(TAG, "No nearby cameras (pre-filter)");
            // schedule background fetch to refresh user camera reports (non-blocking)
            fetchNearbyUserReports(userLat, userLon, (int) CHECK_RADIUS_METERS);
            // Returns before the worker starts, so the speed average and the debounce counters
            // change only on fixes that have candidates.
            return;
        }

        // Copy camera types snapshot to pass into background work (avoid concurrent map modification)
        final Map<String,String> typesSnapshot;
        // The snapshot is taken under the map's lock. A later Firestore merge cannot change the
        // types the worker reads.
        synchronized (userCameraTypes) {
            typesSnapshot = new HashMap<>(userCameraTypes);
        }

        // Heavy work on background thread
        new Thread(() -> {
            // Everything below may block on tile downloads, so it runs off the main thread. The
            // finally clause runs on every exit, including the early return after the debounce
            // check.
            try {
                // compute speed (m/s) - try Location.getSpeed() then previous-based fallback
                double rawSpeed = 0.0;
                // A provider-reported speed is preferred. Only when it is missing is speed derived
                // from consecutive fixes.
                if (loc.hasSpeed()) {
                    rawSpeed = loc.getSpeed();
                } else {
                    // fallback: estimate from distance/time between previous and current samples
                    try {
                        // Requires a real earlier timestamp and a different object. Processing the
                        // same instance twice would otherwise give a zero time step.
                        if (previousLocation != null && previousLocation.getTime() > 0 && previousLocation != loc) {
                            // Example: fixes stamped 4000 ms apart give dtS = 4.0.
                            double dtS = (loc.getTime() - previousLocation.getTime()) / 1000.0;
                            // Example: 40 m covered in 4.0 s with 10 m accuracy gives 10 m/s. If
                            // the step is under 0.3 s, or accuracy is missing or above 30 m,
                            // rawSpeed stays 0.0 and pulls the average down.
                            if (dtS >= MIN_DT_S && loc.hasAccuracy() && loc.getAccuracy() <= MAX_ACCEPTABLE_ACCURACY_M) {
                                double dist = distanceMeters(previousLocation.getLatitude(), previousLocation.getLongitude(), loc.getLatitude(), loc.getLongitude());
                                rawSpeed = dist / dtS;
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Speed fallback failed", e);
                    }
                }

                // Smooth using EMA to reduce jitter
                lastSmoothedSpeed = SMOOTHING_ALPHA * rawSpeed + (1.0 - SMOOTHING_ALPHA) * lastSmoothedSpeed;
                // The average just computed weights the new sample by 0.85. From 10 m/s, a raw 0.0
                // gives 0.85 × 0 + 0.15 × 10 = 1.5 m/s, which is already below the 2.68 m/s alert
                // threshold.
                double speedMs = lastSmoothedSpeed;
                // Used only for logging. 13.41 m/s divided by 0.44704 is about 30 mph.
                double speedMph = speedMs / MS_PER_MPH;
                Log.d(TAG, "Computed speedMs raw=" + rawSpeed + " smoothed=" + speedMs + " m/s (" + speedMph + " mph)");

                // Sustained speed debounce: require consistent samples above threshold
                if (!isSustainedSpeed(speedMs)) {
                    // A failed debounce ends evaluation of this fix. Because the finally clause
                    // still runs, the report fetch below is followed by another one there.
                    Log.d(TAG, "Skipping alerts: speed not sustained above threshold (effective=" + speedMs + " m/s) consecutive=" + consecutiveAboveCount + " firstAboveTs=" + firstAboveTs);
                    // still schedule background fetch of user reports (so DB stays updated)
                    fetchNearbyUserReports(userLat, userLon, (int) CHECK_RADIUS_METERS);
                    return;
                }

                // Heading estimation from location or previous sample (heavy to do for each candidate so compute once)
                double userHeadingDeg = Double.NaN;
                // Any exception from the location accessors leaves the heading as NaN.
                try {
                    // The provider's bearing is preferred. Otherwise the heading is the
                    // great-circle bearing from the previous fix, taken only when that fix is
                    // strictly older.
                    if (loc.hasBearing()) userHeadingDeg = loc.getBearing();
                    else if (previousLocation != null && previousLocation.getTime() < loc.getTime()) {
                        userHeadingDeg = bearingBetween(previousLocation.getLatitude(), previousLocation.getLongitude(), userLat, userLon);
                    }
                } catch (Exception ignored) {}

                // Acquire current-location WayMatch once (heavy: tile fetch + matching)
                WayMatch userMatch = findNearestWayMatchForLatLon(userLat, userLon);
                // Without a user match, only the distance-based bypass and the relaxed fallback
                // can accept a camera.
                if (userMatch == null) {
                    Log.d(TAG, "userMatch == null for current location");
                }

                // Dynamic segment match threshold based on check radius
                double dynamicSegMatchThreshold = Math.max(5.0, Math.min(80.0, CHECK_RADIUS_METERS * 1.0));
                // The threshold just computed is the radius clamped to 5..80 m. Since the radius
                // itself is 50..500, it ends up between 50 and 80 m. At the default 150 m it is 80
                // m.
                Log.d(TAG, "Dynamic segMatchThreshold=" + dynamicSegMatchThreshold + "m (CHECK_RADIUS_METERS=" + CHECK_RADIUS_METERS + ")");

                // Evaluate each candidate (heavy) — do NOT touch UI here except to delegate to UI handlers
                Set<String> alertedIds = new HashSet<>();
                // Each camera is tested by way id, then segment distance and heading, then the
                // distance bypasses. It then passes dedupe and is dispatched to the foreground UI
                // or the alert service.
                for (CameraStore.Camera cam : candidates) {
                    // Entries without an id cannot be cached or deduplicated, so they are skipped.
                    if (cam == null || cam.id == null) continue;

                    double camLat = cam.lat;
                    double camLon = cam.lon;
                    double distance = distanceMeters(userLat, userLon, camLat, camLon);
                    // The distance is recomputed for every candidate, including fixed ones from
                    // store.getNearby. The alert text and both distance bypasses use this value.
                    if (distance > CHECK_RADIUS_METERS) {
                        Log.d(TAG, "Camera " + cam.id + " skipped: distance " + distance + " > radius " + CHECK_RADIUS_METERS);
                        continue;
                    }

                    // Use precomputed WayMatch for the camera if available, otherwise compute and cache
                    boolean isFixed = fixedCameraIds.contains(cam.id);
                    // A cache hit avoids any tile parsing. A miss falls through to
                    // getOrComputeCameraWayMatch, which may download a tile on this worker thread.
                    WayMatch camMatch;
                    if (isFixed) {
                        camMatch = fixedCameraWayCache.get(cam.id);
                    } else {
                        camMatch = userCameraWayCache.get(cam.id);
                    }
                    if (camMatch == null) {
                        // A camera id not yet in fixedCameraIds, for example while that set is
                        // still being filled, is cached in the user map instead.
                        camMatch = getOrComputeCameraWayMatch(cam.id, camLat, camLon, isFixed);
                        if (camMatch == null) {
                            // still null — we'll rely on fallbacks below; log for debugging
                            Log.d(TAG, "camMatch still null after compute for " + cam.id);
                        } else {
                            Log.d(TAG, "camMatch computed for " + cam.id + " way=" + camMatch.wayId + " segDist=" + camMatch.segDist);
                        }
                    }

                    // Try waymatch-based check first (only if both present)
                    boolean passesWayMatch = false;
                    // The exact match needs both lookups to have found a nearest vertex.
                    if (userMatch != null && camMatch != null) {
                        Long uw = userMatch.wayId;
                        Long cw = camMatch.wayId;
                        if (uw != null && cw != null) {
                            // equals compares the boxed way ids by value. Identical ids from
                            // different lookups are separate Long objects outside the small-value
                            // cache.
                            passesWayMatch = uw.equals(cw);
                            if (passesWayMatch) {
                                Log.d(TAG, "Map-match accepted by exact wayId match userWay=" + uw);
                            } else {
                                Log.d(TAG, "WayId mismatch: userWay=" + uw + " camWay=" + cw);
                            }
                        } else {
                            Log.d(TAG, "WayId(s) null: userWay=" + uw + " camWay=" + cw);
                        }
                    } else {
                        Log.d(TAG, "Map-match skipped: userMatch or camMatch null (userMatch=" + (userMatch != null) + " camMatch=" + (camMatch != null) + ")");
                    }

                    // Fallback: segment-distance + heading check if waymatch failed or was unavailable
                    if (!passesWayMatch && userMatch != null && camMatch != null &&
                            userMatch.segIdx >= 0 && camMatch.segIdx >= 0) {
                        // The fallback needs a known segment on both sides (segIdx -1 means none).
                        // The farther of the two segment distances must be within the dynamic
                        // threshold, and the segment bearings must differ by at most 30° when both
                        // are known.
                        try {
                            // Example: user 12 m and camera 40 m from their nearest segments give
                            // 40 m, which passes an 80 m threshold.
                            double maxSegDist = Math.max(userMatch.segDist, camMatch.segDist);
                            if (maxSegDist <= dynamicSegMatchThreshold) {
                                // heading check when both segment bearings are known
                                if (!Double.isNaN(userMatch.segBearing) && !Double.isNaN(camMatch.segBearing)
                                        && angleDiff(userMatch.segBearing, camMatch.segBearing) > ANGLE_THRESH) {
                                    // Bearings follow the vertex order in the tile. Segments drawn
                                    // in opposite directions therefore differ by about 180° and
                                    // are rejected here.
                                    Log.d(TAG, "Segment match rejected due to heading diff user=" + userMatch.segBearing + " cam=" + camMatch.segBearing);
                                } else {
                                    passesWayMatch = true;
                                    Log.d(TAG, "Map-match accepted by segment-distance fallback maxSeg=" + maxSegDist + " segIdx_user=" + userMatch.segIdx + " segIdx_cam=" + camMatch.segIdx);
                                }
                            } else {
                                Log.d(TAG, "Segment fallback: segDist too large user=" + userMatch.segDist + " cam=" + camMatch.segDist);
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "Segment-distance fallback error", e);
                        }
                    }

                    // Additional bypass: if user is physically very close to the camera, allow through.
                    if (!passesWayMatch && distance <= BYPASS_MAPMATCH_DISTANCE_M) {
                        // The bypass still requires at least 6 mph of smoothed speed.
                        if (speedMs >= MIN_ALERT_SPEED_MS) {
                            Log.d(TAG, "Map-match BYPASS: user within " + distance + "m <= " + BYPASS_MAPMATCH_DISTANCE_M + "m and speed ok (" + (speedMs / MS_PER_MPH) + " mph)");
                            passesWayMatch = true;
                        }
                    }

                    // Debug: print the wayIds considered and the match result so far
                    Long dbgUserWay = userMatch != null ? userMatch.wayId : null;
                    // Used only in the debug line that follows.
                    Long dbgCamWay  = camMatch  != null ? camMatch.wayId  : null;
                    Log.d(TAG, "Map-match for cam " + cam.id + ": userWay=" + dbgUserWay + " camWay=" + dbgCamWay + " => " + passesWayMatch);

                    // If still false but relaxed matching is enabled, allow very close cameras as fallback.
                    if (!passesWayMatch && ENABLE_RELAXED_WAY_MATCH && distance <= 8.0) {
                        // The heading affects only which message is logged. Acceptance depends on
                        // the 8 m distance alone.
                        if (Double.isNaN(userHeadingDeg)) {
                            Log.d(TAG, "Map-match accepted by RELAXED fallback (phys distance <= 8.0m)");
                        } else {
                            Log.d(TAG, "Map-match accepted by RELAXED fallback (phys distance <= 8.0m) with userHeading available");
                        }
                        passesWayMatch = true;
                    }

                    // Cameras failing every matching stage never reach dedupe.
                    if (!passesWayMatch) {
                        Log.d(TAG, "Skipping camera " + cam.id + " because map-match failed");
                        continue;
                    }

                    // Use a stable dedupe key that isolates per camera id
                    String dedupeKey = "geo|" + cam.id;
                    // The "geo|" prefix with the camera id gives each camera its own dedupe state,
                    // so a fixed and a user camera with different ids are tracked separately.
                    boolean can = DedupeManager.shouldTrigger(dedupeKey, userLat, userLon, camLat, camLon, CHECK_RADIUS_METERS);
                    Log.d(TAG, "Dedupe check for " + dedupeKey + " => " + can);
                    if (!can) {
                        Log.d(TAG, "Skipping camera " + cam.id + " because dedupe prevented trigger");
                        continue;
                    }

                    // Mark dedupe so we don't re-trigger while in-passing
                    DedupeManager.markTriggered(dedupeKey, userLat, userLon);

                    // Delegate to UI or service to show alert — pass camera type based on snapshot
                    String camType = typesSnapshot.getOrDefault(cam.id, "mobile_camera");
                    // A static flag read from the worker thread decides between an in-app dialog
                    // and a separate foreground alert service.
                    if (MainActivity.isInForeground) {
                        // send local broadcast so MainActivity shows the dialog (must run on main thread)
                        Intent dlg = new Intent("com.seldabex.alerter.SHOW_MARKER_DIALOG");
                        // Id, coordinates and type are what MainActivity's receiver gets for the
                        // dialog.
                        dlg.putExtra("cam_id", cam.id);
                        dlg.putExtra("cam_lat", cam.lat);
                        dlg.putExtra("cam_lon", cam.lon);
                        dlg.putExtra("cam_type", camType);
                        // Posted to the main looper so the broadcast is sent from the main thread,
                        // as the earlier note asks.
                        Handler mainH = new Handler(Looper.getMainLooper());
                        mainH.post(() -> {
                            LocalBroadcastManager.getInstance(LocationDetectionService.this).sendBroadcast(dlg);
                            Log.d(TAG, "Broadcasted SHOW_MARKER_DIALOG for mobile camera id=" + cam.id);
                        });
                        // alertedIds records dispatched cameras for this fix only. It is rebuilt
                        // on every worker run.
                        alertedIds.add(cam.id);
                    } else {
                        // The intent is built on the worker thread but started on the main thread
                        // below.
                        Intent alertIntent = new Intent(this, AlertForegroundService.class);
                        alertIntent.putExtra("title", "Speed Camera Nearby");
                        // %.0f rounds the distance, so 123.6 m is shown as "124m". The default
                        // locale decides the digits used.
                        alertIntent.putExtra("text", String.format("%s — %.0fm", cam.id, distance));
                        alertIntent.putExtra("cam_lat", cam.lat);
                        alertIntent.putExtra("cam_lon", cam.lon);
                        alertIntent.putExtra("cam_type", camType);
                        Handler mainH = new Handler(Looper.getMainLooper());
                        // A service started this way must call startForeground itself soon after
                        // it starts.
                        mainH.post(() -> startForegroundService(alertIntent));
                        alertedIds.add(cam.id);
                        Log.d(TAG, "Alert triggered for camera: " + cam.id + " distance=" + distance + "m cam_type=" + camType);
                    }
                }

            } catch (Exception processEx) {
                // Any failure ends evaluation of the remaining candidates for this fix. The report
                // fetch in finally still runs.
                Log.w(TAG, "onNewLocation processing error", processEx);
            } finally {
                // After processing, also schedule background fetch of nearby user reports for DB freshness
                fetchNearbyUserReports(userLat, userLon, (int) CHECK_RADIUS_METERS);
            }
        }).start();
    }

    // ----------------- Way-match helpers and WayMatch -----------------
    private static class WayMatch {
        /**
         * Null when the nearest vertex's feature had no properties or no id other than -1.
         */
        final Long wayId;
        /**
         * Distance to the closest vertex, not to the closest segment, so on long straight segments
         * it can be much larger than segDist.
         */
        final double bestDist;
        /**
         * The vertex array of the feature that held the closest vertex.
         */
        final JSONArray coords; // LineString coordinates
        /**
         * The segment fields come from a separate pass over all features. They can therefore
         * describe a segment of a different way than wayId.
         */
        final int segIdx;       // nearest segment start index (coords.get(segIdx)..coords.get(segIdx+1))
        /**
         * Stays Double.MAX_VALUE when no feature had two or more vertices. The segment fallback
         * then fails its threshold test.
         */
        final double segDist;   // distance to that segment (m)
        /**
         * NaN when no segment was found. The heading test in the segment fallback is skipped when
         * either bearing is NaN.
         */
        final double segBearing; // bearing of that segment start->end in degrees

        /**
         * Leaves the segment fields unset: segIdx -1 excludes this match from the segment
         * fallback.
         */
        WayMatch(Long wayId, double bestDist, JSONArray coords) {
            this.wayId = wayId;
            this.bestDist = bestDist;
            this.coords = coords;
            this.segIdx = -1;
            this.segDist = Double.MAX_VALUE;
            this.segBearing = Double.NaN;
        }

        /**
         * Used by findNearestWayMatchForLatLon with the vertex result and the segment result.
         */
        WayMatch(Long wayId, double bestDist, JSONArray coords, int segIdx, double segDist, double segBearing) {
            this.wayId = wayId;
            this.bestDist = bestDist;
            this.coords = coords;
            this.segIdx = segIdx;
            this.segDist = segDist;
            this.segBearing = segBearing;
        }
    }

    // Simple cache entry for tiles
    private static class TileCacheEntry {
        /**
         * The full response body as read, with a newline after each line.
         */
        final String json;
        /**
         * Time of the download in epoch milliseconds, compared against the 7-day TTL.
         */
        final long ts;
        /**
         * Entries are created only after a non-empty successful download.
         */
        TileCacheEntry(String j, long t) { json = j; ts = t; }
    }

    // Convert lat/lon to tile XY for given zoom (XYZ tiles)
    private int[] latLonToTileXY(double lat, double lon, int z) {
        // Standard Web Mercator tile indexing. At lat 0, lon 0, z 13, n = 8192 gives x = floor(0.5
        // × 8192) = 4096. For y, tan 0 + 1/cos 0 = 1 and ln 1 = 0, so y = floor(0.5 × 8192) =
        // 4096.
        int[] xy = new int[2];
        double latRad = Math.toRadians(lat);
        double n = Math.pow(2.0, z);
        xy[0] = (int) Math.floor((lon + 180.0) / 360.0 * n);
        xy[1] = (int) Math.floor((1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * n);
        return xy;
    }

    /**
     * Download tile JSON (z must be the pregenerated zoom).
     * path: {GH_PAGES_TILES_BASE}/{z}/{x}/{y}.json
     */
    private String getTileJson(int z, int x, int y) {
        // The same z/x/y string keys the in-memory cache and forms the URL path.
        String key = z + "/" + x + "/" + y;
        try {
            long now = System.currentTimeMillis();
            TileCacheEntry e = tileCache.get(key);
            // A hit is served without network access. Example: an entry fetched 3 days ago is
            // returned, and one fetched 8 days ago is refetched.
            if (e != null && (now - e.ts) < TILE_CACHE_TTL_MS) {
                Log.d(TAG, "Tile cache hit: " + key);
                return e.json;
            }

            // The URL path mirrors the tile key as {z}/{x}/{y}.json under the configured base.
            String urlStr = GH_PAGES_TILES_BASE + "/" + z + "/" + x + "/" + y + ".json";
            HttpURLConnection conn = null;
            try {
                URL u = new URL(urlStr);
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("GET");
                // With 6 s for connecting and 6 s for reading, one call can block its worker for
                // more than 12 s.
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                conn.setRequestProperty("User-Agent", "com.seldabex.alerter/1.0 (contact@example.com)");
                // Any status other than 200, redirects included, returns null without caching, so
                // the next lookup tries again.
                int code = conn.getResponseCode();
                if (code != 200) {
                    Log.w(TAG, "Tile HTTP code: " + code + " for " + urlStr);
                    return null;
                }
                try (InputStream is = conn.getInputStream();
                     BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String line;
                    StringBuilder sb = new StringBuilder();
                    while ((line = br.readLine()) != null) sb.append(line).append('\n');
                    // An empty body is treated like a failure: null and not cached.
                    String result = sb.length() > 0 ? sb.toString() : null;
                    if (result != null) {
                        // The cache time is taken after the read completes, not when the request
                        // started.
                        tileCache.put(key, new TileCacheEntry(result, System.currentTimeMillis()));
                        Log.d(TAG, "Tile fetched and cached: " + key + " size=" + result.length());
                    } else {
                        Log.w(TAG, "Empty tile JSON for " + urlStr);
                    }
                    // On a success, the same text just cached is handed back to the caller.
                    return result;
                }
            } catch (Exception e2) {
                Log.w(TAG, "Tile fetch failed for " + urlStr, e2);
                return null;
            } finally {
                if (conn != null) {
                    // Disconnect runs on every path through the inner try, including the early
                    // return on a bad status.
                    try { conn.disconnect(); } catch (Exception ignored) {}
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getTileJson outer error", e);
            return null;
        }
    }

    // Find nearest way using tile found for a lat/lon and compute segment match info
    private WayMatch findNearestWayMatchForLatLon(double lat, double lon) {
        // Any parse or shape error falls to the outer catch and makes the whole lookup return
        // null.
        try {
            // compute tile that contains this lat/lon at pregenerated zoom
            int[] xy = latLonToTileXY(lat, lon, PREGENERATED_Z);
            // The tile holding the point at zoom 13. A point just across a tile edge uses the
            // neighbouring tile, and ways beyond the edge are not searched.
            int tx = xy[0];
            int ty = xy[1];

            // Build tile key (for logging) matching server path {z}/{x}/{y}.json
            String tileKey = PREGENERATED_Z + "/" + tx + "/" + ty;
            // Built only for the log line. The actual request is made inside getTileJson.
            String tileUrl = GH_PAGES_TILES_BASE + "/" + PREGENERATED_Z + "/" + tx + "/" + ty + ".json";
            Log.d(TAG, "findNearestWayMatchForLatLon: tileKey=" + tileKey + " url=" + tileUrl + " for point " + lat + "," + lon);

            // May hit the network. A null result means no match, so the callers fall back to
            // distance-only checks.
            String json = getTileJson(PREGENERATED_Z, tx, ty);
            if (json == null) {
                Log.d(TAG, "findNearestWayMatchForLatLon: no tile JSON for key=" + tileKey);
                return null;
            }

            // Parsed as a GeoJSON FeatureCollection. Each coordinate is a [lon, lat] pair in
            // GeoJSON order, which is why index 0 is read as longitude.
            JSONObject root = new JSONObject(json);
            JSONArray features = root.optJSONArray("features");
            // A tile without features yields no match rather than an empty WayMatch.
            if (features == null || features.length() == 0) {
                Log.d(TAG, "findNearestWayMatchForLatLon: no features in tile " + tileKey);
                return null;
            }

            // The vertex search and the segment search below keep separate bests across all
            // features.
            double bestDistToVertex = Double.MAX_VALUE;
            Long bestWayId = null;
            JSONArray bestCoords = null;

            // Also compute best segment info by iterating over segments of each line
            double bestSegDist = Double.MAX_VALUE;
            int bestSegIdx = -1;
            double bestSegBearing = Double.NaN;

            // Each coordinate entry must be a [lon, lat] pair. Any other nesting throws, and the
            // outer catch returns null for the whole lookup.
            for (int i = 0; i < features.length(); i++) {
                JSONObject f = features.getJSONObject(i);
                JSONObject props = f.optJSONObject("properties");
                Long wayId = null;
                if (props != null) {
                    // -1 is the sentinel for a missing or non-numeric id, so a feature whose real
                    // id is -1 would also count as having none.
                    long wid = props.optLong("id", -1L);
                    if (wid != -1L) wayId = wid;
                }
                JSONObject geom = f.optJSONObject("geometry");
                // Features without geometry or with no coordinates are skipped and contribute to
                // neither search.
                if (geom == null) continue;
                JSONArray coords = geom.optJSONArray("coordinates");
                if (coords == null || coords.length() == 0) continue;

                // compute distance to each vertex (as before)
                for (int j = 0; j < coords.length(); j++) {
                    JSONArray c = coords.getJSONArray(j);
                    double lon2 = c.getDouble(0);
                    double lat2 = c.getDouble(1);
                    double d = distanceMeters(lat, lon, lat2, lon2);
                    // Strict less-than keeps the earliest feature on equal distances.
                    if (d < bestDistToVertex) {
                        bestDistToVertex = d;
                        bestWayId = wayId;
                        bestCoords = coords;
                    }
                }

                // also compute segment distances (point -> segment)
                for (int s = 0; s < coords.length() - 1; s++) {
                    // A segment joins consecutive vertices s and s+1, so a single-vertex feature
                    // has no segments.
                    JSONArray a = coords.getJSONArray(s);
                    JSONArray b = coords.getJSONArray(s + 1);
                    double lon1 = a.getDouble(0), lat1 = a.getDouble(1);
                    double lon2 = b.getDouble(0), lat2 = b.getDouble(1);
                    // Projects the point onto the segment in a local flat approximation. This is
                    // adequate at the tens-of-metres scale being compared.
                    double d = pointToSegmentDistanceMeters(lat, lon, lat1, lon1, lat2, lon2);
                    // As with vertices, the first segment wins on ties. Its bearing is recorded in
                    // the direction a to b.
                    if (d < bestSegDist) {
                        bestSegDist = d;
                        bestSegIdx = s;
                        // bearing of segment a->b
                        bestSegBearing = bearingBetween(lat1, lon1, lat2, lon2);
                    }
                }
            }

            // Null here means no feature had any vertex.
            if (bestCoords == null) {
                Log.d(TAG, "findNearestWayMatchForLatLon: no candidate coords found for point " + lat + "," + lon);
                return null;
            }
            Log.d(TAG, "findNearestWayMatchForLatLon: bestWayId=" + bestWayId + " segDist=" + bestSegDist + "m vertexDist=" + bestDistToVertex + " segIdx=" + bestSegIdx + " bearing=" + bestSegBearing + " for point " + lat + "," + lon);
            // The vertex-based way and the segment-based fields are combined into one match even
            // when they come from different features.
            return new WayMatch(bestWayId, bestDistToVertex, bestCoords, bestSegIdx, bestSegDist, bestSegBearing);
        } catch (Exception e) {
            Log.w(TAG, "findNearestWayMatchForLatLon error", e);
            return null;
        }
    }

    /**
     * Get a cached WayMatch for a camera id (fixed or user). If absent, compute using
     * findNearestWayMatchForLatLon, store it in the appropriate cache, then return it.
     * This method is intentionally blocking and should only be called from background threads.
     */
    private WayMatch getOrComputeCameraWayMatch(String camId, double camLat, double camLon, boolean isFixed) {
        // Blocking. On a cache miss it may download a tile, so the callers use it only from worker
        // threads.
        try {
            // Fixed and user cameras keep separate caches, so each can be pruned by its own id
            // source.
            Map<String, WayMatch> cache = isFixed ? fixedCameraWayCache : userCameraWayCache;
            WayMatch existing = cache.get(camId);
            if (existing != null) {
                Log.d(TAG, "WayMatch cache hit for cam " + camId + " way=" + existing.wayId + " dist=" + existing.bestDist + "m");
                return existing;
            }
            Log.d(TAG, "WayMatch cache miss for cam " + camId + " - computing now");
            // The camera's own coordinates are matched against the tile covering them, possibly a
            // different tile from the user's.
            WayMatch wm = findNearestWayMatchForLatLon(camLat, camLon);
            if (wm != null) {
                // Only non-null results are cached. A failed lookup is retried on the next
                // encounter with this camera.
                cache.put(camId, wm);
                Log.d(TAG, "WayMatch computed and cached for cam " + camId + " way=" + wm.wayId + " dist=" + wm.bestDist + "m");
                return wm;
            } else {
                Log.d(TAG, "WayMatch compute returned null for cam " + camId);
            }
            return wm;
        } catch (Exception e) {
            Log.w(TAG, "getOrComputeCameraWayMatch failed for " + camId, e);
            return null;
        }
    }

    // ----------------- end way-match helpers -----------------

    private void loadPrefs() {
        // Any exception, for example a ClassCastException from a non-int stored value, is logged
        // and leaves the current radius unchanged.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Read into a temporary first so we can validate and not overwrite CHECK_RADIUS_METERS with an invalid value.
            int tmp = prefs.getInt("pref_check_radius_m", 150);
            // A stored zero or negative value keeps whatever radius is already in use instead of
            // clamping it up to 50.
            if (tmp <= 0) {
                // Keep existing CHECK_RADIUS_METERS and warn — don't clobber it with 0.
                Log.w(TAG, "loadPrefs: invalid pref_check_radius_m=" + tmp + " - keeping existing: " + CHECK_RADIUS_METERS);
            } else {
                // Example: a stored 600 becomes 500, and a stored 30 becomes 50.
                CHECK_RADIUS_METERS = Math.max(MIN_RADIUS_METERS, Math.min(MAX_RADIUS_METERS, tmp));
            }
            Log.d(TAG, "loadPrefs: CHECK_RADIUS_METERS=" + CHECK_RADIUS_METERS);
        } catch (Exception e) {
            Log.w(TAG, "loadPrefs failed", e);
        }
    }

    /**
     * Queries a latitude band in Firestore, trims the results to a true circle, and replaces the
     * user camera list, type map and way cache with the results. Way matches for new reports are
     * precomputed on a separate thread.
     */
    private void fetchNearbyUserReports(double userLat, double userLon, int radiusMeters) {
        try {
            FirebaseFirestore db = FirebaseFirestore.getInstance();

            // Treats one degree of latitude as 111 km. 150 m gives about 0.00135 degrees.
            // Longitude is not filtered in the query, so the band spans all longitudes until the
            // haversine check below.
            double latRange = radiusMeters / 111000.0;
            double minLat = userLat - latRange;
            double maxLat = userLat + latRange;

            CollectionReference col = db.collection("cameras");
            // Firestore allows range filters like these on one field. The result is every report
            // in the latitude band.
            col.whereGreaterThanOrEqualTo("lat", minLat)
               .whereLessThanOrEqualTo("lat", maxLat)
               .get()
               .addOnSuccessListener(snap -> {
                    // The success listener runs on the main thread, so this block only builds maps
                    // and merges them. Tile work is moved to the thread below.
                    try {
                        // Build fast-reference maps on the calling thread (quick operations only)
                        final Map<String, CameraStore.Camera> foundCameras = new HashMap<>();
                        final Map<String,String> foundTypes = new HashMap<>();
                        // A null snapshot leaves both maps empty. The merge then clears the user
                        // camera list and type map.
                        if (snap == null) { /* nothing to process */ }
                        else {
                            for (DocumentSnapshot doc : snap.getDocuments()) {
                                // Reports flagged removed are treated as absent and will be pruned
                                // from the shared lists.
                                Boolean removed = doc.getBoolean("removed");
                                if (removed != null && removed) continue;
                                Double dlat = doc.getDouble("lat");
                                Double dlon = doc.getDouble("lon");
                                // Reports without valid numeric coordinates are skipped.
                                if (dlat == null || dlon == null || Double.isNaN(dlat) || Double.isNaN(dlon)) continue;
                                double d = distanceMeters(userLat, userLon, dlat, dlon);
                                // The circular cut inside the band. A report 160 m away is dropped
                                // at a 150 m radius.
                                if (d > radiusMeters) continue;

                                String id = doc.getId();
                                int count = 1;
                                // A missing or unreadable count defaults to 1.
                                try { Long l = doc.getLong("count"); if (l != null) count = l.intValue(); } catch(Exception ignored){}
                                String docType = doc.getString("type");
                                // Reports without a type are labelled mobile_camera, the same
                                // default onNewLocation uses.
                                if (docType == null || docType.isEmpty()) docType = "mobile_camera";

                                // Keyed by document id, so each report appears once.
                                foundCameras.put(id, new CameraStore.Camera(id, dlat, dlon, count));
                                foundTypes.put(id, docType);
                            }
                        }

                        // Cache WayMatches in background to avoid blocking callback thread
                        new Thread(() -> {
                            // Runs the blocking way lookups off the listener's thread. It works on
                            // the local maps built above, not on the shared lists.
                            try {
                                for (Map.Entry<String, CameraStore.Camera> e : foundCameras.entrySet()) {
                                    String id = e.getKey();
                                    CameraStore.Camera cam = e.getValue();
                                    if (id == null || cam == null) continue;
                                    // skip if already cached from previous passes
                                    if (userCameraWayCache.containsKey(id)) continue;
                                    try {
                                        double lat = cam.lat;
                                        double lon = cam.lon;
                                        // compute & cache in background (uses getOrComputeCameraWayMatch to centralize logging)
                                        try {
                                            // Passing false stores the result in the user cache,
                                            // so the later put repeats an existing entry.
                                            WayMatch wm = getOrComputeCameraWayMatch(id, lat, lon, false);
                                            if (wm != null) {
                                                userCameraWayCache.put(id, wm);
                                                Log.d(TAG, "Cached user camera WayMatch id=" + id + " way=" + wm.wayId + " dist=" + wm.bestDist + "m");
                                            } else {
                                                Log.d(TAG, "WayMatch compute returned null for user camera id=" + id);
                                            }
                                        } catch (Exception e2) {
                                            Log.w(TAG, "WayMatch compute error for user camera id=" + id, e2);
                                        }
                                    } catch (Exception e2) {
                                        Log.w(TAG, "WayMatch compute error for user camera id=" + id, e2);
                                    }
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "Background WayMatch caching failed", e);
                            }
                        }).start();

                        // Merge results back into shared lists on-thread (cheap), but don't block heavy ops
                        synchronized (userCameras) {
                            // Reports no longer returned by the latest query are dropped. The list
                            // therefore mirrors the most recent successful result around the
                            // latest position.
                            userCameras.removeIf(c -> !foundCameras.containsKey(c.id));
                            for (Map.Entry<String, CameraStore.Camera> e : foundCameras.entrySet()) {
                                String id = e.getKey();
                                CameraStore.Camera newCam = e.getValue();
                                boolean updated = false;
                                // Linear search by id. An entry is replaced only when its
                                // coordinates or the count-derived field changed, so unchanged
                                // objects stay in place.
                                for (int i = 0; i < userCameras.size(); i++) {
                                    CameraStore.Camera existing = userCameras.get(i);
                                    if (existing.id.equals(id)) {
                                        // Double.compare treats NaN and signed zeros consistently,
                                        // unlike ==.
                                        if (Double.compare(existing.lat, newCam.lat) != 0
                                                || Double.compare(existing.lon, newCam.lon) != 0
                                                || existing.confidence != newCam.confidence) {
                                            userCameras.set(i, newCam);
                                        }
                                        updated = true;
                                        break;
                                    }
                                }
                                // Ids not already present are appended.
                                if (!updated) userCameras.add(newCam);
                            }
                        }
                        // The type map is rebuilt to hold exactly the ids from this result.
                        synchronized (userCameraTypes) {
                            userCameraTypes.keySet().removeIf(k -> !foundTypes.containsKey(k));
                            for (Map.Entry<String,String> e : foundTypes.entrySet()) userCameraTypes.put(e.getKey(), e.getValue());
                        }
                        synchronized (userCameraWayCache) {
                            // foundTypes has the same keys as foundCameras, so way matches for
                            // reports that vanished are discarded here.
                            userCameraWayCache.keySet().removeIf(k -> !foundTypes.containsKey(k));
                        }

                    } catch (Exception ex) {
                        Log.w(TAG, "fetchNearbyUserReports: processing error", ex);
                    }
                }).addOnFailureListener(e -> Log.w(TAG, "fetchNearbyUserReports: Firestore query failed", e));
        } catch (Exception e) {
            Log.w(TAG, "fetchNearbyUserReports outer failure", e);
        }
    }

    // --- Sustained-speed debounce helper ---
    // Returns true if speedMs is above MIN_ALERT_SPEED_MS and has been above threshold for the configured sustained time & sample count.
    // Otherwise resets the counters and returns false.
    private boolean isSustainedSpeed(double speedMs) {
        // Called once per worker run that reaches it. The counters persist across fixes until a
        // sample at or below the threshold resets them.
        long now = System.currentTimeMillis();
        synchronized (speedDebounceLock) {
            // Strictly above 2.68224 m/s. A smoothed speed of exactly 6 mph counts as below and
            // resets the run.
            if (speedMs > MIN_ALERT_SPEED_MS) {
                // Only the first qualifying sample of a run sets the start time.
                if (firstAboveTs == 0L) {
                    firstAboveTs = now;
                }
                // Example: a sample at t = 0 gives count 1 and returns false. The next at t = 2000
                // gives count 2, and since 2000 ≥ 500 it returns true. Later qualifying samples
                // keep returning true.
                consecutiveAboveCount++;
                if (consecutiveAboveCount >= DEBOUNCE_REQUIRED_SAMPLES && (now - firstAboveTs) >= DEBOUNCE_REQUIRED_MS) {
                    return true;
                }
                return false;
            } else {
                // reset on any sample not above the threshold
                consecutiveAboveCount = 0;
                // Clearing the start time lets the next qualifying sample begin a new run.
                firstAboveTs = 0L;
                return false;
            }
        }
    }
    // ---------------------------------------

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Undoes the work of onCreate and onStartCommand in reverse: location updates, receiver, poll,
     * foreground state.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy - removing updates and stopping foreground");
        if (fused != null && callback != null) {
            // Removal needs the same callback object that was registered.
            try { fused.removeLocationUpdates(callback); } catch (Exception e) { Log.w(TAG, "Exception removing location updates", e); }
            // Cleared so a repeated call does not try to remove it twice.
            callback = null;
        }
        // unregister broadcast receiver
        try { LocalBroadcastManager.getInstance(this).unregisterReceiver(radiusReceiver); } catch (Exception ignored) {}
        // stop background polling
        try { pollHandler.removeCallbacks(backgroundPoll); } catch (Exception ignored) {}
        // true also removes the ongoing notification.
        stopForeground(true);
        // Cleared for completeness. A new service instance starts with its own field set to false.
        running = false;
        super.onDestroy();
    }

    // ---- helpers ----

    private double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        // Mean Earth radius in metres, shared by the haversine and projection helpers.
        final double R = 6371000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        // Haversine formula. Example: 0.001° of latitude at the same longitude gives about 111.2
        // m.
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLon/2) * Math.sin(dLon/2);
        // atan2 with both square roots keeps the angle stable for very small and nearly antipodal
        // distances.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        return R * c;
    }

    // Shortest angular difference in degrees (0..180)
    private double angleDiff(double a, double b) {
        // The absolute value first removes sign, and modulo folds multiples of 360. Example: 350
        // and 10 give 340, which is reported as 20.
        double diff = Math.abs(a - b) % 360.0;
        return (diff > 180.0) ? 360.0 - diff : diff;
    }

    // Distance from point P to segment A-B in meters (approx using equirectangular projection)
    private double pointToSegmentDistanceMeters(double pLat, double pLon,
                                                double aLat, double aLon,
                                                double bLat, double bLon) {
        // convert to radians & approximate meters using local projection
        final double R = 6371000.0;
        // Longitude differences are scaled by the cosine of P's latitude, which is accurate over
        // the short distances compared here.
        double latRef = Math.toRadians(pLat);

        // P in metres relative to A: east in x, north in y.
        double x = Math.toRadians(pLon - aLon) * Math.cos(latRef) * R;
        double y = Math.toRadians(pLat - aLat) * R;

        // B in metres relative to A, so the segment runs from the origin to (x1, y1).
        double x1 = Math.toRadians(bLon - aLon) * Math.cos(latRef) * R;
        double y1 = Math.toRadians(bLat - aLat) * R;

        double dot = x * x1 + y * y1;
        double seglen2 = x1 * x1 + y1 * y1;
        double t = 0.0;
        // t is P's projection along the segment, clamped to the endpoints. A zero-length segment
        // keeps t = 0, giving the distance to A.
        if (seglen2 != 0.0) t = Math.max(0.0, Math.min(1.0, dot / seglen2));

        double cx = x1 * t;
        double cy = y1 * t;
        double dx = x - cx;
        double dy = y - cy;
        // Example: A at the origin, B 100 m east, and P 30 m north of the 50 m point give t = 0.5
        // and a distance of 30 m.
        return Math.sqrt(dx*dx + dy*dy);
    }

    // Bearing from point A to point B in degrees (0..360)
    private double bearingBetween(double lat1, double lon1, double lat2, double lon2) {
        // Initial great-circle bearing from A toward B, measured clockwise from north.
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double lam1 = Math.toRadians(lon1);
        double lam2 = Math.toRadians(lon2);
        double y = Math.sin(lam2-lam1) * Math.cos(phi2);
        double x = Math.cos(phi1)*Math.sin(phi2) - Math.sin(phi1)*Math.cos(phi2)*Math.cos(lam2-lam1);
        // atan2 yields -180..180 degrees once converted. Example: due east along the equator gives
        // 90.
        double theta = Math.atan2(y, x);
        // Adding 360 and taking the remainder maps -90 to 270, so results always fall in [0, 360).
        double deg = (Math.toDegrees(theta) + 360.0) % 360.0;
        return deg;
    }
}
