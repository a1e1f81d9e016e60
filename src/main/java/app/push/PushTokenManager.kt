/*
 * Keeps a vendor push token and a business id derived from the vendor, and registers them as the
 * Tencent IM offline push token through TIMManager. setVendor must run first so that bussId is
 * non-zero. registerPushToken then needs a token and a logged-in IM user, and on success it stores
 * both values in preferences so that restorePushToken can register again later. reportPushToken
 * separately sends the token and vendor to the app's own API, and one shared instance is exposed
 * through instance.
 */
package app.push

import app.api.ApiClient
import app.core.AppConfig
import app.core.AppState
import app.event.JsonRxTransformers
import app.net.params.RequestParams
import app.util.PrefsUtils
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMOfflinePushToken
import timber.log.Timber

class PushTokenManager private constructor() {

    var bussId: Long = 0
        private set

    var pushToken: String? = null

    private var tokenRegistered: Boolean = false

    private var vendor: Int = 0

    /**
     * bussId depends on vendor, AppConfig.debugEnabled and whether FLAVOR contains "keep"; for
     * example, vendor 3 outside debug gives 5503. An unlisted vendor keeps the current bussId,
     * which is 0 until set, so registration then stops at the bussId check.
     */
    fun setVendor(vendor: Int) {
        this.vendor = vendor
        bussId = when (vendor) {
            1 -> when {
                AppConfig.debugEnabled -> {
                    if (AppConfig.FLAVOR.contains("keep")) 2918 else 484
                }
                else -> {
                    if (AppConfig.FLAVOR.contains("keep")) 2920 else 480
                }
            }
            2 -> when {
                AppConfig.debugEnabled -> {
                    if (AppConfig.FLAVOR.contains("keep")) 3420 else 3420
                }
                else -> {
                    if (AppConfig.FLAVOR.contains("keep")) 3419 else 3419
                }
            }
            3 -> if (AppConfig.debugEnabled) 5360 else 5503
            4 -> if (AppConfig.debugEnabled) {
                5359
            } else {
                5502
            }
            else -> bussId
        }
    }

    /**
     * The guards run in order: already registered, empty token, zero bussId. With no IM login the
     * call only logs and leaves tokenRegistered false, so it can run again after login; an onError
     * result also leaves it false.
     */
    fun registerPushToken() {
        if (true == tokenRegistered) {
            Timber.i("push token is already set")
            return
        }

        if (pushToken.isNullOrEmpty()) {
            Timber.w("push token is empty")
            tokenRegistered = false
            return
        }

        if (0L == bussId) {
            Timber.w("bussId is 0")
            tokenRegistered = false
            return
        }

        if (TIMManager.getInstance().loginUser.isNullOrEmpty()) {
            Timber.i("tim not login, ignore")
        } else {
            val token = TIMOfflinePushToken(bussId, pushToken)
            TIMManager.getInstance().setOfflinePushToken(
                token,
                object : TIMCallBack {
                    override fun onSuccess() {
                        Timber.d("setOfflinePushToken onSuccess")
                        tokenRegistered = true
                        PrefsUtils.putString2(
                            AppState.application,
                            "pushToken",
                            pushToken
                        )
                        PrefsUtils.putLong2(
                            AppState.application,
                            "pushBussId",
                            bussId
                        )
                    }

                    override fun onError(code: Int, desc: String) {
                        Timber.e("setOfflinePushToken onError : $desc")
                    }
                })
        }
    }

    /**
     * An empty stored token or a stored bussId of 0 means nothing was saved. vendor is not stored,
     * so it stays at whatever setVendor last set.
     */
    fun restorePushToken() {
        val preToken = PrefsUtils.getString2(
            AppState.application,
            "pushToken",
            ""
        )
        val preBussId = PrefsUtils.getLong2(
            AppState.application,
            "pushBussId",
            0L
        )
        if (preToken.isNotEmpty() && preBussId != 0L) {
            pushToken = preToken
            bussId = preBussId
            registerPushToken()
        } else {
            Timber.i("push token has not return yet.")
        }
    }

    fun reportPushToken() {
        if (pushToken.isNullOrEmpty()) {
            Timber.w("push token is empty")
            return
        }
        val body = RequestParams.create().apply {
            put("regToken", pushToken)
            put("vendor", vendor)
        }.toRequestBody()

        // The subscription passes no handlers, so the response is not used.
        ApiClient.apiService.bindPushSettings(body)
            .compose(JsonRxTransformers.ioToMain())
            .subscribe()
    }

    companion object {
        /**
         * Created on first access, with no synchronization between threads.
         */
        val instance: PushTokenManager by lazy(LazyThreadSafetyMode.NONE) {
            PushTokenManager()
        }
    }
}
