/*
 * Robolectric tests that start MainActivity from its launcher intent through Host.launch and check
 * what each launch shows: the home destination, the onboarding dialog and how it is deferred or
 * ended, the share and review prompts that depend on a stored launch count, drawer and
 * options-menu navigation, and reactions to local broadcasts. Launches within one test share the
 * application's shared preferences, and that is how counts and flags carry from one launch to the
 * next. Dialogs are read through ShadowDialog, so a test resets it before a launch that should
 * show nothing.
 */
package com.seldabex.alerter;

import static com.seldabex.alerter.Host.idle;
import static com.seldabex.alerter.Host.idleFor;
import static com.seldabex.alerter.Host.launch;
import static com.seldabex.alerter.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.Navigation;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Runs before every test so that launches do not meet static state left by an earlier test, in
     * particular a local broadcast manager still bound to an earlier application, which would keep
     * the broadcasts sent below from reaching this activity's receivers.
     */
    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
    }

    /**
     * Returns null both when no dialog has been shown since the last reset and when the latest one
     * has been dismissed; the cast assumes the activity's dialogs are appcompat AlertDialogs.
     */
    private static AlertDialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? (AlertDialog) d : null;
    }

    private static String title(AlertDialog d) {
        // The title is read from appcompat's alertTitle view, so it is the text as rendered,
        // including any line break.
        return ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static void click(AlertDialog d, int which) {
        // Idling after the click lets work the handler posts to the main looper, such as a started
        // activity or a stored flag, finish before the caller asserts.
        d.getButton(which).performClick();
        idle();
    }

    private static void onboarded() {
        // commit writes synchronously, so the flag is stored before the following launch reads it
        // and the onboarding dialog never becomes the latest dialog.
        prefs("alerter_prefs").edit().putBoolean("onboarding_shown", true).commit();
    }

    @Test
    public void launchShowsHomeAndOnboardingWalksFourStepsToDone() {
        MainActivity a = launch(null).get();
        assertEquals(R.id.nav_home, Navigation.findNavController(a, R.id.nav_host_fragment_content_main)
                .getCurrentDestination().getId());
        assertNotNull(a.findViewById(R.id.toolbar));
        assertNotNull(a.findViewById(R.id.btnReportCamera));

        // The same dialog object is kept across the steps: each positive click changes its title
        // and button in place while it stays showing.
        AlertDialog d = shownDialog();
        assertEquals("Welcome to\nSpeed Camera Alerter", title(d));
        Button next = d.getButton(DialogInterface.BUTTON_POSITIVE);
        // Steps 1 to 3 each end in one click, three clicks in all, which leaves the dialog on step
        // 4 with the button labelled Done.
        for (int step = 1; step < 4; step++) {
            next.performClick();
            assertTrue(d.isShowing());
        }
        assertEquals("Alert the community", title(d));
        assertEquals("Done", next.getText().toString());
        next.performClick();
        assertFalse(d.isShowing());
        assertTrue(prefs("alerter_prefs").getBoolean("onboarding_shown", false));

        // After the reset, only a dialog from the second launch can be found, so the null result
        // shows that the stored flag alone suppresses onboarding.
        ShadowDialog.reset();
        launch(null);
        assertNull(shownDialog());
    }

    @Test
    public void onboardingNotNowDefersTwoLaunchesAndCancelEndsIt() {
        launch(null);
        // The neutral button defers onboarding: the two launches after it show no dialog, and the
        // third shows it again.
        click(shownDialog(), DialogInterface.BUTTON_NEUTRAL);
        for (int i = 0; i < 2; i++) {
            ShadowDialog.reset();
            launch(null);
            assertNull(shownDialog());
        }
        launch(null);
        AlertDialog again = shownDialog();
        assertNotNull(again);
        // The negative button ends onboarding for good by storing the same flag that Done stores.
        click(again, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs("alerter_prefs").getBoolean("onboarding_shown", false));
    }

    @Test
    public void sixthLaunchOffersShareAndTenthOpensStoreForReview() throws Exception {
        onboarded();
        // A stored count of 5 makes this launch the sixth, which offers sharing.
        prefs("alerter_launch_prefs").edit().putInt("launch_count", 5).commit();
        MainActivity a = launch(null).get();
        AlertDialog share = shownDialog();
        assertEquals("Enjoying the app?", title(share));
        click(share, DialogInterface.BUTTON_POSITIVE);
        // getNextStartedActivity consumes the intent, so the second half of the test sees only
        // what the tenth launch starts.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.seldabex.alerter"));

        // 10th launch: no store answers the review request, so the store page opens instead;
        // the update check finds no store either and shows nothing.
        prefs("alerter_launch_prefs").edit().putInt("launch_count", 9).commit();
        ShadowDialog.reset();
        MainActivity tenth = launch(null).get();
        // The store page is opened only after the review request has failed off the main thread,
        // so the test polls with Host.waitFor, up to 200 rounds of 25 ms each, about 5 seconds,
        // idling the looper every round.
        Host.waitFor(() -> shadowOf(tenth).peekNextStartedActivity() != null);
        assertEquals("market://details?id=com.seldabex.alerter",
                shadowOf(tenth).getNextStartedActivity().getDataString());
        assertNull(shownDialog());
        assertTrue(prefs("alerter_launch_prefs").getBoolean("review_prompted", false));
    }

    @Test
    public void drawerAndOptionsMenuReachEachDestination() {
        onboarded();
        MainActivity a = launch(null).get();
        Menu drawer = a.<com.google.android.material.navigation.NavigationView>findViewById(R.id.nav_view).getMenu();

        drawer.performIdentifierAction(R.id.nav_map, 0);
        // idleFor moves the looper clock forward 200 ms, so tasks posted with a delay of up to
        // that long also run before the destination is checked.
        idleFor(200);
        assertEquals(R.id.nav_map, Navigation.findNavController(a, R.id.nav_host_fragment_content_main)
                .getCurrentDestination().getId());
        drawer.performIdentifierAction(R.id.nav_home, 0);
        idle();
        assertEquals(R.id.nav_home, Navigation.findNavController(a, R.id.nav_host_fragment_content_main)
                .getCurrentDestination().getId());

        // The arrays are parallel: clicking items[i] must start the activity screens[i]. These
        // items open separate activities instead of changing the navigation destination.
        int[] items = { R.id.settings, R.id.nav_permissions, R.id.nav_pro, R.id.nav_support };
        Class<?>[] screens = { SettingsActivity.class, PermissionsActivity.class,
                ProInformationActivity.class, SupportActivity.class };
        for (int i = 0; i < items.length; i++) {
            drawer.performIdentifierAction(items[i], 0);
            idle();
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }

        // The same id also works as an options-menu item; clickMenuItem returns true only when the
        // activity handles it.
        assertTrue(shadowOf(a).clickMenuItem(R.id.nav_pro));
        assertEquals(ProInformationActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void proTitleFollowsStoredFlagAndGrantBroadcast() {
        onboarded();
        MainActivity a = launch(null).get();
        Menu drawer = a.<com.google.android.material.navigation.NavigationView>findViewById(R.id.nav_view).getMenu();
        // Without a stored pro flag the drawer item keeps its plain title.
        assertEquals("Pro", drawer.findItem(R.id.nav_pro).getTitle().toString());

        prefs("alerter_prefs").edit().putBoolean("isProUser", true).commit();
        // The flag is written before the broadcast is sent, so the title changes only when the
        // activity re-reads the flag on receiving the broadcast.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("com.seldabex.alerter.ACTION_PRO_GRANTED"));
        idle();
        assertEquals("Pro Features Panel", drawer.findItem(R.id.nav_pro).getTitle().toString());
    }

    @Test
    public void bluetoothSelectedStateIsKeptOnlyWhileBluetoothAlertsAreOn() {
        onboarded();
        ActivityController<MainActivity> c = launch(null);
        MainActivity a = c.get();
        Intent state = new Intent("com.seldabex.alerter.ACTION_BT_SELECTED_STATE")
                .putExtra("address", "00:11:22:33:44:55").putExtra("connected", true);

        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("pref_bluetooth_alerts_enabled", true).commit();
        LocalBroadcastManager.getInstance(a).sendBroadcast(state);
        idle();
        // With Bluetooth alerts enabled, the broadcast's connected state is copied into
        // MyAppPrefs.
        assertTrue(prefs("MyAppPrefs").getBoolean("selected_bt_connected", false));

        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("pref_bluetooth_alerts_enabled", false).commit();
        LocalBroadcastManager.getInstance(a).sendBroadcast(state);
        idle();
        // The read defaults to true, so this passes only if false is actually stored: with alerts
        // off, the same broadcast clears the kept state instead of copying it.
        assertFalse(prefs("MyAppPrefs").getBoolean("selected_bt_connected", true));

        // A closed screen no longer listens.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("pref_bluetooth_alerts_enabled", true).commit();
        // After destroy the receiver is gone: alerts are enabled again, yet the broadcast leaves
        // the stored false unchanged.
        c.pause().stop().destroy();
        LocalBroadcastManager.getInstance(a).sendBroadcast(state);
        idle();
        assertFalse(prefs("MyAppPrefs").getBoolean("selected_bt_connected", true));
    }
}
