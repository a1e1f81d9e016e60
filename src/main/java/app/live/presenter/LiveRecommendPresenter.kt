/*
 * Drives the live recommendation list of LiveRecommendFragment: it pages index data from the API
 * into an IndexAdapter, reacts to taps on banners, rank entries and labels, and starts a Lark team
 * flow. initView must run first, because it hands the adapter to the fragment and triggers a
 * refreshing loadData. Later load-more calls share the offset paging cursor with that refresh.
 * Each network subscription goes into the base class's disposables, and each except the ad click
 * report delivers on the main thread. The Lark path runs a permission check, guards, team creation
 * over the API, IM group creation, an owner change and then navigation, and it keeps the loading
 * indicator on across all of it.
 */
package app.live.presenter

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil
import app.activitystack.navigate
import app.api.ApiClient
import app.base.BasePresenter
import app.core.CallState
import app.core.FeatureSwitch
import app.core.SettingsStore
import app.device.monitor.NetworkManager
import app.drawable.StringRes
import app.event.EventBus
import app.event.JsonRxTransformers
import app.live.session.LiveSession
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.packet.CoreServiceConnector
import app.util.PermissionUtils
import app.util.PrefsUtils
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMGroupAddOpt
import com.tencent.imsdk.TIMGroupManager
import com.tencent.imsdk.TIMGroupMemberInfo
import com.tencent.imsdk.TIMValueCallBack
import io.reactivex.disposables.Disposable
import live.adapter.IndexAdapter
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.core.event.FeedbackEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.lark.LarkTeamsModel
import me.zennerel.core.model.lark.MemberModel
import me.zennerel.core.model.live.LiveAds
import me.zennerel.core.model.live.LiveIndexList
import me.zennerel.core.model.live.LiveInfo
import me.zennerel.core.model.live.LiveInfoBrief
import me.zennerel.core.model.live.LiveRankOwner
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.live.activity.LiveBillboardActivity
import me.zennerel.live.activity.LiveLabelActivity
import me.zennerel.live.fragment.LiveRecommendFragment
import org.json.JSONObject
import user.profile.UserProfileLauncher
import app.log.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import app.cache.user.UserDao
import io.reactivex.schedulers.Schedulers

