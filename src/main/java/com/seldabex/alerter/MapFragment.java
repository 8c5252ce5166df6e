/*
 * Shows an osmdroid map of camera and hazard reports, lets the user report new ones by
 * long-pressing the map and vote on existing ones, and plays an alert when a local broadcast asks
 * for a marker dialog. Markers come from three sources: an external JSON feed of read-only fixed
 * cameras fetched on a background thread, the Firestore "cameras" collection watched by a snapshot
 * listener, and a local JSON file cache of non-fixed reports. All three go through
 * placeMarkerOnMap, which keeps currentMarkers (model objects) and markerById (map overlays) in
 * step. Reports and votes are written to Firestore in transactions, and each snapshot rebuilds
 * every non-fixed marker, so the collection decides which non-fixed reports appear. Audio alerts
 * share MediaPlayer and AudioManager fields whose completion callbacks release focus and reset
 * routing, and onDestroyView stops the listener, the periodic cleanup, the receiver and all
 * tracked audio.
 */
package com.seldabex.alerter;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Almost everything here runs on the main thread: lifecycle callbacks, dialog buttons, Firestore
 * and location callbacks, and the work the receiver posts. loadFixedCamerasFromFeed parses on its
 * own thread and hands placement back with runOnUiThread. currentMarkers is a synchronized list,
 * but iterating it still needs an explicit synchronized block on the list, and every loop over it
 * here takes one; markerById is a plain HashMap that the feed thread checks under its own monitor.
 */
public class MapFragment extends Fragment {
    /**
     * Local broadcasts with this action reach showDialogReceiver, which reads the extras cam_id,
     * cam_lat, cam_lon and cam_type; a missing id or coordinate makes it return without a dialog.
     */
    public static final String ACTION_SHOW_MARKER_DIALOG = "com.seldabex.alerter.SHOW_MARKER_DIALOG";
    private static final String TAG = "MapFragment";
    /**
     * The feed address comes from the JVM system property alerter.map_camera_feed_url when it is
     * set, otherwise from the built-in default; being static final, it is read once when the class
     * loads.
     */
    private static final String CAM_URL = System.getProperty("alerter.map_camera_feed_url",
            "https://cameras-feed.example/osm_cameras.json");

    // Fragment audio routing fields
    private MediaPlayer fragmentPlayer = null;
    /**
     * Holds the user-selected warning tone started by playServiceLikeAlarmInFragment. Each
     * player's completion and error callbacks check whether the other field is still non-null
     * before giving up focus and routing, so both fields must be set to null as soon as their
     * player is released.
     */
    private MediaPlayer fragmentTonePlayer = null;
    /**
     * Assigned at the start of each alert before applyFragmentAudioRouting runs, because that
     * method does nothing while this is null; onDestroyView clears it.
     */
    private AudioManager fragmentAudioManager = null;
    /**
     * abandonAudioFocus needs the same listener instance that was passed to requestAudioFocus, so
     * it is kept here; callbacks set it to null after abandoning focus so a later callback does
     * not abandon it again.
     */
    private AudioManager.OnAudioFocusChangeListener fragmentAfListener = null;

