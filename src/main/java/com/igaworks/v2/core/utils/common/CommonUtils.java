package com.igaworks.v2.core.utils.common;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class CommonUtils {
    public enum ConvertType { SUFFIX }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * null becomes JSONObject.NULL so that the key is still written; any other value is kept.
     */
    public static Object toJsonValue(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * The instant as an ISO 8601 UTC date-time, e.g. 2026-12-16T16:06:57.000Z.
     */
    public static String toDateTimeString(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * Trimmed and lower case; null gives "".
     */
    public static String normalizeValue(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }

    /**
     * A copy of the properties whose keys carry a suffix naming each value's type, e.g. "age"
     * holding 30 becomes "age_long".
     */
    public static JSONObject convertProperties(JSONObject properties, ConvertType type) throws JSONException {
        JSONObject converted = new JSONObject();
        for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = properties.get(key);
            String suffix = value instanceof String ? "string"
                    : value instanceof Boolean ? "bool"
                    : value instanceof Integer || value instanceof Long ? "long"
                    : value instanceof Number ? "double"
                    : "object";
            converted.put(key + "_" + suffix, value);
        }
        return converted;
    }
}
