/*
 * Handles calls from the billboard web page: opening a user profile, opening a URL in
 * WebViewActivity, and loading another live room through the screen's presenter. Each action runs
 * through runOnActivity with the activity it receives.
 */
package live.bridge

import android.content.Intent
import app.base.WebJsBridge
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.live.activity.LiveBillboardActivity
import user.profile.UserProfileLauncher

class LiveBillboardBridge(act: LiveBillboardActivity) : WebJsBridge<LiveBillboardActivity>(act) {

    override fun openUserPage(userId: Int, from: String?, position: Int) {
        runOnActivity {
            val launcher = UserProfileLauncher.fromActivity(it)
            launcher.withTuid(userId)
            // Fixed greeting-source label passed on to the profile screen.
            launcher.withGreetingSource("榜单")
            launcher.withFrom(from)
            launcher.withPosition(position)
            launcher.navigateFromActivity()
        }
    }

    override fun goLive2(liveId: String, name: String?, rank: Int) {
        runOnActivity {
            // The ?. chain skips the load when the activity or its presenter is null.
            activity?.presenter?.loadLiveInfo(liveId, name, rank)
        }
    }

    override fun openUrl(url: String) {
        runOnActivity {
            val intent = Intent(it, WebViewActivity::class.java)
            intent.putExtra("url", url)
            it.startActivity(intent)
        }
    }
}
