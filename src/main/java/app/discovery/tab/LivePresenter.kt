/*
 * Drives the live tab: it builds the tab pager, offers to restore or reopen an unfinished live,
 * polls the followed live rooms and creates, joins or ends lives through ApiClient. Followed-room
 * data is fetched every 120 seconds into followedLiveList, and a separate 5-second tick redraws
 * it, so the two polls share that field. The polling streams are held in their own Disposable
 * fields so that each can be stopped separately; one-shot requests go through addDisposable
 * instead. Push bundles in the fragment arguments can open a lark invite dialog or join a live
 * room, after which the arguments are cleared.
 */
package app.discovery.tab

import android.content.Intent
import app.api.ApiClient
import app.base.BasePresenter
import app.base.BaseWebActivity
import app.core.CallState
import app.drawable.ClientPlatform
import app.event.JsonRxTransformers
import app.home.adapter.LiveTabAdapter
import app.live.session.LiveSession
import app.log.Logger
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.ToastErrorObserver
import app.util.PrefsUtils
import com.alibaba.fastjson.JSON
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.Random
import java.util.concurrent.TimeUnit
import lark.invite.LarkInviteHelper
import me.obvenia.peiwo.main.fragment.TabLiveIndexFragment
import me.zennerel.core.model.PwError
import me.zennerel.core.model.lark.PlayerModel
import me.zennerel.core.model.live.LiveFollowBriefList
import me.zennerel.core.model.live.LiveInfo
import me.zennerel.core.model.live.LiveSettings
import me.zennerel.core.model.main.MainBundle
import me.zennerel.live.activity.LiveCreateActivity
import org.json.JSONException
import org.json.JSONObject

/**
 * TabLiveIndexFragment Presenter
 */
class LivePresenter(fragment: TabLiveIndexFragment): BasePresenter<TabLiveIndexFragment>(fragment) {
    /**
     * The 120-second fetch interval, the interval for the 5-second redraw, and the single
     * followed-rooms request in flight.
     */
    private var refreshDisposable: Disposable? = null
    private var followDisposable: Disposable? = null
    private var liveLoadDisposable: Disposable? = null

    /**
     * Last followed-rooms response; it stays null until the first fetch succeeds and is not reset
     * when polling stops, so redraws keep showing stale data.
     */
    private var followedLiveList: LiveFollowBriefList? = null

    /**
     * Stops both the interval and any request in flight, but leaves the 5-second redraw running.
     */
    internal fun stopPolling() {
        refreshDisposable?.dispose()
        liveLoadDisposable?.dispose()
    }

    internal fun stopFollowPolling() {
        followDisposable?.dispose()
    }

    /**
     * All three disposables are disposed here by hand because they are never registered through
     * addDisposable.
     */
    override fun onDestroy() {
        super.onDestroy()
        refreshDisposable?.dispose()
        followDisposable?.dispose()
        liveLoadDisposable?.dispose()
    }

    internal fun setupPager() {
        val fragment = view
        if (fragment != null) {
            val childFragmentManager = fragment.childFragmentManager
            // The "lark_show" preference defaults to true, giving 4 tabs; when it is false there
            // are 3.
            val tabCount = if (PrefsUtils.getBoolean2(view?.getContext(), "lark_show", true)) 4 else 3
            val adapter = LiveTabAdapter(tabCount, childFragmentManager)
            view?.setUpView(adapter)
            // Each pager setup also triggers one check for an unfinished live.
            subscribeLiveSettings()
        }
    }


    fun subscribeLiveSettings() {
        val disposable = ApiClient.apiService.fetchLiveSettings()
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : Consumer<LiveSettings> {
                    override fun accept(liveSettings: LiveSettings) {
                        val liveId = liveSettings.liveId
                        // A null or empty liveId means there is nothing to restore, so no dialog
                        // is shown.
                        if (liveId == null || liveId.isEmpty()) {
                            return
                        }
                        // An app-side live is offered for restore only while its state is below 2.
                        // A web-side live always shows the web dialog, and other platforms are
                        // ignored. Request errors are discarded.
                        if (liveSettings.platform == ClientPlatform.APP.value) {
                            if (liveSettings.state < 2) {
                                view?.showRestoreLiveDialog(liveSettings.liveId)
                            }
                        } else if (liveSettings.platform == ClientPlatform.WEB.value) {
                            view?.showWebLiveDialog(liveSettings.liveId)
                        }
                    }
                }, IgnoreErrorConsumer)

