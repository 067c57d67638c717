/*
 * Small Android helpers: date text, a foreground check, and posting work to the main looper, which
 * the callbacks and the network code rely on.
 */
package com.sytenix.timclientlib.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TCommonUtils {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static String getDate(long timeMillis) {
        // Builds a new formatter on each call, because SimpleDateFormat is not thread-safe; it
        // formats in the device's default time zone and locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(timeMillis));
    }

    /**
     * 应用是否处于前台: the app's own process has foreground importance.
     */
    public static boolean isForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only the process named exactly after the package is checked; a null list or no
                // match gives false.
                if (process.processName.equals(context.getPackageName())) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    public static void runOnMainThread(Runnable runnable) {
        // Always posts, even from the main thread, so the runnable runs after the current message
        // rather than inline.
        MAIN_HANDLER.post(runnable);
    }
}
