/*
 * Tests CameraStore's two loading stages, recording every listener report in loads as
 * "fromCache:count". A cache file written before construction is parsed at once and reported
 * first; the network feed is then tried, and either replaces the list and rewrites the cache or,
 * failing, leaves the cached list in place. One test checks parsing rules and getNearby on a
 * crafted cache with an unreachable URL; the other serves the feed and compares the cache file
 * with the served one.
 */
package com.seldabex.alerter;

import static com.seldabex.alerter.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CameraStoreTest {
    /**
     * The second report arrives while the test polls the size, so the list must accept reads and
     * writes from different threads.
     */
    private final List<String> loads = new CopyOnWriteArrayList<>();

    private CameraStore store(String url) {
        return new CameraStore(app(), url, (fromCache, count) -> loads.add(fromCache + ":" + count));
    }

    @Test
    public void cacheIsParsedFirstAndKeptWhenTheFeedFails() throws Exception {
        String cached = "{\"results\":["
                + "{\"id\":\"a\",\"lat\":51.5,\"lon\":-0.115,\"confidence\":90},"
                + "{\"id\":\"a\",\"lat\":52.0,\"lon\":1.0},"                // repeated id: the first stays
                + "{\"lat\":51.5,\"lon\":-0.1136},"                         // no id: osm-<index>
                + "{\"id\":\"no-lon\",\"lat\":51.5}]}";
        Files.write(new File(app().getFilesDir(), "osm_cameras_cache.json").toPath(), cached.getBytes(StandardCharsets.UTF_8));

        // The feed request fails, so the second report is "false:2" and the cached list stays.
        CameraStore s = store("http://127.0.0.1:9/unreachable.json");
        assertTrue(s.isLoaded());
        // Of four entries, the repeated "a" and the one without lon are dropped, giving a count of
        // 2.
        assertEquals("true:2", loads.get(0));
        Host.waitFor(() -> loads.size() == 2);
        assertEquals("false:2", loads.get(1));

        List<CameraStore.Camera> all = s.getAllCameras();
        assertEquals("a", all.get(0).id);
        assertEquals(90, all.get(0).confidence);
        // The id-less entry sits at index 2 of the array, hence "osm-2"; having no confidence, it
        // is expected at 70.
        assertEquals("osm-2", all.get(1).id);
        assertEquals(70, all.get(1).confidence);
        // 0.0014 degrees of longitude here is 96.9 m: inside at 97 m, outside at 96 m.
        assertEquals(2, s.getNearby(51.5, -0.115, 97).size());
        assertEquals(1, s.getNearby(51.5, -0.115, 96).size());
    }

    @Test
    public void feedReplacesTheCameraListAndIsCached() throws Exception {
        Host.serveFeed();
        try {
            CameraStore s = store(System.getProperty("alerter.camera_feed_url"));
            Host.waitFor(() -> loads.size() == 1);
            assertEquals("false:2", loads.get(0));
            assertEquals("cam-high-street", s.getAllCameras().get(0).id);
            // The cache must hold the served file byte for byte.
            assertEquals(new String(Files.readAllBytes(new File("stubs/feed/osm-cameras-feed/osm_cameras.json").toPath())),
                    new String(Files.readAllBytes(new File(app().getFilesDir(), "osm_cameras_cache.json").toPath())));
        } finally {
            Host.stopFeed();
        }
    }
}
