/*
 * Drives a phone-number registration screen: it can prefill the number from the SIM's line number,
 * then gets an SMS code in two stages. requestSmsCode first calls the captcha endpoint and, on
 * success, starts a Geetest check through Gt3Verifier. CaptchaVerifyListener passes the check's
 * challenge, validate and seccode values to requestSmsCodeWithGeetest, which sends the SMS unless
 * a countdown for the same number is still running, and then opens the verify screen with the time
 * left. countdownActive, lastSmsTime and wholePhoneNumber are the shared state that throttles
 * resends, and lastSmsTime can also be set by a CaptchaCountdownTimeEvent. initSmsCodeHelper has
 * to run before requestSmsCode, or the Geetest step never starts.
 */
package account.presenter

import app.res.drawable2.StringResourceIds
import login.session.CaptchaCallback
import login.session.Gt3Verifier
import login.session.SessionManager
import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.app.ActivityCompat
import android.telephony.TelephonyManager
import app.core.SettingsStore
import app.device.monitor.NetworkManager
import app.event.EventBus
import app.event.JsonRxTransformers
import app.api.ApiClient
import app.net.observer.impl.PwErrorObserver
import app.net.params.RequestParams
import app.util.PermissionUtils
import app.util.PrefsUtils
import app.util.RegexUtils
import app.util.UiUtils
import com.geetest.sdk.GT3GeetestUtils
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import me.zennerel.core.model.PwError
import me.zennerel.user.account.activity.RegisterActivity
import me.zennerel.user.event.CaptchaCountdownTimeEvent
import org.json.JSONObject

class PhoneRegisterPresenter(activity: RegisterActivity) : SocialLoginPresenter<RegisterActivity>(activity) {
    private var smsCodeHelper: Gt3Verifier? = null
    /**
     * Set to true after a successful send, and cleared on a send error or when a different number
     * is entered.
     */
    private var countdownActive: Boolean = false
    /**
     * Time of the last sent code in milliseconds, or 0 before any send; it is set by a successful
     * send or by a countdown event whose whatIntent is 1.
     */
    private var lastSmsTime: Long = 0
    private var captchaDialog: GT3GeetestUtils? = null
    private var phoneNumber: String = ""
    private var telephonyManager: TelephonyManager? = null
    /**
     * Country code joined with the local number from the last requestSmsCodeWithGeetest call, used
     * to tell whether the number has changed.
     */
    private var wholePhoneNumber: String = ""

    override fun onPermissionDenied(requestCode: Int) {
        super.onPermissionDenied(requestCode)
        // 2311 is the request code readPhoneNumber uses when it asks for READ_SMS and
        // READ_PHONE_STATE.
        if (requestCode == 2311) {
            phoneNumber = ""
            PrefsUtils.putBoolean2(view, "sign_in_permission", false)
        }
    }

    @SuppressLint("MissingPermission", "HardwareIds")
    override fun onPermissionGranted(requestCode: Int) {
        super.onPermissionGranted(requestCode)
        if (requestCode == 2311) {
            try {
                // If line1Number throws SecurityException, the exception is ignored: phoneNumber
                // keeps its earlier value and nothing is filled in.
                phoneNumber = telephonyManager?.line1Number ?: ""
                // Only a "+86" number with 11 local digits is filled in, without its prefix
                if (phoneNumber.startsWith("+86") && phoneNumber.length == 14) {
                    view?.fillPhoneNumber(phoneNumber.substring(3))
                }
            } catch (e: SecurityException) {
            }
        }
    }

    class CaptchaVerifyListener(private val activity: RegisterActivity, private val presenter: PhoneRegisterPresenter) : CaptchaCallback {
        override fun onVerified(unBinded: Boolean, geetestChallenge: String?, geetestValidate: String?, geetestSeccode: String?) {
            // Country code and number are read from the activity when the check finishes, not when
            // it started, and the three Geetest values are asserted non-null, so a null one throws
            // NullPointerException.
            presenter.requestSmsCodeWithGeetest(activity.countryCode ?: "", activity.inputPhoneNumber, unBinded, geetestChallenge!!, geetestValidate!!, geetestSeccode!!)
        }
    }

    fun hideCaptchaDialog() {
        captchaDialog?.destory()
    }

    @SuppressLint("MissingPermission", "HardwareIds")
    fun readPhoneNumber() {
        view?.let { act ->
            telephonyManager = act.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            if (!PermissionUtils.hasAllPermissions(act, Manifest.permission.READ_SMS) || !PermissionUtils.hasAllPermissions(act, Manifest.permission.READ_PHONE_STATE)) {
                ActivityCompat.requestPermissions(act, arrayOf(Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE), 2311)
            } else {
                phoneNumber = telephonyManager?.line1Number ?: ""
                if (phoneNumber.startsWith("+86") && phoneNumber.length == 14) {
                    act.fillPhoneNumber(phoneNumber.substring(3))
                }
            }

        }
    }

    /**
     * The dialog and verifier share compositeDisposable, so their subscriptions are disposed along
     * with the presenter's.
     */
    fun initSmsCodeHelper() {
        view?.let { act ->
            captchaDialog = GT3GeetestUtils(act)
            smsCodeHelper = Gt3Verifier(act, captchaDialog!!, compositeDisposable)
            smsCodeHelper?.setOnRequestSMSListener(CaptchaVerifyListener(act, this))
        }
    }

