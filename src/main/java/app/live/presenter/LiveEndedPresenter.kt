/*
 * Runs the screen shown after a live broadcast ends: the host's profile, a blurred background, a
 * like button and recommended lives. readIntentArgs is the entry point. It reads the host from the
 * intent, then loads the current user's Brief, the relationship with the host and the
 * recommendations, and listens for RelationshipEvent to keep the like button current.
 * loadLikeStatus and sendLikeWithContent update the buttons, record greeting history through
 * TimManager and send analytics. sendLikeWithContent also posts a RelationshipEvent. Each
 * subscription is handed to the presenter through disposables or addDisposable.
 */
package app.live.presenter

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.widget.ImageView
import app.base.BasePresenter
import app.base.ImageOptionsProvider
import app.cache.user.UserDao
import app.core.AppState
import app.im.tim.TimManager
import app.live.session.LiveSession
import app.api.ApiClient
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import user.profile.UserProfileLauncher
import app.event.EventBus
import app.event.JsonRxTransformers
import app.model.types.RelationType
import app.live.R
import live.adapter.EndRecommendAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import jp.wasabeef.glide.transformations.BlurTransformation
import me.zennerel.core.event.RelationshipEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.live.LiveInfo
import me.zennerel.core.model.live.LiveList
import me.zennerel.core.model.user.Brief
import me.zennerel.core.model.userInfo.LikeUserModel
import me.zennerel.core.model.userInfo.RelationshipModel
import me.zennerel.live.activity.LiveEndedActivity
import org.json.JSONObject

public class LiveEndedPresenter(activity: LiveEndedActivity) : BasePresenter<LiveEndedActivity>(activity), ImageOptionsProvider {

    /**
     * Stays -1 until readIntentArgs runs. After that, 0 means the host was missing.
     */
    private var ownerId: Int = -1
    private var ownerName: String? = null
    private var ownerAvatar: String? = null
    /**
     * Filled asynchronously. Until it arrives, greeting history and posted events use userId 0 and
     * a null name.
     */
    private var brief: Brief? = null
    private var ownerAdapter: EndRecommendAdapter? = null

    public fun readIntentArgs() {
        val intent = view?.intent
        // A null intent and a missing extra both give 0, which finishes the screen before anything
        // loads.
        ownerId = intent?.getIntExtra("ownerId", 0) ?:0
        ownerName = intent?.getStringExtra("ownerName")
        ownerAvatar = intent?.getStringExtra("ownerAvatar")
        val backgroundUrl = intent?.getStringExtra("backgroundUrl")

        if (ownerId == 0) {
            view?.finish()
            return
        }

        view?.showOwner(ownerAvatar, ownerId, ownerName)
        blurBackground(backgroundUrl)
        // The Brief is only stored when it arrives on the main thread. Nothing is redrawn.
        addDisposable(UserDao.getBrief().observeOn(AndroidSchedulers.mainThread()).subscribe { brief -> this.brief = brief })
        ownerAdapter = EndRecommendAdapter(view, this)
        view?.setupView(ownerAdapter)
        loadRelationship()
        loadLiveList()
        subscribeRelationshipEvents()
    }

    /**
     * Events on the bus are delivered on the main thread. onRelationshipEvent ignores those for
     * other users.
     */
    private fun subscribeRelationshipEvents() {
        disposables.add(EventBus.getDefault().observe(RelationshipEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<RelationshipEvent> {
                    override fun accept(greetingEvent: RelationshipEvent?) {
                        onRelationshipEvent(greetingEvent!!)
                    }
                }))
    }

