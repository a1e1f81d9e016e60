/*
 * Drives phone-number login in two stages: getting an SMS code through a captcha round, then
 * trading that code for tokens and a user record. sendSmsCode asks the server for a captcha and,
 * on success, starts the Geetest check. GeetestCallback feeds the passed check into
 * sendSmsCodeWithGeetest, which sends the SMS and starts a 60-second countdown. loginWithCaptcha
 * exchanges the code for a token, then loginAndFetchUser fetches, maps and saves the profile,
 * stores the tokens under the user id and routes to profile completion or the main screen.
 * initGeetest must run before sendSmsCode, because the verifier fields it sets stay null until
 * then.
 */
package account.presenter

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import app.core.AppConfig
import app.core.AppState
import app.core.SettingsStore
import app.cache.user.AccountRepository
import app.cache.user.UserDao
import app.event.JsonRxTransformers
import app.event.EventBus
import app.main.launch.MainLauncher
import app.api.ApiClient
import app.net.observer.impl.PwErrorObserver
import app.net.params.RequestParams
import app.device.monitor.NetworkManager
import app.util.PrefsUtils
import app.util.RegexUtils
import app.util.UiUtils
import app.lib.user.R
import login.session.Gt3Verifier
import login.session.SessionManager
import com.geetest.sdk.GT3GeetestUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import me.zennerel.core.device.DeviceHelper
import me.zennerel.core.event.VersionEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.user.PWTokenModel
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.user.account.activity.CompleteUserProfileActivity
import me.zennerel.user.account.activity.PhoneLoginActivity
import me.zennerel.user.event.CaptchaCountdownTimeEvent
import org.json.JSONObject
import java.util.Locale

class PhoneLoginPresenter(activity: PhoneLoginActivity) : SocialLoginPresenter<PhoneLoginActivity>(activity) {

    private var telephonyManager: TelephonyManager? = null
    /**
     * Both are set only by initGeetest; until then every ?. call on them is skipped, so a captcha
     * success or SMS result leaves the dialog untouched.
     */
    private var smsCodeSender: Gt3Verifier? = null
    private var geetestVerifier: GT3GeetestUtils? = null
    /**
     * Holds the raw line number read when permission is granted, including any +86 prefix, and is
     * reset to empty on denial.
     */
    var phoneNumber = ""

    override fun onPermissionDenied(requestCode: Int) {
        super.onPermissionDenied(requestCode)
        // Only request 2311 is handled; denial clears the number and records false under
        // "sign_in_permission".
        if (requestCode == 2311) {
            phoneNumber = ""
            PrefsUtils.putBoolean2(view, "sign_in_permission", false)
        }
    }

    @SuppressLint("MissingPermission", "HardwareIds")
    override fun onPermissionGranted(requestCode: Int) {
        super.onPermissionGranted(requestCode)
        if (requestCode == 2311) {
            // Falls back to an empty string when the manager or its line number is null, so the
            // prefix check below then fails.
            phoneNumber = telephonyManager?.line1Number ?: ""
            // "+86" plus 11 local digits gives 3 + 11 = 14 characters; only that shape reaches the
            // view, and any other number leaves the view's field unchanged.
            if (phoneNumber.startsWith("+86") && phoneNumber.length == 14) {
                // keep only the local part of a +86 number
                view?.setPhoneNumber(phoneNumber.substring(3))
            }
            // Registered whether or not a number was found.
            view?.registerSmsObserver()
        }
    }

    override fun destroy() {
        // Detaches first, then tears down the Geetest helper if initGeetest created one.
        detach()
        geetestVerifier?.destory()
    }

    fun initGeetest() {
        // Runs before the view check, so the event subscription exists even when no view is
        // attached.
        subscribeToEvents()
        view?.let {
            geetestVerifier = GT3GeetestUtils(it)
            // The verifier shares the presenter's composite disposable, and the callback wired to
            // it is what turns a passed captcha into the SMS request.
            geetestVerifier?.let { dialog ->
                smsCodeSender = Gt3Verifier(it, dialog, compositeDisposable)
                smsCodeSender?.setOnRequestSMSListener(GeetestCallback(it, this))
            }
        }
    }

