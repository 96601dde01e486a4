/*
 * Central singleton that, after init, holds the core's stores, device info, a one-thread task
 * queue and the payload builder, and listens to activity lifecycle callbacks. init loads the
 * config defaults at once, queues a fetch of the remote config, then registers for callbacks. Each
 * resume asks SessionManager whether a new session began and, if so, records and adds a
 * start_session event; each pause starts SessionManager's end timer on the same clock. addEvent
 * filters by the static paused flag and the banned list, then appends the built JSON to a pending
 * array, chaining each event to the one before it through prevId. Most fields stay null until init
 * runs.
 */
package com.igaworks.v2.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.igaworks.v2.core.event.model.EventModel;
import com.igaworks.v2.core.event.model.SessionEventModel;
import com.igaworks.v2.core.utils.common.AbxLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * The core singleton. The app calls init once; from then on the core tracks sessions through the
 * activity lifecycle, keeps the remote config and collects the events for the bulk payload.
 */
public class AdBrixCore implements Application.ActivityLifecycleCallbacks {
    /**
     * Made lazily by the synchronized getInstance, so concurrent first calls still get one core.
     */
    private static AdBrixCore instance;

    /** Events are dropped while paused; RemoteConfig.loadDefaults sets both. */
    public static boolean paused;
    public static boolean allStopped;

    public DeviceInfo device;
    public String appKey;

    /* Set by the app. */
    public String userId;
    public String userHash;
    public String deviceId;
    public String registrationId;
    /**
     * Boxed, so it stays null when the app never sets it.
     */
    public Boolean pushEnabled;

    private Context context;
    private CorePreferences preferences;
    private TaskQueue taskQueue;
    private EventHistory eventHistory;
    private PayloadBuilder payloadBuilder;
    /**
     * Final and created with the core, so it can be used before init; callers change it in place.
     */
    private final JSONObject userProperties = new JSONObject();

    private JSONArray pendingEvents;
    /**
     * Log id of the last event accepted by addEvent, which becomes the next event's prevId.
     */
    private String lastLogId;
    private String activity;

    /* Attribution is not part of the core: nothing sets these, so events carry null. */
    private String campaign;
    private String ad;

    private AdBrixCore() { }

    public static synchronized AdBrixCore getInstance() {
        if (instance == null)
            instance = new AdBrixCore();

        return instance;
    }

