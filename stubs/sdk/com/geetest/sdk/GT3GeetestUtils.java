// Stand-in for the Geetest GT3 SDK's captcha driver (com.geetest.sdk.GT3GeetestUtils).
package com.geetest.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Runs the custom flow the way the SDK does once the user has passed the slider, with no
 * dialog: startCustomFlow() taps the button (onButtonClick, the app fetches API1 and hands it in
 * with setApi1Json, then calls getGeetest()); getGeetest() reports the dialog ready and the
 * slider passed (onDialogResult with geetest_challenge from API1, geetest_validate and
 * geetest_seccode); after the app's own verification dismissGeetestDialog() ends the check
 * (onSuccess), showFailedDialog() ends it failed (onFailed). Callbacks arrive on the main thread.
 */
public class GT3GeetestUtils {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GT3ConfigBean configBean;
    private String dialogResult;
    private boolean showing;

    public GT3GeetestUtils(Context context) {
        this.context = context;
    }

    public void init(GT3ConfigBean configBean) {
        this.configBean = configBean;
    }

    private GT3Listener listener() {
        return configBean == null ? null : configBean.getListener();
    }

    /** The user taps the captcha button. */
    public void startCustomFlow() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                GT3Listener listener = listener();
                if (listener != null) {
                    showing = true;
                    listener.onButtonClick();
                }
            }
        });
    }

    /** Shows the slider for the API1 parameters set on the bean; the user passes it. */
    public void getGeetest() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                GT3Listener listener = listener();
                if (listener == null || !showing) {
                    return;
                }
                JSONObject api1 = configBean.getApi1Json();
                if (api1 == null) {
                    showing = false;
                    listener.onFailed(new GT3ErrorBean("api1 parameters missing"));
                    return;
                }
                listener.onApi1Result(api1.toString());
                listener.onDialogReady("slide");
                String challenge = api1.optString("challenge", "");
                String validate = challenge.isEmpty() ? "" : hash(challenge + api1.optString("gt", ""));
                JSONObject result = new JSONObject();
                try {
                    result.put("geetest_challenge", challenge);
                    result.put("geetest_validate", validate);
                    result.put("geetest_seccode", validate.isEmpty() ? "" : validate + "|jordan");
                } catch (JSONException ignore) {
                }
                dialogResult = result.toString();
                listener.onDialogResult(dialogResult);
            }
        });
    }

    /** The app's second verification failed: the check ends failed. */
    public void showFailedDialog() {
        GT3Listener listener = listener();
        boolean wasShowing = showing;
        showing = false;
        dialogResult = null;
        if (listener != null && wasShowing) {
            listener.onFailed(new GT3ErrorBean("verification failed"));
        }
    }

    /** The app's second verification is done: the check ends passed and the dialog closes. */
    public void dismissGeetestDialog() {
        GT3Listener listener = listener();
        boolean wasShowing = showing;
        showing = false;
        if (listener != null && wasShowing && dialogResult != null) {
            listener.onSuccess(dialogResult);
        }
        dialogResult = null;
    }

    public void destory() {
        showing = false;
        dialogResult = null;
        configBean = null;
        handler.removeCallbacksAndMessages(null);
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            return text;
        }
    }
}
