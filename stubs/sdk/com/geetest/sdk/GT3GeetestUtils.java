// Stand-in for the Geetest GT3 captcha SDK: no captcha dialog can be shown here. The flow runs
// its callbacks as the real one does when the user solves the puzzle at once: the button click
// asks the app for the API1 parameters; getGeetest() then answers with a result whose challenge
// is the one the app's server handed out (validate and seccode derived from it), or onFailed
// when no API1 parameters were set.
package com.geetest.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class GT3GeetestUtils {
    private final Context context;
    private GT3ConfigBean config;
    private boolean dialogShown;

    public GT3GeetestUtils(Context context) {
        this.context = context;
    }

    public void init(GT3ConfigBean config) {
        this.config = config;
    }

    public void startCustomFlow() {
        GT3Listener listener = listener();
        if (listener == null) return;
        dialogShown = true;
        listener.onButtonClick();
    }

    public void startFlow() {
        startCustomFlow();
    }

    public void getGeetest() {
        GT3Listener listener = listener();
        if (listener == null) return;
        JSONObject api1 = config.getApi1Json();
        if (api1 == null) {
            listener.onFailed(new GT3ErrorBean("-1", "api1 parameters missing"));
            return;
        }
        listener.onApi1Result(api1.toString());
        listener.onDialogReady("0");
        String challenge = api1.optString("challenge", "");
        JSONObject result = new JSONObject();
        try {
            result.put("geetest_challenge", challenge);
            result.put("geetest_validate", "validate-" + challenge);
            result.put("geetest_seccode", "validate-" + challenge + "|jordan");
        } catch (JSONException e) {
            listener.onFailed(new GT3ErrorBean("-2", e.getMessage()));
            return;
        }
        listener.onDialogResult(result.toString());
    }

    public void showSuccessDialog() {
        dialogShown = false;
    }

    public void showFailedDialog() {
        dialogShown = false;
    }

    public void dismissGeetestDialog() {
        dialogShown = false;
    }

    public void destory() {
        dialogShown = false;
        config = null;
    }

    /** Stand-in only: whether a verification is under way. */
    public boolean isDialogShown() {
        return dialogShown;
    }

    private GT3Listener listener() {
        return config == null ? null : config.getListener();
    }
}
