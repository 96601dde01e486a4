/*
 * Robolectric tests that init the core as an app does, against a local HTTP config server, and
 * check the common, user, event and bulk payloads PayloadBuilder builds from device, user and
 * event state, plus addEvent's filtering and prevId chaining. initCore points the config URL at
 * the local server, inits, then waits on the one-thread TaskQueue so the config fetch has finished
 * before any assert. The core, PayloadBuilder's URLs and RemoteConfig are static and shared by all
 * tests, so each test inits again, which clears pending events and the prevId chain and reloads
 * the config defaults.
 */
package com.igaworks.v2.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.igaworks.v2.core.event.model.EventModel;
import com.igaworks.v2.core.event.model.SessionEventModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /** The config server's stand-in, started by .ci/run (stubs/config-server/serve.sh). */
    static final String STAND_IN = "http://127.0.0.1:8765/%s/config.json";

    /** Inits the core as an app does, against the stand-in, and waits for the config fetch. */
    static AdBrixCore initCore(String appKey) throws Exception {
        // Set before init, because init fills the %s path segment with the app key and queues the
        // fetch of that URL.
        PayloadBuilder.sdkConfigUrl = STAND_IN;
        AdBrixCore.getInstance().init(RuntimeEnvironment.getApplication(), appKey, false);
        // The queue runs one task at a time in order, so the latch task below runs only after the
        // config fetch ends.
        drainQueue();
        return AdBrixCore.getInstance();
    }

    static void drainQueue() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // init makes a new TaskQueue each time, so this must be read after init to reach the queue
        // holding the fetch.
        AdBrixCore.getInstance().getTaskQueue().enqueue(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    /**
     * Minimal custom event: empty params, session "session-1", event time 1000 ms, no history ids.
     */
    static EventModel event(String logId, String eventName) {
        return new EventModel(logId, null, null, null, "custom", eventName, new JSONObject(),
                null, null, null, "session-1", 0, 0, 1000L);
    }

    @Test
    public void devInitPointsUrlsAtDevFormsAndLoadsDefaults() throws Exception {
        // Clears PayloadBuilder's static instance, so this dev-mode init starts with no builder
        // left by an earlier test.
        Field builder = PayloadBuilder.class.getDeclaredField("instance");
        builder.setAccessible(true);
        builder.set(null, null);
        // The dev config URL names the real host: send its fetch to a closed local port instead.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "1");
        try {
            AdBrixCore.getInstance().init(RuntimeEnvironment.getApplication(), "test-app-key", true);
            drainQueue();
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }

        // devMode points the single-event URL at the QA base.
        assertEquals("https://event-qa.analytics.example/api/v3/event/single/%s", PayloadBuilder.singleEventUrl);
        assertEquals(PayloadBuilder.devConfigUrl, PayloadBuilder.sdkConfigUrl);
        assertEquals(PayloadBuilder.streamDevUrl, PayloadBuilder.streamRecordUrl);
        // The fetch failed, so only the values set by loadDefaults remain.
        assertEquals(360000000L, RemoteConfig.scanPeriod);
        assertEquals(0, RemoteConfig.bannedEvents.length());
        assertFalse(AdBrixCore.paused);
    }

    @Test
    public void commonPayloadIsFilledFromTheDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), "advertising_id", "ad-1");
        Settings.Secure.putInt(app.getContentResolver(), "limit_ad_tracking", 1);
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Carrier-1");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0";
        // Level 40 of scale 80 is checked below as batt_l 50, from 40 * 100 / 80.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 80)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        AdBrixCore core = initCore("test-app-key");
        // Set after init, since the common payload is read when it is built, not at init.
        core.userHash = "hash-1";

        JSONObject payload = core.getPayloadBuilder().buildCommonPayload();
        assertEquals("test-app-key", payload.getString("appkey"));
        assertEquals(app.getPackageName(), payload.getString("package_name"));
        assertEquals("2.0", payload.getString("app_version"));
        assertEquals("", payload.getString("installer"));
        JSONObject identity = payload.getJSONObject("identity");
        assertEquals("ad-1", identity.getString("adid"));
        assertTrue(identity.getBoolean("ad_id_opt_out"));
        assertEquals(core.device.getUuid(), identity.getString("uuid"));
        assertEquals("hash-1", identity.getString("user_hash"));
        // deviceId is never set, so the key must be absent or null.
        assertTrue(identity.isNull("device_id"));
        JSONObject device = payload.getJSONObject("device_info");
        assertEquals("Carrier-1", device.getString("carrier"));
        assertEquals(Locale.getDefault().getLanguage(), device.getString("language"));
        assertEquals(50, device.getInt("batt_l"));
        assertTrue(device.getBoolean("batt_c"));
        // Resolution is written as two whole numbers joined by x; the default qualifiers give
        // portrait.
        assertTrue(device.getString("resolution").matches("\\d+x\\d+"));
        assertTrue(device.getBoolean("is_portrait"));
    }

    @Test
    public void landscapeResolutionGivesShortSideFirst() throws Exception {
        PayloadBuilder builder = initCore("test-app-key").getPayloadBuilder();
        String portrait = builder.buildCommonPayload().getJSONObject("device_info").getString("resolution");

        // Swapping to landscape must leave the resolution string the same and flip only
        // is_portrait.
        RuntimeEnvironment.setQualifiers("land");
        JSONObject device = builder.buildCommonPayload().getJSONObject("device_info");
        assertEquals(portrait, device.getString("resolution"));
        assertFalse(device.getBoolean("is_portrait"));
    }

    @Test
    public void networkIsMobileOverWifiAndUnknownWithNeither() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Both connection types get the same state each pass: both connected must give mobile, and
        // neither connected must give unknown.
        for (NetworkInfo.State state : new NetworkInfo.State[] {NetworkInfo.State.CONNECTED, NetworkInfo.State.DISCONNECTED}) {
            for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
                shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(null, type, 0, true, state));
            }
            String network = initCore("test-app-key").getPayloadBuilder().buildCommonPayload()
                    .getJSONObject("device_info").getString("network");
            assertEquals(state == NetworkInfo.State.CONNECTED ? "mobile" : "unknown", network);
        }
    }

    @Test
    public void userPayloadCarriesUserAndRawProperties() throws Exception {
        AdBrixCore core = initCore("test-app-key");
        core.userId = "user-1";
        // getUserProperties returns the core's own object, so this put shows up in the payload.
        core.getUserProperties().put("age", 30);

        JSONObject payload = core.getPayloadBuilder().buildUserPayload();
        assertEquals("user-1", payload.getString("user_id"));
        assertEquals(core.getUserSnapshotId(), payload.getString("user_snapshot_id"));
        // The user payload keeps raw keys: age stays "age", unlike the suffixed keys in event
        // payloads.
        assertEquals(30, payload.getJSONObject("user_properties").getInt("age"));
        assertEquals("test-app-key", payload.getJSONObject("common").getString("appkey"));
        // registrationId is never set, so the push block holds no registration id.
        assertTrue(payload.getJSONObject("mobile_push").isNull("android_registration_id"));
    }

    @Test
    public void eventPayloadCarriesEventWithSuffixedProperties() throws Exception {
        AdBrixCore core = initCore("test-app-key");
        core.getUserProperties().put("age", 30).put("name", "kim");
        EventModel purchase = event("log-1", "purchase");
        purchase.param.put("price", 9);

        JSONObject payload = core.getPayloadBuilder().buildEventPayload(purchase);
        JSONObject evt = payload.getJSONObject("evt");
        assertEquals("purchase", evt.getString("event_name"));
        assertEquals(9, evt.getJSONObject("param").getInt("price"));
        assertEquals("log-1", evt.getString("log_id"));
        // Event payloads run user properties through the type-suffix conversion: an int becomes
        // "age_long" and a string becomes "name_string".
        assertEquals(30, evt.getJSONObject("user_properties").getInt("age_long"));
        assertEquals("kim", evt.getJSONObject("user_properties").getString("name_string"));
        // Only SessionEventModel adds session_type.
        assertFalse(evt.has("session_type"));
        assertEquals("test-app-key", payload.getJSONObject("common").getString("appkey"));

        SessionEventModel start = new SessionEventModel("log-2", null, null, null, "abx", "start_session",
                null, null, null, null, "session-1", 0, 0, 1000L, SessionEventModel.SessionType.NEW);
        assertEquals("new", core.getPayloadBuilder().buildEventJson(start).getString("session_type"));
    }

    @Test
    public void eventLocationFollowsTrackingAndFix() throws Exception {
        PayloadBuilder builder = initCore("test-app-key").getPayloadBuilder();
        // Without a location permission, the event carries the default 0,0 location.
        JSONObject defaults = builder.buildEventJson(event("log-1", "purchase")).getJSONObject("location");
        assertEquals(0.0, defaults.getDouble("lat"), 0);
        assertEquals(0.0, defaults.getDouble("lng"), 0);

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With a permission but no last known fix, location is null rather than 0,0.
        assertTrue(builder.buildEventJson(event("log-2", "purchase")).isNull("location"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(127.0);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // With a GPS fix, the event carries that fix's coordinates.
        JSONObject location = builder.buildEventJson(event("log-3", "purchase")).getJSONObject("location");
        assertEquals(37.5, location.getDouble("lat"), 0);
        assertEquals(127.0, location.getDouble("lng"), 0);
    }

    @Test
    public void bulkPayloadCarriesAddedEventsChainedByPrevId() throws Exception {
        AdBrixCore core = initCore("test-app-key");
        core.addEvent(event("log-1", "purchase"), "custom");
        core.addEvent(event("log-2", "login"), "custom");

        JSONArray evts = core.getPayloadBuilder().buildBulkPayload(core.getPendingEvents()).getJSONArray("evts");
        assertEquals(2, evts.length());
        // init cleared lastLogId, so the first event has no prev_id and the second points at
        // log-1.
        assertTrue(evts.getJSONObject(0).isNull("prev_id"));
        assertEquals("log-1", evts.getJSONObject(1).getString("prev_id"));
        assertEquals("login", evts.getJSONObject(1).getString("event_name"));
    }

    @Test
    public void addEventDropsWhilePausedAndWhenBanned() throws Exception {
        AdBrixCore core = initCore("test-app-key");
        // Static flag: the next test's init resets it through RemoteConfig.loadDefaults.
        AdBrixCore.paused = true;
        core.addEvent(event("log-1", "purchase"), "custom");
        assertEquals(0, core.getPendingEvents().length());

        AdBrixCore.paused = false;
        RemoteConfig.bannedEvents = new JSONArray().put("purchase");
        core.addEvent(event("log-2", "purchase"), "custom");
        core.addEvent(event("log-3", "login"), "custom");
        assertEquals(1, core.getPendingEvents().length());
        // The banned log-2 did not advance the chain, so log-3, the only event kept, has a null
        // prev_id.
        assertTrue(core.getPendingEvents().getJSONObject(0).isNull("prev_id"));
    }
}
