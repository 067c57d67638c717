/*
 * Logging under one tag, gated by the debug flag of the stored init option.
 */
package com.sytenix.timclientlib.utils;

import android.util.Log;

import com.sytenix.timclientlib.manager.TIMBaseManager;
import com.sytenix.timclientlib.model.options.TIMInitOption;

/**
 * 日志: i and d print only with TIMInitOption's debug on; e always prints.
 */
public class TLogUtils {
    private static final String TAG = "---Sytenix---";

    public static void i(String msg) {
        if (isDebug()) {
            Log.i(TAG, msg);
        }
    }

    public static void d(String msg) {
        if (isDebug()) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    private static boolean isDebug() {
        // Read on every call, so i and d print nothing before init stores an option, or while
        // debug is off.
        TIMInitOption initOption = TIMBaseManager.getInstance().getInitOption();
        return initOption != null && initOption.isDebug();
    }
}
