/*
 * Runs the phone-number step shared by several account flows: the user picks a country code and
 * types a number, and the presenter sends an SMS code for it. The what_intent extra, read once in
 * initViews, chooses the title and later how proceedToNextStep opens VerifyCaptchaActivity. The
 * activity keeps the form state and decides when the next button is enabled. GetCaptchaPresenter
 * handles starting the captcha, sending the SMS and permission results, and it holds the Rx
 * subscriptions passed to it through addDisposable. The presenter must exist before initViews and
 * bindClickListeners run, because both reach it through safe calls that would otherwise do
 * nothing.
 */
package me.zennerel.user.account.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import app.core.SettingsStore
import app.api.UrlConstants
import app.activitystack.navigate
import app.util.UiUtils
import app.util.RegexUtils
import app.base.BaseWebActivity
import app.res.drawable2.AgreementChecker
import app.module.user.R
import account.presenter.GetCaptchaPresenter
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.user_activity_verify_phone.*
import kotlinx.android.synthetic.main.user_view_deletable_edit_text.view.*
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.user.account.fragment.ServiceContactDialogFragment
import java.util.concurrent.TimeUnit

class GetCaptchaActivity : BaseWebActivity() {
    private var presenter: GetCaptchaPresenter? = null
    /**
     * Comes from the what_intent extra and is -1 when the extra is absent. A value not matched in
     * initViews sets no title, and in proceedToNextStep it falls to the plain launch.
     */
    private var whatIntent = -1
    /**
     * Comes from the intentIsFresh extra and defaults to -1. It is only forwarded, unchanged, when
     * whatIntent is 8.
     */
    var isFresh = -1
    private var phoneNumber: String = ""
    /**
     * Holds the dialing code without the plus sign. It can become null if the picker result lacks
     * the extra, which is why the sendSmsCode calls substitute an empty string.
     */
    var countryCode: String? = ""
    /**
     * Start padding in pixels for the number input, converted from 5dp in onCreate before
     * initViews applies it.
     */
    private var paddingStart: Int = 0
    private var serviceContactDialog: ServiceContactDialogFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_verify_phone)
        // Order matters here: the presenter and the padding must be ready before initViews calls
        // startCaptcha and applies the padding, and before bindClickListeners registers its
        // subscriptions.
        presenter = GetCaptchaPresenter(this)
        paddingStart = UiUtils.dpToPx(this, 5f)
        initViews()
        bindClickListeners()
    }

    override fun finishPage() {
        handleBackPress()
    }

    override fun onRequestPermissionsResult(requestCode: Int,
        permissions: Array<String?>, grantResults: IntArray) {
        // Every permission result is forwarded to the presenter under the read_phone_num key; this
        // activity does not look at the codes.
        presenter?.handlePermissionResult(this, "read_phone_num", requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        presenter?.stopCountdown()
        presenter?.destroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        handleBackPress()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_COUNTRY_CODE -> {
                    if (data == null) return
                    countryCode = data.getStringExtra("country_code")
                    tv_country_code.text = "+$countryCode".format()
                    // The typed number is cleared because validity is judged per country, then the
                    // button state is recomputed for the new code.
                    det_phone_number.content = ""
                    setNextButtonEnabled()
                }
                // 40113 and 40114 are the request codes proceedToNextStep uses for whatIntent 3
                // and 5. An OK result from the verify screen closes this screen with OK too.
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

    private fun initViews() {
        det_phone_number.iv_show_account.visibility = View.GONE
        det_phone_number.et_content.setPadding(paddingStart, 0, 0, 0)
        det_phone_number.setHint("\u8bf7\u8f93\u5165\u624b\u673a\u53f7")
        initPhoneNumber()
        whatIntent = intent.getIntExtra("what_intent", -1)
        isFresh = intent.getIntExtra("intentIsFresh", -1)
        presenter?.startCaptcha(whatIntent)
        when (whatIntent) {
            2 -> {
                setTitle(R.string.title_reset_pwd)
            }
            3 -> {
                setTitle(R.string.title_bind_phone)
            }
            5 -> {
                setTitle(R.string.title_rebind_phone)
            }
            6 -> {
                setTitle(R.string.title_set_password)
            }
            8 -> {
                setTitle(R.string.title_bind_phone)
                tv_bind_phone_tips.visibility = View.VISIBLE
            }
        }
    }

    private fun bindClickListeners() {
        // Each throttled stream lets through only the first click in any one-second window, so
        // fast repeated taps open one picker or send one request.
        presenter?.addDisposable(RxView.clicks(tv_country_code).throttleFirst(1,
            TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
            startActivityForResult(Intent(this@GetCaptchaActivity,
                CountryCodeActivity::class.java), REQUEST_CODE_COUNTRY_CODE)
        })
        presenter?.addDisposable(RxView.clicks(tv_next).throttleFirst(1,
            TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
            // The last argument is false here; showBindConflictDialog repeats the same call with
            // true.
            presenter?.sendSmsCode(countryCode ?: "", getPhoneNumber(), false)
        })
        presenter?.addDisposable(RxView.clicks(tv_user_agreement_url).throttleFirst(1,
            TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("url", UrlConstants.agreementUrl)
            startActivity(intent)
        })
        presenter?.addDisposable(det_phone_number.contentChanges()
            .observeOn(AndroidSchedulers.mainThread()).subscribe{
            setNextButtonEnabled()
        })
        // This click is not throttled. It re-evaluates the button only when AgreementChecker
        // reports that the agreement is required.
        presenter?.addDisposable(RxView.clicks(iv_user_agreement).observeOn(AndroidSchedulers.mainThread()).subscribe{
            if (AgreementChecker.isAgreementRequired()) setNextButtonEnabled()
        })
    }

    private fun initPhoneNumber() {
        phoneNumber = intent.getStringExtra("intentPhoneNumber") ?: ""
        // The extra may carry the country code in front, as "code:number".
        if (phoneNumber.contains(":")) {
            // Example: "852:12345678" gives code 852 and number 12345678. "852:" splits into
            // ["852", ""], the empty tail is dropped, and getOrElse yields an empty number. Any
            // part after a second colon is ignored.
            val split = phoneNumber.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            countryCode = split[0]
            tv_country_code.text = "+%s".format(split[0])
            det_phone_number.content = split.getOrElse(1) { "" }
        } else {
            // Without a colon, the whole extra is taken as the number and the code defaults to 86.
            countryCode = "86"
            tv_country_code.text = "+86".format()
            det_phone_number.content = phoneNumber
        }
    }

    private fun setNextButtonEnabled() {
        // This is the one place the button state is derived. It needs both a number valid for the
        // current country and a passing agreement check.
        tv_next.isEnabled = RegexUtils.isValidPhoneForCountry(countryCode, getPhoneNumber())
                && AgreementChecker.isAgreementChecked(iv_user_agreement)
    }

    /**
     * Dispatches on whatIntent. Values 3 and 5 wait for a result so onActivityResult can close
     * this screen. Value 8 forwards isFresh without waiting. Any other value, including 2 and 6,
     * starts the verify screen plainly.
     */
    fun proceedToNextStep(kickOutTime: Long, gatewayChangePwd: Boolean) {
        when(whatIntent) {
            2 -> {
                launchVerifyActivity(kickOutTime)
            }

            3 -> {
                launchVerifyForResult(40113, kickOutTime, gatewayChangePwd)
            }

            5 -> {
                launchVerifyForResult(40114, kickOutTime, gatewayChangePwd)
            }

            8 -> {
                launchVerifyWithFresh(kickOutTime, isFresh, gatewayChangePwd)
            }

            else -> {
                launchVerifyActivity(kickOutTime)
            }
        }
    }

    private fun launchVerifyActivity(kickOutTime: Long) {
        startActivity(buildVerifyIntent(kickOutTime))
    }

    private fun launchVerifyForResult(requestCode: Int, kickOutTime: Long, gatewayChangePwd: Boolean) {
        val intent = buildVerifyIntent(kickOutTime)
        intent.putExtra("intentUnbind", gatewayChangePwd)
        startActivityForResult(intent, requestCode)
    }

    private fun launchVerifyWithFresh(kickOutTime: Long, intentIsFresh: Int, gatewayChangePwd: Boolean) {
        val intent = buildVerifyIntent(kickOutTime)
        intent.putExtra("intentIsFresh", intentIsFresh)
        intent.putExtra("intentUnbind", gatewayChangePwd)
        startActivity(intent)
    }

    /**
     * Builds the extras shared by every launch: the flow value, the number joined with the country
     * code by UiUtils, and kickOutTime under intentCountdownTime.
     */
    private fun buildVerifyIntent(kickOutTime: Long): Intent {
        val intent = Intent(this, VerifyCaptchaActivity::class.java)
        intent.putExtra("what_intent", whatIntent)
        intent.putExtra("intentPhoneNumber", getFormattedPhoneNumber())
        intent.putExtra("intentCountdownTime", kickOutTime)
        return intent
    }

    fun showContactServiceDialog(error: String?) {
        AlertDialog.Builder(this)
                .setMessage(error)
                .setPositiveButton("\u8054\u7cfb\u5ba2\u670d") {
                    _: DialogInterface?, _: Int ->
                    showServiceContactDialog()
                }
                .setNegativeButton("\u53d6\u6d88", null)
                .create()
                .show()
    }

    private fun showServiceContactDialog() {
        // A contact dialog that is still visible is dismissed first, so replacing the reference
        // does not leave an older one on screen.
        if (serviceContactDialog != null && serviceContactDialog?.isVisible!!) {
            serviceContactDialog?.dismiss()
        }
        serviceContactDialog = ServiceContactDialogFragment.newInstance()
        showDialog(serviceContactDialog)
    }

    fun showInvalidPhoneDialog() {
        AlertDialog.Builder(this)
                .setMessage("\u4f60\u8f93\u5165\u4e86\u65e0\u6548\u624b\u673a\u53f7\u7801\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165")
                .setPositiveButton("\u786e\u8ba4", null)
                .create()
                .show()
    }

    fun showBindConflictDialog() {
        AlertDialog.Builder(this)
                .setMessage("\u8be5\u624b\u673a\u53f7\u5df2\u7ed1\u5b9a\u5176\u4ed6\u8d26\u53f7\u3002\u82e5\u7ee7\u7eed\u64cd\u4f5c\uff0c\u5c06\u89e3\u7ed1\u539f\u8d26\u53f7\u3002")
                .setPositiveButton("\u7ee7\u7eed\u7ed1\u5b9a") { _, _ ->
                    presenter?.sendSmsCode(countryCode ?: "", getPhoneNumber(), true) }
                .setNegativeButton("\u53d6\u6d88", null)
                .create()
                .show()
    }

    /**
     * System back and finishPage both land here. With whatIntent 8, leaving needs confirmation.
     * Confirming sets the current user id to 0 and opens WelcomeActivity in a fresh task, clearing
     * this stack.
     */
    private fun handleBackPress() {
        if (whatIntent == 8) {
            AlertDialog.Builder(this)
                    .setMessage("\u9000\u51fa\u540e\u5c06\u8fd4\u56de\u81f3\u767b\u5f55\u9875\u9762\uff0c\u662f\u5426\u9000\u51fa\uff1f")
                    .setPositiveButton("\u7ee7\u7eed\u7ed1\u5b9a", null)
                    .setNegativeButton("\u786e\u8ba4\u9000\u51fa") { _: DialogInterface, _: Int ->
                        if (whatIntent == 8)
                            SettingsStore.userId = 0
                        navigate(this@GetCaptchaActivity, "/app/WelcomeActivity",
                                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    }
                    .create()
                    .show()
        } else {
            finish()
        }
    }

    /**
     * Reads the field live each time, so callers get what is typed now, not the initial extra.
     */
    fun getPhoneNumber(): String = det_phone_number.content

    fun getFormattedPhoneNumber(): String {
        return UiUtils.joinPhoneNumber(countryCode, getPhoneNumber())
    }

    fun setPhoneNumber(phoneNum: String) {
        det_phone_number.content = phoneNum
        det_phone_number.setSelection()
    }

    companion object {
        var REQUEST_CODE_COUNTRY_CODE = 10
    }
}
