/*
 * Reads device, app and user-setting values from Android on each call, keeping nothing itself
 * except the uuid, which CorePreferences stores once. Ids come from Settings.Secure, hardware and
 * OS from Build, language and time zone from JVM defaults, battery from the sticky battery
 * broadcast and location from LocationManager. Several getters return null, -1 or false when a
 * value is missing.
 */
package com.igaworks.v2.core;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The device state that the payloads carry. Every getter reads Android when called.
 */
public class DeviceInfo {
    private final Context context;
    private final CorePreferences preferences;

    DeviceInfo(Context context, CorePreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    /** null when no advertising id is set. */
    public String getAdId() {
        return Settings.Secure.getString(context.getContentResolver(), "advertising_id");
    }

    public boolean isAdIdOptOut() {
        // An unset value defaults to 0, so no setting means not opted out.
        return Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) == 1;
    }

    public String getUuid() {
        // Random id stored under "uuid"; the same value comes back on every call and after
        // restarts while the app's preferences remain.
        return preferences.getOrCreateId("uuid");
    }

    public String getIdfv() {
        // Settings.Secure.ANDROID_ID, read fresh on each call.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public boolean isPushEnabledOs() {
        // The user's notification setting for this app.
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    public String getOs() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getVendor() {
        return Build.MANUFACTURER;
    }

    public String getCarrier() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // null when the system has no telephony service.
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /** Offset from UTC in minutes, daylight saving included. */
    public int getTimeZoneOffset() {
        // getOffset gives milliseconds; e.g. UTC+9 is 32400000 / 60000 = 540, and west of UTC the
        // value is negative.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    /** 24 or 12, as the user's clock setting. */
    public int getDeviceTimeType() {
        return DateFormat.is24HourFormat(context) ? 24 : 12;
    }

    public boolean isWifiOnly() {
        // A device without the telephony feature counts as wifi-only.
        return !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** Percent, or -1 when the battery state is unknown. */
    public int getBatteryLevel() {
        Intent battery = batteryStatus();
        if (battery == null) return -1;
        // Integer math truncates: level 40 of scale 80 gives 40 * 100 / 80 = 50, and 2 of 3 gives
        // 66. With neither extra present the result is -1 * 100 / 100 = -1.
        return battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    public boolean isBatteryCharging() {
        Intent battery = batteryStatus();
        int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery also counts as charging; without a battery broadcast, status is -1 and
        // the result is false.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public String getAppVersion() {
        try {
            // null when the package lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** True when the app holds a location permission. */
    public boolean isLocationTrackingEnabled() {
        // Either permission is enough; whether location services are switched on is not checked
        // here.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** The last known location of the first enabled provider that has one, else null. */
    @SuppressWarnings("MissingPermission")
    public Location getLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // getProviders(true) lists enabled providers only, and the first one with a last known fix
        // wins.
        for (String provider : lm.getProviders(true)) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null) return location;
        }
        return null;
    }

    /** Sent as lat and lng when location tracking is off. */
    public double[] getDefaultLocation() {
        // A new array on each call, so a caller may change it freely.
        return new double[] {0.0, 0.0};
    }

    private Intent batteryStatus() {
        // A null receiver registers nothing and returns the current sticky battery intent, or null
        // when none has been sent yet.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
