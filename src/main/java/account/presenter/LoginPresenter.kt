/*
 * Runs the login screen: it restores the last signed-in number, switches between domestic account
 * entry and overseas phone entry, and performs password login. Password login requests a token and
 * stores it in SettingsStore and the token field. It then fetches the profile with a device
 * description string and saves the account locally. handleLoggedInUser routes by the user's state
 * and the entry source to account switching, profile completion, mobile capture or completeLogin.
 * Country names come from a bundled JSON asset parsed once into phoneCodes. countryCode,
 * loginState, phoneNumber and token are shared across these steps, and later steps read what login
 * set.
 */
package account.presenter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import app.core.AppConfig
import app.core.AppState
import app.core.FeatureSwitch
import app.core.SettingsStore
import app.cache.user.AccountRepository
import app.cache.user.UserDao
import app.device.monitor.NetworkManager
import app.api.ApiClient
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.event.JsonRxTransformers
import app.util.HashUtil
import app.util.UiUtils
import app.util.PrefsUtils
import app.res.drawable2.StringResourceIds
import login.session.SessionManager
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import okio.Okio
import me.zennerel.core.device.DeviceHelper
import me.zennerel.core.model.PwError
import me.zennerel.core.model.user.PWTokenModel
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.core.model.user.PhoneCodeModel
import me.zennerel.user.account.activity.CompleteUserProfileActivity
import me.zennerel.user.account.activity.CountryCodeActivity
import me.zennerel.user.account.activity.GetCaptchaActivity
import me.zennerel.user.account.activity.LoginActivity
import me.zennerel.user.account.activity.LoginProblemActivity
import me.zennerel.user.account.activity.PhoneLoginActivity
import me.zennerel.user.account.activity.RegisterActivity
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.Locale

/**
 * Presenter bound to LoginActivity; activity results it does not handle are passed to the
 * social-login parent.
 */
class LoginPresenter(activity: LoginActivity) : SocialLoginPresenter<LoginActivity>(activity) {

    /**
     * Null until loadLocalUsers or updateUserList sets it; showUserList hands it to the popup
     * unchanged, even when null.
     */
    private var userList: ArrayList<PWUserModel>? = null
    /** 来自的activity类型 */
    private var fromType: Int = 0

    /** 用户令牌 */
    private var token: PWTokenModel? = null
    /** 输入手机号码 */
    private val stateNoCode = 1
    /** 选择国家代码 */
    private val stateCodeChosen = 2
    /**
     * Empty means no country chosen. loginByPassword then saves phoneCode as CHINA_CODE, and the
     * mobile-vs-userId check treats the input as domestic.
     */
    private var countryCode: String = ""
    private var countryName: String = ""
    /**
     * Set only by loginByPassword, then written to "sign_in_number" and passed to the register
     * page; it stays empty before the first attempt.
     */
    private var phoneNumber:String = ""
    /**
     * stateNoCode is the domestic account layout and stateCodeChosen is the overseas phone layout;
     * goBack and restoreSavedAccount depend on it matching what the view shows.
     */
    private var loginState = stateNoCode

    /**
     * 国家代码列表
     */
    private val phoneCodes = ArrayList<PhoneCodeModel>()

    /**
     * 字母过滤数组
     */
    private val indexLetters = arrayOf("A", "B", "C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "W", "X", "Y", "Z")

    /**
     * Both branches clear countryCode, so a later login is domestic unless a country is picked
     * again. In account mode, back opens the picker; in overseas mode it returns to account mode.
     */
    fun goBack() {
        countryCode = ""
        if (loginState == stateNoCode) {
            // 打开国家列表
            openCountryPicker()
        } else if (loginState == stateCodeChosen) {
            loginState = stateNoCode
            view?.showAccountLogin()
        }
    }

    fun showLoginPage() {
        view?.clearPhoneText()
    }

    /**
     * 加载本地存在账号列表
     */
    fun loadLocalUsers() {
        // Results are delivered on the main thread because they update the view; the subscription
        // is tracked so it is disposed with the presenter.
        val disposable = AccountRepository.queryLoginAccounts()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    this.userList = it
                    // A stored account resets the phone input, except when opened with from=1,
                    // where the field is cleared.
                    if (it.size > 0 && fromType != 1) {
                        view?.resetPhoneInput()
                    } else {
                        view?.clearPhoneText()
                    }
                }

        disposables.add(disposable)
    }

