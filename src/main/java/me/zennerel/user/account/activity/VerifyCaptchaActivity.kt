/*
 * Drives a captcha-verification step for several flows, chosen by the integer extra what_intent.
 * initView reads the extras, starts a resend countdown clamped to 0–60000 ms and checks SMS read
 * permission. When that permission is held, an SmsCodeObserver watches the SMS provider and posts
 * message 1001 to mMessageHandler, which fills the code view and submits the code. Manual entry
 * also ends in submitCode, which sends six-character codes to a presenter call picked by flow.
 * sendVerifyCode routes each flow to its next screen or presenter call. Back and finishPage both
 * ask for confirmation before leaving.
 */
package me.zennerel.user.account.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.View
import kotlinx.android.synthetic.main.user_activity_verify_captcha.*
import app.base.BaseWebActivity
import app.core.SettingsStore
import app.util.PermissionUtils
import app.util.PrefsUtils
import app.util.UiUtils
import me.zennerel.user.R
import login.session.SmsCodeObserver
import login.session.SmsCountDownTimer
import me.zennerel.user.account.fragment.ServiceContactDialogFragment
import account.presenter.VerifyCaptchaPresenter
import me.zennerel.user.widget.IdentifyingCodeView

class VerifyCaptchaActivity : BaseWebActivity() {

    /**
     * Created in onCreate. Every call goes through ?., so calls made before then do nothing.
     */
    var presenter: VerifyCaptchaPresenter? = null
    var countDownTimer: SmsCountDownTimer? = null
    var smsObserver: SmsCodeObserver? = null
    /**
     * Read from the intentUnbind extra and passed unchanged to the presenter and to
     * SetPasswordActivity.
     */
    private var isUnbind = false
    var fragment: ServiceContactDialogFragment? = null

    var phoneNumber = ""
    private var mVerifyCode = ""

    /**
     * Stays -1 when the extra is missing. In that case setTitleByType sets no title, and
     * submitCode falls to its else branch and calls verifyCaptcha.
     */
    private var whatIntent: Int = -1
    /**
     * Read only by flow 8 in sendVerifyCode: a value of 1 opens CompleteUserProfileActivity, and
     * any other value calls logoutAndFinish.
     */
    var isFresh: Int = -1

