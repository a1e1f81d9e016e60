/*
 * Web-based call settings screen that hands its state and results to CallSettingPresenter. The
 * presenter is created and set up with the saved bundle in onCreate, then receives state save and
 * restore and activity results, and is detached in onDestroy.
 */
package me.zennerel.call.activity

import android.content.Intent
import android.os.Bundle
import app.base.BaseWebActivity
import app.garrotor.presenter.CallSettingPresenter

class CallSettingActivity : BaseWebActivity() {

    companion object

    /**
     * Null until onCreate assigns it, so every call below uses a safe call.
     */
    var presenter: CallSettingPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = CallSettingPresenter(this)
        presenter?.setup(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.detach()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        presenter?.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter?.saveState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.handleActivityResult(requestCode, resultCode, data)
    }
}