    fun subscribeToEvents() {
        EventBus.getDefault().post(VersionEvent())
        // Countdown events are observed on the main thread and each one is ignored; the
        // subscription goes through addDisposable.
        val disposable = EventBus.getDefault().observe(CaptchaCountdownTimeEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(EmptyCountdownConsumer)
        addDisposable(disposable)
    }

    fun finishLogin() {
        // Clears the current user with null, starts the main screen, then closes this one.
        SessionManager.setUpCurrentUser(null)
        MainLauncher.create().launch(view)
        view?.finish()
    }

    fun loginWithCaptcha(countryCode: String, phoneNumber: String, captcha: String) {
        // Sends grant type "code" with the client credentials, the joined country code and number,
        // and the SMS code.
        val params = RequestParams.create()
        params.put("grant_type", "code")
        params.put("client_id", AppConfig.CLIENT_ID)
        params.put("client_secret", AppConfig.CLIENT_SECRET)
        val tempPhoneNumber = UiUtils.joinPhoneNumber(countryCode, phoneNumber)
        params.put("mobile", tempPhoneNumber)
        params.put("code", captcha)
        ApiClient.apiService.loginAccount(params.toRequestBody())
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : PwErrorObserver<PWTokenModel>() {
                    override fun onSubscribe(d: Disposable) {
                        // This loading indicator is not dismissed on success; it stays up until
                        // the observer in loginAndFetchUser dismisses it.
                        view?.showLoading(false)
                        compositeDisposable.add(d)
                    }

                    override fun onNext(tokenModel: PWTokenModel) {
                        // Stored as token type, a space, then access token; for example, type "T"
                        // and token "abc" give "T abc". The refresh token goes on to
                        // loginAndFetchUser instead.
                        SettingsStore.accessToken = tokenModel.token_type + " " + tokenModel.access_token
                        loginAndFetchUser(countryCode, phoneNumber, tokenModel.refresh_token)
                    }

                    override fun onPwError(error: PwError) {
                        view?.dismissLoading()
                        view?.showToastText(error.msg)
                    }

                    override fun onComplete() {

                    }

                })
    }

