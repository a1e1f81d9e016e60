/*
 * Handles calls from the guest billboard dialog shown over LiveActivity. It reports the room id,
 * opens user profiles, closes the dialog and refreshes through showGiftList, and switches rooms
 * through the presenter. Actions run via runOnActivity and cast the activity back to LiveActivity.
 */
package live.bridge

import android.webkit.JavascriptInterface
import app.base.WebJsBridge
import me.zennerel.live.activity.LiveActivity
import me.zennerel.live.fragment.LiveGuestBillBoardDialogFragment
import user.profile.UserProfileLauncher

class LiveGuestBillboardBridge(private val fragment: LiveGuestBillBoardDialogFragment) : WebJsBridge<LiveActivity>(fragment.activity as LiveActivity) {

    @JavascriptInterface
    override fun getRoomId(): String {
        // A missing live id is returned as an empty string.
        return fragment.liveId ?: ""
    }

    /**
     * Declared here rather than inherited, so its annotation is what lets page scripts reach it.
     */
    @JavascriptInterface
    fun showGiftList() {
        runOnActivity {
            (it as LiveActivity).dismissDialogAndRefresh()
        }
    }

    override fun openUserPage(userId: Int, from: String?, position: Int) {
        runOnActivity {
            val launcher = UserProfileLauncher.fromActivity(it)
            launcher.withTuid(userId)
            launcher.withGreetingSource("榜单")
            launcher.withFrom(from)
            launcher.withPosition(position)
            launcher.navigateFromActivity()
        }
    }

    override fun goLive2(liveId: String, name: String?, rank: Int) {
        runOnActivity {
            (it as LiveActivity).presenter.switchLive(liveId, name, rank)
        }
    }
}
