// Stand-in for the Huawei push receiver base class: turns the push broadcasts into its callbacks.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class PushReceiver extends BroadcastReceiver {
    public static final String ACTION_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.huawei.android.push.intent.RECEIVE";
    public static final String ACTION_CLICK = "com.huawei.android.push.intent.CLICK";
    public static final String ACTION_PUSH_STATE = "com.huawei.intent.action.PUSH_STATE";
    /** Intent extras of those broadcasts. */
    public static final String EXTRA_TOKEN = "device_token";
    public static final String EXTRA_MSG_DATA = "msg_data";
    public static final String EXTRA_PUSH_STATE = "push_state";
    public static final String EXTRA_CLICK_BUTTON = "click_btn";

    public enum Event {
        NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        switch (intent.getAction()) {
            case ACTION_REGISTRATION:
                String token = intent.getStringExtra(EXTRA_TOKEN);
                if (token != null) {
                    onToken(context, token, extras);
                }
                break;
            case ACTION_RECEIVE:
                byte[] data = intent.getByteArrayExtra(EXTRA_MSG_DATA);
                onPushMsg(context, data != null ? data : new byte[0], extras);
                break;
            case ACTION_CLICK:
                onEvent(context, intent.getBooleanExtra(EXTRA_CLICK_BUTTON, false)
                        ? Event.NOTIFICATION_CLICK_BTN : Event.NOTIFICATION_OPENED, extras);
                break;
            case ACTION_PUSH_STATE:
                onPushState(context, intent.getBooleanExtra(EXTRA_PUSH_STATE, false));
                break;
            default:
                break;
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    /** A pass-through message; returns whether it was handled. */
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public void onPushState(Context context, boolean pushState) {
    }
}
