/*
 * Drives third-party sign-in through Huawei, QQ, Weixin and Weibo and turns the platform's open id
 * and token into an app session. Each signIn method checks that the platform is available, starts
 * its SDK flow and records a click event. Results come back through the Huawei callback,
 * qqListener, the SocialEvent subscription set up in init, or handleActivityResult, and each
 * success calls signInSocial with a numeric snsType. signInSocial exchanges the credentials for an
 * app token, fetches and saves the user, then finishes the screen, switches account or runs
 * handleLoginSuccess, which stores tokens and routes to captcha, profile completion or
 * completeLogin.
 */
package account.presenter

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import app.api.ApiClient
import app.base.BasePresenter
import app.base.BaseWebActivity
import app.cache.user.AccountRepository
import app.cache.user.UserDao
import app.core.AppConfig
import app.core.AppState
import app.core.FeatureSwitch
import app.core.SettingsStore
import app.device.monitor.NetworkManager
import app.event.EventBus
import app.event.JsonRxTransformers
import app.main.launch.MainLauncher
import app.model.types.PayResult
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.packet.CoreServiceConnector
import app.util.PrefsUtils
import account.R
import com.bugtags.library.Bugtags
import com.huawei.android.hms.agent.HMSAgent
import com.huawei.android.hms.agent.hwid.handler.SignInHandler
import com.huawei.hms.support.api.hwid.SignInHuaweiId
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.sina.weibo.sdk.WbSdk
import com.tencent.connect.UnionInfo
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import login.session.SessionManager
import me.zennerel.common.activity.WBEntryActivity
import me.zennerel.core.device.DeviceHelper
import me.zennerel.core.event.user.SocialEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.user.PWTokenModel
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.user.account.activity.CompleteUserProfileActivity
import me.zennerel.user.account.activity.GetCaptchaActivity
import org.json.JSONObject
import java.util.Locale

/**
 * Generic over the hosting web activity; weakView serves as the Context for SDK setup and as the
 * activity that shows toasts, starts screens and receives activity results.
 */