    /**
     * 从Intent读取参数
     */
    fun initFromIntent() {
        // A missing "from" extra or a missing view gives 0. Value 1 skips restoring the saved
        // number and later makes onNext compare the logged-in user with the current one.
        fromType = this.view?.intent?.getIntExtra("from", 0) ?: 0
        if (FeatureSwitch.isDisabled()) {
            view?.clearPhoneText()
        } else {
            loadLocalUsers()
        }
        if (fromType == 1) {
            AppState.isLoggedIn = true
            view?.setPhone("")
            view?.showAccountLogin()
        } else {
            restoreSavedAccount()
        }
    }

    /**
     * 恢复已保存的帐号
     */
    fun restoreSavedAccount() {
        // Accepted formats are a bare number or "code:number". For example "86:12345" gives
        // account mode with phone "12345". "44:12345" gives overseas mode with countryCode "44"
        // and the country name looked up.
        val signNumber = PrefsUtils.getString2(view, "sign_in_number", "")
        if (TextUtils.isEmpty(signNumber)) {
            loginState = stateNoCode
            view?.showAccountLogin()
        } else if (!signNumber.contains(":")) {
            loginState = stateNoCode
            view?.showAccountLogin()
            view?.setPhone(signNumber)
        } else if (signNumber.startsWith("86:")) {
            loginState = stateNoCode
            view?.showAccountLogin()
            // Trailing empty pieces are dropped, so "86:" yields only one element.
            val ss = signNumber.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            view?.setPhone(ss[1])
        } else {
            loginState = stateCodeChosen
            val ss = signNumber.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            countryCode = ss[0]
            view?.showOverseasPhoneLogin()
            view?.setPhone(ss[1])
            // 根据国别代码显示国家名称
            showCountryByCode(countryCode)
        }
    }

    fun showUserList() {
        this.view?.showAccountPopup(userList)
    }

    fun updateUserList(users: ArrayList<PWUserModel>?) {
        this.userList = users
    }

    /**
     * Request code 6000 is the one handleActivityResult checks to read the chosen country.
     */
    fun openCountryPicker() {
        this.view?.let {
            val intent = Intent(it, CountryCodeActivity::class.java)
            it.startActivityForResult(intent, 6000)
        }
    }

    fun openLoginProblem() {
        this.view?.let {
            it.startActivity(Intent(it, LoginProblemActivity::class.java))
        }
    }

    /**
     * When the feature switch is disabled the plain phone login page opens, otherwise the captcha
     * page; both get what_intent 2.
     */
    fun openLoginByPhone() {
        this.view?.let {
            val intent = if (FeatureSwitch.isDisabled()) {
                Intent(it, PhoneLoginActivity::class.java)
            } else {
                Intent(it, GetCaptchaActivity::class.java)
            }
            it.startActivity(intent.putExtra("what_intent", 2))
        }
    }

    /**
     * Same switch as openLoginByPhone, but with what_intent 1, plus the last joined phone number
     * and the picked country name.
     */
    fun openRegisterPage() {
        val activity = view
        if (activity != null) {
            val intent: Intent
            if (FeatureSwitch.isDisabled()) {
                intent = Intent(activity, PhoneLoginActivity::class.java)
            } else {
                intent = Intent(activity, RegisterActivity::class.java)
            }
            intent.putExtra("what_intent", 1)
            intent.putExtra("intentPhoneNumber", phoneNumber)
            intent.putExtra("intentCountryName", countryName)
            activity.startActivity(intent)
        }
    }


