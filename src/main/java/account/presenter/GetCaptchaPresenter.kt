/*
 * Drives sending an SMS verification code. A first request goes to requestCaptcha, and its success
 * opens a Geetest check; the check's result comes back through GeetestCallback into
 * sendGeetestSmsCode, which sends the SMS itself. startCaptcha must run first, because it records
 * the request type, subscribes to countdown events and creates the verifier that later steps use.
 * Send times are kept per request type, fed by this presenter's own successful sends and by
 * CaptchaCountdownTimeEvent, and they let a repeat send to the same full number within 60 seconds
 * skip the network call. stopCountdown clears every disposable, including that event subscription.
 */
package account.presenter

import android.annotation.SuppressLint
import android.telephony.TelephonyManager
import app.api.ApiClient
import app.base.BasePresenter
import app.core.SettingsStore
import app.device.monitor.NetworkManager
import app.event.JsonRxTransformers
import app.event.EventBus
import app.net.observer.impl.PwErrorObserver
import app.net.params.RequestParams
import app.res.drawable2.StringResourceIds
import app.util.UiUtils
import app.util.PrefsUtils
import app.util.RegexUtils
import com.geetest.sdk.GT3GeetestUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import login.session.CaptchaCallback
import login.session.Gt3Verifier
import login.session.SessionManager
import me.zennerel.core.model.PwError
import me.zennerel.user.account.activity.GetCaptchaActivity
import me.zennerel.user.event.CaptchaCountdownTimeEvent
import org.json.JSONObject