        addDisposable(disposable)
    }

    fun refreshFollowedLives() {
        val list = followedLiveList
        val lives = followedLiveList?.lives
        // The widget is hidden when nothing has been fetched yet or no followed room is live.
        if(lives == null || lives.isEmpty()) {
            view?.hideLikersOnline()
        } else {
            // The displayed count comes from the server's count field, not from the list size. The
            // avatar comes from a random entry; with 3 lives, nextInt(3) picks index 0 to 2, and
            // the emptiness check above keeps size from being 0.
            val count = list?.count?: 0
            val size = list?.lives?.size ?: 0
            val live = list?.lives?.get(Random().nextInt(size))
            val avatar = live?.owner?.avatar
            view?.showLikersOnline(count, avatar)
        }
    }

    internal fun startLivePolling() {
        // Any earlier interval is disposed first, so repeated calls never stack timers.
        if (refreshDisposable != null) refreshDisposable!!.dispose()
        // The initial delay of 0 fetches at once, then repeats every 120 seconds.
        refreshDisposable = Observable.interval(0, 120, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Long> {
                    override fun accept(aLong: Long) {
                        // Disposing the previous request keeps at most one fetch in flight; a
                        // slower earlier response is dropped rather than overwriting newer data.
                        if (liveLoadDisposable != null) liveLoadDisposable!!.dispose()
                        liveLoadDisposable = ApiClient.apiService.liveFollowRoomsBrief()
                                .compose(JsonRxTransformers.ioToMain())
                                .subscribe(Consumer { liveFollowBriefList ->
                                    followedLiveList = liveFollowBriefList
                                    refreshFollowedLives()
                                }, IgnoreErrorConsumer)
                    }
                })
    }

    internal fun startFollowPolling() {
        if (followDisposable != null) followDisposable!!.dispose()
        // This needs no network: every 5 seconds it redraws from the cached list, which usually
        // picks a different random avatar.
        followDisposable = Observable.interval(0, 5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    refreshFollowedLives()
                }
    }

    internal fun createLive() {
        // Creation is refused during any call. The toast depends on the call's role: live owner,
        // live guest, or an ordinary call.
        if (CallState.isInCall()) {
            val bizId = CallState.getCallBusiness()
            if (LiveSession.isLiveOwner(bizId)) {
                view?.showToast("电台互动中，无法创建电台")
            } else if (LiveSession.isLiveGuest(bizId)) {
                view?.showToast("正在收听电台，无法创建电台")
            } else {
                view?.showToast("通话中, 无法创建电台")
            }
            return
        }

        val observable = ApiClient.apiService.fetchLiveSettings()
                .compose(JsonRxTransformers.ioToMain())
        // The loading indicator is shown on subscribe and hidden in both onNext and onPwError; the
        // subscription is registered so that it ends with the presenter.
        observable.subscribe(object : PwErrorObserver<LiveSettings>() {
            override fun onSubscribe(d: Disposable) {
                view?.showLoading()
                addDisposable(d)
            }

            override fun onNext(liveOptionModel: LiveSettings) {
                view?.hideLoading()
                val intent = Intent(view?.getContext(), LiveCreateActivity::class.java)
                intent.putExtra("liveSettings", liveOptionModel)
                view?.startActivity(intent)
            }

            override fun onPwError(error: PwError) {
                view?.hideLoading()
                // Code 40302 opens the certification dialog; any other error shows its message, or
                // an empty toast when msg is null.
                if (error.code == 40302) {
                    view?.showCertificationDialog()
                } else {
                    view?.showToast(error.msg.orEmpty())
                }
            }

            // Fallback text handed to PwErrorObserver for failures that carry no PwError message.
            override fun getDefaultMessage(): String {
                return "创建直播失败"
            }
        })
    }

    /**
     * The live info and position are set on LiveSession before the room opens; if the fragment has
     * no activity by the time the response arrives, nothing is stored or opened.
     */
    internal fun joinLiveRoom(liveId: String, livePosition: String?) {
        val observable = ApiClient.apiService.fetchLiveInfo(liveId)
                .compose(JsonRxTransformers.ioToMain())
        observable.subscribe(object : ToastErrorObserver<LiveInfo>() {
            override fun onSubscribe(d: Disposable) {
                addDisposable(d)
            }

            override fun onNext(liveInfoModel: LiveInfo) {
                val activity = view?.getActivity()
                if (activity != null) {
                    LiveSession.withLiveInfo(liveInfoModel)
                    LiveSession.withLivePosition(livePosition)
                    LiveSession.openAfterLiveEnded(activity)
                }
            }

            override fun getDefaultMessage(): String {
                return "加入直播间失败"
            }
        })
    }

    /**
     * Fire-and-forget: the response and any error are both discarded by the no-op consumers.
     */
    fun endLive(liveId: String) {
        val disposable = ApiClient.apiService.closeLive(liveId)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(IgnoreJsonConsumer, IgnoreErrorConsumer)
        addDisposable(disposable)
    }

    /**
     * mb.extra must be JSON whose "pushMsg" field is itself a JSON string. If the outer parse
     * fails, the method returns without clearing the arguments; if the inner parse fails, the
     * arguments are cleared first.
     */
    fun handlePushMessage() {
        val fragment = view
        if (fragment != null) {
            val arguments = fragment.arguments
            if (arguments != null) {
                val mb = arguments.getParcelable<MainBundle>("mb")
                if (mb != null) {
                    val extraJson: JSONObject
                    try {
                        extraJson = JSONObject(mb.extra)
                    } catch (e: JSONException) {
                        Logger.error(e.message)
                        return
                    }

                    val pushMsg = extraJson.optString("pushMsg")
                    if (!pushMsg.isNullOrEmpty()) {
                        val json: JSONObject
                        try {
                            json = JSONObject(pushMsg)
                        } catch (e: JSONException) {
                            Logger.error(e.message)
                            view?.getArguments()?.clear()
                            return
                        }
                        val pushType = mb.pushType
                        // An invite needs a non-empty teamId. The inviter is parsed with fastjson,
                        // and the dialog shows only when the host activity is a BaseWebActivity; a
                        // fastjson parse error is logged and skipped.
                        if (pushType == MainBundle.PUSH_TYPE_LARK_INVITE) {
                            val teamId = json.optString("teamId")
                            val content = json.optString("content")
                            try {
                                if (!teamId.isNullOrEmpty()) {
                                    val inviter = JSON.parseObject(json.optString("inviter"), PlayerModel::class.java)
                                    val activity = view?.getActivity()
                                    val baseWebActivity = activity as? BaseWebActivity
                                    baseWebActivity?.showDialog(LarkInviteHelper.invokeDialog(teamId, content, inviter), "match_invite")
                                }
                            } catch (e: com.alibaba.fastjson.JSONException) {
                                Logger.error(e.message)
                            }


                        } else if (pushType == MainBundle.PUSH_TYPE_LIVE) {
                            // Live pushes join the room with position "sys_msg"; an empty liveId
                            // is ignored.
                            val liveId = json.optString("liveId")
                            if (!liveId.isNullOrEmpty()) {
                                joinLiveRoom(liveId, "sys_msg")
                            }
                        }
                    }
                    // The arguments are cleared after any push type, including unknown ones, so
                    // the bundle is handled at most once.
                    view?.getArguments()?.clear()
                }
            }
        }
    }

    /**
     * No-op consumers passed to subscribe so that results and errors are explicitly swallowed
     * instead of reaching RxJava's default error handler.
     */
    internal object IgnoreJsonConsumer : Consumer<JSONObject> {
        override fun accept(jsonObject: JSONObject) {

        }
    }

    internal object IgnoreErrorConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {

        }
    }
}
