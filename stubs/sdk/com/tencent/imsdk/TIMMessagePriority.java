// Stand-in for the Tencent IM SDK (old TIM API) message priority.
package com.tencent.imsdk;

public enum TIMMessagePriority {
    High, Normal, Low
}
