/*
 * Registers the app's notification channel group and one channel inside it on the system
 * NotificationManager.
 */
package app.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import app.core.StringIds

class NotificationUtils {
    companion object {
        /**
         * The group and the channel both take the app name as their user-visible name; the channel
         * id keeps its default unless a caller passes another.
         */
        fun createNotificationChannel(context:Context,channelId: String = "lark_channel") {
            val groupId = context.getString(StringIds.app_notification_groupId)?:""
            val name = context.getString(StringIds.app_name)?:""
            val group= NotificationChannelGroup(groupId,name)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The group is registered before the channel so that the channel's group id names an
            // existing group.
            notificationManager.createNotificationChannelGroup(group)
            val channel= NotificationChannel(channelId,name, NotificationManager.IMPORTANCE_DEFAULT)
            channel.lightColor= Color.RED
            channel.group = groupId
            channel.lockscreenVisibility= Notification.VISIBILITY_PRIVATE
            notificationManager.createNotificationChannel(channel)

        }
    }

}
