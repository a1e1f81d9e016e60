// Stand-in for the vivo push receiver base class: turns the push broadcasts into its callbacks.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.vivo.pushclient.action.RECEIVE";
    /** Intent extras of that broadcast: a new reg id, or a clicked UPSNotificationMessage. */
    public static final String EXTRA_REG_ID = "reg_id";
    public static final String EXTRA_CLICKED_MESSAGE = "clicked_message";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        String regId = intent.getStringExtra(EXTRA_REG_ID);
        if (regId != null) {
            onReceiveRegId(context, regId);
        }
        Object msg = intent.getSerializableExtra(EXTRA_CLICKED_MESSAGE);
        if (msg instanceof UPSNotificationMessage) {
            onNotificationMessageClicked(context, (UPSNotificationMessage) msg);
        }
    }

    public void onReceiveRegId(Context context, String regId) {
    }

    public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg) {
    }
}
