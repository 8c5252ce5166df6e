/*
 * Checks the home, settings, support and policy screens by driving real activities and reading
 * their views, preferences and started intents. The home tests reach the HomeFragment through the
 * navigation host and feed it in two ways: simulated location fixes, or direct calls on its
 * HomeViewModel. The permission result and the detection switch decide whether the detection
 * service is started or stopped. The settings test drives the tone picker, the channel shortcut
 * and the theme list through activity results and preference listeners. The support test follows
 * each button's intent and opens the policy screens it leads to.
 */
package com.seldabex.alerter;

import static com.seldabex.alerter.Host.idle;
import static com.seldabex.alerter.Host.launch;
import static com.seldabex.alerter.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.seldabex.alerter.ui.home.HomeFragment;
import com.seldabex.alerter.ui.home.HomeViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Home, Settings, Support, Privacy and Terms screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
        prefs("alerter_prefs").edit().putBoolean("onboarding_shown", true).commit();
    }

    /**
     * The nav host's primary navigation fragment is the destination now showing. On launch that is
     * the home fragment.
     */
    private static HomeFragment home(MainActivity a) {
        NavHostFragment host = (NavHostFragment) a.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_content_main);
        return (HomeFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void homeSpeedCardFollowsTheFixesWhileItsViewExists() {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> c = launch(null);
        TextView speed = c.get().findViewById(R.id.tvDriverSpeed);
        ShadowLocationManager locations = shadowOf(c.get().getSystemService(LocationManager.class));
        // Each speed in m/s is shown in km/h, rounded: 12.5 becomes 45 and 25 becomes 90. Every
        // fix is stamped with the current elapsed-realtime clock, and each is given 2 s to be
        // shown.
        for (float metresPerSecond : new float[] { 12.5f, 25f }) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(51.5);
            fix.setLongitude(-0.12);
            fix.setSpeed(metresPerSecond);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            locations.simulateLocation(fix);
            Host.idleFor(2000);
            assertEquals(String.valueOf(Math.round(metresPerSecond * 3.6f)), speed.getText().toString());
        }
        // Once the activity is destroyed, no location listeners remain. Updates last only as long
        // as the fragment's view.
        c.pause().stop().destroy();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void homeShowsViewModelCardsAndSwitchRunsDetection() {
        MainActivity a = launch(null).get();
        HomeFragment home = home(a);
        TextView speed = a.findViewById(R.id.tvDriverSpeed);
        TextView limit = a.findViewById(R.id.tvRoadLimit);
        TextView status = a.findViewById(R.id.tvPermissionStatus);
        SwitchCompat detection = a.findViewById(R.id.switchDetection);
        assertEquals("0", speed.getText().toString());
        assertEquals("30", limit.getText().toString());
        assertEquals("Location permission needed", status.getText().toString());
        assertFalse(detection.isChecked());
        // Without permission the home screen registers no location listener at all.
        assertTrue(shadowOf(a.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());

        // Using the fragment as the owner returns the same view model the fragment observes. Its
        // values therefore reach the cards: 47.6 rounds to 48, and a null limit shows as --.
        HomeViewModel vm = new androidx.lifecycle.ViewModelProvider(home).get(HomeViewModel.class);
        vm.setDriverSpeed(47.6f);
        vm.setRoadLimit(null);
        assertEquals("48", speed.getText().toString());
        assertEquals("--", limit.getText().toString());

        // Without permission the switch asks for it and starts nothing yet.
        detection.setChecked(true);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(shadowOf(a).peekNextStartedService() == null);
        // Request code 2001 with -1 (PERMISSION_DENIED) models the user refusing. The switch then
        // turns itself back off.
        home.onRequestPermissionsResult(2001, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { -1 });
        assertFalse(detection.isChecked());

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Calling onResume directly makes the fragment read the permission again and refresh the
        // status text.
        home.onResume();
        assertEquals("Location permission granted", status.getText().toString());
        detection.setChecked(true);
        Intent started = shadowOf(a).getNextStartedService();
        assertEquals(LocationDetectionService.class.getName(), started.getComponent().getClassName());
        // The service is started with suppressImmediateAlert set, and detection_running is stored
        // so the running state is kept in preferences.
        assertTrue(started.getBooleanExtra("suppressImmediateAlert", false));
        assertTrue(prefs("alerter_prefs").getBoolean("detection_running", false));

        detection.setChecked(false);
        assertEquals(LocationDetectionService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs("alerter_prefs").getBoolean("detection_running", true));
    }

    @Test
    public void settingsStoreTheToneOpenTheChannelAndApplyTheTheme() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = c.get();
        assertTrue(a.getSupportActionBar() != null);
        SettingsFragment f = (SettingsFragment) a.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        for (String key : new String[] { "pref_enable_warnings", "pref_vibrate_on_warning", "pref_bluetooth_alerts_enabled" }) {
            assertNotNull(key, f.findPreference(key));
        }

        f.findPreference("pref_warning_tone").performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // The device's media store holds this tone.
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Registers media info for the tone's data source, so the Ringtone lookup used for the
        // summary title can succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), PreferenceManager.getDefaultSharedPreferences(a).getString("pref_warning_tone", null));
        assertEquals(RingtoneManager.getRingtone(a, tone).getTitle(a), f.findPreference("pref_warning_tone").getSummary());
        // The picker's Silent entry answers with no URI: no tone, which is not the default one.
        f.findPreference("pref_warning_tone").performClick();
        // A result with no picked URI stores an empty string, shown as Silent. That is different
        // from a missing value, which would mean the default tone.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(a).getString("pref_warning_tone", null));
        assertEquals("Silent", f.findPreference("pref_warning_tone").getSummary());

        f.findPreference("pref_open_voice_vibrate_settings").performClick();
        Intent channel = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals("speed_alert_channel", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        // Opening the channel settings needs the speed_alert_channel channel, and this check
        // confirms the channel exists.
        assertNotNull(a.getSystemService(NotificationManager.class).getNotificationChannel("speed_alert_channel"));

        ListPreference theme = f.findPreference("theme_preference");
        // callChangeListener returns true only if the listener accepts dark. After idling, night
        // mode is applied and the controller holds a recreated activity.
        assertTrue(theme.callChangeListener("dark"));
        idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertNotSame(a, c.get());
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void supportContactsSharesAndOpensThePolicies() {
        SupportActivity a = Robolectric.buildActivity(SupportActivity.class).setup().get();
        assertEquals(a.getString(R.string.support_title), ((TextView) a.findViewById(R.id.supportHeader)).getText().toString());

        a.findViewById(R.id.btnContact).performClick();
        // Both contact and share start a chooser, so the real intent is read from its
        // EXTRA_INTENT.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + a.getString(R.string.support_email), mail.getDataString());

        a.findViewById(R.id.btnShareApp).performClick();
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.seldabex.alerter"));

        Class<?>[] policies = { PrivacyActivity.class, TermsActivity.class };
        int[] buttons = { R.id.btnPrivacy, R.id.btnTerms };
        String[] headings = { "Privacy Policy", "Terms" };
        // Runs the same steps for each policy screen. The button opens the screen, its text must
        // contain the heading, and the close button finishes it.
        for (int i = 0; i < 2; i++) {
            a.findViewById(buttons[i]).performClick();
            Intent open = shadowOf(a).getNextStartedActivity();
            assertEquals(policies[i].getName(), open.getComponent().getClassName());
            Activity policy = Robolectric.buildActivity(policies[i].asSubclass(Activity.class), open).setup().get();
            assertTrue(((TextView) policy.findViewById(R.id.policyText)).getText().toString().contains(headings[i]));
            policy.findViewById(R.id.btnClosePolicy).performClick();
            assertTrue(policy.isFinishing());
        }
    }
}
