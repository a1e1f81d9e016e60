/*
 * Every action on the anonymous call screen is forwarded through the service and bound fields,
 * which only the ServiceConnection callbacks set or clear. Until onServiceConnected runs, each
 * service?. call does nothing, and getRejectReasons returns null. The matching, toggle, report and
 * restore methods delegate to the service. likeUser and loadLarkTeams call the API and react to
 * the reply, which can end the call and open other screens. finishCall and stopCallService unbind
 * before stopping the service, using bound so that unbindService runs at most once per binding.
 */
package app.garrotor.presenter

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v4.app.ActivityCompat
import app.lib.call.R
import app.core.AppState
import app.activitystack.ActivityStack
import app.activitystack.navigate
import app.event.EventBus
import app.event.JsonRxTransformers
import app.im.tim.TimManager
import app.api.ApiClient
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import user.profile.UserProfileLauncher
import app.model.types.RelationType
import app.util.PermissionUtils
import app.util.TimeFormatter
import com.alibaba.sdk.android.feedback.impl.FeedbackAPI
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMGroupAddOpt
import com.tencent.imsdk.TIMGroupManager
import com.tencent.imsdk.TIMGroupMemberInfo
import com.tencent.imsdk.TIMValueCallBack
import io.reactivex.disposables.Disposable
import io.agora.rtc.IRtcEngineEventHandler
import me.zennerel.call.activity.GarrotorActivity
import me.zennerel.call.service.GarrotorService
import me.zennerel.core.event.FeedbackReadEvent
import me.zennerel.core.model.lark.LarkTeamsModel
import me.zennerel.core.model.lark.MemberModel
import me.zennerel.core.model.setting.Reason
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.core.model.userInfo.LikeUserModel
import timber.log.Timber
import org.json.JSONException
import org.json.JSONObject

/**
 * Drives the anonymous call screen through a bound GarrotorService. With fetchSelfUser true it
 * loads the self user, binds, then starts a new match. With false it reattaches to the running
 * service and redraws from its state.
 */
class GarrotorPresenter(private val activity: GarrotorActivity, fetchSelfUser: Boolean) : CallPresenter<GarrotorActivity>(activity) {

    /**
     * Filled by loadSelfUser or restoreState, and read for ids, names and avatars in greetings,
     * feedback, team creation and navigation. Those paths see null or 0 until it is set.
     */
    private var selfUser: PWUserModel? = null
    private var service: GarrotorService? = null
    /**
     * Set only when the connection arrives. Each unbind path checks it and clears it before
     * calling unbindService.
     */
    private var bound: Boolean = false

    init {
        this.connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                Timber.d("onServiceConnected")
                // The cast holds only because GarrotorService returns its in-process LocalBinder.
                val binder = service as GarrotorService.LocalBinder
                this@GarrotorPresenter.service = binder.getService()
                this@GarrotorPresenter.bound = true
                // On this path bindCallService is reached only from the loadSelfUser callback,
                // which assigns selfUser first, so the service receives the loaded user.
                if (fetchSelfUser) {
                    this@GarrotorPresenter.service?.bindActivity(this@GarrotorPresenter.activity, this@GarrotorPresenter.selfUser)
                    this@GarrotorPresenter.service?.startMatching()
                } else {
                    Timber.d("restore view after service connected")
                    this@GarrotorPresenter.service?.setActivity(this@GarrotorPresenter.activity)
                    this@GarrotorPresenter.restoreView()
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                Timber.d("onServiceDisconnected")
                // From here every service?. call is a no-op until the next connection.
                this@GarrotorPresenter.service = null
                this@GarrotorPresenter.bound = false
            }
        }

