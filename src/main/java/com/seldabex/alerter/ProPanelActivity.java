/*
 * Shows a panel, opened only when the "isProUser" flag in "alerter_prefs" is set, where the user
 * picks an alert radius with a slider and chooses an audio output route with two checkboxes.
 * onCreate applies the saved day/night mode before inflating the layout, restores the slider, and
 * hands the checkboxes to a nested controller that persists and applies the route. Each slider
 * change is written to the default preferences and sent out as an in-process broadcast. Between
 * onResume and onPause the activity listens for preference changes, and a changed
 * "theme_preference" recreates the screen with the new night mode.
 */
package com.seldabex.alerter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

public class ProPanelActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    // alert radius seekbar mapping
    private static final int MIN = 50;
    /**
     * Slider positions are steps, not meters: meters = MIN + steps * STEP, so position 4 is 50 + 4
     * * 25 = 150 m.
     */
    private static final int STEP = 25;
    private static final int DEFAULT_RADIUS = 150;
    /**
     * Position 18 maps to 50 + 18 * 25 = 500 m, the top of the range.
     */
    private static final int MAX_STEPS = 18; // (500 - 50) / 25

    private SeekBar seekDistance;
    private TextView tvDistanceValue;
    // keep a reference to the shared prefs and the last-applied theme to avoid loops
    private SharedPreferences prefs;
    private String lastThemeValue;

    // Audio route UI + controller instance
    private CheckBox cbPhoneSpeaker;
    private CheckBox cbBluetoothAudio;
    private Button btnTestAudio;
    /**
     * Created in onCreate, which also restores and applies the saved route; the test button later
     * reads that saved route again.
     */
    private AudioRouteController audioRouteController;

    @Override
    protected void onResume() {
        super.onResume();
        // register listener so changes to SharedPreferences (including theme) are observed
        try {
            // prefs is assigned only after the Pro check in onCreate passes, so the null check
            // covers a screen that closed early.
            if (prefs != null) prefs.registerOnSharedPreferenceChangeListener(this);
        } catch (Exception ignored) { }
    }

    @Override
    protected void onPause() {
        // unregister to avoid callbacks when not visible
        try {
            // Pairs with the registration in onResume, so callbacks only arrive while the screen
            // is in the foreground.
            if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(this);
        } catch (Exception ignored) { }
        super.onPause();
    }

    // Helper to resolve theme attribute color with fallback
    private int getThemeColor(Context ctx, int attr) {
        // An attribute that does not resolve gives black; one that points to a color resource
        // loads that resource; otherwise the inline value in tv.data is returned.
        TypedValue tv = new TypedValue();
        boolean resolved = ctx.getTheme().resolveAttribute(attr, tv, true);
        if (!resolved) {
            return ContextCompat.getColor(ctx, android.R.color.black);
        }
        if (tv.resourceId != 0) {
            try { return ContextCompat.getColor(ctx, tv.resourceId); } catch (Exception ignored) { }
        }
        return tv.data;
    }

    // React to theme preference changes while ProPanelActivity is running.
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The constant sits on the left of equals so a null key simply fails the test.
        if ("theme_preference".equals(key)) {
            String newVal = sharedPreferences.getString(key, "system");
            // Comparing with the last applied value means writing the same theme again does not
            // recreate the screen, which would otherwise repeat on every identical write.
            if (!newVal.equals(lastThemeValue)) {
                lastThemeValue = newVal;
                // Apply night mode immediately and recreate so XML/view resources pick up the new theme
                applyThemeFromPrefs(sharedPreferences);
                // recreate runs onCreate again, which re-reads lastThemeValue and inflates views
                // under the night mode just set.
                runOnUiThread(() -> this.recreate());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // only allow Pro users to open
        SharedPreferences prefsCheck = getSharedPreferences("alerter_prefs", MODE_PRIVATE);
        if (!prefsCheck.getBoolean("isProUser", false)) {
            super.onCreate(savedInstanceState); // Android requires it even for an activity that closes at once
            finish();
            return;
        }

        // Apply user theme preference (day/night/system) before creating view.
        prefs = PreferenceManager.getDefaultSharedPreferences(ProPanelActivity.this);
        applyThemeFromPrefs(prefs);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_panel);

        ImageButton btnInfo = findViewById(R.id.btn_info_audio);
        btnInfo.setOnClickListener(v -> {
            new AlertDialog.Builder(ProPanelActivity.this)
                    .setTitle("Bluetooth Alerts")
                    .setMessage("Some car stereos only play app sounds when the stereo is set to Bluetooth Audio only. " +
                            "If your car is on FM/AM/DAB radio, alerts may not be heard. " +
                            "To hear alerts through your speakers, switch your car stereo to Bluetooth mode.")
                    .setPositiveButton("OK", null)
                    .show();
        });

        // keep last applied theme pref so onSharedPreferenceChanged can ignore no-op changes
        lastThemeValue = prefs.getString("theme_preference", "system");

        // Alert radius slider
        seekDistance = findViewById(R.id.seek_distance);
        tvDistanceValue = findViewById(R.id.tv_distance_value);

        int saved = prefs.getInt("pref_check_radius_m", DEFAULT_RADIUS);
        // Integer division drops any remainder, so a saved 160 gives (160 - 50) / 25 = 4, which
        // shows as 150 m.
        int initSteps = (saved - MIN) / STEP;
        // Clamping keeps out-of-range values on the slider: 30 gives (30 - 50) / 25 = 0 and 1000
        // gives 38, which becomes 18 (500 m).
        initSteps = Math.max(0, Math.min(MAX_STEPS, initSteps));

        seekDistance.setMax(MAX_STEPS);
        seekDistance.setProgress(initSteps);
        // The label is computed from the step, not from the raw saved value, so it always matches
        // the slider position.
        updateDistanceLabel(MIN + initSteps * STEP);

        // The listener is attached after setProgress, so restoring the initial position neither
        // rewrites the preference nor broadcasts.
        seekDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int meters = MIN + progress * STEP; // 50..500
                updateDistanceLabel(meters);
                // Every position change while dragging writes the preference and broadcasts, so
                // listeners of the broadcast see intermediate values as well.
                prefs.edit().putInt("pref_check_radius_m", meters).apply();
                applyRadiusToService(meters);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            // The confirmation toast appears once, when the finger lifts, rather than for every
            // step.
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                int meters = MIN + seekBar.getProgress() * STEP;
                Toast.makeText(ProPanelActivity.this,
                        "Alert radius set to " + meters + " m",
                        Toast.LENGTH_SHORT).show();
            }
        });

        // Audio route UI + controller
        cbPhoneSpeaker = findViewById(R.id.checkbox_phone_speaker);
        cbBluetoothAudio = findViewById(R.id.checkbox_bluetooth_audio);
        btnTestAudio = findViewById(R.id.btn_test_audio);

        // The constructor runs init, which ticks the boxes from the saved route and applies that
        // route straight away.
        audioRouteController = new AudioRouteController(this, cbPhoneSpeaker, cbBluetoothAudio);

        if (btnTestAudio != null) {
            btnTestAudio.setOnClickListener(v -> {
                // Passing 0 makes playTestSound fall back to the device's default notification
                // sound.
                audioRouteController.applyRouteAndPlayTest(0);
            });
        }
    }

    /**
     * Any value other than "light" or "dark", including a missing one, falls through to following
     * the system setting.
     */
    private void applyThemeFromPrefs(SharedPreferences prefs) {
        String theme = prefs.getString("theme_preference", "system");
        switch (theme) {
            case "light":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case "dark":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
    }

    private void updateDistanceLabel(int meters) {
        if (tvDistanceValue != null)
            tvDistanceValue.setText(meters + " m");
    }

    private void applyRadiusToService(int meters) {
        // LocalBroadcastManager delivers this only to receivers registered inside the same app
        // process; the extra reuses the preference key name.
        Intent i = new Intent("com.seldabex.alerter.ACTION_RADIUS_CHANGED");
        i.putExtra("pref_check_radius_m", meters);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // nested AudioRouteController
    private static class AudioRouteController {

        private final AppCompatActivity activity;
        private final CheckBox cbSpeaker;
        private final CheckBox cbBluetooth;
        private final AudioManager audioManager;
        private final SharedPreferences prefs;

        /**
         * Raised while code itself changes a checkbox, so the listener run that setChecked causes
         * returns early instead of saving a second time.
         */
        private boolean suppressListener = false;
        /**
         * Bound to the main looper, so the delayed test playback runs on the UI thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        public static final String PREF_FILE = "audio_output_prefs";
        private static final String KEY_USE_PHONE = "use_phone_speaker";
        private static final String KEY_USE_BT = "use_bluetooth_audio";

        AudioRouteController(AppCompatActivity activity, CheckBox cbSpeaker, CheckBox cbBluetooth) {
            this.activity = activity;
            this.cbSpeaker = cbSpeaker;
            this.cbBluetooth = cbBluetooth;
            this.audioManager = (AudioManager) activity.getSystemService(AUDIO_SERVICE);
            this.prefs = activity.getSharedPreferences(PREF_FILE, MODE_PRIVATE);

            init();
        }

        private void init() {
            // A route saved under the older "pref_audio_route" key is carried over first.
            SharedPreferences alerterPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // An older "pref_audio_route" string is carried over only when neither boolean key
            // exists yet: "speaker" sets the phone flag, "bluetooth" sets the Bluetooth flag, and
            // anything else such as "auto" leaves both false.
            if (alerterPrefs.contains("pref_audio_route") && !prefs.contains(KEY_USE_PHONE) && !prefs.contains(KEY_USE_BT)) {
                String saved = alerterPrefs.getString("pref_audio_route", "auto");
                boolean speaker = "speaker".equals(saved);
                boolean bt = "bluetooth".equals(saved);
                prefs.edit().putBoolean(KEY_USE_PHONE, speaker).putBoolean(KEY_USE_BT, bt).apply();
            }

            // With no saved route at all, the phone speaker is the default.
            if (!prefs.contains(KEY_USE_PHONE) && !prefs.contains(KEY_USE_BT)) {
                prefs.edit().putBoolean(KEY_USE_PHONE, true).putBoolean(KEY_USE_BT, false).apply();
            }

            boolean usePhone = prefs.getBoolean(KEY_USE_PHONE, true);
            boolean useBt = prefs.getBoolean(KEY_USE_BT, false);

            suppressListener = true;
            if (cbSpeaker != null) cbSpeaker.setChecked(usePhone);
            if (cbBluetooth != null) cbBluetooth.setChecked(useBt);
            suppressListener = false;

            if (cbSpeaker != null) {
                cbSpeaker.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (suppressListener) return;
                    // Raising the flag before unticking the Bluetooth box makes that box's
                    // listener return early, so only this listener saves.
                    suppressListener = true;
                    if (isChecked) {
                        if (cbBluetooth != null) cbBluetooth.setChecked(false);
                        saveBooleansAndApply(true, false);
                    } else {
                        // Unticking the speaker saves the automatic route (both false) only when
                        // the Bluetooth box is also off.
                        if (cbBluetooth == null || !cbBluetooth.isChecked()) {
                            saveBooleansAndApply(false, false);
                        }
                    }
                    suppressListener = false;
                });
            }

            if (cbBluetooth != null) {
                cbBluetooth.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (suppressListener) return;
                    suppressListener = true;
                    if (isChecked) {
                        if (cbSpeaker != null) cbSpeaker.setChecked(false);
                        saveBooleansAndApply(false, true);
                    } else {
                        // Same rule mirrored: the automatic route is saved only when the speaker
                        // box is off as well.
                        if (cbSpeaker == null || !cbSpeaker.isChecked()) {
                            saveBooleansAndApply(false, false);
                        }
                    }
                    suppressListener = false;
                });
            }

            applyRouteFromBooleans(usePhone, useBt);
        }

        private void saveBooleansAndApply(boolean usePhone, boolean useBt) {
            prefs.edit().putBoolean(KEY_USE_PHONE, usePhone).putBoolean(KEY_USE_BT, useBt).apply();
            // The booleans are also stored as the string "speaker", "bluetooth" or "auto" under
            // "pref_audio_route", the same strings init reads when carrying a route over.
            String settingValue = usePhone ? "speaker" : (useBt ? "bluetooth" : "auto");
            PreferenceManager.getDefaultSharedPreferences(activity)
                    .edit()
                    .putString("pref_audio_route", settingValue)
                    .apply();
            applyRouteFromBooleans(usePhone, useBt);
        }

        private void applyRouteFromBooleans(boolean usePhone, boolean useBt) {
            // The phone speaker takes precedence, so if both flags were true the speaker route
            // would be chosen.
            if (usePhone) {
                applyRouteSpeaker();
            } else if (useBt) {
                applyRouteBluetooth();
            } else {
                applyRouteAuto();
            }
        }

        private void applyRouteSpeaker() {
            try {
                if (audioManager == null) return;
                // Speakerphone is switched on under communication mode; if this step throws, the
                // toast shows and the Bluetooth SCO teardown below is skipped.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(true);
            } catch (Exception e) {
                Toast.makeText(activity, "Cannot route to speaker: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            // Each SCO call has its own try so a failure in the first still lets the second run.
            try { audioManager.stopBluetoothSco(); } catch (Exception ignored) {}
            try { audioManager.setBluetoothScoOn(false); } catch (Exception ignored) {}
        }

        private void applyRouteBluetooth() {
            try {
                if (audioManager == null) return;
                // Puts the device back to normal mode with speakerphone off; no Bluetooth SCO link
                // is started here.
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(false);
            } catch (Exception e) {
                Toast.makeText(activity, "Cannot route to Bluetooth: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        private void applyRouteAuto() {
            try {
                if (audioManager == null) return;
                // Same mode and speakerphone settings as the Bluetooth route, followed by an extra
                // step that turns SCO off.
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(false);
            } catch (Exception e) {
                Toast.makeText(activity, "Cannot apply auto route: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            try { audioManager.setBluetoothScoOn(false); } catch (Exception ignored) {}
        }

        public void applyRouteAndPlayTest(int alertRawResId) {
            // The route is re-read from preferences rather than from the checkboxes, so the test
            // uses what was last saved.
            boolean usePhone = prefs.getBoolean(KEY_USE_PHONE, true);
            boolean useBt = prefs.getBoolean(KEY_USE_BT, false);
            applyRouteFromBooleans(usePhone, useBt);
            try {
                SharedPreferences appPrefs = activity.getSharedPreferences("alerter_prefs", MODE_PRIVATE);
                int maxPercent = appPrefs.getInt("max_volume", 100);
                int streamMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // The "max_volume" percentage scales the music stream's maximum: 60% of 15 gives
                // 9, and 70% of 15 is 10.5, which rounds to 11; the result is clamped to
                // 0..streamMax.
                int targetVolume = Math.max(0, Math.min(streamMax, Math.round((maxPercent / 100f) * streamMax)));
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
            } catch (Exception ignored) {}

            // Playback starts 150 ms after the route and volume changes are made, on the
            // main-thread handler.
            handler.postDelayed(() -> playTestSound(alertRawResId), 150);
        }

        public void playTestSound(int alertRawResId) {
            MediaPlayer mp = new MediaPlayer();
            try {
                AudioAttributes aa = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                mp.setAudioAttributes(aa);

                Uri uri = null;
                // A positive id is played as an app raw resource via an android.resource URI; 0 or
                // a negative id uses the default notification sound.
                if (alertRawResId > 0) {
                    uri = Uri.parse("android.resource://" + activity.getPackageName() + "/" + alertRawResId);
                } else {
                    uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                mp.setDataSource(activity, uri);
                // Preparation is asynchronous: the player starts once prepared and is reset and
                // released when playback completes.
                mp.setOnPreparedListener(MediaPlayer::start);
                mp.setOnCompletionListener(m -> {
                    try { m.reset(); m.release(); } catch (Exception ignored) {}
                });
                mp.prepareAsync();
            } catch (Exception e) {
                // If setup throws before preparation begins, the player is released here and the
                // reason is shown in a toast.
                try { mp.release(); } catch (Exception ignored) {}
                Toast.makeText(activity, "Unable to play test sound: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
