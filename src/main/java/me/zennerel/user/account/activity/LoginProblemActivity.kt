/*
 * Shows the login-help screen. One row asks LoginProblemPresenter to open the captcha flow, and
 * the other asks it to show service contact. The presenter is created before the listeners, which
 * reach it through safe calls.
 */
package me.zennerel.user.account.activity

import android.os.Bundle
import app.base.BaseWebActivity
import app.module.user.R
import account.presenter.LoginProblemPresenter
import kotlinx.android.synthetic.main.user_activity_login_problem.*

class LoginProblemActivity : BaseWebActivity() {
    private var presenter: LoginProblemPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_login_problem)
        setTitle(R.string.title_login_problem)
        presenter = LoginProblemPresenter(this)
        rl_forget_pwd.setOnClickListener { presenter?.openCaptchaActivity() }
        rl_other_help.setOnClickListener { presenter?.showServiceContact() }
    }
}
