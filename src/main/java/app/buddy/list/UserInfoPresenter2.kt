/*
 * Drives a user profile screen for a UserInfoActivity. start() finishes an earlier stacked profile
 * page and loads the signed-in user's Brief from the local user table. Only then does it read the
 * target id and tracking extras from the intent and fetch that user, whose model bindProfile
 * pushes into the view. Like, greeting, unfollow and chat actions go through the API service,
 * change profile.relationship locally and switch the relation button. Like and unfollow responses
 * are broadcast as RelationshipEvents, which this presenter also listens to for the same target.
 * Subscriptions are registered with the presenter's disposables.
 */
package app.buddy.list

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import app.api.ApiClient
import app.api.UrlConstants
import app.base.BasePresenter
import app.buddy.R
import app.cache.user.ContactStore
import app.cache.user.UserDao
import app.callmap.AudioPlayer
import app.core.AppState
import app.core.CallState
import app.core.SettingsStore
import app.event.EventBus
import app.event.JsonRxTransformers
import app.im.tim.TimManager
import app.live.session.LiveSession
import app.model.types.RelationType
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import com.alibaba.android.arouter.launcher.ARouter
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import java.lang.ref.WeakReference
import me.zennerel.common.activity.ImagePagerActivity
import me.zennerel.common.activity.SpamActivity
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.core.event.RelationshipEvent
import me.zennerel.core.event.user.UpdateInfoEvent
import me.zennerel.core.model.ImageModel
import me.zennerel.core.model.PwError
import me.zennerel.core.model.live.LiveInfo
import me.zennerel.core.model.user.Brief
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.core.model.user.UserLiveInfo
import me.zennerel.core.model.userInfo.Friend
import me.zennerel.core.model.userInfo.LikeUserModel
import me.zennerel.core.model.userInfo.RelationshipModel
import me.zennerel.user.userinfo.activity.UpdateProfileActivity
import me.zennerel.user.userinfo.activity.UserInfoActivity
import user.profile.UserProfileLauncher
import org.json.JSONObject

class UserInfoPresenter2(private val activity: UserInfoActivity): BasePresenter<UserInfoActivity>(activity) {
    /**
     * Signed-in user, set when loadBrief delivers and null until then; isSelf compares its id with
     * the profile's.
     */
    private var brief: Brief? = null
    /**
     * User shown on the page, replaced on every bindProfile; its relationship field is changed
     * locally after like, unfollow and update events.
     */
    private var profile: PWUserModel? = null
    /**
     * Set only when a like turns into a friendship; setResultOnExit reports it to a fan list
     * caller.
     */
    private var isFaved: Boolean = false
    /**
     * Greeting source extra from the intent; the value "二选一" makes a like skip the permission
     * check and finish the page with the new relation.
     */
    private var pageType: String? = null
    /**
     * Target user id from the intent, used to load the user, to filter relationship events and as
     * the report id; stays 0 until the brief has loaded.
     */
    private var spamId: Int = 0
    /**
     * Origin extra and, below, list position; used only as analytics properties, plus the origin
     * check in setResultOnExit.
     */
    private var source: String? = null
    private var positionOrderNum: Int = 0
    /**
     * Created on the first bind only, so later binds, such as after editing the profile, keep the
     * same moments pager.
     */
    private var pagerAdapter: AchievementPagerAdapter? = null


    /**
     * Code 2 drops the relationship to stranger and shows the like button again; code 1 shows the
     * new note name as both user name and title; other codes are ignored.
     */
    fun handleUpdateInfo(event: UpdateInfoEvent) {
        when (event.action_code) {
            2 -> {
                profile?.relationship = RelationType.TYPE_STRANGE.code
                view?.showLikeButton()
                view?.invalidateOptionsMenu()
            }
            1 -> {
                view?.setUserName(event.noteName)
                view?.setTitle3(event.noteName)
            }
            else -> { }
        }
    }

    fun subscribeUpdateInfo() {
        val disposable = EventBus.getDefault().observe(UpdateInfoEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<UpdateInfoEvent> { handleUpdateInfo(it) })

        addDisposable(disposable)
    }

