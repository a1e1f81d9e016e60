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
 * logs the request and keeps the ext info it was opened with; replies are not served, so the
 * unread count is what a test set (0 by default).
 */
public class FeedbackAPI {
    /** The activity the feedback page runs in; null while no feedback page is open. */
    public static Activity activity;

    private static JSONObject appExtInfo;

    /** The ext info the feedback page was last opened with; null while it was never opened. */
    public static JSONObject openedExtInfo;

    /** Unread replies reported by getFeedbackUnreadCount. */
    public static int unreadCount;

    public static void setAppExtInfo(JSONObject extInfo) {
        appExtInfo = extInfo;
    }

    public static void openFeedbackActivity() {
        Log.i("FeedbackAPI", "feedback page requested, ext info " + appExtInfo);
        openedExtInfo = appExtInfo;
    }

    /** Unread replies to the user's feedback, reported on the main thread. */
    public static void getFeedbackUnreadCount(final IUnreadCountCallback callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(unreadCount);
            }
        });
    }
}
