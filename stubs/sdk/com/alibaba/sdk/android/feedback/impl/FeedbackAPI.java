// Stand-in for the Alibaba (Bailian) feedback SDK facade.
package com.alibaba.sdk.android.feedback.impl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;

import org.json.JSONObject;

/**
 * The SDK's feedback page (a web page served by Alibaba) is not part of this build: opening it only
 * logs the request, and with no replies nothing is unread.
 */
public class FeedbackAPI {
    /** The activity the feedback page runs in; null while no feedback page is open. */
    public static Activity activity;

    private static JSONObject appExtInfo;

    public static void setAppExtInfo(JSONObject extInfo) {
        appExtInfo = extInfo;
    }

    public static void openFeedbackActivity() {
        Log.i("FeedbackAPI", "feedback page requested, ext info " + appExtInfo);
    }

    /** Unread replies to the user's feedback: 0, reported on the main thread. */
    public static void getFeedbackUnreadCount(final IUnreadCountCallback callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(0);
            }
        });
    }
}