        if (fetchSelfUser) {
            loadSelfUser { user -> this.selfUser = user; bindCallService() }
        } else {
            bindCallService()
        }
    }

    override fun onResume() {
        super.onResume()
        service?.isIdleState
    }

    /**
     * The service is already running, so startService delivers action 1 to it rather than creating
     * a second instance; the view is then told it is minimized.
     */
    override fun onCallStart() {
        val intent = Intent(getView(), GarrotorService::class.java)
        intent.putExtra("action", 1)
        getView()?.startService(intent)
        getView()?.onCallMinimized()
    }

    /**
     * Delivered the same way as onCallStart, with action 2.
     */
    override fun onCallStop() {
        val intent = Intent(getView(), GarrotorService::class.java)
        intent.putExtra("action", 2)
        getView()?.startService(intent)
    }

    fun openCyroTix() {
        getView()?.let { view ->
            val bundle = Bundle()
            // Navigation happens only once selfUser is known; before that the call does nothing.
            selfUser?.let { user ->
                bundle.putInt("remoteId", user.userId)
                navigate(view, "/cyrotix/CyroTixActivity", bundle)
            }
        }
    }

    /**
     * open feedback page, camera permission is requested first
     */
    fun openFeedback() {
        // The checks run in order, overlay and then camera, and each one returns right after
        // asking, so feedback opens only on a later call once both are granted. 2310 is the
        // request code the activity gets back for the camera result.
        getView()?.let { view ->
            if (!hasOverlayPermission(getView())) {
                askForOverlayPermission(getView())
                return
            }
            if (!PermissionUtils.hasAllPermissions(view, *arrayOf("android.permission.CAMERA"))) {
                ActivityCompat.requestPermissions(view, arrayOf("android.permission.CAMERA"), 2310)
                return
            }
            // The extra info holds the self user id, the login time and a fixed visit path. A
            // JSONException leaves the object partly filled, but feedback still opens.
            val jsonObject = JSONObject()
            try {
                jsonObject.put("userid", selfUser?.userId)
                jsonObject.put("loginTime", TimeFormatter.getLoginTime())
                jsonObject.put("visitPath", "\u7cfb\u7edf\u6d88\u606f->\u53cd\u9988")
            } catch (e: JSONException) {
            }
            FeedbackAPI.setAppExtInfo(jsonObject)
            FeedbackAPI.openFeedbackActivity()
            EventBus.getDefault().post(FeedbackReadEvent())
        }
    }

    /**
     * 重新匹配
     */
    fun stopMatching() {
        // Asks the service to restart matching; when it is not bound, nothing happens.
        this.service?.restartMatching()
    }

    fun getRejectReasons(): ArrayList<Reason>? {
        return this.service?.reasons
    }

    /**
     * 匹配
     */
    fun startMatch() {
        // After the overlay check, minimizeCallViewChecked finds the permission granted and closes
        // the view. The profile of the service's remoteUid then opens with fixed source and from
        // tags; with no service the view is only minimized.
        if (!hasOverlayPermission(getView())) {
            askForOverlayPermission(getView())

        } else {
            minimizeCallViewChecked(true, true)
            val launcher = UserProfileLauncher.fromActivity(activity)
            service?.let {
                launcher.withTuid(it.remoteUid)
                launcher.withGreetingSource("\u5339\u914d")
                launcher.withFrom("wildcall")
                launcher.navigateFromActivity()
            }
        }
    }

    fun toggleVideo() {
        // Flips the microphone mute: a muted mic is unmuted. Any other state falls through to
        // muteMic, which does nothing when there is no service.
        if (this.service != null && service!!.micMuted) {
            service?.unmuteMic()
        } else {
            service?.muteMic()
        }
    }


    fun toggleAudio() {
        // Flips between the service's foreground and background modes in the same way.
        if (this.service != null && service!!.isForeground) {
            service?.enterBackground()
        } else {
            service?.enterForeground()
        }
    }


    fun refreshCall() {
        service?.reportMatchState()
    }

    fun likeUser() {
        // Returns without a request when unbound or when remoteUid is 0.
        val uid = this.service?.remoteUid ?: return
        if (uid == 0) return
        val requestParams = RequestParams.create()
        requestParams.put("source", "\u5339\u914d")
        val body = requestParams.toRequestBody()
        ApiClient.apiService.followUser(uid, body)
                .compose(JsonRxTransformers.ioToMain<LikeUserModel>())
                .subscribe(object : ToastErrorObserver<LikeUserModel>() {
                    override fun getDefaultMessage(): String? = "\u7f51\u7edc\u8bf7\u6c42\u5931\u8d25"

                    override fun onSubscribe(d: Disposable) {
                        // The subscription is kept in disposables together with the
                        // presenter's other requests.
                        disposables.add(d)
                    }

                    override fun onNext(likeUserModel: LikeUserModel) {
                        service?.updateRelation(likeUserModel.relationship)
                        getView()?.updateLikeButton(likeUserModel.relationship)
                        // A friend result shows the dialog with both avatars, writes the greeting
                        // history and tracks a deal. A favorite result only toasts and tracks a
                        // hello. Other codes only update the relation and the button.
                        if (likeUserModel.relationship == RelationType.TYPE_FRIEND.code) {
                            getView()?.showFriendDialog(service?.selfAvatar, service?.remoteAvatar)
                            // The self id falls back to 0 when selfUser is missing.
                            TimManager.sendGreetingHistory(uid, selfUser?.userId
                                    ?: 0, selfUser?.name)
                            trackDealHello(uid)
                        } else if (likeUserModel.relationship == RelationType.TYPE_FAVORITE.code) {
                            getView()?.showToast(R.string.toast_send_focus)
                            trackSayHello(uid)
                        }
                    }
                })
    }


    /**
     * unbind service
     */
    fun unbindCallService() {
        detach()
        // connection is always assigned in init, so bound is the guard that matters.
        if (this.connection != null && this.bound) {
            this.bound = false
            getView()?.unbindService(connection as ServiceConnection)
        }
    }


    /**
     * finish call
     */
    fun finishCall() {
        // The service records the failed match and ends the call while still bound;
        // stopCallService then unbinds it and stops it.
        service?.trackMatchFail()
        service?.endCall(true)
        stopCallService()

        // Finishes only the activity at the head of ActivityStack and then empties the stack,
        // before finishing this screen.
        if (ActivityStack.activities.size > 0) {
            val activity = ActivityStack.activities.poll() as Activity
            activity.finish()
            ActivityStack.activities.clear()
        }

        if (getView() != null) {
            getView()?.finish()
        }
    }

    /**
     * 重新绘制状态
     */
    fun restoreView() {
        service?.run {
            Timber.d("restore view")
            // An idle service gets the matching view with its two wait flags; otherwise the
            // connected view is drawn and the remote user's details are refreshed.
            if (isIdleState) {
                getView()?.showMatchingState(isOverExpectedWait, isMaxDurationReached)
            } else {
                // callTimestamp is passed plus one, and beatTimeSec is widened to Long for the
                // view.
                getView()?.showConnectedState(isTimedOut, isSelfLit, isRemoteLit,
                        remoteAvatar, relationship, callTimestamp + 1L, beatTimeSec.toLong())
                updateCallInfo()
            }
        } ?: Timber.d("service is null")
    }


    /**
     * update call info
     */
    fun updateCallInfo() {
        getView()?.setNickname(service?.remoteName)
        getView()?.setAgeLocation("${service?.age}\u5c81   ${service?.remoteLocation}")
        getView()?.showTags(service?.labels)
        // With no service the speaker button defaults to selected.
        getView()?.setSpeakerSelected(service?.isForeground ?: true)
    }


    /**
     * stop call service
     */
    fun stopCallService() {
        // Copied to a local val so Kotlin can smart-cast it to non-null for unbindService.
        val connection = this.connection
        if (connection != null && this.bound) {
            this.bound = false
            getView()?.unbindService(connection)
        }
        // The service is stopped even when it was never bound.
        val intent = Intent(getView(), GarrotorService::class.java)
        getView()?.stopService(intent)
    }


    /**
     * bind call service
     */
    fun bindCallService() {
        val intent = Intent(getView(), GarrotorService::class.java)
        // Started before binding, so the service keeps running after unbinding until stopService
        // is called; BIND_AUTO_CREATE alone would tie its life to the binding.
        getView()?.startService(intent)
        if (this.connection != null) {
            getView()?.bindService(intent, this.connection as ServiceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    fun saveState(outState: Bundle) {
        // restoreState reads it back under the same key.
        outState.putParcelable("selfUser", selfUser)
    }

    fun restoreState(savedInstanceState: Bundle) {
        selfUser = savedInstanceState.getParcelable("selfUser")
    }

    fun onSpeakersVolume(speakers: Array<IRtcEngineEventHandler.AudioVolumeInfo>) {
        // Entries are scanned in order until one has uid 0 or the self user id. stopAvatarBreath
        // runs once for each entry before that one.
        for (speaker in speakers) {
            if (speaker.uid == 0 || speaker.uid == selfUser?.userId) break
            getView()?.stopAvatarBreath()
        }
    }

    fun reportUser(reasonId: Int, block: Boolean, customReason: String) {
        // The reason id, block flag and custom text go straight to endMatch; when unbound nothing
        // happens.
        this.service?.endMatch(reasonId, block, customReason)
    }

    private fun createLarkGroup(team: LarkTeamsModel) {
        // Builds a public IM group that uses the team id as both its name and its group id, lets
        // anyone join, and adds member "5" with role 300. Ownership then moves to "5", and only
        // after that succeeds does the call end and the team screen open.
        val param = TIMGroupManager.CreateGroupParam("Public", team.teamId)
        param.setGroupId(team.teamId)
        param.setAddOption(TIMGroupAddOpt.TIM_GROUP_ADD_ANY)
        val memberList = ArrayList<TIMGroupMemberInfo>()
        val memberInfo = TIMGroupMemberInfo("5")
        memberInfo.setRole(300)
        memberList.add(memberInfo)
        param.setMembers(memberList)
        TIMGroupManager.getInstance().createGroup(param, object : TIMValueCallBack<String> {
            override fun onSuccess(s: String) {
                TIMGroupManager.getInstance().modifyGroupOwner(team.teamId, "5", object : TIMCallBack {
                    override fun onSuccess() {

                        // finishCall ends the call, stops the service and finishes this screen
                        // before the team screen is opened.
                        finishCall()
                        val bundle = Bundle()
                        bundle.putString("team_id", team.teamId)
                        bundle.putParcelable("audio_store", team.songLabel)
                        // The self user enters as the only member, with role 1 and gameStatus 1; a
                        // missing selfUser gives id 0.
                        val memberModel = MemberModel()
                        memberModel.userId = selfUser?.userId?:0
                        memberModel.name = selfUser?.name
                        memberModel.avatar = selfUser?.avatar
                        memberModel.role = 1
                        memberModel.gameStatus = 1
                        val memberModels = ArrayList<MemberModel>()
                        memberModels.add(memberModel)
                        bundle.putSerializable("members", memberModels)
                        bundle.putBoolean("auto_start", true)
                        getView()?.let {
                            navigate(it, "/lark/LarkMatchActivity", bundle)
                        }
                    }

                    override fun onError(code: Int, s: String?) {
                        Timber.e("lark createGroup code = " + code + "  s = " + s)
                        getView()?.showToastText("进入失败")
                    }
                })
            }

            // Both failure points show the same toast; only the ownership step logs its code.
            override fun onError(code: Int, s: String) {
                getView()?.showToastText("进入失败")
            }
        })
    }

    /**
     * open edit user labels
     */
    fun openEditLabels(labelType: Int, fromSource: Boolean) {
        // Same overlay gate and minimize as startMatch. from is put in the bundle, as 1, only when
        // fromSource is true.
        if (!hasOverlayPermission(getView())) {
            askForOverlayPermission(getView())

        } else {
            minimizeCallViewChecked(true, true)
            val bundle = Bundle()
            bundle.putInt("editLabelType", labelType)
            if (fromSource) {
                bundle.putInt("from", 1)
            }
            getView()?.let {
                navigate(it, "/user/EditLabelsActivity", bundle)
            }
        }
    }

    fun loadLarkTeams() {
        // A team returned by the API is turned into an IM group at once, and any error is shown by
        // ToastErrorObserver.
        ApiClient.apiService.createLarkTeam()
                .compose(JsonRxTransformers.ioToMain<LarkTeamsModel>())
                .subscribe(object : ToastErrorObserver<LarkTeamsModel>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(t: LarkTeamsModel) {
                        createLarkGroup(t)
                    }
                })
    }


    private fun trackDealHello(clickeeId: Int) {
        // Sent after a like produces a friend relation.
        val jsonObject = JSONObject()

        jsonObject.put("clickee_id", clickeeId)
        jsonObject.put("source", "wildcall")
        jsonObject.put("operation", "like")

        SensorsDataAPI.sharedInstance(AppState.application).track("dealHelloRequest", jsonObject)
    }

    //打招呼
    private fun trackSayHello(clickeeId: Int) {
        // Sent after a like leaves the relation as favorite; every field except clickee_id has a
        // fixed value.
        val jsonObject = JSONObject()
        jsonObject.put("clickee_id", clickeeId)
        jsonObject.put("source", "wildcall")
        jsonObject.put("position_order_num", -1)

        jsonObject.put("greeting_type", "62b")
        jsonObject.put("greeting_text", "")
        jsonObject.put("is_default_greeting", false)
        jsonObject.put("greeting_duration", 0)
        jsonObject.put("has_recognition", false)
        jsonObject.put("recognition_type", "")
        jsonObject.put("recognition_text", "")

        SensorsDataAPI.sharedInstance(AppState.application).track("sayHello", jsonObject)
    }
}
