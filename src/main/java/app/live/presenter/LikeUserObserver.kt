/*
 * Handles the server reply to liking a live-room guest. It hides the like-owner control, stores
 * the returned relationship in the presenter's liveInfo, and then shows a toast and tracks the
 * event depending on whether the like is now mutual. Errors are left to ToastErrorObserver.
 */
package app.live.presenter

import app.im.tim.TimManager
import app.model.types.RelationType
import app.net.observer.impl.ToastErrorObserver
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.live.LiveGuest
import me.zennerel.core.model.userInfo.LikeUserModel

class LikeUserObserver(val guest: LiveGuest, val presenter: LiveRoomPresenter)
    : ToastErrorObserver<LikeUserModel>() {

    override fun onSubscribe(d: Disposable) {
        // The subscription goes into the presenter's composite, so clearing that composite also
        // cancels this request.
        presenter.compositeDisposable.add(d)
    }

    override fun onNext(likeUserModel: LikeUserModel) {
        presenter.getView()?.hideLikeOwner()
        // This must be stored before the check below, because the branch reads the relationship
        // back from liveInfo.
        presenter.liveInfo.relationship = likeUserModel.relationship
        // Mutual like: the greeting history goes out and the mutual like is tracked. Otherwise only
        // the one-way like is tracked.
        if (presenter.liveInfo.relationship == RelationType.TYPE_FRIEND.code) {
            presenter.getView()?.showToastText("对方也喜欢过你，你俩可以私聊了")
            TimManager.sendGreetingHistory(guest.userId, presenter.selfUser.userId,
                presenter.selfUser.name)
            presenter.trackDealHello(guest.userId)
        } else {
            presenter.getView()?.showToastText("相互喜欢即可成为好友")
            presenter.trackSayHello(guest.userId)
        }
        presenter.isRoomClosed
    }

}
