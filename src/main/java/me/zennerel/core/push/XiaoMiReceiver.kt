/*
 * Handles Xiaomi push callbacks. A notification tap starts the launch action, a pass-through
 * message that arrives while the app is in the background is shown as a local notification, and a
 * successful register result saves the registration id as the push token with vendor code 1. The
 * tap and pass-through paths build the same intent and pack the message extras into a MainBundle
 * under "mb". The pass-through notification uses the message's notifyId as its id.
 */
package me.zennerel.core.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import app.core.AppState
import keep.peiwo.peiwo.R
import app.core.DrawableIds
import app.core.StringIds
import app.push.PushTokenManager
import app.util.NotificationUtils
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import app.log.Logger
import me.zennerel.core.model.main.MainBundle

/**
 * description：小米消息接收
 */
class XiaoMiReceiver: PushMessageReceiver() {

    override fun onNotificationMessageClicked(context: Context?, miPushMessage: MiPushMessage) {
        if (context == null) return
        Logger.info("on mipush notification clicked, message = $miPushMessage")

        val intent = Intent()
        intent.action = context.packageName + ".LaunchActivity.action"
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Only a non-empty extras map adds "mb"; the "ext" value is preferred, and otherwise the
        // whole map's toString is passed, for example {a=1, b=2}.
        if (!miPushMessage.extra.isEmpty()) {
            val mb = MainBundle()
            val extra = miPushMessage.extra["ext"]
            if (!TextUtils.isEmpty(extra)) {
                mb.extra = extra
            } else {
                mb.extra = miPushMessage.extra.toString()
            }
            intent.putExtra("mb", mb)
        }
        context.startActivity(intent)
    }

    override fun onReceivePassThroughMessage(context: Context, miPushMessage: MiPushMessage) {
        Logger.warn("push onReceivePassThroughMessage ")
        // In the foreground nothing is shown and the message is only logged.
        if (AppState.isForeground) return
        // 本地推送
        var title = miPushMessage.title
        if (TextUtils.isEmpty(title)) {
            title = context.getString(StringIds.app_name)
        }
        val contentText = miPushMessage.description
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils.createNotificationChannel(context, "lark_channel")
        }
        val builder = NotificationCompat.Builder(context, "lark_channel")
                .setSmallIcon(DrawableIds.notification_logo)
                .setColor(ContextCompat.getColor(context, R.color.notification_icon))
                .setContentTitle(title)
                .setContentText(contentText)
                .setTicker(contentText)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)

        val intent = Intent()
        intent.action = context.packageName + ".LaunchActivity.action"
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Extras are packed the same way as in onNotificationMessageClicked, so the launched
        // activity sees the same "mb" on either path.
        if (!miPushMessage.extra.isEmpty()) {
            val mb = MainBundle()
            val extra = miPushMessage.extra["ext"]
            if (!TextUtils.isEmpty(extra)) {
                mb.extra = extra
            } else {
                mb.extra = miPushMessage.extra.toString()
            }
            intent.putExtra("mb", mb)
        }
        // Using notifyId as the request code keeps the PendingIntents of different messages apart;
        // a repeated notifyId cancels and replaces the earlier one.
        val pi = PendingIntent.getActivity(context, miPushMessage.notifyId, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        builder.setContentIntent(pi)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
        (nm as? NotificationManager)?.notify(miPushMessage.notifyId, builder.build())
    }

    override fun onReceiveRegisterResult(context: Context?, message: MiPushCommandMessage) {
        val command = message.command
        val args = message.commandArguments
        // key is the first command argument, or null when there are none.
        val key = if (args != null && args.size > 0) args[0] else null
        // Only the register command is handled; results for any other command are ignored.
        if ("register" == command) {
            // Result code 0 means success; any other code is only logged as a warning.
            if (message.resultCode == 0L) {
                Logger.info("register mipush success, regid = " + key!!)
                val pm = PushTokenManager.instance
                pm.pushToken = key
                pm.setVendor(1)
                pm.registerPushToken()
                pm.reportPushToken()
            } else {
                Logger.warn("register mipush error : " + message.resultCode)
            }
        }
    }
}
