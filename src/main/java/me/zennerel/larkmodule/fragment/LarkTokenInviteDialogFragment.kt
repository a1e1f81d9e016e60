/*
 * Shows a team invitation card with the token and the inviter's name. Tapping the enter button
 * asks the server to add the user to the team. While waiting, the button is disabled and shows a
 * pending label. On success, it broadcasts quit events for live and call, reports an analytics
 * event, opens LarkMatchActivity with the returned team data and closes. On error, it restores the
 * button and closes. The tap subscription and the network subscription share one
 * CompositeDisposable, which is disposed in onDestroyView.
 */
package me.zennerel.larkmodule.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.base.ItemMarker
import app.core.AppState
import app.api.ApiClient
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.event.JsonRxTransformers
import app.event.EventBus
import app.util.UiUtils
import app.prefs.DrawableIds
import app.call.R
import app.prefs.ViewIds
import lark.invite.LarkInviteHelper
import com.jakewharton.rxbinding2.view.RxView
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import me.zennerel.common.base.BaseDialogFragment
import me.zennerel.core.event.call.CallQuitEvent
import me.zennerel.core.event.live.LiveQuitEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.lark.LarkTeamsModel
import me.zennerel.larkmodule.activity.LarkMatchActivity
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * lark邀请卡
 */
class LarkTokenInviteDialogFragment : BaseDialogFragment(),
        ItemMarker, ImageOptionsProvider {

    private var teamToken: String? = null
    private var teamId: String? = null
    private var userId: Int = 0
    private var userName: String? = null
    private var disposables: CompositeDisposable? = null

    //添加房间成员
    private fun joinRoom() {
        // The request body carries a fixed join type and the user id from the arguments.
        val params = RequestParams.create().apply {
            put("joinType", 0)
            put("userId", userId)
        }
        val requestBody = params.toRequestBody()
        val apiService = ApiClient.apiService
        // With a null teamId no request is sent, and the button stays in its disabled pending
        // state.
        teamId?.let {
            apiService.addLarkTeamMember(it, requestBody)
                    .compose(JsonRxTransformers.ioToMain())
                    .subscribe(object : ToastErrorObserver<LarkTeamsModel>() {
                        // The fallback failure text given to ToastErrorObserver.
                        override fun getDefaultMessage(): String {
                            return "加入失败"
                        }

                        override fun onSubscribe(d: Disposable) {
                            // Adding the request to the shared composite means onDestroyView
                            // cancels it. This keeps the callbacks below, which call requireView,
                            // from running after the view is gone.
                            disposables?.add(d)
                        }

                        override fun onNext(larkTeamsModel: LarkTeamsModel) {
                            // The label and background are restored even though dismiss follows,
                            // so the button is back in its normal state until the dialog closes.
                            requireView().findViewById<TextView>(ViewIds.tv_enter_lark_room).text = "加入房间"
                            requireView().findViewById<TextView>(ViewIds.tv_enter_lark_room).setBackgroundResource(DrawableIds.lark_invite_button_bg)
                            LarkInviteHelper.dismissMatchInvites()
                            // Both quit events are posted on EventBus before the match screen
                            // starts.
                            EventBus.getDefault().post(LiveQuitEvent())
                            EventBus.getDefault().post(CallQuitEvent())
                            // The response tuid is reported as from_uid.
                            trackInviteResult(larkTeamsModel.tuid, 1, 1)
                            // The team id, members and song label from the response go to
                            // LarkMatchActivity as extras.
                            val intent = Intent(activity, LarkMatchActivity::class.java).apply {
                                putExtra("team_id", larkTeamsModel.teamId)
                                putExtra("members", larkTeamsModel.members)
                                putExtra("audio_store", larkTeamsModel.songLabel)
                            }
                            startActivity(intent)
                            dismiss()
                        }

                        override fun onPwError(error: PwError) {
                            // Re-enabling the button undoes the pending state set by the click
                            // handler before the dialog closes.
                            requireView().findViewById<TextView>(ViewIds.tv_enter_lark_room).isEnabled = true
                            requireView().findViewById<TextView>(ViewIds.tv_enter_lark_room).text = "加入房间"
                            requireView().findViewById<TextView>(ViewIds.tv_enter_lark_room).setBackgroundResource(DrawableIds.lark_invite_button_bg)
                            dismiss()
                        }
                    })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInt already gives 0 for a missing key; the elvis operator covers a null arguments
        // Bundle.
        userId = arguments?.getInt("userId") ?: 0
        // A missing teamId returns early, so the style, the user name, the token and the
        // disposables are never set. Because the disposables are then null, the safe call in
        // onViewCreated never subscribes to the enter button, and tapping it does nothing.
        teamId = arguments?.getString("teamId") ?: return
        userName = arguments?.getString("userName")
        teamToken = arguments?.getString("teamToken")
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AnimDialogLoading)
        disposables = CompositeDisposable()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.lark_fragment_token_invite, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables?.dispose()
    }

    override fun onStart() {
        super.onStart()
        dialog.window?.setWindowAnimations(0)
        dialog.setCanceledOnTouchOutside(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Besides the one-second throttle, the handler disables the button, so no second request
        // starts until an error re-enables it.
        disposables?.add(RxView.clicks(requireView().findViewById<TextView>(ViewIds.tv_enter_lark_room))
                .throttleFirst(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    requireView().findViewById<TextView>(ViewIds.tv_enter_lark_room).isEnabled = false
                    requireView().findViewById<TextView>(ViewIds.tv_enter_lark_room).text = "进入中..."
                    requireView().findViewById<TextView>(ViewIds.tv_enter_lark_room).setBackgroundResource(DrawableIds.lark_invite_dialog_enter_bg)
                    joinRoom()
                }))


        requireView().findViewById<ImageView>(ViewIds.iv_close).setOnClickListener {
            dismiss()
        }
        UiUtils.setClipboardText("")
        requireView().findViewById<TextView>(ViewIds.tv_lark_token).text = teamToken
        requireView().findViewById<TextView>(ViewIds.tv_lark_token_tname).text = userName
    }

    /**
     * from_uid is stored as a number while source and operation are stored as strings. For
     * example, (42, 1, 1) becomes from_uid 42, source "1", operation "1" under the event
     * "larkInviteResult".
     */
    private fun trackInviteResult(uid: Int, source: Int, operation: Int) {
        val eventAttrs = JSONObject().apply {
            put("from_uid", uid)
            put("source", source.toString())
            put("operation", operation.toString())
        }
        //上报
        SensorsDataAPI.sharedInstance(AppState.application).track("larkInviteResult", eventAttrs)
    }

    companion object {
        /**
         * The keys must match those read in onCreate. userName is non-null here, but a null teamId
         * passed in leads to the early return in onCreate.
         */
        fun newInstance(teamToken: String?, userId: Int, teamId: String?, userName: String) = LarkTokenInviteDialogFragment().apply {
            arguments = Bundle().apply {
                putInt("userId", userId)
                putString("teamId", teamId)
                putString("userName", userName)
                putString("teamToken", teamToken)
            }
        }
    }
}
