// Stand-in for the Huawei HMSAgent facade (connect, update check, push token, Huawei ID sign-in).
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.huawei.android.hms.agent.common.handler.CheckUpdateHandler;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.hwid.handler.SignInHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.hwid.SignInHuaweiId;
import com.huawei.hms.support.api.push.PushReceiver;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Answers as on a device whose HMS core is present and up to date.
 */
public final class HMSAgent {
    private static Context appContext;

    private HMSAgent() {
    }

    public static final class AgentResultCode {
        public static final int HMSAGENT_SUCCESS = 0;
        public static final int HMSAGENT_NO_INIT = -1000;
        public static final int ON_ACTIVITY_RESULT_ERROR = -1005;

        private AgentResultCode() {
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Connects to HMS; reports HMSAGENT_SUCCESS, or HMSAGENT_NO_INIT without an activity. */
    public static void connect(Activity activity, final ConnectHandler callback) {
        if (activity != null) {
            appContext = activity.getApplicationContext();
        }
        final int rst = appContext != null ? AgentResultCode.HMSAGENT_SUCCESS : AgentResultCode.HMSAGENT_NO_INIT;
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnect(rst);
                }
            });
        }
    }

    /** Checks for an HMS update: there is none to install. */
    public static void checkUpdate(Activity activity, final CheckUpdateHandler callback) {
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(AgentResultCode.HMSAGENT_SUCCESS);
                }
            });
        }
    }

    public static final class Push {
        private Push() {
        }

        /**
         * Requests the push token: the handler gets the request result, then the token (derived from
         * the app's package) is broadcast to the app's PushReceiver, as HMS does.
         */
        public static void getToken(final GetTokenHandler handler) {
            final Context context = appContext;
            final int rst = context != null ? AgentResultCode.HMSAGENT_SUCCESS : AgentResultCode.HMSAGENT_NO_INIT;
            post(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.onResult(rst);
                    }
                    if (context != null) {
                        String token = UUID.nameUUIDFromBytes(("hms-push:" + context.getPackageName())
                                .getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
                        deliver(context, new Intent(PushReceiver.ACTION_REGISTRATION)
                                .putExtra(PushReceiver.EXTRA_TOKEN, token));
                    }
                }
            });
        }
    }

    public static final class Hwid {
        private static SignInHuaweiId account;

        private Hwid() {
        }

        /** Stand-in only: the account that the next sign-ins return (null: the user backs out). */
        public static void setSignInAccount(SignInHuaweiId signedIn) {
            account = signedIn;
        }

        /** Signs in with the account set by a test; without one the sign-in screen is left unfinished. */
        public static void signIn(boolean forceLogin, final SignInHandler handler) {
            final SignInHuaweiId result = account;
            if (handler != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            handler.onResult(AgentResultCode.HMSAGENT_SUCCESS, result);
                        } else {
                            handler.onResult(AgentResultCode.ON_ACTIVITY_RESULT_ERROR, null);
                        }
                    }
                });
            }
        }
    }

    /** Delivers a push broadcast to the app's own receivers for it, on the main thread. */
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
                ((android.content.BroadcastReceiver) receiver).onReceive(context, new Intent(intent));
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("cannot deliver push to " + info.activityInfo.name, e);
            }
        }
    }
}
