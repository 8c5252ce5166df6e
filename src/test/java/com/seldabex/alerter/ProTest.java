/*
 * Drives the Pro upgrade and the Pro-only panel through Robolectric, with the local Firestore
 * instance and shared preferences standing in for the results. The upgrade test walks the whole
 * purchase path: the upgrade button loads the order page, a deep link with an order id stores it
 * as pending, and capture results passed into the web page's Android bridge either keep the user
 * unpaid or grant Pro. Pro is shown by preference flags, a local broadcast, a users document keyed
 * by the Android ID and a hand-off to MainActivity. The panel tests set the Pro flag before each
 * build, because a panel opened for a non-Pro user finishes at once.
 */
package com.seldabex.alerter;

import static com.seldabex.alerter.Host.app;
import static com.seldabex.alerter.Host.idle;
import static com.seldabex.alerter.Host.idleFor;
import static com.seldabex.alerter.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Pro upgrade (which no store or server here completes) and the Pro panel. */
@RunWith(RobolectricTestRunner.class)
public class ProTest {
    /**
     * Collects every intent that reaches a receiver registered by listen. JUnit builds a fresh
     * test instance per test, so the list starts empty in each one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
        // The Android ID set here is the users document id that the upgrade test later reads back
        // as device-1.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    /**
     * Registers on the local broadcast manager, not the system one, so only in-app broadcasts with
     * this exact action are recorded.
     */
    private void listen(String action) {
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(action));
    }

    /** What the app server's capture page would hand to the page's Android bridge. */
    private static void captureResult(ProInformationActivity a, String json) throws Exception {
        // The bridge's class is not visible to the test, so its onCaptureResult method is found
        // and called by reflection on whatever object was registered under the name Android.
        Object bridge = shadowOf((WebView) a.findViewById(R.id.paypalWebView)).getJavascriptInterface("Android");
        bridge.getClass().getMethod("onCaptureResult", String.class).invoke(bridge, json);
        // Runs the work the bridge posted to the main looper, so the toast, preferences and
        // Firestore writes are in place before the caller asserts.
        idle();
    }

    @Test
    public void upgradeStaysLockedUntilACaptureCompletes() throws Exception {
        ProInformationActivity a = Robolectric.buildActivity(ProInformationActivity.class).setup().get();
        WebView web = a.findViewById(R.id.paypalWebView);
        // Clicking upgrade shows the web view and loads the order-creation page. Nothing is
        // granted at this stage.
        a.findViewById(R.id.btnUpgrade).performClick();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("https://app-server.example/pay/create_order.php", shadowOf(web).getLastLoadedUrl());

        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("speedalerter://pay?order=ORDER-7"));
        // Rebuilding the activity from the deep link is what stores the pending order and sets
        // awaiting_approval. The capture page it loads carries that order id in its form data.
        ProInformationActivity returned = Robolectric.buildActivity(ProInformationActivity.class, back).setup().get();
        SharedPreferences my = prefs("MyAppPrefs");
        assertEquals("ORDER-7", my.getString("pending_order_id", null));
        assertTrue(my.getBoolean("awaiting_approval", false));
        String page = shadowOf((WebView) returned.findViewById(R.id.paypalWebView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("form.append('orderID','ORDER-7')"));
        assertTrue(page.contains("https://app-server.example/pay/capture_order.php"));

        // The top-level status here is not the deciding field. The capture inside purchase_units
        // is still PENDING, so the user stays unpaid and the toast says so.
        captureResult(returned, "{\"status\":\"PAYER_ACTION_REQUIRED\",\"purchase_units\":[{\"payments\":{\"captures\":[{\"status\":\"PENDING\"}]}}]}");
        assertEquals("Payment not completed", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs("alerter_prefs").getBoolean("isProUser", false));

        // Registered only after the failed capture, so a count of one afterwards means the
        // completed capture sent exactly one grant broadcast.
        listen("com.seldabex.alerter.ACTION_PRO_GRANTED");
        // The top-level status is still PAYER_ACTION_REQUIRED, yet this grants Pro. The nested
        // capture status COMPLETED is what is checked, and the payer email is copied into the
        // users document.
        captureResult(returned, "{\"status\":\"PAYER_ACTION_REQUIRED\",\"payer\":{\"email_address\":\"driver@example.com\"},"
                + "\"purchase_units\":[{\"payments\":{\"captures\":[{\"status\":\"COMPLETED\"}]}}]}");
        assertTrue(prefs("alerter_prefs").getBoolean("isProUser", false));
        assertTrue(my.getBoolean("isProUser", false));
        // A completed capture also clears pending_order_id, so a later deep-link return finds no
        // order still waiting.
        assertFalse(my.contains("pending_order_id"));
        assertEquals(1, broadcasts.size());
        DocumentSnapshot user = FirebaseFirestore.getInstance().collection("users").document("device-1").get().getResult();
        assertTrue(user.getBoolean("isPro"));
        assertEquals("driver@example.com", user.getString("email"));
        // On success the activity opens MainActivity and finishes itself, so Back cannot lead to
        // the payment page again.
        assertEquals(MainActivity.class.getName(), shadowOf(returned).getNextStartedActivity().getComponent().getClassName());
        assertTrue(returned.isFinishing());
    }

    @Test
    public void storedProRecordRestoresProAndBillingFindsNoStore() throws Exception {
        // A users document with isPro true already exists, so opening the information screen
        // should restore Pro from it without any payment.
        FirebaseFirestore.getInstance().collection("users").document("device-1")
                .set(Collections.singletonMap("isPro", (Object) true));
        ProInformationActivity a = Robolectric.buildActivity(ProInformationActivity.class).setup().get();
        idle();
        assertTrue(prefs("alerter_prefs").getBoolean("isProUser", false));
        assertTrue(a.isFinishing());

        // On a fresh install the billing check after a purchase finds no store: still unpaid.
        Host.freshProcess();
        // Both preference files are wiped to model a fresh install. Only onboarding_shown is put
        // back in alerter_prefs.
        prefs("alerter_prefs").edit().clear().putBoolean("onboarding_shown", true).commit();
        prefs("MyAppPrefs").edit().clear().commit();
        android.os.Bundle extras = new android.os.Bundle();
        // just_granted_pro makes MainActivity check billing. With no store available in the test,
        // that check does not confirm the purchase.
        extras.putBoolean("just_granted_pro", true);
        MainActivity main = Host.launch(extras).get();
        idleFor(1000);
        // The default passed here is true, so this passes only if false was actually written for
        // isProUser, not merely if the key is missing.
        assertFalse(prefs("alerter_prefs").getBoolean("isProUser", true));
        // The Pro menu entry leads a non-Pro user to the information screen rather than to the
        // panel.
        main.<com.google.android.material.navigation.NavigationView>findViewById(R.id.nav_view).getMenu()
                .performIdentifierAction(R.id.nav_pro, 0);
        assertEquals(ProInformationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void panelClosesForUsersWhoAreNotPro() {
        assertTrue(Robolectric.buildActivity(ProPanelActivity.class).setup().get().isFinishing());
    }

    private static ActivityController<ProPanelActivity> panel() {
        // Each call writes the flag and builds a new, separate panel activity. Later calls
        // therefore pick up whatever is stored in preferences at that moment.
        prefs("alerter_prefs").edit().putBoolean("isProUser", true).commit();
        return Robolectric.buildActivity(ProPanelActivity.class).setup();
    }

    @Test
    public void radiusSliderStoresAndBroadcastsIn25MetreSteps() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app());
        settings.edit().putInt("pref_check_radius_m", 600).commit();
        ProPanelActivity a = panel().get();
        SeekBar seek = a.findViewById(R.id.seek_distance);
        TextView value = a.findViewById(R.id.tv_distance_value);
        // The asserted pairs fit 50 m plus 25 m per step. Eighteen steps gives 500 m, so the
        // stored 600 is held at the top step. Eight steps gives 250 m. A stored 160 lands on step
        // 4, which is 150 m.
        assertEquals(18, seek.getMax());
        assertEquals(18, seek.getProgress());
        assertEquals("500 m", value.getText().toString());

        listen("com.seldabex.alerter.ACTION_RADIUS_CHANGED");
        seek.setProgress(8);
        idle();
        assertEquals("250 m", value.getText().toString());
        // One slider change updates three things: the label, the default preference and an
        // ACTION_RADIUS_CHANGED broadcast carrying the radius in metres under the same key.
        assertEquals(250, settings.getInt("pref_check_radius_m", 0));
        assertEquals(250, broadcasts.get(0).getIntExtra("pref_check_radius_m", 0));

        settings.edit().putInt("pref_check_radius_m", 160).commit();
        assertEquals(4, ((SeekBar) panel().get().findViewById(R.id.seek_distance)).getProgress());
    }

    @Test
    public void audioBoxesExcludeEachOtherTestPlaysAndInfoAndThemeRespond() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every data source reports a duration of 1000 ms, so any player can prepare. The create
        // listener records each player's shadow in creation order, so index 0 is the first player
        // made.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ProPanelActivity a = panel().get();
        CheckBox speaker = a.findViewById(R.id.checkbox_phone_speaker);
        CheckBox bluetooth = a.findViewById(R.id.checkbox_bluetooth_audio);
        SharedPreferences out = prefs("audio_output_prefs");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app());
        assertTrue(speaker.isChecked() && !bluetooth.isChecked());

        // Checking Bluetooth unchecks the speaker and writes both flags in audio_output_prefs. It
        // also writes pref_audio_route as bluetooth. Unchecking both boxes leaves the route as
        // auto.
        bluetooth.setChecked(true);
        assertFalse(speaker.isChecked());
        assertTrue(out.getBoolean("use_bluetooth_audio", false) && !out.getBoolean("use_phone_speaker", true));
        assertEquals("bluetooth", settings.getString("pref_audio_route", null));
        bluetooth.setChecked(false);
        assertEquals("auto", settings.getString("pref_audio_route", null));
        speaker.setChecked(true);
        assertEquals("speaker", settings.getString("pref_audio_route", null));

        // A route that an older version saved only under pref_audio_route is carried over.
        out.edit().clear().commit();
        settings.edit().putString("pref_audio_route", "bluetooth").commit();
        assertTrue(((CheckBox) panel().get().findViewById(R.id.checkbox_bluetooth_audio)).isChecked());
        assertTrue(out.getBoolean("use_bluetooth_audio", false) && !out.getBoolean("use_phone_speaker", true));

        // The test button plays the default notification tone. The 200 ms idle lets the player
        // reach STARTED.
        a.findViewById(R.id.btn_test_audio).performClick();
        idleFor(200);
        assertEquals(DataSource.toDataSource(a, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        a.findViewById(R.id.btn_info_audio).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bluetooth Alerts", shadowOf(info).getTitle().toString());
        info.dismiss();
        // Dismissing the info dialog and idling clears it, so it does not interfere with the theme
        // check that follows.
        idle();

        // The listener applies the theme at once and asks for the screen to be recreated.
        settings.edit().putString("theme_preference", "dark").commit();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The default night mode is static and would carry over into later tests, so it is put
        // back to follow-system here.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }
}
