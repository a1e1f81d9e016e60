/*
 * Presenter that fetches the share invite for a team and shows its token and content in a dialog.
 * teamId must be assigned before calling loadSharedInvite. Loading starts on subscribe and is
 * dismissed on success or on an API error.
 */
package app.lark

import io.reactivex.disposables.Disposable
import app.base.BasePresenter
import app.api.ApiClient
import app.event.JsonRxTransformers
import app.net.observer.impl.ToastErrorObserver
import me.zennerel.core.model.PwError
import me.zennerel.core.model.lark.LarkTeamsMembersInviteMoldel
import me.zennerel.larkmodule.activity.LarkInviteActivity

class LarkTeamInvitePresenter(activity: LarkInviteActivity) : BasePresenter<LarkInviteActivity>(activity) {

    /**
     * Sent unchanged as the path argument of fetchLarkTeamInvite.
     */
    var teamId = ""

    fun loadSharedInvite() {
        ApiClient.apiService.fetchLarkTeamInvite(teamId)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<LarkTeamsMembersInviteMoldel>() {
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        compositeDisposable().add(d)
                    }

                    override fun onNext(model: LarkTeamsMembersInviteMoldel) {
                        view?.dismissLoading()
                        view?.showTokenDialog(model.sharedToken, model.content)
                    }

                    // Only dismisses loading here; no dialog is shown on failure.
                    override fun onPwError(error: PwError) {
                        view?.dismissLoading()
                    }
                })
    }
}
