/*
 * Presenter that starts a new team from the index screen. checkRecordPermission is the entry
 * point: it makes sure record-audio permission is granted, then runs guard checks, then asks the
 * API to create a team. With the returned team id it creates a public IM group with one fixed
 * member, hands group ownership to that member, and opens LarkMatchActivity. The extras carry the
 * team id, the song label and a one-item member list built from the self user. The self user is
 * loaded asynchronously at construction and shared through the `user` field. The loading indicator
 * is shown on subscribe and hidden only on failure paths or after the ownership transfer succeeds.
 */
package app.lark

import android.Manifest
import android.content.Intent
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMGroupAddOpt
import com.tencent.imsdk.TIMGroupManager
import com.tencent.imsdk.TIMGroupMemberInfo
import com.tencent.imsdk.TIMValueCallBack
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.PwError
import me.zennerel.core.model.lark.LarkTeamsModel
import me.zennerel.core.model.lark.MemberModel
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.larkmodule.activity.LarkMatchActivity
import me.zennerel.larkmodule.fragment.LarkIndexFragment
import app.base.BasePresenter
import app.core.CallState
import app.packet.CoreServiceConnector
import app.device.monitor.NetworkManager
import app.util.PermissionUtils
import app.prefs.StringIds
import app.api.ApiClient
import app.event.JsonRxTransformers
import app.net.observer.impl.ToastErrorObserver
import timber.log.Timber

class LarkIndexPresenter(fragment: LarkIndexFragment) : BasePresenter<LarkIndexFragment>(fragment) {
    /**
     * Stays null until the loadSelfUser callback fires, so a team created before then lists the
     * self member with id 0 and no name or avatar.
     */
    var user: PWUserModel? = null

    init {
        loadSelfUser {
            this.user = it
        }
    }

    override fun onPermissionResult(requestCode: Int) {
        // 2307 is the request code of the record-audio permission request
        if (requestCode == 2307) {
            checkAndCreateTeam()
        }
    }

    /**
     * Checks run in order, and each failing check shows a message and returns before any request
     * is made.
     */
    private fun checkAndCreateTeam() {
        val isInCall = CallState.isInCall()
        if (isInCall) {
            view?.showToast("正在通话中，不可进入")
            return
        }
        // When the connector reports false, a connect is started but this attempt is still
        // abandoned, so the user has to tap again.
        if (!CoreServiceConnector.isInCall) {
            CoreServiceConnector.connect()
            view?.showToast("网络连接失败，请稍后再试！")
            return
        }
        if (!NetworkManager.isNetworkConnected(view?.context)) {
            view?.showToastRes(StringIds.err_http_req)
            return
        }
        // Loading is not hidden on success here; that is left to the IM callbacks in createGroup2.
        ApiClient.apiService.createLarkTeam()
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<LarkTeamsModel>() {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable().add(d)
                        view?.showLoading()
                    }

                    override fun onNext(t: LarkTeamsModel) {
                        createGroup2(t)
                    }

                    override fun onPwError(error: PwError) {
                        view?.hideLoading()
                    }
                })
    }

    /**
     * When the permission is missing, flow continues asynchronously through onPermissionResult
     * with the same request code, instead of proceeding here.
     */
    fun checkRecordPermission() {
        if (!PermissionUtils.hasAllPermissions(view?.context, *arrayOf(Manifest.permission.RECORD_AUDIO))) {
            view?.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 2307)
        } else {
            checkAndCreateTeam()
        }
    }

    private fun createGroup2(larkTeamsModel: LarkTeamsModel) {
        // The team id is used both as the group name argument and, on the next line, as the group
        // id, so the IM group and the API team share one key.
        val param = TIMGroupManager.CreateGroupParam("Public", larkTeamsModel.teamId)
        param.setGroupId(larkTeamsModel.teamId)
        param.addOption = TIMGroupAddOpt.TIM_GROUP_ADD_ANY
        val member = ArrayList<TIMGroupMemberInfo>()
        // A single preset member, "5", with role 300 is the only member passed at creation.
        val memberInfo = TIMGroupMemberInfo("5")
        memberInfo.setRole(300)
        member.add(memberInfo)
        param.setMembers(member)
        TIMGroupManager.getInstance().createGroup(param, object : TIMValueCallBack<String> {
            override fun onSuccess(s: String) {
                // Ownership goes to the same preset member, and the match screen opens only after
                // this second call succeeds.
                TIMGroupManager.getInstance().modifyGroupOwner(larkTeamsModel.teamId, "5", object : TIMCallBack {
                    override fun onSuccess() {
                        view?.hideLoading()
                        // If the view or its context is gone by now, loading is hidden but no
                        // activity is started.
                        view?.context?.let {
                            val intent = Intent(it, LarkMatchActivity::class.java)
                            intent.putExtra("team_id", larkTeamsModel.teamId)
                            intent.putExtra("audio_store", larkTeamsModel.songLabel)
                            val list = ArrayList<MemberModel>()
                            list.add(MemberModel().apply {
                                // The self member falls back to id 0 while `user` is still null.
                                userId = user?.userId ?: 0
                                name = user?.name
                                avatar = user?.avatar
                                role = 1
                                gameStatus = 1
                            })
                            intent.putExtra("members", list)
                            it.startActivity(intent)
                        }
                    }

                    override fun onError(code: Int, msg: String?) {
                        Timber.e("lark createGroup code = $code  s = $msg")
                        view?.hideLoading()
                        view?.showToast("创建失败，请重试")
                    }

                })

            }

            // Group-creation failure hides loading and toasts, but unlike an ownership-transfer
            // failure it logs nothing.
            override fun onError(i: Int, s: String) {
                view?.hideLoading()
                view?.showToast("创建失败，请重试")
            }
        })
    }
}
