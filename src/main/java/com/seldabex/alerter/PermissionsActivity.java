/*
 * Runs a settings screen where the user starts and stops the location detection service, grants
 * runtime and special permissions, sets an alert volume, plays a test alert and shows or hides a
 * floating icon service. Most buttons open showConfirmDialog, and its OK callback does the real
 * work. Shared state lives in the "alerter_prefs" preferences: detection_running,
 * floating_icon_running and max_volume are read in onCreate to restore button labels and are
 * written whenever this screen starts or stops a service. Permission flows finish in
 * onRequestPermissionsResult (location, Bluetooth) and onActivityResult (overlay), and onResume
 * refreshes the checkboxes after the user returns from system settings.
 */
package com.seldabex.alerter;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionsActivity extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult to tell a location request apart from the
     * Bluetooth one.
     */
    private static final int REQ_LOC = 2001;
    private static final int REQ_BLUETOOTH_CONNECT = 5678;
    /**
     * Handle on the "alerter_prefs" store, set in onCreate before any listener can read it.
     */
    private SharedPreferences prefs;
    private CheckBox cbNotif;
    private CheckBox cbDnd;
    /**
     * Checked means the app is currently exempt from battery optimization; set by
     * updateBatteryOptStatus.
     */
    private CheckBox cbBatteryOpt;
    private SeekBar seekVolume;
    /**
     * Main-looper handler, so the delayed test-alert start runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static final String PREFS = "alerter_prefs";
    private static final String KEY_VOLUME = "max_volume";


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1234 is the literal passed with the overlay settings intent in the toggle button's
        // listener; the result code is ignored and the permission is read afresh with
        // canDrawOverlays.
        if (requestCode == 1234) {
            if (Settings.canDrawOverlays(this)) {
                startService(new Intent(this, FloatingIconService.class));
                // Same steps as the toggle's direct start path, so the saved flag and the button
                // label agree with the service just started.
                prefs.edit().putBoolean("floating_icon_running", true).apply();
                Button toggleBtn = findViewById(R.id.btn_toggle_icon);
                toggleBtn.setText("Hide Floating Icon");
            } else {
                Toast.makeText(this, "Overlay permission is required to show the floating icon", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        // Same store name as the PREFS constant, so every read and write in this class shares one
        // file.
        prefs = getSharedPreferences("alerter_prefs", MODE_PRIVATE);

        Button startBtn = findViewById(R.id.btn_start_detect);
        Button stopBtn = findViewById(R.id.btn_stop_detect);
        Button testBtn = findViewById(R.id.btn_test_alert);
        Button notifBtn = findViewById(R.id.btn_enable_notifications);
        Button dndBtn = findViewById(R.id.btn_enable_dnd);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Permissions");
        }

        // restore detection running state
        boolean detectionRunning = prefs.getBoolean("detection_running", false);
        // Both buttons come from one flag, so exactly one of start and stop is enabled; the flag
        // records this screen's last action.
        startBtn.setEnabled(!detectionRunning);
        stopBtn.setEnabled(detectionRunning);
        startBtn.setText(detectionRunning ? "Running detection" : "Start detection");

        // Volume seekbar: restore saved value and save on change
        seekVolume = findViewById(R.id.seek_volume);
        // With nothing saved the bar starts at 100, which the test alert treats as full stream
        // volume.
        int savedVol = prefs.getInt(KEY_VOLUME, 100);
        seekVolume.setProgress(savedVol);
        // The listener is attached after setProgress, so restoring the saved value does not write
        // it back.
        seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saves on every change, including mid-drag moves, so the last position is kept
                // even if the screen closes without a stop-tracking event.
                prefs.edit().putInt(KEY_VOLUME, progress).apply();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Determine checkboxes display (reflect current states)
        cbNotif = findViewById(R.id.cb_notifications);
        cbDnd = findViewById(R.id.cb_dnd);

        startBtn.setOnClickListener(v -> {
            // Only fine location is checked here; on API 29 the request also asks for background
            // location, but its absence alone does not send the user back through the request
            // path.
            if (hasLocationPermission()) {
                showConfirmDialog("Start detection",
                        "Start local detection so the app can alert you to nearby speed cameras. This will run the detection service either within the app foreground or background, and enable alerts in realtime.",
                        (dialog, which) -> {
                            // true tells the service to suppress its immediate alert when
                            // detection starts.
                            startLocationService(true);
                            startBtn.setText("Running detection");
                            startBtn.setEnabled(false);
                            stopBtn.setEnabled(true);
                            prefs.edit().putBoolean("detection_running", true).apply();
                        });
            } else {
                // Without permission, OK only shows the system request; the service start and
                // button update happen in onRequestPermissionsResult once every requested
                // permission is granted.
                showConfirmDialog("Start Local Detection",
                        "This will start the local detection service to monitor for nearby speed cameras and provide alerts. The service runs in the background and will remain active until you stop it from this screen. Press OK to show the system permission dialog and start the service.",
                        (dialog, which) -> requestLocationPermissions());
            }
        });

        stopBtn.setOnClickListener(v -> {
            showConfirmDialog("Stop detection",
                    "Stop local detection and disable alerts. You can re-enable detection later.",
                    (dialog, which) -> {
                        // The flag and buttons are reset after stopService whatever its result, so
                        // the UI always returns to the stopped state.
                        stopService(new Intent(PermissionsActivity.this, LocationDetectionService.class));
                        startBtn.setText("Start detection");
                        startBtn.setEnabled(true);
                        stopBtn.setEnabled(false);
                        prefs.edit().putBoolean("detection_running", false).apply();
                    });
        });

        // Test alert button: respect audio output preference and Bluetooth permission on Android 12+
        testBtn.setOnClickListener(v -> {
            showConfirmDialog("Test alert", "Play a test alert now so you can hear the configured alert behavior (sound/voice).", (dialog, which) -> {
                Toast.makeText(PermissionsActivity.this, "Test alert", Toast.LENGTH_SHORT).show();
                // This local shadows the prefs field and reads a separate "audio_output_prefs"
                // file; with nothing saved the phone speaker is used and Bluetooth is off.
                SharedPreferences prefs = getSharedPreferences("audio_output_prefs", MODE_PRIVATE);
                boolean usePhoneSpeaker = prefs.getBoolean("use_phone_speaker", true);
                boolean useBluetooth = prefs.getBoolean("use_bluetooth_audio", false);
                // Guard for Bluetooth runtime permission on Android 12+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(PermissionsActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(PermissionsActivity.this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQ_BLUETOOTH_CONNECT);
                        Toast.makeText(PermissionsActivity.this, "Please grant Bluetooth permission and run the test again", Toast.LENGTH_SHORT).show();
                        // The test is abandoned rather than resumed after the permission result,
                        // so the user must tap again.
                        return;
                    }
                }

                // Route output according to the audio output preference
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                try {
                    // Bluetooth wins when both preferences are true: normal mode with speakerphone
                    // off leaves output to whatever device the platform routes to.
                    if (useBluetooth && audioManager != null) {
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        audioManager.setSpeakerphoneOn(false);
                    } else if (usePhoneSpeaker && audioManager != null) {
                        // Communication mode plus speakerphone forces the loudspeaker, and SCO is
                        // stopped and switched off so a headset voice link does not take the
                        // output.
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.setSpeakerphoneOn(true);
                        try { audioManager.stopBluetoothSco(); } catch (Exception _e) {}
                        audioManager.setBluetoothScoOn(false);
                    } else {
                        // Auto/default: don't force speakerphone or sco — leave routing to platform
                        if (audioManager != null) {
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                            audioManager.setSpeakerphoneOn(false);
                        }
                    }
                } catch (Exception _e) {}

                // Respect saved max volume: scale it to the music stream's range
                try {
                    SharedPreferences sp = getSharedPreferences("alerter_prefs", MODE_PRIVATE);
                    int savedUi = sp.getInt("max_volume", 100);
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (am != null) {
                        int streamType = AudioManager.STREAM_MUSIC;
                        int maxStream = am.getStreamMaxVolume(streamType);
                        // Treats 100 as full volume and clamps to 0..1, so out-of-range stored
                        // values cannot overshoot. Example: saved 60 with a stream max of 15 gives
                        // 0.6, target round(9.0) = 9; saved 100 gives 15.
                        float frac = Math.max(0f, Math.min(1f, savedUi / 100f));
                        int target = Math.round(frac * maxStream);
                        target = Math.max(0, Math.min(maxStream, target));
                        // Flag 0 sets the volume without showing the system volume UI or playing a
                        // feedback sound.
                        am.setStreamVolume(streamType, target, 0);
                    }
                } catch (Exception _e) {}

                // Start AlertForegroundService after a short delay
                handler.postDelayed(() -> {
                    Intent i = new Intent(PermissionsActivity.this, AlertForegroundService.class);
                    i.putExtra("title", "Test Alert");
                    i.putExtra("text", "This is a test");
                    // Extras are read by AlertForegroundService; this one asks it to play the
                    // alert without a visible notification.
                    i.putExtra("suppress_notification", true);
                    startForegroundService(i);
                }, 250);
            });
        });

        notifBtn.setOnClickListener(v -> {
            showConfirmDialog("Enable Notification Access",
                    "Notification access lets the app read incoming notifications within the app foreground or background (used to detect relevant alerts). You will be taken to the Notification Access settings screen — enable access for this app.",
                    (dialog, which) -> startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")));
        });

        dndBtn.setOnClickListener(v -> {
            showConfirmDialog("Enable Do Not Disturb access",
                    "Do Not Disturb access is required so the app can override DND when an important alert is active either within the app foreground or background.",
                    (dialog, which) -> startActivity(new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS")));
        });

        Button batteryOptBtn = findViewById(R.id.btn_battery_opt);
        batteryOptBtn.setOnClickListener(v -> {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            String pkg = getPackageName();
            if (pm != null) {
                // The dialog text and action depend on the exemption state read at click time, not
                // on the checkbox.
                boolean ignoring = pm.isIgnoringBatteryOptimizations(pkg);
                if (ignoring) {
                    showConfirmDialog("Battery Optimization",
                            "Battery optimization is currently disabled for this app. Do you want to revert to default (optimized) settings?",
                            (dialog, which) -> {
                                // Reverting opens the system-wide battery optimization list
                                // instead of a per-app request; the user changes the setting
                                // there.
                                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                            });
                } else {
                    showConfirmDialog("Battery Optimization",
                            "To ensure alerts run reliably in the background, disable battery optimization for this app?",
                            (dialog, which) -> {
                                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                // The package URI targets this app in the system's exemption
                                // request dialog.
                                intent.setData(Uri.parse("package:" + pkg));
                                startActivity(intent);
                            });
                }
            } else {
                // Inside the lambda, this is the activity, so it serves as the Toast context.
                Toast.makeText(this, "Battery optimization control not supported on this device", Toast.LENGTH_SHORT).show();
            }
        });
        cbBatteryOpt = findViewById(R.id.cb_battery_opt);
        // Sets the initial checkbox state; onResume refreshes it after the user returns from
        // settings.
        updateBatteryOptStatus();

        // Show/Hide Floating Icon button logic
        Button toggleIconBtn = findViewById(R.id.btn_toggle_icon);
        toggleIconBtn.setOnClickListener(v -> {
            // Check current running state
            boolean running = prefs.getBoolean("floating_icon_running", false);
            Intent serviceIntent = new Intent(this, FloatingIconService.class);
            if (running) {
                stopService(serviceIntent);
                prefs.edit().putBoolean("floating_icon_running", false).apply();
                toggleIconBtn.setText("Show Floating Icon");
            } else {
                // Check overlay permission
                if (!Settings.canDrawOverlays(this)) {
                    Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(overlayIntent, 1234);
                } else {
                    startService(serviceIntent);
                    prefs.edit().putBoolean("floating_icon_running", true).apply();
                    toggleIconBtn.setText("Hide Floating Icon");
                }
            }
        });
        // On create, set button text based on running state
        if (prefs.getBoolean("floating_icon_running", false)) {
            toggleIconBtn.setText("Hide Floating Icon");
        } else {
            toggleIconBtn.setText("Show Floating Icon");
        }
    }

    private void updateBatteryOptStatus() {
        if (cbBatteryOpt != null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // Checked only when the app is exempt; a null PowerManager leaves the checkbox as
                // it was.
                cbBatteryOpt.setChecked(pm.isIgnoringBatteryOptimizations(getPackageName()));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Update checkboxes whenever returning to this screen
        updateCheckBoxes();
        updateBatteryOptStatus();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves like back and closes this screen.
        onBackPressed();
        return true;
    }

    private void updateCheckBoxes() {
        // Notification listener
        if (cbNotif != null) {
            // Reflects whether this package appears in the system's enabled notification
            // listeners.
            boolean notifEnabled = isNotificationServiceEnabled();
            cbNotif.setChecked(notifEnabled);
        }
        // DND access
        if (cbDnd != null) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing NotificationManager counts as no DND access.
            boolean dndAccess = nm != null && nm.isNotificationPolicyAccessGranted();
            cbDnd.setChecked(dndAccess);
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationPermissions() {
        // ACCESS_BACKGROUND_LOCATION exists only from API 29 (Q), and only Q grants it in the same
        // request as fine location: from Android 11 such a request is refused whole. Other
        // versions ask for fine location alone.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQ_LOC);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_LOC);
        }
    }

    // Starts the detection service; the flag tells it whether to suppress the immediate alert
    private void startLocationService(boolean suppressImmediateAlert) {
        Intent svc = new Intent(this, LocationDetectionService.class);
        // Extra key read by LocationDetectionService.
        svc.putExtra("suppressImmediateAlert", suppressImmediateAlert);
        startForegroundService(svc);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_LOC) {
            // An empty result (a cancelled request) counts as denied, and every entry must be
            // granted; on API 29 a refused background location blocks detection even if fine
            // location was granted.
            boolean granted = grantResults.length != 0;
            for (int r : grantResults) if (r != PackageManager.PERMISSION_GRANTED) granted = false;
            if (granted) {
                Toast.makeText(this, "Location permissions granted — starting detection", Toast.LENGTH_SHORT).show();
                startLocationService(true);
                // update button state
                Button startBtn = findViewById(R.id.btn_start_detect);
                Button stopBtn = findViewById(R.id.btn_stop_detect);
                if (startBtn != null) {
                    startBtn.setText("Running detection");
                    startBtn.setEnabled(false);
                }
                if (stopBtn != null) stopBtn.setEnabled(true);
                // Written only on success, matching what the start button's own OK path records.
                prefs.edit().putBoolean("detection_running", true).apply();
            } else {
                Toast.makeText(this, "Location permission needed", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQ_BLUETOOTH_CONNECT) {
            // Only the first result is checked because the request asks for one permission.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(PermissionsActivity.this, "Bluetooth permission granted — you can run the test again", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(PermissionsActivity.this, "Bluetooth permission denied — test may not route to A2DP devices", Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean isNotificationServiceEnabled() {
        String pkgName = getPackageName();
        // The secure setting holds the enabled listener components as one string; a null value
        // means none are enabled and gives false, otherwise a substring match on the package name
        // decides.
        String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        return flat != null && flat.contains(pkgName);
    }

    private void showConfirmDialog(String title, String message, DialogInterface.OnClickListener okListener) {
        // Dismiss has no listener and just closes the dialog, so okListener runs only when OK is
        // pressed.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("Dismiss", null)
                .setPositiveButton("OK", okListener)
                .show();
    }
}
