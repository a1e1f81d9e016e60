/*
 * Holds per-user settings in memory, together with a cache of user remarks keyed by user id.
 */
package app.core

import android.util.SparseArray
import app.cache.user.ContactStore
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import me.zennerel.core.model.setting.NotificationSettings

object SettingsStore {
    /** The logged-in user, 0 when nobody is. */
    var userId: Int = 0
    var accessToken: String = ""
    var unreadCount: Int = 0
    var notificationSettings = NotificationSettings()

    val remarks = SparseArray<String>()

    /**
     * Empties the cache, then hands it to ContactStore.loadNotes. The result is observed on the
     * main thread, and both success and error are ignored, so lookups give empty strings until the
     * cache is filled again.
     */
    fun syncRemarks() {
        remarks.clear()
        ContactStore.loadNotes(remarks).observeOn(AndroidSchedulers.mainThread()).subscribe(
                Consumer<Boolean> { }, Consumer<Throwable> { })
    }

    fun getRemark(userId: Int): String {
        if (remarks.size() == 0) {
            return ""
        } else {
            return remarks.get(userId) ?: ""
        }
    }

    fun putRemark(userId: Int, remark: String) {
        remarks.put(userId, remark)
    }

    fun removeRemark(userId: Int) {
        remarks.remove(userId)
    }

    /**
     * An empty remark counts as missing; with no remark for the id and a null default, the result
     * is an empty string.
     */
    fun getRemarkOrDefault(userId: Int, default: String?): String {
        val remark = getRemark(userId)
        if (remark.isEmpty()) return default ?: ""
        return remark
    }
}
