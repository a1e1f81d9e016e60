// Stand-in for the vivo push client.
package com.vivo.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Turning push on yields a reg id derived from the app's package, reported to the listener and
 * broadcast to the app's OpenClientPushMessageReceiver.
 */
public class PushClient {
    private static PushClient instance;

    private final Context context;
    private boolean initialized;
    private String regId;

    private PushClient(Context context) {
        this.context = context;
    }

    public static synchronized PushClient getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new PushClient(app);
        }
        return instance;
    }

    public void initialize() {
        initialized = true;
    }

    /** Turns push on; state 0 on success, 1 when initialize was not called first. */
    public void turnOnPush(final IPushActionListener listener) {
        final int state;
        if (!initialized) {
            state = 1;
        } else {
            state = 0;
            // No push server is asked, so one package gets the same id on every device, unlike the
            // SDK's server-issued reg id.
            regId = UUID.nameUUIDFromBytes(("vivo-push:" + context.getPackageName())
                    .getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        }
        final String id = regId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStateChanged(state);
                }
                if (state == 0) {
                    deliver(new Intent(OpenClientPushMessageReceiver.ACTION_RECEIVE)
                            .putExtra(OpenClientPushMessageReceiver.EXTRA_REG_ID, id));
                }
            }
        });
    }

    /** The reg id once push is on, else null. */
    public String getRegId() {
        return regId;
    }

    /**
     * Each receiver found is built by reflection and its onReceive is called at once on this
     * thread, throwing if one cannot be made, where the SDK's push service does the delivering.
     */
    private void deliver(Intent intent) {
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (receivers == null || receivers.isEmpty()) {
            context.sendBroadcast(intent);
            return;
        }
        for (ResolveInfo info : receivers) {
            try {
                Object receiver = Class.forName(info.activityInfo.name, true, context.getClassLoader())
                        .getDeclaredConstructor().newInstance();
                ((BroadcastReceiver) receiver).onReceive(context, new Intent(intent));
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("cannot deliver push to " + info.activityInfo.name, e);
            }
        }
    }
}
