/*
 * Drives a user info dialog. readArguments reads the target and own ids from the fragment's
 * arguments and starts loadUserInfo, which stores the response in larkUserInfoModel and pushes it
 * to the view through refreshView. refreshView binds the profile fields and derives the level
 * fields in updateLevels. It then either hides the report and like actions for the own profile or
 * sets the like button from the relationship. likeUser uses the same subscription pattern, adding
 * each Disposable to disposables, and its result decides which toast, analytics event and greeting
 * step run. Every later call depends on readArguments having set the ids first.
 */
package app.lark

import android.content.Intent
import app.api.ApiClient
import app.base.BasePresenter
import app.core.AppState
import app.event.JsonRxTransformers
import app.im.tim.TimManager
import app.model.types.RelationType
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.disposables.Disposable
import me.zennerel.common.activity.SpamActivity
import me.zennerel.core.model.PwError
import me.zennerel.core.model.lark.LarkUserInfoModel
import me.zennerel.core.model.userInfo.LikeUserModel
import me.zennerel.larkmodule.fragment.LarkUserInfoDialogFragment
import org.json.JSONObject

class LarkUserInfoPresenter(fragment: LarkUserInfoDialogFragment) : BasePresenter<LarkUserInfoDialogFragment>(fragment) {

    /**
     * Stays 0 until readArguments runs; isSelf treats a 0 target as not the own profile.
     */
    private var targetUserId: Int = 0

    private var selfId: Int = 0

    private var selfName: String? = null

    /**
     * Set only by loadUserInfo's onNext. Every method that reads it uses safe calls, so before the
     * response arrives they pass nulls or zero defaults.
     */
    var larkUserInfoModel: LarkUserInfoModel? = null

    /**
     * Progress fractions for the two level bars, derived in updateLevels as the promotion percent
     * divided by 100f, so 45 becomes 0.45f.
     */
    var kryptonPercent: Float = 0.0f

    var voicePercent: Float = 0.0f

    var kryptonLevel: Int = 0

    var voiceLevel: Int = 0

    var kryptonPromotionPercent: Int = 0

    var voicePromotionPercent: Int = 0

    var kryptonNextLevel: Int = 0

    var voiceNextLevel: Int = 0

    var kryptonPromotionScore: Long = 0

    var voicePromotionScore: Long = 0

    fun readArguments() {
        // If the fragment or its arguments are missing, no ids are read and no request is sent.
        val bundle = view?.arguments
        bundle?.let {
            targetUserId = it.getInt("userId")
            selfId = it.getInt("selfId")
            selfName = it.getString("selfName")
            loadUserInfo()
        }
    }

    fun loadUserInfo() {
        ApiClient.apiService.fetchLarkUserInfo(targetUserId.toString(), 4)
            .compose(JsonRxTransformers.ioToMain())
            .subscribe(object : ToastErrorObserver<LarkUserInfoModel>() {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onNext(t: LarkUserInfoModel) {
                    larkUserInfoModel = t
                    refreshView()
                }

            })
    }

    fun refreshView() {
        // Profile fields and levels are bound first, for the own profile and for others alike;
        // only the buttons differ.
        bindUserInfo()
        if (isSelf()) {
            view?.hideReportAction()
            view?.resetLikeButton()
        } else {
            updateRelationButtons()
        }
    }

    /**
     * Copies the krypton and voice level data from the model, with 0 for anything missing, and
     * then chooses which badges to show. For example, promotionPercent 60 gives
     * kryptonPromotionPercent 60 and kryptonPercent 0.6f.
     */
    fun updateLevels() {
        val krypton = larkUserInfoModel?.level?.krypton
        val voice = larkUserInfoModel?.level?.voice

        kryptonPromotionScore = krypton?.promotionScore ?: 0
        kryptonPercent = (krypton?.promotionPercent ?: 0)/100f
        kryptonPromotionPercent = krypton?.promotionPercent ?: 0
        kryptonNextLevel = krypton?.nextLevel ?: 0

        voicePromotionScore = voice?.promotionScore ?: 0
        voicePercent = (voice?.promotionPercent ?: 0)/100f
        voicePromotionPercent = voice?.promotionPercent ?: 0
        voiceNextLevel = voice?.nextLevel ?: 0

        kryptonLevel = krypton?.level ?: 0
        voiceLevel = voice?.level ?: 0
        // With both levels at zero, both badges and the spacer between them are hidden.
        if (kryptonLevel == 0 && voiceLevel == 0) {
            view?.hideLiveDegree()
            view?.hideKryptonGold()
            view?.hideSpace()
        } else {
            // With exactly one level set, only the spacer is hidden here, and the checks below
            // show one badge and hide the other. For example, krypton 3 and voice 0 gives
            // showKryptonGold(3, ...) and hideLiveDegree.
            if (kryptonLevel == 0 || voiceLevel == 0) {
                view?.hideSpace()
            }
            if (kryptonLevel > 0)
                view?.showKryptonGold(kryptonLevel, "氪金等级")
            else
                view?.hideKryptonGold()


            if (voiceLevel > 0)
                view?.showLiveDegree(voiceLevel, "声优等级")
            else
                view?.hideLiveDegree()
        }
    }

