/*
 * Runs the screen of a live voice room and passes everything that happens on it to
 * LiveRoomPresenter, which is created on first use and holds the room's state. Taps reach click,
 * system results reach onActivityResult and onRequestPermissionsResult, and dialogs call the
 * public methods; each of these calls the presenter. The presenter answers through the show, hide
 * and set methods, which only change views found by id. A few fields keep what later calls need:
 * the list adapters, the latest red envelope and the open billboard dialog. The guest-list methods
 * cast the layout managers that initRoomViews installs, and releaseViews stops timers and pending
 * callbacks when the room closes.
 */
package me.zennerel.live.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.TextView
import app.base.BaseWebActivity
import app.base.ImageOptionsProvider
import app.base.ItemMarker
import app.event.EventBus
import app.live.presenter.LiveRoomPresenter
import app.model.types.Gender
import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import game.menu.GameMenuPopup
import io.agora.rtc.IRtcEngineEventHandler
import io.reactivex.android.schedulers.AndroidSchedulers
import jp.wasabeef.glide.transformations.BlurTransformation
import live.adapter.GiftPagerAdapter
import live.adapter.GuestAdapter
import live.adapter.LinkGuestAdapter
import live.adapter.LiveChatAdapter
import live.adapter.LiveGuestAdapter
import live.listener.ChatScrollListener
import live.listener.LoadMoreScrollListener
import me.obvenia.peiwo.R
import me.zennerel.core.model.gift.GiftCombo
import me.zennerel.core.model.live.LiveGuest
import me.zennerel.core.model.live.LiveRedEnvelope
import me.zennerel.live.event.LiveTimeRedEnvelopeEvent
import me.zennerel.live.fragment.LiveAdGiftDetailFragment
import me.zennerel.live.fragment.LiveBanWordsDialogFragment
import me.zennerel.live.fragment.LiveBanWordsInputDialog
import me.zennerel.live.fragment.LiveCategoryDialogFragment
import me.zennerel.live.fragment.LiveGuestBillBoardDialogFragment
import me.zennerel.live.fragment.LiveInputDialogFragment
import me.zennerel.live.fragment.LiveRecordDialogFragment
import me.zennerel.live.fragment.LiveShareDialogFragment
import me.zennerel.live.fragment.LiveUserInfoDialogFragment
import me.zennerel.live.model.LiveAirBorne
import me.zennerel.live.model.LiveGiftBroadcast
import me.zennerel.live.widget.GiftAnimatorLayout
import me.zennerel.live.widget.PeriscopeLayout
import live.bridge.TranslationResetTask

/**
 * 直播间。The room runs in LiveRoomPresenter; this screen shows what the presenter hands it and
 * passes the user's taps, the dialogs' calls and the system results back to it.
 */
@Route(path = "/live/LiveActivity")
class LiveActivity : BaseWebActivity(), ItemMarker, ImageOptionsProvider {

    /**
     * LazyThreadSafetyMode.NONE adds no locking, so first access from two threads could build two
     * presenters. Every shown access comes from activity callbacks on the main thread, and the
     * first one is the addDisposable call in onCreate.
     */
    val presenter by lazy(LazyThreadSafetyMode.NONE) { LiveRoomPresenter(this) }

    /**
     * The chat draft kept while the input dialog is closed; the dialog reads it back as
     * pendingText when it opens again.
     */
    var inputText: CharSequence = ""
    /**
     * The getter always returns inputText, so this is never null even though its type allows null.
     */
    val pendingText: CharSequence?
        get() = inputText

    /**
     * The room's blocked words, matched by the input dialog before a message is sent.
     */
    val blockedWords: Iterable<String>
        get() = presenter.banWords

    /**
     * Set true on ACTION_DOWN or ACTION_MOVE and false on any other action (UP, CANCEL and so on),
     * so it stays true only while a finger is on the guest list.
     */
    private var guestListTouching = false
    private var guestAdapter: GuestAdapter? = null
    private var linkGuestAdapter: LinkGuestAdapter? = null
    /**
     * Kept so setReceiverCount can redraw the receiver avatars after the count changes.
     */
    private var receiverAdapter: LiveGuestAdapter? = null
    /**
     * The envelope last handed in by showRedEnvelopeCountdown or showRedEnvelope. showLinkRequests
     * reads it, and it stays null until one arrives.
     */
    private var redEnvelope: LiveRedEnvelope? = null
    /**
     * Kept so dismissDialogAndRefresh can close the billboard page that showGuestBillBoard opened.
     */
    private var billboardDialog: LiveGuestBillBoardDialogFragment? = null