    fun openWebPage() {
        // Only the signed-in user's own page opens the help page.
        if (!isSelf()) return
        val intent = Intent(view, WebViewActivity::class.java)
        intent.putExtra("url", UrlConstants.helpUrl)
        view?.startActivity(intent)

    }

    fun openPhotos(photos: List<ImageModel>?, photoPosition: Int) {
        // URLs keep the list order so photoPosition points at the same photo in the pager; a null
        // list opens nothing.
        if (photos == null) return
        val urls = ArrayList<String>()
        for (photo in photos) urls.add(photo.imageUrl)
        val intent = Intent(view, ImagePagerActivity::class.java)
        intent.putStringArrayListExtra("urls", urls)
        intent.putExtra("position", photoPosition)
        intent.putExtra("title", profile?.name)
        view?.startActivity(intent)
    }

    fun isFavorite(): Boolean {
        return profile != null && profile!!.relationship == RelationType.TYPE_FAVORITE.code
    }

    fun isFriend(): Boolean {
        val relation = profile?.relationship
        // Plain friends and the three block variants all count as friends, so blocked friends
        // still get the chat button.
        return relation != null && (relation == RelationType.TYPE_FRIEND.code ||
                relation == RelationType.TYPE_FRIEND_BLOCK.code ||
                relation == RelationType.TYPE_FRIEND_BLOCK_INTER.code ||
                relation == RelationType.TYPE_FRIEND_BLOCKED.code)
    }

    /**
     * Broadcasts the change from the signed-in user (0 if the brief isn't loaded) to the shown
     * user, with localLike set to 1; subscribeRelationshipEvents receives it too. Does nothing
     * without a profile.
     */
    fun sendRelationshipEvent(rel: Int) {
        if (profile != null) {
            val event = RelationshipEvent()
            event.userId = brief?.userId ?: 0
            event.friendId = profile!!.userId
            event.relationship = rel
            event.localLike = 1
            EventBus.getDefault().post(event)
        }
    }

    /**
     * Called when the server reports mutual liking: shows the chat toast, marks the profile as
     * friend and sets isFaved for the exit result.
     */
    fun onBecameFriend() {
        view?.showToastText("对方也喜欢你，你俩可以私聊了")
        profile?.relationship = RelationType.TYPE_FRIEND.code
        view?.showChatButton()
        isFaved = true
    }


    fun onFavorited() {
        view?.showToastText(view?.getString(R.string.toast_send_focus))
        view?.showLikedRelation()
        profile?.relationship = RelationType.TYPE_FAVORITE.code
    }

