/*
 * Backs a dialog that shows one live-room guest's profile and the moderation actions the viewer
 * can take on them. readArguments copies the room, owner, guest and viewer ids from the fragment
 * arguments and starts the guest-detail fetch; bindGuestDetail then fills the view, caches the
 * level progress that the getters expose, and picks which action buttons appear from the detail's
 * interactSwitch states. The toggle methods read those same cached states to choose which request
 * to send, and their success handlers call into LiveActivity and close the dialog. Every
 * subscription is added to the inherited disposables.
 */
package app.live.presenter

import android.content.Intent
import app.base.BasePresenter
import app.core.AppState
import app.im.tim.TimManager
import app.model.types.RelationType
import app.api.ApiClient
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import user.profile.UserProfileLauncher
import app.event.JsonRxTransformers
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.disposables.Disposable
import me.zennerel.common.activity.SpamActivity
import me.zennerel.core.model.PwError
import me.zennerel.core.model.live.LiveGuestDetail
import me.zennerel.core.model.userInfo.LikeUserModel
import me.zennerel.live.activity.LiveActivity
import me.zennerel.live.fragment.LiveUserInfoDialogFragment
import org.json.JSONObject

/**
 * All action methods read the cached liveGuestDetail, so until the fetch started by readArguments
 * succeeds the toggles match no branch and the other actions return early or act on null fields.
 */
