/*
 * Runs the discovery tab's stack of swipeable user cards. It pages recommended users from the API
 * into cardList, which the CardAdapter built in initCards shares with the fragment's swipe layout.
 * Swipes follow users, count likes and dislikes for analytics and can trigger the feed guide. The
 * flags exploreMode, needRefresh, loading and hasMore are shared by the network and swipe
 * callbacks, and decide whether the fragment shows cards, a loading, empty or error view, the
 * limit dialog or the feed guide. Voice clips are cached on disk by URL hash, played through
 * AudioPlayer and counted down once a second; initCards must run before anything else.
 */
package app.discovery.tab

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.text.format.DateUtils
import app.api.ApiClient
import app.api.UrlConstants
import app.base.BasePresenter
import app.cache.user.UserDao
import app.callmap.AudioPlayer
import app.core.AppState
import app.core.CallState
import app.core.SettingsStore
import app.discovery.card.CardAdapter
import app.event.EventBus
import app.event.JsonRxTransformers
import app.live.session.LiveSession
import app.model.types.ChannelScene
import app.model.types.RelationType
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.packet.CoreServiceConnector
import app.util.FileDownloader
import app.util.FileManager
import app.util.HashUtil
import app.util.PermissionUtils
import app.util.PrefsUtils
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import keep.peiwo.peiwo.R
import me.obvenia.peiwo.ObveniaApp
import me.obvenia.peiwo.main.fragment.TabDiscoveryFragment
import me.zennerel.call.activity.GarrotorDispatchActivity
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.core.event.user.SwitchAccountEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.live.LiveInfo
import me.zennerel.core.model.main.CardListModel
import me.zennerel.core.model.main.CardModel
import me.zennerel.core.model.main.ExploreSettings
import me.zennerel.core.model.userInfo.LikeUserModel
import me.zennerel.discovery.fragment.DiscoveryFeedGuideDialogFragment
import me.zennerel.discovery.widget.SwipeCardLayout
import me.zennerel.discovery.widget.SwipeCardView
import me.zennerel.user.userinfo.activity.UpdateProfileActivity
import org.json.JSONObject
import timber.log.Timber
import user.profile.UserProfileLauncher
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Besides the API calls it starts itself, it receives card events from the swipe layout and the
 * completion callback of the feed guide dialog.
 */
