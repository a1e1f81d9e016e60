// Stand-in for the Tencent IM SDK (old TIM API) message status.
package com.tencent.imsdk;

public enum TIMMessageStatus {
    Invalid, Sending, SendSucc, SendFail, HasDeleted
}
