/*
 * Presenter for a phone-verification screen that sends and checks captcha codes and binds or
 * changes the account's mobile number. It builds request parameters, posts them through ApiClient
 * and routes each result back to the activity. initCaptcha must run first: it stores verifyType,
 * which later requests turn into their "source" field, and creates the Geetest helper. A typical
 * path is checkAccount, then a Geetest challenge in smsHelper, then GeetestListener, then
 * sendSmsCode or sendVoiceCode, and finally verifyCaptcha, bindPhoneWithCaptcha or
 * changePhoneWithCaptcha. Every subscription is added to the shared disposables so it can be
 * released with the presenter.
 */
package account.presenter

import android.app.Activity
import android.text.TextUtils
import app.core.SettingsStore
import app.cache.user.AccountRepository
import app.cache.user.UserDao
import app.event.EventBus
import app.event.JsonRxTransformers
import app.main.launch.MainLauncher
import app.api.ApiClient
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.packet.CoreServiceConnector
import app.util.UiUtils
import app.util.PrefsUtils
import app.base.BasePresenter
import com.geetest.sdk.GT3GeetestUtils
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.PwError
import me.zennerel.user.account.activity.VerifyCaptchaActivity
import me.zennerel.user.event.CaptchaCountdownTimeEvent
import org.json.JSONObject
import user.R
import login.session.CaptchaCallback
import login.session.Gt3Verifier
import login.session.SessionManager

class VerifyCaptchaPresenter(activity: VerifyCaptchaActivity) : BasePresenter<VerifyCaptchaActivity>(activity) {
    /**
     * Stays null until initCaptcha runs, so a call to checkAccount before that skips the Geetest
     * step without any error.
     */
    private var smsHelper: Gt3Verifier? = null
    private var loadingDialog: GT3GeetestUtils? = null
    /**
     * Public, and read by GeetestListener each time a challenge passes to choose between the voice
     * request and the SMS request.
     */
    var geetestRequired = false
    /**
     * Holds -1 until initCaptcha sets it. It feeds SessionManager.toPushType and gates the
     * branches for values 1, 4 and 8.
     */
    private var verifyType = -1

    /**
     * Bridges the Geetest callback back into the presenter, passing the activity's current phone
     * number and the three challenge tokens.
     */
    class GeetestListener(private val activity: VerifyCaptchaActivity, private val presenter: VerifyCaptchaPresenter) : CaptchaCallback {
        override fun onVerified(normalCall: Boolean, geetestChallenge: String?, geetestValidate: String?, geetestSeccode: String?) {
            if (presenter.geetestRequired) {
                // The !! assertions throw a NullPointerException if the verifier reports success
                // with any null token.
                presenter.sendVoiceCode(activity.phoneNumber, normalCall, geetestChallenge!!, geetestValidate!!, geetestSeccode!!)
            } else {
                presenter.sendSmsCode(activity.phoneNumber, normalCall, geetestChallenge!!, geetestValidate!!, geetestSeccode!!)
            }
        }
    }

    override fun onPermissionDenied(request: Int) {
        // Only request code 2311 is handled. A denial with verifyType 4 also stores false under
        // "rebind_phone_permission".
        if (request == 2311) {
            if (verifyType == 4) {
                PrefsUtils.putBoolean2(view, "rebind_phone_permission", false)
            }
        }
    }

    override fun onPermissionGranted(request: Int) {
        if (request == 2311) {
            // After permission is granted, the activity is asked to start its SMS observer.
            view?.registerSmsObserver()
        }
    }

    /**
     * The view is applied as the receiver, so nothing is created if the view is already gone, and
     * smsHelper then stays null.
     */
    fun initCaptcha(verifyType: Int) {
        this.verifyType = verifyType
        view?.apply {
            loadingDialog = GT3GeetestUtils(this)
            loadingDialog?.let {
                // The verifier gets the presenter's disposables so its subscriptions are released
                // together with this presenter's own.
                smsHelper = Gt3Verifier(this, it, disposables)
                smsHelper?.setOnRequestSMSListener(GeetestListener(this, this@VerifyCaptchaPresenter))
            }
        }
    }

    fun dismissLoading() {
        // destroy() runs before the dialog is dismissed.
        destroy()
        loadingDialog?.destory()
    }

    fun trackClickNext() {
        if (verifyType == 1) {
            // The event is tracked only when verifyType is 1, and it is sent with an empty JSON
            // properties object.
            SensorsDataAPI.sharedInstance(view).track("clickAuthCodeNext", JSONObject())
        }
    }

    fun logoutAndFinish() {
        // The current user is cleared before reconnecting and launching the main screen, so those
        // steps run without a signed-in user.
        SessionManager.setUpCurrentUser(null)
        CoreServiceConnector.connect()
        MainLauncher.create().launch(view)
        view?.finish()
    }

