// Stand-in for the Tencent IM SDK (old TIM API) callback carrying a result value.
package com.tencent.imsdk;

public interface TIMValueCallBack<T> {
    void onError(int code, String desc);

    void onSuccess(T value);
}
