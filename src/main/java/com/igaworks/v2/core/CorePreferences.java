package com.igaworks.v2.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The core's stored values, in the app's SharedPreferences.
 */
public class CorePreferences {
    private final SharedPreferences prefs;

    CorePreferences(Context context) {
        prefs = context.getSharedPreferences("abx_core", Context.MODE_PRIVATE);
    }

    /** The stored string, or null when none is stored. */
    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public void put(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /** A random id, made on the first call and read back from then on. */
    synchronized String getOrCreateId(String key) {
        String id = getString(key);
        if (id == null) {
            id = UUID.randomUUID().toString();
            put(key, id);
        }
        return id;
    }
}
