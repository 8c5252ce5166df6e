/*
 * Feeds notifications to MyNotificationListener and accessibility events to
 * MyAccessibilityService, then reads which services were started on the Robolectric application to
 * see whether an alert went out. Each test first sends inputs that must not alert and asserts that
 * nothing started. It then sends one input that must alert and checks the extras on the started
 * intent.
 */
package com.seldabex.alerter;

import static com.seldabex.alerter.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Camera words from navigation apps' notifications and from on-screen text. */
@RunWith(RobolectricTestRunner.class)
public class TriggerTest {
    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
    }

    private static StatusBarNotification posted(String pkg, String title, String text) {
        Notification n = new Notification.Builder(app(), "nav").setContentTitle(title).setContentText(text).build();
        // Uses pkg as both the package and the op package, with id 1, no tag and post time 0, so
        // two calls with the same texts give matching notifications.
        return new StatusBarNotification(pkg, pkg, 1, null, 1000, 0, n, Process.myUserHandle(), null, 0L);
    }

    private static Intent nextAlert() {
        // Removes and returns the oldest service start not yet taken, or null when none is left,
        // so each call sees only the starts made since the previous call.
        return shadowOf(app()).getNextStartedService();
    }

    @Test
    public void navigationNotificationsWithCameraWordsAlertOnce() {
        MyNotificationListener listener = Robolectric.buildService(MyNotificationListener.class).create().get();
        // Neither may alert: the first has camera words but comes from a package that is not
        // com.waze, and the second comes from com.waze but has no camera word.
        listener.onNotificationPosted(posted("com.example.chat", "Speed camera ahead", "from a friend"));
        listener.onNotificationPosted(posted("com.waze", "Traffic", "Heavy traffic in 2 km"));
        assertNull(nextAlert());

        listener.onNotificationPosted(posted("com.waze", "Police reported", "Mobile camera in 400 m"));
        Intent alert = nextAlert();
        assertEquals(AlertForegroundService.class.getName(), alert.getComponent().getClassName());
        assertEquals("Police reported", alert.getStringExtra("title"));
        assertEquals("Mobile camera in 400 m", alert.getStringExtra("text"));

        // The same post again must not alert, so a repeated notification does not alert twice.
        listener.onNotificationPosted(posted("com.waze", "Police reported", "Mobile camera in 400 m"));
        assertNull(nextAlert());
    }

    private static AccessibilityEvent event(int type, String text) {
        AccessibilityEvent e = new AccessibilityEvent(type);
        e.getText().add(text);
        return e;
    }

    @Test
    public void windowTextWithCameraWordsAlerts() {
        MyAccessibilityService service = Robolectric.buildService(MyAccessibilityService.class).create().get();
        // The click carries camera words yet must not alert, so the event type matters; the
        // content change has no camera word.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "Speed camera ahead"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "Turn left in 200 m"));
        assertNull(nextAlert());

        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "Speed Camera ahead, 50 mph"));
        Intent alert = nextAlert();
        assertEquals("Camera Alert", alert.getStringExtra("title"));
        // The title is fixed and the text is lower-cased with a trailing space, so the alert
        // carries text rebuilt from the event rather than the raw event text.
        assertEquals("speed camera ahead, 50 mph ", alert.getStringExtra("text"));
    }
}
