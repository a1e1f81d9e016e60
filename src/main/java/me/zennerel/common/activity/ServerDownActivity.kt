/*
 * Shows a server-down notice, taken from the "message" intent extra or from a stock string.
 * Pressing OK stops CoreService and closes the screen.
 */
package me.zennerel.common.activity

import android.content.Intent
import android.os.Bundle
import kotlinx.android.synthetic.main.common_activity_server_down.*
import app.base.BaseWebActivity
import me.zennerel.core.R
import me.zennerel.core.service.CoreService

class ServerDownActivity : BaseWebActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_activity_server_down)
        showMessage()
    }

    fun showMessage() {
        val message = intent.getStringExtra("message")
        // A null extra and an empty extra both fall back to the common_server_down string.
        if (message == null || message.length == 0) {
            tv_info.setText(R.string.common_server_down)
        } else {
            tv_info.text = message
        }
        btn_ok.setOnClickListener {
            val intent = Intent(this@ServerDownActivity, CoreService::class.java)
            stopService(intent)
            finish()
        }
    }
}
