/*
 * Drives the call-history screen: it fetches call records, fills a CallHistoryAdapter with them
 * and routes the adapter's per-row actions. Liking sends a follow request, picks a toast and an
 * analytics event from the returned relationship, posts a RelationshipEvent and reloads the list.
 * Reporting and the profile screen are both started with REQUEST_OTHER, so an OK result from
 * either reloads the history. selfUser is filled asynchronously by requestSelfUserInfo and is read
 * only when a like succeeds.
 */
package app.garrotor.presenter

import android.app.Activity
import android.content.Intent
import app.api.ApiClient
import app.base.BasePresenter
import app.call.history.CallHistoryAdapter
import app.event.EventBus
import app.event.JsonRxTransformers
import app.core.AppState
import app.im.tim.TimManager
import app.model.types.RelationType
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import me.zennerel.call.activity.CallHistoryActivity
import me.zennerel.common.activity.SpamActivity
import me.zennerel.core.event.RelationshipEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.call.CallHistory
import me.zennerel.core.model.call.CallHistoryList
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.core.model.userInfo.LikeUserModel
import org.json.JSONObject
import user.profile.UserProfileLauncher
import io.reactivex.disposables.Disposable

class CallHistoryPresenter(activity: CallHistoryActivity) : BasePresenter<CallHistoryActivity>(activity) {
    /**
     * Nullable copy of the constructor argument; openChat dereferences it with !!, so it must
     * still be set when a row is tapped.
     */
    private val activity: CallHistoryActivity? = activity
    // 0: like, 1: report, 2: not revealed yet, 3: open profile
    private val adapter: CallHistoryAdapter = CallHistoryAdapter(view) { chatRecord, type, positionNum ->
        when (type) {
            1 -> reportUser(chatRecord, positionNum)
            0 -> likeUser(chatRecord, positionNum)
            // Type 2 only shows a toast; no request is sent.
            2 -> view?.showToastText("对方未亮相，不可喜欢")
            3 -> openChat(chatRecord)
        }
    }
    /**
     * Stays null until loadSelfUser's callback fires; until then likeUser sends 0 as the own user
     * id in the RelationshipEvent and greeting.
     */
    private var selfUser: PWUserModel? = null

    init {
        // The adapter reaches the view at construction, before any data has loaded.
        view?.setUpView(adapter)
    }

