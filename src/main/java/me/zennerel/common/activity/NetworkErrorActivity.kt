/*
 * Shows the offline help screen with a bold heading and a link that opens the feedback flow
 * through a FeedbackPresenter created in onCreate. Permission results are passed back to that
 * presenter under the "contact_us" key, so any permission it requests while opening feedback is
 * resolved there.
 */
package me.zennerel.common.activity

import android.os.Bundle
import android.widget.TextView
import me.obvenia.peiwo.R.id as IdRes
import me.obvenia.peiwo.R.layout as LayoutRes
import app.core.StringIds
import app.base.BaseWebActivity
import app.presenter.FeedbackPresenter

class NetworkErrorActivity : BaseWebActivity() {

    var contactService: FeedbackPresenter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.common_activity_network_error)
        setTitle(StringIds.title_network_help)
        contactService = FeedbackPresenter(this)
        val titlePaint = findViewById<TextView>(IdRes.tv_offline_title).paint
        titlePaint.isFakeBoldText = true
        findViewById<TextView>(IdRes.tv_contact_service).setOnClickListener { contactService?.openFeedback() }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        contactService?.handlePermissionResult(this, "contact_us", requestCode, permissions, grantResults)
    }
}
