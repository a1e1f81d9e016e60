/*
 * Collects the old, new and repeated passwords and, once validateInput passes, asks the presenter
 * to change the password. Two triggers lead to the same check-then-call path: the throttled
 * complete button and the save menu item, which appears only when FeatureSwitch is not disabled.
 * The presenter is built before initViews so the click subscription can be registered with it.
 */
package me.zennerel.user.account.activity

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import app.core.FeatureSwitch
import app.util.RegexUtils
import app.base.BaseWebActivity
import app.module.user.R
import account.presenter.ModifyPasswordPresenter
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.user_activity_modify_password.*
import java.util.concurrent.TimeUnit

class ModifyPasswordActivity : BaseWebActivity() {
    var presenter: ModifyPasswordPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_modify_password)
        presenter = ModifyPasswordPresenter(this)
        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.destroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (!FeatureSwitch.isDisabled()) {
            menuInflater.inflate(R.menu.user_save, menu)
        }
        return true
    }

    /**
     * Save runs the same validation as the complete button. The event still goes to super, and
     * super's result is returned whether or not the item was handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_save) {
            if (validateInput()) {
                presenter?.changePassword()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initViews() {
        setTitle(R.string.title_modify_password)
        dv_et_old_pwd.setHint("\u8bf7\u8f93\u5165\u65e7\u5bc6\u7801")
        dv_et_new_pwd.setHint(resources.getString(R.string.set_pwd_format_tips))
        dv_et_repeat_pwd.setHint("\u8bf7\u91cd\u590d\u8f93\u5165\u65b0\u5bc6\u7801")
        // The empty error handler means a stream error ends the stream without crashing. The
        // one-second throttle blocks double submissions.
        presenter?.addDisposable(RxView.clicks(tv_complete).throttleFirst(1,
            TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
            .subscribe ({
                if (validateInput()) {
                    presenter?.changePassword()
                }
            }, {}))

    }

    /**
     * The checks run in a fixed order and only the first failure is reported: empty old password,
     * empty new, empty repeat, format of the new one, then equality. For example, a new password
     * rejected by isValidPassword shows the format dialog even when the repeat also differs.
     */
    private fun validateInput(): Boolean {
        val oldPwd = getOldPassword()
        val newPwd = getNewPassword()
        val newPwdAgain = getRepeatPassword()
        if (TextUtils.isEmpty(oldPwd)) {
            showToastText("\u8bf7\u8f93\u5165\u65e7\u5bc6\u7801")
            return false
        }
        if (TextUtils.isEmpty(newPwd)) {
            showToastText("\u8bf7\u8f93\u5165\u65b0\u5bc6\u7801")
            return false
        }
        if (TextUtils.isEmpty(newPwdAgain)) {
            showToastText("\u8bf7\u91cd\u590d\u8f93\u5165\u65b0\u5bc6\u7801")
            return false
        }
        if (!RegexUtils.isValidPassword(newPwd)) {
            showPasswordFormatError()
            return false
        }
        if (newPwd != newPwdAgain) {
            showPasswordMismatchError()
            return false
        }
        return true
    }

    private fun showPasswordFormatError() {
        AlertDialog.Builder(this)
                .setMessage("\u65b0\u5bc6\u7801\u8bf7\u8bbe\u7f6e\u4e3a6-16\u4f4d\u5b57\u6bcd\u3001\u6570\u5b57\u7ec4\u5408\u5bc6\u7801")
                .setPositiveButton("\u786e\u8ba4", null)
                .create()
                .show()
    }

    private fun showPasswordMismatchError() {
        AlertDialog.Builder(this)
                .setMessage("\u65b0\u5bc6\u7801\u4e0e\u786e\u8ba4\u5bc6\u7801\u4e0d\u4e00\u81f4\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165")
                .setPositiveButton("\u786e\u8ba4", null)
                .create()
                .show()
    }

    /**
     * The old and new values have public getters; the repeated value is private and is used only
     * for the equality check.
     */
    fun getOldPassword(): String = dv_et_old_pwd.password
    fun getNewPassword(): String = dv_et_new_pwd.password
    private fun getRepeatPassword(): String = dv_et_repeat_pwd.password
}
