// Stand-in for the Tencent IM SDK (old TIM API) message element base class.
package com.tencent.imsdk;

public abstract class TIMElem {
    public abstract TIMElemType getType();

    /** The element as the receiving side sees it after delivery. */
    abstract TIMElem copyForReceiver();

    /** Called when the owning message is sent, before it is stored and delivered. */
    void onSend() {
    }
}
