/*
 * Shows an invitation from another player to join a lark team and, once the user accepts, joins
 * that team and opens the match screen. newInstance packs the team id, invite type and inviter
 * into arguments that onCreate reads back, and onViewCreated fills the inviter's avatar, name and
 * motto and wires the buttons. Cancel and close record a declined result and dismiss, while the
 * throttled confirm button locks itself, calls joinTeam and records an accepted result. A
 * successful join closes other pending invites, posts a LiveQuitEvent and starts
 * LarkMatchActivity, and every Rx subscription goes into one CompositeDisposable that is cleared
 * with the view.
 */
package me.zennerel.larkmodule.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.ImageOptionsProvider
import app.base.ItemMarker
import app.core.AppState
import app.core.SettingsStore
import app.api.ApiClient
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.event.JsonRxTransformers
import app.event.EventBus
import app.prefs.DrawableIds
import app.call.R
import lark.invite.LarkInviteHelper
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding2.view.RxView
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.lark_dialog_match_invite.*
import me.zennerel.common.base.BaseDialogFragment
import me.zennerel.core.event.live.LiveQuitEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.lark.LarkTeamsModel
import me.zennerel.core.model.lark.PlayerModel
import me.zennerel.larkmodule.activity.LarkMatchActivity
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class LarkMatchInviteDialogFragment : BaseDialogFragment(), ItemMarker,
        ImageOptionsProvider {

    /**
     * Created in onCreate and cleared in onDestroyView, so neither the click stream nor an
     * in-flight join request can touch views after they are gone; clear() rather than dispose()
     * leaves it usable if the view is created again.
     */
    private var disposables: CompositeDisposable? = null

    /**
     * Used only as the path id of the join request; when it is null joinTeam returns without
     * sending anything.
     */
    private var teamId: String? = null
    /**
     * Supplies the avatar, name and motto shown, and its userId is the uid sent with every tracked
     * result.
     */
    private var player: PlayerModel? = null

    /**
     * Reported unchanged as the source property of each tracked result.
     */
    private var inviteType: Int = 0

    companion object {
        /**
         * The bundle keys must match those read in onCreate; larkPwd is stored under "content".
         */
        fun newInstance(larkId: String?, larkPwd: String?, inviteType: Int, playerModel: PlayerModel?): LarkMatchInviteDialogFragment {
            val fragment = LarkMatchInviteDialogFragment()
            val bundle = Bundle()
            bundle.putString("team_id", larkId)
            bundle.putString("content", larkPwd)
            bundle.putInt("invite_type", inviteType)
            bundle.putParcelable("player_model", playerModel)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        teamId = arguments?.getString("team_id")
        arguments?.getString("content")
        // Falls back to 0 when there is no arguments bundle, and getInt also yields 0 for a
        // missing key.
        inviteType = arguments?.getInt("invite_type") ?: 0
        player = arguments?.getParcelable("player_model")
        setStyle(STYLE_NORMAL, R.style.AnimDialogLoading)
        disposables = CompositeDisposable()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.lark_dialog_match_invite, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables?.clear()
    }

    override fun onStart() {
        super.onStart()
        // No window animation, and a tap outside does not close the invite, so it ends only
        // through cancel, close or a finished join.
        dialog.window?.setWindowAnimations(0)
        dialog.setCanceledOnTouchOutside(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        context?.apply {
            // The avatar URL comes from buildAvatarUrl with 38 as its numeric argument, and a null
            // avatar is passed through as is.
            Glide.with(this).load(buildAvatarUrl(player?.avatar, 38, this))
                    .apply(getRequestOptions())
                    .into(iv_avatar)
        }
        // A missing player falls back to uid 0 and an empty name for the remark lookup.
        tv_lark_user_name.text = SettingsStore.getRemarkOrDefault(
                player?.userId ?: 0,
                player?.name ?: ""
        )
        tv_lark_user_sign.text = player?.motto
        tv_lark_cancel.setOnClickListener {
            // Operation 0 marks the invite as declined.
            trackInviteResult(player?.userId ?: 0, inviteType, 0)
            dismiss()
        }
        iv_lark_close.setOnClickListener {
            trackInviteResult(player?.userId ?: 0, inviteType, 0)
            dismiss()
        }
        // throttleFirst lets only the first click in each one-second window through; taps at 0.0
        // s, 0.4 s and 1.2 s emit at 0.0 s and 1.2 s only.
        disposables?.add(RxView.clicks(tv_lark_sure)
                .throttleFirst(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Disabling the button before the request starts keeps a second tap from
                    // sending another join; both joinTeam callbacks turn it back on.
                    tv_lark_sure.isEnabled = false
                    tv_lark_sure.text = "进入中..."
                    tv_lark_sure.setBackgroundResource(DrawableIds.lark_invite_dialog_enter_bg)
                    joinTeam()
                    // Operation 1 is recorded as soon as the request starts, whatever the outcome
                    // of the join.
                    trackInviteResult(player?.userId ?: 0, inviteType, 1)
                }, {

                })
        )
    }

    //参与者加入对战团队
    private fun joinTeam() {
        // The body sent with the join carries only joinType 0.
        val params = RequestParams.create()
        params.put("joinType", 0)
        val body = params.toRequestBody()
        ApiClient.apiService.addLarkTeamMember(teamId ?: return, body)
                .compose(JsonRxTransformers.ioToMain<LarkTeamsModel>())
                .subscribe(object : ToastErrorObserver<LarkTeamsModel>() {
                    // Registering the request here lets onDestroyView cancel it.
                    override fun onSubscribe(d: Disposable) {
                        disposables?.add(d)
                    }

                    // On failure the button goes back to its idle text and background before the
                    // dialog closes.
                    override fun onPwError(pwError: PwError) {
                        tv_lark_sure.isEnabled = true
                        tv_lark_sure.text = "进入"
                        tv_lark_sure.setBackgroundResource(DrawableIds.lark_dialog_confirm_bg)
                        dismiss()
                    }

                    // Other invites are dismissed and the live screen is told to quit before the
                    // match activity starts; the team id, members and songLabel are passed as
                    // extras, with songLabel under "audio_store".
                    override fun onNext(larkTeamsModel: LarkTeamsModel) {
                        LarkInviteHelper.dismissMatchInvites()
                        LarkInviteHelper.dismissTokenInvite()
                        EventBus.getDefault().post(LiveQuitEvent())
                        tv_lark_sure.isEnabled = true
                        tv_lark_sure.text = "进入"
                        tv_lark_sure.setBackgroundResource(DrawableIds.lark_dialog_confirm_bg)
                        val intent = Intent(activity, LarkMatchActivity::class.java)
                        intent.putExtra("team_id", larkTeamsModel.teamId)
                        intent.putExtra("members", larkTeamsModel.members)
                        intent.putExtra("audio_store", larkTeamsModel.songLabel)
                        startActivity(intent)
                        dismiss()
                    }

                    // Supplies the fallback failure text that ToastErrorObserver asks for.
                    override fun getDefaultMessage(): String {
                        return "加入失败,请重试"
                    }
                })
    }

    /**
     * from_uid goes out as a number, while source and operation are converted to strings.
     */
    private fun trackInviteResult(fromUid: Int, source: Int, operation: Int) {
        val properties = JSONObject()
        properties.put("from_uid", fromUid)
        properties.put("source", source.toString())
        properties.put("operation", operation.toString())
        SensorsDataAPI.sharedInstance(AppState.application)
                .track("larkInviteResult", properties)
    }
}
