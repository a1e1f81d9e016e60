/*
 * Runs a phone-number login screen: it takes a country code and number from the launching intent
 * or a country picker, asks for an SMS code, and sends a six-digit code to the presenter to log
 * in. onCreate builds the presenter first. It then sets up the views, which parses the intent,
 * starts the countdown and asks for SMS read access. Last it wires throttled click and text-change
 * streams, whose disposables the presenter holds. Incoming SMS codes reach the code field through
 * a content observer that posts message 1001 to a handler, and field changes re-evaluate the
 * send-code link and the next button.
 */
package me.zennerel.user.account.activity

import android.Manifest
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.user_activity_phone_login.*
import me.zennerel.common.activity.WebViewActivity
import app.api.UrlConstants
import app.util.PermissionUtils
import app.util.PrefsUtils
import app.util.RegexUtils
import app.base.BaseWebActivity
import me.zennerel.user.R
import login.session.SmsCodeObserver
import login.session.SmsCountDownTimer
import account.presenter.PhoneLoginPresenter
import java.util.concurrent.TimeUnit

/**
 * 手机号登录页
 */

@Suppress("DEPRECATION")
class PhoneLoginActivity : BaseWebActivity() {

    /**
     * Assigned in onCreate before initViews and setupListeners run; every use goes through ?., so
     * calls made before that point do nothing.
     */
    private var presenter: PhoneLoginPresenter? = null
    private var countDownTimer: SmsCountDownTimer? = null
    /**
     * Digits only, with no plus sign. It is set from the intent (default "86"), replaced by the
     * country picker result, and passed to phone validation, sendSmsCode and loginWithCaptcha.
     */
    var countryCode: String = ""
    private var smsObserver: SmsCodeObserver? = null

    companion object {
        /**
         * Request code for the country picker; onActivityResult handles only this code itself and
         * forwards all other results to the presenter.
         */
        private var requestCountryCode = 10
    }

