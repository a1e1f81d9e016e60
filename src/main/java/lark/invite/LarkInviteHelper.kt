/*
 * Shows invite prompts from two event streams. registerEvents subscribes to invite-notify and
 * clipboard-token events on the main thread and adds both subscriptions to the caller's
 * CompositeDisposable. While the app is in the foreground, an invite becomes a match-invite
 * dialog; otherwise it becomes a system notification. A token event parses the clipboard and may
 * open a token-invite dialog. The singleton keeps references to the dialogs it creates, so
 * dismissTokenInvite and dismissMatchInvites can close them later; these fields are shared by
 * every caller.
 */
package lark.invite

import android.support.v4.app.NotificationCompat
import android.annotation.TargetApi
import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.util.Base64
import app.base.BaseWebActivity
import app.core.AppState
import app.core.SettingsStore
import app.event.EventBus
import app.util.NotificationUtils
import com.alibaba.fastjson.JSON
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import app.call.R
import app.prefs.DrawableIds
import me.zennerel.core.event.lark.LarkInviteNotify
import me.zennerel.core.event.lark.LarkInviteNotifyHolder
import me.zennerel.core.event.lark.LarkTokenInviteEvevt
import me.zennerel.core.model.lark.PlayerModel
import me.zennerel.core.model.main.MainBundle
import me.zennerel.larkmodule.fragment.LarkMatchInviteDialogFragment
import me.zennerel.larkmodule.fragment.LarkTokenInviteDialogFragment
import org.json.JSONObject

object LarkInviteHelper {

    /**
     * Replaced on each accepted clipboard token, so dismissTokenInvite reaches only the latest
     * token dialog.
     */
    var tokenInviteFragment: LarkTokenInviteDialogFragment? = null
    /**
     * Every dialog returned by invokeDialog is appended here, and dismissMatchInvites closes each
     * entry.
     */
    var matchInviteFragments = ArrayList<LarkMatchInviteDialogFragment>()


    var larkHint: String? = null

    /**
     * Each holder pairs the invite with the activity that shows it, so the handler needs no stored
     * activity.
     */
    private object InviteHolderSubscriber : Consumer<LarkInviteNotifyHolder> {
        override fun accept(t: LarkInviteNotifyHolder) {
            showInviteNotification(t.activity, t.larkInviteNotify)
        }
    }

    private object TokenInviteSubscriber : Consumer<LarkTokenInviteEvevt> {
        override fun accept(event: LarkTokenInviteEvevt) {
            checkClipboardToken(event.activity)
        }
    }


