// Stand-in for the OPPO push (mcssdk) manager: registering yields an id derived from the app's package.
package com.coloros.mcssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.coloros.mcssdk.callback.PushCallback;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** Registers; the callback gets response code 0 and the register id on the main thread. */
    public void register(Context context, String appKey, String appSecret, final PushCallback callback) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        final String registerId = UUID.nameUUIDFromBytes(("oppo-push:" + context.getPackageName() + ":" + appKey)
                .getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onRegister(0, registerId);
                }
            });
        }
    }
}