    /**
     * Unlike sendSmsCode, this adds smsType 1, and on success it only shows a toast, with no
     * countdown or event.
     */
    fun sendVoiceCode(phoneNumber: String, normalCall: Boolean, geetestChallenge: String, geetestValidate: String,
                      geetestSeccode: String) {
        val params = RequestParams.create()
        params.put("mobile", phoneNumber)
        params.put("source", SessionManager.toPushType(verifyType))
        params.put("smsType", 1)
        params.put("unBinded", normalCall)
        params.put("userId", SettingsStore.userId)
        params.put("geetest_challenge", geetestChallenge)
        params.put("geetest_validate", geetestValidate)
        params.put("geetest_seccode", geetestSeccode)
        val body = params.toRequestBody()
        ApiClient.apiService.sendSms(body).compose(JsonRxTransformers.scheduledJsonTransformer()).subscribe(object : ToastErrorObserver<JSONObject>() {
            override fun onSubscribe(d: Disposable) {
                disposables.add(d)
            }

            override fun onNext(jsonObject: JSONObject) {
                loadingDialog?.dismissGeetestDialog()
                view?.showToast(R.string.voice_captcha_had_been_sent)
            }

            // Overridden only to close the Geetest dialog after a failed request.
            override fun onPwError(error: PwError) {
                loadingDialog?.dismissGeetestDialog()
            }
        })
    }

    fun sendSmsCode(phoneNumber: String, normalCall: Boolean, geetestChallenge: String, geetestValidate: String,
                    geetestSeccode: String) {
        val params = RequestParams.create()
        params.put("mobile", phoneNumber)
        params.put("source", SessionManager.toPushType(verifyType))
        params.put("userId", SettingsStore.userId)
        params.put("unBinded", normalCall)
        params.put("geetest_challenge", geetestChallenge)
        params.put("geetest_validate", geetestValidate)
        params.put("geetest_seccode", geetestSeccode)
        val body = params.toRequestBody()
        ApiClient.apiService.sendSms(body).compose(JsonRxTransformers.scheduledJsonTransformer()).subscribe(object : PwErrorObserver<JSONObject>() {
            override fun onSubscribe(d: Disposable) {
                disposables.add(d)
            }

            override fun onNext(jsonObject: JSONObject) {
                // The event carries verifyType and the send time, for listeners that track the
                // countdown. The view then counts down 60000 ms, which is 60 seconds.
                EventBus.getDefault().post(CaptchaCountdownTimeEvent(verifyType, System.currentTimeMillis()))
                loadingDialog?.dismissGeetestDialog()
                view?.startCountDown(60000L)
            }

            override fun onPwError(error: PwError) {
                loadingDialog?.dismissGeetestDialog()
                // Error code 40303 gets a message dialog, and every other error text is shown as a
                // toast.
                if (error.code == 40303) {
                    view?.showMessageDialog(error.msg)
                } else {
                    view?.showToastText(error.msg)
                }
            }

            // Supplies a fixed text to the observer when the error gives none.
            override fun getDefaultMessage(): String {
                return "获取验证码失败"
            }
        })
    }

    /**
     * source defaults to "3". Only "3" and "8" trigger follow-up work on success, so any other
     * value just closes the loading indicator.
     */
    fun bindPhoneWithCaptcha(phoneNumber: String, captcha: String, isNew: Boolean, source: String = "3") {
        val params = RequestParams.create()
        params.put("mobile", phoneNumber)
        params.put("code", captcha)
        params.put("unBinded", isNew)
        params.put("source", source)
        val body = params.toRequestBody()
        ApiClient.apiService.bindMobile(body).compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        // The loading indicator opens as soon as the request is subscribed, and
                        // both onNext and onPwError close it.
                        view?.showLoading(false)
                        disposables.add(d)
                    }

                    override fun onNext(jsonObject: JSONObject) {
                        view?.dismissLoading()
                        // For source "3", the saved login account and the local mobile number are
                        // updated, and the screen finishes with RESULT_OK.
                        if (source == "3") {
                            val userId = SettingsStore.userId
                            // The login account is updated only for a non-empty number and a
                            // non-zero userId.
                            if (!TextUtils.isEmpty(phoneNumber) && userId != 0) {
                                if (phoneNumber.contains(":")) {
                                    // A value such as "852:12345678" splits into s[0]="852" and
                                    // s[1]="12345678", so the call becomes
                                    // updateLoginAccount(userId, "12345678", "852"). A number
                                    // without a colon falls through to the "86" branch.
                                    val s: Array<String> = phoneNumber.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                    AccountRepository.updateLoginAccount(userId, s[1], s[0]).subscribe()
                                } else {
                                    AccountRepository.updateLoginAccount(userId, phoneNumber, "86").subscribe()
                                }
                            }
                            // The stored mobile is passed through UiUtils.stripChinaCode. This
                            // runs even when the userId check above failed.
                            UserDao.updateMobile(UiUtils.stripChinaCode(phoneNumber))
                                    .subscribe()
                            view?.setResult(Activity.RESULT_OK)
                            view?.finish()
                        } else if (source == "8") {
                            // For source "8", the local mobile is updated only when verifyType is
                            // also 8. The screen then moves on through sendVerifyCode instead of
                            // finishing.
                            if (verifyType == 8) {
                                UserDao.updateMobile(UiUtils.stripChinaCode(phoneNumber)).subscribe()
                            }
                            view?.sendVerifyCode(isNew)
                        }
                    }