    override fun hasToolbar() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout has to be set before the subscription below, whose handler writes to a view
        // found by id.
        setContentView(R.layout.live_activity_live)
        // The subscription is handed to the presenter to hold. observeOn moves each event to the
        // main thread, because the handler changes a TextView.
        presenter.addDisposable(EventBus.getDefault().observe(LiveTimeRedEnvelopeEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { event -> showRedEnvelopeTime(event.waitTime) })
        // Asked at every creation. The answer comes back through onRequestPermissionsResult.
        presenter.requestRecordPermission()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // super runs first so fragments still get their results. The presenter then receives every
        // result, whatever the request code.
        presenter.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded with the activity itself and the "live" label, so the presenter can act on the
        // answer.
        presenter.onRequestPermissionsResult(this, "live", requestCode, permissions, grantResults)
    }

    /**
     * Back leaves the room the same way as the close button.
     */
    override fun onBackPressed() {
        // super.onBackPressed is not called, so back never finishes the activity directly. Leaving
        // is up to closeRoom.
        presenter.closeRoom(true, true)
    }

    override fun onDestroy() {
        // A room still open (the activity finished by the system) is closed here.
        presenter.exitIfOpen()
        // The presenter is told before super tears the activity down.
        super.onDestroy()
    }

    /**
     * Targets of the layout's android:onClick="click".
     */
    override fun click(view: View?) {
        // A null view matches no branch, so the call does nothing.
        when (view?.id) {
            R.id.v_quit_room -> presenter.closeRoom(true, true)
            R.id.iv_owner_avatar_container, R.id.tv_owner_name -> presenter.showLiveInfo()
            R.id.iv_like_owner -> presenter.followOwner()
            R.id.iv_live_share -> presenter.showShareDialog()
            R.id.send_message_layout -> showInputDialog()
            // Both gift buttons lead to the same call. Only one of them is visible at a time,
            // depending on the owner or guest layout.
            R.id.v_guest_send_gift, R.id.v_owner_send_gift -> presenter.setupGiftPager()
            R.id.iv_mute_control -> presenter.toggleMute()
            R.id.iv_upper_wheat -> presenter.applyForMic()
            // Tapping the ranking text or the score opens the same room report.
            R.id.tv_ranking_list, R.id.tv_live_score -> presenter.showRoomReport()
            R.id.tv_change_bg -> presenter.openAlbumForBackground()
            R.id.tv_live_category_title -> presenter.showCategoryDialog()
            R.id.iv_more -> presenter.showBanWords(false)
            // The tapped view is passed on so the popup can anchor to it.
            R.id.iv_game -> showGameMenu(view)
            R.id.v_periscope -> presenter.increaseLightingCount()
            R.id.tv_all_microphone -> presenter.toggleSelectAllGuests()
            R.id.v_charge -> presenter.openWallet()
            R.id.fl_guard -> presenter.activatePendingGuard()
            // The banner itself is passed because its tag holds the live id that showGiftBroadcast
            // stored.
            R.id.fl_gift_broadcast -> openGiftBroadcast(view)
            // The red-envelope countdown icon opens the envelope dialog through showLinkRequests.
            R.id.fl_time_red_envelope -> showLinkRequests()
            // A tap on the panel's own background closes the panel.
            R.id.v_gifts_panel -> hideGiftPanel()
        }
    }

    // ---- room views ----