    /**
     * Each successful response replaces the whole list in one go. A null or empty users list only
     * shows the empty view, and rows already in the adapter stay as they were.
     */
    fun loadCallHistory() {
        ApiClient.apiService.fetchCallRecords()
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<CallHistoryList>() {
                    // On failure the refresh indicator stops, and the list and tip text stay
                    // unchanged.
                    override fun onPwError(error: PwError) {
                        view?.stopRefreshing()
                    }

                    override fun onSubscribe(d: Disposable) {
                        // Registered with the presenter's disposables so the subscription can be
                        // cancelled together with the others.
                        disposables.add(d)
                    }

                    override fun onNext(callHistoryList: CallHistoryList) {
                        view?.stopRefreshing()
                        view?.showRecordTip()
                        view?.setRecordTip(callHistoryList.tips)
                        if (callHistoryList.users.isNullOrEmpty()) {
                            view?.showEmptyView()
                        } else {
                            view?.hideEmptyView()
                            adapter.clear()
                            adapter.addAll(callHistoryList.users)
                            // The full history arrives in one response, so paging is switched off
                            // after every fill.
                            adapter.setLoadMoreEnabled(false)
                        }
                    }
                })
    }

    fun getAdapter(): CallHistoryAdapter {
        return adapter
    }

    fun getSelfUser(): PWUserModel? {
        return selfUser
    }

    fun setSelfUser(selfUser: PWUserModel?) {
        this.selfUser = selfUser
    }

    fun requestSelfUserInfo() {
        // The callback stores the user whenever it arrives; startRefreshing runs at once and does
        // not wait for it.
        loadSelfUser { pwUserModel -> setSelfUser(pwUserModel) }
        view?.startRefreshing()
    }

    /**
     * Logs a one-sided like. All greeting and recognition fields are sent as empty, false or 0
     * because no greeting text is involved here.
     */
    private fun trackSayHello(clickeeId: Int, positionOrderNum: Int) {
        val properties = JSONObject()
        properties.put("clickee_id", clickeeId)
        properties.put("source", "wildcall_record")
        properties.put("position_order_num", positionOrderNum)
        properties.put("greeting_type", "62b")
        properties.put("greeting_text", "")
        properties.put("is_default_greeting", false)
        properties.put("greeting_duration", 0)
        properties.put("has_recognition", false)
        properties.put("recognition_type", "")
        properties.put("recognition_text", "")
        SensorsDataAPI.sharedInstance(AppState.application).track("sayHello", properties)
    }

    private fun likeUser(callHistory: CallHistory, positionOrderNum: Int) {
        val params = RequestParams.create()
        params.put("source", "匹配")
        val requestBody = params.toRequestBody()
        ApiClient.apiService.followUser(callHistory.userId, requestBody)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<LikeUserModel>() {
                    override fun onPwError(error: PwError) {
                        adapter.showLoadMoreError()
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(value: LikeUserModel) {

                        // Only two relationship codes get feedback. A friend result sends a
                        // greeting message and logs dealHelloRequest, and a favorite result logs
                        // sayHello. Any other code shows no toast and logs nothing, but the event
                        // below is still posted and the list still reloads.
                        if(value.relationship == RelationType.TYPE_FRIEND.code){
                            view?.showToastText("对方也喜欢过你，你俩可以私聊了")
                            TimManager.sendGreetingHistory(callHistory.userId, selfUser?.userId ?: 0, selfUser?.name)
                            trackDealHelloRequest(callHistory.userId, positionOrderNum)
                        }else if(value.relationship == RelationType.TYPE_FAVORITE.code){
                            view?.showToastText("相互喜欢即可成为好友")
                            trackSayHello(callHistory.userId, positionOrderNum)
                        }

                        val userId = selfUser?.userId ?: 0
                        val relationshipEvent = RelationshipEvent()
                        relationshipEvent.userId = userId
                        relationshipEvent.friendId = callHistory.userId
                        relationshipEvent.relationship = value.relationship
                        EventBus.getDefault().post(relationshipEvent)

                        // Reloaded so the liked row reflects its new relationship state.
                        loadCallHistory()
                    }
                })
    }

    fun openChat(callHistory: CallHistory) {
        // Opens the tapped user's profile under REQUEST_OTHER, so coming back with an OK result
        // refreshes the list.
        UserProfileLauncher.fromActivity(activity!!)
                .withTuid(callHistory.userId)
                .withRequestCode(REQUEST_OTHER)
                .withOrigin("callHistory")
                .navigateFromActivityAgain()
    }

    private fun trackDealHelloRequest(clickeeId: Int, positionOrderNum: Int) {
        val properties = JSONObject()
        properties.put("clickee_id", clickeeId)
        properties.put("source", "wildcall_record")
        properties.put("position_order_num", positionOrderNum)
        properties.put("operation", "like")
        SensorsDataAPI.sharedInstance(AppState.application).track("dealHelloRequest", properties)
    }

    private fun reportUser(callHistory: CallHistory, positionOrderNum: Int) {
        // The view serves as the Context. The user id is passed as a String under "spamId", along
        // with SPAM_FROM_CALL as the source.
        val intent = Intent(view, SpamActivity::class.java)
        intent.putExtra("from", SPAM_FROM_CALL)
        intent.putExtra("spamId", callHistory.userId.toString())
        view?.startActivityForResult(intent, REQUEST_OTHER)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // All three checks must pass. An OK result that carries no data intent does not reload the
        // list.
        if (requestCode == REQUEST_OTHER && resultCode == Activity.RESULT_OK && data != null) {
            loadCallHistory()
        }
    }

    companion object {
        private const val REQUEST_OTHER = 1
        private const val SPAM_FROM_CALL = 4
    }
}
