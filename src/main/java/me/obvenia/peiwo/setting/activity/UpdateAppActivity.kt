/*
 * Shows an update prompt built from the UpdateInfo passed in the intent, and on download starts
 * SynchronizeService with the APK url. onCreate fills downloadUrl and forced. click, onBackPressed
 * and the layout all branch on forced: a forced update hides the wait button, ignores back presses
 * and outside touches, and keeps the screen open in a downloading state.
 */
package me.obvenia.peiwo.setting.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import keep.peiwo.peiwo.R

import kotlinx.android.synthetic.main.activity_update_app.*

import app.base.BaseWebActivity
import me.zennerel.core.model.setting.UpdateInfo
import me.zennerel.core.service.SynchronizeService

class UpdateAppActivity : BaseWebActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_app)
        val updateInfo = intent.getParcelableExtra<UpdateInfo>(KEY_UPDATE_INFO)
        // Without an UpdateInfo and a non-empty url there is nothing to download, so the screen
        // closes at once.
        if (updateInfo == null || updateInfo.url.isNullOrEmpty()) {
            finish()
        } else {
            downloadUrl = updateInfo.url
            forced = updateInfo.isForced
            if (forced) {
                tv_wait.visibility = View.GONE
                setFinishOnTouchOutside(false)
            }
            tv_title.text = updateInfo.title
            tv_content.text = updateInfo.content
        }
    }

    override fun onBackPressed() {
        if (!forced) {
            finish()
        }
    }

    private var downloadUrl: String = ""
    private var forced = false

    override fun click(target: View?) {
        when (target?.id) {
            R.id.tv_wait -> finish()
            // A forced update swaps the action buttons for the downloading panel and stays open.
            // An optional update closes as soon as the service is started.
            R.id.tv_download -> {
                startDownloadService()
                if (forced) {
                    showDownloadingState()
                } else {
                    finish()
                }
            }
        }
    }

    fun showDownloadingState() {
        ll_downloading.visibility = View.VISIBLE
        ll_action.visibility = View.GONE
    }

    fun startDownloadService() {
        startService(Intent(this, SynchronizeService::class.java)
                        .apply {
                            action = "action_download_apk"
                            putExtra("apk_url", downloadUrl)
                        })
    }

    companion object {
        private const val KEY_UPDATE_INFO = "updateInfo"
    }
}
