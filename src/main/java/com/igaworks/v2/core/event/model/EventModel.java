/*
 * Plain holder for one event's fields, all public and mutable, later turned into JSON by
 * PayloadBuilder.buildEventJson; the constructor sets every field but prevId.
 */
package com.igaworks.v2.core.event.model;

import org.json.JSONObject;

public class EventModel {
    /**
     * AdBrixCore makes session event ids from wall-clock millis, a colon and a random UUID.
     */
    public String logId;
    public String activity;
    public String campaign;
    public String ad;
    public String group;
    public String eventName;
    public JSONObject param;
    public String lastFirstOpenId;
    public String lastDeeplinkId;
    public String lastOpenId;
    /** The log id of the event added before this one; set by AdBrixCore.addEvent. */
    public String prevId;
    public String sessionId;
    public long sessionLength;
    /**
     * For start_session events, the pause interval when the session resumed, else the session's
     * background duration.
     */
    public long sessionInterval;
    /**
     * Wall-clock millis since the epoch for session events.
     */
    public long eventDatetime;

    public EventModel(String logId, String activity, String campaign, String ad, String group,
                      String eventName, JSONObject param, String lastFirstOpenId,
                      String lastDeeplinkId, String lastOpenId, String sessionId,
                      long sessionLength, long sessionInterval, long eventDatetime) {
        this.logId = logId;
        this.activity = activity;
        this.campaign = campaign;
        this.ad = ad;
        this.group = group;
        this.eventName = eventName;
        this.param = param;
        this.lastFirstOpenId = lastFirstOpenId;
        this.lastDeeplinkId = lastDeeplinkId;
        this.lastOpenId = lastOpenId;
        this.sessionId = sessionId;
        this.sessionLength = sessionLength;
        this.sessionInterval = sessionInterval;
        this.eventDatetime = eventDatetime;
    }
}