    /**
     * The caller owns cd, so disposing or clearing it ends both subscriptions.
     */
    fun registerEvents(cd: CompositeDisposable) {
        cd.add(EventBus.getDefault().observe(LarkInviteNotifyHolder::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(InviteHolderSubscriber)
        )
        cd.add(EventBus.getDefault().observe(LarkTokenInviteEvevt::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(TokenInviteSubscriber)
        )
    }

    fun dismissTokenInvite() {
        // Only a currently visible dialog is dismissed; a null or hidden fragment is left alone.
        if (tokenInviteFragment?.isVisible == true) {
            tokenInviteFragment?.dismissDialog()
        }
    }

    private fun showInviteNotification(activity: Activity, inviteNotify: LarkInviteNotify) {
        // An invite without an inviter is dropped in both the foreground and the background case.
        if (inviteNotify.inviter == null) return
        if (AppState.isForeground) {
            // Copies the inviter's profile into a PlayerModel that the match-invite dialog
            // receives.
            val received = PlayerModel()
            with(received) {
                val inviter = inviteNotify.inviter
                avatar = inviter.avatar
                userId = inviter.userId
                name = inviter.name
                gender = inviter.gender
                motto = inviter.motto

            }

            // The dialog is built, and recorded in matchInviteFragments, only when the activity
            // can show it.
            if (activity is BaseWebActivity) {
                activity.showDialog(invokeDialog(inviteNotify.teamId, inviteNotify.content, received))
            }
        }else {
            val hint = inviteNotify.inviter?.name + "邀请你一起玩热歌抢唱，甭管什么歌，都能盘！"

            // Notification channels exist only from Android O, so the channel helper runs there
            // before the builder uses the lark_channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationUtils.createNotificationChannel(activity)
            }

            val builder = NotificationCompat.Builder(activity, "lark_channel")
                .setSmallIcon(DrawableIds.notification_logo)
                .setColor(ContextCompat.getColor(activity, R.color.notification_icon))
                .setContentTitle("唱否唱否？热歌抢唱等你来安排")
                .setTicker(hint)
                .setContentText(hint)
                .setAutoCancel(true)

                .setDefaults(6)

            // The full invite is serialized into pushMsg next to the push type, and both travel in
            // the MainBundle extra mb together with the inviter id.
            val json = JSONObject()
            json.put("pushType", MainBundle.PUSH_TYPE_LARK_INVITE)
            json.put("pushMsg", JSON.toJSONString(inviteNotify))

            val mbBundler = MainBundle(MainBundle.PUSH_TYPE_LARK_INVITE, inviteNotify.inviter?.userId.toString(), json.toString())
            val intent = Intent()
            // The implicit action string is built from the package name.
            intent.action = activity.packageName + ".MainDispatchActivity.action"
            intent.putExtra("mb", mbBundler)
            // Each invite notification uses its own id as request code, so every PendingIntent
            // keeps its own extras.
            val notifyId = System.currentTimeMillis().toString().hashCode()
            builder.setContentIntent(PendingIntent.getActivity(activity, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT))

            val manager = activity.getSystemService("notification") as NotificationManager
            // Posting under the same per-invite id normally keeps separate invites as separate
            // notifications.
            manager.notify(notifyId, builder.build())
        }
    }

    /**
     * Reads a token from the clipboard and opens a token-invite dialog when the token names
     * another user. Any failure along the way ends the method silently.
     */
    @TargetApi(Build.VERSION_CODES.O)
    fun checkClipboardToken(activity: Activity) {

        var token = ""
        var uIndex = 0
        var userId: String? = null
        var gameName: String? = null
        try {
            val clipboard = activity.getSystemService("clipboard") as ClipboardManager

            if (!clipboard.hasPrimaryClip()) {
                return
            }

            val description = clipboard.primaryClipDescription
            if (description == null || !description.hasMimeType("text/plain")) {
                return
            }

            val primaryClip = clipboard.primaryClip ?: return
            val item = primaryClip.getItemAt(0)

            val text = item.text ?: return
            val clipboardText = text.toString()
            val length = clipboardText.length
            // Only plain text of 9 to 999 characters that contains the marker is parsed.
            if (!(9 <= length && 999 >= length && clipboardText.contains("♪♪"))) {
                return
            }

            // The token sits between the first and the last "♪♪" marker
            var start = clipboardText.indexOf("♪♪")
            var end = clipboardText.lastIndexOf("♪♪")

            // A single marker gives the same first and last index and is rejected.
            if (start < 0 || end < 0 || start == end) {
                return
            }
            // Skips the two marker characters. In "ab♪♪XYZ♪♪cd", start moves from 2 to 4, end is
            // 7, and the token is "XYZ".
            start += 2
            token = clipboardText.substring(start, end)

            val bytes = token.toByteArray()
            // The decoded token is split on commas: the first field must parse as an int and the
            // second is kept as the user id. Bad Base64, a non-numeric field or fewer than two
            // fields throws, and the catch below handles it.
            val decodeByte = Base64.decode(bytes, Base64.DEFAULT)
            val args = String(decodeByte).split(",")

            uIndex = args[0].toInt()
            userId = args[1]

            // A token whose first field is the own user id is ignored.
            if (uIndex == SettingsStore.userId) {
                return
            }

            // The game name sits between "ㄴ" and "ㄱ"
            start = clipboardText.indexOf("ㄴ")
            end = clipboardText.indexOf("ㄱ")
            if (start < 0 || end < 0 || start == end) {
                return
            }
            start += 1
            // If "ㄱ" comes before "ㄴ", substring throws and the catch returns, so no dialog opens.
            gameName = clipboardText.substring(start, end)
        } catch (e : Exception) {
            // Every parse failure ends here without touching tokenInviteFragment.
            return
        }

        // Repeats the own-id check and also requires a non-zero first field and a non-empty user
        // id.
        if (uIndex != SettingsStore.userId && uIndex != 0 && (userId?.length ?: 0 > 0)) {
            // The field is replaced even when the activity cannot show the dialog.
            tokenInviteFragment = LarkTokenInviteDialogFragment.newInstance(token, uIndex, userId, gameName ?: "")
            if (activity is BaseWebActivity) {
                activity.showDialog(tokenInviteFragment!!)
            }
        }

    }

    /**
     * Builds a match-invite dialog with 0 as its third argument and remembers it so
     * dismissMatchInvites can close it.
     */
    fun invokeDialog(teamId: String, content: String, receiver: PlayerModel): DialogFragment {

        val newFragment = LarkMatchInviteDialogFragment.newInstance(teamId, content, 0, receiver)
        matchInviteFragments.add(newFragment)


        return newFragment
    }

    fun dismissMatchInvites() {
        for (i in 0 until matchInviteFragments.size) {
            matchInviteFragments[i].dismissDialog()
        }
    }


}
