// Stand-in for the Tencent IM SDK (old TIM API) conversation type.
package com.tencent.imsdk;

public enum TIMConversationType {
    Invalid, C2C, Group, System
}
