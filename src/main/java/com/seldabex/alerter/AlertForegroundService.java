package com.seldabex.alerter;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

/**
 * Foreground service for one alert. It shows a full-screen or silent notification, sets routing
 * and volume, plays one sound plus an optional tone, vibrates, and restores audio state when
 * playback ends or after 8 s.
 */
public class AlertForegroundService extends Service {
    private static final String TAG = "AlertForegroundService";
    private static final String CHANNEL_ID = "speed_alert_channel";
    private static final int NOTIF_ID = 9999;

    // Delay to give SCO (HFP) negotiation a chance to complete before playback
    private static final long SCO_WAIT_MS = 700L; // ms delay before starting playback when SCO was started

    private MediaPlayer player = null;
    private MediaPlayer tonePlayer = null;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener afListener;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable startPlaybackRunnable = null;
    /** One stop timer per service: a new alert moves it instead of adding a second. */
    private final Runnable stopRunnable = this::stopSelf;

    private String camType = "mobile_camera";

    private boolean changedAlarmVolume = false;
    private int originalAlarmVolume = -1;
    private int originalMediaVolume = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean suppress = intent != null && intent.getBooleanExtra("suppress_notification", false);
        String title = intent != null ? intent.getStringExtra("title") : "Speed Camera";
        String text = intent != null ? intent.getStringExtra("text") : "Camera reported nearby";
        // cam_type defaults to "mobile_camera" when the extra is absent or null. Title and text
        // get their defaults only for a null intent and stay null when just the extras are
        // missing.
        camType = (intent != null && intent.hasExtra("cam_type")) ? intent.getStringExtra("cam_type") : "mobile_camera";
        if (camType == null) camType = "mobile_camera";

        // The channel must exist before startForeground posts a notification on it. Once created,
        // its importance and DND bypass stay as first set, so granting policy access later does
        // not change them.
        createChannel();

        PendingIntent fullPendingIntent = null;

        if (!suppress) {
            Intent full = new Intent(this, AlertActivity.class);
            if (intent != null) full.putExtras(intent); // hands the camera position on to AlertActivity
            full.putExtra("title", title);
            full.putExtra("text", text);
            full.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes each alert overwrite the extras of the
            // previous pending intent. FLAG_IMMUTABLE is required from Android 12.
            fullPendingIntent = PendingIntent.getActivity(this, 0, full, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setFullScreenIntent(fullPendingIntent, true); // visible to lockscreen

            // startForeground has to run soon after the service is started as a foreground
            // service. The fixed NOTIF_ID makes each alert replace the previous notification.
            startForeground(NOTIF_ID, b.build());

            // Start playback immediately
            playAlarm();

            // Upper bound on the alert's lifetime whether or not playback has ended. stopSelf
            // leads to onDestroy, which releases players and restores volume. A repeat alert
            // restarts the 8 s from its own start.
            handler.removeCallbacks(stopRunnable);
            handler.postDelayed(stopRunnable, 8000);

            return START_NOT_STICKY;
        } else {
            try {
                NotificationCompat.Builder bSilent = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setOnlyAlertOnce(true)
                        .setSilent(true);
                // Wrapped because startForeground can throw, for example when a foreground start
                // is not allowed. The audio still plays in that case.
                startForeground(NOTIF_ID, bSilent.build());
            } catch (Exception e) {
                Log.w(TAG, "startForeground (suppressed) failed", e);
            }

            // audio-only fallback
            playAlarm();

            handler.removeCallbacks(stopRunnable);
            handler.postDelayed(stopRunnable, 8000);
            return START_NOT_STICKY;
        }
    }

