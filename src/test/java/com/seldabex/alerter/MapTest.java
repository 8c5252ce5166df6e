/*
 * Robolectric tests for the Map destination of MainActivity, checking which camera markers it
 * draws from the served feed and the Firestore cameras collection, how a long press reports a
 * camera, how votes change counts, and how alerts, the locate button and the on-disk marker cache
 * behave. setUp gives each test a fresh process, starts Host's HTTP server over stubs/feed, marks
 * onboarding as done, grants location and Bluetooth permissions and places the device at 51.5,
 * -0.117 through ReportTest.placeDevice; tearDown stops the server. Tests seed documents with
 * store before openMap so the map's first load sees them, then change the collection and idle so
 * the map can follow. Markers are looked up by position among the map's overlays.
 */
package com.seldabex.alerter;

import static com.seldabex.alerter.Host.idle;
import static com.seldabex.alerter.Host.idleFor;
import static com.seldabex.alerter.Host.launch;
import static com.seldabex.alerter.Host.prefs;
import static com.seldabex.alerter.ReportTest.cameras;
import static com.seldabex.alerter.ReportTest.placeDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Both are set by openMap; map is replaced in the last test because a new map view is created
     * when the destination is shown again.
     */
    private MainActivity activity;
    private MapView map;

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
        Host.serveFeed();
        prefs("alerter_prefs").edit().putBoolean("onboarding_shown", true).commit();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        placeDevice(51.5, -0.117);
    }

    @After
    public void tearDown() {
        Host.stopFeed();
    }

    /**
     * Every document gets exactly these five fields. set without merge replaces the whole
     * document, so a later call with the same id overwrites count and removed.
     */
    private static void store(String id, double lat, double lon, String type, int count, boolean removed) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("lat", lat);
        doc.put("lon", lon);
        doc.put("type", type);
        doc.put("count", count);
        doc.put("removed", removed);
        FirebaseFirestore.getInstance().collection("cameras").document(id).set(doc);
    }

    private void openMap() throws Exception {
        activity = launch(null).get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_map, 0);
        idleFor(200);
        map = mapView();
        // The feed is fetched over HTTP on other threads and its markers are added back on the
        // main looper, so the test polls until both positions it relies on appear.
        Host.waitFor(() -> marker(51.5, -0.115) != null && marker(51.5008, -0.12) != null);
    }

    /** The map view of the Map destination, once it is shown (the drawer item has the same id). */
    private MapView mapView() {
        androidx.fragment.app.Fragment host = activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_content_main);
        androidx.fragment.app.Fragment shown = host.getChildFragmentManager().getPrimaryNavigationFragment();
        // Returns null until the Map fragment is the primary navigation fragment and has a view.
        return shown instanceof MapFragment && shown.getView() != null ? shown.getView().findViewById(R.id.nav_map) : null;
    }

    /** The camera marker at a position, as the map holds it. */
    private Marker marker(double lat, double lon) {
        for (Overlay o : map.getOverlays()) {
            // Markers without a related object are skipped, so only camera markers match. The
            // tolerance of 1e-6 degrees is about 0.1 m of latitude.
            if (o instanceof Marker && ((Marker) o).getRelatedObject() != null
                    && Math.abs(((Marker) o).getPosition().getLatitude() - lat) < 1e-6
                    && Math.abs(((Marker) o).getPosition().getLongitude() - lon) < 1e-6) return (Marker) o;
        }
        return null;
    }

    private MotionEvent at(GeoPoint p, int dy) {
        // Zooming in to 19 and centring on the point keeps it inside the view, so toPixels gives
        // an on-screen position. As a side effect, the map moves.
        map.getController().setZoom(19.0);
        map.getController().setCenter(p);
        Point px = map.getProjection().toPixels(p, null);
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, px.x, px.y + dy, 0);
    }

    private void longPress(double lat, double lon) {
        for (Overlay o : map.getOverlays()) {
            // The long press goes straight to each MapEventsOverlay, bypassing gesture detection,
            // and uses the event only for its position.
            if (o instanceof MapEventsOverlay) ((MapEventsOverlay) o).onLongPress(at(new GeoPoint(lat, lon), 0), map);
        }
        idle();
    }

    private AlertDialog tap(Marker m) {
        // The tap is placed 10 px above the marker's position. The map is drawn once first so that
        // the marker has on-screen bounds to test the tap against. The assertion fails if the
        // marker does not take the tap.
        MotionEvent e = at(m.getPosition(), -10);
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(m.onSingleTapConfirmed(e, map));
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static DocumentSnapshot doc(String id) {
        // The task's result is read at once, so this relies on the get having completed by the
        // time it returns.
        return FirebaseFirestore.getInstance().collection("cameras").document(id).get().getResult();
    }

    @Test
    public void mapShowsFeedAndReportedCamerasAndFollowsTheStore() throws Exception {
        // The seeds cover the display rules checked below. A removed document is hidden. A mobile
        // camera with count 0 is hidden. A fixed camera still shows at -2 and is hidden at -3.
        // Type spellings are mapped to labels, and an unknown type falls back to Mobile Camera.
        store("rep-mobile", 51.5005, -0.117, "mobile_camera", 2, false);
        store("rep-removed", 51.5006, -0.118, "mobile_camera", 3, true);
        store("rep-zero", 51.5007, -0.119, "mobile_camera", 0, false);
        store("rep-fixed-low", 51.5003, -0.116, "fixed_camera", -2, false);
        store("rep-fixed-gone", 51.5004, -0.116, "fixed_camera", -3, false);
        store("rep-synonym-fixed", 51.4995, -0.116, "Fixed-Camera", 1, false);
        store("rep-synonym-other", 51.4996, -0.116, "other_camera", 1, false);
        store("rep-unknown", 51.4997, -0.116, "speed trap", 1, false);
        openMap();

        // Titles have the form label (count), for example fixed_camera with count 1 becomes "Fixed
        // Camera (1)".
        assertEquals("Fixed Camera (1)", marker(51.5, -0.115).getTitle());
        assertEquals("Mobile Camera (2)", marker(51.5005, -0.117).getTitle());
        assertNotNull(marker(51.5003, -0.116));
        assertNull(marker(51.5006, -0.118));
        assertNull(marker(51.5007, -0.119));
        assertNull(marker(51.5004, -0.116));
        assertEquals("Fixed Camera (1)", marker(51.4995, -0.116).getTitle());
        assertEquals("Other (1)", marker(51.4996, -0.116).getTitle());
        assertEquals("Mobile Camera (1)", marker(51.4997, -0.116).getTitle());

        // A later change to the store moves the map: the mobile report is withdrawn, and an alert
        // for a fixed camera shows its new count.
        store("rep-mobile", 51.5005, -0.117, "mobile_camera", 0, true);
        store("rep-synonym-fixed", 51.4995, -0.116, "fixed_camera", 4, false);
        idle();
        assertNull(marker(51.5005, -0.117));
        // The dialog shows the count read from the store at that moment, 4 after the update above,
        // not the count of 1 first seeded.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(MapFragment.ACTION_SHOW_MARKER_DIALOG)
                .putExtra("cam_id", "rep-synonym-fixed").putExtra("cam_lat", 51.4995).putExtra("cam_lon", -0.116));
        idle();
        assertEquals("Reports: 4", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The feed's cameras have no store document to vote on: their dialog only informs.
        AlertDialog feedCamera = tap(marker(51.5, -0.115));
        assertEquals("Fixed Camera", shadowOf(feedCamera).getTitle().toString());
        assertEquals(android.view.View.GONE, feedCamera.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void longPressReportsOnlyNearTheUserAndMergesIntoAFixedCamera() throws Exception {
        openMap();
        // A point 0.01 degree of latitude north, about 1.1 km away, is refused with a toast and
        // opens no type dialog. The point at 51.501, about 111 m away, is accepted, so the limit
        // lies between those distances.
        longPress(51.51, -0.117);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Too far to report ("));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        longPress(51.501, -0.117);
        AlertDialog type = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the type list stores the type other. The saved document also gets an expiresAt
        // field, and the map shows a marker for it straight away.
        shadowOf(type).clickOnItem(2);
        idle();
        DocumentSnapshot other = cameras().get(0);
        assertEquals("other", other.getString("type"));
        assertEquals(51.501, other.getDouble("lat"), 1e-4);
        assertTrue(other.contains("expiresAt"));
        assertNotNull(marker(other.getDouble("lat"), other.getDouble("lon")));

        // Within 20 m of the feed's fixed camera: the report is written into that camera's document.
        longPress(51.5, -0.11501);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        DocumentSnapshot merged = doc("cam-high-street");
        assertTrue(merged.exists());
        assertEquals("fixed_camera", merged.getString("type"));
        assertEquals(100L, (long) merged.getLong("confidence"));
        assertEquals(2, cameras().size());
    }

    @Test
    public void votesRaiseAndLowerCountsAndRemoveAtTheThresholds() throws Exception {
        store("rep-mobile", 51.5005, -0.117, "mobile_camera", 1, false);
        store("cam-high-street", 51.5, -0.115, "fixed_camera", -2, false);
        openMap();

        AlertDialog d = tap(marker(51.5005, -0.117));
        // A positive vote raises the count by one, from 1 to 2.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2L, (long) doc("rep-mobile").getLong("count"));

        // Two negative votes take the mobile report from 2 to 0. At 0 it is marked removed and its
        // marker goes.
        for (int vote = 0; vote < 2; vote++) {
            tap(marker(51.5005, -0.117)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
        }
        assertEquals(0L, (long) doc("rep-mobile").getLong("count"));
        assertTrue(doc("rep-mobile").getBoolean("removed"));
        assertNull(marker(51.5005, -0.117));

        // A fixed camera tolerates more votes against it: one negative vote takes it from -2 to
        // -3, and only then is it marked removed.
        tap(marker(51.5, -0.115)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(-3L, (long) doc("cam-high-street").getLong("count"));
        assertTrue(doc("cam-high-street").getBoolean("removed"));
        assertNull(marker(51.5, -0.115));
    }

    @Test
    public void alertBroadcastLocateButtonAndMarkerCache() throws Exception {
        store("rep-mobile", 51.5005, -0.117, "mobile_camera", 1, false);
        openMap();

        // Besides the dialog, the broadcast starts AlertForegroundService with
        // suppress_notification set, because the map is already showing the alert.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(MapFragment.ACTION_SHOW_MARKER_DIALOG)
                .putExtra("cam_id", "rep-mobile").putExtra("cam_lat", 51.5005).putExtra("cam_lon", -0.117)
                .putExtra("cam_type", "mobile_camera"));
        idle();
        Intent alert = shadowOf(activity).getNextStartedService();
        assertEquals(AlertForegroundService.class.getName(), alert.getComponent().getClassName());
        assertTrue(alert.getBooleanExtra("suppress_notification", false));
        assertEquals("Speed Camera Nearby", alert.getStringExtra("title"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mobile Camera", shadowOf(d).getTitle().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The vote is also written to mobile_alerts_cache.json in the files directory, with the
        // new count of 2.
        String cache = new String(java.nio.file.Files.readAllBytes(
                new java.io.File(activity.getFilesDir(), "mobile_alerts_cache.json").toPath()));
        assertTrue(cache, cache.contains("\"id\":\"rep-mobile\"") && cache.contains("\"count\":2"));

        // The locate button centres on the device's fix.
        placeDevice(51.5011, -0.1161);
        // The idle lets the new fix reach the fragment before the button centres on it. The 1e-3
        // tolerance allows for small rounding.
        idle();
        activity.findViewById(R.id.btnLocateMe).performClick();
        idle();
        assertEquals(51.5011, map.getMapCenter().getLatitude(), 1e-3);

        // The next map view places the cached marker before the store's first answer replaces it.
        FirebaseFirestore.getInstance().collection("cameras").document("rep-mobile").delete();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_home, 0);
        idle();
        nav.getMenu().performIdentifierAction(R.id.nav_map, 0);
        org.robolectric.shadows.ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
        // Running one task at a time stops as soon as the new map view exists. That is before the
        // store's first answer arrives, so the marker found there comes from the cache. The
        // following idle delivers the answer, which lacks the deleted document and so removes the
        // marker.
        while ((map = mapView()) == null) {
            looper.runOneTask();
        }
        assertNotNull(marker(51.5005, -0.117));
        idle();
        assertNull(marker(51.5005, -0.117));
    }
}
