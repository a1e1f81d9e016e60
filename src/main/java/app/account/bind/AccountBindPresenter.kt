/*
 * Runs an account-settings screen. It loads the stored user and the identity-certification state,
 * shows which phone number and which social platform are bound, and starts the binding flows. For
 * social binding it asks the WeChat, QQ or Weibo SDK for an openid and access token, which come
 * back through qqListener, a SocialEvent on the event bus, or onActivityResult; each successful
 * path ends in bindSocialAccount, which posts them to the server, saves the returned user and
 * redraws the rows. Phone verification goes requestPhoneBinding, then a Geetest check in the
 * dialog built by initSmsDialog, then sendSmsCode, with requestType, smsSent and the two send
 * timestamps shared across those steps.
 */
package app.account.bind

import android.content.Intent
import android.text.TextUtils
import app.api.ApiClient
import app.base.BasePresenter
import app.cache.user.UserDao
import app.core.AppConfig
import app.core.SettingsStore
import app.device.monitor.NetworkManager
import app.event.JsonRxTransformers
import app.event.EventBus
import app.model.types.PayResult
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.res.drawable2.LoginPlatform
import app.util.PrefsUtils
import app.util.UiUtils
import com.geetest.sdk.GT3GeetestUtils
import com.bugtags.library.Bugtags
import com.sina.weibo.sdk.WbSdk
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import keep.peiwo.peiwo.R
import login.session.CaptchaCallback
import login.session.Gt3Verifier
import login.session.SessionManager
import me.obvenia.peiwo.ObveniaApp
import me.obvenia.peiwo.setting.activity.AccountInfoActivity
import me.zennerel.common.activity.WBEntryActivity
import me.zennerel.core.event.user.SocialEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.user.account.activity.GetCaptchaActivity
import me.zennerel.user.account.activity.ModifyPasswordActivity
import me.zennerel.user.account.activity.VerifyCaptchaActivity
import me.zennerel.user.event.CaptchaCountdownTimeEvent
import me.zennerel.user.event.RefreshPhoneNumberEvent
import org.json.JSONObject

class AccountBindPresenter(private val activity: AccountInfoActivity) : BasePresenter<AccountInfoActivity>(activity) {
    /**
     * Stays an empty model until loadUserInfo replaces it; its snsType and mobile drive bindSns,
     * onMobileClicked and both refresh methods.
     */
    private var selfUser = PWUserModel()
    private val wxApi: IWXAPI
    private lateinit var tencent: Tencent
    /**
     * Paired with smsSent: sendSmsCode clears smsSent when the number differs from this one, so a
     * timer started for one number never holds back a send to another.
     */
    private var currentMobile = ""
    /**
     * Send times for requestType 4 and 6, set by a successful sendSmsCode or by a
     * CaptchaCountdownTimeEvent; sendSmsCode measures its one-minute window from them.
     */
    private var smsSentTimeSource4 = 0L
    private var smsSentTimeSource6 = 0L
    private var smsSent = false
    private var certified = false
    private var smsDialog: Gt3Verifier? = null
    private var loadingDialog: GT3GeetestUtils? = null
    /**
     * Selects the "source" field of both captcha requests, which timestamp sendSmsCode checks and
     * which verify screen startCountdownVerify opens; only 4 and 6 are acted on there.
     */
    private var requestType = 0
    /**
     * Shared by tencent.login and Tencent.onActivityResultData, so the QQ result arrives here
     * whichever way the SDK returns it.
     */
    private val qqListener: IUiListener = object : IUiListener {
        override fun onComplete(response: Any) {
            val jsonObject = response as JSONObject
            val openId = jsonObject.optString("openid")
            val accessToken = jsonObject.optString("access_token")
            if (!TextUtils.isEmpty(openId) && !TextUtils.isEmpty(accessToken)) {
                val snsType = LoginPlatform.QQ.code
                bindSocialAccount(snsType, openId, accessToken)
            } else {
                // Missing openid or token clears the QQ session before the failure toast.
                tencent.logout(getView())
                getView()?.showToast(R.string.social_auth_failed)
            }
        }

        override fun onError(uiError: UiError) {
            getView()?.showToast(R.string.social_auth_failed)
        }

        // A cancelled QQ login is silent; no toast and no state change.
        override fun onCancel() {}
    }

