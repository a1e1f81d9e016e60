// Stand-in for the QQ connect SDK result listener.
package com.tencent.tauth;

public interface IUiListener {
    /** The response, a JSONObject. */
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
