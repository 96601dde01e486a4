/*
 * Drives session tracking end to end under Robolectric. Each test starts from a reset
 * SessionManager, moves a plain activity through its lifecycle while advancing the shadowed system
 * clock, and checks the events the core queues. One test covers a new session, a short pause that
 * adds nothing, an end after a shortened timeout and a fresh start. The other seeds stored
 * timestamps so that the first resume continues an earlier session.
 */
package com.igaworks.v2.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /** SessionManager's statics as a new process has them. */
    @Before
    public void newProcess() throws Exception {
        // Without this reset, a singleton built by an earlier test would carry its session into
        // the next one.
        Field instance = SessionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field lastBackgroundTime = SessionManager.class.getDeclaredField("lastBackgroundTime");
        lastBackgroundTime.setAccessible(true);
        lastBackgroundTime.set(null, -1L);
    }

    @Test
    public void sessionStartsEndsAfterTimeoutAndStartsAgain() throws Exception {
        AdBrixCore core = CoreTest.initCore("test-app-key");
        // setup() runs create, start and resume, which queues the first start_session.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        JSONArray events = core.getPendingEvents();
        assertEquals(1, events.length());
        JSONObject start = events.getJSONObject(0);
        assertEquals("start_session", start.getString("event_name"));
        assertEquals("new", start.getString("session_type"));
        assertEquals(Activity.class.getName(), core.getActivity());
        // The creation time is kept so session_length can be checked later.
        long created = SessionManager.getInstance().getSession().getCreatedTime();

        // A 4 s gap before resume adds no event under the timeout in force here.
        controller.pause();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        controller.resume();
        assertEquals(1, events.length());

        // After the timeout is shortened, the pause below is followed by an end_session event.
        SessionManager.getInstance().setTimeout(10);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        long pausedAt = SystemClock.elapsedRealtime();
        controller.pause();
        // Polls at most 200 times at 25 ms each, about 5 s of real time, until a second event
        // appears.
        for (int i = 0; i < 200 && events.length() < 2; i++) Thread.sleep(25);
        JSONObject end = events.getJSONObject(1);
        assertEquals("end_session", end.getString("event_name"));
        // The length runs from creation to the pause, spanning the 4 s and 6 s clock advances.
        assertEquals(pausedAt - created, end.getLong("session_length"));
        assertEquals(start.getString("session_id"), end.getString("session_id"));
        assertEquals(start.getString("log_id"), end.getString("last_open_id"));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        controller.resume();
        assertEquals(3, events.length());
        JSONObject restart = events.getJSONObject(2);
        assertEquals("start_session", restart.getString("event_name"));
        // The interval equals the 3 s advanced between pause and resume, so 3000 ms.
        assertEquals(3000L, restart.getLong("session_interval"));
        assertNotEquals(start.getString("session_id"), restart.getString("session_id"));
    }

    @Test
    public void firstResumeAfterAnUnendedBackgroundResumesTheSession() throws Exception {
        AdBrixCore core = CoreTest.initCore("test-app-key");
        // Advancing 100 s first keeps now - 70000 from going negative.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(100));
        long now = SystemClock.elapsedRealtime();
        // Seeds a session created 70000 ms ago and a move to the background 9000 ms ago.
        core.getPreferences().put("lastSessionCreatedTime", now - 70000);
        core.getPreferences().put("last_app_go_background_time", now - 9000);

        Robolectric.buildActivity(Activity.class).setup();
        JSONObject start = core.getPendingEvents().getJSONObject(0);
        assertEquals("resumed", start.getString("session_type"));
        // 61000 = 70000 - 9000 is the time from creation to going to the background; the interval
        // of 9000 runs from the background time to now.
        assertEquals(61000L, start.getLong("session_length"));
        assertEquals(9000L, start.getLong("session_interval"));
        assertTrue(start.isNull("last_open_id"));
    }
}
