/*
 * Gives a page in the ad-gift detail fragment the room id and a wallet action that dismisses the
 * fragment before starting WalletActivity.
 */
package live.bridge

import android.content.Intent
import android.webkit.JavascriptInterface
import app.base.WebJsBridge
import me.zennerel.common.activity.WalletActivity
import me.zennerel.live.activity.LiveActivity
import me.zennerel.live.fragment.LiveAdGiftDetailFragment

class LiveAdGiftBridge(val fragment: LiveAdGiftDetailFragment) : WebJsBridge<LiveActivity>(fragment.activity as LiveActivity) {

    @JavascriptInterface
    override fun getRoomId(): String {
        // A missing live id is returned as an empty string.
        return fragment.liveId ?: ""
    }


    override fun openWallet() {
        runOnActivity {
            fragment.dismiss()
            it.startActivity(Intent(it, WalletActivity::class.java))
        }
    }
}
