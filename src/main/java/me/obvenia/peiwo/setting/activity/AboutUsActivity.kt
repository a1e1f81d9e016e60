/*
 * Shows the about-us screen, where the privacy-clause row opens WebViewActivity with
 * UrlConstants.agreementUrl in the "url" extra. The presenter is created lazily on its first
 * access in initViews, holds the click subscription, and is torn down in onDestroy before
 * super.onDestroy.
 */
package me.obvenia.peiwo.setting.activity

import android.content.Intent
import android.os.Bundle
import app.api.UrlConstants
import app.base.BaseWebActivity
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import keep.peiwo.peiwo.R
import kotlinx.android.synthetic.main.activity_about_us.*
import app.account.bind.AboutUsPresenter
import me.zennerel.common.activity.WebViewActivity
import java.util.concurrent.TimeUnit

class AboutUsActivity : BaseWebActivity() {
    /**
     * NONE mode skips locking; the shown code reads presenter only from onCreate and onDestroy,
     * both on the main thread.
     */
    val presenter by lazy(LazyThreadSafetyMode.NONE) { AboutUsPresenter(this) }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_about_us)
        initViews()
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    fun initViews() {
        setTitle(R.string.title_about_us)
        // Ignore repeated taps within one second
        presenter.addDisposable(RxView.clicks(fl_clause_privacy).throttleFirst(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val intent = Intent(this, WebViewActivity::class.java)
                    intent.putExtra("url", UrlConstants.agreementUrl)
                    startActivity(intent)
                })
    }
}
