package me.zennerel.core.event.im

import android.app.Activity

/**
 * Im招呼语弹窗事件
 * @param activity im所在的Activity
 * @param avatar 语音聊天对方头像
 * @param greetingSource 招呼语来源
 * @param sendCallGreetingListener 语音聊天发送招呼语回调
 */
class ImGreetCallLikeDialogEvent(val activity: Activity, val avatar: String?,
                                 val greetingSource: String?,
                                 var sendCallGreetingListener:
                                 ((targetUserId: String, toUserLabel: String, sceneId: Int,
                                 voiceGreetingId: String) -> Unit)? = null) : IImEvent
