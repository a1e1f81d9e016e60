// Stand-in for the Tencent IM SDK (old TIM API) new-message listener.
package com.tencent.imsdk;

import java.util.List;

public interface TIMMessageListener {
    /** Returning true stops the batch from reaching listeners added after this one. */
    boolean onNewMessages(List<TIMMessage> msgs);
}
