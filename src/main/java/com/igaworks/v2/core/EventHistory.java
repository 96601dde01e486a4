package com.igaworks.v2.core;

/**
 * Keeps, in preferences, the log id of the last event of each kind (group and event name).
 */
public class EventHistory {
    private final CorePreferences preferences;

    EventHistory(CorePreferences preferences) {
        this.preferences = preferences;
    }

    public void recordLastEvent(String logId, String group, String eventName) {
        preferences.put(key(group, eventName), logId);
    }

    public String getLastFirstOpenId() {
        return preferences.getString(key("abx", "firstopen"));
    }

    public String getLastDeeplinkId() {
        return preferences.getString(key("abx", "deeplink_open"));
    }

    public String getLastOpenId() {
        return preferences.getString(key("abx", "start_session"));
    }

    private static String key(String group, String eventName) {
        return "last_event_id:" + group + ":" + eventName;
    }
}