    private val smsHandler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            // 1001：短信监听回传的验证码
            if (msg != null && msg.what == 1001) {
                // The code carried in obj is written directly into the code input.
                val verificationCode = msg.obj as String
                det_code_number.content = verificationCode
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_phone_login)
        presenter = PhoneLoginPresenter(this)
        initViews()
        setupListeners()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.user_password_login, menu)
        return true
    }

    /**
     * The SMS observer is unregistered on every pause; nothing in this class registers it again on
     * resume.
     */
    override fun onPause() {
        super.onPause()
        val observer = smsObserver
        if (observer != null) {
            contentResolver.unregisterContentObserver(observer)
        }
    }

    override fun onDestroy() {
        // The countdown is cancelled before the presenter is destroyed so the timer stops updating
        // tip_words once the screen is closing.
        releaseCountDown()
        presenter?.destroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        finishActivity()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picker is handled here only when it returned RESULT_OK. A cancelled picker falls to
        // the else branch together with all other request codes.
        if (resultCode == Activity.RESULT_OK && requestCode == requestCountryCode) {
            if (data == null) return
            countryCode = data.getStringExtra(CountryCodeActivity.COUNTRY_CODE)
            // The phone field is cleared because the old number was typed for the previous
            // country. The next-button check then runs again and disables the button while the
            // phone field is empty.
            tv_country_code.text = String.format("+" + countryCode)
            det_phone_number.content = ""
            updateNextButtonState()
        } else {
            presenter?.handleActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Choosing the password menu item opens LoginActivity and closes this screen; super is
        // still called for every item.
        if (item.itemId == R.id.menu_password) {
            openPasswordLogin()
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        // This also receives the result of the READ_SMS request made with code 2311 in
        // checkSmsPermission; the presenter decides what to do with it.
        presenter?.handlePermissionResult(this, "read_phone_num",
            requestCode, permissions, grantResults)
    }

    override fun finishPage() {
        finishActivity()
    }

    private fun initViews() {
        title = ""
        hideThirdPartyLogins()
        det_code_number.findViewById<ImageView>(R.id.iv_show_account).visibility = View.GONE
        det_phone_number.findViewById<ImageView>(R.id.iv_show_account).visibility = View.GONE
        det_phone_number.findViewById<EditText>(R.id.et_content).setPadding(0, 0, 0, 0)
        det_phone_number.setHint("请输入手机号")
        det_code_number.setHint("")
        // 解析跳转过来的手机号和区号
        parseIntentPhoneNumber()

        presenter?.initGeetest()
        // 开始倒计时
        startCountDown(0)
        // 读取验证码
        checkSmsPermission()
    }

    private fun openPasswordLogin() {
        startActivity(Intent(this@PhoneLoginActivity, LoginActivity::class.java))
        overridePendingTransition(0, R.anim.activity_exit_alpha)
    }

    /**
     * 接收手机验证码机制
     */
    private fun checkSmsPermission() {
        // When the "sign_in_permission" preference is false, the screen neither asks for SMS
        // access nor listens for codes. A missing value counts as true.
        if (!PrefsUtils.getBoolean2(this@PhoneLoginActivity,
                "sign_in_permission", true)) {
            return
        }

        // If the permission is already granted, listening starts at once; otherwise only the
        // request is made here.
        if (PermissionUtils.hasAllPermissions(this@PhoneLoginActivity,
                        Manifest.permission.READ_SMS)) {
            registerSmsObserver()
        } else {
            ActivityCompat.requestPermissions(this@PhoneLoginActivity,
                    arrayOf(Manifest.permission.READ_SMS), 2311)
        }
    }

    /**
     * A SecurityException is swallowed. If the constructor throws, smsObserver stays null; if
     * registration throws, smsObserver is assigned but not registered.
     */
    fun registerSmsObserver() {
        try {
            smsObserver = SmsCodeObserver(this@PhoneLoginActivity, smsHandler)
            contentResolver.registerContentObserver(
                Uri.parse("content://sms"), true, smsObserver!!)
        } catch (e: SecurityException) {
        }
    }

    /**
     * After cancel, the timer's finish handling is run directly, and the field is cleared so later
     * calls do nothing.
     */
    private fun releaseCountDown() {
        countDownTimer?.cancel()
        countDownTimer?.onFinish()
        countDownTimer = null
    }

    private fun updateTipWordsState() {
        // Both conditions must hold. Example: with countryCode "86" and a valid number, the link
        // stays disabled while tip_words shows countdown text rather than the login_code_obtain
        // string.
        tip_words.isEnabled = RegexUtils.isValidPhoneForCountry(countryCode, getPhoneNumber()) &&
                tip_words.text == getString(R.string.login_code_obtain)
    }

    private fun updateNextButtonState() {
        // Only the length of the code is checked here, not the phone format. A code longer than
        // six characters still enables the button and is rejected later in verifyCode.
        tv_next.isEnabled = det_code_number.content.length >= 6 &&
                iv_user_agreement.isChecked && getPhoneNumber().isNotEmpty()
    }

    private fun setupListeners() {
        // throttleFirst passes the first tap and drops any further taps within one second. Each
        // subscription is handed to the presenter to keep.
        val otherDisposable = RxView.clicks(tv_other_login).throttleFirst(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { animateLoginIn() }
        presenter?.addDisposable(otherDisposable)
        val wechatDisposable = RxView.clicks(iv_wechat_login).throttleFirst(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { presenter?.signInWeixin() }
        presenter?.addDisposable(wechatDisposable)
        val weiboDisposable = RxView.clicks(iv_weibo_login).throttleFirst(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { presenter?.signInWeibo() }
        presenter?.addDisposable(weiboDisposable)
        val qqDisposable = RxView.clicks(iv_qq_login).throttleFirst(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { presenter?.signInQq() }
        presenter?.addDisposable(qqDisposable)
        presenter?.addDisposable(RxView.clicks(tv_country_code).throttleFirst(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                startActivityForResult(Intent(this@PhoneLoginActivity,
                    CountryCodeActivity::class.java), requestCountryCode)
            })
        presenter?.addDisposable(RxView.clicks(tip_words).throttleFirst(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                presenter?.sendSmsCode(this.countryCode, getPhoneNumber(), false)
            })
        presenter?.addDisposable(RxView.clicks(tv_next).throttleFirst(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                verifyCode(getVerificationCode())
            })
        presenter?.addDisposable(RxView.clicks(tv_user_agreement_url).throttleFirst(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                val intent = Intent(this@PhoneLoginActivity, WebViewActivity::class.java)
                intent.putExtra("url", UrlConstants.agreementUrl)
                startActivity(intent)
            })
        presenter?.addDisposable(det_phone_number.contentChanges()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { updateTipWordsState();updateNextButtonState() })
        presenter?.addDisposable(det_code_number.contentChanges()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { updateNextButtonState() })
        // Unlike the other clicks, this one is not throttled, so every tap on the agreement box
        // re-evaluates the next button.
        presenter?.addDisposable(RxView.clicks(iv_user_agreement)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { updateNextButtonState() })
    }

    private fun verifyCode(code: String?) {
        // Example: a 7-character code shows the prompt toast, a 5-character code returns silently,
        // and exactly 6 characters goes to the presenter.
        if ((code?.length ?: 0) > 6) {
            showToast(R.string.login_verfication_code_prompt)
            return
        }
        if (code == null || code.length != 6) {
            return
        }
        presenter?.loginWithCaptcha(countryCode, getPhoneNumber(), code)
    }

    fun showInvalidPhoneDialog() {
        AlertDialog.Builder(this)
            .setMessage("你输入了无效手机号码，请重新输入")
            .setPositiveButton("", null)
            .create().show()
    }

    fun setPhoneNumber(phoneNum: String) {
        det_phone_number.content = phoneNum
        det_phone_number.setSelection()
    }

    fun getPhoneNumber(): String {
        return det_phone_number.content
    }

    fun getVerificationCode(): String {
        return det_code_number.content
    }

    private fun parseIntentPhoneNumber() {
        // 解析手机号与区号
        val intentPhoneNumber = intent.getStringExtra("intentPhoneNumber") ?: ""
        // Example: "852:91234567" gives countryCode "852" and phone "91234567". With "852:", the
        // trailing empty part is dropped, so getOrElse puts "" in the phone field.
        if (intentPhoneNumber.contains(":")) {
            val countryCodeAndPhoneNumber = intentPhoneNumber.split(":".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()
            countryCode = countryCodeAndPhoneNumber[0]
            tv_country_code.text = String.format("" +
                    "", countryCodeAndPhoneNumber[0])
            det_phone_number.content = countryCodeAndPhoneNumber.getOrElse(1) { "" }
        } else {
            // With no colon, China's "86" is assumed and the whole extra is used as the number; a
            // missing extra leaves the field empty.
            countryCode = "86"
            tv_country_code.text = String.format("+86")
            det_phone_number.content = intentPhoneNumber
        }
    }

    /**
     * Each call creates a new timer bound to tip_words and replaces the field, and
     * releaseCountDown acts only on the timer currently stored there.
     */
    fun startCountDown(l: Long) {
            countDownTimer = SmsCountDownTimer(tip_words, l)
            countDownTimer?.start()
    }

    /**
     * The container is made visible but fully transparent, so it keeps a measured width that
     * animateLoginIn uses as the slide's start offset.
     */
    private fun hideThirdPartyLogins() {
            ll_login_container.visibility = View.VISIBLE
            ll_login_container.alpha = 0f
            fl_huawei_login.visibility = View.GONE
            tv_wechat_login.visibility = View.GONE
            tv_weibo_login.visibility = View.GONE
            tv_qq_login.visibility = View.GONE
    }

    /**
     * The container slides from its measured width to 0 over 500 ms. The "other login" link is
     * then hidden, so the animation cannot be started again.
     */
    private fun animateLoginIn() {
            ll_login_container.alpha = 1f
            val animator = ObjectAnimator
                .ofFloat(ll_login_container, View.TRANSLATION_X,
                        ll_login_container.measuredWidth.toFloat(), 0F)
            animator.duration = 500
            animator.start()
            tv_other_login.visibility = View.GONE
    }

    /**
     * Both the back button and finishPage close the screen through this method.
     */
    private fun finishActivity() {
            finish()
    }

}
