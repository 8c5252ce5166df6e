/*
 * Scans the text of window content and window state change events for speed-camera phrases and
 * starts AlertForegroundService with the matched text. It calls DedupeManager with the key alone,
 * so identical text is held back only by its time limits.
 */
package com.seldabex.alerter;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;
import java.util.Locale;

public class MyAccessibilityService extends AccessibilityService {

    private final String[] keywords = new String[]{
            "speed camera","speed trap","camera ahead","radar","speedcam"
    };

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
                && event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        List<CharSequence> texts = event.getText();
        for (CharSequence cs : texts) sb.append(cs).append(" ");
        // Lower-casing with ROOT makes matching locale-independent; matching is by substring, so
        // "radar" also matches inside longer words.
        String s = sb.toString().toLowerCase(Locale.ROOT);
        for (String k : keywords) {
            if (s.contains(k)) {
                // dedupe by accessibility key + full text
                String normalized = s.replaceAll("\\s+", " ").trim();
                // Whitespace is collapsed so texts that differ only in spacing share one dedupe
                // key.
                String key = "access|" + normalized;
                if (!DedupeManager.shouldTrigger(key)) return;

                Intent i = new Intent(this, AlertForegroundService.class);
                i.putExtra("title","Camera Alert");
                i.putExtra("text", s);
                startForegroundService(i);
                return;
            }
        }
    }

    @Override
    public void onInterrupt() {}
}
