// Stand-in for the Geetest GT3 SDK's flow callbacks (com.geetest.sdk.GT3Listener).
package com.geetest.sdk;

public abstract class GT3Listener {
    /** The user tapped the captcha button: the app fetches the API1 parameters. */
    public abstract void onButtonClick();

    /** The app reported the second verification done; the check is over. */
    public abstract void onSuccess(String result);

    public abstract void onApi1Result(String result);

    public abstract void onDialogReady(String result);

    /** The user passed the slider: geetest_challenge, geetest_validate and geetest_seccode. */
    public abstract void onDialogResult(String result);

    public abstract void onStatistics(String result);

    public abstract void onClosed(int num);

    public abstract void onFailed(GT3ErrorBean errorBean);
}
