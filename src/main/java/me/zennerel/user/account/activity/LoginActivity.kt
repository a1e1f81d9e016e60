/*
 * Runs the password login screen: user actions go to a LoginPresenter, which calls back into the
 * public methods here to switch between account and overseas-phone modes, fill fields, show the
 * saved-account popup and report errors. onCreate builds the presenter before bindEvents, because
 * the click streams call the presenter and register their subscriptions through addDisposable. The
 * phone field, the password field and the agreement checkbox are rechecked together to enable or
 * disable the login button. The loginEnabled flag and the popupWindow field together track the
 * saved-account dropdown, which the phone field's icon opens and closes. FeatureSwitch chooses
 * between a plain layout with hidden third-party options and one built from the platforms the
 * presenter reports as available.
 */
package me.zennerel.user.account.activity

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import com.jakewharton.rxbinding2.view.RxView
import com.qiniu.android.utils.StringUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotlinx.android.synthetic.main.user_activity_login.*
import me.zennerel.common.activity.WebViewActivity
import app.base.BaseWebActivity
import app.core.AppState
import app.core.FeatureSwitch
import app.api.UrlConstants
import me.zennerel.core.model.PwError
import me.zennerel.core.model.user.PWUserModel
import app.util.PrefsUtils
import app.util.UiUtils
import app.res.drawable2.LoginPlatform
import me.zennerel.user.R
import user.accounts.ui.LoginAccountAdapter
import account.presenter.LoginPresenter
import me.zennerel.user.widget.DeletableEditText
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class LoginActivity : BaseWebActivity() {

    /**
     * Created in onCreate and null until then, so any presenter?. call made earlier does nothing.
     */
    var presenter: LoginPresenter? = null
    /**
     * The saved-account dropdown; showAccountPopup replaces it each time and dismissPopupWindow
     * closes it.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * True while an icon tap has asked for the account list; each icon tap flips it, and the
     * popup's dismiss listener resets it to false.
     */
    private var loginEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_login)
        // The presenter must exist before bindEvents runs, otherwise every addDisposable call and
        // click handler there would silently do nothing.
        presenter = LoginPresenter(this)
        presenter?.initFromIntent()
        bindEvents()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The menu item is inflated only when FeatureSwitch.isDisabled() is true; returning true
        // still lets the menu be displayed when nothing was inflated.
        if (FeatureSwitch.isDisabled()) {
            menuInflater.inflate(R.menu.user_code_login, menu)
        }
        return true
    }

    override fun onDestroy() {
        // Clears the global login flag whenever this screen is destroyed, whether or not a login
        // finished.
        AppState.isLoggedIn = false
        presenter?.release()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_code) {
            // Opens phone login and closes this screen; the call still falls through to the base
            // class afterwards.
            openPhoneLogin()
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The base class sees the result first, then the presenter handles it.
        presenter?.handleActivityResult(requestCode, resultCode, data)
    }

    fun clearPhoneText() {
        et_phone.content = ""
    }

    fun showAccountLogin() {
        // The title is set only when FeatureSwitch is not disabled, so the simple layout keeps its
        // default title.
        if (!FeatureSwitch.isDisabled()) {
            setTitle(R.string.title_account_login)
        }
        et_phone.setHint(getString(R.string.app_id_login_tips))
        det_password.setHint("请输入登录密码")
        tv_login_type.text = "海外手机号登录"
        // Account mode hides the country code, which setCountryCode and showOverseasPhoneLogin
        // show again.
        tv_country_code.visibility = View.GONE
    }

    fun showRegisterDialog() {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.app_id_register_tips))
            .setPositiveButton("立即注册") { di, i -> presenter?.openRegisterPage() }
            .setNegativeButton("取消", null)
            .create().show()
    }

    fun showOtherLoginAnimation() {
        // Slides the third-party container in from the right: with a measured width of 1080 px it
        // starts at translationX 1080 and reaches 0 after 500 ms.
        val moveColumnWidth = ll_login_container.measuredWidth
        // Alpha is reset to 1 because showSimpleLoginLayout leaves the container at 0.
        ll_login_container.alpha = 1.0f
        val animator = ObjectAnimator.ofFloat(ll_login_container, View.TRANSLATION_X, moveColumnWidth.toFloat(), 0.0F)
        animator.duration = 500
        animator.start()
        // Hiding the link prevents the slide-in from being started again.
        tv_other_login.visibility = View.GONE
    }

    fun resetPhoneInput() {
        et_phone.showAccountImage()
        et_phone.content = ""
    }

    fun openPhoneLogin() {
        startActivity(Intent(this, PhoneLoginActivity::class.java))
        // No enter animation for the new screen; this screen leaves with the alpha exit animation.
        overridePendingTransition(0, R.anim.activity_exit_alpha)
    }

    fun showSimpleLoginLayout() {
        ll_login_container.visibility = View.VISIBLE
        // The container stays VISIBLE rather than GONE, so it is laid out and measured while
        // transparent, which gives showOtherLoginAnimation a real width.
        ll_login_container.alpha = 0.0f
        fl_huawei_login.visibility = View.GONE
        tv_wechat_login.visibility = View.GONE
        tv_weibo_login.visibility = View.GONE
        tv_qq_login.visibility = View.GONE
    }

    fun setupThirdPartyLogin() {
        // A missing presenter counts as unavailable, so with no presenter all four flags are false
        // and the container is hidden.
        val qqAvailable = presenter?.isQqAvailable() ?: false
        val weixinAvailable = presenter?.isWeixinAvailable() ?: false
        val weiboAvailable = presenter?.isWeiboAvailable() ?: false
        val huaweiAvailable = presenter?.isHuaweiAvailable() ?: false

        if (!qqAvailable && !weixinAvailable && !weiboAvailable && !huaweiAvailable) {
            ll_login_container.visibility = View.GONE
        } else {
            ll_login_container.visibility = View.VISIBLE
            if (qqAvailable) {
                fl_qq_login.visibility = View.VISIBLE
            } else {
                fl_qq_login.visibility = View.GONE
            }
            if (weixinAvailable) {
                fl_wechat_login.visibility = View.VISIBLE
            } else {
                fl_wechat_login.visibility = View.GONE
            }
            if (weiboAvailable) {
                fl_weibo_login.visibility = View.VISIBLE
            } else {
                fl_weibo_login.visibility = View.GONE
            }
            if (huaweiAvailable) {
                fl_huawei_login.visibility = View.VISIBLE
            } else {
                fl_huawei_login.visibility = View.GONE
            }

            // When the launching intent carries "from" equal to 1, every platform label is hidden;
            // INVISIBLE keeps their space so the icons do not shift.
            if(intent.getIntExtra("from",0)==1){
                tv_wechat_login.visibility=View.INVISIBLE
                tv_weibo_login.visibility=View.INVISIBLE
                tv_qq_login.visibility=View.INVISIBLE
                tv_huawei_login.visibility=View.INVISIBLE
            }else{
                // Otherwise only the label of the platform stored under "third_login" is shown,
                // for example just tv_wechat_login for the WECHAT code; the default 0, or a code
                // matching none of the four, leaves all labels invisible.
                var userLoginWay= PrefsUtils.getInt2(this, "third_login", 0)

                if (userLoginWay== LoginPlatform.WECHAT.code){
                    tv_wechat_login.visibility=View.VISIBLE
                    tv_weibo_login.visibility=View.INVISIBLE
                    tv_qq_login.visibility=View.INVISIBLE
                    tv_huawei_login.visibility=View.INVISIBLE
                }else if (userLoginWay== LoginPlatform.WEIBO.code){
                    tv_weibo_login.visibility=View.VISIBLE
                    tv_wechat_login.visibility=View.INVISIBLE
                    tv_qq_login.visibility=View.INVISIBLE
                    tv_huawei_login.visibility=View.INVISIBLE
                }else if(userLoginWay== LoginPlatform.QQ.code){
                    tv_qq_login.visibility=View.VISIBLE
                    tv_wechat_login.visibility=View.INVISIBLE
                    tv_weibo_login.visibility=View.INVISIBLE
                    tv_huawei_login.visibility=View.INVISIBLE
                }else if (userLoginWay== LoginPlatform.HUAWEI.code){
                    tv_huawei_login.visibility=View.VISIBLE
                    tv_weibo_login.visibility=View.INVISIBLE
                    tv_qq_login.visibility=View.INVISIBLE
                    tv_wechat_login.visibility=View.INVISIBLE
                }else{
                    tv_qq_login.visibility=View.INVISIBLE
                    tv_wechat_login.visibility=View.INVISIBLE
                    tv_weibo_login.visibility=View.INVISIBLE
                    tv_huawei_login.visibility=View.INVISIBLE
                }

            }
        }
    }

    fun bindEvents() {
        tv_login_problem.setOnClickListener { presenter?.openLoginProblem() }
        // throttleFirst passes the first tap and drops further taps for one second, so a quick
        // double tap starts one animation or one sign-in request.
        val otherDisposable = RxView.clicks(tv_other_login).throttleFirst(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ _ ->
                showOtherLoginAnimation()
            })
        presenter?.addDisposable(otherDisposable)

        val wechatDisposable = RxView.clicks(iv_wechat_login).throttleFirst(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                presenter?.signInWeixin()
            })
        presenter?.addDisposable(wechatDisposable)
        val weiboDisposable = RxView.clicks(iv_weibo_login).throttleFirst(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                presenter?.signInWeibo()
            })
        presenter?.addDisposable(weiboDisposable)
        val qqDisposable = RxView.clicks(iv_qq_login).throttleFirst(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                presenter?.signInQq()
            })
        presenter?.addDisposable(qqDisposable)
        val huaweiDisposable = RxView.clicks(iv_huawei_login).throttleFirst(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                presenter?.signInHuawei()
            })
        presenter?.addDisposable(huaweiDisposable)
        // combineLatest emits only after both fields have produced a value, then on every change
        // of either; the values are ignored and isInputValid rereads all inputs, including the
        // checkbox.
        val inputDisposable = Observable.combineLatest(et_phone.contentChanges(), det_password.contentChanges(),
            BiFunction { _: Any, _: Any -> isInputValid() }).observeOn(AndroidSchedulers.mainThread()).subscribe({
                if (it) {
                    enableLoginButton()
                } else {
                    disableLoginButton()
                }
            })
        presenter?.addDisposable(inputDisposable)
        presenter?.addDisposable(
            RxView.clicks(tv_user_agreement_url).throttleFirst(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe {
                    val intent = Intent(this, WebViewActivity::class.java)
                    intent.putExtra("url", UrlConstants.agreementUrl)
                    startActivity(intent)
                }
        )
        // The agreement checkbox is not part of combineLatest, so its clicks recheck validity
        // here; it has no throttle so every toggle is reflected at once.
        presenter?.addDisposable(
            RxView.clicks(iv_user_agreement)
                .observeOn(AndroidSchedulers.mainThread()).subscribe {
                    if (isInputValid()) {
                        enableLoginButton()
                    } else {
                        disableLoginButton()
                    }
                }
        )

        val loginDisposable = RxView.clicks(btn_login).throttleFirst(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                // The keyboard is hidden before the request starts.
                UiUtils.hideKeyboardForActivity(this)
                presenter?.loginByPassword(getPhone(), getPassword())
            })
        presenter?.addDisposable(loginDisposable)
        val loginTypeDisposable = RxView.clicks(tv_login_type).throttleFirst(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                // The phone field is emptied before the presenter switches login mode.
                et_phone.content = ""
                presenter?.goBack()
            })
        presenter?.addDisposable(loginTypeDisposable)
        // Uses a shorter 200 ms throttle than the other buttons.
        val countryCodeDisposable = RxView.clicks(tv_country_code).throttleFirst(200, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    presenter?.openCountryPicker()
                })
        presenter?.addDisposable(countryCodeDisposable)
        // Runs after all subscriptions exist, since setupThirdPartyLogin reads the presenter's
        // platform availability.
        if (FeatureSwitch.isDisabled()) {
            showSimpleLoginLayout()
        } else {
            setupThirdPartyLogin()
        }
        // toggles the saved account list
        et_phone.setClickListener(object : DeletableEditText.OnIconClickListener {
            override fun onIconClick() {
                // The first tap asks the presenter for the saved accounts and the next tap closes
                // the popup; because dismissing also resets the flag, closing it by tapping
                // outside still lets the next icon tap open it.
                if (!loginEnabled) {
                    presenter?.showUserList()
                    loginEnabled = !loginEnabled
                } else {
                    dismissPopupWindow()
                    loginEnabled = !loginEnabled
                }
            }
        })
    }

    fun dismissPopupWindow() {
        // Does nothing when no popup has been created or it is already hidden.
        if (popupWindow != null && popupWindow?.isShowing == true) {
            popupWindow?.dismiss()
        }
    }

    fun setCountryCode(countryName: String) {
        // Makes the code visible even when account mode hid it.
        tv_country_code.visibility = View.VISIBLE
        tv_country_code.text = countryName
    }

    fun showOverseasPhoneLogin() {
        if (!FeatureSwitch.isDisabled()) {
            setTitle(R.string.title_phone_login)
        }
        et_phone.setHint("请输入海外手机号")
        det_password.setHint("请输入登录密码")
        tv_login_type.text = getString(R.string.app_id_login)
        tv_country_code.visibility = View.VISIBLE
    }

    fun getPassword(): String {
        return det_password.password
    }

    fun getPhone(): String {
        return et_phone.content
    }

    /**
     * Valid only when the phone is non-empty, the password has at least 6 characters and the
     * agreement is checked; with the other two met, "12345" fails and "123456" passes.
     */
    fun isInputValid(): Boolean {
        if (TextUtils.isEmpty(getPhone())) {
            return false
        }
        val password = getPassword()
        if (TextUtils.isEmpty(password) || password.length < 6) {
            return false
        }
        if (!iv_user_agreement.isChecked) {
            return false
        }
        return true
    }

    fun disableLoginButton() {
        btn_login.isEnabled = false
    }

    fun enableLoginButton() {
        btn_login.isEnabled = true
    }

    fun setPhone(phoneNumber: String) {
        et_phone.setContentAndSelection(phoneNumber)
    }

    fun showAccountPopup(userList: ArrayList<PWUserModel>?) {
        // With a null or empty list nothing is shown and the phone field icons are left unchanged.
        if (userList == null || userList.size == 0) {
            return
        }
        val view = LayoutInflater.from(this)
            .inflate(R.layout.user_layout_popup_window_login_account, null)
        val accountList = view.findViewById<RecyclerView>(R.id.rc_login_account)
        accountList.layoutManager = LinearLayoutManager(this).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        // Picking an account passes its phone code and the account to the presenter, then closes
        // the popup, which triggers the dismiss listener below.
        val adapter = LoginAccountAdapter(this, presenter) { loginAccount, phoneCode ->
            presenter?.changeCountryCode(phoneCode, loginAccount)
            dismissPopupWindow()
        }
        adapter.setData(userList)
        accountList.adapter = adapter
        popupWindow = PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Focusable with outside touches allowed lets a tap outside or the back key close the
        // popup; ColorDrawable(0) is a fully transparent background.
        popupWindow?.isFocusable = true
        popupWindow?.isOutsideTouchable = true
        popupWindow?.setBackgroundDrawable(ColorDrawable(0))
        popupWindow?.animationStyle = android.R.style.Animation_Dialog
        // Drops down directly below the divider under the phone field, with no offset.
        popupWindow?.showAsDropDown(fl_et_login_devider, 0, 0)
        // Whatever closes the popup, the account icon is restored, the delete button shows only
        // when the phone field has text, and loginEnabled returns to false.
        popupWindow?.setOnDismissListener {
            et_phone.setHideAccountImage()
            if (StringUtils.isNullOrEmpty(et_phone.content)) {
                et_phone.hideDeleteButton()
            } else {
                et_phone.showDeleteButton()
            }
            loginEnabled = false
        }
        // While the list is open the field shows the account icon and hides its delete button.
        et_phone.setShowAccountImage()
        et_phone.hideDeleteButton()
    }

    fun handleLoginError(pwError: PwError, defaultMsg: String) {
        // The server message wins when non-empty; otherwise defaultMsg is used.
        var msg: String? = defaultMsg
        if (!TextUtils.isEmpty(pwError.msg)) {
            msg = pwError.msg
        }
        when (pwError.code) {
            // Code 40902 opens the register dialog and ignores msg.
            40902 -> {
                showRegisterDialog()
            }
            // Code 40006 shows msg with a button that has the presenter open phone login; the
            // negative button only closes the dialog.
            40006 -> {
                AlertDialog.Builder(this).setMessage(msg ?: "").setPositiveButton(
                    getString(R.string.user_login_find_password)
                ) { dialogInterface, i ->
                    presenter?.openLoginByPhone()
                }.setNegativeButton("取消",null).create().show()
            }
            else -> {
                // Any other code shows msg as a toast.
                showToastText(msg)
            }
        }
    }
}