class LiveUserInfoPresenter(fragment: LiveUserInfoDialogFragment)
    : BasePresenter<LiveUserInfoDialogFragment>(fragment) {

    /**
     * Stays empty when the argument is missing, and readArguments then skips the detail request.
     */
    var liveId = ""
    /**
     * Compared with the guest's userId to choose the "live_owner" or "live_guest" source and to
     * route a follow of the owner through LiveActivity.
     */
    private var ownerId: Int = 0
    var ownerName: String? = null
    /**
     * Used only to request the detail; later actions use liveGuestDetail.userId instead.
     */
    private var guestId: Int = 0
    var liveGuestDetail: LiveGuestDetail? = null

    /**
     * The viewer's own id, compared with the guest's userId and with ownerId to decide
     * self-specific behaviour.
     */
    private var selfId: Int = 0
    var selfName: String? = null

    /**
     * Krypton progress cached by bindGuestDetail; every value stays 0 until a detail has been
     * bound.
     */
    private var kryptonScore: Long = 0
    private var kryptonPercent: Float = 0f
    private var kryptonNextLevel: Int = 0
    private var kryptonPromotionPercent: Int = 0

    private var voiceScore: Long = 0
    private var voicePercent: Float = 0f
    private var voiceNextLevel: Int = 0
    private var voicePromotionPercent: Int = 0

    /**
     * A level of 0 means the guest has none, which hides the matching badge in bindGuestDetail.
     */
    private var kryptonLevel: Int = 0
    private var voiceLevel: Int = 0

    /**
     * Missing int keys read as 0 and missing string keys as null, so a dialog opened without a
     * guestId or liveId never loads or binds anything.
     */
    fun readArguments() {
        view?.arguments?.let {
            liveId = it.getString("liveId") ?: ""
            ownerId = it.getInt("ownerId")
            ownerName = it.getString("ownerName")
            guestId = it.getInt("guestId")

            selfId = it.getInt("selfId")
            selfName = it.getString("selfName")
        }
        if (liveId.isNotEmpty() && guestId != 0) loadGuestDetail(guestId)
    }

    fun getGuestId() = guestId

    fun getSelfId() = selfId

    fun getKryptonScore() = kryptonScore

    fun getKryptonNextLevel() = kryptonNextLevel

    fun getKryptonPercent() = kryptonPercent

    fun getKryptonPromotionPercent() = kryptonPromotionPercent

    fun getKryptonLevel() = kryptonLevel

    fun getVoiceScore() = voiceScore

    fun getVoiceNextLevel() = voiceNextLevel

    fun getVoicePercent() = voicePercent

    fun getVoicePromotionPercent() = voicePromotionPercent

    fun getVoiceLevel() = voiceLevel

    /**
     * The result is stored in the field before binding because bindGuestDetail reads
     * liveGuestDetail rather than taking a parameter.
     */
    private fun loadGuestDetail(guestId: Int) {
        ApiClient.apiService.fetchLiveGuestDetail(liveId, guestId)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<LiveGuestDetail>() {
                    override fun onNext(t: LiveGuestDetail) {
                        liveGuestDetail = t
                        bindGuestDetail()
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }
                })
    }

    /**
     * Tolerates a null detail: every value falls back to null or 0, which hides both level badges,
     * the spacer and all four interaction actions. It is public, so it can be called again to
     * redraw from the cached detail.
     */
    fun bindGuestDetail() {
        val guest = liveGuestDetail
        view?.apply {
            loadAvatar(guest?.avatar)
            setGenderIcon(guest?.gender)
            setUserName(guest?.name)
            setUserSlogan(guest?.motto)
        }

        // init level
        kryptonNextLevel = guest?.level?.krypton?.nextLevel ?: 0
        kryptonScore = guest?.level?.krypton?.promotionScore ?: 0
        // The percent is kept in two forms; for example, a promotionPercent of 45 gives
        // kryptonPercent 0.45 while kryptonPromotionPercent keeps 45.
        kryptonPercent = (guest?.level?.krypton?.promotionPercent?.toFloat() ?: 0f) / 100f
        kryptonPromotionPercent = guest?.level?.krypton?.promotionPercent ?: 0

        voiceNextLevel = guest?.level?.voice?.nextLevel ?: 0
        voiceScore = guest?.level?.voice?.promotionScore ?: 0
        voicePromotionPercent = guest?.level?.voice?.promotionPercent ?: 0
        voicePercent = (guest?.level?.voice?.promotionPercent?.toFloat() ?: 0f) / 100f

        kryptonLevel = guest?.level?.krypton?.level ?: 0
        voiceLevel = guest?.level?.voice?.level ?: 0

        // When both levels are 0, both badges and the spacer are hidden. When exactly one is 0,
        // the spacer and that badge are hidden; for example, krypton 3 with voice 0 shows only the
        // krypton badge.
        if (kryptonLevel == 0 && voiceLevel == 0) {
            view?.hideLiveDegree()
            view?.hideKryptonGoldLayout()
            view?.hideSpace()
        } else {
            if (kryptonLevel == 0 || voiceLevel == 0) {
                view?.hideSpace()
            }
            if (kryptonLevel > 0) {
                view?.showKryptonGold(kryptonLevel, "氪金等级")
            } else {
                view?.hideKryptonGoldLayout()
            }
            if (voiceLevel > 0) {
                view?.showLiveDegree(voiceLevel, "声优等级")
            } else {
                view?.hideLiveDegree()
            }
        }

        // 互动配置
        when (guest?.interactSwitch?.linkState) {
            1 -> view?.showLineAction("下麦")
            2 -> view?.showLineAction("上麦")
            else -> view?.hideLineAction()
        }
        when (guest?.interactSwitch?.banState) {
            1 -> view?.clearGagAction()
            2 -> view?.enableGagAction()
            else -> view?.hideGagAction()
        }
        when (guest?.interactSwitch?.managerState) {
            1 -> view?.showManager("开除")
            2 -> view?.showManager("场控")
            else -> view?.hideManager()
        }
        when (guest?.interactSwitch?.kickState) {
            1 -> view?.showKickingPeople("踢出", true)
            2 -> view?.showKickingPeople("已踢出", false)
            else -> view?.hideKickingPeople()
        }

        // 主页按钮
        if (view?.isAnyActionVisible() == false) {
            view?.showHomePageAction()
        } else {
            view?.hideHomePageAction()
        }
        // 是否自己不需要加关注/举报
        if (isSelfGuest()) {
            view?.hideFavAction()
            view?.hideReportAction()
        } else {
            updateFollowState()
        }
    }

    /**
     * With no detail loaded, selfId is compared with null, so this is false.
     */
    fun isSelfGuest() = selfId == liveGuestDetail?.userId

    /**
     * If neither the selfId nor the ownerId argument was supplied, both default to 0 and this
     * returns true.
     */
    fun isSelfOwner() = selfId == ownerId

    /**
     * The follow action shows for any of the listed non-friend relationship codes; every other
     * code, and a null detail, hides it.
     */
    fun updateFollowState() {
        if (liveGuestDetail?.relationship == RelationType.TYPE_STRANGE.code ||
                liveGuestDetail?.relationship == RelationType.TYPE_STRANGE_BLOCK.code ||
                liveGuestDetail?.relationship == RelationType.TYPE_FANS.code ||
                liveGuestDetail?.relationship == RelationType.TYPE_STRANGE_BLOCKED.code ||
                liveGuestDetail?.relationship == RelationType.TYPE_STRANGE_BLOCK_INTER.code) {
            // 不是好友, 显示加关注
            view?.showFavAction()
        } else {
            // 是好友, 不显示加关注
            view?.hideFavAction()
        }
    }
    fun openChat(){
        val source = if (liveGuestDetail?.userId == ownerId) "live_owner" else "live_guest"
        val greetingSource = "声优${ownerName ?: ""}的电台"
        // The `!!` throws if the fragment has no activity, and this happens before the detail is
        // checked, so even a null detail needs an attached activity.
        val launcher = UserProfileLauncher.fromActivity(view?.activity!!)
        liveGuestDetail?.let {
            launcher.withTuid(it.userId)
            launcher.withFrom(source)
            launcher.withGreetingSource(greetingSource)
            launcher.navigateFromActivity()
            view?.dismissDialog()
        }
    }
    /**
     * The dialog is dismissed first, then the report screen is started with the guest id converted
     * to text.
     */
    fun openSpamReport() {
        view?.dismissDialog()
        val intent = Intent(view?.activity, SpamActivity::class.java).apply {
            putExtra("from", 7)
            putExtra("spamId", liveGuestDetail?.userId.toString())
        }
        view?.startActivity(intent)
    }

    fun likeUser() {
        // A null or 0 userId stops here, and the check makes the `!!` on the next line non-null.
        if (liveGuestDetail?.userId == null || liveGuestDetail?.userId == 0) return
        val userId = liveGuestDetail?.userId!!
        // Following the owner goes through LiveActivity instead of the follow API, then the dialog
        // closes without waiting for a response.
        if (userId == ownerId) {
            (view?.activity as? LiveActivity)?.followOwner()
            view?.dismissDialog()
            return
        }
        val params = RequestParams.create()
        // The source text names the owner's station and uses an empty name when ownerName is null.
        params.put("source", "声优${ownerName ?: ""}的电台")
        ApiClient.apiService.followUser(userId, params.toRequestBody())
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<LikeUserModel>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(t: LikeUserModel) {
                        // A friend relationship in the reply means the like was mutual. That path
                        // sends the greeting history and records a dealHello event; any other
                        // relationship records a sayHello event. Both paths hide the follow action
                        // and close the dialog.
                        if (t.relationship == RelationType.TYPE_FRIEND.code) {
                            view?.showToast("对方也喜欢过你，你俩可以私聊了")
                            TimManager.sendGreetingHistory(userId, selfId, selfName)
                            trackDealHello(userId)
                        } else {
                            view?.showToast("相互喜欢即可成为好友")
                            trackSayHello(userId)
                        }
                        view?.hideFavAction()
                        view?.dismissDialog()
                    }

                    // On a request error the dialog simply closes, and the follow action stays as
                    // it was.
                    override fun onPwError(error: PwError) {
                        view?.dismissDialog()
                    }
                })
    }

    /*
        声优上麦相关
            1. 上麦/下麦
            2. 设置/取消 场控
            3. 禁言/解禁 麦上人员
     */
    fun toggleMicLink() {
        // linkState 2 requests the mic and 1 leaves it, matching the "上麦" and "下麦" labels set in
        // bindGuestDetail; any other value does nothing.
        if (liveGuestDetail?.interactSwitch?.linkState == 2) {
            requestMic()
        } else if (liveGuestDetail?.interactSwitch?.linkState == 1) {
            leaveMic()
        }
    }

    /**
     * The room and guest ids go both in the call arguments and in the request body.
     */
    private fun requestMic() {
        if (liveGuestDetail?.userId == null || liveGuestDetail?.userId == 0) return
        val userId = liveGuestDetail?.userId!!
        val params = RequestParams.create()
        params.put("liveId", liveId)
        params.put("guestId", userId)
        ApiClient.apiService.linkLiveGuest(liveId, userId, params.toRequestBody(true))
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : PwErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    // When the viewer is the guest, the activity starts the viewer's own link.
                    // Otherwise it connects the guest and sends an announcement whose flag is true
                    // unless the viewer is the owner.
                    override fun onNext(t: JSONObject) {
                        (view?.activity as? LiveActivity)?.apply {
                            if (isSelfGuest()) {
                                startSelfLink()
                                notifyLinked(liveGuestDetail?.name)
                            } else {
                                connectGuest(userId)
                                sendAnnouncement(liveGuestDetail?.name, !isSelfOwner())
                            }
                        }
                        view?.dismissDialog()
                    }

                    override fun onPwError(error: PwError) {
                        view?.dismissDialog()
                    }
                })
    }

    /**
     * Unlike requestMic, this request sends an empty map as its parameters.
     */
    private fun leaveMic() {
        if (liveGuestDetail?.userId == null || liveGuestDetail?.userId == 0) return
        val userId = liveGuestDetail?.userId!!
        ApiClient.apiService.unlinkLiveGuest(liveId, userId, emptyMap()).compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(t: JSONObject) {
                        (view?.activity as? LiveActivity)?.apply {
                            // A guest who is not the owner stops their own link; the owner, or
                            // anyone acting on another guest, disconnects that guest by id and
                            // name. The dialog closes only when the host is a LiveActivity,
                            // because the dismiss call sits inside this apply block.
                            if (isSelfGuest() && !isSelfOwner()) {
                                stopSelfLink()
                            } else {
                                disconnectGuest(userId, liveGuestDetail?.name)
                            }
                            view?.dismissDialog()
                        }
                    }

                    override fun onPwError(error: PwError) {
                        view?.dismissDialog()
                    }
                })
    }

    /**
     * Code 2 appoints and code 1 removes, matching the labels chosen in bindGuestDetail; any other
     * state does nothing.
     */
    fun toggleManager() {
        if (liveGuestDetail?.interactSwitch?.managerState == 2) {
            appointManager()
        } else if (liveGuestDetail?.interactSwitch?.managerState == 1) {
            removeManager()
        }
    }

    private fun removeManager() {
        if (liveGuestDetail?.userId == null || liveGuestDetail?.userId == 0) return
        val params = RequestParams.create()
        params.put("liveId", liveId)
        params.put("guestId", liveGuestDetail?.userId!!)
        params.toRequestBody(true)
        // This call passes the raw params map instead of a request body.
        ApiClient.apiService.removeLiveManager(liveId, liveGuestDetail?.userId!!, params.params)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    // The system notice names the removed guest from the cached detail, not from
                    // the response.
                    override fun onNext(t: JSONObject) {
                        (view?.activity as? LiveActivity)?.apply {
                            sendSystemNotice("声优开除了场控 ${liveGuestDetail?.name}", 12, 0)
                        }
                        view?.dismissDialog()
                    }
                })
    }

    private fun appointManager() {
        if (liveGuestDetail?.userId == null || liveGuestDetail?.userId == 0) return
        val params = RequestParams.create()
        params.put("liveId", liveId)
        params.put("guestId", liveGuestDetail?.userId!!)
        ApiClient.apiService.addLiveManager(liveId, liveGuestDetail?.userId!!, params.toRequestBody(true))
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(t: JSONObject) {
                        (view?.activity as? LiveActivity)?.apply {
                            // optString returns an empty string when the key is absent, so a reply
                            // without lastManagerName takes the appoint-only branch. A non-empty
                            // name produces a two-line notice that also reports removing that
                            // previous manager.
                            val lastManagerName = t.optString("lastManagerName")
                            if (lastManagerName.isNullOrEmpty()) {
                                sendSystemNotice("声优任命了 ${liveGuestDetail?.name} 成为场控", 12, 0)

                            } else {
                                sendSystemNotice("声优开除了场控 ${lastManagerName} \n" +
                                        "声优任命了 ${liveGuestDetail?.name} 成为场控", 12, 0)
                            }
                        }
                        view?.dismissDialog()
                    }
                })
    }

    /*
        禁言
     */
    fun toggleMute() {
        if (liveGuestDetail?.interactSwitch?.banState == 2) {
            mute()
        } else if (liveGuestDetail?.interactSwitch?.banState == 1) {
            unmute()
        }
    }

    private fun mute() {
        if (liveGuestDetail?.userId == null || liveGuestDetail?.userId == 0) return
        val params = RequestParams.create()
        params.put("liveId", liveId)
        params.put("guestId", liveGuestDetail?.userId!!)
        ApiClient.apiService.banLiveGuest(liveId, liveGuestDetail?.userId!!, params.toRequestBody(true))
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        // The gag action is disabled as soon as the request is subscribed, before
                        // any response arrives.
                        view?.disableGagAction()
                    }

                    override fun onNext(t: JSONObject) {
                        view?.showToast("已禁言")
                        (view?.activity as? LiveActivity)?.setAnnouncement(liveGuestDetail?.name)
                        view?.dismissDialog()
                    }

                })
    }

    private fun unmute() {
        if (liveGuestDetail?.userId == null || liveGuestDetail?.userId == 0) return
        val guestId = liveGuestDetail?.userId!!
        val params = RequestParams.create()
        params.put("liveId", liveId)
        params.put("guestId", guestId)
        params.toRequestBody(true)
        ApiClient.apiService.unbanLiveGuest(liveId, guestId, params.params)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        // As in mute, the gag action is disabled from subscription until the
                        // response arrives.
                        view?.disableGagAction()
                    }

                    override fun onNext(t: JSONObject) {
                        view?.showToast("已解除禁言")
                        (view?.activity as? LiveActivity)?.notifyUnmuted(liveGuestDetail?.name)
                        view?.dismissDialog()
                    }

                    // On error, clearGagAction restores the state bindGuestDetail shows for
                    // banState 1, so the action can be tried again.
                    override fun onPwError(error: PwError) {
                        view?.clearGagAction()
                    }
                })
    }

    /*
        埋点
     */
    private fun trackDealHello(userId: Int) {
        val properties = JSONObject()
        properties.put("clickee_id", userId)
        val source = if (liveGuestDetail?.userId == ownerId) "live_owner" else "live_guest"
        properties.put("source", source)
        properties.put("operation", "like")
        SensorsDataAPI.sharedInstance(AppState.application).track("dealHelloRequest", properties)
    }

    /**
     * Records a one-sided like as a sayHello event. The greeting fields get fixed values because a
     * like carries no greeting text or recognition.
     */
    private fun trackSayHello(userId: Int) {
        val properties = JSONObject()
        properties.put("clickee_id", userId)
        val source = if (liveGuestDetail?.userId == ownerId) "live_owner" else "live_guest"
        properties.put("source", source)
        properties.put("position_order_num", -1)
        properties.put("greeting_type", "62b")
        properties.put("greeting_text", "")
        properties.put("is_default_greeting", false)
        properties.put("greeting_duration", 0)
        properties.put("has_recognition", false)
        properties.put("recognition_type", "")
        properties.put("recognition_text", "")
        SensorsDataAPI.sharedInstance(AppState.application).track("sayHello", properties)
    }
}