    /**
     * devMode points the event URLs at the QA base and the config and stream URLs at their dev
     * forms.
     */
    public void init(Context context, String appKey, boolean devMode) {
        // Keeps the application context, so no activity is held, and the cast to Application at
        // the end of init works on it.
        this.context = context.getApplicationContext();
        this.appKey = appKey;
        preferences = new CorePreferences(this.context);
        device = new DeviceInfo(this.context, preferences);
        taskQueue = new TaskQueue();
        eventHistory = new EventHistory(preferences);
        // A repeated init starts an empty batch and a new prevId chain.
        pendingEvents = new JSONArray();
        lastLogId = null;

        // Must come before the config URL is formatted below: the tests show that devMode switches
        // sdkConfigUrl to its dev form here.
        payloadBuilder = PayloadBuilder.init(this.context, this, devMode);
        // Loaded synchronously, so events added before the queued fetch finishes are filtered by
        // the defaults or the stored config.
        RemoteConfig.loadDefaults(this.context);

        final String configUrl = String.format(PayloadBuilder.sdkConfigUrl, appKey);
        // The fetch runs on the task queue's background thread, because Android forbids network
        // calls on the main thread.
        taskQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                fetchConfig(configUrl);
            }
        });

        ((Application) this.context).registerActivityLifecycleCallbacks(this);
    }

    /**
     * Hands the config JSON to RemoteConfig; a failed fetch keeps the current values.
     */
    private void fetchConfig(String configUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(configUrl).openConnection();
            // Each timeout is 10 s, which bounds how long the fetch can block later queued tasks.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Copies the body in 4 KB chunks until read returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
            }
            // An HTTP error status makes getInputStream throw, so only a successfully read body
            // reaches applyConfig.
            RemoteConfig.applyConfig(context, body.toString("UTF-8"));
        } catch (IOException e) {
            AbxLog.log(context, "Adbrix_QA", "CONFIG : fetch failed, current values kept : " + e, Log.WARN, true);
        } finally {
            // Runs on success and on failure, so the connection is always released.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Keeps the event's JSON for the bulk payload, unless the core is paused or the event's name
     * is banned by the remote config.
     */
    public synchronized void addEvent(EventModel event, String group) {
        // Dropped events return before lastLogId changes, so they never appear as any event's
        // prevId.
        if (paused) return;
        JSONArray banned = RemoteConfig.bannedEvents;
        // A null banned list bans nothing; names must match exactly, case included.
        for (int i = 0; banned != null && i < banned.length(); i++) {
            if (banned.optString(i).equals(event.eventName)) return;
        }

        // prevId is set before the JSON is built so that it is included; lastLogId advances only
        // once the build succeeds. Example: log-1 then log-2 gives log-2 a prevId of log-1.
        event.prevId = lastLogId;
        try {
            pendingEvents.put(payloadBuilder.buildEventJson(event));
            lastLogId = event.logId;
        } catch (JSONException e) {
            AbxLog.log(context, "Adbrix_QA", "EVENT : " + event.eventName + " dropped : " + e, Log.WARN, true);
        }
    }

    /** The events added so far, for PayloadBuilder.buildBulkPayload. */
    public synchronized JSONArray getPendingEvents() {
        // The same array addEvent appends to, not a copy.
        return pendingEvents;
    }

    public Context getContext() {
        return context;
    }

    public CorePreferences getPreferences() {
        return preferences;
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public TaskQueue getTaskQueue() {
        return taskQueue;
    }

    public EventHistory getEventHistory() {
        return eventHistory;
    }

    public PayloadBuilder getPayloadBuilder() {
        return payloadBuilder;
    }

    /** The name of the activity last resumed. */
    public String getActivity() {
        return activity;
    }

    public String getCampaign() {
        return campaign;
    }

    public String getAd() {
        return ad;
    }

    public String getUserSnapshotId() {
        // Made once under the key "user_snapshot_id" and read back from then on.
        return preferences.getOrCreateId("user_snapshot_id");
    }

    /** The app's user properties; the app puts into this object. */
    public JSONObject getUserProperties() {
        return userProperties;
    }

    /*===== session tracking =====*/

    @Override
    public void onActivityResumed(Activity resumed) {
        activity = resumed.getClass().getName();
        // elapsedRealtime counts from boot and ignores wall-clock changes; startEndTimer is given
        // the same clock, so the differences SessionManager computes stay consistent.
        SessionManager.SessionInfo info = SessionManager.getInstance().resumeSession(SystemClock.elapsedRealtime());
        // Only a new session produces a start_session event; returning within the same session
        // adds nothing.
        if (!info.newSession) return;

        SessionManager.Session session = SessionManager.getInstance().getSession();
        // The log id is wall-clock millis, a colon and a random UUID. The history getters run
        // before recordLastEvent below, so lastOpenId holds the previous session's start id.
        SessionEventModel e = new SessionEventModel(
                System.currentTimeMillis() + ":" + UUID.randomUUID().toString(),
                activity, campaign, ad, "abx", "start_session", null,
                eventHistory.getLastFirstOpenId(),
                eventHistory.getLastDeeplinkId(),
                eventHistory.getLastOpenId(),
                session.getSessionId(),
                info.previousDuration,
                info.resumedSession ? info.pauseInterval : session.getBackgroundDuration(),
                System.currentTimeMillis(),
                info.resumedSession ? SessionEventModel.SessionType.RESUMED : SessionEventModel.SessionType.NEW);

        // Stores this event's id, so the next session's start event carries it as lastOpenId.
        eventHistory.recordLastEvent(e.logId, e.group, e.eventName);
        addEvent(e, "abx");
    }

    @Override
    public void onActivityPaused(Activity pausedActivity) {
        SessionManager.getInstance().startEndTimer(SystemClock.elapsedRealtime());
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
