/*
 * Drives the rank screen of a finished lark room: initialize reads the room id from the intent,
 * hands the adapter to the view and fetches the rank. The fetched rank fills the list and decides
 * whether the share block or spacers show. The fetched LarkRankListModel is kept so jumpLarkMatch
 * and showShareDialog can use its team id, share texts and the user's own grade. Liking a row
 * follows that user and marks the row's model. Every request's Disposable is passed to
 * addDisposable, and release hands over to onDestroy.
 */
package app.lark

import android.content.Intent
import app.api.ApiClient
import app.base.BasePresenter
import app.core.SettingsStore
import app.event.JsonRxTransformers
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.prefs.LarkPrefs
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.PwError
import me.zennerel.core.model.lark.LarkRankListModel
import me.zennerel.core.model.lark.LarkRankModel
import me.zennerel.core.model.userInfo.LikeUserModel
import me.zennerel.larkmodule.activity.LarkMatchActivity
import me.zennerel.larkmodule.activity.LarkRankActivity
import me.zennerel.larkmodule.adapter.LarkRankAdapter
import me.zennerel.larkmodule.fragment.LarkRankShareFragment

/**
 * The rank of a finished lark room (extra "room_id"): the list, the share block, liking a ranked
 * player and the way back to the team.
 */
class LarkRankPresenter(activity: LarkRankActivity) : BasePresenter<LarkRankActivity>(activity) {

    private var roomId: String? = null
    /**
     * Null until loadRankList succeeds; until then showShareDialog returns early and jumpLarkMatch
     * falls back to the stored team id.
     */
    private var rank: LarkRankListModel? = null
    /**
     * The adapter calls back with the row's model and position, which likeUser uses to mark and
     * redraw that row.
     */
    private val adapter = LarkRankAdapter(activity) { model, position -> likeUser(model, position) }

    fun initialize() {
        // Read before setupView and loadRankList, because the fetch needs it.
        roomId = view?.intent?.getStringExtra("room_id")
        view?.setupView(adapter)
        loadRankList()
    }

    fun release() {
        onDestroy()
    }

    fun loadRankList() {
        // Without a room id no request is made, and the view keeps whatever it already showed.
        ApiClient.apiService.fetchLarkRoomRank(roomId ?: return)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : PwErrorObserver<LarkRankListModel>() {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                        // A non-cancelable loading dialog covers the fetch; both onNext and
                        // onPwError dismiss it.
                        view?.showLoading(false)
                    }

                    override fun onNext(model: LarkRankListModel) {
                        view?.dismissLoading()
                        rank = model
                        view?.showRankList()
                        adapter.updateRankList(model.ranks)
                        val share = model.share
                        // The share block shows only when the server opens sharing, and the reward
                        // count also needs awardOpen and a non-empty desc. Example: shareOpen true
                        // with awardOpen false gives showShareScore and hideShareCount; shareOpen
                        // false gives showSpacers.
                        if (share != null && share.shareOpen) {
                            view?.showShareScore()
                            if (share.awardOpen && !share.desc.isNullOrEmpty()) {
                                view?.setShareContent(share.desc)
                                view?.showShareCount()
                            } else {
                                view?.hideShareCount()
                            }
                        } else {
                            view?.showSpacers()
                        }
                    }

                    override fun onPwError(error: PwError) {
                        view?.dismissLoading()
                        view?.showNetworkError()
                    }
                })
    }

    /**
     * Back to the team the game was played with; the lobby loads its members itself.
     */
    fun jumpLarkMatch() {
        // Example: before the rank has loaded, rank is null and the team id comes from LarkPrefs.
        val teamId = rank?.teamId ?: LarkPrefs.getLarkTeamId()
        view?.let {
            val intent = Intent(it, LarkMatchActivity::class.java)
            intent.putExtra("team_id", teamId)
            it.startActivity(intent)
            // finish removes this screen, so the rank is not left on the back stack behind the
            // match lobby.
            it.finish()
        }
    }

    /**
     * The share dialog carries the room's share texts and the own grade.
     */
    fun showShareDialog() {
        val share = rank?.share ?: return
        // Null when ranks is null or does not contain the current user; it is passed on as it is.
        val grade = rank?.ranks?.firstOrNull { it.userId == SettingsStore.userId }?.grade
        view?.showDialog(LarkRankShareFragment.newInstance(share.title, share.content, share.image,
                share.url, roomId, grade), "lark_rank_share")
    }

    private fun likeUser(model: LarkRankModel, position: Int) {
        val params = RequestParams.create()
        params.put("source", "lark")
        ApiClient.apiService.followUser(model.userId, params.toRequestBody())
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<LikeUserModel>() {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onNext(likeUserModel: LikeUserModel) {
                        // Only onNext marks the row and redraws it; no error callback is
                        // overridden here.
                        model.likeSuccess = true
                        adapter.notifyItemChanged(position)
                    }
                })
    }
}
