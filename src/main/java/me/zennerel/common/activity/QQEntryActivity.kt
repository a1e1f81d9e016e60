/*
 * Runs one QQ or Qzone share per launch: onCreate reads the integer "action" extra and the
 * "share_params" bundle, sets shareType, then passes the bundle to the matching Tencent call along
 * with the shared listener. Results come back through onActivityResult, which hands them to
 * Tencent.onActivityResultData so that same listener fires. Each callback posts a ShareEvent,
 * shows a toast and finishes the activity.
 */
package me.zennerel.common.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import app.ui.CustomToast
import app.core.AppConfig
import me.zennerel.core.R
import app.event.EventBus
import me.zennerel.core.event.live.ShareEvent

class QQEntryActivity : Activity() {
    companion object {
        private const val QZONE_TYPE = 0
        private const val QQ_TYPE = 1
    }

    /**
     * Creates the Tencent client the first time tencent is read, without locking, and binds it to
     * this activity.
     */
    private val tencentDelegate = lazy(LazyThreadSafetyMode.NONE) { Tencent.createInstance(AppConfig.QQ_APP_ID, this@QQEntryActivity) }
    var shareType: Int = -1
        private set

    private val listener = object : IUiListener {
        override fun onCancel() {
            EventBus.getDefault().post(ShareEvent(-1))
            CustomToast.showResource(this@QQEntryActivity, R.string.toast_social_share_cancel, 0)
            finish()
        }

        override fun onComplete(response: Any) {
            val shareEvent = ShareEvent(0)
            // Action 18 leaves shareType at -1, so a completed publishToQzone reports category 3,
            // as a Qzone share does. Only a QQ share (action 20) gives 4.
            shareEvent.category = if (shareType == QQ_TYPE) 4 else 3
            EventBus.getDefault().post(shareEvent)
            CustomToast.showResource(this@QQEntryActivity, R.string.toast_social_share_success, 0)
            finish()
        }

        override fun onError(e: UiError) {
            EventBus.getDefault().post(ShareEvent(1))
            CustomToast.showResource(this@QQEntryActivity, R.string.toast_social_share_failed, 0)
            finish()
        }
    }


    val tencent: Tencent
        get() = tencentDelegate.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null intent gives null and an absent extra gives 0. Neither matches a branch, so no
        // share starts and the activity stays open.
        val mod = intent?.getIntExtra("action", 0)
        if (mod == 17) {
            shareType = QZONE_TYPE
            shareToQzone(intent?.getBundleExtra("share_params"))
        } else if (mod == 20) {
            shareType = QQ_TYPE
            shareToQQ(intent?.getBundleExtra("share_params"))
        } else if (mod == 18) {
            publishToQzone(intent?.getBundleExtra("share_params"))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Tencent.onActivityResultData(requestCode, resultCode, data, listener)
    }

    fun shareToQzone(bundle: Bundle?) {
        tencent.shareToQzone(this@QQEntryActivity, bundle, listener)
    }

    fun shareToQQ(bundle: Bundle?) {
        tencent.shareToQQ(this@QQEntryActivity, bundle, listener)
    }

    fun publishToQzone(bundle: Bundle?) {
        tencent.publishToQzone(this@QQEntryActivity, bundle, listener)
    }
}