    /**
     * Apply audio routing preferences for the fragment's audio playback (attempt BT SCO or speaker).
     */
    private void applyFragmentAudioRouting() {
        // Bluetooth wins when both preferences are on: with use_bluetooth_audio true it starts SCO
        // and switches to communication mode. Only when that is false and use_phone_speaker is
        // true (its default) does it stop SCO and turn on the speakerphone. With both false the
        // current routing is left as it is. Each branch has its own try, so a failed SCO start is
        // only logged.
        try {
            Context ctx = requireContext();
            SharedPreferences prefs = ctx.getSharedPreferences("audio_output_prefs", Context.MODE_PRIVATE);
            boolean usePhone = prefs.getBoolean("use_phone_speaker", true);
            boolean useBt = prefs.getBoolean("use_bluetooth_audio", false);
            if (fragmentAudioManager != null) {
                if (useBt) {
                    try {
                        fragmentAudioManager.startBluetoothSco();
                        fragmentAudioManager.setBluetoothScoOn(true);
                        fragmentAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        Log.d(TAG, "Fragment: requested Bluetooth SCO routing");
                    } catch (Exception e) {
                        Log.w(TAG, "Fragment: failed to start Bluetooth SCO", e);
                    }
                } else if (usePhone) {
                    try {
                        fragmentAudioManager.stopBluetoothSco();
                        fragmentAudioManager.setBluetoothScoOn(false);
                        fragmentAudioManager.setMode(AudioManager.MODE_NORMAL);
                        fragmentAudioManager.setSpeakerphoneOn(true);
                        Log.d(TAG, "Fragment: routed audio to phone speaker");
                    } catch (Exception e) {
                        Log.w(TAG, "Fragment: failed to route to speaker", e);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Fragment: applyFragmentAudioRouting failed", e);
        }
    }

    private void cleanupFragmentAudioRouting() {
        // Undoes both branches of applyFragmentAudioRouting: SCO off, speakerphone off, mode back
        // to normal. Each call has its own try so one failure still lets the rest run. It is
        // called from player callbacks once no other fragment player remains, from the error path
        // of playAlertSoundAndVibrate and from onDestroyView.
        try {
            if (fragmentAudioManager != null) {
                try { fragmentAudioManager.stopBluetoothSco(); } catch (Exception ignore) {}
                try { fragmentAudioManager.setBluetoothScoOn(false); } catch (Exception ignore) {}
                try { fragmentAudioManager.setSpeakerphoneOn(false); } catch (Exception ignore) {}
                try { fragmentAudioManager.setMode(AudioManager.MODE_NORMAL); } catch (Exception ignore) {}
                Log.d(TAG, "Fragment: cleanupFragmentAudioRouting executed");
            }
        } catch (Exception e) {
            Log.w(TAG, "Fragment: cleanupFragmentAudioRouting failed", e);
        }
    }

    // Plays the alert sound, the selected warning tone and a vibration from within the fragment
    private void playServiceLikeAlarmInFragment(String camType) {
        // Plays up to two sounds and a vibration. A main clip in fragmentPlayer (the hazard_sound
        // raw resource for type other, else alert_sound, else the system alarm or notification
        // tone) is prepared synchronously and started. The preferred warning tone in
        // fragmentTonePlayer starts when its asynchronous prepare completes. Both use the
        // max_volume preference scaled to 0..1. showDialogReceiver calls this when
        // AlertForegroundService cannot be started.
        try {
            // clean existing players
            try {
                // Any previous alert is stopped and released first, so a repeated broadcast
                // restarts the sounds rather than layering new players over old ones; the fields
                // are nulled so the checks below and any late callbacks see no active player.
                if (fragmentPlayer != null) {
                    try { if (fragmentPlayer.isPlaying()) fragmentPlayer.stop(); } catch (Exception ignored) {}
                    try { fragmentPlayer.release(); } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
            fragmentPlayer = null;

            try {
                if (fragmentTonePlayer != null) {
                    try { if (fragmentTonePlayer.isPlaying()) fragmentTonePlayer.stop(); } catch (Exception ignored) {}
                    try { fragmentTonePlayer.release(); } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
            fragmentTonePlayer = null;

            // on Android 12+ BLUETOOTH_CONNECT is required for A2DP playback; give up without it
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                // On API 31 and above the method returns here without sound, vibration or focus
                // when BLUETOOTH_CONNECT is not granted; the earlier players have already been
                // released by this point.
                if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.BLUETOOTH_CONNECT) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    Log.w(TAG, "BLUETOOTH_CONNECT permission not granted; cannot play on A2DP devices");
                    return;
                }
            }

            // acquire audio manager and routing; a repeat alert first gives up the earlier focus request
            if (fragmentAudioManager != null && fragmentAfListener != null) {
                // The earlier request is abandoned with its own listener before the field is
                // replaced, since a new listener instance cannot release focus taken under the old
                // one.
                try { fragmentAudioManager.abandonAudioFocus(fragmentAfListener); } catch (Exception ignored) {}
            }
            fragmentAudioManager = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
            // Focus changes are not acted on; the listener exists only as the handle shared by the
            // request and abandon calls.
            fragmentAfListener = focusChange -> {
                // no-op
            };

            // route audio according to prefs (bluetooth SCO vs speaker)
            applyFragmentAudioRouting();

            // request short transient audio focus (best-effort)
            try {
                if (fragmentAudioManager != null) {
                    // Transient gain on the alarm stream asks other audio to step aside only
                    // briefly; the result is not checked, so playback goes ahead even when focus
                    // is denied.
                    fragmentAudioManager.requestAudioFocus(fragmentAfListener, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                }
            } catch (Exception ignored) {}

            // read user preferred volume (0-100)
            float userVol = 1.0f;
            try {
                Context ctx = requireContext();
                SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                int userVolPct = p.getInt("max_volume", 100);
                // The stored percentage is clamped into 0..1 for setVolume: 75 gives 0.75, 150
                // gives 1.0 and -10 gives 0.0. Any failure while reading leaves full volume.
                userVol = Math.max(0f, Math.min(1f, userVolPct / 100f));
            } catch (Exception ignored) {}

            // First: prefer a local raw resource (alert_sound) if available
            int rawId = 0;
            try {
                // prefer hazard sound for 'other' if present
                if ("other".equalsIgnoreCase(camType)) {
                    // getIdentifier returns 0 when no raw resource has that name, which lets the
                    // next check fall back to alert_sound; if that is absent too, the raw branch
                    // is skipped.
                    rawId = getResources().getIdentifier("hazard_sound", "raw", requireContext().getPackageName());
                }
                if (rawId == 0) {
                    rawId = getResources().getIdentifier("alert_sound", "raw", requireContext().getPackageName());
                }
            } catch (Exception ignored) {}
            if (rawId != 0) {
                AssetFileDescriptor afd = null;
                try {
                    // The descriptor points into the package file, so setDataSource needs its
                    // start offset and length; the descriptor is closed after the synchronous
                    // prepare.
                    afd = requireContext().getResources().openRawResourceFd(rawId);
                    if (afd != null) {
                        fragmentPlayer = new MediaPlayer();
                        fragmentPlayer.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build());
                        fragmentPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        fragmentPlayer.prepare();
                        afd.close();
                    } else {
                        fragmentPlayer = MediaPlayer.create(requireContext(), rawId);
                    }
                } catch (Exception e) {
                    // fallback to MediaPlayer.create with rawId
                    try { if (afd != null) afd.close(); } catch (Exception ignored) {}
                    try { if (fragmentPlayer != null) fragmentPlayer.release(); } catch (Exception ignored) {}
                    // On any failure the descriptor and the half-built player are released and
                    // MediaPlayer.create is tried instead; create returns null on failure, which
                    // sends control to the system tone fallback below.
                    fragmentPlayer = MediaPlayer.create(requireContext(), rawId);
                }
            }

            // If no raw resource applied then attempt system alarm/notification
            if (fragmentPlayer == null) {
                try {
                    // The default alarm URI is preferred and a null result falls back to the
                    // default notification URI; unlike the raw clip, this player is tagged as an
                    // alarm sonification.
                    Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    Uri toneUri = (alarmUri != null) ? alarmUri : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    fragmentPlayer = new MediaPlayer();
                    fragmentPlayer.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                    fragmentPlayer.setDataSource(requireContext(), toneUri);
                    fragmentPlayer.prepare();
                } catch (Exception e) {
                    // ignore — if this fails we'll silently continue but vibration may still trigger below
                    fragmentPlayer = null;
                }
            }

            // Start fragmentPlayer (if we have it), playing once
            if (fragmentPlayer != null) {
                // Reached with a prepared player from any of the three sources. It plays once, and
                // its completion and error callbacks release it, null the field and, only when
                // fragmentTonePlayer is also null, abandon focus and reset routing, so a tone
                // still playing is not cut off when the clip ends first.
                fragmentPlayer.setVolume(userVol, userVol);
                fragmentPlayer.setLooping(false);
                fragmentPlayer.setOnCompletionListener(mp -> {
                    // cleanup fragment player
                    try { mp.stop(); } catch (Exception ignored) {}
                    try { mp.release(); } catch (Exception ignored) {}
                    fragmentPlayer = null;
                    // abandon focus if nothing else playing
                    try {
                        if (fragmentTonePlayer == null && fragmentAudioManager != null && fragmentAfListener != null) {
                            try { fragmentAudioManager.abandonAudioFocus(fragmentAfListener); } catch (Exception ignored) {}
                            fragmentAfListener = null;
                        }
                    } catch (Exception ignored) {}
                    // clean routing once nothing else is playing
                    try { if (fragmentTonePlayer == null) cleanupFragmentAudioRouting(); } catch (Exception ignored) {}
                });
                // Returning true marks the error as handled, which stops MediaPlayer from also
                // calling the completion listener on the released player.
                fragmentPlayer.setOnErrorListener((mp, what, extra) -> {
                    try { mp.release(); } catch (Exception ignored) {}
                    fragmentPlayer = null;
                    try {
                        if (fragmentTonePlayer == null && fragmentAudioManager != null && fragmentAfListener != null) {
                            try { fragmentAudioManager.abandonAudioFocus(fragmentAfListener); } catch (Exception ignored) {}
                            fragmentAfListener = null;
                        }
                    } catch (Exception ignored) {}
                    try { if (fragmentTonePlayer == null) cleanupFragmentAudioRouting(); } catch (Exception ignored) {}
                    return true;
                });
                try {
                    // A start failure is only logged; the tone and vibration below still run.
                    fragmentPlayer.start();
                } catch (Exception e) {
                    Log.w(TAG, "fragmentPlayer.start() failed", e);
                }
            }

            // Now play the user-selected warning tone via fragmentTonePlayer, started once prepared
            try {
                Context ctx = requireContext();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                // These three keys come from the default shared preferences, unlike max_volume,
                // which is read from the alerter_prefs file.
                boolean enableWarnings = prefs.getBoolean("pref_enable_warnings", true);
                boolean vibrateOnWarning = prefs.getBoolean("pref_vibrate_on_warning", true);
                String toneStr = prefs.getString("pref_warning_tone", null);

                if (enableWarnings) {
                    Uri toneUri = null;
                    try {
                        // A missing pref_warning_tone key means the default notification sound, a
                        // stored non-empty string is parsed as a URI, and an empty string leaves
                        // toneUri null so no tone plays.
                        if (toneStr == null) {
                            toneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        } else if (!toneStr.isEmpty()) {
                            toneUri = Uri.parse(toneStr);
                        }
                    } catch (Exception ignored) { toneUri = null; }

                    if (toneUri != null) {
                        try {
                            // Assigned before the listeners are set because the prepared listener
                            // starts playback through this field rather than through its argument.
                            fragmentTonePlayer = new MediaPlayer();
                            fragmentTonePlayer.setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build());
                            fragmentTonePlayer.setDataSource(ctx, toneUri);
                            fragmentTonePlayer.setLooping(false);
                            fragmentTonePlayer.setVolume(userVol, userVol);
                            // prepareAsync returns at once and this listener starts playback when
                            // preparation finishes, so the tone may begin slightly after the main
                            // clip.
                            fragmentTonePlayer.setOnPreparedListener(mp -> {
                                try {
                                    fragmentTonePlayer.start();
                                } catch (Exception ignored) {}
                            });
                            // Mirrors the main player's completion callback: focus and routing are
                            // released only once fragmentPlayer has also finished.
                            fragmentTonePlayer.setOnCompletionListener(mp -> {
                                try { mp.stop(); } catch (Exception ignored) {}
                                try { mp.release(); } catch (Exception ignored) {}
                                fragmentTonePlayer = null;
                                try {
                                    if (fragmentPlayer == null && fragmentAudioManager != null && fragmentAfListener != null) {
                                        try { fragmentAudioManager.abandonAudioFocus(fragmentAfListener); } catch (Exception ignored) {}
                                        fragmentAfListener = null;
                                    }
                                } catch (Exception ignored) {}
                                try { if (fragmentPlayer == null) cleanupFragmentAudioRouting(); } catch (Exception ignored) {}
                            });
                            fragmentTonePlayer.setOnErrorListener((mp, what, extra) -> {
                                try { mp.release(); } catch (Exception ignored) {}
                                fragmentTonePlayer = null;
                                try {
                                    if (fragmentPlayer == null && fragmentAudioManager != null && fragmentAfListener != null) {
                                        try { fragmentAudioManager.abandonAudioFocus(fragmentAfListener); } catch (Exception ignored) {}
                                        fragmentAfListener = null;
                                    }
                                } catch (Exception ignored) {}
                                try { if (fragmentPlayer == null) cleanupFragmentAudioRouting(); } catch (Exception ignored) {}
                                return true;
                            });
                            // prepare tone asynchronously; the prepared listener starts it
                            fragmentTonePlayer.prepareAsync();
                        } catch (Exception e) {
                            Log.w(TAG, "failed to play fragment tone", e);
                            // If setup throws before prepareAsync, the partly built player is
                            // released and the field cleared so the main player's callbacks do not
                            // wait on it.
                            try { if (fragmentTonePlayer != null) { fragmentTonePlayer.release(); fragmentTonePlayer = null; } } catch (Exception ignored) {}
                        }
                    }
                }

                // Vibrate one-shot if enabled
                if (vibrateOnWarning) {
                    try {
                        Vibrator v = (Vibrator) requireContext().getSystemService(Context.VIBRATOR_SERVICE);
                        if (v != null && v.hasVibrator()) {
                            // A single 250 ms pulse at default amplitude; it runs whether or not
                            // any sound could be prepared.
                            v.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE));
                        }
                    } catch (Exception ignored) {}
                }

            } catch (Exception e) {
                Log.w(TAG, "fragment tone/vibrate prefs handling failed", e);
            }

        } catch (Exception e) {
            Log.w(TAG, "playServiceLikeAlarmInFragment failed", e);
        }
    }

    // Plays the alert sound via fragmentPlayer, the user-selected warning tone if one is set,
    // and a short vibration.
    private void playAlertSoundAndVibrate(String camType) {
        // A second alert path with the same choice of source and the same volume scaling as
        // playServiceLikeAlarmInFragment, but with differences. It does not stop
        // fragmentTonePlayer or abandon an earlier focus request. Its main player's callbacks
        // release focus and routing without checking any other player. The warning tone plays only
        // when a non-empty tone URI is stored, and it plays in a local player that releases
        // itself.
        try {
            Context ctx = requireContext();
            // read user preferred volume (0-100)
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            int userVolPct = p.getInt("max_volume", 100);
            float userVol = Math.max(0f, Math.min(1f, userVolPct / 100f));

            // 0) Stop and release any previously running fragmentPlayer to avoid overlap
            try {
                // Only fragmentPlayer is stopped here; a tone started by the other path keeps its
                // own field and callbacks.
                if (fragmentPlayer != null) {
                    try { if (fragmentPlayer.isPlaying()) fragmentPlayer.stop(); } catch (Exception ignored) {}
                    try { fragmentPlayer.release(); } catch (Exception ignored) {}
                    fragmentPlayer = null;
                }
            } catch (Exception ignored) {}

            // 1) On Android 12+ BLUETOOTH_CONNECT is required; give up without it
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.BLUETOOTH_CONNECT) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    Log.w(TAG, "BLUETOOTH_CONNECT permission not granted; cannot play on A2DP devices");
                    return;
                }
            }

            // 2) Acquire audio manager and register focus listener (fragment-scoped)
            fragmentAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            fragmentAfListener = focusChange -> {
                // no-op
            };

            // 3) Route audio according to saved preferences (BT vs phone speaker)
            applyFragmentAudioRouting();

            // 4) Request short-lived audio focus
            try {
                if (fragmentAudioManager != null) {
                    fragmentAudioManager.requestAudioFocus(fragmentAfListener, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                }
            } catch (Exception ignored) {}

            // 5) Choose which raw resource to use (prefer 'hazard_sound' for 'other' camera type if present, otherwise 'alert_sound')
            int rawId = 0;
            try {
                if ("other".equalsIgnoreCase(camType)) {
                    rawId = getResources().getIdentifier("hazard_sound", "raw", ctx.getPackageName());
                }
                if (rawId == 0) {
                    rawId = getResources().getIdentifier("alert_sound", "raw", ctx.getPackageName());
                }
            } catch (Exception ignored) {}

            // 6) Create fragmentPlayer and prepare it before starting
            if (rawId != 0) {
                AssetFileDescriptor afd = null;
                try {
                    afd = ctx.getResources().openRawResourceFd(rawId);
                    if (afd != null) {
                        fragmentPlayer = new MediaPlayer();
                        fragmentPlayer.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build());
                        fragmentPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        fragmentPlayer.prepare(); // synchronous prepare for raw asset
                        afd.close();
                    } else {
                        fragmentPlayer = MediaPlayer.create(ctx, rawId);
                    }
                } catch (Exception e) {
                    // fallback to MediaPlayer.create which prepares immediately and returns null on error
                    try { if (afd != null) afd.close(); } catch (Exception ignored) {}
                    try { if (fragmentPlayer != null) fragmentPlayer.release(); } catch (Exception ignored) {}
                    // As in the other path, a null from create leaves fragmentPlayer null and
                    // triggers the system tone attempt below.
                    fragmentPlayer = MediaPlayer.create(ctx, rawId);
                }
            }