class DiscoveryTabPresenter(fragment: TabDiscoveryFragment) : BasePresenter<TabDiscoveryFragment>(fragment),
        SwipeCardLayout.SwipedCardListener,
        DiscoveryFeedGuideDialogFragment.FeedCompleteListener {
    /**
     * Kept as the concrete fragment type because UserProfileLauncher.fromFragment needs it, while
     * the nullable view is used for everything else.
     */
    private val discoveryFragment: TabDiscoveryFragment = fragment
    /**
     * Set from each page's hasMore, and cleared by error 40005; loadMoreIfNeeded and
     * onStackCleared read it.
     */
    private var hasMore = true
    /**
     * True from loadCards' onSubscribe until onComplete or onPwError, so only one page request
     * runs at a time.
     */
    private var loading = false
    /**
     * Counts the 10-second retries fired after an empty refresh page; initCards resets it, and
     * startCountdown gives up once it reaches 1.
     */
    private var timerCount = 0
    private val cardList = ArrayList<CardModel>()
    /**
     * True at start and after the stack is emptied, so the next non-empty page redraws the stack
     * even when it came from a load-more request.
     */
    private var needRefresh = true
    /**
     * Direction of the last card passed to onCardSwiped, replayed to setSwipeEnabled once the
     * profile screen returns.
     */
    private var liked = false
    /**
     * Index of the card whose profile was last opened; onActivityResultRelation uses it to find
     * that user again.
     */
    private var clickPosition = 0
    private var cardAdapter: CardAdapter? = null
    /**
     * -1 means no clip is playing; a second tap on the playing position stops it.
     */
    private var playingPosition = -1
    private var currentCardView: SwipeCardView? = null
    /**
     * Clip length in seconds from the card's AudioInfo; playSeconds counts down from it while the
     * clip plays.
     */
    private var audioLength = 0
    private var playSeconds = 0
    /**
     * likeNum and dislikeNum build up until reportExploreStats sends them and sets them back to
     * zero.
     */
    private var likeNum = 0
    private var dislikeNum = 0
    /**
     * Counts every swipe and is never reset, so the feed guide check sees the running total.
     */
    private var swipeCount = 0
    /**
     * The three guide flags are read per user in initCards and each is cleared and written back
     * once its guide is shown or completed.
     */
    private var showFeedGuide = true
    private var showProfileGuide = true
    private var showGestureGuide = true
    /**
     * Keys the per-user preference flags; the account switch handler refreshes it.
     */
    private var currentUserId = SettingsStore.userId
    private var lastCheckTime = 0L
    /**
     * Server message from error 40303, shown again whenever the limit dialog reappears.
     */
    private var tipMessage: String? = null
    /**
     * Own avatar for the friend dialog, loaded in initCards.
     */
    private var selfAvatar = ""
    /**
     * Stays null until loadSettings succeeds, which keeps the feed and profile guides off.
     */
    private var settings: ExploreSettings? = null
    /** 0 swiping, 1 daily limit reached (limit dialog), 2 feed guide pending. */
    private var exploreMode = 0
    // Named apart from BasePresenter's public `disposables`: under that name the download observer
    // below reached this private field directly (IllegalAccessError) and no voice played.
    private val downloadDisposables = CompositeDisposable()
    private val audioPlayer = AudioPlayer.instance

    init {
        // On an account switch, currentUserId is updated before initCards so the guide flags are
        // read for the new user, and the emptied list is pushed to the adapter first so no cards
        // from the old account stay visible.
        val disposable = EventBus.getDefault().observe(SwitchAccountEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<SwitchAccountEvent> {
                    currentUserId = SettingsStore.userId
                    cardList.clear()
                    cardAdapter?.notifyDataSetChanged()
                    initCards()
                })
        compositeDisposable.add(disposable)
    }

    override fun onPermissionGranted(requestCode: Int) {
        // 2307 is the request code openAnonymousCall uses for the microphone, so a grant goes
        // straight on to the call screen; other codes, such as 2308, do nothing here.
        if (requestCode == 2307) {
            view?.startActivity(Intent(view?.context, GarrotorDispatchActivity::class.java))
        }
    }

    fun openAnonymousCall() {
        // Without the microphone permission it only asks for it; with it, the call screen opens
        // only when CoreServiceConnector.isInCall is true, and otherwise it calls connect() and
        // shows the network_disabled toast.
        if (!PermissionUtils.hasAllPermissions(view?.context, Manifest.permission.RECORD_AUDIO)) {
            view?.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 2307)
        } else if (!CoreServiceConnector.isInCall) {
            CoreServiceConnector.connect()
            view?.showToastRes(R.string.network_disabled)
        } else {
            view?.startActivity(Intent(view?.context, GarrotorDispatchActivity::class.java))
        }
    }

    @SuppressLint("HandlerLeak")
    private val countdownHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (playSeconds <= 0) {
                return
            }
            playSeconds--
            currentCardView?.setProgress("$playSeconds\"")
            sendEmptyMessageDelayed(1, 1000)
        }
    }

    fun refreshFeedGuide() {
        // While the feed guide is still pending (mode 2) it is shown again; otherwise the fragment
        // swipes the last card back.
        if (exploreMode == 2) {
            view?.showFeedGuide(settings?.content)
        } else {
            view?.swipeBack()
        }
    }

    fun openWebView() {
        // The URL goes in the "url" extra.
        val intent = Intent(ObveniaApp.app, WebViewActivity::class.java)
        intent.putExtra("url", UrlConstants.alternativeQaUrl)
        view?.startActivity(intent)
    }

    fun openProfileUpdate() {
        view?.let { view -> view.startActivity(Intent(view.context, UpdateProfileActivity::class.java)) }
    }

    private fun reportExploreStats() {
        // Skipped when both counters are zero, so no empty event is sent.
        if (likeNum == 0 && dislikeNum == 0) {
            return
        }

        val sensorsData = JSONObject()
        sensorsData.put("like_num", likeNum)
        sensorsData.put("dislike_num", dislikeNum)
        SensorsDataAPI.sharedInstance(ObveniaApp.app).track("explore", sensorsData)
        // Reset after each send, so each swipe is reported once.
        likeNum = 0
        dislikeNum = 0
    }

    private fun stopPlayback() {
        // Removing message 1 stops the countdown, and the card goes back to its paused label.
        audioPlayer.stop()
        countdownHandler.removeMessages(1)
        // The label needs the full audioLength, so it is built before audioLength is zeroed below.
        currentCardView?.showPaused(audioLength.toString() + "\"")
        currentCardView = null
        playingPosition = -1
        audioLength = 0
    }

    private fun maybeShowFeedGuide() {
        // Counts every swipe. From the fifth swipe on, if the guide is unseen and the server
        // switch is on, each swipe sets mode 2 and shows the guide again until onFeedComplete
        // clears showFeedGuide.
        swipeCount++
        if (showFeedGuide && settings != null && settings!!.feedGuideSwitch && swipeCount >= 5) {
            exploreMode = 2
            view?.showFeedGuide(settings?.content)
        }
    }

    fun checkLocationPermission() {
        // The timestamp under "current_time" limits the location prompt to one every few days.
        lastCheckTime = PrefsUtils.getLong2(ObveniaApp.app, "current_time", 0)
        // The day count uses integer division, so 4.9 days gives 4 and no prompt, while 5 days
        // gives 5 and a prompt.
        if (lastCheckTime == 0L || (System.currentTimeMillis() - lastCheckTime) / DateUtils.DAY_IN_MILLIS > 4) {
            // The time is saved before the permission is checked, so the wait starts again even
            // when location is already granted.
            PrefsUtils.putLong2(ObveniaApp.app, "current_time", System.currentTimeMillis())
            if (!PermissionUtils.hasAllPermissions(view?.context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                view?.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 2308)
            }
        }
    }

    private fun loadMoreIfNeeded() {
        // Loads the next page only when more exist, none is in flight and the adapter is within
        // six cards of the end.
        if (!hasMore) {
            Timber.d("no more data, do nothing")
            return
        }
        if (loading) {
            Timber.d("is loading, do nothing")
            return
        }
        // With 20 cards, position 14 triggers the load (14 >= 14). A null adapter counts as
        // position 0, so a list of six or fewer cards always loads more.
        if ((cardAdapter?.position ?: 0) >= cardList.size - 6) {
            Timber.d("remain is 6, load more data for prepare")
            loadCards(false)
        }
    }

    private fun startCountdown() {
        // Allows one retry: the first empty refresh waits 10 seconds and calls loadCards(true);
        // that sets timerCount to 1, so a second empty refresh shows the network error.
        if (timerCount >= 1) {
            view?.showAllUnlike()
            view?.showNetworkError()
            return
        }
        val disposable = Observable.timer(10L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Long> {
                    timerCount++
                    loadCards(true)
                })
        addDisposable(disposable)
    }

    private fun loadSettings() {
        // Errors are ignored, so settings stays null and the guides that depend on it stay off.
        ApiClient.apiService.fetchExploreSettings()
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : Observer<ExploreSettings> {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onNext(setting: ExploreSettings) {
                        settings = setting
                        // If the cards came first, the first-visit guide is shown here; otherwise
                        // loadCards' onNext shows it.
                        if (cardList.isNotEmpty()) showFirstVisitGuide()
                    }

                    override fun onError(error: Throwable) {
                    }

                    override fun onComplete() {
                    }
                })
    }

    fun release() {
        // Stops the clip only if one is playing, cancels pending clip downloads and flushes the
        // swipe counts; requests in compositeDisposable are left running.
        if (audioPlayer.isPlaying) {
            stopPlayback()
        }
        downloadDisposables.clear()
        reportExploreStats()
    }

    fun initCards() {
        // Resets the per-visit state, reads the three guide flags for the current user, builds a
        // new CardAdapter over cardList and starts the settings and first-page requests. Nothing
        // loads while the view or its context is null, and cardList itself is not cleared here.
        UserDao.getAvatar().subscribe(object : Consumer<String> {
            override fun accept(s: String) {
                selfAvatar = s
            }
        }).also { compositeDisposable.add(it) }
        // A zero timerCount gives the first refresh its retry again, and needRefresh makes the
        // first page redraw the stack.
        timerCount = 0
        needRefresh = true
        liked = false
        clickPosition = 0

        //首次访问提示
        showFeedGuide = PrefsUtils.getUserBoolean(view?.context, currentUserId, "explore_show_feed_guide", true)
        showProfileGuide = PrefsUtils.getUserBoolean(view?.context, currentUserId, "explore_show_profile_guide", true)
        showGestureGuide = PrefsUtils.getUserBoolean(view?.context, currentUserId, "explore_show_gesture_guide", true)

        view?.let { view ->
            view.context?.let { context ->
                cardAdapter = CardAdapter(context,
                        cardList,
                        { position, liked ->
                            onCardSwiped(position, liked)
                        },
                        { liveId ->
                            enterLiveRoom(liveId)
                        },
                        { isSwipAll ->
                            showCardsByMode(isSwipAll)
                        },
                        { position, audioInfo, cardView ->
                            onCardAudioPlay(audioInfo, position, cardView)
                        }).also {
                    view.setUpSwipeLayout(it)
                }
                // Both requests run at once: the gesture guide needs only cards, while the profile
                // guide also needs settings.
                loadSettings()
                loadCards(true)
            }
        }
    }

    fun showCardsByMode(isSwipAll: Boolean) {
        // exploreMode 1 shows the limit dialog, 2 shows the feed guide, and any other value lets
        // swiping continue.
        when (exploreMode) {
            1 -> view?.showLimitDialog(tipMessage)
            2 -> view?.showFeedGuide(settings?.content)
            else -> view?.setSwipeEnabled(isSwipAll, true)
        }
    }

    fun enterLiveRoom(liveId: String?) {
        // A null or empty live id does nothing.
        if (liveId == null || liveId.isEmpty()) {
            return
        }
        ApiClient.apiService.fetchLiveInfo(liveId)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<LiveInfo>() {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onNext(liveInfo: LiveInfo) {
                        // LiveSession is only handed the info while the fragment is still attached
                        // to an activity.
                        view?.activity?.let { activity ->
                            with(LiveSession) {
                                withLiveInfo(liveInfo)
                                openAfterLiveEnded(activity)
                            }
                        }
                    }
                })
    }

    override fun onStackCleared() {
        // needRefresh makes the next page redraw the stack. The loading view is shown only while a
        // page is in flight and more exist; otherwise the empty view is shown.
        needRefresh = true
        if (hasMore && loading) {
            view?.showLoading2()
        } else {
            view?.showEmpty()
        }
    }

    override fun onFeedComplete() {
        // Clears mode 2 and saves the flag, so the guide does not come back for this user and
        // swiping works again.
        showFeedGuide = false
        exploreMode = 0
        PrefsUtils.putUserBoolean(view?.context, currentUserId, "explore_show_feed_guide", false)
        view?.enableSwipe()
    }

    // Once the cards and settings are in: the gesture guide on the first visit, the profile guide
    // on a later one while the settings ask for it; each once per user, never over another dialog.
    private fun showFirstVisitGuide() {
        // When AppState.isLocked is true the flags stay set, so the same guide is tried again on
        // the next call.
        if (AppState.isLocked) return
        // Only one guide per call: the gesture guide always comes first, and the profile guide
        // also needs the server's profileGuideSwitch.
        if (showGestureGuide) {
            showGestureGuide = false
            PrefsUtils.putUserBoolean(view?.context, currentUserId, "explore_show_gesture_guide", false)
            view?.showGestureGuide()
        } else if (showProfileGuide && settings?.profileGuideSwitch == true) {
            showProfileGuide = false
            PrefsUtils.putUserBoolean(view?.context, currentUserId, "explore_show_profile_guide", false)
            view?.showProfileGuide()
        }
    }

    override fun onCardsEmpty() {
        // Shows again whichever blocking dialog the current mode needs; in mode 0 an empty stack
        // does nothing.
        if (exploreMode == 1) {
            view?.showLimitDialog(tipMessage)
        } else if (exploreMode == 2) {
            view?.showFeedGuide(settings?.content)
        }
    }

    private fun trackSayHello(clickeeId: Int) {
        // Only clickee_id changes; every other field is sent with the same fixed value each time.
        val sensorsData = JSONObject()
        sensorsData.put("clickee_id", clickeeId)
        sensorsData.put("source", "explore")
        sensorsData.put("position_order_num", -1)
        sensorsData.put("greeting_type", "62b")
        sensorsData.put("greeting_text", "")
        sensorsData.put("is_default_greeting", false)
        sensorsData.put("greeting_duration", 0)
        sensorsData.put("has_recognition", false)
        sensorsData.put("recognition_type", "")
        sensorsData.put("recognition_text", "")
        SensorsDataAPI.sharedInstance(ObveniaApp.app).track("sayHello", sensorsData)
    }

    fun loadCards(refresh: Boolean) {
        // refresh true is the first page or the retry: it shows the loading view, redraws and can
        // start the retry. refresh false is a quiet prefetch. Pages are always appended and never
        // replace cardList.
        if (loading) {
            return
        }
        ApiClient.apiService.fetchRecommendedUsers()
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : PwErrorObserver<CardListModel>() {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                        // loading is set here, when the request is subscribed, so the guard above
                        // blocks any other call until this one ends.
                        loading = true
                        if (refresh) {
                            view?.showLoading2()
                        }
                    }

                    override fun onNext(list: CardListModel) {
                        hasMore = list.hasMore
                        if (list.users != null && !list.users!!.isEmpty()) {
                            cardList.addAll(list.users!!)
                            // The stack is redrawn and the guide checked only when the screen is
                            // waiting for cards; needRefresh is cleared after each non-empty page.
                            if (refresh || needRefresh) {
                                view?.showAllUnlike()
                                view?.hideEmptyView()
                                cardAdapter?.notifyDataSetChanged()
                                showFirstVisitGuide()
                            }
                            needRefresh = false
                        } else {
                            // An empty first page with more remaining starts the 10-second retry;
                            // an empty prefetch is ignored.
                            if (hasMore && refresh) {
                                startCountdown()
                            } else {
                                Timber.d("get net page empty, do noting")
                            }
                        }
                    }

                    override fun onPwError(error: PwError) {
                        // loading is reset here because onComplete does not follow an error.
                        loading = false
                        // 40005 is treated as the end of the list: no further pages are requested,
                        // and a waiting screen shows the empty view.
                        if (error.code == 40005) {
                            hasMore = false
                            if (refresh || needRefresh) {
                                view?.showAllUnlike()
                                view?.showEmpty()
                            }
                            return
                        }
                        // Other errors show the network error only when the screen is waiting on
                        // this page.
                        if (refresh || needRefresh) {
                            view?.showAllUnlike()
                            view?.showNetworkError()
                        }
                    }

                    override fun onComplete() {
                        loading = false
                    }
                })
    }

    private fun likeCard(position: Int) {
        // An index past the end or a user id of 0 is skipped without a request.
        if (position >= cardList.size) {
            return
        }
        val user = cardList[position].user
        if (user == null || user.userId == 0) {
            return
        }
        val body = RequestParams.create()
        body.put("source", "二选一")
        ApiClient.apiService.followUser(user.userId, body.toRequestBody())
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : PwErrorObserver<LikeUserModel>() {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onNext(likeUserModel: LikeUserModel) {
                        // A friend relationship shows the friend dialog and sends
                        // dealHelloRequest; a favorite relationship sends sayHello; any other
                        // value does nothing.
                        if (likeUserModel.relationship == RelationType.TYPE_FRIEND.code) {
                            view?.showFriendDialog(selfAvatar, user.avatar, user.userId, user.name)
                            trackHelloLike(user.userId)
                        } else if (likeUserModel.relationship == RelationType.TYPE_FAVORITE.code) {
                            trackSayHello(user.userId)
                        }
                    }

                    override fun onPwError(pwError: PwError) {
                        // Error 40303 switches exploreMode to 1. From then on
                        // onCardsEmpty and showCardsByMode show the limit dialog with the server
                        // message kept in tipMessage.
                        if (pwError.code == 40303) {
                            exploreMode = 1
                            tipMessage = pwError.msg
                            view?.showLimitDialog(tipMessage)
                        }
                    }
                })
    }

    private fun trackHelloLike(clickeeId: Int) {
        // Records the like as a "like" operation on a hello request from the explore source.
        val sensorsData = JSONObject()
        sensorsData.put("clickee_id", clickeeId)
        sensorsData.put("source", "explore")
        sensorsData.put("operation", "like")
        SensorsDataAPI.sharedInstance(ObveniaApp.app).track("dealHelloRequest", sensorsData)
    }

    // 和用户详情页交互
    fun onActivityResultRelation(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles only the profile request that onCardSwiped starts, and only with RESULT_OK and
        // data.
        if (requestCode == UserProfileLauncher.requestCodeProfile && resultCode == Activity.RESULT_OK && data != null) {
            // A missing extra gives -1, which matches neither branch, so nothing happens.
            val relation = data.getIntExtra("relation", -1)
            if (relation == RelationType.TYPE_FRIEND.code) {
                // clickPosition may be past the end if the list changed while the profile was
                // open.
                if (clickPosition >= cardList.size) {
                    return
                }
                val user = cardList[clickPosition].user ?: return
                // 即时聊天提示框
                val disposable = Observable.interval(1L, TimeUnit.SECONDS).take(2L)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer<Long> {
                            // interval(1s).take(2) emits 0 after one second and 1 after two, so
                            // swiping is enabled again first and the friend dialog follows a
                            // second later.
                            if (it == 0L) {
                                view?.setSwipeEnabled(liked, false)
                            } else if (it == 1L) {
                                view?.showFriendDialog(selfAvatar, user.avatar, user.userId, user.name)
                            }
                        })
                compositeDisposable.add(disposable)
            } else if (relation == RelationType.TYPE_FAVORITE.code) {
                // For a favorite, swiping is enabled again after one second, with no dialog.
                val disposable = Observable.timer(1L, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer<Long> {
                            view?.setSwipeEnabled(liked, false)
                        })
                compositeDisposable.add(disposable)
            }
        }
    }

    fun onCardSwiped(position: Int, liked: Boolean) {
        // Position and direction are stored before the range check, so they are updated even for a
        // position that is then ignored.
        clickPosition = position
        this.liked = liked
        if (position >= cardList.size) {
            return
        }
        cardList[position].user?.let {
            if (it.userId != 0) {
                // Opened with requestCodeProfile so the result comes back to
                // onActivityResultRelation.
                UserProfileLauncher.fromFragment(discoveryFragment)
                        .withTuid(it.userId)
                        .withGreetingSource("二选一")
                        .withRequestCode(UserProfileLauncher.requestCodeProfile)
                        .withFrom("explore")
                        .navigateFromFragment()
            }
        }
    }

    override fun onCardSwipedLeft(position: Int) {
        // Left and right swipes run the same steps: count a like, prefetch, check the feed guide,
        // stop any clip and follow the user.
        likeNum++
        loadMoreIfNeeded()
        maybeShowFeedGuide()
        // Stops the clip so the countdown stops writing to the card view that was just swiped
        // away.
        if (audioPlayer.isPlaying) {
            stopPlayback()
        }
        likeCard(position)
    }

    override fun onCardSwipedRight(position: Int) {
        likeNum++
        loadMoreIfNeeded()
        maybeShowFeedGuide()
        if (audioPlayer.isPlaying) {
            stopPlayback()
        }
        likeCard(position)
    }

    override fun onCardSwipedUp(position: Int) {
        // An up swipe counts a dislike and follows nobody.
        dislikeNum++
        if (audioPlayer.isPlaying) {
            stopPlayback()
        }
        loadMoreIfNeeded()
        maybeShowFeedGuide()
    }

    fun onCardAudioPlay(audioInfo: CardModel.AudioInfo, position: Int, cardView: SwipeCardView) {
        // Tapping the playing card stops it. Tapping another card stops the current clip and
        // starts the new one.
        if (playingPosition == position) {
            if (audioPlayer.isPlaying) {
                stopPlayback()
            }
            return
        } else if (audioPlayer.isPlaying) {
            stopPlayback()
        }

        // An empty URL or an ongoing call leaves the current state as it was after any stop above.
        if (!checkAudioAvailable(audioInfo.url)) {
            return
        }
        // Set before prepareAudio so the download and player callbacks update the right card.
        currentCardView = cardView
        playingPosition = position
        audioLength = audioInfo.length
        prepareAudio(audioInfo.url)
        // Sent when playback is asked for, before the download or player has succeeded.
        trackListenVoice(audioInfo.feedId, audioInfo.length)
    }

    private fun prepareAudio(url: String?) {
        // The cache file is named by the MD5 of the URL in the moment audio directory; a
        // zero-length file counts as missing and is downloaded again.
        val file = File(FileManager.getMomentAudioDir(), HashUtil.md5String(url))
        if (file.exists() && file.length() > 0) {
            val cachePath = file.absolutePath
            startAudio(cachePath)
            return
        }
        currentCardView?.showDownloading()
        val observable = FileDownloader.downloadToFileAsync(url, file)
        observable.subscribe(object : Observer<String> {
            override fun onSubscribe(d: Disposable) {
                // Download subscriptions go into downloadDisposables, which release() disposes. Network
                // requests elsewhere go into presenterDisposables.
                downloadDisposables.add(d)
            }

            override fun onNext(cachePath: String) {
                startAudio(cachePath)
            }

            override fun onError(error: Throwable) {
                // Only the card and a toast show the failure; the playback state set in
                // onCardAudioPlay is left as it is.
                currentCardView?.showDownloadFailed()
                view?.showToast("下载失败")
            }

            override fun onComplete() {

            }
        })
    }

    fun startAudio(cachePath: String) {
        // The listeners are set right after playPath. On prepare the countdown starts from
        // audioLength; on completion or error the same resets as stopPlayback run, without calling
        // stop().
        audioPlayer.playPath(cachePath, false)
        audioPlayer.setOnPreparedListener {
            currentCardView?.playAudioAnimation()
            playSeconds = audioLength
            countdownHandler.sendEmptyMessage(1)
        }
        audioPlayer.setOnCompletionListener {
            countdownHandler.removeMessages(1)
            currentCardView?.showPaused(audioLength.toString() + "\"")
            currentCardView = null
            playingPosition = -1
            audioLength = 0
        }
        audioPlayer.setOnErrorListener { _, _, _ ->
            countdownHandler.removeMessages(1)
            currentCardView?.showPaused(audioLength.toString() + "\"")
            currentCardView = null
            playingPosition = -1
            audioLength = 0
            // Returns true from the error listener.
            true
        }
    }

    private fun checkAudioAvailable(url: String?): Boolean {
        // Playback is refused with a toast when the URL is empty or a call is active; the call
        // scene picks the wording for live host, live listener or plain call.
        if (TextUtils.isEmpty(url)) {
            view?.showToast("音频链接不存在")
            return false
        }

        if (CallState.isInCall()) {
            when (CallState.getCallBusiness()) {
                ChannelScene.LIVE_OWNER -> view?.showToast("正在电台互动中，无法播放语音")
                ChannelScene.LIVE_GUEST -> view?.showToast("正在收听电台，无法播放语音")
                else -> view?.showToast("正在通话中，无法播放语音")
            }
            return false
        }
        return true
    }

    private fun trackListenVoice(feedId: String?, voiceDuration: Int) {
        val sensorsData = JSONObject()
        // A null feed id is sent as an empty string.
        sensorsData.put("feed_id", feedId ?: "")
        sensorsData.put("source", "explore")
        sensorsData.put("voice_duration", voiceDuration)
        SensorsDataAPI.sharedInstance(ObveniaApp.app).track("listenFeedVoice", sensorsData)
    }

}