    /**
     * For friends, loads the cached contact and rewrites it from the profile when
     * hasProfileChanged says so; otherwise the stream just emits true. Results and errors are
     * ignored, so a failed cache sync leaves the screen as it is.
     */
    fun checkFriendship() {
        if (isFriend()) {
            if (profile != null) {
                ContactStore.loadFriend(profile!!.userId)
                        .flatMap(Function<Friend, Observable<Boolean>?> { item ->
                            if (hasProfileChanged(item) && profile != null) {
                                profile?.let { ContactStore.updateContact(it) }
                            } else {
                                Observable.just(true)
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<Boolean> {
                            override fun onSubscribe(d: Disposable) {
                                disposables.add(d)
                            }

                            override fun onNext(isChanged: Boolean) {
                            }

                            override fun onComplete() {
                            }

                            override fun onError(e: Throwable) {
                            }
                        })
            }
        }
    }

    // Whether the cached contact differs from the loaded profile and needs updating
    fun hasProfileChanged(friend: Friend): Boolean {
        // A cached entry with userId 0 is treated as changed, so it gets written.
        if (friend.userId == 0) return true

        profile?.let {
            // The avatar, name, motto and birthday checks trigger a write only when the values
            // differ and the profile's value is non-empty, so an empty profile field never counts
            // as a change.
            if (friend.avatar != it.avatar && !TextUtils.isEmpty(it.avatar)) return true
            if (friend.name != it.name && !TextUtils.isEmpty(it.name)) return true
            if (friend.motto != it.motto && !TextUtils.isEmpty(it.motto)) return true
            if (friend.birthday != it.birthday && !TextUtils.isEmpty(it.birthday)) return true
            if (friend.price != it.callPrice.toString() && !TextUtils.isEmpty(it.birthday)) return true
        }
        return false
    }

    /**
     * Friends open the chat screen with the profile as contact, clearing activities above an
     * existing chat. A one-way like is undone through the unfollow call in fetchRelationship, and
     * anyone else goes through the greeting flow.
     */
    fun onPrimaryAction() {
        if (!hasProfile()) {
            return
        }

        if (isFriend()) {
            val postcard = ARouter.getInstance().build("/im/ChatActivity")
            postcard.withParcelable("contact", profile)
            postcard.withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).navigation(view)
        } else if (isFavorite()) {
            fetchRelationship()
        } else {
            onGreetClick()
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // 2000 is the request code openEditProfile uses, so an OK result carries the edited user
        // and rebinds the page.
        if (resultCode == Activity.RESULT_OK && intent != null && requestCode == 2000) {
            val user: PWUserModel = intent.getParcelableExtra("user")
            bindProfile(user)
        }
    }

    fun onGreetClick() {

        // During a call or on the "二选一" page the like is sent at once with pageType as source;
        // otherwise requestLike first asks the server whether following is allowed.
        if (CallState.isInCall() || pageType == "二选一") {
            sendGreeting(source = pageType)
        } else {
            requestLike()
        }

    }

    /**
     * Handles the follow response for sendGreeting, with model, source and content captured at
     * call time.
     */
    private inner class LikeCallback(
        val model: PWUserModel,
        val source: String?,
        val content: String?
    ) : ToastErrorObserver<LikeUserModel>() {
        override fun onSubscribe(d: Disposable) {
            addDisposable(d)
        }

        override fun onNext(likeUserModel: LikeUserModel) {
            // FRIEND means the like became mutual: a greeting history message is sent and
            // dealHelloRequest is tracked. FAVORITE is a one-way like, tracked as sayHello with
            // the greeting text. Other codes change no UI but are still broadcast below.
            when (likeUserModel.relationship) {
                RelationType.TYPE_FRIEND.code -> {
                    TimManager.sendGreetingHistory(
                        model.userId,
                        this@UserInfoPresenter2.brief?.userId ?: 0,
                        this@UserInfoPresenter2.brief?.name
                    )
                    onBecameFriend()
                    trackDealHello(model.userId)
                }
                RelationType.TYPE_FAVORITE.code -> {
                    onFavorited()
                    sayHello(model.userId, content)
                }
            }
            sendRelationshipEvent(likeUserModel.relationship)
            // On the "二选一" page the new relation is returned to the caller and the page closes.
            if ("二选一" == source) {
                val intent = Intent()
                intent.putExtra("relation", likeUserModel.relationship)
                view?.setResult(Activity.RESULT_OK, intent)
                view?.finish()
            }
        }
    }

    /**
     * Follows the profile user with an optional voice or text greeting. Each optional field is
     * sent only when non-empty or non-zero, and a missing source is sent as "搜索";
     * sendGreeting(source = null) posts just source="搜索". Without a profile no request is made.
     */
    fun sendGreeting(
        voice: String? = "",
        content: String? = "",
        voiceLen: Int = 0,
        source: String? = ""
    ) {
        profile?.let {
            val params = RequestParams.create()
            params.put("source", if (source.isNullOrEmpty()) "搜索" else source)
            if (!voice.isNullOrEmpty()) params.put("voice", voice)
            if (!content.isNullOrEmpty()) params.put("content", content)
            if (voiceLen != 0) params.put("voiceLen", voiceLen)

            val service = ApiClient.apiService
            service.followUser(it.userId, params.toRequestBody())
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(LikeCallback(it, source, content))
        }
    }

    fun requestLike() {
        val service = ApiClient.apiService
        val target = profile
        if (target != null) {
            service.fetchFollowPermission(target.userId)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<LikeUserModel>() {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onNext(likeUserModel: LikeUserModel) {
                        // FRIEND: already mutual, so the friend UI, greeting history and tracking
                        // follow, but no RelationshipEvent is posted. STRANGE or FAVORITE opens
                        // the greeting dialog so the user can compose a greeting; other codes do
                        // nothing.
                        if (likeUserModel.relationship == RelationType.TYPE_FRIEND.code) {
                            onBecameFriend()

                            profile?.let {
                                TimManager.sendGreetingHistory(it.userId, brief?.userId ?: 0, brief?.name)
                                trackDealHello(it.userId)
                            }

                        } else if (likeUserModel.relationship == RelationType.TYPE_STRANGE.code || likeUserModel.relationship == RelationType.TYPE_FAVORITE.code) {
                            view?.showCallGreetingDialog(
                                profile?.avatar,
                                pageType
                            )
                        }
                    }
                })
        }

    }

    /**
     * Calls unfollowUser for the shown profile, resets the button to like, then stores the
     * relationship the server returns and broadcasts it.
     */
    fun fetchRelationship() {
        val model = profile
        if (model != null) {
            ApiClient.apiService.unfollowUser(model.userId)
                    .compose(JsonRxTransformers.ioToMain())
                    .subscribe(object : ToastErrorObserver<RelationshipModel>() {
                        override fun onSubscribe(d: Disposable) {
                            addDisposable(d)
                        }

                        override fun onNext(relationship: RelationshipModel) {
                            if (view != null) {
                                view?.resetRelationToLike()
                            }
                            val rel = relationship.relationship
                            profile?.relationship = rel
                            sendRelationshipEvent(rel)
                        }
                    })
        }
    }

    /**
     * profile is assigned first because isSelf, isFriend and isFavorite all read it; the branches
     * are exclusive: own page, chat button, liked state or like button.
     */
    fun bindProfile(model: PWUserModel) {
        profile = model
        if (isSelf()) {
            // On the own page the fresh model is written to the local user table.
            loadProfileExtras(model)
            view?.updateRelationVisibility()
        } else if (isFriend()) {
            view?.showChatButton()
        } else if (isFavorite()) {
            view?.showLikedRelation()
        } else {
            view?.showLikeButton()
        }

        view?.setupAvatarDrawer(model.photos, model.gender)
        val userName: String?
        if (isSelf()) {
            userName = model.name
        } else {
            // Other users' names go through SettingsStore.getRemarkOrDefault; the own name is
            // shown unchanged.
            userName = SettingsStore.getRemarkOrDefault(model.userId, model.name)
        }
        view?.setUserName(userName)
        view?.updatePublishMomentsVisibility()
        view?.setTitle3(userName)

        // The follower count fills the label, e.g. 12 becomes "12 人喜欢 ".
        val strPrice = model.followersTotal.toString()
        view?.setLikePrice("$strPrice 人喜欢 ", model.callPrice)

        view?.invalidateOptionsMenu()

        view?.showLevels(model)

        if (model.live != null) {
            var liveInfo: UserLiveInfo = model.live!!
            view?.showLive(liveInfo)
        }

        // Runs after every bind, so a refreshed friend profile also refreshes its cached contact.
        checkFriendship()

        view?.let {
            if (pagerAdapter == null) {
                val adapter =
                    AchievementPagerAdapter(it.supportFragmentManager, model.userId, isSelf())
                view?.setupMomentsPager(adapter, model.isPublishedMoments)
                pagerAdapter = adapter
            }
            it.setProfile(model)
        }

    }

    fun isSelf(): Boolean {
        // Compares ids through safe calls, so this is also true while both brief and profile are
        // null.
        return brief?.userId == profile?.userId
    }

    fun hasProfile(): Boolean {
        return profile != null
    }

    fun loadUser(userId: Int) {
        val service = ApiClient.apiService
        // Loading is shown on subscribe and dismissed on completion or error, each only while the
        // activity is alive.
        service.fetchUserWithSource(userId, 1)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : PwErrorObserver<PWUserModel>() {
                    override fun onSubscribe(d: Disposable) {
                        view?.let {
                            if (it.isActivityAlive(it)) {
                                it.showLoading(false)
                            }
                        }
                        disposables.add(d)
                    }

                    override fun onNext(model: PWUserModel) {
                        view?.showTabs()
                        bindProfile(model)
                    }

                    // If the failed id is the signed-in user's own, a missing profile or one
                    // without photos gets the empty state and stops app bar callbacks; otherwise
                    // the cached own user from UserDao is bound. Other users just get the empty
                    // state.
                    override fun onPwError(error: PwError) {
                        view?.let {

                            if (it.isActivityAlive(it)) {
                                it.dismissLoading()
                            }

                            if (brief != null && (brief?.userId == userId)) {
                                if (profile?.photos == null) {
                                    it.unregisterAppBarListener()
                                    it.showEmptyState()
                                } else {
                                    fetchCachedProfile()
                                }
                            } else {
                                it.showEmptyState()
                            }
                        }
                    }

                    override fun onComplete() {
                        view?.let {
                            if (it.isActivityAlive(it)) {
                                it.dismissLoading()
                            }
                        }
                    }
                })
    }