    init {
        // wxApi is created and registered here, before bindWechat can send a request, and
        // unregistered in onDestroy.
        wxApi = WXAPIFactory.createWXAPI(getView(), AppConfig.WX_APP_ID, true)
        tencent = Tencent.createInstance(AppConfig.QQ_APP_ID, ObveniaApp.app)
        wxApi.registerApp(AppConfig.WX_APP_ID)
        // WeChat auth results arrive as SocialEvent rather than as an activity result, so this
        // subscription is the WeChat leg of the binding flow.
        val disposable = EventBus.getDefault().observe(SocialEvent::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<SocialEvent> {
            override fun accept(event: SocialEvent) {
                val result = event.result
                when (result) {
                    // A success result without an openId is treated as a failure; result codes
                    // other than SUCCESS and FAILED are ignored.
                    PayResult.SUCCESS.code -> if (!TextUtils.isEmpty(event.openId)) {
                        bindSocialAccount(LoginPlatform.WECHAT.code, event.openId, event.accessToken)
                    } else {
                        getView()?.showToastText("绑定失败")
                    }
                    PayResult.FAILED.code -> getView()?.showToast(R.string.social_auth_failed)
                }
            }
        })
        compositeDisposable.add(disposable)
        // Certification loads as soon as the presenter is built, independent of subscribeEvents.
        loadCertification()
    }

    /**
     * Loads the user, builds the SMS dialog, and listens for phone-number refreshes and captcha
     * countdowns; it has to run before the SMS path, since smsDialog and loadingDialog are only
     * created here.
     */
    fun subscribeEvents() {
        loadUserInfo()
        initSmsDialog()
        // Errors on the refresh stream are swallowed by IgnoreErrorConsumer so they never reach
        // RxJava's global error handler.
        compositeDisposable.add(EventBus.getDefault().observe(RefreshPhoneNumberEvent::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<RefreshPhoneNumberEvent> {
            override fun accept(event: RefreshPhoneNumberEvent) {
                loadUserInfo()
            }
        }, IgnoreErrorConsumer))
        val disposable = EventBus.getDefault().observe(CaptchaCountdownTimeEvent::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<CaptchaCountdownTimeEvent> {
            override fun accept(event: CaptchaCountdownTimeEvent) {
                // Records a send made on another screen, so sendSmsCode's window counts from it
                // too: a timestamp 20000 ms old gives a verify screen with 40000 ms left instead
                // of a new SMS.
                when (event.whatIntent) {
                    6 -> smsSentTimeSource6 = event.captchaTimestamp
                    4 -> smsSentTimeSource4 = event.captchaTimestamp
                }
            }
        })
        addDisposable(disposable)
    }

    /**
     * Same platform already bound: toast only. Bound by phone or not at all (snsType 0): start the
     * SDK flow. Any other platform bound, e.g. QQ when asking for WeChat: the view shows a rebind
     * dialog instead.
     */
    fun bindSns(type: Int) {
        if (selfUser.snsType == type) {
            getView()?.showToastText("已绑定")
            return
        }
        if (selfUser.snsType == LoginPlatform.PHONE.code || selfUser.snsType == 0) {
            bindSnsByType(type)
        } else {
            getView()?.showThirdPartyRebindDialog(type)
            return
        }
    }

    /**
     * A type that is none of the three platforms does nothing.
     */
    fun bindSnsByType(type: Int) {
        if (type == LoginPlatform.WECHAT.code) {
            bindWechat()
        } else if (type == LoginPlatform.QQ.code) {
            bindQq()
        } else if (type == LoginPlatform.WEIBO.code) {
            bindWeibo()
        }
    }

    fun setRequestType(type: Int) {
        requestType = type
    }

    fun startCaptchaActivity() {
        // what_intent 3 marks this captcha flow; the OK result for request code 40113 reloads the
        // user in onActivityResult.
        val intent = Intent(getView(), GetCaptchaActivity::class.java)
        intent.putExtra("what_intent", 3)
        getView()?.startActivityForResult(intent, 40113)
    }

    fun bindWechat() {
        if (!wxApi.isWXAppInstalled()) {
            getView()?.showToast(R.string.toast_wechat_not_installed)
            return
        }
        // The answer comes back as a SocialEvent handled in init, not through onActivityResult.
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = ObveniaApp.app.deviceId
        wxApi.sendReq(req)
    }

    fun bindWeibo() {
        // WBEntryActivity is expected to return openid and opentoken extras under request code 2,
        // which onActivityResult passes to bindSocialAccount.
        if (!WbSdk.isWbInstall(getView())) {
            getView()?.showToast(R.string.toast_weibo_not_installed)
            return
        }
        val intent = Intent(getView(), WBEntryActivity::class.java)
        intent.putExtra("action", 18)
        getView()?.startActivityForResult(intent, 2)
    }

    fun openModifyPassword() {
        getView()?.startActivity(Intent(getView(), ModifyPasswordActivity::class.java))
    }