    private fun loadLiveList() {
        ApiClient.apiService.fetchRecommendedLives()
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : PwErrorObserver<LiveList>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(liveList: LiveList) {
                        ownerAdapter?.setRecommends(liveList.lives)
                    }

                    // The empty handler means a failed recommendation request changes nothing on
                    // screen.
                    override fun onPwError(error: PwError) {

                    }

                })
    }

    /**
     * Uses the relationship code from the server to set the like button's initial state.
     */
    private fun loadRelationship() {
        ApiClient.apiService.fetchRelationship(ownerId)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<RelationshipModel>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(relationshipModel: RelationshipModel) {
                        val relationship = relationshipModel.relationship
                        view?.setupLikeButton(ownerId, relationship)
                    }
                })
    }

    /**
     * Acts on the relationship code returned by the follow-permission request. For a friend, it
     * shows the home button and a mutual-like toast, records greeting history and tracks
     * dealHelloRequest. For a stranger or favorite, it tracks sayHello and opens the call-greeting
     * dialog titled with the host's name. Any other code does nothing.
     */
    public fun loadLikeStatus() {
        ApiClient.apiService.fetchFollowPermission(ownerId)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<LikeUserModel>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(followPermissionModel: LikeUserModel) {
                        val relationship = followPermissionModel.relationship
                        if (relationship == RelationType.TYPE_FRIEND.code) {
                            view?.setupHomeButton(ownerId)
                            view?.showToastText("对方也喜欢过你，你俩可以私聊了")
                            // A missing Brief sends userId 0 and a null name.
                            TimManager.sendGreetingHistory(ownerId, brief?.userId ?: 0, brief?.name)
                            sendDealHelloRequest(ownerId)

                        } else if (relationship == RelationType.TYPE_STRANGE.code ||
                                relationship == RelationType.TYPE_FAVORITE.code) {
                            sendSayHello(ownerId)
                            view?.showCallGreetingDialog(ownerAvatar, "声优$ownerName"+"的电台")
                        }
                    }
                })
    }

    /**
     * Also receives the event that sendLikeWithContent posts itself. That event's friendId equals
     * ownerId, so the button follows the new relationship.
     */
    private fun onRelationshipEvent(event: RelationshipEvent) {
        if (ownerId == event.friendId) {
            view?.setupLikeButton(ownerId, event.relationship)
        }
    }

    /**
     * Tracks the sayHello analytics event with fixed values for this screen, using the application
     * context rather than the activity.
     */
    private fun sendSayHello(ownerId: Int) {
        val properties = JSONObject()
        properties.put("clickee_id",ownerId)
        properties.put("source","live_close_owner_tab")
        properties.put("position_order_num",-1)
        properties.put("greeting_type","62b")
        properties.put("greeting_text","")
        properties.put("is_default_greeting", false )
        properties.put("greeting_duration", 0)
        properties.put("has_recognition",false)
        properties.put("recognition_type","")
        properties.put("recognition_text","")
        SensorsDataAPI.sharedInstance(AppState.application).track("sayHello", properties)
    }

    /**
     * A null or empty URL returns early. Otherwise Glide shows a 10% thumbnail first, applies blur
     * radius 50 and cross-fades into the background ImageView.
     */
    private fun blurBackground(backgroundUrl: String?) {
        if (TextUtils.isEmpty(backgroundUrl)) return

        view?.apply {
            Glide.with(this)
                    .load(backgroundUrl)
                    .apply(ImageOptionsProvider.defaultOptions(this))
                    .thumbnail(0.1f)
                    .apply(RequestOptions.bitmapTransform(BlurTransformation(50)))
                    .transition(DrawableTransitionOptions().crossFade())
                    .into(findViewById<ImageView>(R.id.iv_ended_blur_background))
        }

    }


    /**
     * On success it finishes this screen first, then fills LiveSession with a fixed position tag
     * and the tapped order number and opens the room from the finishing activity.
     */
    public fun recommendOtherLive(liveId: String, orderNum: Int) {
        ApiClient.apiService.fetchLiveInfo(liveId)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<LiveInfo>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }
                    override fun onNext(info: LiveInfo) {
                        view?.finish()

                        with(LiveSession) {
                            withLiveInfo(info)
                            withLivePosition("live_close_recommend_other")
                            withLivePositionOrderNum(orderNum)
                            view?.let { openAfterLiveEnded(it) }
                        }
                    }
                })
    }

    /**
     * Opens the profile of the given user, with a greeting source naming the host, then finishes.
     * Nothing happens without a view.
     */
    public fun finishWithReason(id:Int) {

        view?.let {
            UserProfileLauncher.fromActivity(it).apply {
                withGreetingSource("声优"+ownerName+"的电台")
                withTuid(id)
                withFrom("live_close_owner_tab")
                navigateFromActivity()
            }
            view?.finish()
        }

    }

    private fun sendDealHelloRequest(ownerId: Int) {
        val properties = JSONObject()
        properties.put("clickee_id",ownerId)
        properties.put("source", "live_close_owner_tab")
        properties.put("operation","like")
        SensorsDataAPI.sharedInstance(AppState.application).track("dealHelloRequest", properties)
    }

    /**
     * source falls back to a fixed value when null or empty. voice and content are sent only when
     * non-empty, and voiceLen only when non-zero. For example, content "hi" with voiceLen 0 and no
     * voice sends only source and content.
     */
    public fun sendLikeWithContent(voice: String?, content: String?, voiceLen: Int, source: String?) {
        val params = RequestParams.create()
        if (source.isNullOrEmpty()) {
            params.put("source", "搜索")
        } else {
            params.put("source", source)
        }
        if (voice.isNullOrEmpty().not()) {
            params.put("voice", voice)
        }
        if (content.isNullOrEmpty().not()) {
            params.put("content", content)
        }
        if (voiceLen != 0) {
            params.put("voiceLen", voiceLen)
        }
        ApiClient.apiService.followUser(ownerId, params.toRequestBody())
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<LikeUserModel>() {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    // For a friend, it records greeting history, shows the home button and tracks
                    // dealHelloRequest. For a favorite, it shows the home button and tracks
                    // sayHello. Other codes skip both branches.
                    override fun onNext(likeUserModel: LikeUserModel) {
                        if (likeUserModel.relationship == RelationType.TYPE_FRIEND.code) {
                            TimManager.sendGreetingHistory(ownerId, brief?.userId
                                    ?: 0, brief?.name)
                            view?.setupHomeButton(ownerId)
                            sendDealHelloRequest(ownerId)

                        } else if (likeUserModel.relationship == RelationType.TYPE_FAVORITE.code) {
                            view?.setupHomeButton(ownerId)
                            sendSayHello(ownerId)
                        }

                        // Posted for every response, whatever the relationship, so any listener,
                        // including this presenter, sees the new state.
                        val greetingEvent = RelationshipEvent()
                        greetingEvent.userId = brief?.userId ?: 0
                        greetingEvent.friendId = ownerId
                        greetingEvent.relationship = likeUserModel.relationship
                        greetingEvent.localLike = 1
                        EventBus.getDefault().post(greetingEvent)

                        // For this one source value, the relationship code is returned to the
                        // calling activity as RESULT_OK and the screen closes. Any other source
                        // leaves it open.
                        if (source == "二选一") {

                            val intent = Intent()
                            intent.putExtra("relation", likeUserModel.relationship)
                            view?.setResult(Activity.RESULT_OK, intent)
                            view?.finish()

                        }
                    }
                })

    }

}
