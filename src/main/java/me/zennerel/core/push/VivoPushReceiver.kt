/*
 * Handles vivo push callbacks. A notification tap starts the launch action and forwards the
 * message params as JSON inside a MainBundle under the "mb" extra. A new registration id is stored
 * as the push token with vendor code 4, then registered and reported.
 */
package me.zennerel.core.push

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import app.push.PushTokenManager
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver
import app.log.Logger
import me.zennerel.core.model.main.MainBundle
import org.json.JSONObject

/**
 * description：vivo 消息接收
 */
class VivoPushReceiver: OpenClientPushMessageReceiver() {

    override fun onNotificationMessageClicked(context: Context?, msg: UPSNotificationMessage) {
        if (context == null) return
        val customContent = msg.skipContent
        val detail = ("通知点击 msgId "
                + msg.msgId
                + " ;customContent=" + customContent)
        Logger.info("vivo push onNotificationMessageClicked$detail")

        val intent = Intent()
        intent.action = context.packageName + ".LaunchActivity.action"
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Without params the activity starts with no "mb" extra at all.
        if (msg.params != null) {
            val mb = MainBundle()
            mb.extra = JSONObject(msg.params).toString()
            intent.putExtra("mb", mb)
        }
        // NEW_TASK is set on the intent because startActivity is called from a receiver context,
        // not from an activity.
        context.startActivity(intent)
    }

    override fun onReceiveRegId(context: Context, regId: String) {
        Logger.info("vivo push onReceiveRegId regId$regId")
        // Empty ids are ignored once they have been logged.
        if (TextUtils.isEmpty(regId)) return
        PushTokenManager.instance.run {
            pushToken = regId
            setVendor(4)
            registerPushToken()
            reportPushToken()
        }
    }
}