                    override fun onPwError(error: PwError) {
                        view?.dismissLoading()
                    }

                    override fun getDefaultMessage(): String {
                        return "该手机号已被绑定"
                    }
                })
    }

    /**
     * Sends bindMobile with source fixed at 4. On success it does the same account and mobile
     * updates as the source "3" path, shows a toast and finishes with RESULT_OK.
     */
    fun changePhoneWithCaptcha(phoneNumber: String, captcha: String, isNew: Boolean) {
        val params = RequestParams.create()
        params.put("mobile", phoneNumber)
        params.put("code", captcha)
        params.put("unBinded", isNew)
        params.put("source", 4)
        val body = params.toRequestBody()

        ApiClient.apiService.bindMobile(body).compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        disposables.add(d)
                    }

                    override fun onNext(jsonObject: JSONObject) {
                        view?.dismissLoading()
                        view?.showToastText("手机号更换成功")
                        val userId = SettingsStore.userId
                        if (!TextUtils.isEmpty(phoneNumber) && userId != 0) {
                            if (phoneNumber.contains(":")) {
                                // The split works as in bindPhoneWithCaptcha: the part before the
                                // colon is the area code and the part after it is the number.
                                val s: Array<String> = phoneNumber.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                AccountRepository.updateLoginAccount(userId, s[1], s[0]).subscribe()
                            } else {
                                AccountRepository.updateLoginAccount(userId, phoneNumber, "86").subscribe()
                            }
                        }
                        UserDao.updateMobile(UiUtils.stripChinaCode(phoneNumber))
                                .subscribe()
                        view?.setResult(Activity.RESULT_OK)
                        view?.finish()
                    }

                    override fun onPwError(error: PwError) {
                        view?.dismissLoading()
                    }

                    override fun getDefaultMessage(): String {
                        return "验证码错误，请重新输入"
                    }
                })
    }

    /**
     * This only checks the code on the server. On success it hands isNew to sendVerifyCode and
     * saves no local data.
     */
    fun verifyCaptcha(phoneNumber: String, captcha: String, isNew: Boolean) {
        val params = RequestParams.create()
        params.put("mobile", phoneNumber)
        params.put("source", SessionManager.toPushType(verifyType))
        params.put("code", captcha)
        params.put("unBinded", isNew)
        // userId is sent only when verifyType is 8.
        if (verifyType == 8) {
            params.put("userId", SettingsStore.userId)
        }
        val body = params.toRequestBody()
        ApiClient.apiService.verifySmsCode(body)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        disposables.add(d)
                    }

                    override fun onNext(jsonObject: JSONObject) {
                        view?.dismissLoading()
                        view?.sendVerifyCode(isNew)
                    }

                    override fun onPwError(error: PwError) {
                        view?.dismissLoading()
                    }

                    override fun getDefaultMessage(): String {
                        return "验证失败"
                    }
                })
    }

    /**
     * Sends a requestCaptcha call with accountType 4. Despite the endpoint name, success here only
     * opens the Geetest challenge, and the SMS itself is sent later from GeetestListener.
     */
    fun checkAccount(phoneNumber: String, isNew: Boolean) {
        val params = RequestParams.create()
        params.put("mobile", phoneNumber)
        params.put("source", SessionManager.toPushType(verifyType))
        params.put("accountType", 4)
        params.put("unBinded", isNew)

        val body = params.toRequestBody()
        // check account
        ApiClient.apiService.requestCaptcha(body).compose(JsonRxTransformers.scheduledJsonTransformer()).subscribe(object : PwErrorObserver<JSONObject>() {
            override fun onSubscribe(d: Disposable) {
                view?.showLoading(false)
                // This uses addDisposable, while the other requests call disposables.add directly.
                addDisposable(d)
            }

            override fun onNext(t: JSONObject) {
                view?.dismissLoading()
                // isNew is passed into the challenge and returns through GeetestListener as
                // normalCall, then goes out as the "unBinded" field.
                smsHelper?.startGeetestVerification(isNew)
            }

            override fun onPwError(error: PwError) {
                view?.dismissLoading()
                if (error.code == 40303) {
                    view?.showMessageDialog(error.msg)
                } else {
                    view?.showToastText(error.msg)
                }
            }
        })
    }

}
