package com.seldabex.alerter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules every alert passes through; plain JVM, with the time windows shortened where waited on. */
public class DedupeManagerTest {
    // 0.001 degrees of latitude is about 111 m.
    private static final double CAM_LAT = 51.0, CAM_LON = 0.0, RADIUS = 150;

    @Before
    public void setUp() {
        DedupeManager.setGlobalRateLimitMs(0);
    }

    @After
    public void tearDown() {
        DedupeManager.setGlobalRateLimitMs(3000);
        DedupeManager.setPerKeySuppressionMs(3 * 60 * 1000L);
    }

    private static boolean at(String key, double userLat) {
        return DedupeManager.shouldTrigger(key, userLat, CAM_LON, CAM_LAT, CAM_LON, RADIUS);
    }

    @Test
    public void firesOnEnteringStaysQuietInsideAndRearmsFarAway() {
        assertFalse(at("enter", 50.997));   // 333 m: seen, outside
        assertTrue(at("enter", 50.9985));   // 167 m: inside radius + 25 m and closer
        assertFalse(at("enter", 50.999));   // still inside
        assertFalse(at("enter", 51.002));   // outside, but only 389 m from where it fired
        assertTrue(at("enter", 51.0035));   // outside and 556 m on: re-armed

        assertTrue(at("inside-first", 50.9995)); // first seen inside: fires at once
    }

    @Test
    public void withoutPositionsOnlyTimeSuppresses() throws Exception {
        assertTrue(DedupeManager.shouldTrigger("text|a"));
        assertFalse(DedupeManager.shouldTrigger("text|a"));
        assertTrue(DedupeManager.shouldTrigger("text|b"));
        DedupeManager.setPerKeySuppressionMs(50);
        Thread.sleep(80);
        assertTrue(DedupeManager.shouldTrigger("text|a"));
    }

    @Test
    public void globalLimitHoldsBackAnyOtherKey() throws Exception {
        DedupeManager.setGlobalRateLimitMs(100);
        Thread.sleep(150);
        assertTrue(DedupeManager.shouldTrigger("global|a"));
        assertFalse(DedupeManager.shouldTrigger("global|b"));
        Thread.sleep(150);
        assertTrue(DedupeManager.shouldTrigger("global|b"));
    }

    @Test
    public void rearmByDistanceForgetsKeysLeftBehind() {
        assertTrue(at("left", 50.9995));
        assertFalse(at("left", 50.9996));
        DedupeManager.rearmByDistance(51.01, CAM_LON); // 1.1 km away
        assertTrue(at("left", 50.9995));
    }
}
