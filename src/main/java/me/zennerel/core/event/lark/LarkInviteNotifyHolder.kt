package me.zennerel.core.event.lark

import android.app.Activity

/**
 * 透传用户本地方法的上下文的Activity
 */
class LarkInviteNotifyHolder(val activity: Activity,
                             val larkInviteNotify: LarkInviteNotify) : ILarkEvent
