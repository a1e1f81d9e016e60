/*
 * Drives the message and notification settings screen as the view side of a presenter created in
 * onCreate: the presenter shows or hides rows and sets switches and texts through the public
 * methods, while bindListeners sends taps and switch changes back to it. Three switches forward
 * only pressed changes, so setting them from code does not loop back; sc_call, sc_emotion_message
 * and sc_live forward every change, including ones made by their set methods. Notification
 * enablement is rechecked on every resume, and settings are saved whenever finish() runs.
 */
package me.obvenia.peiwo.setting.activity

import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.account.bind.MessageSettingPresenter
import app.base.BaseWebActivity
import app.core.CallState
import app.model.types.ChannelScene
import keep.peiwo.peiwo.R
import me.obvenia.peiwo.R.id

class MessageSettingActivity : BaseWebActivity() {
    /**
     * Null until onCreate; every use goes through ?., so calls arriving before onCreate are
     * skipped.
     */
    var presenter: MessageSettingPresenter? = null

    companion object

    /**
     * The row and its tip are always hidden together; showRefuseGift shows both again.
     */
    fun hideRefuseGift() {
        val rlRefuseGift = findViewById<RelativeLayout>(id.rl_refuse_gift)
        rlRefuseGift.visibility = View.GONE
        val tvRefuseGiftTip = findViewById<TextView>(id.tv_refuse_gift_tip)
        tvRefuseGiftTip.visibility = View.GONE
    }

    fun hideNotificationHide() {
        findViewById<LinearLayout>(id.ll_notification_hide).visibility = View.GONE
    }

    /**
     * Turning push off hides the whole per-message settings group, not only the status text.
     */
    fun showPushOff() {
        val llMessageSetting = findViewById<LinearLayout>(id.ll_message_setting)
        llMessageSetting.visibility = View.GONE
        val tvPushStatus = findViewById<TextView>(id.tv_push_status)
        tvPushStatus.text = "已关闭"
    }

    fun showPushOn() {
        val llMessageSetting = findViewById<LinearLayout>(id.ll_message_setting)
        llMessageSetting.visibility = View.VISIBLE
        val tvPushStatus = findViewById<TextView>(id.tv_push_status)
        tvPushStatus.text = "已开启"
    }

    fun showNotificationHide() {
        val llNotificationHide = findViewById<LinearLayout>(id.ll_notification_hide)
        llNotificationHide.visibility = View.VISIBLE
    }

    fun showRefuseGift() {
        val rlRefuseGift = findViewById<RelativeLayout>(id.rl_refuse_gift)
        rlRefuseGift.visibility = View.VISIBLE
        val tvRefuseGiftTip = findViewById<TextView>(id.tv_refuse_gift_tip)
        tvRefuseGiftTip.visibility = View.VISIBLE
    }

    fun setCallSwitch(checked: Boolean) {
        val scCall = findViewById<SwitchCompat>(id.sc_call)
        scCall.isChecked = checked
    }

    fun setEmotionSwitch(checked: Boolean) {
        val scEmotionMessage = findViewById<SwitchCompat>(id.sc_emotion_message)
        scEmotionMessage.isChecked = checked
    }

    fun setLiveSwitch(checked: Boolean) {
        val scLive = findViewById<SwitchCompat>(id.sc_live)
        scLive.isChecked = checked
    }

    fun setAudioCacheSize(audioSize: String) {
        val tvAudioCacheSize = findViewById<TextView>(id.tv_audio_cache_size)
        tvAudioCacheSize.text = audioSize
    }

    fun setImgCacheSize(imgSize: String) {
        val tvImgCacheSize = findViewById<TextView>(id.tv_img_cache_size)
        tvImgCacheSize.text = imgSize
    }

