/*
 * Runs one reminder per WorkManager execution on a background thread. It first makes sure the
 * reminder channel exists, then on Android 13+ checks that notifications may be posted. It picks a
 * random title and message and attaches a tap action that restarts MainActivity with an
 * "openReport" extra. The notification is posted under one fixed id. Every path returns success,
 * so WorkManager never retries a run.
 */
package com.seldabex.alerter;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Random;

/**
 * ReminderWorker - WorkManager worker that posts a friendly reminder notification.
 *
 * Behavior:
 * - Creates a high-importance channel once (IMPORTANCE_HIGH).
 * - Picks a random message/title from arrays and posts a non-sticky notification (auto-cancel when tapped).
 * - Always returns success, also when posting the notification is skipped or fails.
 */
public class ReminderWorker extends Worker {
    private static final String TAG = "ReminderWorker";
    public static final String CHANNEL_ID = "alerter_reminder_channel";
    /**
     * One fixed id means each new reminder replaces an earlier one that is still showing, so
     * reminders never pile up.
     */
    public static final int NOTIFY_ID = 1001;

    /**
     * Titles and messages are drawn independently, so ten of each give 100 possible pairings; both
     * arrays must stay non-empty, since nextInt(0) throws.
     */
    private static final String[] TITLES = new String[]{
            "Help the community",
            "Keep the roads safe",
            "Your report makes a difference",
            "Spot a speed camera?",
            "Stay alert, stay safe",
            "Join the safety mission",
            "Contribute to safer driving",
            "Report and protect others",
            "Be a road hero today",
            "Make driving safer for everyone"
    };

    private static final String[] MESSAGES = new String[]{
            "Report speed cameras now — tap to open the app",
            "Spotted a camera? Share it with the community!",
            "Help others avoid fines — report now",
            "Keep drivers informed — open the app",
            "Your quick report helps everyone stay alert",
            "Join fellow drivers in keeping roads safe",
            "Contribute your sightings — tap to report",
            "Community needs your eyes — open to report",
            "Every report counts — make yours today",
            "Take a moment to report speed cameras near you"
    };

    public ReminderWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Runs before the permission check, so the channel exists even when this run posts
        // nothing.
        createNotificationChannel();

        // On Android 13+ ensure the POST_NOTIFICATIONS permission is granted before posting.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 no runtime permission is needed and this block is skipped.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "POST_NOTIFICATIONS not granted — skipping reminder notification.");
                return Result.success();
            }
        }

        Random rng = new Random();
        // nextInt(10) yields 0 to 9; for example, 3 selects "Spot a speed camera?".
        String title = TITLES[rng.nextInt(TITLES.length)];
        String message = MESSAGES[rng.nextInt(MESSAGES.length)];

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // NEW_TASK is required when starting an activity from a non-activity context; CLEAR_TASK
        // discards the existing task so MainActivity starts fresh.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("openReport", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras; Android 12+ demands an explicit mutability flag such as FLAG_IMMUTABLE.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // PRIORITY_HIGH only affects devices before Android 8; from then on the channel's
        // importance decides.
        NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // The permission can still be revoked between the check and this call, which is why
        // SecurityException is caught separately.
        try {
            NotificationManagerCompat.from(getApplicationContext()).notify(NOTIFY_ID, b.build());
        } catch (SecurityException se) {
            Log.w(TAG, "SecurityException posting notification (permission missing?), skipping.", se);
            return Result.success();
        } catch (Exception e) {
            Log.w(TAG, "Unexpected exception while posting notification", e);
            return Result.success();
        }

        return Result.success();
    }

    private void createNotificationChannel() {
        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // An existing channel is left untouched, so changing the name, description or importance
        // here does not update it on installed devices.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Reminders", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Reminder to report speed cameras");
            nm.createNotificationChannel(ch);
        }
    }
}
