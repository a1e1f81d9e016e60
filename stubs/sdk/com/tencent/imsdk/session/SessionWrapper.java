// Stand-in for the Tencent IM SDK (old TIM API) process helper.
package com.tencent.imsdk.session;

import android.app.Application;
import android.content.Context;
import android.os.Build;

public class SessionWrapper {
    /** True when the current process is the app's default process (named after the package). */
    public static boolean isMainProcess(Context context) {
        String name = null;
        if (Build.VERSION.SDK_INT >= 28) {
            name = Application.getProcessName();
        }
        return name == null || name.isEmpty() || name.equals(context.getPackageName());
    }
}
