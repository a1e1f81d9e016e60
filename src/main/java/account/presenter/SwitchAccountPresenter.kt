/*
 * Runs the account-switching screen. It loads recent accounts into a list adapter, and adds,
 * removes or switches accounts. A switch first saves the current id and token, then puts the
 * target user's id and token into SettingsStore and fetches that user's profile. It then puts the
 * original credentials back and logs that account out with switch=true. Last, it installs the
 * target user, updates the local account records and opens the main screen. originalUserId and
 * pendingUser carry state from switchAccount into switchTo and switchToPendingUser, and only
 * switchAccount sets them.
 */
package account.presenter

import android.content.Intent
import android.os.Build
import android.text.TextUtils
import app.api.ApiClient
import app.base.BasePresenter
import app.cache.user.AccountRepository
import app.cache.user.UserDao
import app.core.AppConfig
import app.core.AppState
import app.core.CallState
import app.core.SettingsStore
import app.device.monitor.NetworkManager
import app.event.EventBus
import app.event.JsonRxTransformers
import app.main.launch.MainLauncher
import app.net.observer.impl.PwErrorObserver
import app.net.params.RequestParams
import app.packet.CoreServiceConnector
import app.res.drawable2.StringResourceIds
import app.util.PrefsUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import login.session.SessionManager
import me.zennerel.core.device.DeviceHelper
import me.zennerel.core.model.PwError
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.user.account.activity.LoginActivity
import me.zennerel.user.account.activity.SwitchAccountActivity
import me.zennerel.user.event.SwitchAccountTokenEvent
import org.json.JSONObject
import user.accounts.ui.SwitchAccountAdapter
import java.util.Locale

