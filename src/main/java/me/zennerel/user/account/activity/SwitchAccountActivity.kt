/*
 * Shows the account-switching screen and hands user actions to a lazily created
 * SwitchAccountPresenter. onCreate inflates the layout, initialises the presenter and then wires
 * the add-account button. setUpView and showExpiredDialog are public and are not called inside
 * this class; they attach the list adapter and offer a route back to login.
 */
package me.zennerel.user.account.activity

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.user_activity_switch_account.*
import app.base.BaseWebActivity
import me.zennerel.user.R
import user.accounts.ui.SwitchAccountAdapter
import account.presenter.SwitchAccountPresenter
import kotlin.LazyThreadSafetyMode

/**
 * 切换账号页面
 */
class SwitchAccountActivity : BaseWebActivity() {

    /**
     * With NONE the lazy value takes no lock. Its first access is presenter.init() in onCreate,
     * which runs after setContentView.
     */
    val presenter by lazy(LazyThreadSafetyMode.NONE) { SwitchAccountPresenter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_switch_account)
        // Init runs after setContentView, so the synthetic view references exist by the time any
        // view work happens.
        presenter.init()
        initView()
    }

    /**
     * A null adapter is accepted and leaves the list empty.
     */
    fun setUpView(adapter: SwitchAccountAdapter?) {
        val mlayoutManager = LinearLayoutManager(this)
        mlayoutManager.orientation = LinearLayoutManager.VERTICAL
        rc_switch_account.layoutManager = mlayoutManager
        rc_switch_account.adapter = adapter
    }

    fun initView() {
        setTitle(R.string.title_switch_account)
        fl_add_account.setOnClickListener {
            presenter.addAccount()
        }
    }

    /**
     * Only the positive button acts, by calling presenter.openLogin; the negative button just
     * closes the dialog.
     */
    fun showExpiredDialog() {
        val builder = AlertDialog.Builder(this)
                .setTitle("")
                .setMessage("登录信息已过期,请重新登录")
                .setPositiveButton("", { dialogInterface, i ->
                    presenter.openLogin()
                })
                .setNegativeButton("", null)

        val dialog = builder.create()
        dialog.show()
    }
}
