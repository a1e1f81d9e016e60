/*
 * Submits a password change. Both passwords are read from the view, hashed with HashUtil.md5String
 * and sent to resetPassword. On success, the returned token model replaces the stored credentials,
 * and the screen then closes.
 */
package account.presenter

import app.api.ApiClient
import app.base.BasePresenter
import app.core.AppState
import app.core.SettingsStore
import app.event.JsonRxTransformers
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.util.HashUtil
import app.util.PrefsUtils
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.PwError
import me.zennerel.core.model.user.PWTokenModel
import me.zennerel.user.account.activity.ModifyPasswordActivity

class ModifyPasswordPresenter(mView: ModifyPasswordActivity) : BasePresenter<ModifyPasswordActivity>(mView) {

    fun changePassword() {
        val old_password = view?.getOldPassword()
        val new_password = view?.getNewPassword()
        // Only the hashes go into the request; the plain text read from the view is not added.
        val params = RequestParams.create()
                .put("oldPassword", HashUtil.md5String(old_password))
                .put("password", HashUtil.md5String(new_password))
                .put("source", 1)
        val body = params.toRequestBody()
        ApiClient.apiService.resetPassword(body)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<PWTokenModel>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        view?.showLoading(false)
                    }

                    override fun onNext(tokenModel: PWTokenModel) {
                        // The stored value is token_type, a space, then access_token, e.g. type
                        // "Bearer" and token "abc" give "Bearer abc"; it and the refresh token are
                        // then saved in preferences under the current userId.
                        SettingsStore.accessToken = tokenModel.token_type + " " + tokenModel.access_token
                        PrefsUtils.putUserString(AppState.application,
                                SettingsStore.userId, "accessToken", SettingsStore.accessToken)
                        PrefsUtils.putUserString(AppState.application,
                                SettingsStore.userId, "refreshToken", tokenModel.refresh_token)
                        view?.dismissLoading()
                        view?.showToastText("修改密码成功")
                        view?.finish()
                    }

                    // Only the loading indicator is cleared on error; the screen stays open, so
                    // the user can retry.
                    override fun onPwError(error: PwError) {
                        view?.dismissLoading()
                    }

                    override fun getDefaultMessage(): String? {
                        return "旧密码错误，请重新输入"
                    }
                })
    }

}
