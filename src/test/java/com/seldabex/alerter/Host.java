package com.seldabex.alerter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.firestore.FirebaseFirestore;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the tests need of Android's part: WorkManager, the launcher start, the looper, the feed host. */
final class Host {
    private static HttpServer feed;

    private Host() {}

    /**
     * Robolectric gives each test a new application but keeps static state, which on a device
     * dies with the process: the local broadcast manager (bound to the first application), the
     * Firestore stand-in's store, the dedupe memory and the foreground flag start afresh here.
     */
    static void freshProcess() throws Exception {
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(FirebaseFirestore.class, "instance", null);
        forgetAlerts();
        MainActivity.isInForeground = false;
    }

    /** Empties DedupeManager's memory of earlier alerts. */
    static void forgetAlerts() throws Exception {
        ((Map<?, ?>) getStatic(DedupeManager.class, "lastByKey")).clear();
        setStatic(DedupeManager.class, "lastGlobalTrigger", 0L);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object getStatic(Class<?> c, String name) throws Exception {
        return field(c, name).get(null);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        field(c, name).set(null, value);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** WorkManager as the manifest's startup provider would give it, on a synchronous executor. */
    static void initWork() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** MainActivity from its launcher intent, with any extras a notification would add. */
    static ActivityController<MainActivity> launch(Bundle extras) {
        initWork();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (extras != null) launch.putExtras(extras);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return c;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds, for work that other threads hand back. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    /** Serves stubs/feed where the surefire properties point the feed and tile addresses. */
    static synchronized void serveFeed() throws Exception {
        if (feed != null) return;
        URI base = URI.create(System.getProperty("alerter.camera_feed_url"));
        try {
            feed = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        } catch (BindException alreadyServed) {
            return;
        }
        feed.createContext("/", exchange -> {
            Path file = Paths.get("stubs/feed", exchange.getRequestURI().getPath()).normalize();
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        feed.start();
    }

    static synchronized void stopFeed() {
        if (feed != null) feed.stop(0);
        feed = null;
    }
}
