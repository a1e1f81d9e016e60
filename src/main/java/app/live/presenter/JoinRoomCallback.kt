/*
 * Handles the result of joining a live room's group chat, for both the owner and guests. It holds
 * the presenter only weakly, and a success is ignored once the presenter is collected or the room
 * is closed. On success it binds the group conversation for the live id and then runs the
 * follow-up presenter calls.
 */
package app.live.presenter

import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMManager
import java.lang.ref.WeakReference
import app.log.Logger
class JoinRoomCallback(presenter: LiveRoomPresenter, private val isOwner: Boolean) : TIMCallBack {
    private val presenterRef: WeakReference<LiveRoomPresenter> = WeakReference(presenter)

    /**
     * A failure is only logged, tagged owner or guest; the presenter is not touched.
     */
    override fun onError(code: Int, desc: String) {
        if (isOwner) {
            Logger.error("live ownerJoinTimChatRoom error : $code")
        } else {
            Logger.error("live guestJoinTimChatRoom error : $code")
        }
    }

    override fun onSuccess() {
        val presenter = presenterRef.get()
        if (presenter == null || presenter.isRoomClosed) {
            return
        }
        presenter.timConversation = TIMManager.getInstance().getConversation(TIMConversationType.Group, presenter.liveInfo.liveId)
        if (isOwner) {
            Logger.info("live ownerJoinTimChatRoom success")
        } else {
            Logger.info("live guestJoinTimChatRoom success")
            // Only guests announce their arrival and raise the lighting count; the owner skips
            // both.
            presenter.sendAirborneMessage()
            presenter.increaseLightingCount()
        }
        presenter.sendSystemMessage()
        val liveId = presenter.liveInfo.liveId
        presenter.onRedEnvelope(liveId)
    }
}
