// Stand-in for the Tencent IM SDK (old TIM API) message element type.
package com.tencent.imsdk;

public enum TIMElemType {
    Text, Image, Sound, Custom, Face
}