    /**
     * super.finish() only asks the system to close the activity, so the views and presenter are
     * still there when saving runs.
     */
    override fun finish() {
        super.finish()
        presenter?.saveNotificationSettings()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_msg_setting)
        presenter = MessageSettingPresenter(this)
        bindListeners()
    }

    /**
     * Rechecked on each resume so the push rows follow changes made while the screen was in the
     * background.
     */
    override fun onResume() {
        super.onResume()
        presenter?.checkNotificationEnabled()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.destroy()
    }

    /**
     * Null becomes an empty string, so the old text is cleared.
     */
    fun setLevelLimitText(text: String?) {
        val tvLiveKrypton = findViewById<TextView>(id.tv_live_krypton)
        tvLiveKrypton.text = text ?: ""
    }

    /**
     * The checked state is set even when the row is hidden; set from code, the switch is not
     * pressed, so the change is not sent to the presenter.
     */
    fun setKryptonGoldState(isOpen: Boolean, isVisible: Boolean) {
        if (isVisible) {
            val rlKryptonGold = findViewById<RelativeLayout>(id.rl_krypton_gold)
            rlKryptonGold.visibility = View.VISIBLE
        } else {
            val rlKryptonGold = findViewById<RelativeLayout>(id.rl_krypton_gold)
            rlKryptonGold.visibility = View.GONE
        }
        val scKryptonGold = findViewById<SwitchCompat>(id.sc_krypton_gold)
        scKryptonGold.isChecked = isOpen
    }

    fun setLiveLevelState(isOpen: Boolean, isVisible: Boolean) {
        if (isVisible) {
            val rlLiveLevel = findViewById<RelativeLayout>(id.rl_live_level)
            rlLiveLevel.visibility = View.VISIBLE
        } else {
            val rlLiveLevel = findViewById<RelativeLayout>(id.rl_live_level)
            rlLiveLevel.visibility = View.GONE
        }
        val scLiveLevel = findViewById<SwitchCompat>(id.sc_live_level)
        scLiveLevel.isChecked = isOpen
    }

    fun setRefuseGiftChecked(checked: Boolean) {
        val scRefuseGift = findViewById<SwitchCompat>(id.sc_refuse_gift)
        scRefuseGift.isChecked = checked
    }

    fun setRefuseGiftText(title: String?, tip: String?) {
        val tvRefuseGiftTitle = findViewById<TextView>(id.tv_refuse_gift_title)
        tvRefuseGiftTitle.text = title ?: ""
        val tvRefuseGiftTip = findViewById<TextView>(id.tv_refuse_gift_tip)
        tvRefuseGiftTip.text = tip ?: ""
    }

    /**
     * Called once from onCreate after the presenter exists; the lambdas read presenter at tap
     * time.
     */
    fun bindListeners() {
        setTitle(R.string.title_message_setting)
        findViewById<RelativeLayout>(id.rl_all_push).setOnClickListener {
            presenter?.openAppSettings()
        }
        // No press check here: setCallSwitch called from code also reaches
        // presenter.setCallSwitch.
        findViewById<SwitchCompat>(id.sc_call).setOnCheckedChangeListener { _, isChecked ->
            presenter?.setCallSwitch(isChecked)
        }
        findViewById<SwitchCompat>(id.sc_emotion_message).setOnCheckedChangeListener { _, isChecked ->
            presenter?.setEmotionSwitch(isChecked)
        }
        findViewById<SwitchCompat>(id.sc_live).setOnCheckedChangeListener { _, isChecked ->
            presenter?.setLiveSwitch(isChecked)
        }
        findViewById<TextView>(id.tv_block_list).setOnClickListener {
            presenter?.openBlockList()
        }
        findViewById<FrameLayout>(id.fl_clear_img_cache).setOnClickListener {
            presenter?.clearAllCache()
        }
        findViewById<FrameLayout>(id.fl_clear_audio_cache).setOnClickListener {
            presenter?.clearImageCache()
        }
        // only changes made by the user's touch are sent on
        findViewById<SwitchCompat>(id.sc_live_level).setOnCheckedChangeListener { compoundButton, isChecked ->
            if (compoundButton.isPressed) {
                // The number tells the presenter which switch changed: 1 for sc_live_level, 2 for
                // sc_krypton_gold, 3 for sc_refuse_gift.
                presenter?.updateVisibility(isChecked, 1)
            }
        }
        findViewById<SwitchCompat>(id.sc_krypton_gold).setOnCheckedChangeListener { compoundButton, isChecked ->
            if (compoundButton.isPressed) {
                presenter?.updateVisibility(isChecked, 2)
            }
        }
        findViewById<SwitchCompat>(id.sc_refuse_gift).setOnCheckedChangeListener { compoundButton, isChecked ->
            if (compoundButton.isPressed) {
                // Any active call blocks the change; the checks run from the most specific scene
                // to the general one, so a live guest sees the listening message rather than the
                // generic call message. Each blocked case flips the switch back before the toast,
                // so it shows the state it had before the touch.
                if (CallState.isInCall() && CallState.getCallBusiness() == ChannelScene.LIVE_OWNER) {
                    toggleRefuseGiftSwitch()
                    showToastText("正在电台互动中，不可设置")
                    return@setOnCheckedChangeListener
                }
                if (CallState.isInCall() && CallState.getCallBusiness() == ChannelScene.LIVE_GUEST) {
                    toggleRefuseGiftSwitch()
                    showToastText("正在收听电台，不可设置")
                    return@setOnCheckedChangeListener
                }
                if (CallState.isInCall()) {
                    toggleRefuseGiftSwitch()
                    showToastText("正在通话中，不可设置")
                    return@setOnCheckedChangeListener
                }
                // Reached only when no call is active.
                presenter?.updateVisibility(isChecked, 3)
            }
        }
    }

    /**
     * Inverts the current state instead of setting a value, so two calls restore the first state.
     */
    fun syncKryptonGoldSwitch() {
        val scKryptonGold = findViewById<SwitchCompat>(id.sc_krypton_gold)
        scKryptonGold.isChecked = !findViewById<SwitchCompat>(id.sc_krypton_gold).isChecked
    }

    /**
     * Same inversion as syncKryptonGoldSwitch, for the live level switch.
     */
    fun toggleLiveLevelSwitch() {
        val scLiveLevel = findViewById<SwitchCompat>(id.sc_live_level)
        scLiveLevel.isChecked = !findViewById<SwitchCompat>(id.sc_live_level).isChecked
    }

    /**
     * Used by the refuse-gift listener to undo a blocked touch.
     */
    fun toggleRefuseGiftSwitch() {
        val scRefuseGift = findViewById<SwitchCompat>(id.sc_refuse_gift)
        scRefuseGift.isChecked = !findViewById<SwitchCompat>(id.sc_refuse_gift).isChecked
    }
}