class LiveRecommendPresenter(private val fragment: LiveRecommendFragment)
    : BasePresenter<LiveRecommendFragment>(fragment) {
    /**
     * Built once in init from the fragment's context and never replaced. loadData and
     * handleLiveList read its itemCount to decide whether an error or empty screen is needed.
     */
    val adapter: IndexAdapter
    /**
     * Paging cursor sent to fetchLiveIndex. It is reset to 0 on a refresh and replaced by the end
     * value of each successful response, so a response with end 20 makes the next load-more ask
     * for offset 20.
     */
    private var offset: Int  = 0
    /**
     * Filled asynchronously by the callback passed to loadSelfUser in init, and null until that
     * callback runs.
     */
    private var user: PWUserModel? = null


    /**
     * The adapter needs a context, so this presenter must be built while the fragment is attached.
     * Otherwise construction throws.
     */
    init {
        // view comes from the base class, and this local shadows the constructor parameter of the
        // same name.
        val fragment = view
        val context = fragment?.context
        if (fragment != null && context != null) {
            adapter = IndexAdapter(context, this)
            loadSelfUser { user = it }
        } else {
            throw NullPointerException()
        }
    }

    /**
     * Request code 2307 matches the one passed by checkAudioPermission, so a granted audio
     * permission resumes joinLarkTeam. Any other code is ignored.
     */
    override fun onPermissionGranted(requestCode: Int) {
        when (requestCode) {
            2307 -> joinLarkTeam()
        }
    }

    /**
     * Call this once the fragment's views exist. The adapter is attached before the first load so
     * the refresh result has a target, and loadData stops the indicator started here on success,
     * on error and when offline.
     */
    fun initView() {
        view?.setUpAdapter(adapter)
        view?.startRefreshing()
        loadData(true)
    }

    fun sendFeedbackEvent() {
        // 发送反馈事件
        EventBus.getDefault().post(FeedbackEvent())
    }

    /**
     * The guards run in order and each one aborts with a toast. They check for an active call,
     * then whether CoreServiceConnector.isInCall is false, which also calls connect so a later tap
     * may pass, then whether the network is down. This method hides the loading indicator shown on
     * subscribe only on error; on success, createLarkGroup's callbacks hide it.
     */
    fun joinLarkTeam() {
        if (CallState.isInCall()) {
            view?.showToast("正在通话中，不可进入")
            return
        }

        if (!CoreServiceConnector.isInCall) {
            CoreServiceConnector.connect()
            view?.showToast("网络连接失败，请稍后再试！")
            return
        }

        if (!NetworkManager.isNetworkConnected(view?.context)) {
            view?.showToastRes(StringRes.err_http_req)
            return
        }

        // 1、调用接口获取对应team
        ApiClient.apiService
                .createLarkTeam()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ToastErrorObserver<LarkTeamsModel>(){
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        view?.showLoading()
                    }

                    override fun onNext(t: LarkTeamsModel) {
                        // 2、创建team
                        createLarkGroup(t)
                    }

                    override fun onPwError(error: PwError) {
                        view?.hideLoading()
                    }
                })
    }

    /**
     * Both branches end in joinLarkTeam: directly when RECORD_AUDIO is already held, otherwise
     * through onPermissionGranted once the user grants it.
     */
    fun checkAudioPermission() {
        val context = view?.context
        if (!PermissionUtils.hasAllPermissions(context, Manifest.permission.RECORD_AUDIO)) {
            view?.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 2307)
        } else {
            joinLarkTeam()
        }
    }

    fun openBillboard() {
        view?.apply {
            val intent = Intent(context, LiveBillboardActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * pauseBanner and resumeBanner only forward to the adapter, and the presenter keeps no banner
     * state of its own.
     */
    fun pauseBanner() {
        adapter.cancelDisposable()
    }

    fun resumeBanner() {
        adapter.notifyAdsChanged()
    }

    fun loadData(refresh: Boolean) {
        // When offline, existing rows stay on screen and the network error view appears only when
        // the adapter holds nothing.
        if (!NetworkManager.isNetworkConnected(view?.context)) {
            view?.stopRefreshing()
            if (adapter.itemCount == 0) {
                view?.showNetworkError()
            }
            return
        }

        if (refresh) {
            offset = 0
        }

        ApiClient.apiService.fetchLiveIndex(offset)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : PwErrorObserver<LiveIndexList>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    // hasMore becomes the adapter's loading flag. A refresh rebuilds the whole
                    // list through handleLiveList, while a load-more only appends the new lives.
                    override fun onNext(t: LiveIndexList) {
                        view?.stopRefreshing()
                        offset = t.end
                        adapter.loading = t.hasMore

                        if (refresh) {
                            handleLiveList(t)
                        } else {
                            adapter.appendLives(t.lives, view?.isLoading())
                        }
                    }

                    // A failed load-more leaves offset untouched, so the next attempt requests the
                    // same page. The error view is shown only for a refresh that leaves the list
                    // empty.
                    override fun onPwError(error: PwError) {
                        view?.stopRefreshing()
                        if (refresh && adapter.itemCount == 0) {
                            view?.showNetworkError()
                        }
                    }
                })
    }

    /**
     * clearData runs before any branch, so even the empty-view return leaves the adapter empty.
     * With FeatureSwitch disabled, only lives decides emptiness and no Lark entry is added.
     * Otherwise ads, rank, labels and lives must all be empty to show the empty view.
     */
    fun handleLiveList(list: LiveIndexList) {
        val context = view?.context
        val isShowLark = PrefsUtils.getBoolean2(context, "lark_show", true)
        adapter.clearData()
        if (FeatureSwitch.isDisabled()) {
            if (list.lives.isNullOrEmpty()) {
                view?.showEmptyView()
            } else {
                view?.hideEmptyView()
            }

            adapter.setIndexData(list, view?.isLoading())
        } else {
            if (list.ads.isNullOrEmpty() && list.rank.isNullOrEmpty() && list.labels.isNullOrEmpty()
                    && list.lives.isNullOrEmpty()) {
                view?.showEmptyView()
                return
            } else {
                view?.hideEmptyView()
            }

            // The Lark entry is a synthetic LiveInfoBrief placed among the lives and flagged by
            // isLark. Its topic holds the team total and its coverImage holds the team image. The
            // lark_show preference defaults to true when unset.
            if (isShowLark && list.lark != null) {
                val lark = LiveInfoBrief()
                lark.isLark = true
                lark.topic = list.lark?.total
                lark.coverImage = list.lark?.imageUrl

                // Insert position: an empty lives list [] becomes [lark], and lives [A, B] becomes
                // [A, lark, B]. When lives is null, the safe call adds nothing.
                if (list.lives != null && list.lives!!.isEmpty()) {
                    list.lives?.add(0, lark)
                } else {
                    list.lives?.add(1, lark)
                }
            }
            adapter.setIndexData(list, view?.isLoading())
        }
    }

    /**
     * The click report and the clickBanner analytics event are sent for every ad before actionType
     * is examined. The report's result and its errors are both discarded.
     */
    fun onAdsClick(liveAds: LiveAds) {
        val params = RequestParams.create()
        params.put("userId", SettingsStore.userId)
        disposables.add(ApiClient.apiService
                .reportAdsClick(liveAds.adsId,
                        params.toRequestBody())
                .observeOn(Schedulers.io())
                .subscribe({}, {}))

        val properties = JSONObject()
        properties.put("banner_id", liveAds.adsId.toString())
        properties.put("banner_name", liveAds.title)
        SensorsDataAPI.sharedInstance(view?.context).track("clickBanner", properties)
        // actionType 1 opens the in-app web view only for a non-empty link. Type 2 hands a valid
        // URL to an external ACTION_VIEW handler. Type 3 enters a room, or without a liveId opens
        // a profile when userId is positive. Any other value opens the web view with linkUrl as it
        // is.
        when (liveAds.actionType) {
            1 -> {
                if (!liveAds.linkUrl.isNullOrEmpty()) {
                    view?.apply {
                        // Without a context, the apply block is left and nothing starts.
                        val context = this.context ?: return@apply
                        val intent = Intent(context, WebViewActivity::class.java)
                        intent.putExtra("url", liveAds.linkUrl)
                        if (!liveAds.title.isNullOrEmpty())
                            intent.putExtra("title", liveAds.title)

                        context.startActivity(intent)
                    }
                }
            }

            2 -> {
                if (liveAds.linkUrl.isNullOrEmpty()) {
                    return
                }

                if (!URLUtil.isValidUrl(liveAds.linkUrl)) {
                    view?.showToast("网络链接不可用")
                    return
                }

                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                val contentUrl = Uri.parse(liveAds.linkUrl)
                intent.data = contentUrl
                view?.startActivity(intent)
            }

            3 -> {
                if (!liveAds.liveId.isNullOrEmpty()) {
                    // Banner entries enter rooms with pageLevel 0 and order number -1, the same
                    // values onRankClick passes.
                    enterRoom(liveAds.liveId!!, "banner", 0, -1)
                } else {
                    if (liveAds.userId > 0) {
                        val launcher = UserProfileLauncher.fromFragment(fragment)
                        launcher.withGreetingSource("榜单")
                        launcher.withTuid(liveAds.userId)
                        launcher.navigateFromActivity()
                    }
                }
            }

            else -> {
                view?.apply {
                    val context = this.context ?: return@apply
                    val intent = Intent(context, WebViewActivity::class.java)
                    intent.putExtra("url", liveAds.linkUrl)
                    if (!liveAds.title.isNullOrEmpty())
                        intent.putExtra("title", liveAds.title)

                    context.startActivity(intent)
                }
            }
        }
    }

    /**
     * A null or empty liveId sends the tap to the owner's profile with from set to rank. Otherwise
     * the room is entered with position all_server_tab.
     */
    fun onRankClick(liveRankOwner: LiveRankOwner) {

        when (liveRankOwner.liveId.isNullOrEmpty()) {
            true -> {
                val launcher = UserProfileLauncher.fromFragment(fragment)
                launcher.withGreetingSource("榜单")
                launcher.withTuid(liveRankOwner.userId)
                launcher.withFrom("rank")
                launcher.navigateFromActivity()
            }

            false -> {
                enterRoom(liveRankOwner.liveId!!, "all_server_tab", 0, -1)
            }
        }
    }


    /**
     * Fetches fresh LiveInfo for the id, then sets the shared LiveSession's info, position, page
     * level and order number in sequence before opening it on the fragment's activity. If the
     * activity is gone by then, the result is dropped. Failures show a toast whose fallback text
     * comes from getDefaultMessage.
     */
    fun enterRoom(liveId : String, from : String, pageLevel : Int, livePositionOrderNum : Int) =
            ApiClient.apiService.fetchLiveInfo(liveId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ToastErrorObserver<LiveInfo>() {
                        override fun onSubscribe(d: Disposable) {
                            disposables.add(d)
                        }

                        override fun onNext(liveInfo: LiveInfo) {
                            view?.activity?.let {
                                with(LiveSession) {
                                    withLiveInfo(liveInfo)
                                    withLivePosition(from)
                                    withPageLevel(pageLevel)
                                    withLivePositionOrderNum(livePositionOrderNum)
                                    openAfterLiveEnded(it)
                                }
                            }
                        }

                        override fun getDefaultMessage(): String {
                            return "进入房间失败"
                        }
                    })

    fun openLabel(mainLabelId: Int, name: String) {
        // Nothing starts when the fragment is detached, since view is then null.
        view?.apply {
            val intent = Intent(context, LiveLabelActivity::class.java)
            intent.putExtra("mainLabelId", mainLabelId)
            intent.putExtra("mainLabelName", name)
            startActivity(intent)
        }
    }

    /**
     * Creates a Public IM group whose id is the teamId returned by createLarkTeam, with member 5
     * at role 300, then makes member 5 the owner. Only after both callbacks succeed does it
     * navigate to /lark/LarkMatchActivity. The bundle carries team_id, the team's songLabel as
     * audio_store, and a member list holding just the current user.
     */
    fun createLarkGroup(team: LarkTeamsModel) {
        val param: TIMGroupManager.CreateGroupParam =
            TIMGroupManager.CreateGroupParam("Public", team.teamId)

        param.groupId = team.teamId

        // 设置加群选项
        param.addOption = TIMGroupAddOpt.TIM_GROUP_ADD_ANY



        // 群成员列表
        val memberList = ArrayList<TIMGroupMemberInfo>()
        val member: TIMGroupMemberInfo = TIMGroupMemberInfo("5")

        // 设置成员角色
        member.role = 300
        memberList.add(member)
        param.members = memberList
        TIMGroupManager.getInstance().createGroup(param, object :TIMValueCallBack<String>{
            override fun onSuccess(s: String) {
                // The owner change is nested in the create callback, so it runs only once the
                // group with teamId exists.
                TIMGroupManager.getInstance()
                    .modifyGroupOwner(team.teamId,
                        "5", object :TIMCallBack{
                            override fun onSuccess() {
                                view?.hideLoading()
                                view?.activity?.apply {
                                    val bundle = Bundle().apply {
                                        putString("team_id", team.teamId)
                                        putParcelable("audio_store", team.songLabel)
                                    }
                                    val mine = MemberModel().apply {
                                        // The user may not have arrived from loadSelfUser yet. In
                                        // that case the id falls back to 0 and name and avatar
                                        // stay null.
                                        userId = this@LiveRecommendPresenter.user?.userId ?: 0
                                        name = this@LiveRecommendPresenter.user?.name
                                        avatar = this@LiveRecommendPresenter.user?.avatar
                                        role = 1
                                        gameStatus = 1
                                    }
                                    val memberModels = ArrayList<MemberModel>().apply {
                                        add(mine)
                                    }
                                    bundle.putSerializable("members", memberModels)
                                    navigate(this, "/lark/LarkMatchActivity", bundle)
                                }
                            }

                            // Both failure paths hide the loading indicator left on by
                            // joinLarkTeam and show the same retry toast, and only this one logs
                            // the IM error code and message.
                            override fun onError(code: Int, s: String?) {
                                Logger.log("lark createGroup code = $code  s = $s")
                                view?.hideLoading()
                                view?.showToast("创建失败，请重试")
                            }


                        })
            }

            override fun onError(code: Int, s: String) {
                view?.hideLoading()
                view?.showToast("创建失败，请重试")
            }

        })

    }

}
