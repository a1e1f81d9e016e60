// Stand-in for the Weibo SDK's sign-in through the Weibo app (com.sina.weibo.sdk.auth.sso.SsoHandler).
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;

/**
 * Sign-in completes with the account a test set through setAuthResponse, else the user backs out
 * (cancel). The result arrives on the main thread.
 */
public class SsoHandler {
    private static volatile Oauth2AccessToken authResponse;

    public SsoHandler(Activity activity) {
    }

    /** Stand-in only: the Weibo account the next sign-ins report (null: the user backs out). */
    public static void setAuthResponse(String uid, String token) {
        authResponse = uid == null ? null : new Oauth2AccessToken(uid, token);
    }

    public void authorize(final WbAuthListener listener) {
        final Oauth2AccessToken token = authResponse;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null) {
                    listener.cancel();
                } else {
                    listener.onSuccess(token);
                }
            }
        });
    }

    /** The real SDK reads the Weibo app's answer here; the stand-in answers in authorize. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
