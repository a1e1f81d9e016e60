/*
 * Shows the kick notice from the kickMsg extra, keeping the layout's default text when the extra
 * is null or empty. The certification_negative button closes the screen, and any other click does
 * nothing.
 */
package me.zennerel.live.activity

import android.os.Bundle
import android.view.View
import app.base.BaseWebActivity
import me.obvenia.peiwo.R.layout as LayoutIds
import app.drawable.ViewIds
import kotlinx.android.synthetic.main.live_activity_kick.*

class LiveKickDialogActivity : BaseWebActivity() {

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.live_activity_kick)
        val message = intent.getStringExtra("kickMsg")
        if (!message.isNullOrEmpty()) {
            tv_content.text = message
        }
    }

    override fun click(v: View?) {
        when (v?.id) {
            ViewIds.certification_negative -> {
                finish()
            }
        }
    }
}
