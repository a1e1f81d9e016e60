// Stand-in for the Tencent IM SDK (old TIM API) group receive option (com.tencent.imsdk flavour).
package com.tencent.imsdk;

public enum TIMGroupReceiveMessageOpt {
    ReceiveAndNotify, ReceiveNotNotify
}