class SwitchAccountPresenter(activity: SwitchAccountActivity) :
    BasePresenter<SwitchAccountActivity>(activity) {

    /**
     * Credentials saved at the start of switchAccount so they can be put back after the target's
     * token has been installed. Stays 0 until switchAccount runs.
     */
    private var originalUserId: Int = 0
    private var originalAccessToken: String? = null

    private val accountList = ArrayList<PWUserModel>()
    /**
     * Profile returned by fetchOauthMe, held until logging out the original account succeeds.
     */
    private var pendingUser: PWUserModel? = null
    private var adapter: SwitchAccountAdapter? = null
    /**
     * Sent to LoginActivity as the "from" extra by openLogin.
     */
    private val loginFromFlag = 1

    /**
     * Besides loading the list, this shows the expired dialog on the main thread for every
     * SwitchAccountTokenEvent while the presenter's disposables are live.
     */
    fun init() {
        loadAccounts()
        val disposable = EventBus.getDefault()
            .observe(SwitchAccountTokenEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { view?.showExpiredDialog() }
        disposables.add(disposable)
    }

    private fun loadAccounts() {
        // Each emission replaces the contents of accountList and builds a new adapter. Errors are
        // ignored, so the list stays as it was. The adapter is only created while a view exists,
        // so addAccount does nothing until then.
        val disposable = AccountRepository.queryRecentAccounts()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ users ->
                accountList.clear()
                accountList.addAll(users)
                view?.let {
                    adapter = SwitchAccountAdapter(it, this)
                    adapter?.setData(accountList)
                    view?.setUpView(adapter)
                }
            }, { })
        disposables.add(disposable)
    }

    fun switchAccount(targetUserId: Int) {
        // The credentials are saved before the in-call and network checks, so even an early return
        // overwrites the saved values.
        originalUserId = SettingsStore.userId
        originalAccessToken = SettingsStore.accessToken

        if (CallState.isInCall()) {
            view?.showToastText("正在通话中，不可切换账号")
            return
        }

        if (!NetworkManager.isNetworkConnected(view)) {
            view?.showToast(StringResourceIds.err_http_req)
            return
        }

        // Client description sent along with the request for the target account's profile
        val headerBuilder = StringBuilder()
        // Each field is written as key=value followed by ';'. deviceType joins the model and the
        // SDK level with a comma, for example "deviceType=<model>,33;".
        headerBuilder.append("platform=").append("1").append(";")
        headerBuilder.append("appVersion=").append(AppConfig.VERSION_CODE).append(";")
        headerBuilder.append("osVersion=").append(Build.VERSION.SDK_INT).append(";")
        headerBuilder.append("deviceId=")
            .append(DeviceHelper.cache)
            .append(";")
        headerBuilder.append("deviceType=").append(Build.MODEL).append(",")
            .append(Build.VERSION.SDK_INT).append(";")
        headerBuilder.append("approach=")
            .append(NetworkManager.getNetworkType(view)).append(";")

        val latitude = PrefsUtils.getString2(view, "geo_lat", "")
        val longitude = PrefsUtils.getString2(view, "geo_lon", "")
        // geo is added only when a latitude is stored, and is written as "lat,lon".
        if (!TextUtils.isEmpty(latitude)) {
            val geo = String.format(Locale.getDefault(), "%s,%s", latitude, longitude)
            headerBuilder.append("geo=").append(geo).append(";")
        }

        // isp is the last field and has no trailing ';'.
        headerBuilder.append("isp=").append(DeviceHelper.getOperatorName(view))

        // The target's token comes from that user's prefs, or "" if none is stored. It is
        // installed before the requests are built.
        SettingsStore.accessToken =
            PrefsUtils.getUserString(AppState.application, targetUserId,
                "accessToken", "")
        SettingsStore.userId = targetUserId

        val request = RequestParams.create()
        request.put("client_id", AppConfig.CLIENT_ID)
        val body = request.toRequestBody()

        // The result of touchOauth is discarded. flatMap only makes fetchOauthMe run after
        // touchOauth emits.
        ApiClient.apiService.touchOauth(body)
            .flatMap { ApiClient.apiService.fetchOauthMe(headerBuilder.toString(), 0) }
            .compose(JsonRxTransformers.ioToMain())
            .subscribe(object : PwErrorObserver<PWUserModel>() {
                // Any failure puts the saved credentials back, with a null token becoming "". Code
                // 40101 returns without a toast.
                override fun onPwError(error: PwError) {
                    view?.dismissLoading()
                    SettingsStore.userId = originalUserId
                    SettingsStore.accessToken = originalAccessToken ?: ""
                    if (error.code == 40101) {
                        return
                    }
                    view?.showToastText(error.msg)
                }

                override fun onSubscribe(disposable: Disposable) {
                    disposables.add(disposable)
                    view?.showLoading(true)
                }

                // Hands the profile on to switchTo(false), which puts the original account back
                // and logs it out.
                override fun onNext(userModel: PWUserModel) {
                    pendingUser = userModel
                    switchTo(false)
                }

                override fun getDefaultMessage(): String = "登录失败"

                override fun onComplete() {
                    view?.dismissLoading()
                }
            })
    }

    /**
     * Logs out whichever account is in SettingsStore. With keepCurrent=false, the original token
     * is read again from prefs for originalUserId instead of using originalAccessToken.
     */
    fun switchTo(keepCurrent: Boolean) {
        // Restore the original account's credentials before the request is sent
        if (!keepCurrent) {
            SettingsStore.userId = originalUserId
            SettingsStore.accessToken =
                PrefsUtils.getUserString(AppState.application,
                    originalUserId, "accessToken", "")
        }

        val request = RequestParams.create()
        request.put("switch", true)
        val body = request.toRequestBody()

        ApiClient.apiService.logoutAccount(body)
            .compose(JsonRxTransformers.scheduledJsonTransformer())
            .subscribe(object : PwErrorObserver<JSONObject>() {
                // On failure the original credentials stay installed and pendingUser is kept.
                override fun onPwError(error: PwError) {
                    view?.dismissLoading()
                    view?.showToastText("切换账号失败")
                }

                override fun onSubscribe(disposable: Disposable) {
                    view?.showLoading(false)
                    disposables.add(disposable)
                }

                // keepCurrent=true comes from removing the active account. No other user is
                // installed, so the session ends and the app restarts at the welcome screen.
                override fun onNext(response: JSONObject) {
                    view?.dismissLoading()
                    if (keepCurrent) {
                        SessionManager.logoutAndRestart()
                    } else {
                        // Runs before switchToPendingUser writes the target's id and token into
                        // SettingsStore.
                        SessionManager.logout2()
                        switchToPendingUser()
                    }
                }
            })
    }

    private fun switchToPendingUser() {
        // If no profile was fetched, an empty PWUserModel is installed.
        val user = pendingUser ?: PWUserModel()
        SettingsStore.userId = user.userId
        SettingsStore.accessToken =
            PrefsUtils.getUserString(AppState.application, user.userId,
                "accessToken", "")
        // Copies the target's isSetedPwd flag into its per-user prefs.
        PrefsUtils.putUserBoolean(AppState.application, user.userId,
            "isSetedPWD", user.isSetedPwd)

        // replaceUserFlag runs first, then updateLoginState(userId, 1). Only when both succeed is
        // isLoggedIn set and completeSwitch called. Otherwise a "login failed" toast is shown.
        val disposable = UserDao.replaceUserFlag(user)
            .flatMap { AccountRepository.updateLoginState(user.userId, 1) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                AppState.isLoggedIn = true
                completeSwitch(user)
            },
                { view?.showToastText("登录失败") })
        disposables.add(disposable)
    }

    /**
     * position must be the index of userId in accountList, because removeAt uses it directly.
     */
    fun removeAccount(userId: Int, position: Int) {
        if (userId == SettingsStore.userId && CallState.isInCall()) {
            view?.showToastText("你要删除的账号正在通话中，不可删除")
        } else {
            // Removing the active account goes through logout and ends the session. The list is
            // not changed here.
            if (userId == SettingsStore.userId) {
                switchTo(true)
            } else {
                // The account is hidden in the repository without waiting for the result, and the
                // list changes right away. Repository errors are only printed.
                disposables.add(AccountRepository.hideAccount(userId, true)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ }, { error -> error.printStackTrace() }))
                accountList.removeAt(position)
                adapter?.setData(accountList)
            }
        }
    }

    fun addAccount() {
        if (CallState.isInCall()) {
            view?.showToastText("正在通话中，不可添加账号")
            return
        }
        val currentAdapter = adapter ?: return
        // Only an item count of exactly 3 shows the limit toast. Any other count opens login.
        if (currentAdapter.itemCount == 3) {
            view?.showToastText("最多添加3个账号")
        } else {
            openLogin()
        }
    }

    fun openLogin() {
        val intent = Intent(view, LoginActivity::class.java)
        intent.putExtra("from", loginFromFlag)
        view?.startActivity(intent)
    }

    /**
     * Connects the core service, sets the user as current, launches the main screen and then
     * closes this screen, in that order.
     */
    fun completeSwitch(user: PWUserModel) {
        CoreServiceConnector.connect()
        SessionManager.setUpCurrentUser(user)
        MainLauncher.create().launch(view)
        view?.finish()
    }
}
