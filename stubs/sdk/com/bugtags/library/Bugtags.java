// Stand-in for the Bugtags crash/bug reporting SDK: reports are written to the log, user data kept in memory.
package com.bugtags.library;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Bugtags {
    private static final String TAG = "Bugtags";
    private static final Map<String, String> userData = new LinkedHashMap<>();

    public static synchronized void setUserData(String key, String value) {
        userData.put(key, value);
    }

    public static synchronized void removeAllUserData() {
        userData.clear();
    }

    public static synchronized void sendException(Throwable throwable) {
        Log.w(TAG, "exception reported, user data " + userData, throwable);
    }
}
