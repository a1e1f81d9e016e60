// Stand-in for the Xiaomi push client.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Registering yields a token derived from the app's package, broadcast to the app's
 * PushMessageReceiver as the push service does.
 */
public abstract class MiPushClient {
    public static final String COMMAND_REGISTER = "register";

    private static String regId;

    /** Registers; the result arrives at PushMessageReceiver.onReceiveRegisterResult on the main thread. */
    public static void registerPush(Context context, String appId, String appKey) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        regId = UUID.nameUUIDFromBytes(("mipush:" + app.getPackageName() + ":" + appId)
                .getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        final MiPushCommandMessage result = new MiPushCommandMessage(COMMAND_REGISTER, Collections.singletonList(regId), 0L);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliver(app, new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                        .putExtra(PushMessageReceiver.EXTRA_COMMAND, result));
            }
        });
    }

    public static void unregisterPush(Context context) {
        regId = null;
    }

    /** Whether the system (MIUI) push service is used: true on Xiaomi devices. */
    public static boolean shouldUseMIUIPush(Context context) {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Delivers a push broadcast to the app's own receivers for it. */
    static void deliver(Context context, Intent intent) {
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