    fun bindQq() {
        // The SDK result reaches qqListener directly or through the 11101 branch of
        // onActivityResult.
        if (!tencent.isSupportSSOLogin(getView())) {
            getView()?.showToast(R.string.toast_qq_not_installed)
            return
        }
        tencent.login(getView(), "all", qqListener)
    }

    fun loadUserInfo() {
        // Loading shows on subscribe and hides on complete; each emitted user replaces selfUser
        // and redraws both rows, and an error reports the exception and closes the screen.
        UserDao.getUser().observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<PWUserModel> {
            public override fun onComplete() {
                getView()?.dismissLoading()
            }

            override fun onSubscribe(d: Disposable) {
                getView()?.showLoading(false)
                compositeDisposable.add(d)
            }

            override fun onNext(t: PWUserModel) {
                selfUser = t
                refreshPhoneBinding()
                refreshSnsBinding()
            }

            override fun onError(e: Throwable) {
                Bugtags.sendException(e)
                finishWithError()
            }
        })
    }

    fun finishWithError() {
        getView()?.dismissLoading()
        getView()?.finish()
    }

    fun loadCertification() {
        // Talks to the activity field directly; the isActivityAlive checks keep loading calls away
        // from a screen that has already closed.
        ApiClient.apiService.fetchIdCard().compose(JsonRxTransformers.scheduledJsonTransformer()).subscribe(object : Observer<JSONObject> {
            public override fun onSubscribe(d: Disposable) {
                if (activity.isActivityAlive(activity)) {
                    activity.showLoading(false)
                }
                addDisposable(d)
            }

            public override fun onNext(jsonObject: JSONObject) {
                if (jsonObject.optBoolean("isCertified")) {
                    // The certified flag is what showCertification later passes to the dialog.
                    certified = true
                    activity.setCertification("已认证")
                } else {
                    certified = false
                    activity.setCertification("未认证")
                }
            }

            public override fun onError(e: Throwable) {
                if (activity.isActivityAlive(activity)) {
                    activity.dismissLoading()
                }
            }

            public override fun onComplete() {
                if (activity.isActivityAlive(activity)) {
                    activity.dismissLoading()
                }
            }
        })
    }

    fun getTencent(): Tencent {
        return tencent
    }

    fun getRequestType(): Int {
        return requestType
    }

    fun hasMobile(): Boolean {
        return !TextUtils.isEmpty(selfUser.mobile)
    }

    fun showMobile() {
        getView()?.showBindSuccessDialog(selfUser.mobile)
    }

    /**
     * A bound number with the per-user "isSetedPWD" flag opens password change; a bound number
     * without it sets requestType 6 and requests a captcha for that number with unbind false, and
     * no number shows the unbound dialog.
     */
    fun onMobileClicked() {
        if (hasMobile()) {
            if (PrefsUtils.getUserBoolean(getView(), selfUser.userId, "isSetedPWD", false)) {
                openModifyPassword()
            } else {
                requestType = 6
                requestPhoneBinding(selfUser.mobile, false)
            }
        } else {
            getView()?.showUnboundPhoneDialog()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // loadingDialog exists only if initSmsDialog ran with a live view.
        if (loadingDialog != null) {
            loadingDialog!!.destory()
        }
        wxApi.unregisterApp()
    }

    fun refreshPhoneBinding() {
        if (hasMobile()) {
            // The number is shown through UiUtils.formatPhoneForDisplay, not as stored.
            getView()?.setPhoneBound(UiUtils.formatPhoneForDisplay(selfUser.mobile))
        } else {
            getView()?.showPhoneUnbound()
        }
    }

    /**
     * Only WeChat, QQ and Weibo mark a row; a phone-only or zero snsType calls nothing on the
     * view.
     */
    fun refreshSnsBinding() {
        if (selfUser.snsType == LoginPlatform.WECHAT.code) {
            getView()?.showWeChatBound()
        } else if (selfUser.snsType == LoginPlatform.QQ.code) {
            getView()?.showQqBound()
        } else if (selfUser.snsType == LoginPlatform.WEIBO.code) {
            getView()?.showMicroBlogBound()
        }
    }

    fun initSmsDialog() {
        val view = getView()
        // With no view both dialogs stay null, so the later smsDialog and loadingDialog calls
        // become no-ops through the safe calls.
        if (view != null) {
            loadingDialog = GT3GeetestUtils(view)
            if (loadingDialog != null) {
                smsDialog = Gt3Verifier(view, loadingDialog!!, compositeDisposable)
                if (smsDialog != null) {
                    smsDialog!!.setOnRequestSMSListener(object : CaptchaCallback {
                        override fun onVerified(unbind: Boolean, geetestChallenge: String?, geetestValidate: String?, geetestSeccode: String?) {
                            // Sends to selfUser.mobile, not to the number given to
                            // requestPhoneBinding, so the two are the same only when called from
                            // onMobileClicked.
                            sendSmsCode(selfUser.mobile, unbind, geetestChallenge, geetestValidate, geetestSeccode)
                        }
                    })
                }
            }
        }
    }

    fun handleMobileClick() {
        if (hasMobile()) {
            showMobile()
        } else {
            startCaptchaActivity()
        }
    }

    fun showCertification() {
        getView()?.showCertificationDialog(certified)
    }

    /**
     * Time left in the 60-second window: sent at T and checked at T+15000 gives 45000. sendSmsCode
     * calls it only while less than 60000 ms have passed, so the result there is always positive.
     */
    fun remainingCountdown(sentTime: Long): Long {
        return 60000L - (System.currentTimeMillis() - sentTime)
    }

    /**
     * Type 4 opens request code 40114 and passes the unbind flag; type 6 opens 40115 with unbind
     * false; other types open nothing. Only 40114 has a branch in onActivityResult.
     */
    fun startCountdownVerify(type: Int, countdown: Long, unbind: Boolean) {
        if (4 == type) {
            openVerifyCaptcha(type, selfUser.mobile, 40114, countdown, unbind)
        } else if (6 == type) {
            openVerifyCaptcha(type, selfUser.mobile, 40115, countdown)
        }
    }

    fun openVerifyCaptcha(whatIntent: Int, phoneNumber: String, requestCode: Int, countdown: Long,
                          unbind: Boolean = false) {
        // Passes the type, number, remaining milliseconds and unbind flag to the verify screen as
        // extras.
        val intent = Intent(getView(), VerifyCaptchaActivity::class.java)
        intent.putExtra("what_intent", whatIntent)
        intent.putExtra("intentPhoneNumber", phoneNumber)
        intent.putExtra("intentCountdownTime", countdown)
        intent.putExtra("intentUnbind", unbind)
        getView()?.startActivityForResult(intent, requestCode)
    }

    /**
     * Posts snsType, access_token and openid to rebindSns; UserModelMapper saves the returned user
     * through UserDao.updateUser and emits its Boolean, so the local cache is written before
     * onNext runs.
     */
    fun bindSocialAccount(snsType: Int, socialUid: String, accessToken: String) {
        val params = RequestParams.create()
        params.put("snsType", snsType)
        params.put("access_token", accessToken)
        params.put("openid", socialUid)
        val body = params.toRequestBody()
        ApiClient.apiService.rebindSns(body).flatMap(UserModelMapper).compose(JsonRxTransformers.ioToMain()).subscribe(object : ToastErrorObserver<Boolean>() {
            public override fun getDefaultMessage(): String {
                return "绑定失败"
            }

            override fun onSubscribe(d: Disposable) {
                getView()?.showLoading(false)
                compositeDisposable.add(d)
            }

            override fun onNext(o: Boolean) {
                onBindSuccess(o)
            }

            public override fun onComplete() {
                getView()?.dismissLoading()
            }

            override fun onPwError(error: PwError) {
                getView()?.dismissLoading()
                // Any server error ends the QQ session, whichever platform was being bound.
                tencent.logout(getView())
            }

            fun onBindSuccess(result: Boolean) {
                // Setting snsType locally lets bindSns and refreshSnsBinding see the new binding
                // without a reload.
                selfUser.snsType = snsType
                getView()?.showToastText("绑定成功")
                refreshSnsBinding()
            }
        })
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // -1 is Activity.RESULT_OK. Request 2 is the Weibo flow, 4 reloads certification, 40113
        // and 40114 reload the user, and 11101 hands the data to the Tencent SDK with qqListener.
        if (resultCode == -1) {
            when (requestCode) {
                2 -> if (intent != null) {
                    val uid = intent.getStringExtra("openid")
                    val token = intent.getStringExtra("opentoken")
                    bindSocialAccount(LoginPlatform.WEIBO.code, uid, token)
                } else {
                    getView()?.showToast(R.string.social_auth_failed)
                }
                4 -> loadCertification()
                40113 -> loadUserInfo()
                40114 -> loadUserInfo()
                11101 -> Tencent.onActivityResultData(requestCode, resultCode, intent, qqListener)
            }
        } else if (requestCode == 2) {
            getView()?.showToastText("绑定失败")
        }
    }

    fun requestPhoneBinding(phoneNumber: String, unbind: Boolean) {
        // With no network nothing is sent and no loading is shown.
        if (!NetworkManager.isNetworkConnected(getView())) {
            getView()?.showToast(R.string.err_http_req)
            return
        }
        val params = RequestParams.create()
        params.put("mobile", phoneNumber)
        params.put("source", SessionManager.toPushType(requestType))
        // Except for userId and the Geetest fields, the body matches the one sendSmsCode builds,
        // with source again taken from requestType.
        params.put("accountType", 4)
        params.put("unBinded", unbind)
        val body = params.toRequestBody()
        ApiClient.apiService.requestCaptcha(body).compose(JsonRxTransformers.scheduledJsonTransformer()).subscribe(object : PwErrorObserver<JSONObject>() {
            override fun onSubscribe(d: Disposable) {
                getView()?.showLoading(false)
                addDisposable(d)
            }

            public override fun onComplete() {
            }

            // On success the Geetest check starts, and its callback from initSmsDialog continues
            // in sendSmsCode with the same unbind flag.
            public override fun onNext(t: JSONObject) {
                getView()?.dismissLoading()
                smsDialog?.startGeetestVerification(unbind)
            }

            public override fun onPwError(error: PwError) {
                getView()?.dismissLoading()
                // Error code 40303 shows the server message in a contact-service prompt; other
                // errors show it as a toast.
                if (error.code == 40303) {
                    getView()?.showContactServicePrompt(error.msg)
                } else {
                    getView()?.showToastText(error.msg)
                }
            }
        })
    }

    fun sendSmsCode(mobile: String, unbind: Boolean, geetestChallenge: String?, geetestValidate: String?, geetestSeccode: String?) {
        // Changing number resets smsSent, so the next call always sends a new SMS.
        if (currentMobile != mobile) {
            smsSent = false
        }
        currentMobile = mobile
        // A code sent to the same number less than a minute ago: reopen verification with the remaining time
        if (smsSent && requestType == 4 && System.currentTimeMillis() - smsSentTimeSource4 < 60000L) {
            // Sent for type 4 at T and called again at T+20000: no request is made and the verify
            // screen opens with 40000 ms left.
            startCountdownVerify(requestType, remainingCountdown(smsSentTimeSource4), unbind)
        } else if (smsSent && requestType == 6 && System.currentTimeMillis() - smsSentTimeSource6 < 60000L) {
            startCountdownVerify(requestType, remainingCountdown(smsSentTimeSource6), unbind)
        } else {
            // Outside the window, or for any type other than 4 and 6, a new SMS is requested with
            // the Geetest results and the stored userId.
            val params = RequestParams.create()
            params.put("mobile", mobile)
            params.put("source", SessionManager.toPushType(requestType))
            params.put("accountType", 4)
            params.put("unBinded", unbind)
            params.put("userId", SettingsStore.userId)
            params.put("geetest_challenge", geetestChallenge)
            params.put("geetest_validate", geetestValidate)
            params.put("geetest_seccode", geetestSeccode)
            val body = params.toRequestBody()
            ApiClient.apiService.sendSms(body).compose(JsonRxTransformers.scheduledJsonTransformer()).subscribe(object : PwErrorObserver<JSONObject>() {
                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                public override fun onNext(jsonObject: JSONObject) {
                    // The Geetest dialog is closed on success and on error alike.
                    loadingDialog?.dismissGeetestDialog()
                    smsSent = true
                    if (requestType == 4) {
                        // Stamping the send time here starts the window the branches above check,
                        // and the verify screen gets the full 60000 ms.
                        smsSentTimeSource4 = System.currentTimeMillis()
                    } else if (requestType == 6) {
                        smsSentTimeSource6 = System.currentTimeMillis()
                    }
                    startCountdownVerify(requestType, 60000L, unbind)
                }

                public override fun onComplete() {
                }

                public override fun onPwError(error: PwError) {
                    loadingDialog?.dismissGeetestDialog()
                    if (error.code == 40303) {
                        getView()?.showContactServicePrompt(error.msg)
                    } else {
                        getView()?.showToastText(error.msg)
                    }
                }
            })
        }
    }

    /**
     * Passed as the onError consumer so a failing event stream ends quietly instead of going to
     * RxJava's global error handler.
     */
    private object IgnoreErrorConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) {}
    }

    /**
     * Used in flatMap so the server's user model is saved before anything downstream sees a
     * result; the stream then carries only the Boolean from UserDao.updateUser.
     */
    private object UserModelMapper : Function<PWUserModel, Observable<Boolean>> {
        override fun apply(userModel: PWUserModel): Observable<Boolean> {
            return UserDao.updateUser(userModel)
        }
    }
}
