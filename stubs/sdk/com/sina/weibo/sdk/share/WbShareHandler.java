// Stand-in for the Weibo SDK's share through the Weibo app (com.sina.weibo.sdk.share.WbShareHandler).
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

/**
 * A share succeeds when the Weibo app is installed and fails otherwise; the activity that shares
 * hears it as its WbShareCallback, on the main thread (where the real SDK hands the Weibo app's
 * answer to doResultIntent).
 */
public class WbShareHandler {
    private final Activity activity;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean registerApp() {
        return true;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        final boolean sent = message != null && WbSdk.isWbInstall(activity);
        if (!(activity instanceof WbShareCallback)) {
            return;
        }
        final WbShareCallback callback = (WbShareCallback) activity;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sent) {
                    callback.onWbShareSuccess();
                } else {
                    callback.onWbShareFail();
                }
            }
        });
    }

    /** The real SDK reads the Weibo app's answer here; the stand-in answers in shareMessage. */
    public void doResultIntent(Intent intent, WbShareCallback callback) {
    }
}