            // If raw asset wasn't available / fragmentPlayer null, attempt system default alarm/notification
            if (fragmentPlayer == null) {
                try {
                    Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    Uri soundUri = (alarmUri != null) ? alarmUri : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    fragmentPlayer = new MediaPlayer();
                    fragmentPlayer.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                    fragmentPlayer.setDataSource(ctx, soundUri);
                    fragmentPlayer.prepare(); // prepare synchronously for URI resource
                } catch (Exception e) {
                    Log.w(TAG, "failed to create fragmentPlayer from system URI", e);
                    fragmentPlayer = null;
                }
            }

            // 7) Configure and start alarm player (if available). Keep completion/error listeners to cleanup audio focus.
            if (fragmentPlayer != null) {
                fragmentPlayer.setVolume(userVol, userVol);
                fragmentPlayer.setLooping(false);
                // These callbacks abandon focus and reset routing without checking
                // fragmentTonePlayer, since this path never assigns that field.
                fragmentPlayer.setOnCompletionListener(mp -> {
                    try { mp.stop(); } catch (Exception ignored) {}
                    try { mp.release(); } catch (Exception ignored) {}
                    fragmentPlayer = null;
                    try {
                        if (fragmentAudioManager != null && fragmentAfListener != null) {
                            try { fragmentAudioManager.abandonAudioFocus(fragmentAfListener); } catch (Exception ignored) {}
                            fragmentAfListener = null;
                        }
                    } catch (Exception ignored) {}
                    // clean routing after alarm completes
                    try { cleanupFragmentAudioRouting(); } catch (Exception ignored) {}
                });
                fragmentPlayer.setOnErrorListener((mp, what, extra) -> {
                    try { mp.release(); } catch (Exception ignored) {}
                    fragmentPlayer = null;
                    try {
                        if (fragmentAudioManager != null && fragmentAfListener != null) {
                            try { fragmentAudioManager.abandonAudioFocus(fragmentAfListener); } catch (Exception ignored) {}
                            fragmentAfListener = null;
                        }
                    } catch (Exception ignored) {}
                    try { cleanupFragmentAudioRouting(); } catch (Exception ignored) {}
                    return true;
                });
                try {
                    fragmentPlayer.start();
                } catch (Exception e) {
                    Log.w(TAG, "fragmentPlayer.start() failed", e);
                }
            }

            // 8) Also play user-selected tone (from default preferences) if enabled.
            // Read preferences for warning tone and vibrate flag
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            boolean enableWarnings = prefs.getBoolean("pref_enable_warnings", true);
            boolean vibrateOnWarning = prefs.getBoolean("pref_vibrate_on_warning", true);
            String toneStr = prefs.getString("pref_warning_tone", null);

            // Only play selected tone if warnings enabled and a tone is chosen
            if (enableWarnings && toneStr != null && !toneStr.isEmpty()) {
                try {
                    Uri toneUri = Uri.parse(toneStr);
                    // The tone player is local: its own completion and error listeners release it
                    // and no field refers to it, so onDestroyView cannot stop it.
                    MediaPlayer warningPlayer = new MediaPlayer();
                    warningPlayer.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                    warningPlayer.setDataSource(ctx, toneUri);
                    warningPlayer.setOnPreparedListener(mp -> {
                        try {
                            mp.setVolume(userVol, userVol);
                            mp.start();
                        } catch (Exception ignored) {}
                    });
                    warningPlayer.setOnCompletionListener(mp -> {
                        try { mp.release(); } catch (Exception ignored) {}
                    });
                    warningPlayer.setOnErrorListener((mp, what, extra) -> {
                        try { mp.release(); } catch (Exception ignored) {}
                        return true;
                    });
                    // Prepare async so we don't block UI thread
                    warningPlayer.prepareAsync();
                } catch (Exception e) {
                    Log.w(TAG, "failed to play selected fragment warning tone", e);
                }
            }

