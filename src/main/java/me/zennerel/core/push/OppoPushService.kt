/*
 * Turns OPPO pass-through data messages into local notifications while the app is in the
 * background; the command and app-message callbacks only delegate to the superclass. The payload
 * is parsed as JSON for its title and content, and the title falls back to the app name. The
 * notification opens the launch action under the fixed id 1, so a new message replaces the last
 * one.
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
import app.util.NotificationUtils
import com.coloros.mcssdk.PushService
import com.coloros.mcssdk.mode.AppMessage
import com.coloros.mcssdk.mode.CommandMessage
import com.coloros.mcssdk.mode.SptDataMessage
import org.json.JSONException
import org.json.JSONObject

class OppoPushService: PushService() {

    override fun processMessage(context: Context?, commandMessage: CommandMessage) {
        super.processMessage(context, commandMessage)
    }

    override fun processMessage(context: Context?, message: AppMessage?) {
        super.processMessage(context, message)
    }

    override fun processMessage(context: Context, message: SptDataMessage?) {
        // The superclass gets the application context, while the notification below is built with
        // the context passed in.
        super.processMessage(context.applicationContext, message)
        if (AppState.isForeground) return
        try {
            val obj = JSONObject(message!!.content)
            // optString returns an empty string for a missing key, so {"content":"hi"} gives the
            // title "" and then the app name.
            var title = obj.optString("title")
            val content = obj.optString("content")
            if (TextUtils.isEmpty(title)) title = context.getString(StringIds.app_name)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationUtils.createNotificationChannel(context, "lark_channel")
            }
            val builder = NotificationCompat.Builder(context, "lark_channel")
                    .setSmallIcon(DrawableIds.notification_logo)
                    .setColor(ContextCompat.getColor(context, R.color.notification_icon))
                    .setContentTitle(title)
                    .setContentText(content)
                    .setTicker(content)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)

            val intent = Intent()
            // This implicit action resolves to whichever activity declares the package name
            // followed by .LaunchActivity.action.
            intent.action = context.packageName + ".LaunchActivity.action"
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            val pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
            builder.setContentIntent(pi)
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
            (nm as? NotificationManager)?.notify(1, builder.build())
        } catch (e: JSONException) {
        }
    }
}
