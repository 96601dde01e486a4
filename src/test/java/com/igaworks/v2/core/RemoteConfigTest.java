/*
 * Checks how the config fetched at init lands in RemoteConfig and preferences: a served config
 * changes values, is stored, and is read back by loadDefaults, while a malformed config,
 * unregistered values or a failed fetch must leave the defaults assertDefaults checks.
 */
package com.igaworks.v2.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    /**
     * Default values expected when no fetched config applied; the preference keys "red" and "pink"
     * must stay unset, read as -1.
     */
    private static void assertDefaults(AdBrixCore core) {
        assertEquals(360000000L, RemoteConfig.scanPeriod);
        assertEquals(100, RemoteConfig.propertyMaxSize);
        assertFalse(RemoteConfig.paused);
        assertEquals(-1L, core.getLong("red", -1L));
        assertEquals(-1L, core.getLong("pink", -1L));
    }

    @Test
    public void servedConfigIsAppliedPersistedAndReadBack() throws Exception {
        AdBrixCore core = CoreTest.initCore("demo-app-key");
        assertEquals(86400000L, RemoteConfig.scanPeriod);
        assertEquals(50, RemoteConfig.propertyMaxSize);
        assertFalse(RemoteConfig.scanStopped);
        // The served config bans "banned_event", so only the purchase event is kept.
        core.addEvent(CoreTest.event("log-1", "banned_event"), "custom");
        core.addEvent(CoreTest.event("log-2", "purchase"), "custom");
        assertEquals(1, core.getPendingEvents().length());

        // The static values are overwritten, so matching values after loadDefaults can only come
        // from the stored config, not from the earlier fetch.
        RemoteConfig.scanPeriod = 0;
        RemoteConfig.bannedEvents = null;
        RemoteConfig.loadDefaults(RuntimeEnvironment.getApplication());
        assertTrue(AdBrixCore.paused);
        assertFalse(AdBrixCore.allStopped);
        assertEquals(86400000L, RemoteConfig.scanPeriod);
        assertEquals(50, RemoteConfig.propertyMaxSize);
        assertEquals("banned_event", RemoteConfig.bannedEvents.getString(0));
    }

    @Test
    public void malformedConfigChangesNothing() throws Exception {
        assertDefaults(CoreTest.initCore("malformed-app-key"));
    }

    @Test
    public void unregisteredValuesKeepTheCurrentOnes() throws Exception {
        assertDefaults(CoreTest.initCore("unregistered-app-key"));
    }

    @Test
    public void failedFetchKeepsTheDefaults() throws Exception {
        // Port 1 is closed, so the fetch throws, is logged, and leaves the defaults. init is
        // called directly because initCore would replace this URL.
        PayloadBuilder.sdkConfigUrl = "http://127.0.0.1:1/%s/config.json";
        AdBrixCore.getInstance().init(RuntimeEnvironment.getApplication(), "demo-app-key", false);
        CoreTest.drainQueue();
        assertDefaults(AdBrixCore.getInstance());
    }
}
