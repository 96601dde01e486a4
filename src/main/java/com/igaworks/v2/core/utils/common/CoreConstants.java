package com.igaworks.v2.core.utils.common;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

public class CoreConstants {
    public static final JSONArray DEFAULT_BANNED_EVENTS = new JSONArray();

    /**
     * The normalized config values the server may send, with the number each stands for:
     * "true" 1, "false" 0, and the whole numbers "0" to "1000" that pink (hours) and green
     * (size) take.
     */
    public static final Map<String, Integer> CONFIG_VALUE_MAP = new HashMap<>();

    static {
        CONFIG_VALUE_MAP.put("true", 1);
        CONFIG_VALUE_MAP.put("false", 0);
        for (int i = 0; i <= 1000; i++) CONFIG_VALUE_MAP.put(String.valueOf(i), i);
    }
}