    fun sendSmsCode(countryCode: String, phoneNumber: String, unBinded: Boolean) {
        // An invalid number or a missing network stops here, before any request or loading
        // indicator.
        if (!RegexUtils.isValidPhoneForCountry(countryCode, phoneNumber)) {
            view?.showInvalidPhoneDialog()
            return
        }
        if (!NetworkManager.isNetworkConnected(view)) {
            view?.showToast(R.string.err_http_req)
            return
        }
        val params = RequestParams.create()
        params.put("mobile", UiUtils.joinPhoneNumber(countryCode, phoneNumber))
        params.put("source", 9)
        params.put("accountType", 4)
        params.put("unBinded", unBinded)
        val body = params.toRequestBody()
        ApiClient.apiService.requestCaptcha(body)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : PwErrorObserver<JSONObject>() {
                    override fun onNext(jsonObject: JSONObject) {
                        view?.dismissLoading()
                        // A successful captcha request only opens the Geetest check; the SMS
                        // itself is sent later by sendSmsCodeWithGeetest once the callback fires.
                        smsCodeSender?.startGeetestVerification(unBinded)
                    }

                    override fun onPwError(error: PwError) {
                        view?.dismissLoading()
                        view?.showToastText(error.msg)
                    }

                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        addDisposable(d)
                    }

                    override fun onComplete() {

                    }

                })
    }

    fun sendSmsCodeWithGeetest(countryCode: String, phoneNumber: String, unBinded: Boolean, geetestChallenge: String,
                               geetestValidate: String, geetestSeccode: String) {
        // Repeats the phone and network checks, then sends the SMS with the three Geetest values
        // and the stored user id.
        if (!RegexUtils.isValidPhoneForCountry(countryCode, phoneNumber)) {
            view?.showInvalidPhoneDialog()
            return
        }
        if (!NetworkManager.isNetworkConnected(view)) {
            view?.showToast(R.string.err_http_req)
            return
        }
        val params = RequestParams.create()
        params.put("mobile", UiUtils.joinPhoneNumber(countryCode, phoneNumber))
        params.put("source", 9)
        params.put("userId", SettingsStore.userId)
        params.put("unBinded", unBinded)
        params.put("geetest_challenge", geetestChallenge)
        params.put("geetest_validate", geetestValidate)
        params.put("geetest_seccode", geetestSeccode)
        ApiClient.apiService.sendSms(params.toRequestBody())
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : PwErrorObserver<JSONObject>() {
                    // Unlike sendSmsCode, no loading indicator is shown here; instead the Geetest
                    // dialog is closed on both success and error.
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onNext(jsonObject: JSONObject) {
                        // Posts the countdown event stamped with the current time, then starts the
                        // view's timer at 60 * 1000 = 60000 ms.
                        EventBus.getDefault().post(CaptchaCountdownTimeEvent(9, System.currentTimeMillis()))
                        geetestVerifier?.dismissGeetestDialog()
                        view?.startCountDown(60 * 1000L)
                    }

                    override fun onPwError(error: PwError) {
                        geetestVerifier?.dismissGeetestDialog()
                        view?.showToastText(error.msg)
                    }

                    override fun onComplete() {

                    }

                })
    }

    private fun loginAndFetchUser(countryCode: String, phoneNumber: String, refreshToken: String) {
        // Builds a semicolon-separated key=value string such as "platform=1;appVersion=…;…;isp=…";
        // isp comes last and has no trailing semicolon.
        val strBuilder = StringBuilder()
        strBuilder.append("platform=1;")
        strBuilder.append("appVersion=" + AppConfig.VERSION_CODE + ";")
        strBuilder.append("osVersion=" + Build.VERSION.SDK_INT + ";")
        strBuilder.append("deviceId=" + DeviceHelper.getDeviceUuid(view) + ";")
        strBuilder.append("deviceType=" + Build.MODEL + "," + Build.VERSION.SDK_INT + ";")
        strBuilder.append("approach=" + NetworkManager.getNetworkType(view) + ";")
        val geoLat = PrefsUtils.getString2(view, "geo_lat", "")
        val geoLon = PrefsUtils.getString2(view, "geo_lon", "")
        // geo is added only when a latitude is stored, and is then written as "lat,lon" even if
        // the longitude is empty.
        if (!TextUtils.isEmpty(geoLat)) {
            val geo = String.format(Locale.getDefault(), "%s,%s", geoLat, geoLon)
            strBuilder.append("geo=$geo;")
        }
        strBuilder.append("isp=${DeviceHelper.getOperatorName(view)}")

        // The fetched profile first passes through LoginAccountMapper, which sets its phone code
        // and login account and saves it before the next step runs.
        ApiClient.apiService.fetchOauthMe(strBuilder.toString(), 0)
                .flatMap(LoginAccountMapper(countryCode, phoneNumber))
                .flatMap { userModel ->
                    SettingsStore.userId = userModel.userId
                    // userId is assigned just above these writes, because both tokens are stored
                    // under SettingsStore.userId.
                    PrefsUtils.putUserString(AppState.application, SettingsStore.userId,
                            "accessToken", SettingsStore.accessToken)
                    PrefsUtils.putUserString(AppState.application, SettingsStore.userId,
                            "refreshToken", refreshToken)
                    // The login-state update runs on its own subscription; its result is ignored
                    // and errors are only printed, so it never fails the login chain.
                    compositeDisposable.add(AccountRepository.updateLoginState(userModel.userId, 1)
                            .subscribe(EmptyBooleanConsumer, PrintErrorConsumer))
                    // Whatever replaceUser emits becomes the stream's value and reaches onNext
                    // below.
                    UserDao.replaceUser(userModel)
                }
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : PwErrorObserver<PWUserModel>() {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onNext(userModel: PWUserModel) {
                        view?.dismissLoading()
                        // state 0: the profile still has to be completed
                        if (userModel.state == 0) {
                            // In this branch finishLogin is not called, so the login screen stays
                            // open beneath the profile screen.
                            val intent = Intent(view, CompleteUserProfileActivity::class.java)
                            view?.startActivity(intent)
                        } else {
                            finishLogin()
                        }
                    }

                    override fun onPwError(error: PwError) {
                        view?.dismissLoading()
                        // Error code 40101 ends silently once loading is dismissed; any other
                        // error shows a fixed message.
                        if (error.code == 40101) return
                        view?.showToastText("登录信息已失效，请重新登录")
                    }

                    override fun onComplete() {

                    }

                })
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only delegates to the base class.
        super.handleActivityResult(requestCode, resultCode, data)
    }
}