    /**
     * 根据代码显示国家名称
     */
    fun showCountryByCode(phoneCode: String) {
        // Cache hit: linear search by dialing code; if nothing matches, the view is left
        // unchanged.
        if (phoneCodes.isNotEmpty()) {
            for (phoneCodeModel in phoneCodes) {
                if (phoneCodeModel.p_code == phoneCode) {
                    view?.setCountryCode(phoneCodeModel.country)
                    return
                }
            }
        } else {
            // First lookup: the asset is parsed inside a Single and scheduled through
            // observableSchedulers, then the cache is filled and searched in the subscriber.
            val disposable = Single.create(SingleOnSubscribe<List<PhoneCodeModel>> { emitter ->
                var inputStream: InputStream? = null
                try {
                    inputStream = view?.assets?.open("country_code.json")
                    // Without a view or asset the Single returns without emitting, so neither the
                    // subscriber nor an error runs.
                    if (inputStream == null) return@SingleOnSubscribe
                    val source = Okio.buffer(Okio.source(inputStream))
                    val json = source.readUtf8()
                    source.close()
                    val rootObj = JSONObject(json)

                    val countryCollection = ArrayList<PhoneCodeModel>()
                    // The root object is keyed by lowercase letter. getJSONArray throws for a
                    // missing key, which ends in onError, so every letter in indexLetters must
                    // exist in the asset.
                    for (letter in indexLetters) {
                        val letter = letter.toLowerCase()
                        val countryArray = rootObj.getJSONArray(letter)
                        val list = ArrayList<PhoneCodeModel>()
                        for (i in 0..countryArray.length() - 1) {
                            val jsonObject = countryArray.getJSONObject(i)
                            val phoneCode0 = PhoneCodeModel()
                            phoneCode0.country = jsonObject.optString("country_name_cn")
                            phoneCode0.p_code = jsonObject.optString("dialingcode")
                            phoneCode0.search_key = jsonObject.optString("search_key")
                            list.add(phoneCode0)
                        }
                        countryCollection.addAll(list)
                    }
                    emitter.onSuccess(countryCollection)
                } catch (e: Exception) {
                    emitter.onError(e)
                } finally {
                    try {
                        inputStream?.close()
                    } catch (ignore: IOException) {
                    }
                }
            })
                    .compose(JsonRxTransformers.observableSchedulers())
                    .subscribe { list ->
                        phoneCodes.addAll(list)
                        // The cache is filled before searching, so later calls take the in-memory
                        // branch; only the first match sets the name.
                        for (phoneCodeModel in phoneCodes) {
                            if (phoneCodeModel.p_code == phoneCode) {
                                val country = phoneCodeModel.country
                                view?.setCountryCode(country)
                                break
                            }
                        }
                    }

            addDisposable(disposable)
        }
    }

