// Stand-in for the OPPO push (mcssdk) service base class: turns the messages it is started with into processMessage calls.
package com.coloros.mcssdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.coloros.mcssdk.mode.AppMessage;
import com.coloros.mcssdk.mode.CommandMessage;
import com.coloros.mcssdk.mode.SptDataMessage;

public class PushService extends Service {
    public static final String ACTION_RECEIVE_MCS_MESSAGE = "com.coloros.mcs.action.RECEIVE_MCS_MESSAGE";
    /** Intent extras: the kind ("command", "app" or "spt") and the message content. */
    public static final String EXTRA_TYPE = "mcs_type";
    public static final String EXTRA_CONTENT = "mcs_content";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE_MCS_MESSAGE.equals(intent.getAction())) {
            String type = intent.getStringExtra(EXTRA_TYPE);
            String content = intent.getStringExtra(EXTRA_CONTENT);
            if ("command".equals(type)) {
                CommandMessage m = new CommandMessage();
                m.setContent(content);
                processMessage(this, m);
            } else if ("app".equals(type)) {
                AppMessage m = new AppMessage();
                m.setContent(content);
                processMessage(this, m);
            } else if ("spt".equals(type)) {
                SptDataMessage m = new SptDataMessage();
                m.setContent(content);
                processMessage(this, m);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void processMessage(Context context, CommandMessage message) {
    }

    public void processMessage(Context context, AppMessage message) {
    }

    public void processMessage(Context context, SptDataMessage message) {
    }
}