open class SocialLoginPresenter<T : BaseWebActivity>(view: T) :
    BasePresenter<T>(view) {

    /**
     * Filled inside signInSocial once the login call returns; handleLoginSuccess reads it to build
     * and persist the stored tokens, so it must be set before that method runs.
     */
    private var tokenModel: PWTokenModel? = null
    private val tencentApi: Tencent
    private val wxApi: IWXAPI
    /**
     * Starts empty and is replaced in init; it is sent with every analytics event and inside the
     * device header of the profile request.
     */
    var deviceId = ""

    init {
        tencentApi = Tencent.createInstance(AppConfig.QQ_APP_ID, weakView)
        wxApi = WXAPIFactory.createWXAPI(weakView, AppConfig.WX_APP_ID, true)
        wxApi.registerApp(AppConfig.WX_APP_ID)
        // Weixin results arrive as a SocialEvent on the bus rather than through a callback, so the
        // subscription lives as long as the presenter and is observed on the main thread because
        // the handler shows toasts and starts activities.
        val disposable = EventBus
            .getDefault()
            .observe(SocialEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<SocialEvent> { event -> this.handleWeixinEvent(event) })
        // Kept in disposables so that release cancels it together with any pending login requests.
        disposables.add(disposable)
        deviceId = DeviceHelper.cache
    }

    fun signInHuawei() {
        if (!isHuaweiAvailable()) {
            weakView?.showToast(R.string.toast_not_huawei_flavor)
            return
        }
        HMSAgent.Hwid.signIn(true, object : SignInHandler {
            override fun onResult(resultCode: Int, account: SignInHuaweiId?) {
                // Success needs both the success code and a non-null account; null token, photo or
                // name fall back to empty strings and are sent that way, but an empty open id
                // still counts as failure.
                if (resultCode == HMSAgent.AgentResultCode.HMSAGENT_SUCCESS && account != null) {
                    val userId = account.openId ?: ""
                    val token = account.accessToken ?: ""
                    val url = account.photoUrl ?: ""
                    val name = account.displayName ?: ""
                    if (!TextUtils.isEmpty(userId)) {
                        trackAuthResult("huawei", true, 0, "")
                        // Only the Huawei path passes avatar and name, and signInSocial adds them
                        // to the request only for snsType 5.
                        signInSocial(5, userId, token, url, name)
                    } else {
                        weakView?.showToast(R.string.social_auth_failed)
                        trackAuthResult("huawei", false, account.status, "empty data")
                    }
                } else {
                    weakView?.showToast(R.string.social_auth_failed)
                    // With no account there is no status to report, so -102 is recorded instead.
                    trackAuthResult("huawei", false, account?.status ?: -102, "")
                }
            }

        })
        // The click is tracked right after sign-in is started, before any result arrives.
        trackClickAuth("huawei")
    }

    fun signInQq() {
        if (!isQqAvailable()) {
            weakView?.showToast(R.string.toast_qq_not_installed)
            return
        }
        // The result reaches qqListener, either directly or through handleActivityResult with
        // request code 11101.
        tencentApi.login(weakView, "all", qqListener)
        trackClickAuth("qq")
    }

    fun signInWeixin() {
        if (!isWeixinAvailable()) {
            weakView?.showToast(R.string.toast_wechat_not_installed)
            return
        }
        val request = SendAuth.Req()
        request.scope = "snsapi_userinfo"
        // The request state is the current time in milliseconds as a string.
        request.state = System.currentTimeMillis().toString()
        // Nothing comes back here; the answer arrives later as a SocialEvent handled by
        // handleWeixinEvent.
        wxApi.sendReq(request)
        trackClickAuth("weixin")
    }

    fun signInWeibo() {
        if (!isWeiboAvailable()) {
            weakView?.showToast(R.string.toast_weibo_not_installed)
            return
        }
        val intent = Intent(weakView, WBEntryActivity::class.java)
        // 18: login action handled by WBEntryActivity
        intent.putExtra("action", 18)
        // 9004: request code of the Weibo login result
        weakView?.startActivityForResult(intent, 9004)
        trackClickAuth("weibo")
    }

    /**
     * Needs both a Huawei device and one of the two huawei build flavors; otherwise signInHuawei
     * shows a toast and stops.
     */
    fun isHuaweiAvailable(): Boolean {
        return DeviceHelper.isHuawei()
                && ("huawei" == AppConfig.FLAVOR || "huawei1" == AppConfig.FLAVOR)
    }

    fun isQqAvailable(): Boolean {
        return tencentApi.isSupportSSOLogin(weakView)
    }

    fun isWeixinAvailable(): Boolean {
        return wxApi.isWXAppInstalled()
    }

    fun isWeiboAvailable(): Boolean {
        return WbSdk.isWbInstall(weakView)
    }

    /**
     * Clears every tracked subscription, including the SocialEvent listener from init and any
     * login request still in flight, then unregisters the Weixin API.
     */
    fun release() {
        disposables.clear()
        wxApi.unregisterApp()
    }

    /**
     * Persists the session for userModel, then routes by account state. The access token is stored
     * as token type and token joined by a space, e.g. type Bearer and token abc give "Bearer abc",
     * both globally and per user id.
     */
    private fun handleLoginSuccess(userModel: PWUserModel, authType: String, snsType: Int) {
        SettingsStore.userId = userModel.userId
        val accessToken = tokenModel?.token_type + " " + tokenModel?.access_token
        SettingsStore.accessToken = accessToken
        PrefsUtils.putUserString(AppState.application, userModel.userId, "accessToken", accessToken)
        PrefsUtils.putUserString(
            AppState.application,
            userModel.userId,
            "refreshToken",
            tokenModel?.refresh_token
        )
        // Loading is dismissed only while the activity is alive, since the result can arrive after
        // it is gone.
        if (weakView?.isActivityAlive(weakView) == true) {
            weakView?.dismissLoading()
        }
        PrefsUtils.putUserBoolean(AppState.application, userModel.userId, "isSetedPWD", userModel.isSetedPwd)
        // Remembers which platform was used, by its snsType number.
        PrefsUtils.putInt2(AppState.application, "third_login", snsType)
        PrefsUtils.putString2(AppState.application, "sign_in_number", "")
        // Marks the user as logged in locally and then updates the user flag; the result is
        // ignored and errors are only printed, so a failure here does not stop the navigation
        // below.
        disposables.add(
            AccountRepository.updateLoginState(userModel.userId, 1)
                .flatMap<Boolean>(SwitchUserMapper(userModel))
                .subscribe(NoOpBooleanConsumer, ErrorPrintConsumer)
        )
        // State 0 is tracked with isNewer true and sent to profile completion; any other state is
        // tracked with isNewer false and goes straight into the app when no mobile number is
        // needed.
        if (userModel.state == 0) {
            PrefsUtils.putUserString(AppState.application, userModel.userId, "social_name", userModel.name)
            PrefsUtils.putUserString(
                AppState.application,
                userModel.userId,
                "social_avatar_thumbnail",
                userModel.avatar
            )
            // Guarded because photos may be empty; only the first photo's name is kept.
            if (userModel.photos.size > 0) {
                PrefsUtils.putUserString(
                    AppState.application,
                    userModel.userId,
                    "social_avatar_thumbnail_name",
                    userModel.photos[0].name
                )
            }
            PrefsUtils.putUserInt(AppState.application, userModel.userId, "social_gender", userModel.gender)
            if (userModel.isNeedMobile) {
                // Both branches that need a mobile number open the captcha screen with what_intent
                // 8; intentIsFresh is 1 here for state 0 and 0 in the other branch.
                val it = Intent(weakView, GetCaptchaActivity::class.java)
                it.putExtra("what_intent", 8)
                it.putExtra("intentIsFresh", 1)
                weakView?.startActivity(it)
            } else {
                trackOpenIdToken2PwId(authType, true, true, 0, "")
                weakView?.startActivity(Intent(weakView, CompleteUserProfileActivity::class.java))
            }
        } else {
            if (userModel.isNeedMobile) {
                val it = Intent(weakView, GetCaptchaActivity::class.java)
                it.putExtra("what_intent", 8)
                it.putExtra("intentIsFresh", 0)
                weakView?.startActivity(it)
            } else {
                trackOpenIdToken2PwId(authType, false, true, 0, "")
                // The only branch that enters the main screen directly from this method.
                completeLogin(userModel)
            }
        }
    }

    private fun trackClickAuth(type: String) {
        val ph = JSONObject()
        ph.put("auth_type", type)
        ph.put("pw_device_id", deviceId)
        SensorsDataAPI.sharedInstance(AppState.application).track("clickOpenIdAuth", ph)
    }

    /**
     * Shared by tencentApi.login, the activity-result path and the union id request, so onComplete
     * can run twice for one sign-in.
     */
    private val qqListener = object : IUiListener {

        override fun onComplete(data: Any) {
            handleQqData(data)
        }

        override fun onCancel() {
            // A cancel records -101 and shows no toast, unlike onError.
            trackAuthResult("qq", false, -101, "user cancel auth")
        }

        override fun onError(uiError: UiError) {
            weakView?.showToast(R.string.social_auth_failed)
            trackAuthResult("qq", false, uiError.errorCode, uiError.errorMessage)
        }

    }

    /**
     * Non-JSON data and missing credentials both show a failure toast and record -103.
     */
    private fun handleQqData(data: Any?) {
        if (data is JSONObject) {
            val openIdJson: JSONObject = data
            val expiresIn = openIdJson.optString("expires_in", "")
            val openId = openIdJson.optString("openid", "")
            val accessToken = openIdJson.optString("access_token", "")
            val unionid = openIdJson.optString("unionid", "")
            // Token and open id are stored only when both are present; if a later response lacks
            // them, the values stored earlier stay in tencentApi and are used below.
            if (accessToken.isNotEmpty() && openId.isNotEmpty()) {
                tencentApi.setAccessToken(accessToken, expiresIn)
                tencentApi.openId = openId
            }
            // Without a union id, request it first; the listener is called again with the result
            if (FeatureSwitch.isDisabled() && unionid.isNullOrEmpty()) {
                // Built from the QQ token stored just above, so the token must be set before this
                // lookup.
                val unionInfo = UnionInfo(weakView, tencentApi.qqToken)
                unionInfo.getUnionId(qqListener)
                return
            }
            // Checks the values held by tencentApi rather than the local ones, so credentials kept
            // from an earlier pass still count.
            if (!tencentApi.openId.isNullOrEmpty() && !tencentApi.accessToken.isNullOrEmpty()) {
                trackAuthResult("qq", true, 0, "")
                signInSocial(2, tencentApi.openId, tencentApi.accessToken, unionid = unionid)
            } else {
                weakView?.showToast(R.string.social_auth_failed)
                trackAuthResult("qq", false, -103, "empty data")
            }
        } else {
            weakView?.showToast(R.string.social_auth_failed)
            trackAuthResult("qq", false, -103, "empty data")
        }
    }

    private fun handleWeixinEvent(event: SocialEvent) {
        // Compares the result with PayResult codes; a result matching none of the three branches
        // is ignored without tracking.
        if (event.result == PayResult.SUCCESS.code) {
            if (!TextUtils.isEmpty(event.accessToken)) {
                trackAuthResult("weixin", true, 0, "")
                // Only the token is checked; openId is passed on as it arrives.
                signInSocial(4, event.openId, event.accessToken, unionid = event.unionid)
            } else {
                // An empty token records -103 but, unlike the failure branch, shows no toast.
                trackAuthResult("weixin", false, -103, "empty data")
            }
        } else if (event.result == PayResult.FAILED.code) {
            weakView?.showToast(R.string.social_auth_failed)
            trackAuthResult("weixin", false, event.errorCode, event.errorMsg)
        } else if (event.result == PayResult.CANCEL.code) {
            trackAuthResult("weixin", false, -101, "user cancel auth")
        }
    }

    private fun handleWeiboResult(resultCode: Int, data: Intent?) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                val userId = data?.getStringExtra("openid") ?: ""
                val token = data?.getStringExtra("opentoken") ?: ""
                if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token)) {
                    trackAuthResult("weibo", true, 0, "")
                    // Weibo passes the open id as unionid as well.
                    signInSocial(1, userId, token, unionid = userId)
                } else {
                    weakView?.showToast(R.string.social_auth_failed)
                    trackAuthResult("weibo", false, -103, "empty data")
                }
            }
            // 10: failure result reported by WBEntryActivity
            10 -> {
                weakView?.showToast(R.string.social_auth_failed)
                // Records -102 with the error_msg extra from the intent, or an empty string when
                // there is none.
                trackAuthResult("weibo", false, -102, data?.getStringExtra("error_msg") ?: "")
            }
            Activity.RESULT_CANCELED -> {
                trackAuthResult("weibo", false, -101, "user cancel auth")
            }
            else -> {
                // Any other result code shows a toast and records -100.
                weakView?.showToast(R.string.social_auth_failed)
                trackAuthResult("weibo", false, -100, "unknown error")
            }
        }
    }

    /**
     * Open so subclasses can handle more request codes; unknown codes are ignored. The host
     * activity has to forward its results here, or Weibo results never reach handleWeiboResult.
     */
    open fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            9004 -> handleWeiboResult(resultCode, data)
            // 11101: QQ login request code
            11101 ->
                Tencent.onActivityResultData(requestCode, resultCode, data, qqListener)
        }
    }

    /**
     * Exchanges a platform open id and token for an app token, then fetches and stores the user.
     * snsType picks the tracking name: 1 weibo, 2 qq, 4 weixin, 5 huawei, anything else an empty
     * string.
     */
    private fun signInSocial(
        snsType: Int,
        openid: String,
        accessToken: String,
        avatar: String = "",
        name: String = "",
        unionid: String = "",
        source: Int = 0
    ) {
        // Builds a semicolon-separated device description, e.g.
        // "platform=1;appVersion=…;osVersion=30;…", passed as the first argument of fetchOauthMe.
        val strBuilder = StringBuilder()
        strBuilder.append("platform=").append(1).append(";")
            .append("appVersion=").append(AppConfig.VERSION_CODE).append(";")
            .append("osVersion=").append(Build.VERSION.SDK_INT).append(";")
            .append("deviceId=").append(deviceId).append(";")
            .append("deviceType=").append(Build.MODEL + ","
                    + Build.VERSION.SDK_INT).append(";")
            .append("approach=").append(NetworkManager.getNetworkType(weakView)).append(";")
        val lat = PrefsUtils.getString2(weakView, "geo_lat", "")
        val lng = PrefsUtils.getString2(weakView, "geo_lon", "")
        // geo is added only when a latitude is stored; the longitude is not checked, so lat 31.2
        // with an empty lng gives "geo=31.2,;".
        if (!TextUtils.isEmpty(lat)) {
            val geo = String.format(Locale.getDefault(), "%s,%s", lat, lng)
            strBuilder.append("geo=").append(geo).append(";")
        }
        // isp comes last and gets no trailing semicolon.
        strBuilder.append("isp=").append(DeviceHelper.getOperatorName(weakView))

        val request = RequestParams.create()
        val type = when (snsType) {
            1 -> "weibo"
            2 -> "qq"
            4 -> "weixin"
            5 -> "huawei"
            else -> ""
        }
        request.put("snsType", snsType)
        request.put("openid", openid)
        request.put("access_token", accessToken)
        request.put("unionid", unionid)
        request.put("source", source)
        // Only Huawei sends avatar and name, since the other platforms leave them at their
        // defaults.
        if (snsType == 5) {
            request.put("avatar", avatar)
            request.put("name", name)
        }
        ApiClient.apiService
            .loginSns(request.toRequestBody())
            .flatMap(Function<PWTokenModel, ObservableSource<PWUserModel>> { tokenModel ->
                SettingsStore.accessToken = tokenModel.token_type + " " + tokenModel.access_token
                // The new token replaces the stored one before the profile is fetched, and
                // tokenModel is kept for handleLoginSuccess; on error, onPwError restores the
                // saved token.
                this@SocialLoginPresenter.tokenModel = tokenModel
                val header = strBuilder.toString()
                ApiClient.apiService.fetchOauthMe(header, 1)
            })
            .flatMap(UserInfoFetcher)
            .compose<PWUserModel>(JsonRxTransformers.ioToMain())
            .subscribe(object : ToastErrorObserver<PWUserModel>() {

                // Loading starts on subscribe, and the subscription joins disposables so release
                // cancels it.
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                    if (weakView?.isActivityAlive(weakView) == true) {
                        weakView?.showLoading(true)
                    }
                    trackTokenRequest(type)
                }

                // When someone is already logged in, the same user id just finishes the screen and
                // a different one goes through switchAccount; otherwise this is a plain login.
                override fun onNext(pwUserModel: PWUserModel) {
                    if (AppState.isLoggedIn) {
                        if (SettingsStore.userId == pwUserModel.userId) {
                            weakView?.finish()
                        } else {
                            switchAccount(pwUserModel, type, snsType)
                        }
                    } else {
                        handleLoginSuccess(pwUserModel, type, snsType)
                    }
                }

                // Every error restores the previously saved token, undoing the overwrite made in
                // the flatMap; only code 200 is also sent to Bugtags and tracked.
                override fun onPwError(error: PwError) {
                    SessionManager.restoreSavedToken()
                    if (weakView?.isActivityAlive(weakView) == true) {
                        weakView?.dismissLoading()
                    }
                    if (error.code == 200) {
                        Bugtags.sendException(error)
                        trackOpenIdToken2PwId(type, false, false, error.code, error.message)
                    }
                }

                // Default message for ToastErrorObserver in this login request.
                override fun getDefaultMessage(): String {
                    return "登录或注册失败"
                }
            })
    }

    /**
     * Stateless step that saves the fetched user through AccountRepository and passes on whatever
     * that observable emits.
     */
    object UserInfoFetcher : Function<PWUserModel, ObservableSource<PWUserModel>> {

        override fun apply(t: PWUserModel): ObservableSource<PWUserModel> {
            return requestUser(t)
        }

        fun requestUser(userModel: PWUserModel): Observable<PWUserModel> {
            return AccountRepository.saveAccount(userModel, true)
        }

    }

    /**
     * Ignores the incoming boolean and updates the user flag for model through UserDao.
     */
    class SwitchUserMapper(val model: PWUserModel) : Function<Boolean, ObservableSource<Boolean>> {

        override fun apply(t: Boolean): ObservableSource<Boolean> {
            return syncUser(t)
        }

        fun syncUser(saved: Boolean): Observable<Boolean> {
            return UserDao.replaceUserFlag(model)
        }
    }

    /**
     * Before calling logoutAccount, SettingsStore.accessToken is put back to the current user's
     * saved token, replacing the new one set in signInSocial; after logout, handleLoginSuccess
     * runs for the new user.
     */
    private fun switchAccount(userModel: PWUserModel, type: String, snsType: Int) {
        SettingsStore.accessToken = 
            PrefsUtils.getUserString(AppState.application, SettingsStore.userId, "accessToken", "")
        
        val request = RequestParams.create()
        request.put("switch", true)
        val requestBody = request.toRequestBody()
        ApiClient.apiService.logoutAccount(requestBody)
            .compose(JsonRxTransformers.scheduledJsonTransformer())
            .subscribe(object : ToastErrorObserver<JSONObject>() {

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onNext(t: JSONObject) {
                    // logout2 runs before handleLoginSuccess, so the new user's data is written
                    // after it.
                    SessionManager.logout2()
                    handleLoginSuccess(userModel, type, snsType)
                }

                override fun onPwError(error: PwError) {
                    // On failure only the loading is dismissed; the new user is not stored.
                    weakView?.dismissLoading()
                }

                override fun getDefaultMessage(): String {
                    return "切换账号失败"
                }
            })
    }

    /**
     * Connects the core service and sets the current user before launching the main screen, then
     * finishes this one.
     */
    fun completeLogin(userModel: PWUserModel) {
        CoreServiceConnector.connect()
        SessionManager.setUpCurrentUser(userModel)
        MainLauncher.create().launch(weakView)
        weakView?.finish()
    }

    /**
     * Records the outcome of the platform auth step; codes seen in this class are 0 for success,
     * -101 for cancel, -102, -103 for empty data and -100 for unknown errors.
     */
    private fun trackAuthResult(type: String, isOk: Boolean, errorCode: Int, errorMsg: String?) {
        val ph = JSONObject()
        ph.put("auth_type", type)
        ph.put("is_ok", isOk)
        ph.put("error_code", errorCode)
        ph.put("error_msg", errorMsg)
        ph.put("pw_device_id", deviceId)
        SensorsDataAPI.sharedInstance(AppState.application).track("openIdAuthResult", ph)
    }

    /**
     * Called from onSubscribe, so it marks the moment the token exchange starts.
     */
    private fun trackTokenRequest(type: String) {
        val ph = JSONObject()
        ph.put("auth_type", type)
        ph.put("pw_device_id", deviceId)
        SensorsDataAPI.sharedInstance(AppState.application).track("openIdToken2PwIDFun", ph)
    }

    private fun trackOpenIdToken2PwId(
        type: String,
        isNewer: Boolean,
        isOk: Boolean,
        errorCode: Int,
        errorMsg: String?
    ) {
        val ph = JSONObject()
        ph.put("auth_type", type)
        ph.put("is_ok", isOk)
        ph.put("error_code", errorCode)
        // error_msg is cut to its first 1000 characters; a null message counts as length 0 and is
        // put as is.
        if ((errorMsg?.length ?: 0) > 1000) {
            ph.put("error_msg", errorMsg?.substring(0, 1000))
        } else {
            ph.put("error_msg", errorMsg)
        }
        ph.put("is_newer", isNewer)
        ph.put("pw_device_id", deviceId)
        SensorsDataAPI.sharedInstance(AppState.application).track("openIdToken2PwID", ph)
    }

    /**
     * Discards the result of the login-state update in handleLoginSuccess.
     */
    object NoOpBooleanConsumer : Consumer<Boolean> {
        override fun accept(b: Boolean) {

        }
    }

    /**
     * Only prints the error, so a failed login-state update never reaches the user.
     */
    object ErrorPrintConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            e.printStackTrace()
        }
    }

}
