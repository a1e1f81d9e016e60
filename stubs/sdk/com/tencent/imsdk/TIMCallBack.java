// Stand-in for the Tencent IM SDK (old TIM API) callback without a result value.
package com.tencent.imsdk;

public interface TIMCallBack {
    void onError(int code, String desc);

    void onSuccess();
}
