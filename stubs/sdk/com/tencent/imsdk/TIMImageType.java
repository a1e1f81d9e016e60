// Stand-in for the Tencent IM SDK (old TIM API) image variant type.
package com.tencent.imsdk;

public enum TIMImageType {
    Original, Thumb
}
