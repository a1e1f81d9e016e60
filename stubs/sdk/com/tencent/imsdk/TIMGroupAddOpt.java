// Stand-in for the Tencent IM SDK (old TIM API) group join option.
package com.tencent.imsdk;

public enum TIMGroupAddOpt {
    TIM_GROUP_ADD_ANY
}
