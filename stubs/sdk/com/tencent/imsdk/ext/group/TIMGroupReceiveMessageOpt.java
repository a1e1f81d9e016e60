// Stand-in for the Tencent IM SDK (old TIM API) group receive option (ext.group flavour, as read from TIMGroupSelfInfo).
package com.tencent.imsdk.ext.group;

public enum TIMGroupReceiveMessageOpt {
    ReceiveAndNotify, ReceiveNotNotify
}
