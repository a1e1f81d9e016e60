/*
 * Drives the phone-number registration screen, which collects a country code and a number, enables
 * the next button only when the number is valid for that country, and passes SMS-code requests and
 * social sign-in taps to PhoneRegisterPresenter. onCreate builds the presenter before initViews,
 * because the view setup calls the presenter and hands it every click and text subscription. The
 * activity keeps the current countryCode, and three places change it: the incoming intent, the
 * country picker result and its default. The SMS request and the verify-captcha screen both read
 * that code. Results from the country picker are handled here, and all other activity and
 * permission results go to the presenter.
 */
package me.zennerel.user.account.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import app.base.BaseWebActivity
import app.api.UrlConstants
import app.util.PrefsUtils
import app.util.RegexUtils
import app.util.UiUtils
import app.core.user.R
import account.presenter.PhoneRegisterPresenter
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.user_activity_verify_phone.*
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.user.account.fragment.ServiceContactDialogFragment
import java.util.concurrent.TimeUnit

class RegisterActivity : BaseWebActivity() {

    var presenter: PhoneRegisterPresenter? = null

    private var paddingLeft = 0

    var fragment: ServiceContactDialogFragment? = null

    private var phoneNumber = ""
    var countryCode: String? = ""

    companion object {

        /**
         * Request code for the country picker; it is compared in onActivityResult to pick that
         * result out from the ones the presenter handles.
         */
        private var requestCodeCountryCode = 10

        fun getRequestCode() : Int {
            return requestCodeCountryCode
        }

    }

    private fun initPhoneNumber() {
        phoneNumber = intent.getStringExtra("intentPhoneNumber") ?: ""

        // A number given as "code:number" carries its own country code
        if (phoneNumber.contains(":")) {
            // For example, "852:91234567" gives ["852", "91234567"], while "852:" gives only
            // ["852"] because trailing empty pieces are dropped, so getOrElse supplies an empty
            // number.
            val array = phoneNumber.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            countryCode = array[0]
            tv_country_code.text = String.format("+%s", array[0])
            det_phone_number.content = array.getOrElse(1) { "" }
        } else {
            // With no separator, the whole extra is the number and the country code falls back to
            // 86.
            countryCode = "86"
            tv_country_code.text = String.format("+86")
            det_phone_number.content = phoneNumber
        }

        // This runs only when the intent carried no number at all, in which case the presenter is
        // asked to read the device's phone number.
        if (TextUtils.isEmpty(phoneNumber)) {
            PrefsUtils.putBoolean2(this, "sign_in_permission", true)
            presenter?.readPhoneNumber()
        }
    }

    private fun showServiceContactDialog() {
        // A visible dialog is dismissed before its reference is replaced, so it is not left
        // showing with nothing pointing at it.
        fragment?.let {
            if (it.isVisible) {
                fragment?.dismiss()
            }
        }

        fragment = ServiceContactDialogFragment.newInstance()
        showDialog(fragment)
    }

    /**
     * The continue button repeats the SMS request with the unbind flag set to true, while the next
     * button sends false.
     */
    fun showPhoneBoundDialog() {
        AlertDialog.Builder(this)
                .setMessage("该手机号已绑定其他账号。若继续操作，将解绑原账号。")
                .setPositiveButton("继续注册", DialogInterface.OnClickListener { dialog, which ->
                    presenter?.requestSmsCode(countryCode ?: "", inputPhoneNumber, true)
                })
                .setNegativeButton("取消", null)
                .create()
                .show()
    }

    fun showMessageDialog(message: String?) {
        AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("联系客服", DialogInterface.OnClickListener { dialog, which -> showServiceContactDialog() })
                .setNegativeButton("取消", null)
                .create()
                .show()
    }

