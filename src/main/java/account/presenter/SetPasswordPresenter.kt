/*
 * Presenter for SetPasswordActivity that sets or resets an account password by sending the phone
 * number, the verify code and an MD5 hash of the password. readIntent must run first, because
 * every request method reads the phone, code and unbind values it copies from the launching
 * intent. setPassword only stores the returned token for the current user and closes the screen
 * with RESULT_OK. unbindAndSetPassword and resetPassword turn the credentials into a token, keep
 * it in tokenModel, fetch the user profile, and then either log out the account already signed in
 * or continue straight on. Those later steps read tokenModel, and the error paths restore the
 * previously saved token.
 */
package account.presenter

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import app.base.BasePresenter
import app.api.ApiClient
import app.cache.user.AccountRepository
import app.cache.user.UserDao
import app.core.AppConfig
import app.core.AppState
import app.core.SettingsStore
import app.device.monitor.NetworkManager
import app.event.JsonRxTransformers
import app.main.launch.MainLauncher
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.packet.CoreServiceConnector
import app.util.HashUtil
import app.util.PrefsUtils
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.disposables.Disposable
import login.session.SessionManager
import me.zennerel.core.device.DeviceHelper
import me.zennerel.core.model.PwError
import me.zennerel.core.model.user.PWTokenModel
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.user.account.activity.CompleteUserProfileActivity
import me.zennerel.user.account.activity.SetPasswordActivity
import okhttp3.RequestBody
import org.json.JSONObject
import java.util.Locale

class SetPasswordPresenter : BasePresenter<SetPasswordActivity> {

    /**
     * Sent as "unBinded" only by unbindAndSetPassword; stays false when the intent has no
     * "intentUnbind" extra.
     */
    private var unbind = false
    /**
     * Set inside the first flatMap of unbindAndSetPassword and resetPassword;
     * navigateToCompleteProfile and handlePasswordReset read it later, so it stays null until one
     * of those token requests succeeds.
     */
    private var tokenModel: PWTokenModel? = null
    /**
     * Both strings fall back to "" when the intent lacks the extra, and are sent unchanged as
     * "mobile" and "code".
     */
    private var phoneNumber: String = ""
    private var verifyCode: String = ""
    /**
     * Only readIntent writes this; it is -1 when "what_intent" is absent, and other classes read
     * it through the public getter.
     */
    var what: Int = -1
        private set

    constructor(activity: SetPasswordActivity) : super(activity)

    // 遍历intent信息
    fun readIntent() {
        // Leaves every field at its default if the view is already detached or has no intent.
        var activity: SetPasswordActivity? = getView()
        if (activity != null) {
            var intent: Intent? = activity.intent
            if (intent != null) {
                phoneNumber = intent.getStringExtra("intentPhoneNumber") ?: ""
                verifyCode = intent.getStringExtra("intentVerifyCode") ?: ""
                what = intent.getIntExtra("what_intent", -1)
                unbind = intent.getBooleanExtra("intentUnbind", false)
            }
        }
    }