    fun observeCaptchaCountdown() {
        // Events are handled on the main thread, and only whatIntent 1 moves lastSmsTime, which
        // then feeds the 60 second check in requestSmsCodeWithGeetest.
        val disposable = EventBus.getDefault().observe(CaptchaCountdownTimeEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<CaptchaCountdownTimeEvent> {
                    override fun accept(event: CaptchaCountdownTimeEvent) {
                        if (event.whatIntent == 1) {
                            lastSmsTime = event.captchaTimestamp
                        }
                    }
                })
        addDisposable(disposable)
    }

    fun requestSmsCode(countryCode: String, phoneNumber: String, unBinded: Boolean) {
        // The number is checked before the network, and either failure shows a toast and sends no
        // request.
        if (!RegexUtils.isValidPhoneForCountry(countryCode, phoneNumber)) {
            view?.showToast(StringResourceIds.format_error_phone_number)
            return
        } else if (!NetworkManager.isNetworkConnected(view)) {
            view?.showToast(StringResourceIds.err_http_req)
            return
        }

        val requestParams = RequestParams.create()
        requestParams.put("mobile", UiUtils.joinPhoneNumber(countryCode, phoneNumber))
        requestParams.put("source", SessionManager.toPushType(1))
        requestParams.put("accountType", 4)
        requestParams.put("unBinded", unBinded)

        ApiClient.apiService.requestCaptcha(requestParams.toRequestBody())
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : PwErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        // The loading indicator shown here is dismissed in both onNext and
                        // onPwError.
                        view?.showLoading(false)
                        addDisposable(d)
                    }

                    override fun onNext(t: JSONObject) {
                        view?.dismissLoading()
                        // A successful captcha call does not send the SMS itself. It starts the
                        // Geetest check, whose result comes back through CaptchaVerifyListener.
                        smsCodeHelper?.startGeetestVerification(unBinded)
                    }

                    override fun onPwError(error: PwError) {
                        view?.dismissLoading()
                        // 40303 shows the server message in a dialog, 40901 shows the phone-bound
                        // dialog, and any other code shows the message as a toast.
                        if (error.code == 40303) {
                            view?.showMessageDialog(error.msg)
                        } else if (error.code == 40901) {
                            view?.showPhoneBoundDialog()
                        } else {
                            view?.showToastText(error.msg)
                        }
                    }
                })
    }

    fun requestSmsCodeWithGeetest(countryCode: String, phoneNumber: String, unbinded: Boolean, geetestChallenge: String, geetestValidate: String, geetestSeccode: String) {
        if (!RegexUtils.isValidPhoneForCountry(countryCode, phoneNumber)) {
            view?.showToast(StringResourceIds.format_error_phone_number)
            return
        } else if (!NetworkManager.isNetworkConnected(view)) {
            view?.showToast(StringResourceIds.err_http_req)
            return
        }

        val wholePhoneNumber = UiUtils.joinPhoneNumber(countryCode, phoneNumber)
        // A different number clears the countdown, so it is sent at once whatever lastSmsTime
        // says.
        if (this.wholePhoneNumber != wholePhoneNumber) {
            countdownActive = false
        }
        this.wholePhoneNumber = wholePhoneNumber

        // A new code for the same number is only requested once the 60 second countdown is over
        val waitingTime = System.currentTimeMillis() - lastSmsTime
        // For example, with the same number and a send 20000 ms ago, no request is made, and the
        // else branch opens the verify screen with 40000 ms left. An error also clears
        // countdownActive, so the next attempt goes through.
        if (!countdownActive || waitingTime >= 60000L) {
            val requestParams = RequestParams.create()
            requestParams.put("mobile", wholePhoneNumber)
            requestParams.put("source", SessionManager.toPushType(1))
            requestParams.put("accountType", 4)
            requestParams.put("unBinded", unbinded)
            requestParams.put("smsType", 0)
            requestParams.put("userId", SettingsStore.userId)
            requestParams.put("geetest_challenge", geetestChallenge)
            requestParams.put("geetest_validate", geetestValidate)
            requestParams.put("geetest_seccode", geetestSeccode)

            ApiClient.apiService.sendSms(requestParams.toRequestBody())
                    .compose(JsonRxTransformers.scheduledJsonTransformer())
                    .subscribe(object : PwErrorObserver<JSONObject>() {
                        // An empty default message is used when the error carries no text of its
                        // own.
                        override fun getDefaultMessage(): String {
                            return ""
                        }

                        override fun onSubscribe(d: Disposable) {
                            addDisposable(d)
                        }

                        override fun onNext(t: JSONObject) {
                            // Starts the countdown from the moment the server accepted the send.
                            countdownActive = true
                            lastSmsTime = System.currentTimeMillis()
                            captchaDialog?.dismissGeetestDialog()
                            // The verify screen always starts with the full 60000 ms after a fresh
                            // send.
                            view?.startVerifyCaptchaActivity(60000L, unbinded)
                        }

                        override fun onPwError(error: PwError) {
                            countdownActive = false
                            captchaDialog?.dismissGeetestDialog()
                            if (error.code == 40303) {
                                view?.showMessageDialog(error.msg)
                            } else if (error.code == 40901) {
                                view?.showPhoneBoundDialog()
                            } else {
                                view?.showToastText(error.msg)
                            }
                        }
                    })

            // The tracking event fires when the request is issued, before any response, so failed
            // sends are counted too.
            SensorsDataAPI.sharedInstance(view).track("clickTelephoneNext", JSONObject())

        } else {
            // Opens the verify screen without sending, passing the rest of the 60 seconds measured
            // from lastSmsTime.
            view?.startVerifyCaptchaActivity(60000L - (System.currentTimeMillis() - lastSmsTime), unbinded)
        }
    }
}