    var mMessageHandler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            // The obj of a 1001 message must be a String, or the cast throws.
            if (msg != null && msg.what == 1001) {
                mVerifyCode = msg.obj as String
                icv.setTexts(mVerifyCode)
                // Goes through the same length check as typed input, so a code that is not six
                // characters is shown but not sent.
                submitCode(mVerifyCode)
            }
        }
    }

    private fun showServiceContactDialog() {
        // Dismisses a visible earlier instance before showing a new one, so two copies never
        // stack.
        if (fragment?.let { it.isVisible } == true) {
            fragment?.dismiss()
        }
        fragment = ServiceContactDialogFragment.newInstance()
        showDialog(fragment)
    }

    private fun showExitDialog() {
        val messageTips = "验证码短信可能略有延迟，确定返回并重新开始"

        val builder = android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageTips)
                .setPositiveButton("", null)
                .setNegativeButton("", { dialogInterface, i ->
                    if (whatIntent == 8) {
                        // Only in flow 8 does confirming the exit reset SettingsStore.userId to 0
                        // before finishing.
                        SettingsStore.userId = 0
                    }
                    finish()
                })
        val dialog = builder.create()
        dialog.show()
    }

    private fun startGetCaptcha() {
        val intent = Intent(this, GetCaptchaActivity::class.java)
        // Opens GetCaptchaActivity as flow 5 with an empty phone number. A RESULT_OK reply
        // finishes this screen in onActivityResult.
        intent.putExtra("intentPhoneNumber", "")
        intent.putExtra("what_intent", 5)
        startActivityForResult(intent, 40113)
    }

    /**
     * The positive button opens the service-contact dialog.
     */
    fun showMessageDialog(messageContent: String?) {
        val builder = android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageContent)
                .setPositiveButton("", { dialog, which ->
                    showServiceContactDialog()
                })
                .setNegativeButton("", null)
        val dialog = builder.create()
        dialog.show()
    }

    private fun startSetPasswordForResult(requestCode: Int) {
        val intent = Intent(this, SetPasswordActivity::class.java)
        intent.putExtra("intentPhoneNumber", phoneNumber)
        intent.putExtra("intentVerifyCode", mVerifyCode)
        intent.putExtra("what_intent", whatIntent)
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK replies to request codes 40113, 40114 or 40115 finish this screen, and
        // each passes RESULT_OK up to the caller. Any other result leaves the screen open.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                40113 -> {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                40114 -> {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                40115 -> {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }

    override fun onBackPressed() {
        showExitDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_verify_captcha)
        presenter = VerifyCaptchaPresenter(this)
        initView()
    }

    override fun onDestroy() {
        cancelCountDown()
        presenter?.dismissLoading()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        if (smsObserver != null) {
            contentResolver.unregisterContentObserver(smsObserver)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Maps the flow to a label for the presenter. Flows 1, 5, 8 and -1 map to an empty string.
        var type: String = when (whatIntent) {
            2 -> "reset_password"
            3 -> "bind_phone"
            4 -> "rebind_old"
            6 -> "set_password"
            else -> ""
        }
        presenter?.handlePermissionResult(this, type, requestCode, permissions, grantResults)
    }

    override fun finishPage() {
        showExitDialog()
    }

    fun cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer?.cancel()
            // onFinish is called by hand after cancel so the timer's finish handling still runs.
            // The reference is then cleared, so a second call does nothing.
            countDownTimer?.onFinish()
            countDownTimer = null
        }
    }

    fun checkSmsPermission() {
        // Flows 1 and 4 skip the request once the stored flag is false. The default is true, so
        // the first visit still asks.
        if (whatIntent == 1 && PrefsUtils.getBoolean2(this, "sign_in_permission", true) == false) {
            return
        }
        if (whatIntent == 4 && PrefsUtils.getBoolean2(this, "rebind_phone_permission", true) == false) {
            return
        }
        if (PermissionUtils.hasAllPermissions(this, Manifest.permission.READ_SMS)) {
            registerSmsObserver()
        } else {
            // The answer arrives in onRequestPermissionsResult with request code 2311.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_SMS), 2311)
        }
    }

    private fun initView() {
        isUnbind = intent.getBooleanExtra("intentUnbind", false)
        phoneNumber = intent.getStringExtra("intentPhoneNumber") ?: ""
        whatIntent = intent.getIntExtra("what_intent", -1)
        isFresh = intent.getIntExtra("intentIsFresh", -1)
        presenter?.initCaptcha(whatIntent)
        setTitleByType()
        // Flows 4 and 6 show the number in display format and enable resend at once. Other flows
        // show the number with formatPhoneWithCode.
        if (whatIntent == 4 || whatIntent == 6) {
            // 设置电话号码
            tv_phone_number.text = UiUtils.formatPhoneForDisplay(phoneNumber)
            //设置提示文字
            tv_send_get_verify_code_tips.text = "点击按钮后，验证码短信将发送到："
            tv_reget_verify_code.isEnabled = true

            tv_reget_verify_code.setBackground(ContextCompat.getDrawable(this, R.drawable.user_reget_captcha_bg))
        } else {
            tv_phone_number.text = UiUtils.formatPhoneWithCode(phoneNumber)
        }
        tv_get_voice_captcha.text = ""
        tv_get_voice_captcha.setOnClickListener(View.OnClickListener {
            // The voice-captcha link sets geetestRequired to true before checkAccount, while the
            // resend button sets it to false.
            presenter?.geetestRequired = true
            presenter?.checkAccount(phoneNumber, isUnbind)
        })
        icv.setInputCompleteListener(object : IdentifyingCodeView.InputCompleteListener {
            override fun onInputComplete() {
                mVerifyCode = icv.getTextContent()
                submitCode(mVerifyCode)
            }

            override fun onInputReset() {}
        })


        tv_reget_verify_code.setOnClickListener {
            // The code view is cleared before the new request, so a stale code cannot be completed
            // and submitted.
            icv.clearCode()
            presenter?.geetestRequired = false
            presenter?.checkAccount(phoneNumber, isUnbind)
        }
        // The countdown is clamped: a missing extra gives 0, -5 becomes 0, and 90000 becomes
        // 60000.
        var time = intent.getLongExtra("intentCountdownTime", 0)
        if (time < 0) {
            time = 0L
        }
        if (time > 60000) {
            time = 60000
        }
        startCountDown(time)
        // The countdown starts before the permission check, so the resend view is already counting
        // while the permission prompt is up.
        checkSmsPermission()
    }

    fun registerSmsObserver() {
        // A SecurityException during registration is swallowed, and the screen then relies on
        // manual entry.
        try {
            smsObserver = SmsCodeObserver(this, mMessageHandler)
            contentResolver.registerContentObserver(Uri.parse("content://sms"), true, smsObserver)
        } catch (e: SecurityException) {
        }
    }

    private fun setTitleByType() {
        when (whatIntent) {
            1 -> setTitle(R.string.title_register)
            2 -> setTitle(R.string.title_reset_password)
            3 -> setTitle(R.string.title_bind_phone)
            4 -> setTitle(R.string.title_rebind_phone)
            5 -> {
                setTitle(R.string.title_rebind_phone_new)
                // Entering flow 5 sets rebind_phone_permission back to true, so flow 4 will ask
                // for SMS permission again.
                PrefsUtils.putBoolean2(this, "rebind_phone_permission", true)
            }
            6 -> setTitle(R.string.title_set_password)
            8 -> setTitle(R.string.title_bind_phone)
        }
    }

    /**
     * Unlike startSetPasswordForResult, this also passes intentUnbind and does not wait for a
     * result.
     */
    private fun startSetPasswordActivity(unbind: Boolean) {
        val intent = Intent(this, SetPasswordActivity::class.java)
        intent.putExtra("intentPhoneNumber", phoneNumber)
        intent.putExtra("intentVerifyCode", mVerifyCode)
        intent.putExtra("what_intent", whatIntent)
        intent.putExtra("intentUnbind", unbind)
        startActivity(intent)
    }

    fun submitCode(verifyCode: String?) {
        // A null or wrong-length code does nothing. Both callers store the code in mVerifyCode
        // first, so the branches that send mVerifyCode send the same value.
        if (verifyCode?.length == 6) {
            when (whatIntent) {
                3 ->
                    presenter?.bindPhoneWithCaptcha(phoneNumber, mVerifyCode, isUnbind)
                5 ->
                    presenter?.changePhoneWithCaptcha(phoneNumber, mVerifyCode, isUnbind)
                8 ->
                    presenter?.bindPhoneWithCaptcha(phoneNumber, mVerifyCode, isUnbind, "8")
                else -> {
                    presenter?.verifyCaptcha(phoneNumber, verifyCode, isUnbind)
                    // Click tracking runs only in the default branch.
                    presenter?.trackClickNext()
                }
            }
        }
    }

    fun startCountDown(time: Long) {
        tv_send_get_verify_code_tips.text = "短信已发送至"
        // The timer gets the resend view so it can update that view while counting down.
        countDownTimer = SmsCountDownTimer(tv_reget_verify_code, time)
        countDownTimer?.start()
    }

    fun sendVerifyCode(isUnbind: Boolean) {
        // Flows 1 and 2 open SetPasswordActivity, and 3 and 5 call the presenter. Flow 6 waits on
        // 40115, and flow 4 moves on to GetCaptchaActivity. Flow 8 depends on isFresh, and any
        // other value does nothing.
        when (whatIntent) {
            2,
            1 ->
                startSetPasswordActivity(isUnbind)
            3 ->
                presenter?.bindPhoneWithCaptcha(phoneNumber, mVerifyCode, isUnbind)
            5 ->
                presenter?.changePhoneWithCaptcha(phoneNumber, mVerifyCode, isUnbind)
            6 ->
                startSetPasswordForResult(40115)
            4 ->
                startGetCaptcha()
            8 -> {
                if (isFresh == 1) {
                    startActivity(Intent(this, CompleteUserProfileActivity::class.java))
                } else {
                    presenter?.logoutAndFinish()
                }
            }
        }
    }

}
