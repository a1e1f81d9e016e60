// Stand-in for the Geetest GT3 captcha SDK: the callbacks of one verification.
package com.geetest.sdk;

public abstract class GT3Listener {
    public void onButtonClick() {
    }

    public void onSuccess(String result) {
    }

    public void onApi1Result(String result) {
    }

    public void onDialogReady(String duration) {
    }

    public void onDialogResult(String result) {
    }

    public void onStatistics(String result) {
    }

    public void onClosed(int num) {
    }

    public void onFailed(GT3ErrorBean errorBean) {
    }
}
