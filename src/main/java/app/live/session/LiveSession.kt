/*
 * Opens the live room screen, or an end-of-live screen, for a LiveInfo set beforehand through
 * chained calls on the companion Builder. Its fields sit in the companion object, so they are
 * shared process-wide and keep their values between opens until they are overwritten. openLiveRoom
 * checks the current call business, which either blocks entry or picks the intent flags. It then
 * passes the LiveInfo as the "live_info" parcelable and, when a live position is set, sends a
 * goInToRoomTab analytics event. getLiveInfoExtra reads that extra back.
 */
package app.live.session

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.activitystack.navigate
import app.core.CallState
import app.core.SettingsStore
import app.model.types.ChannelScene
import app.ui.CustomToast
import com.alibaba.android.arouter.launcher.ARouter
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import me.zennerel.core.model.live.LiveInfo
import org.json.JSONObject

/**
 * 任意界面都可通过{LiveSession}打开{LiveActivity}。
 */
class LiveSession {

    companion object Builder {
        private var liveInfo: LiveInfo? = null
        /**
         * Empty by default, which makes openLiveRoom skip the analytics event; once set, the value
         * stays for later opens that do not set it again.
         */
        private var livePosition: String? = ""
        private var livePositionOrderNum: Int = -1
        /**
         * Id of the room most recently opened through openLiveRoom; the guest branch compares the
         * new room's id with it.
         */
        private var liveId: String? = null
        private var pageLevel: Int = 0

        fun withLiveInfo(info: LiveInfo?): Builder {
            liveInfo = info
            return this
        }

        fun withPageLevel(pageLevel: Int): Builder {
            this.pageLevel = pageLevel
            return this
        }

        fun withLivePosition(livePosition: String?): Builder {
            this.livePosition = livePosition
            return this
        }

        fun withLivePositionOrderNum(livePositionOrderNum: Int): Builder {
            this.livePositionOrderNum = livePositionOrderNum
            return this
        }

        /**
         * When liveInfo.state is 2, the owner (the current user) goes to the statistics screen
         * keyed by liveId. Anyone else goes to the ended screen with the owner's id, or 0 if it is
         * missing. Any other state, including a null liveInfo, falls through to openLiveRoom.
         */
        fun openAfterLiveEnded(activity: Activity) {
            if (liveInfo?.state == 2) {
                if (liveInfo?.owner?.userId == SettingsStore.userId) {
                    Bundle().apply {
                        putString("liveId", liveInfo?.liveId)
                        putString("ownerName", liveInfo?.owner?.name)
                        putString("backgroundUrl", liveInfo?.background)
                        activity.navigate("/live/LiveStatisticActivity", this)
                    }
                } else {
                    Bundle().apply {
                        putInt("ownerId", liveInfo?.owner?.userId ?: 0)
                        putString("ownerName", liveInfo?.owner?.name)
                        putString("ownerAvatar", liveInfo?.owner?.avatar)
                        putString("backgroundUrl", liveInfo?.background)
                        activity.navigate("/live/LiveEndedActivity", this)
                    }
                }
            } else {
                openLiveRoom(activity)
            }
        }

        fun openLiveRoom(activity: Activity?) {
            // Does nothing when no LiveInfo has been set.
            liveInfo?.let { li ->
                val postcard = ARouter.getInstance().build("/live/LiveActivity")
                // 通话中时按通话业务决定能否进入电台以及跳转所用的flags
                if (CallState.isInCall()) {
                    // Default flags while in a call, kept for an owner reopening their own room;
                    // the guest branch may drop SINGLE_TOP, and businesses not listed reset the
                    // flags to 0.
                    var flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    when {
                        CallState.getCallBusiness() == ChannelScene.LIVE_OWNER -> {
                            val myUid = SettingsStore.userId
                            // An owner who is on air can enter only their own room; any other room
                            // is refused with a toast and no navigation.
                            if (liveInfo?.owner?.userId != myUid) {
                                CustomToast.showText(activity, "电台互动中，无法收听其他电台", 0)
                                return
                            }
                        }
                        CallState.getCallBusiness() == ChannelScene.LIVE_GUEST -> {
                            // Example: if the last liveId was "a1" and the new one is "b2", only
                            // CLEAR_TOP is used; an empty new id also gives CLEAR_TOP alone. If
                            // the new id is also "a1", CLEAR_TOP plus SINGLE_TOP is kept.
                            if (liveInfo?.liveId.isNullOrEmpty()) {
                                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            } else {
                                if (liveInfo?.liveId != liveId) {
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                }
                            }
                        }
                        CallState.getCallBusiness() == ChannelScene.CALL || CallState.getCallBusiness() == ChannelScene.GARROTOR -> {
                            CustomToast.showText(activity, "通话中，无法收听电台", 0)
                            return
                        }
                        else -> {
                            flags = 0
                        }
                    }
                    postcard.withFlags(flags)
                }
                // Recorded before navigating so that the next call can compare against it.
                liveId = li.liveId
                val bundle = Bundle()
                bundle.putParcelable("live_info", liveInfo)
                // Shows a toast only, for the owner when liveType is 1; navigation still goes
                // ahead.
                if (li.owner?.userId == SettingsStore.userId && li.liveType == 1) {
                    CustomToast.showText(activity, "正在网页端开播，由网页端收录声音", 0)
                }
                postcard.with(bundle).navigation(activity)

                if (livePosition.isNullOrEmpty()) return
                val track = JSONObject()
                track.put("live_id", li.liveId)
                track.put("owner_uid", li.owner?.userId)
                track.put("nick_name", li.owner?.name)
                // A missing owner or label makes these chains null, and JSONObject.put with a null
                // value removes the key instead of storing it.
                track.put("voice_level", li.owner?.level?.voice?.level)
                track.put("live_position", livePosition)
                track.put("page_level", pageLevel)
                track.put("live_position_order_num", livePositionOrderNum)
                track.put("main_label", li.label?.mainId)
                track.put("sub_label", li.label?.subId)

                SensorsDataAPI.sharedInstance(activity).track("goInToRoomTab", track)
            }
        }

        fun isLiveOwner(callBusiness: ChannelScene): Boolean {
            return callBusiness == ChannelScene.LIVE_OWNER
        }

        fun isLiveGuest(callBusiness: ChannelScene): Boolean {
            return callBusiness == ChannelScene.LIVE_GUEST
        }

        /**
         * Reads the same "live_info" key that openLiveRoom writes.
         */
        fun getLiveInfoExtra(data: Intent): LiveInfo? {
            return data.getParcelableExtra("live_info")
        }
    }
}