            // 9) Small vibration if enabled
            if (vibrateOnWarning) {
                try {
                    Vibrator v = (Vibrator) requireContext().getSystemService(Context.VIBRATOR_SERVICE);
                    if (v != null && v.hasVibrator()) {
                        v.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE));
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            Log.w(TAG, "playAlertSoundAndVibrate failed", e);
            // Any unexpected failure resets routing so a half-applied SCO or speakerphone state is
            // not left behind.
            cleanupFragmentAudioRouting();
        }
    }

    /**
     * Private preference file that holds max_volume and the anonymous user id.
     */
    private static final String PREFS = "alerter_prefs";

    // preferences
    private static final String SUPPRESSION_PREF = "suppressed_prefs";
    /**
     * Entries in the suppressed_prefs file map a camera id to an epoch-millisecond deadline; this
     * span is 5 × 60 × 1000 = 300,000 ms.
     */
    private static final long SUPPRESSION_MS = 5 * 60 * 1000L; // 5 minutes

    // mobile expiry
    private static final String MOBILE_CACHE_FILENAME = "mobile_alerts_cache.json";
    private static final long MOBILE_EXPIRE_HOURS = 8;
    /**
     * 8 × 3,600,000 = 28,800,000 ms; written as expiresAt = now plus this when a non-fixed report
     * is created, on Still there votes and on Not there votes that leave its count above zero.
     */
    private static final long MOBILE_EXPIRE_MS = MOBILE_EXPIRE_HOURS * 60 * 60 * 1000L;

    // fixed camera threshold
    private static final long FIXED_REMOVE_THRESHOLD = -3; // if count <= -3 => remove

    // allowed proximity for marks (meters) - must be within this distance to submit report
    private static final int PROXIMITY_METERS_MAX = 300;
    /**
     * Key under which getOrCreateUserId stores the generated anonymous id in PREFS.
     */
    private static final String KEY_USER_ID = "anon_user_id";

    // Map
    private org.osmdroid.views.MapView mapView;
    /**
     * Draws the device position and recentres the map on it while following is enabled; the locate
     * button turns following back on.
     */
    private MyLocationNewOverlay locationOverlay;
    private CompassOverlay compassOverlay;
    /**
     * At most one temporary marker exists: addOrUpdateTempMarker removes the previous one before
     * adding, and the report dialog and the too-far path remove it and null this field.
     */
    private Marker tempMarker = null;
    /**
     * Set to the long-pressed point only after the proximity check passes.
     */
    private GeoPoint reportLatLng;
    /**
     * Created on demand in the long-press handler if still null, and also assigned in onCreateView
     * and onViewCreated.
     */
    private FusedLocationProviderClient fusedClient;

    /**
     * Canonical type strings; canonicalizeType maps every input onto one of these three, and
     * reports written to Firestore and the mobile cache store them in this form.
     */
    private static final String TYPE_MOBILE = "mobile_camera";
    private static final String TYPE_FIXED = "fixed_camera";
    private static final String TYPE_OTHER = "other";

    /**
     * Either fine or coarse location is enough, since only the last known location is compared
     * against the 300 m limit.
     */
    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Plain model for one camera or hazard, shared by the map marker (as its related object),
     * currentMarkers and the mobile cache. count is the net vote total and lastSeen is in epoch
     * milliseconds, defaulting to creation time. There is no equals override, so value-based list
     * lookups compare object identity, and code that matches by id loops over ids.
     */
    private static class CameraMarker {
        String id;
        double lat;
        double lon;
        String type;
        int count = 1;
        long lastSeen = System.currentTimeMillis();
        boolean removed = false;
        public String notes = "";
        boolean externalFixed = false; // true for read-only external fixed cameras

        CameraMarker(double lat, double lon, String type) {
            // Builds an id from six-decimal coordinates: lat 51.5 and lon -0.1278 give
            // mobile-51.500000--0.127800.
            this.id = String.format("mobile-%.6f-%.6f", lat, lon);
            this.lat = lat;
            this.lon = lon;
            this.type = type;
        }
        CameraMarker(String id, double lat, double lon, String type) {
            this.id = id;
            this.lat = lat;
            this.lon = lon;
            this.type = type;
        }
        CameraMarker(String id, double lat, double lon, String type, int count) {
            this.id = id;
            this.lat = lat;
            this.lon = lon;
            this.type = type;
            this.count = count;
        }
        /**
         * Only the feed loader passes true; showMarkerDialog then shows a read-only dialog, but
         * only if the type is also fixed.
         */
        CameraMarker(String id, double lat, double lon, String type, int count, boolean externalFixed) {
            this(id, lat, lon, type, count);
            this.externalFixed = externalFixed;
        }
    }

    /**
     * Model objects for every tracked camera; non-fixed entries are rebuilt from each Firestore
     * snapshot, while fixed ones persist across snapshots.
     */
    private final List<CameraMarker> currentMarkers = Collections.synchronizedList(new ArrayList<>());
    /**
     * Map overlay markers keyed by camera id; placeMarkerOnMap uses it to update an existing
     * marker in place instead of adding a second overlay.
     */
    private final Map<String, Marker> markerById = new HashMap<>();
    /**
     * Filled by loadSuppressedFromPrefs with ids whose stored deadline is still in the future;
     * showDialogReceiver reads it.
     */
    private final Map<String, Long> suppressedUntil = Collections.synchronizedMap(new HashMap<>());

    /**
     * Bound to the main looper so the periodic cleanup query is issued from the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself after each run, giving one cleanupRemovedDocs query every 600,000 ms
     * until onDestroyView removes the callbacks; the first run is posted from onCreateView.
     */
    private final Runnable cleanupRunnable = new Runnable() {
        @Override
        public void run() {
            cleanupRemovedDocs();
            handler.postDelayed(this, 1000 * 60 * 10); // every 10 minutes
        }
    };

    /**
     * Obtained when the fragment object is constructed, before any view exists.
     */
    private FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Kept so startFirestoreListener can drop an earlier registration and onDestroyView can stop
     * updates.
     */
    private ListenerRegistration firestoreListener = null;

    private CameraStore cameraStore = null;

    /**
     * Handles local broadcasts on the main thread. It logs suppression state, then resolves the
     * camera to a tracked CameraMarker by id. If none matches, it builds a transient one with
     * count 1 and a canonical type (mobile when cam_type is absent) that is not added to
     * currentMarkers. It then asks AlertForegroundService to play the alert without its
     * notification and shows the marker dialog.
     */
    private final BroadcastReceiver showDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            if (data == null) return;
            String action = data.getAction();
            if (!ACTION_SHOW_MARKER_DIALOG.equals(action)) return;

            String camId = data.getStringExtra("cam_id");
            double lat = data.getDoubleExtra("cam_lat", Double.NaN);
            double lon = data.getDoubleExtra("cam_lon", Double.NaN);
            String camType = data.getStringExtra("cam_type");

            // debug logging of suppression state
            long now = System.currentTimeMillis();
            Log.d(TAG, "onReceive: action=" + String.valueOf(action) + " cam_id=" + String.valueOf(camId) + " lat=" + lat + " lon=" + lon + " now=" + now);

            // Log in-memory suppression state
            Long inMemUntil = null;
            try {
                inMemUntil = suppressedUntil.get(camId);
            } catch (Exception ignored) {}
            Log.d(TAG, "in-memory suppressedUntil for " + String.valueOf(camId) + " = " + String.valueOf(inMemUntil)
                    + " (expired? " + (inMemUntil == null ? true : now > inMemUntil) + ")");

            // Log SharedPreferences-based suppression state
            SharedPreferences sp = requireContext().getSharedPreferences(SUPPRESSION_PREF, Context.MODE_PRIVATE);
            // -1 is returned when no deadline is stored for this id, and the log then reports it
            // as expired.
            long prefsUntil = sp.getLong(camId, -1L);
            Log.d(TAG, "prefs " + SUPPRESSION_PREF + "[" + String.valueOf(camId) + "] = " + String.valueOf(prefsUntil)
                    + " (expired? " + (prefsUntil < now) + ")");

            // The Double.NaN defaults passed to getDoubleExtra make a missing coordinate fail
            // here, as does a missing cam_id.
            if (camId == null || Double.isNaN(lat) || Double.isNaN(lon)) return;

            // attempt to find cached marker object to show dialog immediately
            CameraMarker found = null;
            // The search holds the list lock so a concurrent add from the feed thread cannot break
            // the iteration.
            synchronized (currentMarkers) {
                for (CameraMarker m : currentMarkers) {
                    if (m.id != null && m.id.equals(camId)) { found = m; break; }
                }
                if (found == null) {
                    found = new CameraMarker(camId, lat, lon, canonicalizeType(camType != null ? camType : TYPE_MOBILE), 1);
                }
            }

            final CameraMarker toShow = found;
            if (getActivity() != null) {
                // ensure alarm sound is played for this dialog
                getActivity().runOnUiThread(() -> {
                    try {
                        // First try to hand off playback to the AlertForegroundService; the dialog is shown here instead of a notification
                        try {
                            Intent svcIntent = new Intent(requireContext(), AlertForegroundService.class);
                            // Type other gets a hazard title and every other type gets the speed
                            // camera title; suppress_notification tells the service that this
                            // dialog takes the place of its notification.
                            svcIntent.putExtra("title", TYPE_OTHER.equalsIgnoreCase(toShow.type) ? "Hazard Reported Nearby" : "Speed Camera Nearby");
                            svcIntent.putExtra("text", String.valueOf(toShow.id) + " nearby");
                            svcIntent.putExtra("suppress_notification", true);
                            svcIntent.putExtra("cam_type", toShow.type);
                            try {
                                // startService can throw IllegalStateException when a background
                                // start is not allowed, and startForegroundService is then tried.
                                // Any other exception, including one from that second call, falls
                                // through to the fragment-local playback below.
                                requireContext().startService(svcIntent);
                            } catch (IllegalStateException ise) {
                                // Fallback if startService is disallowed from the current state
                                requireContext().startForegroundService(svcIntent);
                            }
                        } catch (Exception e) {
                            // Could not start service — fallback to the fragment-local playback (best-effort)
                            try {
                                playServiceLikeAlarmInFragment(toShow.type);
                            } catch (Exception ignored) {}
                            Log.w(TAG, "Failed to start AlertForegroundService in suppress mode; fell back to fragment audio", e);
                        }

                        // Always show the marker dialog
                        try {
                            // Shown whether the sound came from the service, from the fragment or
                            // from nowhere; mapMarker is null because the dialog works from the
                            // CameraMarker alone.
                            showMarkerDialog(toShow, null);
                        } catch (Exception e) {
                            Log.w(TAG, "showDialogReceiver failed to show marker dialog", e);
                        }

                    } catch (Exception e) {
                        Log.w(TAG, "showDialogReceiver failed to show marker dialog", e);
                    }
                });
            }
        }
    };


    /* ----------------- Lifecycle ----------------- */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the map in a fixed order. The osmdroid configuration is loaded before the MapView
        // is used, and the overlays are added next. Local state is then restored (suppression map,
        // mobile cache), the Firestore listener is started and every tracked marker is placed. The
        // ten-minute cleanup timer starts last.
        View root = inflater.inflate(R.layout.fragment_map, container, false);

        // Initialize osmdroid configuration
        org.osmdroid.config.Configuration.getInstance().load(requireContext(), PreferenceManager.getDefaultSharedPreferences(requireContext()));


        // OSMDroid MapView initialization
        mapView = root.findViewById(R.id.nav_map);
        // Starts the feed download on a background thread; onViewCreated starts another, and the
        // loader does not place ids that are already in markerById when it reaches them.
        loadFixedCamerasFromFeed(); // load fixed cameras from the external feed
        // Default coords (London) and zoom
        GeoPoint startPoint = new GeoPoint(51.5074, -0.1278);
        mapView.getController().setZoom(10.0);
        mapView.getController().setCenter(startPoint);

        // Defensive: ensure mapView was actually found in the inflated layout
        if (mapView == null) {
            Log.e(TAG, "MapView (R.id.nav_map) not found in layout. Replace SupportMapFragment with MapView in fragment_map.xml.");
            return root;
        }

        // Basic MapView config
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);
        // This zoom of 12 replaces the earlier 10, and placeMarkerOnMap also resets the zoom to 12
        // for each new marker.
        mapView.getController().setZoom(12.0);

        // Compass overlay (use requireContext)
        compassOverlay = new CompassOverlay(requireContext(), mapView);

        // MapEventsOverlay to capture long-press to report
        org.osmdroid.events.MapEventsReceiver mReceiver = new org.osmdroid.events.MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                // Returning false leaves single taps unconsumed by this overlay.
                return false; // ignore single taps
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                // Ensure we have location permission
                if (!hasLocationPermission()) {
                    Toast.makeText(requireContext(), "Location permission required", Toast.LENGTH_LONG).show();
                    return true;
                }
                if (ActivityCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1001);
                }

                if (fusedClient == null) fusedClient = LocationServices.getFusedLocationProviderClient(requireContext());
                // Check proximity between current location and long-pressed point
                fusedClient.getLastLocation().addOnSuccessListener(loc -> {
                    if (loc == null) {
                        Toast.makeText(requireContext(), "Unable to determine location", Toast.LENGTH_LONG).show();
                        return;
                    }
                    double userLat = loc.getLatitude();
                    double userLon = loc.getLongitude();
                    double distMeters = distanceMeters(userLat, userLon, p.getLatitude(), p.getLongitude());
                    // Reports are accepted only within 300 m of the user's last known location; a
                    // point 412.6 m away shows "Too far to report (413 m)" and clears any
                    // temporary marker.
                    if (distMeters > PROXIMITY_METERS_MAX) {
                        String msg = String.format("Too far to report (%.0f m). You must be within %d m.", distMeters, PROXIMITY_METERS_MAX);
                        Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show();

                        // Remove any temporary marker already added
                        if (tempMarker != null) {
                            try {
                                mapView.getOverlays().remove(tempMarker);
                            } catch (Exception ignore) {}
                            tempMarker = null;
                            mapView.invalidate();
                        }
                        return;
                    }
                    reportLatLng = p;
                    // Show temporary marker so user knows what they long-pressed
                    addOrUpdateTempMarker(reportLatLng);

                    showQuickReportDialog(p);
                }).addOnFailureListener(e -> {
                    Log.w(TAG, "getLastLocation failed", e);
                });

                // Returning true consumes the long press even when the permission check or the
                // location lookup fails.
                return true;
            }
        };
        MapEventsOverlay eventsOverlay = new MapEventsOverlay(mReceiver);
        mapView.getOverlays().add(eventsOverlay);

        // MyLocationNewOverlay
        try {
            GpsMyLocationProvider prov = new GpsMyLocationProvider(requireContext());
            locationOverlay = new MyLocationNewOverlay(prov, mapView);
            // enableMyLocation starts location updates for the overlay, and enableFollowLocation
            // recentres the map as they arrive.
            locationOverlay.enableMyLocation();
            locationOverlay.enableFollowLocation();
            mapView.getOverlays().add(locationOverlay);
        } catch (Exception e) {
            // A failed overlay leaves locationOverlay null, and the locate button then reports
            // that the current location is not available.
            Log.w(TAG, "MyLocation overlay init failed", e);
        }

        // Setup existing data structures / services
        fusedClient = LocationServices.getFusedLocationProviderClient(requireContext());
        // The first snapshot clears every non-fixed entry, including ones loaded from the cache
        // here, and replaces them with Firestore's documents; until it arrives, the cached reports
        // are what the map shows.
        loadSuppressedFromPrefs();
        loadMobileCache();
        startFirestoreListener();

        synchronized (currentMarkers) {
            // A copy is iterated because placeMarkerOnMap can add to currentMarkers, which would
            // break iteration over the live list.
            for (CameraMarker m : new ArrayList<>(currentMarkers)) placeMarkerOnMap(m);
        }
        handler.postDelayed(cleanupRunnable, 1000 * 60 * 10);


        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Registered here and unregistered in onDestroyView, so dialogs are requested only
            // while the view exists.
            LocalBroadcastManager.getInstance(requireContext())
                    .registerReceiver(showDialogReceiver, new IntentFilter(ACTION_SHOW_MARKER_DIALOG));
        } catch (Exception e) {
            Log.w(TAG, "Failed to register local showDialogReceiver", e);
        }

        loadFixedCamerasFromFeed();

        fusedClient = LocationServices.getFusedLocationProviderClient(requireContext());

        // Use host Activity's FAB (do NOT add a FAB into this fragment's layout)
        FloatingActionButton btnLocate = requireActivity().findViewById(R.id.btnLocateMe);
        btnLocate.setImageTintList(null); // remove tint
        btnLocate.setVisibility(View.VISIBLE);
        btnLocate.setOnClickListener(v -> {
            // centre on current location using MyLocationNewOverlay (osmdroid)
            if (locationOverlay != null && locationOverlay.getMyLocation() != null) {
                GeoPoint p = locationOverlay.getMyLocation();
                // Zoom 18 and an animated pan centre the current location and following is
                // switched back on; the first touch on the map turns it off, and the touch
                // listener returns false so the map still handles the gesture.
                mapView.getController().setZoom(18.0);
                mapView.getController().animateTo(p);
                locationOverlay.enableFollowLocation();
                // stop following when user touches the map
                mapView.setOnTouchListener((touchedView, event) -> {
                    locationOverlay.disableFollowLocation();
                    return false;
                });
            } else {
                Toast.makeText(requireContext(), "Current location not available", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /* ----------------- Map / UI helpers ----------------- */

    /**
     * Add or update a temporary marker on the OSMDroid map at the given GeoPoint.
     * Safe: guards for null mapView/point.
     */
    private void addOrUpdateTempMarker(@NonNull GeoPoint point) {
        // An earlier temporary marker is removed first, so repeated long presses leave one marker
        // at the latest point.
        if (mapView == null || point == null) return;
        if (tempMarker != null) {
            try { mapView.getOverlays().remove(tempMarker); } catch (Exception ignored) {}
            tempMarker = null;
        }

        tempMarker = new Marker(mapView);
        tempMarker.setPosition(point);
        tempMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        tempMarker.setTitle("Temporary marker");

        mapView.getOverlays().add(tempMarker);
        mapView.invalidate();
    }

    private Drawable getScaledDrawable(int resourceId, int widthDp, int heightDp) {
        // Renders the drawable into a bitmap sized in dp converted to pixels: at density 2.75 a 24
        // dp icon becomes 66 by 66 pixels, with the int casts truncating. Returns null when the
        // resource cannot be loaded, and placeMarkerOnMap then tries a fallback icon.
        Drawable drawable = ContextCompat.getDrawable(requireContext(), resourceId);
        if (drawable == null) return null;

        float density = getResources().getDisplayMetrics().density;
        int widthPx = (int) (widthDp * density);
        int heightPx = (int) (heightDp * density);

        Bitmap bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, widthPx, heightPx);
        drawable.draw(canvas);

        return new BitmapDrawable(getResources(), bitmap);
    }

    private void placeMarkerOnMap(CameraMarker m) {
        // Creates or updates. For an id already in markerById, the position, title and related
        // object are refreshed and the icon chosen at creation is kept. A new id gets an icon by
        // type, a click listener and an overlay, and the map recentres on it at zoom 12, so a
        // batch of new markers leaves the view on the last one placed. Titles read like "Mobile
        // Camera (3)".
        if (mapView == null || m == null || m.id == null) return;

        String titleType = getTitleLabelForType(m.type);
        GeoPoint gp = new GeoPoint(m.lat, m.lon);

        // If marker exists, update position/title
        Marker existing = markerById.get(m.id);
        if (existing != null) {
            existing.setPosition(gp);
            existing.setTitle(titleType + " (" + m.count + ")");
            // Swapping the related object makes later clicks open the dialog for the newest
            // CameraMarker, which is how snapshot counts and notes reach the dialog.
            existing.setRelatedObject(m);
            mapView.invalidate();
            return;
        }

        // New marker: set icon + listener
        Marker marker = new Marker(mapView);
        marker.setPosition(gp);
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        marker.setTitle(titleType + " (" + m.count + ")");
        marker.setRelatedObject(m);

        Drawable icon = null;
        // Mobile cameras get a 42 dp icon; fixed cameras and all other types get 24 dp.
        if (TYPE_FIXED.equalsIgnoreCase(m.type)) {
            icon = getScaledDrawable(R.drawable.ic_fixed_camera, 24, 24);
        } else if (TYPE_MOBILE.equalsIgnoreCase(m.type)) {
            icon = getScaledDrawable(R.drawable.ic_mobile_camera, 42, 42);
        } else {
            icon = getScaledDrawable(R.drawable.ic_other_camera, 24, 24);
        }

        if (icon == null) {
            Log.w(TAG, "placeMarkerOnMap: requested icon is null for type=" + m.type + " (id=" + m.id + "). Using fallback.");
            // If the type icon fails, the platform location icon is tried at 54 dp; if that also
            // fails, the marker keeps osmdroid's default icon.
            Drawable fallback = ContextCompat.getDrawable(requireContext(), android.R.drawable.ic_menu_mylocation);
            if (fallback != null) icon = getScaledDrawable(android.R.drawable.ic_menu_mylocation, 54, 54);
        }
        if (icon != null) {
            marker.setIcon(icon);
        }

        // set click listener once (so we don't re-add it on updates)
        marker.setOnMarkerClickListener((clickedMarker, mapView) -> {
            // The model is read from the marker at click time rather than captured, so updates
            // made through setRelatedObject are seen; returning true marks the click as handled.
            Object rel = clickedMarker.getRelatedObject();
            if (rel instanceof CameraMarker) {
                CameraMarker cm = (CameraMarker) rel;
                showMarkerDialog(cm, null);
            }
            return true;
        });

        markerById.put(m.id, marker);
        // contains compares object identity because CameraMarker does not override equals.
        if (!currentMarkers.contains(m)) currentMarkers.add(m); // callers may have tracked it already
        mapView.getOverlays().add(marker);
        // zoom to marker and update centre
        if (mapView.getController() != null) {
            mapView.getController().setZoom(12.0);
            mapView.getController().setCenter(gp);
        }

        mapView.invalidate();
    }

    private void removeMarker(String id) {
        // Removes both forms of an id: the overlay, and every currentMarkers entry with that id,
        // which also leaves it out of the next saveMobileCache.
        Marker mm = markerById.remove(id);
        if (mm != null) {
            if (mapView != null) {
                try { mapView.getOverlays().remove(mm); } catch (Exception ignored) {}
                mapView.invalidate();
            }
        }
        synchronized (currentMarkers) {
            currentMarkers.removeIf(x -> x.id != null && x.id.equals(id));
        }
    }

    /* ----------------- Firestore listener ----------------- */

    private void startFirestoreListener() {
        // An earlier registration is removed first so that calling this again does not leave two
        // listeners rebuilding markers.
        if (firestoreListener != null) firestoreListener.remove();

        firestoreListener = db.collection("cameras")
                .addSnapshotListener((snapshot, e) -> {
                    // On an error or a null snapshot the current markers are left as they are.
                    if (e != null) {
                        Log.w(TAG, "Firestore listen failed", e);
                        return;
                    }
                    if (snapshot == null) return;

                    // Each snapshot carries the whole collection, so all non-fixed state is
                    // discarded and rebuilt from it; fixed entries survive, and those that also
                    // exist as documents are replaced by id below.
                    synchronized (currentMarkers) {
                        // remove non-fixed markers; fixed ones are kept
                        currentMarkers.removeIf(m -> m.type != null && !TYPE_FIXED.equalsIgnoreCase(m.type));
                        // ALSO remove non-fixed markers from the map overlays (so Firestore is authoritative)
                        // Note: markerById holds map Marker objects keyed by id
                        List<String> nonFixedIds = new ArrayList<>();
                        // Ids are collected first and removed afterwards, because removing from
                        // markerById while iterating its entry set would throw
                        // ConcurrentModificationException.
                        for (Map.Entry<String, Marker> en : markerById.entrySet()) {
                            Marker mm = en.getValue();
                            if (mm != null) {
                                Object rel = mm.getRelatedObject();
                                if (rel instanceof CameraMarker) {
                                    CameraMarker cm = (CameraMarker) rel;
                                    if (!TYPE_FIXED.equalsIgnoreCase(cm.type)) {
                                        nonFixedIds.add(en.getKey());
                                    }
                                }
                            }
                        }
                        for (String idToRemove : nonFixedIds) {
                            Marker mm = markerById.remove(idToRemove);
                            if (mm != null && mapView != null) {
                                try { mapView.getOverlays().remove(mm); } catch (Exception ignored) {}
                                mapView.invalidate();
                            }
                        }
                    }

                    for (DocumentSnapshot doc : snapshot.getDocuments()) {
                        // Raw fields from Firestore
                        String rawType = doc.getString("type");
                        String typeStr = canonicalizeType(rawType != null ? rawType : TYPE_MOBILE); // always canonical

                        // Use count field (single source of truth)
                        int count = 1;
                        if (doc.getLong("count") != null) {
                            count = doc.getLong("count").intValue();
                        }

                        // removed is true only when the field exists and holds true.
                        boolean removed = doc.getBoolean("removed") != null && doc.getBoolean("removed");
                        // A document is skipped when flagged removed, when a non-fixed report has
                        // a count of 0 or less, or when a fixed camera has a count of -3 or less;
                        // a fixed camera at -2 is still shown.
                        boolean shouldRemove = removed
                                || (!TYPE_FIXED.equalsIgnoreCase(typeStr) && count <= 0)
                                || (TYPE_FIXED.equalsIgnoreCase(typeStr) && count <= FIXED_REMOVE_THRESHOLD);
                        if (shouldRemove) {
                            // skip removed/expired docs
                            continue;
                        }

                        // Missing coordinates default to 0.0 instead of skipping the document.
                        double lat = doc.getDouble("lat") != null ? doc.getDouble("lat") : 0.0;
                        double lon = doc.getDouble("lon") != null ? doc.getDouble("lon") : 0.0;
                        String notes = doc.getString("notes") != null ? doc.getString("notes") : "";

                        // Each document becomes a new CameraMarker, so a dialog opened later shows
                        // the snapshot's count and notes.
                        CameraMarker cm = new CameraMarker(doc.getId(), lat, lon, typeStr, count);
                        cm.notes = notes;

                        synchronized (currentMarkers) {
                            // The snapshot's entry replaces the one a fixed camera kept from the last snapshot.
                            currentMarkers.removeIf(x -> cm.id.equals(x.id));
                            currentMarkers.add(cm);
                        }
                        // place/update marker on the map
                        placeMarkerOnMap(cm);
                    }
                });
    }

    /**
     * Loads fixed camera locations from the JSON feed at CAM_URL and places them on the map.
     */
    private void loadFixedCamerasFromFeed() {
        // The whole fetch and parse runs off the main thread and only placement is posted back.
        // Timeouts are 10 s to connect and 30 s to read. A non-200 status, an empty body or a
        // parse error ends the load with a log line.
        new Thread(() -> {
            HttpURLConnection conn = null;
            InputStream in = null;
            try {
                URL url = new URL(CAM_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("Accept", "application/json");
                int code = conn.getResponseCode();
                Log.d(TAG, "loadFixedCamerasFromFeed: HTTP response = " + code);
                if (code != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "loadFixedCamerasFromFeed: non-OK response: " + code);
                    return;
                }

                in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line).append('\n');
                String jsonText = sb.toString().trim();

                Log.d(TAG, "loadFixedCamerasFromFeed: fetched JSON length=" + (jsonText == null ? 0 : jsonText.length()));
                if (jsonText.isEmpty()) {
                    Log.w(TAG, "loadFixedCamerasFromFeed: empty feed");
                    return;
                }

                // Parse flexible JSON: handle array root or object with arrays
                JSONArray arr = null;
                // A body starting with [ is the array itself. Otherwise the array is taken from
                // cameras, data or features, in that order, and failing those from the first key
                // holding an array, in the order the parser returns the keys.
                if (jsonText.startsWith("[")) {
                    arr = new JSONArray(jsonText);
                } else {
                    JSONObject root = new JSONObject(jsonText);
                    if (root.has("cameras") && root.get("cameras") instanceof JSONArray) arr = root.getJSONArray("cameras");
                    else if (root.has("data") && root.get("data") instanceof JSONArray) arr = root.getJSONArray("data");
                    else if (root.has("features") && root.get("features") instanceof JSONArray) arr = root.getJSONArray("features");
                    else {
                        // try to find any JSONArray value
                        Iterator<String> keys = root.keys();
                        while (keys.hasNext() && arr == null) {
                            String k = keys.next();
                            if (root.get(k) instanceof JSONArray) arr = root.getJSONArray(k);
                        }
                    }
                    if (arr == null) {
                        Log.w(TAG, "loadFixedCamerasFromFeed: no JSON array found in feed root");
                        return;
                    }
                }
                Log.d(TAG, "loadFixedCamerasFromFeed: parsed array length = " + arr.length());

                // Build markers and post them to the UI thread in batches
                List<CameraMarker> batchMarkers = new ArrayList<>(250);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    if (obj == null) continue;

                    // Try a few field names for coordinates
                    double lat = Double.NaN;
                    double lon = Double.NaN;
                    // Coordinates are found in stages: lat and lon first, then latitude and lng
                    // for whichever is still missing, then a GeoJSON Point, whose coordinates list
                    // longitude first (coordinates [-1.5, 52.0] give lon -1.5 and lat 52.0). Items
                    // that still lack either coordinate are skipped.
                    if (obj.has("lat")) lat = obj.optDouble("lat", Double.NaN);
                    if (obj.has("lon")) lon = obj.optDouble("lon", Double.NaN);
                    if (Double.isNaN(lat)) lat = obj.optDouble("latitude", Double.NaN);
                    if (Double.isNaN(lon)) lon = obj.optDouble("lng", Double.NaN);
                    if (Double.isNaN(lat) || Double.isNaN(lon)) {
                        JSONObject geom = obj.optJSONObject("geometry");
                        if (geom != null && "Point".equalsIgnoreCase(geom.optString("type"))) {
                            JSONArray coords = geom.optJSONArray("coordinates");
                            if (coords != null && coords.length() >= 2) {
                                lon = coords.optDouble(0, Double.NaN);
                                lat = coords.optDouble(1, Double.NaN);
                            }
                        }
                    }
                    if (Double.isNaN(lat) || Double.isNaN(lon)) continue;

                    // An item without type defaults to fixed, one without id to fixed_ plus its
                    // index (fixed_7 for the eighth item), and one without count to 1.
                    String typeStr = canonicalizeType(obj.optString("type", TYPE_FIXED));
                    String id = obj.optString("id", "fixed_" + i);
                    int count = obj.optInt("count", 1);
                    String notes = obj.optString("notes", "");

                    // Feed cameras are read-only: they have no store document to vote on.
                    CameraMarker cm = new CameraMarker(id, lat, lon, typeStr, count, true);
                    cm.notes = notes;

                    // If the same id is already on the map, skip
                    synchronized (markerById) {
                        if (markerById.containsKey(cm.id)) {
                            // add to currentMarkers only if not already tracked
                            synchronized (currentMarkers) {
                                CameraMarker exists = null;
                                for (CameraMarker em : currentMarkers) if (em.id != null && em.id.equals(cm.id)) { exists = em; break; }
                                if (exists == null) currentMarkers.add(cm);
                            }
                            continue;
                        }
                    }

                    batchMarkers.add(cm);

                    // flush batches to the UI thread
                    if (batchMarkers.size() >= 250) {
                        final List<CameraMarker> toPost = new ArrayList<>(batchMarkers);
                        batchMarkers.clear();
                        requireActivity().runOnUiThread(() -> {
                            for (CameraMarker m : toPost) {
                                // A failing marker is logged and skipped without stopping the rest
                                // of the batch.
                                try { placeMarkerOnMap(m); } catch (Exception e) { Log.w(TAG, "placeMarkerOnMap failed (batch)", e); }
                            }
                        });
                    }
                }

                // Final flush any leftover markers
                if (!batchMarkers.isEmpty()) {
                    final List<CameraMarker> toPost = new ArrayList<>(batchMarkers);
                    requireActivity().runOnUiThread(() -> {
                        for (CameraMarker m : toPost) {
                            try { placeMarkerOnMap(m); } catch (Exception e) { Log.w(TAG, "placeMarkerOnMap failed (final)", e); }
                        }
                    });
                }
                Log.d(TAG, "loadFixedCamerasFromFeed: done");

            } catch (Exception e) {
                Log.e(TAG, "loadFixedCamerasFromFeed: failed", e);
            } finally {
                // The stream and the connection are released on every exit path, including the
                // early returns.
                try { if (in != null) in.close(); } catch (Exception ignore) {}
                try { if (conn != null) conn.disconnect(); } catch (Exception ignore) {}
            }
        }).start();
    }

    /**
     * Picking an entry submits a report for the pressed point and clears the temporary marker;
     * Cancel only clears it.
     */
    private void showQuickReportDialog(GeoPoint p) {
        // present a simple single-choice dialog and then submit selected type
        final String[] items = new String[] { "Mobile camera", "Fixed camera", "Other / Hazard" };
        AlertDialog.Builder b = new AlertDialog.Builder(requireContext());
        b.setTitle("Report type");
        // An index outside the three entries submits nothing but still clears the temporary
        // marker.
        b.setItems(items, (dialog, which) -> {
            String reportType;
            switch (which) {
                case 0: reportType = TYPE_MOBILE; break;   // "mobile_camera"
                case 1: reportType = TYPE_FIXED;  break;   // "fixed_camera"
                case 2: reportType = TYPE_OTHER;  break;   // "other"
                default: reportType = null;
            }

            // submit the report to Firestore
            if (reportType != null) {
                // The report goes through duplicate detection, so it may increment an existing
                // report instead of creating one; the map changes only through the snapshot
                // listener.
                submitReportToFirestore(p.getLatitude(), p.getLongitude(), reportType);
            }

            // remove temp marker (if present) and clear holder
            if (tempMarker != null) {
                try {
                    // remove from mapView overlays if mapView attached
                    if (mapView != null) {
                        mapView.getOverlays().remove(tempMarker);
                    }
                } catch (Exception ignored) {}
                tempMarker = null;
            }
        });

        b.setNegativeButton("Cancel", (dialog, which) -> {
            if (tempMarker != null) {
                try {
                    if (mapView != null) {
                        mapView.getOverlays().remove(tempMarker);
                    }
                } catch (Exception ignored) {}
                tempMarker = null;
            }
        });

        b.show();
    }

    private void showMarkerDialog(@NonNull CameraMarker m, @Nullable Marker mapMarker) {
        if (TYPE_FIXED.equalsIgnoreCase(m.type) && m.externalFixed) {
            // For external fixed cameras, just show info + cancel
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(getTitleLabelForType(m.type));
            // Example message: count 3 with notes "school" gives "Reports: 3" followed by a line
            // "Note: school"; empty notes leave only the count.
            String msg = "Reports: " + m.count + ((m.notes != null && !m.notes.isEmpty()) ? "\nNote: " + m.notes + "\n" : "");
            builder.setMessage(msg);
            builder.setNeutralButton("Cancel", null);
            builder.show();
            return;
        }

        if (m == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(getTitleLabelForType(m.type));
        String msg = "Reports: " + m.count + ((m.notes != null && !m.notes.isEmpty()) ? "\nNote: " + m.notes + "\n" : "");
        builder.setMessage(msg);

        // The canonical types all pass this check; a marker carrying any other type string gets
        // only Cancel.
        if (TYPE_MOBILE.equalsIgnoreCase(m.type) || TYPE_OTHER.equalsIgnoreCase(m.type) || TYPE_FIXED.equalsIgnoreCase(m.type)) {

            // YES: increment immediately (no cooldown)
            builder.setPositiveButton("Still there", (d, w) -> {
                // Upvote semantics: increment count
                DocumentReference ref = db.collection("cameras").document(m.id);
                // The read and the write run in one transaction so concurrent votes are not lost,
                // and update throws when the document no longer exists, which sends control to the
                // failure listener. Fixed cameras get no expiresAt; other types have their expiry
                // pushed to now plus 8 h.
                db.runTransaction(tx -> {
                    DocumentSnapshot snap = tx.get(ref);
                    // A missing count is read as 0, so the vote writes 1.
                    long cnt = snap.getLong("count") != null ? snap.getLong("count") : 0;
                    long now = System.currentTimeMillis();
                    if (TYPE_FIXED.equalsIgnoreCase(m.type)) {
                        tx.update(ref,
                                "count", cnt + 1,
                                "removed", false,
                                "timestamp", now,
                                "lastSeen", now
                        // no expiresAt for fixed
                        );
                    } else {
                        tx.update(ref,
                                "count", cnt + 1,
                                "removed", false,
                                "timestamp", now,
                                "lastSeen", now,
                                "expiresAt", now + MOBILE_EXPIRE_MS
                        );
                    }
                    return null;
                }).addOnSuccessListener(aVoid -> {
                    // The local object is updated to match without waiting for the snapshot, and
                    // non-fixed state is written to the mobile cache.
                    synchronized(currentMarkers) {
                        if (TYPE_FIXED.equalsIgnoreCase(m.type)) {
                            m.count += 1;
                            m.lastSeen = System.currentTimeMillis();
                            placeMarkerOnMap(m);
                        } else {
                            m.count += 1;
                            m.lastSeen = System.currentTimeMillis();
                            placeMarkerOnMap(m);
                            saveMobileCache();
                        }
                    }
                    Toast.makeText(requireContext(), "Report confirmed ✅", Toast.LENGTH_SHORT).show();
                }).addOnFailureListener(e -> {
                    Log.w(TAG, "failed upvote", e);
                    // check if doc deleted
                    db.collection("cameras").document(m.id).get().addOnSuccessListener(snap -> {
                        if (!snap.exists()) {
                            removeMarker(m.id);
                            Toast.makeText(requireContext(), "Report already removed", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(requireContext(), "Failed to update", Toast.LENGTH_SHORT).show();
                        }
                    }).addOnFailureListener(ee ->
                            Toast.makeText(requireContext(), "Failed to update", Toast.LENGTH_SHORT).show()
                    );
                });
            });

            // NO: require fresh user location within PROXIMITY_METERS_MAX before decrementing
            builder.setNegativeButton("Not there", (d, w) -> {
                // Ensure we have location permission
                if (ActivityCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(requireContext(), "Location permission needed to vote 'Not there'", Toast.LENGTH_LONG).show();
                    return;
                }
                // Get fused location and check distance
                fusedClient.getLastLocation().addOnSuccessListener(loc -> {
                    if (loc == null) {
                        Toast.makeText(requireContext(), "Unable to read location", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    double userLat = loc.getLatitude();
                    double userLon = loc.getLongitude();
                    // The distance from the camera to the user's last known location must be at
                    // most 300 m; the toast states that limit as literal text rather than reading
                    // PROXIMITY_METERS_MAX.
                    double dist = distanceMeters(m.lat, m.lon, userLat, userLon);
                    if (dist > PROXIMITY_METERS_MAX) {
                        Toast.makeText(requireContext(), "You must be within 300m to mark 'Not there'", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // user is close enough -> apply decrement
                    DocumentReference ref = db.collection("cameras").document(m.id);
                    db.runTransaction(tx -> {
                        DocumentSnapshot snap = tx.get(ref);
                        long cnt = snap.getLong("count") != null ? snap.getLong("count") : 0;
                        long now = System.currentTimeMillis();
                        if (TYPE_FIXED.equalsIgnoreCase(m.type)) {
                            // Fixed counts may go negative, and the document is flagged removed
                            // when the new count reaches -3: a count of -2 becomes -3, removed is
                            // set to true, and the snapshot listener then skips it.
                            long newCount = cnt - 1;
                            boolean removed = newCount <= FIXED_REMOVE_THRESHOLD;
                            tx.update(ref,
                                    "count", newCount,
                                    "removed", removed,
                                    "timestamp", now,
                                    "lastSeen", now
                            );
                        } else {
                            // Non-fixed counts stop at 0: a count of 1 becomes 0, the document is
                            // flagged removed and no new expiry is written, while a higher count
                            // keeps the report and renews expiresAt.
                            long newCount = Math.max(0, cnt - 1);
                            if (newCount > 0) {
                                tx.update(ref,
                                        "count", newCount,
                                        "removed", false,
                                        "timestamp", now,
                                        "lastSeen", now,
                                        "expiresAt", now + MOBILE_EXPIRE_MS
                                );
                            } else {
                                // remove immediately for non-fixed if count == 0
                                tx.update(ref,
                                        "count", 0,
                                        "removed", true,
                                        "timestamp", now,
                                        "lastSeen", now
                                );
                            }
                        }
                        return null;
                    }).addOnSuccessListener(aVoid -> {
                        // Applies the same thresholds to the local count, not the server's, and
                        // takes the marker off the map when a threshold is reached.
                        synchronized(currentMarkers) {
                            if (TYPE_FIXED.equalsIgnoreCase(m.type)) {
                                m.count -= 1;
                                m.lastSeen = System.currentTimeMillis();
                                if (m.count <= FIXED_REMOVE_THRESHOLD) {
                                    m.removed = true;
                                    removeMarker(m.id);
                                } else {
                                    placeMarkerOnMap(m);
                                }
                            } else {
                                m.count = Math.max(0, m.count - 1);
                                m.lastSeen = System.currentTimeMillis();
                                if (m.count == 0) {
                                    m.removed = true;
                                    removeMarker(m.id);
                                } else {
                                    placeMarkerOnMap(m);
                                }
                                saveMobileCache();
                            }
                        }
                        Toast.makeText(requireContext(), "Vote applied", Toast.LENGTH_SHORT).show();
                    }).addOnFailureListener(e -> {
                        Log.w(TAG, "failed downvote", e);
                        Toast.makeText(requireContext(), "Failed to update", Toast.LENGTH_SHORT).show();
                    });
                }).addOnFailureListener(e -> {
                    Log.w(TAG, "getLastLocation failed", e);
                    Toast.makeText(requireContext(), "Unable to read location", Toast.LENGTH_SHORT).show();
                });
            });
        }

        // Always offer Cancel that simply dismisses
        builder.setNeutralButton("Cancel", null);
        builder.show();
    }

    /* ----------------- Report->Firestore ----------------- */

    private interface NearbyCallback {
        /**
         * Both arguments are null when no live document lies within the radius or when the query
         * fails.
         */
        void onResult(@Nullable DocumentReference ref, @Nullable DocumentSnapshot snap);
    }

    private void submitReportToFirestore(double lat, double lon, String type) {
        // Reports from the quick dialog carry no notes.
        submitReportToFirestore(lat, lon, type, null);
    }

    private void submitReportToFirestore(double lat, double lon, String type, String notes) {
        // Anything within 20 m counts as the same spot, both for existing Firestore documents and
        // for tracked fixed cameras.
        final double duplicateRadiusMeters = 20.0;

        findNearbyDoc(lat, lon, duplicateRadiusMeters, (docRef, docSnap) -> {
            // An existing nearby document gets its count incremented and removed cleared in a
            // transaction; lastSeen and expiresAt are not changed on this path, and notes are
            // overwritten only when given.
            if (docRef != null && docSnap != null && docSnap.exists()) {
                // we have an existing doc within duplicateRadius -> increment count (upvote)
                db.runTransaction(tx -> {
                    DocumentSnapshot snap = tx.get(docRef);
                    long cnt = snap.getLong("count") != null ? snap.getLong("count") : 0;
                    long now = System.currentTimeMillis();
                    tx.update(docRef,
                            "count", cnt + 1,
                            "removed", false,
                            "timestamp", now
                    );
                    if (notes != null) {
                        tx.update(docRef, "notes", notes);
                    }
                    return null;
                }).addOnSuccessListener(aVoid -> {
                    Log.d(TAG, "Incremented existing report");
                    // no local placement needed, snapshot listener will update
                }).addOnFailureListener(e -> {
                    Log.w(TAG, "Failed to increment existing report", e);
                });
            } else {
                // create new doc
                Map<String, Object> m = new HashMap<>();
                m.put("lat", lat);
                m.put("lon", lon);
                String writtenType = type != null ? canonicalizeType(type) : TYPE_MOBILE;
                // check to see if report is close to fixed camera
                String matchedFixedId = null;
                // Reached only when no live document was found nearby. A tracked fixed camera
                // within 20 m, which can be a read-only feed camera, turns the report into a fixed
                // one written under that camera's id.
                try {
                    synchronized (currentMarkers) {
                        for (CameraMarker tracked : currentMarkers) {
                            if (TYPE_FIXED.equalsIgnoreCase(tracked.type)) {
                                double distToFixed = distanceMeters(lat, lon, tracked.lat, tracked.lon);
                                if (distToFixed <= duplicateRadiusMeters) {
                                    writtenType = TYPE_FIXED; // unify
                                    matchedFixedId = tracked.id;   // <-- remember the fixed doc id
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception ignore) {}

                long nowMs = System.currentTimeMillis();
                m.put("type", writtenType);
                // A new report starts at count 1, with timestamp and lastSeen both set to now.
                m.put("count", 1);
                m.put("removed", false);
                m.put("timestamp", nowMs);
                m.put("lastSeen", nowMs);

                // expiry only for non-fixed
                if (!TYPE_FIXED.equalsIgnoreCase(writtenType)) {
                    // Non-fixed reports expire 8 h after creation; fixed ones get confidence 100
                    // and hotspot true instead.
                    m.put("expiresAt", nowMs + MOBILE_EXPIRE_MS);
                } else {
                    // fixed gets 100% confidence and hotspot true
                    m.put("confidence", 100);
                    m.put("hotspot", true);
                }
                if (notes != null && !notes.isEmpty()) {
                    m.put("notes", notes);
                }

                // If we matched a fixed camera, write into that fixed doc so snapshot will update it.
                if (matchedFixedId != null) {
                    final String finalMatchedFixedId = matchedFixedId;
                    final String finalWrittenType = writtenType;
                    // A merge writes these fields into the fixed camera's document, creating it if
                    // absent and keeping any other fields it already has; count is set to 1 here,
                    // not incremented.
                    db.collection("cameras")
                            .document(matchedFixedId)
                            .set(m, SetOptions.merge())
                            .addOnSuccessListener(aVoid -> {
                                Log.d(TAG, "Created/merged report at fixed id=" + finalMatchedFixedId + " type=" + finalWrittenType);
                                // do NOT call placeMarkerOnMap here — Firestore listener will handle updating/adding the marker
                            })
                            .addOnFailureListener(e -> Log.w(TAG, "Failed to create/merge fixed report", e));
                } else {
                    final String finalWrittenType = writtenType;
                    // add creates a document with a generated id, and the marker appears when the
                    // snapshot listener sees it.
                    db.collection("cameras").add(m)
                            .addOnSuccessListener(newDocRef -> {
                                Log.d(TAG, "Created new report id=" + newDocRef.getId() + " type=" + finalWrittenType);
                                // do NOT call placeMarkerOnMap here — Firestore listener will handle updating/adding the marker
                            })
                            .addOnFailureListener(e -> Log.w(TAG, "Failed to create report", e));
                }
            }
        });
    }

    /**
     * Query nearest doc within radiusMeters by reading a lat range and computing distance client-side.
     * Calls back with nulls if none is found.
     */
    private void findNearbyDoc(double lat, double lon, double radiusMeters, NearbyCallback cb) {
        // For 20 m the band is 20 / 111000 ≈ 0.00018 degrees either side of lat. Longitude is not
        // queried, so each document in the band is checked with distanceMeters. The first one
        // within the radius, in query result order, is returned, which need not be the closest.
        double latRangeDegrees = radiusMeters / 111000.0; // approx meters per degree of latitude
        db.collection("cameras")
                .whereGreaterThanOrEqualTo("lat", lat - latRangeDegrees)
                .whereLessThanOrEqualTo("lat", lat + latRangeDegrees)
                .get()
                .addOnSuccessListener(snap -> {
                    try {
                        for (DocumentSnapshot doc : snap.getDocuments()) {
                            // skip removed ones (safety)
                            Boolean removed = doc.getBoolean("removed");
                            if (removed != null && removed) continue;
                            Double dlat = doc.getDouble("lat");
                            Double dlon = doc.getDouble("lon");
                            if (dlat == null || dlon == null) continue;
                            double d = distanceMeters(lat, lon, dlat, dlon);
                            if (d <= radiusMeters) {
                                cb.onResult(doc.getReference(), doc);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // A parse exception ends the scan and the callback reports no match.
                        Log.w(TAG, "findNearbyDoc parse error", e);
                    }
                    cb.onResult(null, null);
                })
                .addOnFailureListener(e -> {
                    Log.w(TAG, "findNearbyDoc query failed", e);
                    cb.onResult(null, null);
                });
    }

    /* ----------------- cleanup of removed docs ----------------- */

    private void cleanupRemovedDocs() {
        // Deletes documents flagged both removed and removedByWorker whose lastSeen is missing or
        // at least 24 h (86,400,000 ms) old; removed documents without removedByWorker are not
        // deleted here.
        db.collection("cameras")
                .whereEqualTo("removed", true)
                .whereEqualTo("removedByWorker", true)
                .get()
                .addOnSuccessListener(snap -> {
                    long oneDayAgo = System.currentTimeMillis() - (24 * 60 * 60 * 1000L);
                    for (DocumentSnapshot doc : snap.getDocuments()) {
                        Long lastSeen = doc.getLong("lastSeen");
                        // With now at 100,000,000 ms the cutoff is 13,600,000, so a lastSeen of
                        // 13,600,000 or earlier is deleted.
                        if (lastSeen == null || lastSeen <= oneDayAgo) {
                            doc.getReference().delete()
                                    .addOnSuccessListener(aVoid -> Log.d(TAG, "Deleted removed doc: " + doc.getId()))
                                    .addOnFailureListener(e -> Log.w(TAG, "Failed delete", e));
                        }
                    }
                })
                .addOnFailureListener(e -> Log.w(TAG, "cleanupRemovedDocs failed", e));
    }

    /* ----------------- mobile alerts local cache & suppression helpers ----------------- */

    private void loadMobileCache() {
        // Reads the whole file as one string, since the \A delimiter matches only at the start of
        // input. Each entry that is not flagged removed, has an id and both coordinates, and whose
        // id is not already tracked is added. Entries are only tracked here; onCreateView places
        // them on the map afterwards.
        try {
            File f = new File(requireContext().getFilesDir(), MOBILE_CACHE_FILENAME);
            if (!f.exists()) return;
            FileInputStream fis = new FileInputStream(f);
            Scanner s = new Scanner(fis).useDelimiter("\\A");
            if (!s.hasNext()) { fis.close(); return; }
            String content = s.next();
            fis.close();
            JSONArray arr = new JSONArray(content);
            synchronized (currentMarkers) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    if (o.optBoolean("removed", false)) continue;
                    String id = o.optString("id", null);
                    double lat = o.optDouble("lat", Double.NaN);
                    double lon = o.optDouble("lon", Double.NaN);
                    String type = canonicalizeType(o.optString("type", TYPE_MOBILE));
                    int count = o.optInt("count", 1);
                    // A missing lastSeen is set to the load time.
                    long lastSeen = o.optLong("lastSeen", System.currentTimeMillis());
                    if (id == null || Double.isNaN(lat) || Double.isNaN(lon)) continue;
                    boolean found = false;
                    for (CameraMarker mm : currentMarkers) if (mm.id.equals(id)) { found=true; break; }
                    if (!found) {
                        CameraMarker m = new CameraMarker(id, lat, lon, type, count);
                        m.lastSeen = lastSeen;
                        currentMarkers.add(m);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "loadMobileCache failed", e);
        }
    }

    private void saveMobileCache() {
        // Writes every tracked non-fixed marker as a JSON array and replaces the whole file, so
        // markers dropped by removeMarker are gone after the next save.
        try {
            JSONArray arr = new JSONArray();
            synchronized (currentMarkers) {
                for (CameraMarker m : currentMarkers) {
                    if (TYPE_FIXED.equalsIgnoreCase(m.type)) continue; // fixed cameras are not cached
                    JSONObject o = new JSONObject();
                    o.put("id", m.id);
                    o.put("lat", m.lat);
                    o.put("lon", m.lon);
                    o.put("type", m.type);
                    o.put("count", m.count);
                    o.put("lastSeen", m.lastSeen);
                    arr.put(o);
                }
            }
            File f = new File(requireContext().getFilesDir(), MOBILE_CACHE_FILENAME);
            FileOutputStream out = new FileOutputStream(f, false);
            out.write(arr.toString().getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            Log.w(TAG, "saveMobileCache failed", e);
        }
    }

    private void loadSuppressedFromPrefs() {
        // Each stored value goes through its string form to a long, so values written by putLong
        // load back. Entries that fail to parse and deadlines already past are skipped but stay in
        // the preferences file.
        try {
            SharedPreferences sp = requireContext().getSharedPreferences(SUPPRESSION_PREF, Context.MODE_PRIVATE);
            Map<String, ?> all = sp.getAll();
            for (Map.Entry<String, ?> e : all.entrySet()) {
                try {
                    long v = Long.parseLong(e.getValue().toString());
                    if (v > System.currentTimeMillis()) suppressedUntil.put(e.getKey(), v);
                } catch (Exception ignored) {}
            }
        } catch (Exception e) { Log.w(TAG, "loadSuppressedFromPrefs failed", e); }
    }

    private void saveSuppressedToPrefs(String id, long until) {
        // Stores the deadline in epoch milliseconds under the camera id; apply writes in the
        // background.
        try {
            SharedPreferences sp = requireContext().getSharedPreferences(SUPPRESSION_PREF, Context.MODE_PRIVATE);
            sp.edit().putLong(id, until).apply();
        } catch (Exception e) { Log.w(TAG, "saveSuppressedToPrefs failed", e); }
    }

    /* ----------------- geometry & utils ----------------- */

    private double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        // Haversine great-circle distance on a sphere of radius 6,371,000 m. Two points 0.001
        // degrees of latitude apart on one meridian give dPhi ≈ 1.745e-5 rad and a distance of
        // about 111 m.
        double R = 6371e3;
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dPhi = Math.toRadians(lat2 - lat1);
        double dLam = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dPhi/2) * Math.sin(dPhi/2)
                + Math.cos(phi1) * Math.cos(phi2)
                * Math.sin(dLam/2) * Math.sin(dLam/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        return R * c;
    }

    // canonical types used in this file:
    // TYPE_FIXED = "fixed_camera", TYPE_MOBILE = "mobile_camera", TYPE_OTHER = "other"
    private String canonicalizeType(String raw) {
        // Trims and lower-cases the input, then accepts fixed, mobile and other, optionally
        // followed by camera joined by a space, underscore or hyphen; " Fixed-Camera " gives
        // fixed_camera. null and any unrecognised value become mobile_camera, so a misspelt type
        // shows as a mobile camera.
        if (raw == null) return TYPE_MOBILE;
        String r = raw.trim().toLowerCase();
        if (r.equals("fixed") || r.equals("fixed camera") || r.equals("fixed_camera") || r.equals("fixed-camera")) return TYPE_FIXED;
        if (r.equals("mobile") || r.equals("mobile camera") || r.equals("mobile_camera") || r.equals("mobile-camera")) return TYPE_MOBILE;
        if (r.equals("other") || r.equals("other camera") || r.equals("other_camera") || r.equals("other-camera")) return TYPE_OTHER;
        // final fallback
        return TYPE_MOBILE;
    }


    /**
     * Unknown types are shown as their raw string, and null as Camera.
     */
    private String getTitleLabelForType(String type) {
        if (TYPE_FIXED.equalsIgnoreCase(type)) return "Fixed Camera";
        if (TYPE_MOBILE.equalsIgnoreCase(type)) return "Mobile Camera";
        if (TYPE_OTHER.equalsIgnoreCase(type)) return "Other";
        return type != null ? type : "Camera";
    }

    private String getOrCreateUserId() {
        // Creates an anon- prefixed random UUID on first use and stores it in PREFS so later calls
        // return the same id. If anything throws, a fresh fallback id is returned without being
        // stored, so it differs on every such call.
        try {
            Context ctx = requireContext();
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = sp.getString(KEY_USER_ID, null);
            if (id == null || id.isEmpty()) {
                id = "anon-" + UUID.randomUUID().toString();
                sp.edit().putString(KEY_USER_ID, id).apply();
            }
            return id;
        } catch (Exception e) {
            return "anon-fallback-" + UUID.randomUUID().toString();
        }
    }

    /* ----------------- Fragment lifecycle cleanup ----------------- */
    @Override
    public void onDestroyView() {
        // Stops new work first: the Firestore listener and the cleanup timer are stopped and the
        // receiver unregistered before audio is released, so no further snapshots, cleanup queries
        // or dialog broadcasts arrive once the view is gone.
        if (firestoreListener != null) {
            try { firestoreListener.remove(); } catch (Exception ignored) {}
            firestoreListener = null;
        }
        handler.removeCallbacks(cleanupRunnable);
        // Unregister local broadcast receiver
        try {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(showDialogReceiver);
        } catch (Exception ignored) {}

        // Stop/release fragment-level audio playback and release audio focus if held
        try {
            // Both tracked players are stopped and released directly; focus is then abandoned and
            // routing reset, and the manager reference is dropped last.
            if (fragmentPlayer != null) {
                try { if (fragmentPlayer.isPlaying()) fragmentPlayer.stop(); } catch (Exception ignored) {}
                try { fragmentPlayer.release(); } catch (Exception ignored) {}
                fragmentPlayer = null;
            }
        } catch (Exception ignored) {}

        try {
            if (fragmentTonePlayer != null) {
                try { if (fragmentTonePlayer.isPlaying()) fragmentTonePlayer.stop(); } catch (Exception ignored) {}
                try { fragmentTonePlayer.release(); } catch (Exception ignored) {}
                fragmentTonePlayer = null;
            }
        } catch (Exception ignored) {}

        try {
            if (fragmentAudioManager != null && fragmentAfListener != null) {
                try { fragmentAudioManager.abandonAudioFocus(fragmentAfListener); } catch (Exception ignored) {}
                fragmentAfListener = null;
            }
        } catch (Exception ignored) {}
        // clean routing resources if fragment is destroyed
        try { cleanupFragmentAudioRouting(); } catch (Exception ignored) {}


        // clear references
        fragmentAudioManager = null;
        super.onDestroyView();
    }
}
