/*
 * Device id helper: reads a UUID string from private preferences, or creates and stores one on the
 * first call. Later calls return the same value until the app's data is cleared.
 */
package com.sytenix.timclientlib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 设备id: made once and kept in the app's preferences, so it needs no permission.
 */
public class TGetDeviceId {
    private static final String PREFERENCES = "tim_device";
    private static final String KEY_DEVICE_ID = "deviceId";

    /**
     * Synchronized so that two first calls cannot each create and store a different id.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }
}