    /**
     * Uses the current SettingsStore.userId as the prefs key, not an id from the response, so the
     * new token is saved for whoever is signed in now.
     */
    fun setPassword(pwd: String) {
        val params = RequestParams.create()
        params.put("mobile", phoneNumber)
        params.put("password", HashUtil.md5String(pwd))
        params.put("code", verifyCode)
        params.put("source", 2)
        val body: RequestBody = params.toRequestBody()
        ApiClient.apiService.resetPassword(body)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<PWTokenModel>() {
                    override fun onSubscribe(d: Disposable) {
                        getView()?.showLoading(false)
                        // Registers the request with the base presenter's disposables so it is
                        // tracked alongside the other calls.
                        disposables.add(d)
                    }

                    override fun onNext(pwTokenModel: PWTokenModel) {
                        getView()?.dismissLoading()
                        getView()?.showToastText("设置密码成功")
                        // The header value joins type and token with one space, e.g. token_type
                        // "Bearer" and access_token "abc" give "Bearer abc".
                        SettingsStore.accessToken = pwTokenModel.token_type + " " + pwTokenModel.access_token
                        PrefsUtils.putUserString(AppState.application, SettingsStore.userId, "accessToken", SettingsStore.accessToken)
                        PrefsUtils.putUserString(AppState.application, SettingsStore.userId, "refreshToken", pwTokenModel.refresh_token)
                        PrefsUtils.putUserBoolean(AppState.application, SettingsStore.userId, "isSetedPWD", true)
                        // Setting RESULT_OK before finish tells the calling screen the password
                        // was set.
                        getView()?.setResult(Activity.RESULT_OK)
                        getView()?.finish()
                    }

                    override fun getDefaultMessage(): String {
                        return "旧密码错误，请重新输入"
                    }

                    override fun onPwError(error: PwError) {
                        getView()?.dismissLoading()
                    }
                })
    }

    fun unbindAndSetPassword(pwd: String) {
        val params = RequestParams.create()
        params.put("mobile", phoneNumber)
        params.put("password", HashUtil.md5String(pwd))
        params.put("code", verifyCode)
        params.put("unBinded", unbind)
        val body: RequestBody = params.toRequestBody()
        // The global token is replaced inside flatMap before fetchOauthMe is issued, and the token
        // model is kept for the later persistence steps.
        ApiClient.apiService.registerAccount(body)
                .flatMap { pwTokenModel ->
                    SettingsStore.accessToken = pwTokenModel.token_type + " " + pwTokenModel.access_token
                    this.tokenModel = pwTokenModel

                    ApiClient.apiService.fetchOauthMe(buildDeviceParams(), 0)
                }.compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<PWUserModel>() {
                    override fun getDefaultMessage(): String {
                        return "获取验证码失败"
                    }

                    override fun onSubscribe(d: Disposable) {
                        getView()?.showLoading(true)
                        addDisposable(d)
                    }

                    override fun onNext(pwUserModel: PWUserModel) {
                        // A logged-in user must first be switched out through switchAccount;
                        // otherwise the new account goes straight to profile completion.
                        if (AppState.isLoggedIn) {
                            switchAccount(pwUserModel, pwd, true)
                        } else {
                            navigateToCompleteProfile(pwUserModel, pwd)
                        }
                    }

                    override fun onComplete() {
                        getView()?.dismissLoading()
                    }

                    override fun onPwError(error: PwError) {
                        // The flatMap may already have replaced the global token, so a failure
                        // puts the previously saved one back.
                        SessionManager.restoreSavedToken()
                        getView()?.dismissLoading()
                    }
                })

        // The analytics event is tracked as soon as the request is subscribed, whatever the
        // outcome.
        SensorsDataAPI.sharedInstance(getView()).track("clickPasswordNext", JSONObject())
    }

    /**
     * Makes the new account current, saves its tokens and the password flag under its own userId,
     * then opens the profile-completion screen with the hashed password; this screen is not
     * finished here.
     */
    private fun navigateToCompleteProfile(pwUserModel: PWUserModel, pwd: String) {
        SettingsStore.userId = pwUserModel.userId
        SettingsStore.accessToken = "${tokenModel?.token_type} ${tokenModel?.access_token}"
        var pm = PrefsUtils
        var app = AppState.application
        pm.putUserString(app, pwUserModel.userId, "accessToken", SettingsStore.accessToken)
        pm.putUserString(app, pwUserModel.userId, "refreshToken", tokenModel?.refresh_token)
        pm.putUserBoolean(app, pwUserModel.userId, "isSetedPWD", true)
        val intent = Intent(getView(), CompleteUserProfileActivity::class.java)
        intent.putExtra("password", HashUtil.md5String(pwd))
        getView()?.startActivity(intent)
    }

    /**
     * First reloads the token stored for the currently logged-in user so the logout call runs as
     * that user, then calls logoutAccount with switch=true. After logout2 it continues with the
     * new account: to profile completion when isCompleteProfile is true (from
     * unbindAndSetPassword), otherwise to handlePasswordReset (the default, from resetPassword).
     */
    private fun switchAccount(userModel: PWUserModel, pwd: String, isCompleteProfile: Boolean = false) {
        // 切换回登录状态的用户
        SettingsStore.accessToken = PrefsUtils.getUserString(
                AppState.application,
                SettingsStore.userId,
                "accessToken", "")
        val params = RequestParams.create()
        params.put("switch", true)
        val body = params.toRequestBody()
        ApiClient.apiService.logoutAccount(body)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun getDefaultMessage(): String {
                        return "切换账号失败"
                    }

                    // On failure the old account stays active; only the loading indicator is
                    // hidden.
                    override fun onPwError(error: PwError) {
                        getView()?.dismissLoading()
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(t: JSONObject) {
                        SessionManager.logout2()
                        if (isCompleteProfile) {
                            navigateToCompleteProfile(userModel, pwd)
                        } else {
                            handlePasswordReset(userModel, pwd)
                        }
                    }
                })
    }

    /**
     * Makes the reset account current and stores its user flag. A state of 0 sends the user to
     * profile completion; any other state connects the core service, sets up the session and opens
     * the main screen.
     */
    private fun handlePasswordReset(pwUserModel: PWUserModel, pwd: String) {
        SettingsStore.userId = pwUserModel.userId
        SettingsStore.accessToken = "${tokenModel?.token_type} ${tokenModel?.access_token}"
        UserDao.replaceUserFlag(pwUserModel).subscribe()
        if (pwUserModel.state == 0) {
            getView()?.showToastText("已成功重置密码，请立即完善资料")
            val intent = Intent(getView(), CompleteUserProfileActivity::class.java)
            intent.putExtra("password", HashUtil.md5String(pwd))
            // NEW_TASK with CLEAR_TASK drops the existing back stack, so the completion screen
            // becomes the root of a fresh task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            getView()?.startActivity(intent)
            getView()?.finish()
        } else {
            getView()?.showToastText("已成功重置密码，立即为你登录")
            CoreServiceConnector.connect()
            SessionManager.setUpCurrentUser(pwUserModel)
            MainLauncher.create().launch(getView())
            getView()?.finish()
        }
    }

    /**
     * Chains three steps: forgotPassword returns a token, fetchOauthMe returns the profile, and
     * the second flatMap saves the account locally before the subscriber decides where to go.
     */
    fun resetPassword(pwd: String) {
        val params = RequestParams.create()
        params.put("mobile", phoneNumber)
        params.put("code", verifyCode)
        params.put("password", HashUtil.md5String(pwd))
        val body: RequestBody = params.toRequestBody()
        ApiClient.apiService.forgotPassword(body)
                .flatMap { pwTokenDataModel ->
                    SettingsStore.accessToken =
                            pwTokenDataModel.token_type + " " + pwTokenDataModel.access_token
                    this.tokenModel = pwTokenDataModel
                    ApiClient.apiService.fetchOauthMe(buildDeviceParams(), 0)
                }.flatMap {
                    pwUserModel ->
                    // 这里添加用户到本地
                    PrefsUtils.putUserBoolean(AppState.application, pwUserModel.userId, "isSetedPWD", pwUserModel.isSetedPwd)
                    PrefsUtils.putUserString(AppState.application, pwUserModel.userId, "accessToken", SettingsStore.accessToken)
                    PrefsUtils.putUserString(AppState.application, pwUserModel.userId, "refreshToken", tokenModel?.refresh_token)
                    // mobile is either a plain number or "phoneCode:account"
                    if (!pwUserModel.mobile.contains(":")) {
                        pwUserModel.phoneCode = "86"
                        pwUserModel.loginAccount = pwUserModel.mobile
                    } else {
                        val strs = pwUserModel.mobile.split(":".toRegex())
                                .dropLastWhile { it.isEmpty() }
                                .toTypedArray()
                        pwUserModel.phoneCode = strs[0]
                        pwUserModel.loginAccount = strs[1]
                    }
                    // The stream that saveAccount returns becomes the value delivered to onNext
                    // below.
                    AccountRepository.saveAccount(pwUserModel)
                }.compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<PWUserModel>() {
                    override fun onSubscribe(d: Disposable) {
                        getView()?.showLoading(true)
                        addDisposable(d)
                    }

                    override fun onNext(pwUserModel:PWUserModel) {
                        if (AppState.isLoggedIn) {
                            // No isCompleteProfile argument is passed, so after the switch the
                            // flow ends in handlePasswordReset.
                            switchAccount(pwUserModel, pwd)
                        } else {
                            handlePasswordReset(pwUserModel, pwd)
                        }
                    }

                    override fun getDefaultMessage(): String {
                        return "重置密码失败"
                    }

                    override fun onPwError(error: PwError) {
                        SessionManager.restoreSavedToken()
                        getView()?.dismissLoading()
                    }

                    // onNext does not hide the loading indicator, so it is dismissed here once the
                    // chain completes.
                    override fun onComplete() {
                        getView()?.dismissLoading()
                    }
                })

    }

    /**
     * Builds the device description sent with fetchOauthMe as semicolon-separated key=value pairs,
     * for example "platform=1;appVersion=…;osVersion=…;…;isp=…", where the final isp pair has no
     * trailing semicolon.
     */
    private fun buildDeviceParams(): String {
        val sb = StringBuilder()
        sb.append("platform=1;")
        sb.append("appVersion=" + AppConfig.VERSION_CODE + ";")
        sb.append("osVersion=" + Build.VERSION.SDK_INT + ";")
        sb.append("deviceId=" + DeviceHelper.cache + ";")
        sb.append("deviceType=" + Build.MODEL + "," + Build.VERSION.SDK_INT + ";")
        sb.append("approach=" + NetworkManager.getNetworkType(getView()) + ";")
        val latStr = PrefsUtils.getString2(getView(), "geo_lat", "")
        val lonStr = PrefsUtils.getString2(getView(), "geo_lon", "")
        // The geo pair is added only when a latitude is stored; an empty longitude still produces
        // a value like "geo=31.2,;".
        if (!TextUtils.isEmpty(latStr)) {
            val builder = String.format(Locale.getDefault(), "%s,%s", latStr, lonStr)
            sb.append("geo=" + builder + ";")
        }

        sb.append("isp=" + DeviceHelper.getOperatorName(getView()))
        return sb.toString()
    }
}
