/*
 * Shows an alert screen whose title and text come from the launching intent, choosing a large
 * lock-screen layout or a minimal one based on the device state at creation. Its navigation button
 * tries Waze, then Google Maps, toward the cam_lat/cam_lon extras, and finally launches Maps or
 * its store page. The mute button stops the alert service, and every button closes the screen,
 * which also closes itself after eight seconds.
 */
package com.seldabex.alerter;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AlertActivity extends AppCompatActivity {

    /**
     * Returns true only when an activity was started; unknown packages, uninstalled apps and any
     * thrown exception all give false, so the caller can try the next app.
     */
    private boolean openNavigationTo(String packageName, double destLat, double destLon) {
        try {
            // NaN arrives when cam_lat or cam_lon is missing, since that is the default passed to
            // getDoubleExtra, so the app is just opened without a destination.
            if (Double.isNaN(destLat) || Double.isNaN(destLon)) {
                Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
                if (launch != null) { startActivity(launch); return true; }
                return false;
            }
            Uri uri;
            if (packageName.equals("com.waze")) {
                uri = Uri.parse("waze://?ll=" + destLat + "," + destLon + "&navigate=yes");
            } else if (packageName.equals("com.google.android.apps.maps")) {
                uri = Uri.parse("google.navigation:q=" + destLat + "," + destLon + "&mode=d");
            } else {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Pinning the package keeps other apps from handling the link, and a null
            // resolveActivity means this app cannot take it.
            intent.setPackage(packageName);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean visible = shouldShowBigMode();
        if (visible) {
            setContentView(R.layout.activity_alert_big);
            // Only the big mode may appear over the keyguard and wake the screen.
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            setContentView(R.layout.activity_alert_minimal);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        TextView title = findViewById(R.id.alert_title);
        TextView text = findViewById(R.id.alert_text);
        Button openNav = findViewById(R.id.btn_open_nav);
        Button mute = findViewById(R.id.btn_mute);
        Button dismiss = findViewById(R.id.btn_dismiss);

        Intent intent = getIntent();
        String alertTitle = intent != null ? intent.getStringExtra("title") : "Camera Ahead";
        String alertText = intent != null ? intent.getStringExtra("text") : "";
        title.setText(alertTitle);
        text.setText(alertText);

        openNav.setOnClickListener(v -> {
            double destLat = getIntent().getDoubleExtra("cam_lat", Double.NaN);
            double destLon = getIntent().getDoubleExtra("cam_lon", Double.NaN);
            // The second app is tried only if the first returns false, and openPackage runs only
            // after both fail.
            if (!openNavigationTo("com.waze", destLat, destLon)
                    && !openNavigationTo("com.google.android.apps.maps", destLat, destLon)) {
                openPackage("com.google.android.apps.maps");
            }
            finish();
        });
        // Mute stops the alert service, whose onDestroy stops the sound and restores the volume.
        mute.setOnClickListener(v -> {
            stopService(new Intent(this, AlertForegroundService.class));
            finish();
        });
        dismiss.setOnClickListener(v -> finish());

        if (visible) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(VibrationEffect.createOneShot(700, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        }

        // Closes the alert after 8000 ms even if no button was pressed.
        title.postDelayed(this::finish, 8000);
    }

    private boolean shouldShowBigMode() {
        KeyguardManager kgm = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // A missing system service counts as unlocked here but as not interactive below, so a
        // missing PowerManager alone selects big mode.
        boolean locked = kgm != null && kgm.isKeyguardLocked();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean interactive = pm != null && pm.isInteractive();
        // Big mode applies when the keyguard is up or the screen is off; an unlocked, lit screen
        // gets the minimal layout.
        return locked || !interactive;
    }

    /**
     * Falls back to a market link when the app has no launch intent; false comes only from an
     * exception, such as no app handling that link.
     */
    private boolean openPackage(String packageName) {
        try {
            Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
            if (launch != null) {
                startActivity(launch);
                return true;
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
