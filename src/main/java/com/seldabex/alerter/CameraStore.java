/*
 * Keeps an in-memory list of speed cameras, filled first from a JSON cache file in the app's files
 * directory and then replaced from a remote URL on a background thread. The constructor reads the
 * cache synchronously and then starts the fetch, so the listener can fire twice: once on the
 * caller's thread with fromCache true, and once from the worker thread with fromCache false,
 * whether the fetch succeeds or fails. The list and its id set are shared between threads and are
 * changed only while holding the lock on list. getNearby and getAllCameras read under the same
 * lock and return new lists.
 */
package com.seldabex.alerter;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CameraStore - holds speed cameras loaded from a local cache file and a remote JSON source.
 */
public class CameraStore {
    private static final String TAG = "CameraStore";

    /**
     * Immutable record of one camera; lat and lon are in degrees and are never NaN for entries
     * added by the parser.
     */
    public static class Camera {
        public final String id; public final double lat; public final double lon; public final int confidence;
        public Camera(String id, double lat, double lon, int confidence) { this.id = id; this.lat = lat; this.lon = lon; this.confidence = confidence; }
    }

    private final List<Camera> list = new ArrayList<>();
    private final Set<String> ids = new HashSet<>();
    /**
     * Volatile so other threads see the value set by the network thread; it becomes true after any
     * parse attempt, even one that produced zero cameras.
     */
    private volatile boolean loaded = false;
    private final File cacheFile;

    public interface OnLoadListener {
        void onLoaded(boolean fromCache, int count);
    }

    public CameraStore(Context ctx, String url, OnLoadListener listener) {
        cacheFile = new File(ctx.getFilesDir(), "osm_cameras_cache.json");
        String cached = readCache();
        if (cached != null) {
            synchronized (list) {
                // Clearing and parsing under one lock means a reader never sees a half-built list;
                // loaded is set even if the cache text was not valid JSON.
                list.clear(); ids.clear(); parseJsonSafe(cached); loaded = true;
            }
            Log.d(TAG, "Loaded cameras from cache count=" + list.size());
            // Runs on the constructor's thread before the network thread is started, so this
            // callback always comes before the network one.
            if (listener != null) listener.onLoaded(true, list.size());
        }
        loadFromUrl(url, listener);
    }

    public boolean isLoaded() { return loaded; }
    public int count() { return list.size(); }

    private void loadFromUrl(String urlStr, OnLoadListener listener) {
        new Thread(() -> {
            boolean notified = false;
            try {
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.connect();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) { // closed on a failed read too
                    byte[] buf = new byte[4096]; int n;
                    while ((n = in.read(buf)) != -1) bos.write(buf,0,n);
                } finally {
                    conn.disconnect();
                }
                String json = new String(bos.toByteArray(), StandardCharsets.UTF_8);
                // The raw body is cached before parsing, so the next start reads whatever this
                // response held, even if it parses to no cameras.
                writeCache(json);
                synchronized (list) { list.clear(); ids.clear(); parseJsonSafe(json); }
                loaded = true;
                notified = true;
                Log.d(TAG, "Network load complete, cameras=" + list.size());
                if (listener != null) listener.onLoaded(false, list.size());
            } catch (Exception e) {
                Log.w(TAG, "Network load failed", e);
            } finally {
                // If anything fails before the success callback, the listener still hears once,
                // with the count left from the cache, or 0 if there was none.
                if (!notified && listener != null) listener.onLoaded(false, list.size());
            }
        }).start();
    }

    /**
     * Expects an object whose "results" array holds objects with numeric lat and lon. An element
     * without an id gets "osm-" plus its index, the first of any repeated id wins, and confidence
     * defaults to 70. For example, entries {lat:1,lon:2}, {id:"a",...} and {id:"a",...} yield ids
     * "osm-0" and "a". An exception midway is logged and keeps the cameras already added. Both
     * callers hold the lock on list while this runs.
     */
    private void parseJsonSafe(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONArray results = root.optJSONArray("results");
            if (results != null) {
                for (int i = 0; i < results.length(); i++) {
                    JSONObject o = results.optJSONObject(i);
                    if (o == null) continue;
                    String id = o.optString("id", "osm-" + i);
                    if (ids.contains(id)) continue;
                    double lat = o.optDouble("lat", Double.NaN);
                    double lon = o.optDouble("lon", Double.NaN);
                    if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                        int confidence = o.optInt("confidence", 70);
                        Camera c = new Camera(id, lat, lon, confidence);
                        list.add(c); ids.add(id);
                        Log.d(TAG, "Loaded camera: " + id + " at " + lat + "," + lon);
                    } else {
                        Log.w(TAG, "Skipping camera with invalid coords id=" + id);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "parseJson error", e);
        }
    }

    /**
     * Returns null when the file is missing or any read fails, which the constructor treats as
     * having no cache.
     */
    private String readCache() {
        try {
            if (!cacheFile.exists()) return null;
            FileInputStream fis = new FileInputStream(cacheFile);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = fis.read(buf)) != -1) bos.write(buf,0,n);
            fis.close();
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "readCache failed", e);
            return null;
        }
    }

    private void writeCache(String json) {
        try {
            try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                fos.write(json.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) { Log.w(TAG, "writeCache failed", e); }
    }

    public List<Camera> getAllCameras() { synchronized (list) { return new ArrayList<>(list); } }

    /**
     * Linear scan over every camera with an inclusive radius check; NaN coordinates make each
     * comparison false, so the result is empty. The returned list holds the same immutable Camera
     * objects.
     */
    public List<Camera> getNearby(double lat, double lon, double radiusMeters) {
        List<Camera> out = new ArrayList<>();
        synchronized (list) {
            for (Camera c : list) {
                double d = haversineMeters(lat, lon, c.lat, c.lon);
                if (d <= radiusMeters) out.add(c);
            }
        }
        return out;
    }

    /**
     * Great-circle distance on a sphere of radius 6,371,000 m; for example, 0.001° of latitude at
     * equal longitude gives about 111 m.
     */
    private double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        final double R = 6371000;
        double φ1 = Math.toRadians(lat1);
        double φ2 = Math.toRadians(lat2);
        double Δφ = Math.toRadians(lat2-lat1);
        double Δλ = Math.toRadians(lon2-lon1);
        double a = Math.sin(Δφ/2)*Math.sin(Δφ/2) + Math.cos(φ1)*Math.cos(φ2)*Math.sin(Δλ/2)*Math.sin(Δλ/2);
        double c = 2*Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        return R*c;
    }
}