class GetCaptchaPresenter(
    activity: GetCaptchaActivity) : BasePresenter<GetCaptchaActivity>(activity) {
    private var telephonyManager: TelephonyManager? = null

    /**
     * True once an SMS send succeeded for wholePhoneNumber; reset on a failed send or when the
     * number changes.
     */
    private var codeSent: Boolean = false
    /**
     * Last send time in milliseconds for request types 2, 3, 5, 6 and 8; any other type has no
     * slot and is read as 0.
     */
    private var timestampIntent2: Long = 0L
    private var timestampIntent3: Long = 0L
    private var timestampIntent5: Long = 0L
    private var timestampIntent6: Long = 0L
    private var timestampIntent8: Long = 0L
    private var phoneNumber: String = ""
    /**
     * Stays -1 until startCaptcha sets it, and -1 maps to no timestamp slot.
     */
    private var requestType = -1
    private var wholePhoneNumber = "" // country code + phone number
    private var geetestHelper: Gt3Verifier? = null
    private var countdown: GT3GeetestUtils? = null

    @SuppressLint("MissingPermission", "HardwareIds")
    override fun onPermissionGranted(requestCode: Int) {
        super.onPermissionGranted(requestCode)
        if (requestCode == 2311) {
            @Suppress("DEPRECATION")
            phoneNumber = telephonyManager?.line1Number ?: ""
            // The view is filled only for a +86 prefix plus 11 digits (14 characters), with
            // substring(3) dropping the prefix; any other number is kept in the field but not
            // shown.
            if (phoneNumber.startsWith("+86") && phoneNumber.length == 14) {
                view?.setPhoneNumber(phoneNumber.substring(3))
            }
        }
    }

    override fun onPermissionDenied(requestCode: Int) {
        super.onPermissionDenied(requestCode)
        if (requestCode == 2311) {
            phoneNumber = ""
            // The denial is also stored as false under sign_in_permission.
            PrefsUtils.putBoolean2(view, "sign_in_permission", false)
        }
    }

    fun startCaptcha(requestType: Int) {
        this.requestType = requestType
        subscribeCountdownEvents()
        // The request type and the event subscription are set even when no view remains; the
        // verifier is built only with a live view.
        val view = view ?: return
        countdown = GT3GeetestUtils(view)
        countdown?.let {
            geetestHelper = Gt3Verifier(view, it, disposables)
            geetestHelper?.setOnRequestSMSListener(GeetestCallback(view, this))
        }
    }

    fun stopCountdown() {
        // Clearing disposables also ends the countdown event subscription, so timestamps stop
        // updating until subscribeCountdownEvents runs again.
        disposables.clear()
        countdown?.destory()
    }

    fun subscribeCountdownEvents() {
        val onCountdown = EventBus.getDefault().observe(CaptchaCountdownTimeEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Events with other whatIntent values are ignored.
                    when (it.whatIntent) {
                        2 -> timestampIntent2 = it.captchaTimestamp
                        3 -> timestampIntent3 = it.captchaTimestamp
                        5 -> timestampIntent5 = it.captchaTimestamp
                        6 -> timestampIntent6 = it.captchaTimestamp
                        8 -> timestampIntent8 = it.captchaTimestamp
                    }
                }
        addDisposable(onCountdown)
    }

    fun sendSmsCode(countryCode: String,
                    phoneNumber: String, pwLogin: Boolean) {
        // Check phone number
        if (!RegexUtils.isValidPhoneForCountry(countryCode, phoneNumber)) {
            view?.showInvalidPhoneDialog()
            return
        }
        // if no net, report failure
        if (!NetworkManager.isNetworkConnected(view)) {
            view?.showToast(StringResourceIds.err_http_req)
            return
        }
        // send sms code
        val params = RequestParams.create()
                .put("mobile", UiUtils.joinPhoneNumber(countryCode, phoneNumber))
                .put("source", SessionManager.toPushType(requestType))
                .put("accountType", 4)
                .put("unBinded", pwLogin)
        val body = params.toRequestBody()
        // Success here neither sends the SMS nor sets codeSent; it only starts the Geetest check,
        // which does nothing if startCaptcha never created geetestHelper.
        ApiClient.apiService.requestCaptcha(body)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : PwErrorObserver<JSONObject>() {
                    override fun onNext(t: JSONObject) {
                        view?.dismissLoading()
                        geetestHelper?.startGeetestVerification(pwLogin)
                    }

                    override fun onPwError(error: PwError) {
                        view?.dismissLoading()
                        if (error.code == 40303) {
                            view?.showContactServiceDialog(error.msg)
                        } else if (error.code == 40901) {
                            view?.showBindConflictDialog()
                        } else {
                            view?.showToastText(error.msg)
                        }
                    }

                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        addDisposable(d)
                    }
                })
    }

    fun sendGeetestSmsCode(countryCode: String,
                           phoneNumber: String, pwLogin: Boolean,
                           geetestChallenge: String,
                           geetestValidate: String,
                           geetestSeccode: String) {
        // Check phone number
        if (!RegexUtils.isValidPhoneForCountry(countryCode, phoneNumber)) {
            view?.showInvalidPhoneDialog()
            return
        }
        // 2. if no net, report failure
        if (!NetworkManager.isNetworkConnected(view)) {
            view?.showToast(StringResourceIds.err_http_req)
            return
        }
        // 3. ask for data
        val wholeNumber = UiUtils.joinPhoneNumber(countryCode, phoneNumber)
        // A different full number resets codeSent, so the 60-second reuse applies only to the
        // number last sent.
        if (wholePhoneNumber != wholeNumber)
            codeSent = false
        wholePhoneNumber = wholeNumber
        val lastTimestamp = when(requestType) {
            2 -> timestampIntent2
            3 -> timestampIntent3
            5 -> timestampIntent5
            6 -> timestampIntent6
            8 -> timestampIntent8
            else -> 0L
        }
        // Example: a code sent 15,000 ms ago for the same number skips the request and passes the
        // remaining 45,000 ms to the view.
        if (codeSent && System.currentTimeMillis() - lastTimestamp < 60_000) {
            val cooldown = getRemainingCooldown(lastTimestamp)
            view?.proceedToNextStep(cooldown, pwLogin)
            return
        }
        val params = RequestParams.create()
                .put("mobile", wholeNumber)
                .put("source", SessionManager.toPushType(requestType))
                .put("accountType", 4)
                .put("unBinded", pwLogin)
                .put("userId", SettingsStore.userId)
                .put("geetest_challenge", geetestChallenge)
                .put("geetest_validate", geetestValidate)
                .put("geetest_seccode", geetestSeccode)
        val body = params.toRequestBody()
        ApiClient.apiService.sendSms(body)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : PwErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun getDefaultMessage(): String? {
                        return "获取验证码失败"
                    }

                    override fun onPwError(error: PwError) {
                        // Clearing codeSent makes the next attempt send again instead of reusing
                        // the cooldown.
                        codeSent = false
                        countdown?.dismissGeetestDialog()
                        if (error.code == 40303) {
                            view?.showContactServiceDialog(error.msg)
                        } else if (error.code == 40901) {
                            view?.showBindConflictDialog()
                        } else {
                            view?.showToastText(error.msg)
                        }
                    }

                    override fun onNext(jsonObject: JSONObject) {
                        // Stores the send time under the current request type, so a repeat within
                        // 60 seconds is short-circuited above; the view gets the full 60,000 ms
                        // here.
                        codeSent = true
                        when(requestType) {
                            2 -> timestampIntent2 = System.currentTimeMillis()
                            3 -> timestampIntent3 = System.currentTimeMillis()
                            5 -> timestampIntent5 = System.currentTimeMillis()
                            6 -> timestampIntent6 = System.currentTimeMillis()
                            8 -> timestampIntent8 = System.currentTimeMillis()
                        }
                        countdown?.dismissGeetestDialog()
                        view?.proceedToNextStep(60_000, pwLogin)
                    }
                })
    }

    /**
     * Returns 60,000 minus the elapsed milliseconds; the only caller runs this when under 60
     * seconds have passed, so the value there is positive, e.g. 40,000 after 20 seconds.
     */
    fun getRemainingCooldown(lastTimestamp: Long): Long {
        val diff = System.currentTimeMillis() - lastTimestamp
        return 60_000L - diff
    }

    /**
     * Hands a passed Geetest check to the presenter, reading the country code (empty if null) and
     * the phone number from the activity at that moment.
     */
    class GeetestCallback(private val activity: GetCaptchaActivity,
                          private val presenter: GetCaptchaPresenter) : CaptchaCallback {
        override fun onVerified(pwLogin: Boolean,
                                challenge: String?, validate: String?, seccode: String?) {
            val cc = activity.countryCode
            presenter.sendGeetestSmsCode(cc ?: "", activity.getPhoneNumber(), pwLogin,
                    challenge!!, validate!!, seccode!!)
        }
    }
}
