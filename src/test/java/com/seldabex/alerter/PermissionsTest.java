/*
 * Robolectric tests for PermissionsActivity and the FloatingIconService it toggles. Most buttons
 * open a confirming AlertDialog and act only after its positive button, which press clicks. The
 * tests check the permission requests, the services started and stopped, the settings screens
 * opened, the stored preferences and the checkboxes that reflect granted access. Each test starts
 * from a fresh process with a newly set-up activity, and service intents are taken from the
 * activity's shadow one at a time.
 */
package com.seldabex.alerter;

import static com.seldabex.alerter.Host.app;
import static com.seldabex.alerter.Host.idle;
import static com.seldabex.alerter.Host.idleFor;
import static com.seldabex.alerter.Host.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The Permissions screen and the floating icon it switches on. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * Rebuilt by setUp for every test, so started-service and started-activity queues never carry
     * over.
     */
    private PermissionsActivity screen;

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
        screen = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
    }

    /**
     * The cast assumes the button opened an appcompat AlertDialog; a button that opened no dialog
     * would make this fail.
     */
    private void press(int button) {
        screen.findViewById(button).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private Intent nextService() {
        // Consumes one started service and returns null when there is none, so a null result shows
        // that nothing was started since the last call.
        return shadowOf(screen).getNextStartedService();
    }

    @Test
    public void startAsksForLocationFirstThenRunsDetectionAndStopEndsIt() {
        assertEquals("Permissions", screen.getSupportActionBar().getTitle().toString());
        Button start = screen.findViewById(R.id.btn_start_detect);
        Button stop = screen.findViewById(R.id.btn_stop_detect);

        // Only fine location is requested at first: from Android 11, a request that also asks for
        // background location is refused whole.
        press(R.id.btn_start_detect);
        // From Android 11 a request that adds background location is refused whole.
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertNull(nextService());
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result is delivered by hand with request code 2001, which must match the code the
        // activity handles. Detection starts only after the grant.
        screen.onRequestPermissionsResult(2001, shadowOf(screen).getLastRequestedPermission().requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        Intent detection = nextService();
        assertEquals(LocationDetectionService.class.getName(), detection.getComponent().getClassName());
        // The service is told not to alert at once on start. The stored running flag and the
        // button states switch together.
        assertTrue(detection.getBooleanExtra("suppressImmediateAlert", false));
        assertTrue(prefs("alerter_prefs").getBoolean("detection_running", false));
        assertFalse(start.isEnabled());
        assertTrue(stop.isEnabled());

        press(R.id.btn_stop_detect);
        assertEquals(LocationDetectionService.class.getName(), shadowOf(screen).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs("alerter_prefs").getBoolean("detection_running", true));
        assertTrue(start.isEnabled());

        // With the permission held, OK starts it straight away.
        press(R.id.btn_start_detect);
        assertEquals(LocationDetectionService.class.getName(), nextService().getComponent().getClassName());
        assertEquals("Running detection", start.getText().toString());
    }

    @Test
    public void testAlertNeedsBluetoothPermissionThenPlaysSilentlyAtTheStoredVolume() {
        ((SeekBar) screen.findViewById(R.id.seek_volume)).setProgress(40);
        assertEquals(40, prefs("alerter_prefs").getInt("max_volume", 100));

        press(R.id.btn_test_alert);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Even after 300 ms no alert service starts while BLUETOOTH_CONNECT is missing.
        idleFor(300);
        assertNull(nextService());

        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        press(R.id.btn_test_alert);
        AudioManager audio = app().getSystemService(AudioManager.class);
        // The music stream is set to the stored fraction of its maximum, for example 40% of 15
        // rounds to 6.
        assertEquals(Math.round(0.4f * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The alert service is not started at once, only after a delay; 250 ms of looper time is
        // enough for it to start.
        assertNull(nextService());
        idleFor(250);
        Intent alert = nextService();
        assertEquals(AlertForegroundService.class.getName(), alert.getComponent().getClassName());
        assertEquals("Test Alert", alert.getStringExtra("title"));
        assertTrue(alert.getBooleanExtra("suppress_notification", false));
    }

    @Test
    public void accessButtonsOpenTheirSettingsAndBoxesShowTheGrants() {
        // Rows match buttons by index. Only the battery request carries data, the package URI, and
        // the other two open their settings screens with no data.
        String[][] expected = {
                { "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", null },
                { "android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS", null },
                { Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "package:com.seldabex.alerter" } };
        int[] buttons = { R.id.btn_enable_notifications, R.id.btn_enable_dnd, R.id.btn_battery_opt };
        for (int i = 0; i < buttons.length; i++) {
            press(buttons[i]);
            Intent opened = shadowOf(screen).getNextStartedActivity();
            assertEquals(expected[i][0], opened.getAction());
            assertEquals(expected[i][1], opened.getDataString());
        }

        CheckBox notifications = screen.findViewById(R.id.cb_notifications);
        CheckBox dnd = screen.findViewById(R.id.cb_dnd);
        assertFalse(notifications.isChecked() || dnd.isChecked());
        // Listing the app's listener component in the secure setting and granting policy access
        // make the two grants visible. A newly set-up activity then shows both boxes checked.
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                "com.seldabex.alerter/com.seldabex.alerter.MyNotificationListener");
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        PermissionsActivity again = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.cb_notifications)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_dnd)).isChecked());
    }

    private static View floatingIcon(ShadowWindowManagerImpl wm) {
        // The icon is taken to be the first ImageView among the views added to the window manager;
        // the method returns null once it has been removed.
        for (View v : wm.getViews()) if (v instanceof ImageView) return v;
        return null;
    }

    @Test
    public void floatingIconAsksForOverlayThenShowsDragsOpensAndGoes() {
        Button toggle = screen.findViewById(R.id.btn_toggle_icon);
        assertEquals("Show Floating Icon", toggle.getText().toString());
        toggle.performClick();
        // Without overlay permission, the toggle first opens the overlay settings for a result,
        // and the service starts only when that result comes back with the permission granted.
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(FloatingIconService.class.getName(), nextService().getComponent().getClassName());
        assertEquals("Hide Floating Icon", toggle.getText().toString());

        ServiceController<FloatingIconService> icon = Robolectric.buildService(FloatingIconService.class).create();
        ShadowWindowManagerImpl wm = Shadow.extract(icon.get().getSystemService(WindowManager.class));
        View view = floatingIcon(wm);
        // The drag moves the icon by the touch delta (50, 80). The expected 150 and 180 match a
        // starting position of 100, 100: 100 + 50 = 150 and 100 + 80 = 180.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60, 90, 0));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        assertEquals(150, params.x);
        assertEquals(180, params.y);
        // Releasing the touch still opens MainActivity after a drag. Because the start comes from
        // a service context, the intent must carry FLAG_ACTIVITY_NEW_TASK.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60, 90, 0));
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Destroying the service removes the icon view from the window manager.
        icon.destroy();
        assertNull(floatingIcon(wm));

        // With the icon shown, the toggle stops the service directly, with no dialog, and the
        // label goes back.
        toggle.performClick();
        assertEquals(FloatingIconService.class.getName(), shadowOf(screen).getNextStoppedService().getComponent().getClassName());
        assertEquals("Show Floating Icon", toggle.getText().toString());
    }
}
