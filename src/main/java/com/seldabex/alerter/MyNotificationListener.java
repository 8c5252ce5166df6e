/*
 * Watches notifications posted by three navigation app packages, joins their text fields into one
 * lower-cased string, and starts AlertForegroundService when that string mentions a camera. A
 * per-package key built from the normalized text goes through DedupeManager's time-based path
 * before any alert. Any exception inside the handler is logged, and the notification is dropped.
 */
package com.seldabex.alerter;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MyNotificationListener extends NotificationListenerService {

    private final Set<String> targets = new HashSet<>(Arrays.asList(
            "com.waze",
            "com.google.android.apps.maps",
            "com.tomtom.gplay.navapp"
    ));
    private final String[] keywords = new String[]{
            "speed camera","camera ahead","speed trap","radar","speedcam", "mobile camera", "safety camera"
    };

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            String pkg = sbn.getPackageName();
            if (pkg == null || !targets.contains(pkg)) return;

            Notification n = sbn.getNotification();
            if (n == null) return;

            // extract basic fields
            CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            CharSequence big = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            CharSequence sub = n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
            CharSequence info = n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT);
            CharSequence summary = n.tickerText;
            CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

            // Each present field is appended with a trailing space; a phrase repeated in text and
            // big text appears twice, which does not change matching.
            StringBuilder sb = new StringBuilder();
            if (title != null) sb.append(title).append(" ");
            if (text != null) sb.append(text).append(" ");
            if (big != null) sb.append(big).append(" ");
            if (sub != null) sb.append(sub).append(" ");
            if (info != null) sb.append(info).append(" ");
            if (summary != null) sb.append(summary).append(" ");
            if (lines != null) {
                for (CharSequence l : lines) if (l != null) sb.append(l).append(" ");
            }
            String s = sb.toString().toLowerCase(Locale.ROOT).trim();

            Log.d("MyNotificationListener", "notif from " + pkg + " -> " + s);

            // keywords detection
            boolean matched = false;
            for (String k : keywords) {
                if (s.contains(k)) { matched = true; break; }
            }
            if (!matched) {
                // Any text containing "camera" passes even without a listed phrase, so the list
                // decides only for phrases like "radar" or "speed trap".
                if (!s.contains("camera")) return;
            }

            // dedupe by package + normalized notification text
            String normalized = s.replaceAll("\\s+", " ").trim();
            // Prefixing the package keeps identical text from two apps on separate keys, so each
            // can alert, subject to the global rate limit.
            String key = pkg + "|" + normalized;
            if (!DedupeManager.shouldTrigger(key)) return;

            Intent i = new Intent(this, AlertForegroundService.class);
            // Only the title and main text are passed on, not the joined string used for matching;
            // missing values become empty strings.
            i.putExtra("title", title==null? "" : title.toString());
            i.putExtra("text", text==null? "" : text.toString());
            startForegroundService(i);

        } catch (Exception e) {
            Log.w("MyNotificationListener", "notification not handled", e);
        }
    }
}
