/*
 * Tests AlertForegroundService and AlertActivity under Robolectric. Each test starts from
 * Host.freshProcess, lets every media source play for one second and records the shadow of each
 * MediaPlayer created, so playingSound can tell which raw resource is playing. Service tests wait
 * with idleFor and read the foreground notification, the AudioManager volumes, speakerphone and
 * mode, and the vibrator shadow. Activity tests launch AlertActivity with fixed camera extras,
 * press its buttons and inspect what it finished, stopped or started.
 */
package com.seldabex.alerter;

import static com.seldabex.alerter.Host.app;
import static com.seldabex.alerter.Host.idleFor;
import static com.seldabex.alerter.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** AlertForegroundService and AlertActivity. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty; the create listener in
     * setUp fills it in creation order.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AudioManager audio;

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
        // The device can play whatever it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        audio = app().getSystemService(AudioManager.class);
    }

    /** The sound now playing. (Robolectric cannot close a file descriptor into the apk, so the
     * service takes its own fallback, MediaPlayer.create with the resource id.) */
    private int playingSound() {
        // Returns the resource id of the first started player, or 0 when none is playing.
        for (ShadowMediaPlayer p : players) {
            if (p.getState() == ShadowMediaPlayer.State.STARTED) return p.getSourceResId();
        }
        return 0;
    }

    private static ServiceController<AlertForegroundService> alert(Intent extras) {
        // Runs onCreate and one onStartCommand with start id 1; a repeat alert calls startCommand
        // again with a new id.
        return Robolectric.buildService(AlertForegroundService.class, extras).create().startCommand(0, 1);
    }

    @Test
    public void alertNotifiesFullScreenPlaysAtTheSetVolumeVibratesAndStops() throws Exception {
        // max_volume is a percentage of the stream maximum: with a maximum of 10, for example, 50
        // gives level 5.
        prefs("alerter_prefs").edit().putInt("max_volume", 50).commit();
        // Level before the alert, which destroying the service must put back.
        int before = audio.getStreamVolume(AudioManager.STREAM_ALARM);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        ServiceController<AlertForegroundService> c = alert(new Intent().putExtra("title", "Speed Camera Nearby")
                .putExtra("text", "cam-1 — 120m").putExtra("cam_lat", 51.5).putExtra("cam_lon", -0.115)
                .putExtra("cam_type", "mobile_camera"));

        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        // The full-screen intent carries the alert's text and coordinates on to AlertActivity.
        Intent full = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(AlertActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("cam-1 — 120m", full.getStringExtra("text"));
        assertEquals(-0.115, full.getDoubleExtra("cam_lon", 0), 0);

        assertEquals(Math.round(max * 0.5f), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(audio.isSpeakerphoneOn());
        // By 150 ms the alert sound is expected to be playing and a 500 ms vibration to have been
        // made.
        idleFor(150);
        assertEquals(R.raw.alert_sound, playingSound());
        assertEquals(500, shadowOf(app().getSystemService(Vibrator.class)).getMilliseconds());

        // Eight seconds after the start the service stops itself; destroy then restores the alarm
        // level read before.
        idleFor(8000);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
        assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void silentHazardAlertPlaysTheHazardSoundWithoutVibrationOnTheChosenRoute() throws Exception {
        // Vibration off and the Bluetooth route chosen; suppress_notification drops the
        // full-screen intent and cam_type "other" picks the hazard sound.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_vibrate_on_warning", false).commit();
        prefs("audio_output_prefs").edit().putBoolean("use_phone_speaker", false).putBoolean("use_bluetooth_audio", true).commit();
        ServiceController<AlertForegroundService> c = alert(new Intent().putExtra("title", "Hazard")
                .putExtra("suppress_notification", true).putExtra("cam_type", "other"));

        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        assertNull(n.fullScreenIntent);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        idleFor(150);
        assertEquals(R.raw.hazard_sound, playingSound());
        assertFalse(shadowOf(app().getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void aRepeatAlertRunsItsOwnEightSecondsAndTheStopRestoresMediaVolumeAndRouting() {
        // A 20 s sound outlasts every timer here, so only the stop timer can end this alert.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        prefs("alerter_prefs").edit().putInt("max_volume", 50).commit();
        // Music level 3 is the value the stop must restore.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        ServiceController<AlertForegroundService> c = alert(new Intent().putExtra("title", "Speed Camera Nearby"));
        assertEquals(Math.round(0.5f * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(audio.isSpeakerphoneOn());

        // Timeline: first start at 0 ms, repeat at 5000 ms; at 9000 ms the service still runs
        // although 8 s have passed since the first start, and by 13100 ms, 8.1 s after the repeat,
        // it has stopped.
        idleFor(5000);
        c.startCommand(0, 2);
        idleFor(4000);
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
        idleFor(4100);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void aShortToneEndingFirstLeavesTheAlertSoundToStartAtFullPlayerVolume() {
        // The provider gives this tone's source 50 ms and every other source 1000 ms, so the tone
        // ends long before the alert sound would.
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_warning_tone", tone.toString()).commit();
        DataSource toneSource = DataSource.toDataSource(app(), tone);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(source.equals(toneSource) ? 50 : 1000, 0));
        // The alarm level already is the set 50 %; the media stream that the players use is scaled to it.
        prefs("alerter_prefs").edit().putInt("max_volume", 50).commit();
        audio.setStreamVolume(AudioManager.STREAM_ALARM, Math.round(0.5f * audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)), 0);
        ServiceController<AlertForegroundService> c = alert(new Intent().putExtra("title", "Speed Camera Nearby"));

        // At 100 ms the short tone has ended but the service has not stopped; by 150 ms the alert
        // sound plays at player volume 1.
        idleFor(100);
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
        idleFor(50);
        assertEquals(R.raw.alert_sound, playingSound());
        for (ShadowMediaPlayer p : players) {
            if (p.getState() == ShadowMediaPlayer.State.STARTED) assertEquals(1f, p.getLeftVolume(), 0);
        }
    }

    /**
     * The keyguard state at the time of the call decides which layout the screen builds.
     */
    private static AlertActivity screen() {
        Intent i = new Intent(app(), AlertActivity.class).putExtra("title", "Speed Camera Nearby")
                .putExtra("text", "cam-1 — 120m").putExtra("cam_lat", 51.5).putExtra("cam_lon", -0.115);
        return Robolectric.buildActivity(AlertActivity.class, i).setup().get();
    }

    @Test
    public void alertScreenLayoutFollowsTheLockAndClosesItself() {
        AlertActivity minimal = screen();
        // Unlocked, the content root is a LinearLayout, and the screen finishes itself after 8 s.
        assertTrue(((android.view.ViewGroup) minimal.findViewById(android.R.id.content)).getChildAt(0) instanceof LinearLayout);
        assertEquals("Speed Camera Nearby", ((TextView) minimal.findViewById(R.id.alert_title)).getText().toString());
        idleFor(8000);
        assertTrue(minimal.isFinishing());

        // With the keyguard locked the screen uses the RelativeLayout and vibrates for 700 ms.
        shadowOf(app().getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(true);
        AlertActivity big = screen();
        assertTrue(((android.view.ViewGroup) big.findViewById(android.R.id.content)).getChildAt(0) instanceof RelativeLayout);
        assertEquals(700, shadowOf(app().getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void muteStopsTheAlertServiceAndItsSoundDismissOnlyCloses() {
        ServiceController<AlertForegroundService> c = alert(new Intent().putExtra("title", "Speed Camera Nearby"));
        idleFor(150);
        assertEquals(R.raw.alert_sound, playingSound());

        AlertActivity dismissed = screen();
        dismissed.findViewById(R.id.btn_dismiss).performClick();
        assertTrue(dismissed.isFinishing());
        // Dismiss only finishes; no service stop is recorded.
        assertNull(shadowOf(dismissed).getNextStoppedService());

        AlertActivity muted = screen();
        muted.findViewById(R.id.btn_mute).performClick();
        assertTrue(muted.isFinishing());
        // Mute finishes and records a stop of AlertForegroundService.
        assertEquals(AlertForegroundService.class.getName(),
                shadowOf(muted).getNextStoppedService().getComponent().getClassName());
        // Android destroys the stopped service; Robolectric leaves that to the test.
        c.destroy();
        // After the service is destroyed no player remains started, so playingSound gives 0.
        assertEquals(0, playingSound());
    }

    /**
     * Registers an activity named pkg + ".Navigate" with a VIEW filter for the scheme, so intents
     * with that scheme resolve to it.
     */
    private static void install(String pkg, String scheme) {
        ComponentName nav = new ComponentName(pkg, pkg + ".Navigate");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(nav);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(nav, filter);
    }

    /**
     * Clicks the navigation button on a new alert screen, checks it finishes and returns the
     * activity it started.
     */
    private static Intent openNavigation() {
        AlertActivity a = screen();
        a.findViewById(R.id.btn_open_nav).performClick();
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void openNavigationPrefersWazeThenMapsThenTheStore() {
        // With no handler the intent is a market: details link; once the first scheme has a
        // handler its URI carries the camera coordinates, and once the second scheme has one it
        // wins and the intent names its package.
        assertEquals("market://details?id=com.google.android.apps.maps", openNavigation().getDataString());
        install("com.google.android.apps.maps", "google.navigation");
        assertEquals("google.navigation:q=51.5,-0.115&mode=d", openNavigation().getDataString());
        install("com.waze", "waze");
        Intent waze = openNavigation();
        assertEquals("com.waze", waze.getPackage());
        assertEquals("waze://?ll=51.5,-0.115&navigate=yes", waze.getDataString());
    }
}