    fun updateRelationButtons() {
        val relation = larkUserInfoModel?.relationship
        when (relation) {
            // Strangers in any block state and fans get the default like button. Any other code,
            // including a null relationship before the model loads, shows the liked state.
            RelationType.TYPE_STRANGE.code, RelationType.TYPE_STRANGE_BLOCK.code,
                RelationType.TYPE_STRANGE_BLOCK_INTER.code, RelationType.TYPE_STRANGE_BLOCKED.code, RelationType.TYPE_FANS.code -> view?.resetLikeButton()

            else -> view?.setLikedButton()
        }
    }


    fun bindUserInfo() {
        view?.loadAvatar(larkUserInfoModel?.avatar)
        view?.setGenderBackground(larkUserInfoModel?.gender)
        view?.setUserName(larkUserInfoModel?.name)
        view?.setUserSlogan(larkUserInfoModel?.motto)

        updateLevels()
    }

    /**
     * Records a sayHello analytics event for the liked user with source lark; every greeting and
     * recognition field is a fixed default.
     */
    private fun trackSayHello(recipient: Int) {
        val jBringUp = JSONObject()
        jBringUp.put("clickee_id", recipient)
        jBringUp.put("source", "lark")
        jBringUp.put("position_order_num", -1)
        jBringUp.put("greeting_type", "62b")
        jBringUp.put("greeting_text", "")
        jBringUp.put("is_default_greeting", false)
        jBringUp.put("greeting_duration", 0)
        jBringUp.put("has_recognition", false)
        jBringUp.put("recognition_type", "")
        jBringUp.put("recognition_text", "")
        SensorsDataAPI.sharedInstance(AppState.application).track("sayHello", jBringUp)
    }



    /**
     * Refuses to like the own profile before any request is sent; otherwise posts a follow with
     * source lark.
     */
    fun likeUser() {
        if (isSelf()) {
            view?.showToast("不能喜欢自己哦！")
            return
        }

        val params = RequestParams.create()
        params.put("source", "lark")
        val body = params.toRequestBody()
        ApiClient.apiService.followUser(targetUserId, body)
            .compose(JsonRxTransformers.ioToMain())
            .subscribe(object : ToastErrorObserver<LikeUserModel>() {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onNext(likeUserModel: LikeUserModel) {
                    // A friend relationship means the like was mutual, so a greeting history is
                    // sent through TimManager with the own id and name, and dealHelloRequest is
                    // tracked. Otherwise only the sayHello event is tracked. Both paths then mark
                    // the button as liked and close the dialog.
                    if (likeUserModel.relationship == RelationType.TYPE_FRIEND.code) {

                        view?.showToast("对方也喜欢过你，你俩可以私聊了")

                        TimManager.sendGreetingHistory(targetUserId, selfId, selfName)

                        reportLikeEvent(targetUserId)

                    } else {

                        view?.showToast("相互喜欢即可成为好友")
                        trackSayHello(targetUserId)
                    }

                    view?.setLikedButton()
                    view?.dismissDialog()
                }

                // On a PwError the dialog closes and the button stays as it was.
                override fun onPwError(error: PwError) {
                    view?.dismissDialog()
                }
            })
    }

    /**
     * The non-zero check keeps missing arguments, where both ids default to 0, from counting as
     * the own profile.
     */
    fun isSelf(): Boolean {
        return selfId == targetUserId && targetUserId != 0
    }

    /**
     * The reported id comes from the loaded model rather than from targetUserId, and the dialog
     * closes before the report screen starts.
     */
    fun openSpamReport() {
        view?.dismissDialog()
        val intent = Intent(view?.activity, SpamActivity::class.java)
        intent.putExtra("from", 9)
        intent.putExtra("spamId", larkUserInfoModel?.userId.toString())
        view?.startActivity(intent)
    }

    /**
     * Tracks dealHelloRequest with the given id sent as clickee_id and operation like; it is
     * called only after a mutual like.
     */
    private fun reportLikeEvent(clickerId: Int) {
        val jClickLike = JSONObject()
        jClickLike.put("clickee_id", clickerId)
        jClickLike.put("source", "lark")
        jClickLike.put("operation", "like")
        SensorsDataAPI.sharedInstance(AppState.application)
            .track("dealHelloRequest", jClickLike)
    }
}