    fun initRoomViews() {
        val chatList = findViewById<RecyclerView>(R.id.table_view_chat)
        chatList.layoutManager = LinearLayoutManager(this)
        // The chat grows from the top, with a vertical layout manager.
        chatList.addOnScrollListener(ChatScrollListener())

        val guestList = findViewById<RecyclerView>(R.id.table_view_guest_list)
        guestList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // When the scroll listener asks for more, the next page of guests is requested from the
        // presenter.
        guestList.addOnScrollListener(LoadMoreScrollListener { presenter.loadNextGuestPage() })
        guestList.setOnTouchListener { _, event ->
            // The timed guest refresh is skipped while the list is being touched.
            guestListTouching = event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE
            // Returning false leaves the event unconsumed, so the RecyclerView still scrolls
            // normally.
            false
        }

        findViewById<RecyclerView>(R.id.table_view_link_guest_list).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rcv_receive_gift_avatar).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // The gift panel starts hidden. showGiftPanel and hideGiftPanel toggle it later.
        findViewById<View>(R.id.v_gifts_panel).visibility = View.GONE
    }

    fun showPreparing() {
        findViewById<View>(R.id.ll_loading).visibility = View.VISIBLE
    }

    fun showOwnerViews() {
        // Both the owner and guest setups end the loading state shown by showPreparing.
        findViewById<View>(R.id.ll_loading).visibility = View.GONE
        // The owner cannot follow themselves, so the follow button is removed.
        findViewById<View>(R.id.iv_like_owner).visibility = View.GONE
        findViewById<View>(R.id.v_owner_send_gift).visibility = View.VISIBLE
        findViewById<View>(R.id.v_guest_send_gift).visibility = View.GONE
    }

    fun showOwnerTools() {
        findViewById<View>(R.id.ll_live_owner_function).visibility = View.VISIBLE
        // The owner is always on the mic, so the owner gets the mute control instead of the
        // mic-apply button.
        findViewById<View>(R.id.iv_upper_wheat).visibility = View.GONE
        findViewById<View>(R.id.iv_mute_control).visibility = View.VISIBLE
    }

    fun showGuestViews() {
        findViewById<View>(R.id.ll_loading).visibility = View.GONE
        findViewById<View>(R.id.v_owner_send_gift).visibility = View.GONE
        findViewById<View>(R.id.v_guest_send_gift).visibility = View.VISIBLE
    }

    fun showGuestTools() {
        findViewById<View>(R.id.ll_live_owner_function).visibility = View.GONE
        // The mute control is left as it was. showLinkingView and hideLinkingView handle it once
        // this guest links.
        findViewById<View>(R.id.iv_upper_wheat).visibility = View.VISIBLE
    }

    fun startLiveTimer() {
        val timer = findViewById<Chronometer>(R.id.tv_time)
        // Setting base to now makes the display restart from zero at every call, not resume.
        timer.base = SystemClock.elapsedRealtime()
        timer.start()
    }

    /**
     * Neither overload clears the "blur" tag. That is left to setBackgroundTag.
     */
    fun setLiveBackground(url: String?) {
        Glide.with(this).load(url).apply(ImageOptionsProvider.defaultOptions(this))
            .into(findViewById<ImageView>(R.id.iv_live_background))
    }

    fun setLiveBackground(uri: Uri) {
        Glide.with(this).load(uri).apply(ImageOptionsProvider.defaultOptions(this))
            .into(findViewById<ImageView>(R.id.iv_live_background))
    }

    /**
     * The paused and offline states show the background blurred; the tag marks that the sharp
     * background has to be restored later.
     */
    fun setBlurBackground(url: String?) {
        // The tag is set before loading, so currentBackgroundTag reports the blur even while the
        // image is still on its way.
        setBackgroundTag("blur")
        // BlurTransformation takes a radius of 25 and a down-sampling factor of 3. It replaces the
        // default options used by setLiveBackground.
        Glide.with(this).load(url).apply(RequestOptions.bitmapTransform(BlurTransformation(25, 3)))
            .into(findViewById<ImageView>(R.id.iv_live_background))
    }

    fun currentBackgroundTag(): CharSequence? {
        // Any tag that is not a CharSequence, or no tag at all, gives null.
        return findViewById<View>(R.id.iv_live_background).tag as? CharSequence
    }

    fun setBackgroundTag(tag: CharSequence?) {
        findViewById<View>(R.id.iv_live_background).tag = tag
    }

    fun hideCoverView() {
        // Hides the cover along with both notices, undoing whichever of the two show methods below
        // ran last.
        findViewById<View>(R.id.v_cover).visibility = View.GONE
        findViewById<View>(R.id.tv_live_puse_notice).visibility = View.GONE
        findViewById<View>(R.id.tv_network_label).visibility = View.GONE
    }

    fun showLivePausedView() {
        // Only the pause notice is shown. A network label left visible by showNetworkErrorView
        // stays visible.
        findViewById<View>(R.id.v_cover).visibility = View.VISIBLE
        findViewById<View>(R.id.tv_live_puse_notice).visibility = View.VISIBLE
    }

    fun showNetworkErrorView() {
        // Only the network label is shown. A pause notice left visible stays visible.
        findViewById<View>(R.id.v_cover).visibility = View.VISIBLE
        findViewById<View>(R.id.tv_network_label).visibility = View.VISIBLE
    }

    fun setOwnerAvatar(avatar: String?) {
        Glide.with(this).load(getAvatarUrl(avatar, 40, this)).apply(getRequestOptions())
            .into(findViewById<ImageView>(R.id.iv_owner_avatar_container))
    }

    fun setOwnerGender(gender: Int) {
        val side = findViewById<ImageView>(R.id.iv_owner_avatar_side_circle)
        // Selected only when gender equals Gender.FEMALE.code. Any other value, unknown ones
        // included, gives the unselected state.
        side.isSelected = gender == Gender.FEMALE.code
    }

    fun setOwnerName(name: String?) {
        findViewById<TextView>(R.id.tv_owner_name).text = name
    }

    fun updateOwnerLevel(level: Int, rankText: String?) {
        findViewById<TextView>(R.id.tv_ranking_list).text = rankText
        // The level is stored under a key (the view's own id), separate from the view's plain tag.
        findViewById<View>(R.id.iv_owner_avatar_side_circle).setTag(R.id.iv_owner_avatar_side_circle, level)
    }

    fun setGuestNumber(number: String) {
        findViewById<TextView>(R.id.tv_guest_number).text = number
    }

    fun setVoiceScore(score: Long) {
        findViewById<TextView>(R.id.tv_live_score).text = score.toString()
    }

    fun showFollowed() {
        findViewById<View>(R.id.iv_like_owner).visibility = View.GONE
    }

    fun showFollowButton() {
        findViewById<View>(R.id.iv_like_owner).visibility = View.VISIBLE
    }

    /**
     * Same effect as showFollowed: the follow button is hidden.
     */
    fun hideLikeOwner() {
        showFollowed()
    }

    fun followOwner() {
        presenter.followOwner()
    }

    fun showGuard(guard: LiveGuest?) {
        findViewById<View>(R.id.fl_guard).visibility = View.VISIBLE
        // A null guard, or a guard with a null name, shows the frame with empty text.
        findViewById<TextView>(R.id.tv_guard_tips).text = guard?.name
    }

    fun hideGuard() {
        findViewById<View>(R.id.fl_guard).visibility = View.GONE
    }

    fun hideCommentLabel() {
        findViewById<View>(R.id.tv_comment_label).visibility = View.GONE
    }

    // ---- guest lists and chat ----

    fun setupGuestAvatarListView(adapter: GuestAdapter?) {
        // Kept so finishGuestRefresh can read the adapter's fresh flag.
        guestAdapter = adapter
        findViewById<RecyclerView>(R.id.table_view_guest_list).adapter = adapter
    }

    fun setupLinkGuestAvatarListView(adapter: LinkGuestAdapter?) {
        // Kept so showGuestSpeaking can find linked guests and redraw their rows.
        linkGuestAdapter = adapter
        findViewById<RecyclerView>(R.id.table_view_link_guest_list).adapter = adapter
    }

    fun setupTableViewChat(adapter: LiveChatAdapter?) {
        findViewById<RecyclerView>(R.id.table_view_chat).adapter = adapter
    }

    fun scrollChatToBottom(count: Int) {
        // Nothing to scroll to when the chat is empty. With count 5 the list scrolls to index 4,
        // the last row.
        if (count > 0) {
            findViewById<RecyclerView>(R.id.table_view_chat).scrollToPosition(count - 1)
        }
    }

    fun getFirstVisibleGuestPosition(): Int {
        val layoutManager = findViewById<RecyclerView>(R.id.table_view_guest_list).layoutManager as LinearLayoutManager
        // The cast expects the LinearLayoutManager that initRoomViews installed. The result is
        // RecyclerView.NO_POSITION (-1) when no row is laid out.
        return layoutManager.findFirstVisibleItemPosition()
    }

    /**
     * The left offset of the guest avatar at position, 0 when it is not on screen.
     */
    fun getGuestItemOffset(position: Int): Int {
        val layoutManager = findViewById<RecyclerView>(R.id.table_view_guest_list).layoutManager as LinearLayoutManager
        // The position and offset from these two methods are the pair that scrollGuestListTo
        // takes.
        return layoutManager.findViewByPosition(position)?.left ?: 0
    }

    fun scrollGuestListTo(position: Int, offset: Int) {
        val layoutManager = findViewById<RecyclerView>(R.id.table_view_guest_list).layoutManager as LinearLayoutManager
        // Puts the row at position offset pixels from the list's left edge, so a saved view can be
        // restored exactly.
        layoutManager.scrollToPositionWithOffset(position, offset)
    }

    /**
     * A loaded page ends the refresh; without more pages the list stops asking for the next one.
     */
    fun finishGuestRefresh() {
        // The tag is true only when an adapter is set and its fresh flag is false. A null adapter
        // or fresh == true gives false.
        findViewById<RecyclerView>(R.id.table_view_guest_list).tag = guestAdapter?.fresh == false
    }

    /**
     * Reads the flag kept by the touch listener in initRoomViews.
     */
    fun isGuestListTouching() = guestListTouching

    fun showOwnerSpeaking() {
        val side = findViewById<View>(R.id.iv_owner_avatar_side_circle)
        // The ring is shown at full alpha and then fades out.
        side.visibility = View.VISIBLE
        // A call made while a fade is running starts a new 500 ms fade from the ring's current
        // alpha.
        side.animate().alpha(0f).setDuration(500).withEndAction {
            // Alpha is set back to 1 after the fade so the next call starts fully visible. The
            // ring is then hidden until someone speaks again.
            side.alpha = 1f
            side.visibility = View.INVISIBLE
        }.start()
    }

    /**
     * Uid 0 in a volume report is this user.
     */
    fun showGuestSpeaking(speaker: IRtcEngineEventHandler.AudioVolumeInfo, selfId: Int) {
        // Any other uid is used as it is.
        val uid = if (speaker.uid == 0) selfId else speaker.uid
        // Nothing is shown before setupLinkGuestAvatarListView has supplied an adapter.
        val adapter = linkGuestAdapter ?: return
        val guests = adapter.getGuests()
        for (i in guests.indices) {
            if (guests[i].userId == uid) {
                // The volume value runs 0–255 and is mapped to alpha 0–1. For example, volume 128
                // gives 128 / 255 ≈ 0.5.
                guests[i].alpha = speaker.volume / 255f
                adapter.notifyItemChanged(i)
                // Only the first guest with that id is updated and redrawn. A speaker not on the
                // link list changes nothing.
                return
            }
        }
    }

    // ---- mic and link ----

    fun isMicMuted(): Boolean = findViewById<View>(R.id.iv_mute_control).isSelected

    fun showMicMuted() {
        // The mute button's selected flag is the only place this screen keeps the mute state;
        // isMicMuted reads it back.
        findViewById<View>(R.id.iv_mute_control).isSelected = true
    }

    fun showMicOpened() {
        findViewById<View>(R.id.iv_mute_control).isSelected = false
    }

    fun showLinkingView() {
        findViewById<View>(R.id.iv_mute_control).visibility = View.VISIBLE
    }

    fun hideLinkingView() {
        findViewById<View>(R.id.iv_mute_control).visibility = View.GONE
    }

    fun resetLinkButton() {
        // Brings back the mic-apply button that showLinkSuccess hides.
        findViewById<View>(R.id.iv_upper_wheat).visibility = View.VISIBLE
    }

    fun showLinkSuccess() {
        findViewById<View>(R.id.iv_upper_wheat).visibility = View.GONE
    }

    /**
     * The owner or a manager invited this user to the mic: accepting links, refusing tells the
     * inviter.
     */
    fun showLinkInvite(inviterId: Int, inviterName: String?) {
        // The dialog cannot be cancelled, so the user has to accept or refuse. Accepting passes
        // false, while startSelfLink passes true.
        AlertDialog.Builder(this)
            .setMessage("$inviterName 邀请你连麦互动")
            .setNegativeButton("拒绝") { _, _ -> presenter.rejectLinkInvite(inviterId, inviterName) }
            .setPositiveButton("接受") { _, _ -> presenter.sendLinkRequest(false) }
            .setCancelable(false)
            .show()
    }

    /**
     * This user linked themselves from their own card (a manager).
     */
    fun startSelfLink() {
        presenter.sendLinkRequest(true)
    }

    fun notifyLinked(name: String?) {
        // Only the gift receivers are refreshed; name is not used.
        presenter.refreshGiftReceivers()
    }

    /**
     * This user left the mic from their own card.
     */
    fun stopSelfLink() {
        presenter.onLinkEnded()
        // The quit message carries this user's own name from the presenter.
        presenter.sendLinkQuitMessage(presenter.selfUser.name)
    }

    /**
     * The owner or a manager put another guest on the mic: that guest is asked to join.
     */
    fun connectGuest(userId: Int) {
        // The greeting goes to that guest's userId with a null second argument.
        presenter.sendGreetingTo(userId, null)
    }

    fun sendAnnouncement(name: String?, byManager: Boolean) {
        // Both branches send msgType 12. Only the wording changes, crediting either the manager or
        // the voice actor.
        if (byManager) {
            presenter.sendMessage("场控钦点了 $name 参与连麦", 12)
        } else {
            presenter.sendMessage("声优钦点了 $name 参与连麦", 12)
        }
    }

    /**
     * The owner or a manager took another guest off the mic.
     */
    fun disconnectGuest(userId: Int, name: String?) {
        presenter.sendLinkEndMessage(userId)
        // The second argument is true whenever the current user is not the owner, meaning a
        // manager did it.
        presenter.sendLinkStoppedMessage(name, !presenter.isOwner())
    }

    fun setAnnouncement(name: String?) {
        // Sends the muted message for name; no announcement is set.
        presenter.sendMutedMessage(name)
    }

    fun notifyUnmuted(name: String?) {
        presenter.sendUnmutedMessage(name)
    }

    fun sendSystemNotice(content: String, msgType: Int, style: Int) {
        // Passes all three values to the presenter unchanged.
        presenter.sendMessage(content, msgType, style)
    }

    fun requestGuestAction(duration: Int, guestId: Int, guestName: String) {
        // Passes the duration and the guest's id and name to the presenter's kick call.
        presenter.kickGuestOut(duration, guestId, guestName)
    }

    // ---- chat input ----

    private fun showInputDialog() {
        // INVISIBLE keeps the bar's space in the layout while the dialog covers it.
        // showInputLayout brings it back.
        findViewById<View>(R.id.send_message_layout).visibility = View.INVISIBLE
        // "live_input" is the same tag that hideInputPanel looks up.
        showDialog(LiveInputDialogFragment.newInstance(), "live_input")
    }

    fun showInputLayout() {
        findViewById<View>(R.id.send_message_layout).visibility = View.VISIBLE
    }

    fun hideInputPanel() {
        val input = supportFragmentManager.findFragmentByTag("live_input") as? LiveInputDialogFragment
        // If no input dialog is showing under that tag, the cast gives null and nothing happens.
        input?.dismissInput()
    }

    /**
     * A message from the input dialog. Text with a blocked word is only shown to its sender.
     */
    fun showGiftTip(content: String, hasBlocked: Boolean) {
        // Type 1 is used for chat text. localOnly is true exactly when the text holds a blocked
        // word.
        presenter.sendMessage(content, 1, localOnly = hasBlocked)
        // Every message sent from the input also counts as a vote.
        presenter.voteLive()
    }

    /**
     * The keyboard raised the input by distance: the chat moves up with it.
     */
    fun moveMovableView(distance: Int, height: Int, offset: Int) {
        // The chat moves up by distance + height - offset. For example, distance 300, height 100
        // and offset 50 give translationY -350.
        findViewById<View>(R.id.view_movable).translationY = -(distance + height - offset).toFloat()
    }

    fun restoreSwipeView() {
        val movable = findViewById<View>(R.id.view_movable)
        // The reset task is posted to the view's queue instead of run here, so it runs on a later
        // pass of the main loop.
        movable.post(TranslationResetTask(movable))
        // The send bar hidden by showInputDialog is shown again right away.
        showInputLayout()
    }

    // ---- gifts ----

    fun isGiftPanelReady(): Boolean = findViewById<ViewPager>(R.id.vp_gifts).adapter != null

    fun setGiftPagerAdapter(adapter: GiftPagerAdapter) {
        findViewById<ViewPager>(R.id.vp_gifts).adapter = adapter
    }

    fun setReceiveGiftAvatarAdapter(adapter: LiveGuestAdapter) {
        // Kept so setReceiverCount can redraw the avatars.
        receiverAdapter = adapter
        findViewById<RecyclerView>(R.id.rcv_receive_gift_avatar).adapter = adapter
    }

    fun showGiftPanel() {
        findViewById<View>(R.id.v_gifts_panel).visibility = View.VISIBLE
    }

    fun hideGiftPanel() {
        findViewById<View>(R.id.v_gifts_panel).visibility = View.GONE
    }

    fun hideGiftsPanel() {
        // Same effect as hideGiftPanel.
        hideGiftPanel()
    }

    /**
     * "Select all" is offered only when there is more than the owner to choose.
     */
    fun setReceiverCount(count: Int) {
        // Count 1 hides the button and count 2 shows it.
        findViewById<View>(R.id.tv_all_microphone).visibility = if (count > 1) View.VISIBLE else View.GONE
        // All receiver rows are redrawn, whatever the count is.
        receiverAdapter?.notifyDataSetChanged()
    }

    fun setAllSelected(selected: Boolean) {
        // The presenter's flag and the button's selected state are always written together, so
        // they agree.
        presenter.isGuestMicOn = selected
        findViewById<View>(R.id.tv_all_microphone).isSelected = selected
    }

    fun setBalanceText(text: String) {
        findViewById<TextView>(R.id.tv_balance).text = text
    }

    /**
     * The gift grid reports the new balance after a gift is sent.
     */
    fun setMicLevel(balance: Int) {
        // Despite the name, the value is passed to the presenter as the balance.
        presenter.setBalance(balance)
    }

    /**
     * The gift receivers chosen in the panel.
     */
    fun getGuests(): List<LiveGuest> = presenter.getSelectedReceivers() ?: emptyList()

    /**
     * A combo sent by this user, shown at once.
     */
    fun showGiftCombo(combo: GiftCombo) {
        // Own combos go in through addSelfCombo and others' through addOtherCombo, so the layout
        // can treat the two apart.
        findViewById<GiftAnimatorLayout>(R.id.v_gift_container).addSelfCombo(combo)
    }

    /**
     * A combo from the room's messages.
     */
    fun playGiftCombo(combo: GiftCombo) {
        findViewById<GiftAnimatorLayout>(R.id.v_gift_container).addOtherCombo(combo)
    }

    fun sendGiftMessage(content: String, msgType: Int, style: Int, localOnly: Boolean = false) {
        // localOnly defaults to false, so a message is sent to the room unless a caller says
        // otherwise.
        presenter.sendMessage(content, msgType, style, localOnly)
    }

    /**
     * A queued gift combo (msgType 11) goes to the room as it is.
     */
    fun sendChatMessage(json: String) {
        // The JSON string is the only argument; no type or style is added here.
        presenter.sendMessage(json)
    }

    /**
     * A share gift with none left: sharing the room earns more.
     */
    fun pauseLive() {
        // The gift panel closes before the share dialog opens.
        hideGiftPanel()
        presenter.showShareDialog()
    }

    fun showAdGiftDetail(url: String?, roomId: String?) {
        hideGiftPanel()
        // "live_ad_gift" is the tag the detail page is shown under.
        showDialog(LiveAdGiftDetailFragment.newInstance(url, roomId), "live_ad_gift")
    }

    fun showCoinInsufficientDialog() {
        // The gift panel closes first, so the recharge dialog is not drawn over it.
        hideGiftPanel()
        AlertDialog.Builder(this)
            .setMessage("余额不足,快去充值")
            .setNegativeButton("取消", null)
            .setPositiveButton("充值") { _, _ -> presenter.openWallet() }
            .show()
    }

    fun showGiftBroadcast(broadcast: LiveGiftBroadcast) {
        val container = findViewById<View>(R.id.fl_gift_broadcast)
        // The live id is stored on the banner for openGiftBroadcast to read when it is tapped.
        container.tag = broadcast.liveId
        container.visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_broadcast_content).text = broadcast.content
        // Loaded without the default options used for the other images.
        Glide.with(this).load(broadcast.imageUrl).into(findViewById<ImageView>(R.id.iv_broadcast_gift_avatar))
    }

    fun hideGiftBroadcast() {
        findViewById<View>(R.id.fl_gift_broadcast).visibility = View.GONE
    }

    private fun openGiftBroadcast(view: View) {
        // A tag that is missing or not a String gives null.
        val liveId = view.tag as? String
        // With no live id to go to, a tap simply dismisses the banner.
        if (liveId.isNullOrEmpty()) {
            hideGiftBroadcast()
        } else {
            presenter.enterBroadcastLive(liveId)
        }
    }

    fun showAirborne(airBorne: LiveAirBorne) {
        val banner = findViewById<View>(R.id.ll_airboard_level)
        findViewById<TextView>(R.id.tv_airboard_level).text = airBorne.content
        banner.visibility = View.VISIBLE
        // Each call posts its own 3-second hide, so an earlier call's hide can close a banner
        // shown by a later call. releaseViews clears these pending hides.
        banner.postDelayed({ banner.visibility = View.GONE }, 3000L)
    }

    fun playLightingAnimation(level: Int, avatar: String?) {
        // Each tap adds one random drawable to the periscope layout.
        findViewById<PeriscopeLayout>(R.id.v_periscope).addRandomDrawable()
    }

    fun showVotedAnimation() {
        // The bubble uses the owner's avatar from the presenter's live info; a null owner gives a
        // null avatar.
        findViewById<PeriscopeLayout>(R.id.v_periscope).addAvatar(presenter.liveInfo.owner?.avatar)
    }

    // ---- red envelopes ----

    fun showRedEnvelopeCountdown(envelope: LiveRedEnvelope) {
        // Stored so a later tap on the countdown icon opens this envelope.
        redEnvelope = envelope
        findViewById<View>(R.id.fl_time_red_envelope).visibility = View.VISIBLE
        // The icon shows the avatar of the envelope's packager; a null packager loads null.
        Glide.with(this).load(envelope.packager?.avatar).apply(getRequestOptions())
            .into(findViewById<ImageView>(R.id.civ_time_red_envelope_avatar))
    }

    /**
     * Reads the countdown's visibility, so the result is only as current as the last show or hide
     * call.
     */
    fun isRedEnvelopeCountdownShowing() = findViewById<View>(R.id.fl_time_red_envelope).visibility == View.VISIBLE

    fun setRedEnvelopeCountdown(time: String) {
        findViewById<TextView>(R.id.tv_time_red_envelope).text = time
    }

    private fun showRedEnvelopeTime(seconds: Int) {
        // Minutes and seconds, each padded to two digits. For example, 125 seconds gives "02:05".
        setRedEnvelopeCountdown(String.format("%02d:%02d", seconds / 60, seconds % 60))
    }

    fun hideRedEnvelopeCountdown() {
        findViewById<View>(R.id.fl_time_red_envelope).visibility = View.GONE
    }

    fun showRedEnvelope(envelope: LiveRedEnvelope) {
        redEnvelope = envelope
        // The envelope is stored and its dialog opens at once.
        showLinkRequests()
    }

    /**
     * The latest red envelope of the room, opened from the chat or the countdown icon.
     */
    fun showLinkRequests() {
        // Does nothing until an envelope has been stored.
        val envelope = redEnvelope ?: return
        // The title is the packager's name and the message is the packet's total as text; a null
        // part leaves that line empty.
        AlertDialog.Builder(this)
            .setTitle(envelope.packager?.name)
            .setMessage(envelope.packet?.total?.toString())
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    // ---- dialogs ----

    fun showShareDialog(liveId: String?, isOwner: Boolean, ownerName: String?, ownerAvatar: String?) {
        showDialog(LiveShareDialogFragment.newInstance(liveId, isOwner, ownerName, ownerAvatar))
    }

    fun showRecordDialog(liveId: String?, isRecording: Boolean, ownerName: String?, imageUrl: String?) {
        showDialog(LiveRecordDialogFragment.newInstance(liveId, isRecording, ownerName, imageUrl))
    }

    fun showCategoryDialog(liveId: String?, ownerGender: Int) {
        showDialog(LiveCategoryDialogFragment.newInstance(liveId, ownerGender))
    }

    fun showUserInfo(liveId: String?, ownerId: Int, ownerName: String?, guestId: Int, selfId: Int, selfName: String?) {
        showDialog(LiveUserInfoDialogFragment.newInstance(liveId, ownerId, ownerName, guestId, selfId, selfName))
    }

    fun showGuestBillBoard(url: String?, liveId: String?) {
        // The reference is kept so dismissDialogAndRefresh can close this dialog later.
        val dialog = LiveGuestBillBoardDialogFragment.newInstance(url, liveId)
        billboardDialog = dialog
        showDialog(dialog)
    }

    /**
     * The billboard page asked for the gift list: the page closes and the gift panel opens.
     */
    fun dismissDialogAndRefresh() {
        // dismissAllowingStateLoss still works after the activity's state is saved. The field is
        // then cleared so a second call does nothing.
        billboardDialog?.dismissAllowingStateLoss()
        billboardDialog = null
        // After the page closes, the gift panel opens through the presenter.
        presenter.setupGiftPager()
    }

    fun showBanWords(liveId: String?, banWords: ArrayList<String>) {
        showDialog(LiveBanWordsDialogFragment.newInstance(liveId, banWords))
    }

    fun showBanWordsInput() {
        showDialog(LiveBanWordsInputDialog.newInstance())
    }

    /**
     * The ban-word input closed without a word: the list opens again once it is gone.
     */
    fun setMicMuted(delay: Boolean) {
        // The delay flag is passed to the presenter's showBanWords, which opens the list.
        presenter.showBanWords(delay)
    }

    fun sendNotice(word: String) {
        // The word is sent to the presenter to be added.
        presenter.sendBanWord(word)
    }

    /**
     * The word was removed on the server.
     */
    fun onBanWordAdded(word: String) {
        // Despite the name, the word is removed from the presenter's list.
        presenter.removeBanWord(word)
    }

    fun openPromotionPage(url: String?, liveId: String?) {
        // The promotion page reuses the billboard dialog, so dismissDialogAndRefresh can close it
        // too.
        showGuestBillBoard(url, liveId)
    }

    fun showQuitDialog(msg: String?) {
        // The kick message is shown by a separate activity, which reads it from the "kickMsg"
        // extra.
        val intent = Intent(this, LiveKickDialogActivity::class.java)
        intent.putExtra("kickMsg", msg)
        startActivity(intent)
    }

    private fun showGameMenu(anchor: View) {
        // Each of the four popup entries sends a different message through the presenter.
        GameMenuPopup.create(this)
            .onLanternClick { presenter.sendType32Message() }
            .onDiceClick { presenter.sendRandomGreeting() }
            .onDiceThreeClick { presenter.sendRandomCheer() }
            .onFingerGuessingClick { presenter.sendRandomLike() }
            .showAt(anchor)
    }

    /**
     * Stops the views' timers and animations when the room closes.
     */
    fun releaseViews() {
        // Each lookup uses a safe call, so a missing view is skipped instead of throwing.
        findViewById<Chronometer>(R.id.tv_time)?.stop()
        findViewById<GiftAnimatorLayout>(R.id.v_gift_container)?.clearEffects()
        // A view's handler is null while it is detached. When attached, every pending callback on
        // that handler is removed, including the airborne banner's delayed hide.
        findViewById<View>(R.id.ll_airboard_level)?.handler?.removeCallbacksAndMessages(null)
    }
}
