/*
 * EventModel plus a session type, used for start_session events; the tests show buildEventJson
 * writes the type's value as session_type, a key plain EventModels lack.
 */
package com.igaworks.v2.core.event.model;

import org.json.JSONObject;

public class SessionEventModel extends EventModel {
    /** A fresh session, or one resumed from a previous process (SessionInfo.resumedSession). */
    public enum SessionType {
        /**
         * The string, not the constant's name, is what the JSON carries, so changing "new" or
         * "resumed" changes the payload.
         */
        NEW("new"),
        RESUMED("resumed");

        private final String value;

        SessionType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public SessionType sessionType;

    public SessionEventModel(String logId, String activity, String campaign, String ad, String group,
                             String eventName, JSONObject param, String lastFirstOpenId,
                             String lastDeeplinkId, String lastOpenId, String sessionId,
                             long sessionLength, long sessionInterval, long eventDatetime,
                             SessionType sessionType) {
        super(logId, activity, campaign, ad, group, eventName, param, lastFirstOpenId,
                lastDeeplinkId, lastOpenId, sessionId, sessionLength, sessionInterval, eventDatetime);
        // Set after super, since the parent constructor knows nothing of the type.
        this.sessionType = sessionType;
    }
}
