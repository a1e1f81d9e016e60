/*
 * Handles Huawei push callbacks: it clears a tapped notification, turns pass-through messages into
 * local notifications while the app is in the background, and hands new tokens to
 * PushTokenManager. onPushMsg decodes the payload bytes as UTF-8 and shows them on the
 * "lark_channel" channel, and tapping the notification opens the launch action. onToken stores the
 * token, tags it with vendor code 2, then registers and reports it.
 */
package me.zennerel.core.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import app.core.AppState
import keep.peiwo.peiwo.R
import app.core.DrawableIds
import app.core.StringIds
import app.push.PushTokenManager
import app.util.NotificationUtils
import com.huawei.hms.support.api.push.PushReceiver
import app.log.Logger
import java.nio.charset.Charset

/**
 * description：华为消息接收
 */
class HuaWeiReceiver: PushReceiver() {

    override fun onEvent(context: Context?, event: PushReceiver.Event?, extras: Bundle) {
        Logger.info("huawei push on notification click : $extras")
        if (context == null) return
        // Only opening the notification or tapping one of its buttons removes it; every event
        // still reaches the superclass afterwards.
        if (PushReceiver.Event.NOTIFICATION_OPENED == event || PushReceiver.Event.NOTIFICATION_CLICK_BTN == event) {
            val notifyId = extras.getInt("pushNotifyId", 0)
            // getInt returns 0 when pushNotifyId is absent, so 0 means there is no notification to
            // cancel.
            if (0 != notifyId) {
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
                (nm as? NotificationManager)?.cancel(notifyId)
            }
        }
        super.onEvent(context, event, extras)
    }

    override fun onPushMsg(context: Context, message: ByteArray, bundle: Bundle): Boolean {
        Logger.info("receive huawei push message : $message extra : $bundle")
        if (AppState.isForeground) return true
        var title = ""
        // title starts empty, so this branch always runs and the title is always the app name.
        if (TextUtils.isEmpty(title)) title = context.getString(StringIds.app_name)
        val s = try {
            val charset = Charset.forName("UTF-8")
            String(message, charset)
        } catch (e: Exception) { return true }

        // Channels exist only from Android O on, and older versions ignore the builder's channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationUtils.createNotificationChannel(context, "lark_channel")
        val builder = NotificationCompat.Builder(context, "lark_channel")
                .setSmallIcon(DrawableIds.notification_logo)
                .setColor(ContextCompat.getColor(context, R.color.notification_icon))
                .setContentTitle(title)
                .setContentText(s)
                .setTicker(s)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)

        val intent = Intent()
        intent.action = context.packageName + ".LaunchActivity.action"
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // Request code 0 with FLAG_CANCEL_CURRENT cancels the earlier PendingIntent for this
        // intent before it creates a new one.
        val pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        builder.setContentIntent(pi)
        // Because the id is fixed at 1, each new message replaces the previous notification
        // instead of stacking.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
        (nm as? NotificationManager)?.notify(1, builder.build())
        return true
    }

    override fun onPushState(context: Context?, state: Boolean) {
        Logger.info("huawei push state is : $state")
    }

    override fun onToken(context: Context, token: String, extras: Bundle?) {
        Logger.info("register huawei push success, token = $token")
        // Empty tokens are logged but never stored or reported.
        if (TextUtils.isEmpty(token)) return
        PushTokenManager.instance.run {
            pushToken = token
            setVendor(2)
            registerPushToken()
            reportPushToken()
        }
    }
}
