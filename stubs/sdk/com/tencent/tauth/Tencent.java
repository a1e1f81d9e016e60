// Stand-in for the QQ connect SDK entry point (login and share).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login completes with the response a test set through setLoginResponse, else the user backs out
 * (onCancel); shares complete when the QQ app is installed and fail otherwise.
 */
public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private static volatile JSONObject loginResponse;

    private final QQToken token;

    private Tencent(String appId) {
        this.token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /**
     * Stand-in only: what the next logins report, e.g. {"openid", "access_token", "expires_in"}
     * (null: the user backs out).
     */
    public static void setLoginResponse(JSONObject response) {
        loginResponse = response;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static boolean qqInstalled(Context context) {
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether login can go through the QQ app, i.e. it is installed. */
    public boolean isSupportSSOLogin(Activity activity) {
        return qqInstalled(activity);
    }

    /**
     * Ignores the activity and scope and opens neither the QQ app nor a web page, where the SDK
     * starts an interactive login.
     */
    public int login(Activity activity, String scope, final IUiListener listener) {
        final JSONObject response = loginResponse;
        if (response != null) {
            token.setOpenId(response.optString("openid", null));
            token.setAccessToken(response.optString("access_token", null), response.optString("expires_in", null));
        }
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (response != null) {
                        try {
                            listener.onComplete(new JSONObject(response.toString()));
                        } catch (JSONException e) {
                            listener.onError(new UiError(-4, "bad login response", e.getMessage()));
                        }
                    } else {
                        listener.onCancel();
                    }
                }
            });
        }
        return 0;
    }

    public void logout(Context context) {
        token.setOpenId(null);
        token.setAccessToken(null, null);
    }

    /** Results come straight to the listeners here, so no activity result is the SDK's. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        // Always false and never calls the listener, whereas the SDK's version takes the QQ
        // activity result and passes it to the listener.
        return false;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public String getAccessToken() {
        return token.getAccessToken();
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public QQToken getQQToken() {
        return token;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, listener);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, listener);
    }

    /**
     * All three callers drop their share parameters, and nothing is opened or sent, where the SDK
     * hands the content to the QQ app.
     */
    private void share(Activity activity, final IUiListener listener) {
        final boolean installed = qqInstalled(activity);
        if (listener == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (installed) {
                    JSONObject ok = new JSONObject();
                    try {
                        ok.put("ret", 0);
                    } catch (JSONException ignored) {
                        // cannot happen for an int value
                    }
                    listener.onComplete(ok);
                } else {
                    listener.onError(new UiError(-6, "QQ is not installed", null));
                }
            }
        });
    }
}