    fun fillPhoneNumber(phoneNum:String) {
        det_phone_number.content = phoneNum
        det_phone_number.setSelection()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // A new country code invalidates the typed number, so the field is cleared and the next
        // button is re-checked for the new country.
        if (requestCode == requestCodeCountryCode) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                countryCode = intent.getStringExtra("country_code")
                tv_country_code.text = String.format("+" + countryCode)
                det_phone_number.content = ""
                updateNextButton()
            }
        } else {
            // Every other request code goes to the presenter.
            presenter?.handleActivityResult(requestCode, resultCode, intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_verify_phone)
        // The presenter has to exist before initViews. If it were null, every
        // presenter?.addDisposable call would skip and no click would be bound.
        presenter = PhoneRegisterPresenter(this)
        presenter?.initSmsCodeHelper()
        // This is read by initViews for the left padding of the phone input, so it must be set
        // first.
        paddingLeft = UiUtils.dpToPx(this, 5f)
        initViews()
    }

    override fun onDestroy() {
        presenter?.release()
        presenter?.hideCaptchaDialog()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Every permission result is forwarded with the "read_phone_num" tag, whatever the request
        // code.
        presenter?.handlePermissionResult(this, "read_phone_num", requestCode, permissions, grantResults)
    }

    private fun bindClickListeners() {

        // Each tap stream keeps only the first click in any one-second window, so a double tap
        // cannot start two sign-ins or two requests. The subscriptions are held by the presenter.
        presenter?.addDisposable(RxView.clicks(iv_wechat_login)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { presenter?.signInWeixin() })
        )

        presenter?.addDisposable(RxView.clicks(iv_weibo_login)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { presenter?.signInWeibo() })
        )

        presenter?.addDisposable(RxView.clicks(iv_qq_login)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { presenter?.signInQq() })
        )

        presenter?.addDisposable(RxView.clicks(iv_huawei_login)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { presenter?.signInHuawei() })
        )

        presenter?.addDisposable(RxView.clicks(tv_country_code)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    startActivityForResult(Intent(this@RegisterActivity, CountryCodeActivity::class.java), getRequestCode())
                })
        )

        presenter?.addDisposable(RxView.clicks(tv_next)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { presenter?.requestSmsCode(countryCode ?: "", inputPhoneNumber, false) })
        )

        presenter?.addDisposable(RxView.clicks(tv_user_agreement_url)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    val intent = Intent(this@RegisterActivity, WebViewActivity::class.java)
                    intent.putExtra("url", UrlConstants.agreementUrl)
                    startActivity(intent)
                })
        )

        // Text changes are not throttled, so every edit re-checks whether the next button should
        // be enabled.
        presenter?.addDisposable(det_phone_number.contentChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { updateNextButton() })
        )
    }

    val inputPhoneNumber: String
        get() = det_phone_number.content

    /**
     * This joined form, not the raw input, is what startVerifyCaptchaActivity sends on.
     */
    private val formattedPhoneNumber: String
        get() = UiUtils.joinPhoneNumber(countryCode, inputPhoneNumber)

    private fun updateLoginButtons() {
        val showQQ = presenter?.isQqAvailable() ?: false
        val showWeChat = presenter?.isWeixinAvailable() ?: false
        val showWeibo = presenter?.isWeiboAvailable() ?: false
        val showHuawei = presenter?.isHuaweiAvailable() ?: false

        // When no provider is available the whole container is hidden, and otherwise each
        // provider's frame is shown or hidden on its own.
        if (!showQQ && !showWeChat && !showWeibo && !showHuawei) {
            ll_login_container.visibility = View.GONE
        } else {
            ll_login_container.visibility = View.VISIBLE

            if (showQQ) {
                fl_qq_login.visibility = View.VISIBLE
            } else {
                fl_qq_login.visibility = View.GONE
            }

            if (showWeChat) {
                fl_wechat_login.visibility = View.VISIBLE
            } else {
                fl_wechat_login.visibility = View.GONE
            }

            if (showWeibo) {
                fl_weibo_login.visibility = View.VISIBLE
            } else {
                fl_weibo_login.visibility = View.GONE
            }

            if (showHuawei) {
                fl_huawei_login.visibility = View.VISIBLE
            } else {
                fl_huawei_login.visibility = View.GONE
            }
        }
    }

    private fun initViews() {
        det_phone_number.findViewById<ImageView>(R.id.iv_show_account).visibility = View.GONE
        det_phone_number.findViewById<EditText>(R.id.et_content).setPadding(paddingLeft, 0, 0, 0)

        setTitle(R.string.title_register)

        det_phone_number.setHint("请输入手机号")

        // The container is made visible here, but updateLoginButtons, called below, may hide it
        // again.
        ll_login_container.visibility = View.VISIBLE
        ll_is_agree_protocol.visibility = View.VISIBLE

        // The phone number and country code are set before the listeners are bound.
        initPhoneNumber()
        updateLoginButtons()
        bindClickListeners()
        presenter?.observeCaptchaCountdown()
    }

    private fun updateNextButton() {
        // Validity depends on both the country code and the input, so a change to either must call
        // this again.
        if (RegexUtils.isValidPhoneForCountry(countryCode, inputPhoneNumber)) {
            tv_next.isEnabled = true
            tv_next.setTextColor(ContextCompat.getColor(this@RegisterActivity, R.color.zennerel_color_c6))
        } else {
            tv_next.isEnabled = false
            tv_next.setTextColor(ContextCompat.getColor(this@RegisterActivity, R.color.zennerel_color_c6_a05))
        }
    }

    /**
     * The countdown and unbind flag come from the caller and are passed through unchanged, with
     * what_intent fixed at 1.
     */
    fun startVerifyCaptchaActivity(countdownTime: Long, unbind: Boolean) {
        val intent = Intent(this@RegisterActivity, VerifyCaptchaActivity::class.java)
        intent.putExtra("what_intent", 1)
        intent.putExtra("intentPhoneNumber", formattedPhoneNumber)
        intent.putExtra("intentCountdownTime", countdownTime)
        intent.putExtra("intentUnbind", unbind)
        startActivity(intent)
    }
}