    // Finishes the oldest stacked profile page and registers this one
    fun finishPreviousPage() {
        // poll removes the head entry, and its activity is finished only if the weak reference
        // still holds it; this page is pushed either way.
        if (!UserProfileLauncher.activityStack.isEmpty()) {
            val activityRef =
                UserProfileLauncher.activityStack.poll() as WeakReference<Activity>
            activityRef.get()?.finish()
        }
        UserProfileLauncher.pushActivity(activity)
    }

    fun loadBriefFromIntent() {
        // Intent extras are read only after the brief arrives, so loading and the update
        // subscription start once isSelf can work. If the view or intent is gone, nothing loads.
        loadBrief { it ->
            brief = it
            view?.let { view ->
                view.intent?.let { intent ->
                    val tuid = UserProfileLauncher.getTuidExtra(intent)
                    source = UserProfileLauncher.getFromExtra(intent)
                    spamId = tuid
                    positionOrderNum =
                        UserProfileLauncher.getPositionExtra(intent)
                    pageType = UserProfileLauncher.getGreetingSourceExtra(intent)
                    subscribeUpdateInfo()
                    loadUser(spamId)
                }
            }
        }
    }

    fun subscribeRelationshipEvents() {
        val disposable = EventBus.getDefault().observe(RelationshipEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<RelationshipEvent> {
                    // Only events for the shown user apply, including ones this presenter posted
                    // itself; the button is then chosen from the new code the same way as in
                    // bindProfile.
                    if (it.friendId == spamId) {
                        profile?.relationship = it.relationship

                        if (isFriend()) {
                            view?.showChatButton()
                        } else if (isFavorite()) {
                            view?.showLikedRelation()
                        } else {
                            view?.showLikeButton()
                        }
                    }

                }, IgnoreErrorConsumer)
        addDisposable(disposable)
    }

