package me.zennerel.core.event.lark

import android.app.Activity

/**
 * 口令弹窗展示事件
 */
class LarkTokenInviteEvevt(val activity: Activity) : ILarkEvent
