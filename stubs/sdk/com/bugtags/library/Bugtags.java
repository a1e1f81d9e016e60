// Stand-in for the Bugtags crash/bug reporting SDK: once started, reports are written to the log; user data kept in memory.
package com.bugtags.library;

import android.app.Application;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Bugtags {
    private static final String TAG = "Bugtags";
    private static final Map<String, String> userData = new LinkedHashMap<>();
    private static String appKey;

    /** Starts reporting for the app under its key; reports before the start are dropped. */
    public static synchronized void start(String key, Application app) {
        appKey = key;
        Log.i(TAG, "started for " + app.getPackageName());
    }

    public static synchronized void setUserData(String key, String value) {
        userData.put(key, value);
    }

    public static synchronized void removeAllUserData() {
        userData.clear();
    }

    public static synchronized void sendException(Throwable throwable) {
        if (appKey == null) {
            return;
        }
        Log.w(TAG, "exception reported, user data " + userData, throwable);
    }
}
