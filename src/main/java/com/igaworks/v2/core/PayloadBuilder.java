/*
 * Builds the JSON bodies that the SDK sends and holds the endpoint URLs they go to. init creates
 * one shared instance and picks dev or production endpoints, but only on the first call. It also
 * caches the package name, installer, network type and telephony flag. Each build method starts
 * from a fresh buildCommonPayload block, which joins those cached values with identity and device
 * values read from the core on every call. The block is then extended with user data, one event
 * from buildEventJson, or a ready event array. init must run before any build method, because they
 * read the core field it sets.
 */
package com.igaworks.v2.core;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.igaworks.v2.core.event.model.EventModel;
import com.igaworks.v2.core.event.model.SessionEventModel;
import com.igaworks.v2.core.utils.common.CommonUtils;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayloadBuilder {
    /**
     * Shared instance created by init. Later init calls reuse it and only refresh the cached
     * fields.
     */
    private static PayloadBuilder instance;

    /**
     * Mutable so the dev constructor can replace it. The derived URLs below are built from it at
     * class load, so reassigning it alone would not change them.
     */
    public static String eventBaseUrl                           = "https://event.analytics.example";
    public static String gdprBaseUrl                            = "https://gdpr.analytics.example";

    public static final String configUrl                        = "https://static.analytics.example/sdk.config/%s/config.json";
    public static final String prodConfigUrl                    = "https://static.analytics.example/prod/sdk.config/%s/config.json";
    public static final String devConfigUrl                     = "https://static.analytics.example/dev/sdk.config/%s/config.json";
    public static final String streamDevUrl                     = "https://stream-dev.analytics.example/api/v3/record/put/abxas/%s";
    public static final String streamUrl                        = "https://stream.analytics.example/api/v3/record/put/abxas/%s";

    /**
     * Sent as sdk_version in every common payload.
     */
    public static final String sdkVersion                       = "1.1.1.0";
    private static  final String apiVersion                     = "3.0.0";

    /**
     * Computed once at class load from the production base. The dev constructor recomputes all of
     * these except gdprUrl, which stays on gdprBaseUrl.
     */
    public static String singleEventUrl                         = eventBaseUrl + "/api/v3/event/single/%s";
    public static String bulkEventUrl                           = eventBaseUrl + "/api/v3/event/bulk/%s";
    public static String usersUrl                               = eventBaseUrl + "/api/v3/users/%s";
    public static String gdprUrl                                = gdprBaseUrl + "/api/opengdpr_requests";
    public static String deferredDeeplinkUrl                    = eventBaseUrl + "/api/v3/deferred-deeplink";

    /**
     * Final and copied at class initialization, so it keeps the production base even after the dev
     * constructor changes eventBaseUrl.
     */
    public static final String eventHost                        = ""+eventBaseUrl;
    /**
     * Production config and stream endpoints by default. The dev constructor swaps both to their
     * dev variants.
     */
    public static String sdkConfigUrl                           = prodConfigUrl;
    public static String streamRecordUrl                        = streamUrl;

    private PayloadBuilder() {
    }

    /**
     * Dev setup points the event endpoints at the given base and the config and stream URLs at
     * their dev forms. Because all of these are static, the change applies to every user of the
     * class.
     */
    private PayloadBuilder(String prefEventBaseUrl) {
        eventBaseUrl = prefEventBaseUrl;
        bulkEventUrl = eventBaseUrl + "/api/v3/event/bulk/%s";
        singleEventUrl = eventBaseUrl + "/api/v3/event/single/%s";
        usersUrl = eventBaseUrl + "/api/v3/users/%s";
        deferredDeeplinkUrl = eventBaseUrl + "/api/v3/deferred-deeplink";
        sdkConfigUrl = devConfigUrl;
        streamRecordUrl = streamDevUrl;
    }

    /*===== private fields =====*/
    private AdBrixCore core;
    /**
     * resolution and portrait are recomputed on each buildCommonPayload call rather than cached at
     * init.
     */
    private String resolution;
    private boolean portrait;
    private boolean noTelephony;
    /**
     * Empty string when the installer is unknown or its lookup fails, never null after init.
     */
    private String installer;
    private String network;
    private String packageName;


    /*===== instance =====*/

    public static PayloadBuilder init(Context context, AdBrixCore core, boolean devConfig) {
        // devConfig matters only when the instance is first created. A later call with a different
        // flag keeps the first choice of endpoints.
        if (instance == null) {
            if (devConfig) instance = new PayloadBuilder("https://event-qa.analytics.example");
            else instance = new PayloadBuilder();
        }

        // core and the cached values are overwritten on every init call, so the most recent
        // context and core win.
        instance.core = core;
        instance.packageName = context.getPackageName();

        try {
            // The installer lookup can yield null or empty, which is normalized to "". Any
            // exception also falls back to "".
            instance.installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            if (CommonUtils.isNullOrEmpty(instance.installer)) instance.installer = "";

        } catch(Exception e) {
            instance.installer = "";
        }

        // Network type is sampled once here. Payloads keep reporting this value until init runs
        // again.
        instance.network = instance.getNetworkType(context);
        instance.noTelephony = instance.hasNoTelephony(context);

        return instance;
    }


    /*===== session event payload =====*/

    public JSONObject buildCommonPayload() throws JSONException {
        // Identifiers are grouped under identity. ad_id_opt_out is put raw, while the others pass
        // through CommonUtils.toJsonValue.
        JSONObject identity = new JSONObject();
        identity.put("adid", CommonUtils.toJsonValue(core.device.getAdId()));
        identity.put("uuid", CommonUtils.toJsonValue(core.device.getUuid()));
        identity.put("idfv", CommonUtils.toJsonValue(core.device.getIdfv()));
        identity.put("ad_id_opt_out", core.device.isAdIdOptOut());
        identity.put("user_hash", CommonUtils.toJsonValue(core.userHash));
        identity.put("device_id", CommonUtils.toJsonValue(core.deviceId));
        identity.put("registration_id", CommonUtils.toJsonValue(core.registrationId));
        identity.put("is_push_enable", CommonUtils.toJsonValue(core.pushEnabled));
        identity.put("is_push_enable_os", CommonUtils.toJsonValue(core.device.isPushEnabledOs()));

        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put("os", CommonUtils.toJsonValue(core.device.getOs()));
        deviceInfo.put("model", CommonUtils.toJsonValue(core.device.getModel()));
        deviceInfo.put("vendor", CommonUtils.toJsonValue(core.device.getVendor()));


        // In landscape, height and width are swapped before formatting. For example, a display
        // reporting width 1920 and height 1080 in landscape yields "1080x1920". Any other
        // orientation writes width first.
        Display display = getDefaultDisplay(core.getContext());
        if(core.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Writes through the static instance rather than this. These are the same object when
            // the builder was obtained from init.
            instance.resolution = display.getHeight() + "x" + display.getWidth();
            instance.portrait = false;
        }
        else {
            instance.resolution = display.getWidth() + "x" + display.getHeight();
            instance.portrait = true;
        }

        deviceInfo.put("resolution", instance.resolution);
        deviceInfo.put("is_portrait", instance.portrait);
        deviceInfo.put("platform", "and");
        deviceInfo.put("network", CommonUtils.toJsonValue(network));
        deviceInfo.put("carrier", CommonUtils.toJsonValue(core.device.getCarrier()));
        deviceInfo.put("language", CommonUtils.toJsonValue(core.device.getLanguage()));
        deviceInfo.put("country", CommonUtils.toJsonValue(core.device.getCountry()));
        deviceInfo.put("time_zone_offset", CommonUtils.toJsonValue(core.device.getTimeZoneOffset()));
        deviceInfo.put("device_time_type", CommonUtils.toJsonValue(core.device.getDeviceTimeType()));
        deviceInfo.put("is_wifi_only", CommonUtils.toJsonValue(core.device.isWifiOnly()));
        deviceInfo.put("batt_l", CommonUtils.toJsonValue(core.device.getBatteryLevel()));
        deviceInfo.put("batt_c", CommonUtils.toJsonValue(core.device.isBatteryCharging()));

        JSONObject payload = new JSONObject();
        // Stamped when the payload is built, separate from each event's own event_datetime.
        payload.put("request_datetime", CommonUtils.toDateTimeString(System.currentTimeMillis()));
        payload.put("identity", identity);
        payload.put("device_info", deviceInfo);
        payload.put("package_name", packageName);
        payload.put("appkey", core.appKey);
        payload.put("api_version", PayloadBuilder.apiVersion);
        payload.put("sdk_version", PayloadBuilder.sdkVersion);
        payload.put("installer", CommonUtils.toJsonValue(installer));
        payload.put("app_version", CommonUtils.toJsonValue(core.device.getAppVersion()));
        // Concatenating with "" turns the value into a String, so a null Build.ID would be sent as
        // the text "null".
        payload.put("build_id", ""+Build.ID);

        CommonUtils.isNullOrEmpty(AdBrixCore.getInstance().getActivity());

        return payload;
    }

    /**
     * Adds the user id, snapshot id and the push registration id read from preferences to a fresh
     * common block. User properties go in unconverted, unlike buildEventJson, which applies SUFFIX
     * conversion.
     */
    public JSONObject buildUserPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("common", buildCommonPayload());

        payload.put("user_snapshot_id", CommonUtils.toJsonValue(core.getUserSnapshotId()));
        payload.put("user_id", CommonUtils.toJsonValue(core.userId));
        JSONObject mobilePush = new JSONObject();
        mobilePush.put("android_registration_id", CommonUtils.toJsonValue(core.getPreferences().getString("android_registration_id")));
        payload.put("mobile_push", mobilePush);
        payload.put("user_properties", core.getUserProperties());

        return payload;
    }

    /**
     * A single-event body: one common block plus the event under evt.
     */
    public JSONObject buildEventPayload(EventModel event) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("common", buildCommonPayload());
        payload.put("evt", buildEventJson(event));
        return payload;
    }

    /**
     * The array is embedded as given under evts, so callers must have built each entry already.
     * Only one common block is sent for the whole batch.
     */
    public JSONObject buildBulkPayload(JSONArray eventList) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("common", buildCommonPayload());
        payload.put("evts", eventList);
        return payload;
    }


    /*===== build event json =====*/
    public JSONObject buildEventJson(EventModel event) throws JSONException {

        // Event fields are copied from the model. sessionInterval and sessionLength go in as raw
        // numbers without toJsonValue.
        JSONObject payload = new JSONObject();
        payload.put("last_firstopen_id", CommonUtils.toJsonValue(event.lastFirstOpenId));
        payload.put("last_deeplink_id", CommonUtils.toJsonValue(event.lastDeeplinkId));
        payload.put("last_open_id", CommonUtils.toJsonValue(event.lastOpenId));
        payload.put("prev_id", CommonUtils.toJsonValue(event.prevId));
        payload.put("event_datetime", CommonUtils.toDateTimeString(event.eventDatetime));
        payload.put("group", CommonUtils.toJsonValue(event.group));
        payload.put("event_name", CommonUtils.toJsonValue(event.eventName));
        payload.put("param", CommonUtils.toJsonValue(event.param));
        payload.put("session_interval", event.sessionInterval);
        payload.put("session_length", event.sessionLength);
        payload.put("log_id", CommonUtils.toJsonValue(event.logId));
        payload.put("session_id", CommonUtils.toJsonValue(event.sessionId));
        // session_type is added only for SessionEventModel instances. Other events omit the key
        // entirely.
        if (event instanceof SessionEventModel) payload.put("session_type", ((SessionEventModel)event).sessionType.getValue());

        // There are three location cases. With tracking on and a fix, the real coordinates are
        // sent. With tracking on but no fix, location becomes toJsonValue(null). With tracking
        // off, the device's default coordinates are sent.
        if(core.device.isLocationTrackingEnabled()){
            Location location = core.device.getLocation();
            if(location != null){
                JSONObject locationJson = new JSONObject();
                locationJson.put("lat", location.getLatitude());
                locationJson.put("lng", location.getLongitude());
                // A fresh random lwid is generated per event, so two events never share one even
                // when their coordinates match.
                locationJson.put("lwid", UUID.randomUUID().toString());
                payload.put("location", locationJson);

            }else {
                payload.put("location", CommonUtils.toJsonValue(null));
            }
        }else {
            // Reads indexes 0 and 1 as latitude and longitude, so the array needs at least two
            // entries.
            double[] location = core.device.getDefaultLocation();

            JSONObject locationJson = new JSONObject();
            locationJson.put("lat", location[0]);
            locationJson.put("lng", location[1]);
            locationJson.put("lwid", UUID.randomUUID().toString());
            payload.put("location", locationJson);
        }

        payload.put("user_snapshot_id", CommonUtils.toJsonValue(core.getUserSnapshotId()));
        // User properties are converted with ConvertType.SUFFIX before embedding, and the result
        // is then passed through toJsonValue.
        payload.put("user_properties", CommonUtils.toJsonValue(CommonUtils.convertProperties(core.getUserProperties(), CommonUtils.ConvertType.SUFFIX)));

        return payload;
    }


    /*===== private util methods =====*/
    @SuppressWarnings("deprecation")
    private Display getDefaultDisplay(Context context) {
        // Uses the window service's default display. The deprecation warning for getDefaultDisplay
        // is suppressed.
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * Returns "mobile" or "wifi" for a connected or connecting network. It returns "unknown" when
     * neither applies. It returns "unKnown" for a null context, a null manager or an exception.
     */
    private String getNetworkType(Context context) {

        if (context == null)
            return "unKnown";

        String networkName = "unknown";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager == null)
                return "unKnown";

            NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // Mobile is checked first, so a device with both mobile and Wi-Fi connected reports
            // "mobile".
            if (mobile != null
                    && (mobile.getState() == NetworkInfo.State.CONNECTED || mobile.getState() == NetworkInfo.State.CONNECTING))
                networkName = "mobile";
            else if (wifi != null
                    && (wifi.getState() == NetworkInfo.State.CONNECTED || wifi.getState() == NetworkInfo.State.CONNECTING))
                networkName = "wifi";

        } catch (Exception e) {
            networkName = "unKnown";
            e.printStackTrace();
        }

        return networkName;
    }

    /**
     * True only when the telephony service lookup returns null. An exception leaves the result
     * false.
     */
    private boolean hasNoTelephony(Context context) {
        boolean noPhone = false;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null)
                noPhone = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return noPhone;
    }
}
