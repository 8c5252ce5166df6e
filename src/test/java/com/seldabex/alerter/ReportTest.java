/*
 * Covers camera reporting from the main screen and the reminder that leads back to the report
 * dialog, against a simulated location manager and the local Firestore cameras collection. The
 * report helper drives the dialog from the report button through to its positive button. Each
 * assertion then reads the visible snackbar and the stored documents. Reports are checked in a
 * fixed order: first with no permission, then with no fix, then a new report, then one near an
 * existing report (which increments it), then one farther away (which creates a second camera).
 * The reminder test runs the scheduled work at once and follows the notification's tap intent into
 * a relaunch.
 */
package com.seldabex.alerter;

import static com.seldabex.alerter.Host.idle;
import static com.seldabex.alerter.Host.idleFor;
import static com.seldabex.alerter.Host.launch;
import static com.seldabex.alerter.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Reporting a camera from the main screen, and the reminder that leads back to it. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
        prefs("alerter_prefs").edit().putBoolean("onboarding_shown", true).commit();
    }

    /**
     * Builds a fresh GPS fix with 5 m accuracy, stamped with the current wall-clock time.
     */
    static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    static void placeDevice(double lat, double lon) {
        LocationManager lm = Host.app().getSystemService(LocationManager.class);
        shadowOf(lm).simulateLocation(fix(lat, lon));
    }

    static List<DocumentSnapshot> cameras() {
        // Reads the whole cameras collection. Documents come back in the order the tests created
        // them, which the index-based reads below rely on.
        return FirebaseFirestore.getInstance().collection("cameras").get().getResult().getDocuments();
    }

    /** The text of the snackbar now showing, if any. */
    private static String snackbar(Activity a) {
        TextView t = find(a.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    /**
     * Searches depth-first, visiting children from last to first, so the most recently added
     * matching view is found first. isShown excludes views that are hidden or inside a hidden
     * parent.
     */
    private static TextView find(View v, int id) {
        if (v.getId() == id && v.isShown()) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                TextView t = find(((ViewGroup) v).getChildAt(i), id);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * The spinner position chooses the type. The test below shows 0 stores mobile_camera and 1
     * stores fixed_camera. The dialog is returned so the caller can check whether it stayed open
     * after submit.
     */
    private static AlertDialog report(MainActivity a, int type, String notes) {
        a.findViewById(R.id.btnReportCamera).performClick();
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) d.findViewById(R.id.spinnerCameraType)).setSelection(type);
        ((EditText) d.findViewById(R.id.editNotes)).setText(notes);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return d;
    }

    @Test
    public void reportButtonAddsThenIncrementsANearbyReport() {
        MainActivity a = launch(null).get();

        // With no location permission, the submit is refused with a snackbar and the dialog is
        // left open.
        AlertDialog d = report(a, 0, "");
        assertEquals("Location permission required — open Permissions.", snackbar(a));
        assertTrue(d.isShowing());
        d.dismiss();

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        report(a, 0, "");
        // Permission alone is not enough: with no fix simulated yet, the report fails with a GPS
        // message.
        assertEquals("Unable to read location — enable GPS or try again", snackbar(a));

        placeDevice(51.5, -0.117);
        long before = System.currentTimeMillis();
        AlertDialog first = report(a, 0, "van on verge");
        idle();
        assertFalse(first.isShowing());
        assertEquals("Report submitted — thanks!", snackbar(a));
        DocumentSnapshot doc = cameras().get(0);
        assertEquals(51.5, doc.getDouble("lat"), 0);
        assertEquals("mobile_camera", doc.getString("type"));
        assertEquals(1L, (long) doc.getLong("count"));
        assertFalse(doc.getBoolean("removed"));
        assertEquals("van on verge", doc.getString("notes"));
        // A mobile camera expires 8 hours after its timestamp, which is 28,800,000 ms.
        assertEquals(8 * 3600_000L, doc.getLong("expiresAt") - doc.getLong("timestamp"));
        assertTrue(doc.getLong("timestamp") >= before);

        // 10 m away: the same camera, now reported as fixed
        placeDevice(51.5, -0.11714);
        report(a, 1, "");
        idle();
        assertEquals("Report submitted — thanks! (existing incremented)", snackbar(a));
        assertEquals(1, cameras().size());
        assertEquals(2L, (long) cameras().get(0).getLong("count"));
        assertEquals("fixed_camera", cameras().get(0).getString("type"));

        // 100 m away: a new fixed camera, which never expires
        placeDevice(51.5009, -0.117);
        report(a, 1, "");
        idle();
        assertEquals(2, cameras().size());
        DocumentSnapshot fixed = cameras().get(1);
        assertFalse(fixed.contains("expiresAt"));
        assertEquals(100L, (long) fixed.getLong("confidence"));
        assertTrue(fixed.getBoolean("hotspot"));

        // A hazard reported at that fixed camera counts for it and leaves it fixed, with no expiry.
        report(a, 2, "");
        idle();
        assertEquals(2L, (long) cameras().get(1).getLong("count"));
        assertEquals("fixed_camera", cameras().get(1).getString("type"));
        assertFalse(cameras().get(1).contains("expiresAt"));
    }

    @Test
    public void reminderRunsThreeDaysLaterAndOpensTheReportDialog() throws Exception {
        MainActivity a = launch(null).get();
        List<WorkInfo> work = WorkManager.getInstance(a).getWorkInfosByTag("alerter_reminder_work").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        // The reminder is queued on launch under its tag, with a delay of 3 days (259,200,000 ms).
        assertEquals(3 * 24 * 3600_000L, work.get(0).getInitialDelayMillis());

        // The notification permission is granted before the delay is marked met, so the worker can
        // post its notification under NOTIFY_ID.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        WorkManagerTestInitHelper.getTestDriver(a).setInitialDelayMet(work.get(0).getId());
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        Notification reminder = shadowOf(nm).getNotification(ReminderWorker.NOTIFY_ID);
        assertNotNull(reminder);

        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("openReport", false));
        // Clears the recorded dialogs so the dialog found below is the one opened by the relaunch,
        // not an earlier one.
        ShadowDialog.reset();
        launch(tap.getExtras());
        // Idles for 300 ms so the report dialog the relaunch opens for openReport is showing
        // before the check.
        idleFor(300);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertNotNull(d.findViewById(R.id.spinnerCameraType));
    }
}