    private void createChannel() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;

        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "Speed Alerts",
                NotificationManager.IMPORTANCE_HIGH
        );
        // DND bypass is requested only when notification policy access has been granted.
        if (nm.isNotificationPolicyAccessGranted()) {
            ch.setBypassDnd(true);
        }
        nm.createNotificationChannel(ch);
    }

    private void playAlarm() {
        try {
            if (audioManager == null) {
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }

            // read alarm volume percent preference (0..100)
            SharedPreferences prefs = getSharedPreferences("alerter_prefs", Context.MODE_PRIVATE);
            int maxVolumePercent = prefs.getInt("max_volume", 100);
            // Example: 75 becomes 0.75, 150 is clamped to 1.0, and -5 is clamped to 0.
            float userVolume = maxVolumePercent / 100f;
            userVolume = Math.max(0f, Math.min(1f, userVolume)); // clamp

            // read output prefs
            SharedPreferences out = getSharedPreferences("audio_output_prefs", Context.MODE_PRIVATE);
            boolean usePhoneSpeaker = out.getBoolean("use_phone_speaker", true);
            boolean useBluetooth = out.getBoolean("use_bluetooth_audio", false);

            Log.d(TAG, "playAlarm: prefs usePhoneSpeaker=" + usePhoneSpeaker + " useBluetoothPref=" + useBluetooth);

            // Attempt to detect if an A2DP sink is connected using BluetoothProfile.
            // a2dpConnected stays null when detection was not possible.
            Boolean a2dpConnected = null;
            boolean a2dpConnectedTemp = false;
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null) {
                    a2dpConnectedTemp = false;
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Check runtime permission BLUETOOTH_CONNECT before using getProfileConnectionState
                        if (checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                            a2dpConnectedTemp = adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED;
                            a2dpConnected = a2dpConnectedTemp;
                        } else {
                            // Permission not granted: skip the profile query
                            Log.w(TAG, "BLUETOOTH_CONNECT permission not granted; skipping explicit A2DP detection");
                            a2dpConnectedTemp = false;
                        }
                    } else {
                        a2dpConnectedTemp = adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED;
                        a2dpConnected = a2dpConnectedTemp;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "A2DP detection failed", e);
                a2dpConnected = null;
            }

            // Combine user preference and detection: only fall back to SCO (HFP) when A2DP is known not to be connected.
            boolean tryHFPFallback;
            // SCO is tried only when Bluetooth output is wanted and detection positively reports
            // no A2DP sink. An unknown state leaves routing to the system.
            if (useBluetooth) {
                if (a2dpConnected != null) {
                    tryHFPFallback = !a2dpConnected; // only try HFP if A2DP is NOT connected
                } else {
                    // Detection failed: do NOT force HFP, let the system route.
                    tryHFPFallback = false;
                    Log.w(TAG, "Cannot detect A2DP; skipping SCO fallback and letting system route audio");
                }
            } else {
                tryHFPFallback = false;
            }

            Log.d(TAG, "A2DP detection result: a2dpDetected=" + a2dpConnected + " a2dpConnected=" + a2dpConnectedTemp + " needSco=" + tryHFPFallback);

            // Apply routing based on preference + detection
            if (audioManager != null) {
                try {
                    if (tryHFPFallback) {
                        Log.d(TAG, "Routing: requesting SCO (HFP) as fallback for Bluetooth");
                        // SCO is started before the mode switch. Each call is guarded on its own
                        // so one failure does not skip the rest.
                        try { audioManager.startBluetoothSco(); } catch (Exception e) { Log.w(TAG, "startBluetoothSco failed", e); }
                        try { audioManager.setBluetoothScoOn(true); } catch (Exception ignored) {}
                        try { audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION); } catch (Exception ignored) {}
                        // Note: do not call setSpeakerphoneOn(true) for SCO.
                    } else {
                        // If A2DP preferred & connected, let system route to A2DP (do not force speaker).
                        if (a2dpConnected != null && a2dpConnected && useBluetooth) {
                            Log.d(TAG, "Routing: A2DP preferred (useBluetoothPref && a2dpConnected)");
                            // System routing should manage A2DP automatically; just ensure we don't force speaker.
                            try { audioManager.stopBluetoothSco(); } catch (Exception ignored) {}
                            try { audioManager.setBluetoothScoOn(false); } catch (Exception ignored) {}
                            try { audioManager.setMode(AudioManager.MODE_NORMAL); } catch (Exception ignored) {}
                            try { audioManager.setSpeakerphoneOn(false); } catch (Exception ignored) {}
                        } else if (usePhoneSpeaker) {
                            Log.d(TAG, "Routing: forcing handset speaker");
                            try { audioManager.stopBluetoothSco(); } catch (Exception ignored) {}
                            try { audioManager.setBluetoothScoOn(false); } catch (Exception ignored) {}
                            // Speakerphone is switched on under MODE_IN_COMMUNICATION. The other
                            // non-SCO branches return to MODE_NORMAL.
                            try { audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION); } catch (Exception ignored) {}
                            try { audioManager.setSpeakerphoneOn(true); } catch (Exception ignored) {}
                        } else {
                            // Neither A2DP-preferred nor phone-speaker explicitly chosen — prefer system default routing.
                            Log.d(TAG, "Routing: system default");
                            try { audioManager.stopBluetoothSco(); } catch (Exception ignored) {}
                            try { audioManager.setBluetoothScoOn(false); } catch (Exception ignored) {}
                            try { audioManager.setMode(AudioManager.MODE_NORMAL); } catch (Exception ignored) {}
                            try { audioManager.setSpeakerphoneOn(false); } catch (Exception ignored) {}
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed applying routing flags", e);
                }
            }

            // Request transient audio focus on the music stream (best-effort). A repeat alert
            // first gives up the request of the one before.
            if (audioManager != null && afListener != null) {
                try { audioManager.abandonAudioFocus(afListener); } catch (Exception ignored) {}
            }
            afListener = focusChange -> {
                // no-op listener
            };
            try {
                if (audioManager != null) {
                    // Focus is taken on STREAM_MUSIC to match the players' USAGE_MEDIA attributes.
                    // The no-op listener means losing focus never pauses the alert.
                    audioManager.requestAudioFocus(afListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                }
            } catch (Exception e) {
                Log.w(TAG, "requestAudioFocus failed", e);
            }

            // Adjust STREAM_ALARM volume to user's requested percentage (best-effort, restored on cleanup)
            try {
                int maxAlarm = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                int targetVol = Math.round(maxAlarm * userVolume);
                targetVol = Math.max(0, Math.min(maxAlarm, targetVol));
                // Example: max 7 and userVolume 0.75 give round(5.25) = 5. The current level is
                // saved so cleanup can put it back; a repeat alert keeps the level saved first.
                if (!changedAlarmVolume) originalAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                if (targetVol != originalAlarmVolume) {
                    try {
                        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, targetVol, 0);
                        // Set only after setStreamVolume succeeds, so restore never runs for a
                        // change that did not happen.
                        changedAlarmVolume = true;
                    } catch (SecurityException se) {
                        Log.w(TAG, "Cannot change stream alarm volume", se);
                        changedAlarmVolume = false;
                    }
                } else {
                    changedAlarmVolume = false;
                }
            } catch (Exception e) {
                Log.w(TAG, "alarm stream adjust failed", e);
            }

            // Also set media stream volume to the user's requested percentage. The user's own
            // level is saved once and restored with the alarm level.
            boolean mediaScaled = false;
            try {
                int maxMedia = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int targetMedia = Math.round(maxMedia * userVolume);
                targetMedia = Math.max(0, Math.min(maxMedia, targetMedia));
                if (originalMediaVolume < 0) originalMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                try { audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetMedia, 0); mediaScaled = true; } catch (Exception ignored) {}
            } catch (Exception ignored) {}

            // Choose resource based on camType (app-level hazard selection)
            int resId = R.raw.alert_sound;
            try {
                // Only "other", compared case-insensitively, selects the hazard sound. Every other
                // value, including the default "mobile_camera", gets the standard alert.
                if ("other".equalsIgnoreCase(camType)) {
                    resId = R.raw.hazard_sound;
                }
            } catch (Exception ignored) {}

            // Prepare MediaPlayer. Required: MediaPlayer must be prepared before start()
            try {
                if (player != null) {
                    // Releases any previous alert before building a new one, so a repeated start
                    // does not leave a second player sounding or leaking.
                    try { if (player.isPlaying()) player.stop(); } catch (Exception ignored) {}
                    try { player.release(); } catch (Exception ignored) {}
                    player = null;
                }

                MediaPlayer mp = new MediaPlayer();
                mp.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());

                AssetFileDescriptor afd = null;
                boolean prepared = false;
                try {
                    afd = getResources().openRawResourceFd(resId);
                    if (afd != null) {
                        // The caller may close the descriptor once setDataSource returns, so
                        // closing it before prepare is allowed.
                        mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        afd.close();
                        mp.prepare(); // blocking prepare to ensure readiness before playback
                        prepared = true;
                    } else {
                        // MediaPlayer.create returns an already prepared player or null, so no
                        // prepare call follows.
                        mp = MediaPlayer.create(this, resId); // mp may be null
                        prepared = (mp != null);
                    }
                } catch (Exception e) {
                    if (afd != null) try { afd.close(); } catch (Exception ignored) {}
                    Log.w(TAG, "failed loading raw via afd, fallback to create()", e);
                    // Releases the half-initialised player before replacing it. Otherwise its
                    // native resources stay held.
                    try { mp.release(); } catch (Exception ignored) {}
                    mp = MediaPlayer.create(this, resId);
                    prepared = (mp != null);
                }

                player = mp;
                // prepared ends up false only when MediaPlayer.create returned null, so player is
                // null here and the later null checks skip playback.
                if (!prepared) {
                    Log.w(TAG, "player created but not prepared");
                }
            } catch (Exception e) {
                Log.w(TAG, "player creation error", e);
                player = null;
            }

            // Prepare finite tone if user configured one and it's enabled
            try {
                SharedPreferences toneSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                boolean enableWarnings = toneSharedPrefs.getBoolean("pref_enable_warnings", true);
                String warningTone = toneSharedPrefs.getString("pref_warning_tone", null);

                // A tone plays only when warnings are enabled and a non-empty URI string is
                // stored.
                if (enableWarnings && warningTone != null && !warningTone.isEmpty()) {
                    try {
                        Uri toneUri = Uri.parse(warningTone);
                        if (tonePlayer != null) {
                            try { if (tonePlayer.isPlaying()) tonePlayer.stop(); } catch (Exception ignored) {}
                            try { tonePlayer.release(); } catch (Exception ignored) {}
                            tonePlayer = null;
                        }
                        tonePlayer = new MediaPlayer();
                        tonePlayer.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build());
                        tonePlayer.setDataSource(this, toneUri);
                        tonePlayer.setLooping(false);
                        tonePlayer.prepareAsync();
                    } catch (Exception e) {
                        Log.w(TAG, "failed to prepare tonePlayer", e);
                        if (tonePlayer != null) {
                            try { tonePlayer.release(); } catch (Exception ignored) {}
                            tonePlayer = null;
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "tone prefs handling failed", e);
            }

            // Player volume: full if the media stream it plays on was already scaled, otherwise the user's percentage.
            float targetVolumeToUse;
            try {
                // The players use USAGE_MEDIA, so when the media stream was scaled above, the
                // player stays at 1.0 so the percentage is not applied twice. Example: 50 % with
                // the stream scaled gives 1.0, and without it gives 0.5.
                targetVolumeToUse = mediaScaled ? 1f : Math.max(0f, Math.min(1f, userVolume));
            } catch (Exception e) {
                targetVolumeToUse = 1f;
            }

            if (player != null) {
                try { player.setVolume(targetVolumeToUse, targetVolumeToUse); } catch (Exception ignored) {}
                player.setLooping(false);
                player.setOnCompletionListener(mp -> {
                    try { mp.stop(); } catch (Exception ignored) {}
                    try { mp.release(); } catch (Exception ignored) {}
                    player = null;
                    // Tears down only if the tone player is not still playing. Whichever player
                    // finishes last does the cleanup.
                    maybeCleanupAudio();
                });
                // Returning true marks the error as handled, so the completion listener is not
                // also invoked for this player.
                player.setOnErrorListener((mp, what, extra) -> {
                    try { mp.release(); } catch (Exception ignored) {}
                    player = null;
                    maybeCleanupAudio();
                    return true;
                });
            }

            // Tone player: start once prepared, at the same volume as the main alert
            if (tonePlayer != null) {
                final float toneVol = targetVolumeToUse;
                // This callback is delivered on the main looper, which this method is running on,
                // so it cannot fire before the listener is set here even though prepareAsync was
                // called earlier. The tone starts as soon as it is prepared, without the 120 or
                // 700 ms delay applied to the main sound.
                tonePlayer.setOnPreparedListener(mp -> {
                    try {
                        mp.setVolume(toneVol, toneVol);
                        mp.start();
                    } catch (Exception ignored) {}
                });
                tonePlayer.setOnCompletionListener(mp -> {
                    try { mp.stop(); } catch (Exception ignored) {}
                    try { mp.release(); } catch (Exception ignored) {}
                    tonePlayer = null;
                    maybeCleanupAudio();
                });
                tonePlayer.setOnErrorListener((mp, what, extra) -> {
                    try { mp.release(); } catch (Exception ignored) {}
                    tonePlayer = null;
                    maybeCleanupAudio();
                    return true;
                });
            }

            // Play main alert sound after a short delay, longer when SCO was requested.
            long startDelay = tryHFPFallback ? SCO_WAIT_MS : 120L;

            final float startVolume = targetVolumeToUse;
            startPlaybackRunnable = () -> {
                startPlaybackRunnable = null; // from here on, cleanup judges the player by isPlaying
                try {
                    if (player != null) {
                        try {
                            // ensure volume is set to target then start
                            player.setVolume(startVolume, startVolume);
                            player.start();
                        } catch (Exception e) {
                            Log.w(TAG, "player.start() failed", e);
                        }
                    } else {
                        Log.w(TAG, "player was null at playback time");
                    }
                } catch (Exception e) {
                    Log.w(TAG, "startPlaybackRunnable failed", e);
                    maybeCleanupAudio();
                }
            };
            // Runs on the main looper. onDestroy removes it if the service stops before it fires.
            handler.postDelayed(startPlaybackRunnable, startDelay);

            // Vibrate if enabled in preferences
            try {
                SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                if (appPrefs.getBoolean("pref_vibrate_on_warning", true)) {
                    Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (vib != null && vib.hasVibrator()) {
                        // Example: a single 500 ms pulse at default amplitude.
                        vib.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "vibrate failed", e);
            }
        } catch (Exception e) {
            Log.w(TAG, "playAlarm exception", e);
            maybeCleanupAudio();
        }
    }

    /**
     * Cleanup routine invoked when playback finishes or fails. Safe to call multiple times.
     *
     * When no player is active this will:
     *  - abandon audio focus
     *  - restore stream volume if changed
     *  - reset SCO, speakerphone and audio mode
     *  - stop this service (stopForeground + stopSelf)
     */
    private void maybeCleanupAudio() {
        try {
            // A player that is prepared but waiting for its delayed start counts as active, so a
            // short tone ending first does not tear it down. isPlaying is false for a tone still
            // preparing, and a call in that window tears everything down.
            boolean playerActive = (player != null && (player.isPlaying() || startPlaybackRunnable != null));
            boolean toneActive = (tonePlayer != null && tonePlayer.isPlaying());
            if (playerActive || toneActive) {
                return;
            }

            // No active playback -> cleanup everything
            try {
                if (audioManager != null && afListener != null) {
                    audioManager.abandonAudioFocus(afListener);
                    afListener = null;
                }
            } catch (Exception e) {
                // ignore
            }

            // restore alarm and media stream volumes if changed
            try {
                if (audioManager == null) {
                    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                }
                // Restores only a change this service made, then clears the flags so a repeat call
                // does nothing.
                if (audioManager != null && changedAlarmVolume && originalAlarmVolume >= 0) {
                    try {
                        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalAlarmVolume, 0);
                    } catch (SecurityException se) {
                        Log.w(TAG, "Cannot restore alarm stream volume", se);
                    }
                    changedAlarmVolume = false;
                    originalAlarmVolume = -1;
                }
                if (audioManager != null && originalMediaVolume >= 0) {
                    try { audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalMediaVolume, 0); } catch (Exception ignored) {}
                    originalMediaVolume = -1;
                }
            } catch (Exception e) {
                // ignore
            }

            // Reset audio routing
            try {
                if (audioManager != null) {
                    try { audioManager.stopBluetoothSco(); } catch (Exception ignored) {}
                    try { audioManager.setBluetoothScoOn(false); } catch (Exception ignored) {}
                    try { audioManager.setSpeakerphoneOn(false); } catch (Exception ignored) {}
                    // Outside an inner guard, so a failure here is swallowed by the enclosing
                    // catch.
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
            } catch (Exception ignored) {}

            // Stop foreground & stop service
            try {
                // true also removes the alert notification.
                stopForeground(true);
            } catch (Exception e) {
                Log.w(TAG, "stopForeground failed", e);
            }
            try {
                stopSelf();
            } catch (Exception e) {
                Log.w(TAG, "stopSelf failed", e);
            }

            Log.d(TAG, "maybeCleanupAudio: cleaned up audio & stopped service");
        } catch (Exception e) {
            Log.w(TAG, "maybeCleanupAudio failed", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Remove any pending delayed start so it won't run after service destroyed
        try {
            // Removes both the delayed playback start and the 8 s stop timer.
            handler.removeCallbacksAndMessages(null);
            startPlaybackRunnable = null;
        } catch (Exception ignored) {}

        // Stop and release players if active
        try {
            if (player != null) {
                try { if (player.isPlaying()) player.stop(); } catch (Exception e) { /* ignore */ }
                try { player.release(); } catch (Exception e) { /* ignore */ }
                player = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "Error releasing player", e);
        }

        try {
            if (tonePlayer != null) {
                try { if (tonePlayer.isPlaying()) tonePlayer.stop(); } catch (Exception e) { /* ignore */ }
                try { tonePlayer.release(); } catch (Exception e) { /* ignore */ }
                tonePlayer = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "Error releasing tonePlayer", e);
        }

        // Abandon audio focus
        try {
            if (audioManager != null) {
                if (afListener != null) {
                    audioManager.abandonAudioFocus(afListener);
                    afListener = null;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Error abandoning audio focus", e);
        }

        // Restore alarm and media stream volumes if changed, and the routing
        try {
            if (audioManager == null) {
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }
            // Same restore rule as cleanup. The finally block resets the flags so nothing is
            // restored twice.
            if (audioManager != null && changedAlarmVolume && originalAlarmVolume >= 0) {
                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalAlarmVolume, 0);
                } catch (SecurityException se) {
                    Log.w(TAG, "Cannot restore alarm stream volume", se);
                }
            }
            if (audioManager != null && originalMediaVolume >= 0) {
                try { audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalMediaVolume, 0); } catch (Exception ignored) {}
            }
            // Routing goes back too, for an alert that the 8 s timer stops before playback ends.
            if (audioManager != null) {
                try { audioManager.stopBluetoothSco(); } catch (Exception ignored) {}
                try { audioManager.setBluetoothScoOn(false); } catch (Exception ignored) {}
                try { audioManager.setSpeakerphoneOn(false); } catch (Exception ignored) {}
                try { audioManager.setMode(AudioManager.MODE_NORMAL); } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            Log.w(TAG, "Error restoring alarm volume", e);
        } finally {
            audioManager = null;
            changedAlarmVolume = false;
            originalAlarmVolume = -1;
            originalMediaVolume = -1;
        }

        super.onDestroy();
    }
}