    fun start() {
        // The previous profile page is finished before this one registers. Relationship events are
        // subscribed right away while the brief and user load asynchronously.
        finishPreviousPage()
        loadBriefFromIntent()
        subscribeRelationshipEvents()
    }

    override fun destroy() {
        detach()
        // Also stops the shared audio playback when the page goes away.
        AudioPlayer.instance.stop()
    }

    /**
     * The signed-in user's brief from the local user table, delivered on the main thread.
     */
    private fun loadBrief(block: (Brief) -> Unit) {
        addDisposable(UserDao.getBrief()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Brief> { block(it) }, IgnoreErrorConsumer))
    }


    fun openReport() {
        val intent = Intent(view, SpamActivity::class.java)
        // The report screen gets origin code 8 and the target id as a string.
        intent.putExtra("from", 8)
        intent.putExtra("spamId", spamId.toString())
        view?.startActivity(intent)
    }

    fun openEditProfile() {
        val current = view
        if (current != null) {
            val intent = Intent(current, UpdateProfileActivity::class.java)
            // Request code 2000 is matched in onActivityResult to rebind the edited user.
            current.startActivityForResult(intent, 2000)
        }
    }

    fun setResultOnExit() {
        val extra = UserProfileLauncher.getOriginExtra(view?.intent)
        // A fan list caller gets isFaved and the row position only after a like became mutual; a
        // call history caller gets an empty OK result.
        if ("FanListFragment" == extra && isFaved) {
            val intent = Intent()
            intent.putExtra("isFaved", isFaved)
            intent.putExtra("position", UserProfileLauncher.getPositionExtra(view?.intent))
            view?.setResult(Activity.RESULT_OK, intent)
        }

        if ("callHistory" == extra) {
            val intent = Intent()
            view?.setResult(Activity.RESULT_OK, intent)
        }

    }

    fun fetchCachedProfile() {
        // Fallback from loadUser's error path: binds the own user stored in the local table.
        val disposable = UserDao.getUser()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<PWUserModel> { bindProfile(it) })
        disposables.add(disposable)
    }

    fun loadProfileExtras(model: PWUserModel) {
        // Writes the own model to the local user table; the Boolean result is discarded.
        val disposable = UserDao.updateUser(model)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(IgnoreBooleanConsumer)
        disposables.add(disposable)
    }

    /**
     * Source falls back to "undefined" when empty, and the list position comes from the intent
     * extras.
     */
    fun trackDealHello(userId: Int) {
        val properties = JSONObject()
        properties.put("clickee_id", userId)
        if (TextUtils.isEmpty(source)) {
            properties.put("source", "undefined")
        } else {
            properties.put("source", source)
        }
        properties.put("position_order_num", positionOrderNum)
        properties.put("operation", "like")
        SensorsDataAPI.sharedInstance(AppState.application).track("dealHelloRequest", properties)
    }

    /**
     * The one-way like event; apart from target, source and position, only the greeting content
     * varies, sent as recognition_text with null as an empty string.
     */
    fun sayHello(userId: Int, text: String?) {
        val properties = JSONObject()
        properties.put("clickee_id", userId)
        if (TextUtils.isEmpty(source)) {
            properties.put("source", "undefined")
        } else {
            properties.put("source", source)
        }
        properties.put("position_order_num", positionOrderNum)
        properties.put("greeting_type", "62b")
        properties.put("greeting_text", "")
        properties.put("is_default_greeting", false)
        properties.put("greeting_duration", 0)
        properties.put("has_recognition", false)
        properties.put("recognition_type", "")
        properties.put(
            "recognition_text",
            if (text == null) "" else text
        )
        SensorsDataAPI.sharedInstance(AppState.application).track("sayHello", properties)

    }

    fun loadLiveInfo(liveId: String?) {
        // An empty or null id does nothing. On success, LiveSession receives the info and the
        // personal_profile position before opening.
        if (liveId.isNullOrEmpty()) {
            return
        }

        val service = ApiClient.apiService
        service.fetchLiveInfo(liveId)
            .compose(JsonRxTransformers.ioToMain())
            .subscribe(object : ToastErrorObserver<LiveInfo>() {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onNext(liveInfo: LiveInfo) {
                    view?.let {
                        LiveSession.withLiveInfo(liveInfo)
                        LiveSession.withLivePosition("personal_profile")
                        LiveSession.openAfterLiveEnded(it)
                    }
                }
            })
    }

    companion object {
    }

    /**
     * Used as the onError handler so stream failures don't reach RxJava's global error handler;
     * the errors are dropped.
     */
    private object IgnoreErrorConsumer : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {

        }
    }

    /**
     * Discards the result of the local user table write.
     */
    private object IgnoreBooleanConsumer : Consumer<Boolean> {
        @Throws(Exception::class)
        override fun accept(value: Boolean) {

        }
    }

}
