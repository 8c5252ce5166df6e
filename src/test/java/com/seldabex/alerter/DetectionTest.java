/*
 * Runs LocationDetectionService end to end under Robolectric against the served feed. Each test
 * starts a fresh process with fine location granted; startDetection starts the service and waits
 * until its camera cache file exists, then drive feeds GPS fixes along latitude 51.5 through the
 * shadow LocationManager. Background alerts are read back as started AlertForegroundService
 * intents, and in-app alerts as SHOW_MARKER_DIALOG broadcasts collected on the local broadcast
 * manager. Tests cover one alert per pass, speed and accuracy filters, the in-front route through
 * Home and the map, radius clamping, a missing permission and a cached feed with no network.
 */
package com.seldabex.alerter;

import static com.seldabex.alerter.Host.app;
import static com.seldabex.alerter.Host.idle;
import static com.seldabex.alerter.Host.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Detection over the made-up area of stubs/feed: "Made-up High Street" (way 1001) runs east along
 * latitude 51.5 with the camera cam-high-street at longitude -0.115; "Made-up Cross Lane" (way 1002)
 * crosses it northwards at -0.12 with cam-cross-lane 89 m north of the junction.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectionTest {
    /**
     * 0.0002 degrees times 111.3 km times cos(51.5 degrees) is about 13.9 m.
     */
    private static final double STEP = 0.0002; // about 14 m of longitude here
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Kept so tearDown can destroy it; null when a test never starts the service.
     */
    private ServiceController<LocationDetectionService> service;

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
        Host.serveFeed();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        Host.stopFeed();
    }

    private void startDetection() throws Exception {
        // Starts with the same extra that HomeFragment passes.
        service = Robolectric.buildService(LocationDetectionService.class,
                new Intent().putExtra("suppressImmediateAlert", true)).create().startCommand(0, 1);
        File cache = new File(app().getFilesDir(), "osm_cameras_cache.json");
        // The cache file appears once the feed has been fetched and stored.
        Host.waitFor(cache::exists);
        Thread.sleep(100);
    }

    /** Fixes two seconds apart (the fastest interval asked for) along the High Street. */
    private void drive(double fromLon, double toLon, float speed, float accuracy) throws Exception {
        drive(fromLon, toLon, STEP, speed, accuracy);
    }

    private void drive(double fromLon, double toLon, double step, float speed, float accuracy) throws Exception {
        // Fixes include both ends: -0.1160 to -0.1150 in steps of 0.0002 gives 5 steps and 6
        // fixes.
        int steps = (int) Math.round(Math.abs(toLon - fromLon) / step);
        double dir = Math.signum(toLon - fromLon);
        for (int i = 0; i <= steps; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(51.5);
            l.setLongitude(fromLon + dir * i * step);
            l.setSpeed(speed);
            // East at 90 degrees when longitude grows, west at 270 when it shrinks.
            l.setBearing(dir > 0 ? 90f : 270f);
            l.setAccuracy(accuracy);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(l);
            // Sleeping and idling in turn lets work finishing on other threads and posted back be
            // run before the clock moves two seconds on.
            for (int k = 0; k < 6; k++) {
                Thread.sleep(20);
                idle();
            }
            idleFor(2000);
        }
    }

    /** Keeps each SHOW_MARKER_DIALOG broadcast that detection sends. */
    private void collectMarkerDialogBroadcasts() {
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(MapFragment.ACTION_SHOW_MARKER_DIALOG));
    }

    private static List<Intent> alerts() {
        List<Intent> out = new ArrayList<>();
        Intent i;
        // Drains every started-service intent, so a call also discards earlier ones; only alert
        // service intents are returned.
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(AlertForegroundService.class.getName())) out.add(i);
        }
        return out;
    }

    private static int distanceIn(Intent alert) {
        String text = alert.getStringExtra("text");
        // Text like "cam-high-street — 120m" yields 120: the part between "— " and the trailing
        // "m".
        return Integer.parseInt(text.substring(text.indexOf("— ") + 2, text.length() - 1));
    }

    @Test
    public void drivingTowardsACameraOnTheSameRoadAlertsOnce() throws Exception {
        startDetection();
        assertEquals("Monitoring for speed cameras...", shadowOf(service.get()).getLastForegroundNotification()
                .extras.getString(android.app.Notification.EXTRA_TEXT));

        // 15 m/s is 54 km/h, with 5 m accuracy.
        drive(-0.1195, -0.1130, 15f, 5f);
        List<Intent> alerts = alerts();
        assertEquals(1, alerts.size());
        Intent alert = alerts.get(0);
        assertTrue(alert.getStringExtra("text").startsWith("cam-high-street — "));
        assertTrue(distanceIn(alert) <= 150);
        assertEquals(51.5, alert.getDoubleExtra("cam_lat", 0), 0);
        assertEquals(-0.115, alert.getDoubleExtra("cam_lon", 0), 0);
        assertEquals("mobile_camera", alert.getStringExtra("cam_type"));

        // Turning back before 505 m from where it fired: still the same pass, no new alert.
        drive(-0.1130, -0.1160, 15f, 5f);
        assertEquals(0, alerts().size());
    }

    @Test
    public void slowPassesAndPoorFixesRaiseNothing() throws Exception {
        startDetection();
        // 2 m/s with good accuracy, then 15 m/s with 120 m accuracy; the test expects neither pass
        // to alert.
        drive(-0.1190, -0.1130, 2f, 5f);
        drive(-0.1130, -0.1190, 15f, 120f);
        assertEquals(0, alerts().size());
    }

    @Test
    public void inFrontTheAlertGoesToTheMapAndStoreReportsCarryTheirType() throws Exception {
        Map<String, Object> doc = new HashMap<>();
        doc.put("lat", 51.5);
        doc.put("lon", -0.1235);
        doc.put("type", "other");
        doc.put("count", 1);
        doc.put("removed", false);
        // A report saved to the cameras collection, lying on the High Street west of the junction.
        FirebaseFirestore.getInstance().collection("cameras").document("rep-hazard").set(doc);
        // With the app marked in front, detection is expected to broadcast instead of starting the
        // alert service.
        MainActivity.isInForeground = true;
        collectMarkerDialogBroadcasts();

        startDetection();
        drive(-0.1290, -0.1215, 15f, 5f);
        assertEquals(0, alerts().size());
        assertEquals(1, broadcasts.size());
        assertEquals("rep-hazard", broadcasts.get(0).getStringExtra("cam_id"));
        assertEquals("other", broadcasts.get(0).getStringExtra("cam_type"));
    }

    @Test
    public void onHomeTheAlertComesUpAndFillsTheNextCameraCardOnTheMapItIsGivenOnce() throws Exception {
        // Skips onboarding so Home is the first screen.
        Host.prefs("alerter_prefs").edit().putBoolean("onboarding_shown", true).commit();
        MainActivity main = Host.launch(null).get();
        collectMarkerDialogBroadcasts();
        // Discards services started while launching.
        alerts();

        startDetection();
        drive(-0.1195, -0.1130, 15f, 5f);
        List<Intent> alerts = alerts();
        assertEquals(1, alerts.size());
        Intent alert = alerts.get(0);
        assertEquals("Speed Camera Nearby", alert.getStringExtra("title"));
        assertTrue(alert.getStringExtra("text").startsWith("cam-high-street — "));
        assertEquals(-0.115, alert.getDoubleExtra("cam_lon", 0), 0);
        assertEquals("mobile_camera", alert.getStringExtra("cam_type"));
        // HomeFragment's receiver filled the card with the same id and distance as the alert.
        assertEquals("cam-high-street", ((TextView) main.findViewById(R.id.tvNextCameraName)).getText().toString());
        assertEquals(distanceIn(alert) + "m", ((TextView) main.findViewById(R.id.tvNextCameraDistance)).getText().toString());

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_map, 0);
        idleFor(200);
        LocalBroadcastManager.getInstance(app()).sendBroadcast(broadcasts.get(0));
        idle();
        alerts = alerts();
        assertEquals(1, alerts.size());
        assertTrue(alerts.get(0).getBooleanExtra("suppress_notification", false));
        assertEquals("Fixed Camera", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void radiusBroadcastIsClampedTo50And500() throws Exception {
        startDetection();
        Intent radius = new Intent("com.seldabex.alerter.ACTION_RADIUS_CHANGED");
        // A radius of 20 m is expected to be clamped up to 50 m.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(radius.putExtra("pref_check_radius_m", 20));
        idle();
        // Speed is judged only near a camera and must hold for half a second: in 3.5 m steps
        // the alert comes well before 20 m, so a radius of 20 m would never have let it fire.
        drive(-0.1160, -0.1150, 0.00005, 15f, 5f);
        int near = distanceIn(alerts().get(0));
        assertTrue(near + " m", near <= 50 && near > 20);

        Host.forgetAlerts();
        // A radius of 1000 m is expected to be clamped down to 500 m, so the alert comes between
        // 150 and 500 m.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(radius.putExtra("pref_check_radius_m", 1000));
        idle();
        drive(-0.1250, -0.1180, 15f, 5f);
        int far = distanceIn(alerts().get(0));
        assertTrue(far + " m", far <= 500 && far > 150);
    }

    @Test
    public void withoutLocationPermissionTheServiceStopsItself() {
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // No extras; with fine location denied the service stops itself during its first start.
        service = Robolectric.buildService(LocationDetectionService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void cachedFeedWorksWhileTheFeedIsUnreachable() throws Exception {
        Host.stopFeed();
        // The feed file is copied in as the cache before the service starts, so it has cameras
        // without the network.
        Files.copy(Paths.get("stubs/feed/osm-cameras-feed/osm_cameras.json"),
                new File(app().getFilesDir(), "osm_cameras_cache.json").toPath());
        service = Robolectric.buildService(LocationDetectionService.class).create().startCommand(0, 1);
        Thread.sleep(100);
        // No road tiles either: only the close-range fallback (8 m) can match.
        drive(-0.1160, -0.1150, 15f, 5f);
        List<Intent> alerts = alerts();
        assertEquals(1, alerts.size());
        // The single alert comes within 8 m of the camera.
        assertTrue(distanceIn(alerts.get(0)) <= 8);
    }
}
