package com.igaworks.v2.core;

import android.content.Context;

import com.igaworks.v2.core.utils.common.AbxLog;
import com.igaworks.v2.core.utils.common.CommonUtils;
import com.igaworks.v2.core.utils.common.CoreConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receive the JSON delivered from the server and modify the contents of the configuration.
 * If a key is missing or its value is not registered in the Map, the current value is kept.
 * <p>
 * Name | Key | Default Value | Role
 * Pink | pink | 100 | App Scan Period
 * Yellow | yellow | true | App Scan Stop
 * Green | green | 100 | Property Max Size
 * Red | red | false | Adbrix Pause On / Off
 * White | white | List | Adbrix Collect Black List
 * Blue | blue | false | Adbrix All Stop
 */

public class RemoteConfig {
    /**
     * Process-wide settings: loadDefaults fills them from preferences, and applyConfig overwrites
     * them from server JSON and persists them.
     */
    protected static JSONArray bannedEvents;
    protected static long scanPeriod;
    protected static boolean scanStopped;
    protected static int propertyMaxSize;
    protected static boolean paused;
    protected static boolean allStopped;

    /**
     * Loads the stored config values, falling back to the defaults when none is stored.
     */
    protected static void loadDefaults(Context context) {
        // A stored list that fails to parse leaves bannedEvents at its previous value, which is
        // null on first load. Only an absent value falls back to DEFAULT_BANNED_EVENTS.
        String preBannedEvents = AdBrixCore.getInstance().getPreferences().getString("white");

        if(preBannedEvents!=null){
            try {
                bannedEvents = new JSONArray(preBannedEvents);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            bannedEvents = CoreConstants.DEFAULT_BANNED_EVENTS;
        }

        // -1 means nothing stored, for every key below. The stored period is in hours and is
        // multiplied in int arithmetic, so 24 gives 86,400,000 ms, and values above 596 wrap. The
        // default 360000000 ms equals 100 hours.
        long preScanPeriod = AdBrixCore.getInstance().getLong("pink", -1L);

        if (preScanPeriod == -1)
            scanPeriod = 360000000L;
        else
            scanPeriod = (int) preScanPeriod * 3600 * 1000;

        long preScanStopped = AdBrixCore.getInstance().getLong("yellow", -1L);
        if (preScanStopped == -1)
            scanStopped = true;
        else
            scanStopped = (preScanStopped == 1);

        long preMaxSize = AdBrixCore.getInstance().getLong("green", -1L);
        if (preMaxSize == -1)
            propertyMaxSize = 100;
        else
            propertyMaxSize = (int) preMaxSize;

        long preAdbrixPause = AdBrixCore.getInstance().getLong("red", -1L);
        if (preAdbrixPause == -1)
            paused = false;
        else
            paused = (preAdbrixPause == 1);

        // AdBrixCore gets the paused value first; the all-stop check below can only raise it to
        // true, never clear it.
        AdBrixCore.paused = paused;

        long preAdbrixAllStop = AdBrixCore.getInstance().getLong("blue", -1L);
        if (preAdbrixAllStop == -1)
            allStopped = false;
        else
            allStopped = (preAdbrixAllStop == 1);

        // 전체를 멈추는 것이 우선
        AdBrixCore.allStopped = allStopped;

        if (allStopped) AdBrixCore.paused = allStopped;

        AbxLog.log(context, "Adbrix_QA", "Initialized default value - adbrix pause      : " + paused, 2, true);
        AbxLog.log(context, "Adbrix_QA", "Initialized default value - banned event list : " + bannedEvents, 2, true);
        AbxLog.log(context, "Adbrix_QA", "Initialized default value - app scan period   : " + scanPeriod / 3600 / 1000, 2, true);
        AbxLog.log(context, "Adbrix_QA", "Initialized default value - app scan stop     : " + scanStopped, 2, true);
        AbxLog.log(context, "Adbrix_QA", "Initialized default value - property max size : " + propertyMaxSize, 2, true);
        AbxLog.log(context, "Adbrix_QA", "Initialized default value - adbrix all stop   : " + allStopped, 2, true);
    }

    /**
     * Reads configuration information from the provided JSON and
     * reflects it to save the user preference.
     *
     * @param config : JSON Config data
     */
    protected static void applyConfig(Context context, String config) {
        try {

            if (CommonUtils.isNullOrEmpty(config)) return;

            // Malformed JSON throws here, before any setting changes, so nothing is applied.
            JSONObject sourceObj = new JSONObject(config);

            int redValue = readIntConfig(context, sourceObj, "red");
            if (redValue != -1) {
                paused = (redValue == 1);
                AdBrixCore.getInstance().getPreferences().put("red", redValue);
                AbxLog.log(context, "Adbrix_QA", "CONFIG::ADBRIX PAUSE : " + paused, 2, true);
            }

            int blueValue = readIntConfig(context, sourceObj, "blue");
            if (blueValue != -1) {
                allStopped = (blueValue == 1);
                AdBrixCore.getInstance().getPreferences().put("blue", blueValue);
                AbxLog.log(context, "Adbrix_QA", "CONFIG::ADBRIX ALL STOP : " + allStopped, 2, true);
            }

            int pinkValue = readIntConfig(context, sourceObj, "pink");
            if (pinkValue != -1) {
                // Hours to milliseconds in int arithmetic: 24 gives 86,400,000 ms, and values
                // above 596 hours wrap.
                scanPeriod = pinkValue * 3600 * 1000;
                AdBrixCore.getInstance().getPreferences().put("pink", pinkValue);
                AbxLog.log(context, "Adbrix_QA", "CONFIG::APPSCAN PERIOD : " + pinkValue, 2, true);
            }

            int yellowValue = readIntConfig(context, sourceObj, "yellow");
            if (yellowValue != -1) {
                scanStopped = (yellowValue == 1);
                AdBrixCore.getInstance().getPreferences().put("yellow", yellowValue);
                AbxLog.log(context, "Adbrix_QA", "CONFIG::APPSCAN STOP : " + scanStopped, 2, true);
            }

            int greenValue = readIntConfig(context, sourceObj, "green");
            if (greenValue != -1) {
                propertyMaxSize = greenValue;
                AdBrixCore.getInstance().getPreferences().put("green", greenValue);
                AbxLog.log(context, "Adbrix_QA", "CONFIG::PROPERTY MAX SIZE : " + propertyMaxSize, 2, true);
            }

            // Initializing black listed events
            if (sourceObj.has("white") && sourceObj.get("white") instanceof JSONArray) {
                bannedEvents = (JSONArray) sourceObj.get("white");
                AdBrixCore.getInstance().getPreferences().put("white", bannedEvents.toString());
                AbxLog.log(context, "Adbrix_QA", "CONFIG::BANNED LIST : " + bannedEvents.toString(), 2, true);
            }

        } catch (JSONException e) {
            AbxLog.log(context, "Adbrix_QA", "CONFIG : The format received from server is not valid. Can't create new JSONObject.", 2, true);
            e.printStackTrace();
        }
    }

    /**
     * 수신한 Config 중 Integer 값의 키에 따라,
     * 지정된 Map 원소 값 중 하나를 리턴
     * 수신한 Config에 해당 키 값이 없거나, Map에 등록되지 않은 원소 값 일경우 -1를 리턴
     *
     * @param source : JSON Config data
     * @param key    : integer return type key name
     * @return 파싱된 Integer 값( = Map<String, Integer의 Value)
     */
    private static int readIntConfig(Context context, JSONObject source, String key) {
        int result = -1;
        if (source.has(key)) {
            try {
                Object obj = source.get(key);
                String value = (obj instanceof String) ? (String) obj : "";

                String cleanValue = CommonUtils.normalizeValue(value);
                if (CoreConstants.CONFIG_VALUE_MAP.containsKey(cleanValue)) result = CoreConstants.CONFIG_VALUE_MAP.get(cleanValue);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return result;
    }
}
