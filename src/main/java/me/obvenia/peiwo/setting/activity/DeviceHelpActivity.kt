/*
 * Shows a static device help page: it only inflates its layout and sets the title.
 */
package me.obvenia.peiwo.setting.activity

import android.os.Bundle
import app.base.BaseWebActivity
import keep.peiwo.peiwo.R

class DeviceHelpActivity : BaseWebActivity() {
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_device_help)
        setTitle(R.string.title_device_help)
    }
}
