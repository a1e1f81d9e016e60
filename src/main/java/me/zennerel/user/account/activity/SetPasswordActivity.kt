/*
 * Drives a password-entry screen whose behaviour depends on the mode value the presenter reads
 * from the intent. That is why readIntent runs before initViews uses it for the button label. Both
 * the next button and tv_complete lead to submitPassword, which checks the format and then calls
 * the presenter method for mode 1, 6 or 2. Any other mode does nothing after a valid password.
 */
package me.zennerel.user.account.activity

import android.os.Bundle
import android.support.v7.app.AlertDialog
import app.base.BaseWebActivity
import app.util.RegexUtils
import app.core.user.R
import account.presenter.SetPasswordPresenter
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.user_activity_set_password.*
import java.util.concurrent.TimeUnit

/**
 * 功能：设置密码页面
 */

class SetPasswordActivity : BaseWebActivity() {

    private var presenter: SetPasswordPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_set_password)
        presenter = SetPasswordPresenter(this)
        presenter?.readIntent()
        initViews()
    }

    override fun onDestroy() {
        presenter?.destroy()
        super.onDestroy()
    }

    private val inputPassword: String
        get() = dv_et_pwd.password

    private fun initViews() {
        setTitle(R.string.title_set_password)
        // Mode 1 labels the button as a step to continue, and every other mode labels it as
        // finishing.
        if (presenter?.what == 1) {
            btn_set_pwd_next.text = "下一步"
        } else {
            btn_set_pwd_next.text = "完成"
        }
        dv_et_pwd.setHint(getString(R.string.set_pwd_format_tips))
        // Input is capped at 16 characters, and the button below needs at least 6, so the length
        // must stay between 6 and 16 for it to be enabled.
        dv_et_pwd.setMaxLength(16)

        val submitDisposable = RxView.clicks(btn_set_pwd_next)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { submitPassword() })
        presenter?.addDisposable(submitDisposable)

        val passwordDisposable = dv_et_pwd.contentChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // A null editable counts as an empty password, which keeps the button
                    // disabled.
                    val password = it.editable()?.toString() ?: ""
                    btn_set_pwd_next.isEnabled = (password.length >= 6)
                })
        presenter?.addDisposable(passwordDisposable)

        // Unlike the other streams, this one passes an empty error consumer, so any error in it is
        // silently dropped.
        presenter?.addDisposable(RxView.clicks(tv_complete)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { submitPassword() }, Consumer {})
        )
    }

    private fun showFormatTipsDialog() {
        AlertDialog.Builder(this)
                .setMessage(R.string.set_pwd_format_tips)
                .setPositiveButton("确认", null)
                .create()
                .show()
    }

    private fun submitPassword() {
        // Length alone only enables the button, so the full format rule is checked here, and a
        // failing password shows the tips instead of being sent.
        if (!RegexUtils.isValidPassword(inputPassword)) {
            showFormatTipsDialog()
            return
        }

        when (presenter?.what) {
            1 -> presenter?.unbindAndSetPassword(inputPassword)
            6 -> presenter?.setPassword(inputPassword)
            2 -> presenter?.resetPassword(inputPassword)
        }
    }
}