    /**
     * 使用用户名/电话号码且密码方式登录
     */
    fun loginByPassword(phone: String, password: String) {
        // Offline attempts stop here with a toast before any state changes.
        if (!NetworkManager.isNetworkConnected(view)) {
            view?.showToast(StringResourceIds.err_http_req)
            return
        }
        // Joined with the current countryCode; this value is later persisted as the sign-in
        // number.
        phoneNumber = UiUtils.joinPhoneNumber(countryCode, phone)

        // Builds "key=value;" pairs passed to fetchOauthMe. geo is added only when a stored
        // latitude exists. isp comes last without a trailing semicolon, e.g.
        // "platform=1;...;geo=30.1,120.2;isp=X".
        val strBuilder = StringBuilder()
        strBuilder.append("platform=" + PLATFORM + ";")
        strBuilder.append("appVersion=" + AppConfig.VERSION_CODE + ";")
        strBuilder.append("osVersion=" + Build.VERSION.SDK_INT + ";")
        strBuilder.append("deviceId=" + DeviceHelper.cache + ";")
        strBuilder.append("deviceType=" + Build.MODEL + "," + Build.VERSION.SDK_INT + ";")
        strBuilder.append("approach=" + NetworkManager.getNetworkType(view) + ";")
        val lat = PrefsUtils.getString2(view, "geo_lat", "")
        val lon = PrefsUtils.getString2(view, "geo_lon", "")
        if (!TextUtils.isEmpty(lat)) {
            val latlng = String.format(Locale.getDefault(), "%s,%s", lat, lon)
            strBuilder.append("geo=" + latlng + ";")
        }
        strBuilder.append("isp=" + DeviceHelper.getOperatorName(view))


        // 创建请求参数
        val params = RequestParams.create()
        params.put("grant_type", "password")

        // Mobile login when the input is 11 characters starting with "1", or a non-86 country code
        // is set. For example, "13912345678" with no code goes as mobile; "12345" with code "44"
        // also goes as mobile with the joined number; "alice" goes as userId.
        if ((phone.length == 11 && phone.subSequence(0, 1) == "1") || (countryCode.length > 0 && countryCode != "86")) {
            params.put("mobile", phoneNumber)
        } else {
            params.put("userId", phone)
        }
        // The password is sent only after HashUtil.md5String; the raw value is kept for
        // handleLoggedInUser.
        params.put("password", HashUtil.md5String(password))
        params.put("client_id", AppConfig.CLIENT_ID)
        params.put("client_secret", AppConfig.CLIENT_SECRET)

        // Token, then profile, then local save run in sequence. The token is stored in
        // SettingsStore and the token field before the profile request, and handleLoggedInUser
        // later reads it.
        ApiClient.apiService
                .tokenOauth(params.toRequestBody())
                .flatMap(Function<PWTokenModel, Observable<PWUserModel>> { tokenModel ->
                    SettingsStore.accessToken = "${tokenModel.token_type} ${tokenModel.access_token}"
                    token = tokenModel
                    ApiClient.apiService.fetchOauthMe(strBuilder.toString(), 0)
                })
                .flatMap(Function<PWUserModel, Observable<PWUserModel>> { userModel ->
                    if (TextUtils.isEmpty(countryCode)) {
                        // Accounts logged in without a picked country are recorded with the China
                        // code, so changeCountryCode later restores account mode for them.
                        userModel.phoneCode = CHINA_CODE
                    } else {
                        userModel.phoneCode = countryCode
                    }
                    userModel.loginAccount = phone
                    AccountRepository.saveAccount(userModel)
                })
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : PwErrorObserver<PWUserModel>() {
                    // SettingsStore.accessToken may already hold the new token when a later step
                    // fails, so the saved token is restored before the error is shown.
                    override fun onPwError(error: PwError) {
                        SessionManager.restoreSavedToken()
                        view?.dismissLoading()
                        view?.handleLoginError(error, "账号或密码错误，请重新输入")
                    }

                    override fun onComplete() {
                        view?.dismissLoading()
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        view?.showLoading(true)
                    }

                    // With from=1: a different user in state 1 is switched to via switchAccount,
                    // any other state goes straight to handleLoggedInUser, and the same user just
                    // closes the page. Other entries always go to handleLoggedInUser.
                    override fun onNext(pwUserModel: PWUserModel) {
                        if (fromType == 1) {
                            if (SettingsStore.userId != pwUserModel.userId) {
                                if (pwUserModel.state == 1) {
                                    switchAccount(pwUserModel, password)
                                } else {
                                    handleLoggedInUser(pwUserModel, password)
                                }
                            } else {
                                view?.finish()
                            }
                        } else {
                            handleLoggedInUser(pwUserModel, password)
                        }
                    }
                })
    }

    /**
     * 切换账号前注销当前账号
     */
    fun switchAccount(model: PWUserModel, password: String) {
        // The current user's stored token is put back into SettingsStore before the logout call
        // with switch=true. After success, logout2 runs and the new user continues. The token
        // field still holds the new login's token for handleLoggedInUser.
        val suid = SettingsStore.userId
        val token = PrefsUtils.getUserString(AppState.application, suid, "accessToken", "")
        SettingsStore.accessToken = token
        // 创建请求参数
        val params = RequestParams.create()
        params.put("switch", true)
        val body = params.toRequestBody()
        ApiClient.apiService
                .logoutAccount(body)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    // Failure only dismisses loading; the toast text comes from getDefaultMessage,
                    // and the new user is not stored.
                    override fun onPwError(error: PwError) {
                        view?.dismissLoading()
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(t: JSONObject) {
                        SessionManager.logout2()
                        handleLoggedInUser(model, password)
                    }

                    override fun getDefaultMessage(): String  = "切换账号失败"
                })
    }

    /**
     * A successful pick sets code and name and moves to overseas mode, showing "+code", e.g.
     * "+44".
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 6000) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                countryCode = data.getStringExtra("country_code")
                countryName = data.getStringExtra("country_name")
                loginState = stateCodeChosen
                view?.showOverseasPhoneLogin()
                view?.let {
                    it.setCountryCode(String.format(("+" + countryCode)))
                }
            }
        } else {
            super.handleActivityResult(requestCode, resultCode, data)
        }
    }

    @SuppressLint("CheckResult")
    fun handleLoggedInUser(model: PWUserModel, password: String) {
        // State -1 offers registration and persists nothing; state 0 is treated as a first
        // registration below.
        if (model.state == -1) {
            view?.showRegisterDialog()
            return
        }
        // The token is written both to SettingsStore and to per-user prefs under the user id;
        // switchAccount reads the per-user copy back.
        SettingsStore.userId = model.userId
        SettingsStore.accessToken = token?.token_type + " " + token?.access_token

        PrefsUtils.putUserString(AppState.application, model.userId, "accessToken", token?.token_type + " " + token?.access_token)
        PrefsUtils.putUserString(AppState.application, model.userId, "refreshToken", token?.refresh_token)
        PrefsUtils.putUserBoolean(AppState.application, model.userId, "isSetedPWD", model.isSetedPwd)
        // third_login is reset to -1, and the joined number is saved for restoreSavedAccount on
        // the next launch.
        PrefsUtils.putInt2(AppState.application, "third_login", -1)
        PrefsUtils.putString2(AppState.application, "sign_in_number", phoneNumber)

        // Login state is updated, then the user flag is replaced; the result is ignored and errors
        // are only printed, independent of navigation.
        disposables.add(
                AccountRepository.updateLoginState(model.userId, 1)
                        .flatMap(UserLoadFunction(model))
                        .subscribe(EmptySuccessConsumer, ErrorPrinter))

        // Routing: state 0 with isNeedMobile opens captcha with what_intent 8 and intentIsFresh 1.
        // State 0 otherwise opens profile completion with the hashed password. Other states with
        // isNeedMobile open captcha with intentIsFresh 0, and the rest go to completeLogin.
        if (model.state == 0) {
            // 用户是第一次注册，跳转到填写个人信息页
            if (model.isNeedMobile) {
                // 通过个人信息获取手机号码
                view?.let {
                    val intent = Intent(it, GetCaptchaActivity::class.java)
                    intent.putExtra("what_intent", 8)
                    intent.putExtra("intentIsFresh", 1)
                    it.startActivity(intent)
                }
            } else {
                view?.let {
                    val intent = Intent(it, CompleteUserProfileActivity::class.java)
                    intent.putExtra("password", HashUtil.md5String(password))
                    it.startActivity(intent)
                }
            }
        } else {
            if (model.isNeedMobile) {
                // 通过个人信息获取手机号码
                view?.let {
                    val intent = Intent(it, GetCaptchaActivity::class.java)
                    intent.putExtra("what_intent", 8)
                    intent.putExtra("intentIsFresh", 0)
                    it.startActivity(intent)
                }
            } else {
                completeLogin(model)
            }
        }
    }

    /**
     * Applies a stored account's code. Any code other than "86", including an empty one, selects
     * overseas mode and looks up the country name; "86" selects account mode. countryCode is
     * assigned afterwards, and the lookup uses the parameter.
     */
    fun changeCountryCode(phoneCode: String, loginAccount: String) {
        if (CHINA_CODE != phoneCode) {
            loginState = stateCodeChosen
            view?.showOverseasPhoneLogin()
            showCountryByCode(phoneCode)
        } else {
            loginState = stateNoCode
            view?.showAccountLogin()
        }
        countryCode = phoneCode
        view?.setPhone(loginAccount)
    }

    /**
     * Shared constants, plus stateless subscribers reused by handleLoggedInUser.
     */
    companion object {
        const val PLATFORM = 1
        const val CHINA_CODE = "86"

        private val EmptySuccessConsumer = Consumer<Boolean> { _ -> }
        private val ErrorPrinter =  Consumer<Throwable>{ t -> t.printStackTrace() }
    }

    /**
     * Ignores the incoming Boolean from updateLoginState and always replaces the flag for the
     * captured model.
     */
    class UserLoadFunction(private val model: PWUserModel) : Function<Boolean, Observable<Boolean>> {

        override fun apply(it: Boolean): Observable<Boolean> {
            return UserDao.replaceUserFlag(model);
        }
    }

}
