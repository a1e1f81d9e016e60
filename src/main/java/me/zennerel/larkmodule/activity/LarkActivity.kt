/*
 * Runs the screen of a sing-and-grab game room: a chat list, a player row, gift animations, a
 * timed grab button and a stop-singing button, lyric cards, a side panel and one-time guide
 * popups. Button taps go through onClick, or through throttled Rx click streams, to
 * LarkRoomPresenter, which is built with this activity. The public show and hide methods are never
 * called inside this class. They move views by sliding them from or to a multiple of screenWidth,
 * or by scaling them. The field singCardActive lets dispatchTouchEvent drag the lyric card.
 * Preference flags make each guide popup stop appearing once the user has acted on it, and
 * onDestroy cancels the looping guide animators and dismisses their popups.
 */
package me.zennerel.larkmodule.activity

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.BaseInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import app.base.BaseWebActivity
import app.base.ImageOptionsProvider
import app.model.types.Gender
import app.util.PrefsUtils
import app.util.UiUtils
import app.util.layoutFullScreenSupport
import app.main.lark.R
import lark.invite.LarkInviteHelper
import app.lark.list.ChatAdapter
import app.lark.list.PlayerListAdapter
import quickchat.popup.QuickChatPopup
import app.lark.LarkRoomPresenter
import lark.scroll.ChatScrollListener
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding2.view.RxView
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import me.zennerel.core.model.gift.GiftCombo
import me.zennerel.larkmodule.fragment.LarkHelpDialogFragment
import me.zennerel.larkmodule.fragment.LarkInputDialogFragment
import me.zennerel.larkmodule.fragment.LarkQuitDialogFragment
import me.zennerel.larkmodule.fragment.LarkUserInfoDialogFragment
import me.zennerel.larkmodule.model.SongModel
import me.zennerel.larkmodule.widget.AverageLinearLayoutManager
import me.zennerel.larkmodule.widget.LarkCountDownButton
import me.zennerel.larkmodule.widget.LarkGiftAnimatorLayout
import me.zennerel.larkmodule.widget.LarkSingingView
import me.zennerel.larkmodule.widget.RoundFourImageView

/**
 * Acts as its own click listener, so every plain button wired in initViews meets in a single
 * onClick that branches on the view id.
 */
class LarkActivity : BaseWebActivity(), View.OnClickListener {

    /**
     * Created on first use without locking, so it must only be touched from the main thread; the
     * first touch comes in initViews before initRoomInfo.
     */
    val presenter: LarkRoomPresenter by lazy(LazyThreadSafetyMode.NONE) { LarkRoomPresenter(this) }

    /**
     * Both overrides return a fixed false, which turns off whatever the base activity gates on
     * them for this screen.
     */
    override fun shouldHandleInvite(): Boolean {
        return false
    }

    override fun isTokenInviteEnabled(): Boolean {
        return false
    }

    // The game room cannot be left with the back key; quitting goes through the quit dialog
    override fun onBackPressed() {}

    /**
     * Replaced with a new fragment on every showInputView call; reading it before the first call
     * throws UninitializedPropertyAccessException.
     */
    lateinit var inputDialog: LarkInputDialogFragment
    /**
     * Replaced on every showUserInfo call, with the same lateinit rule as inputDialog.
     */
    lateinit var userInfoDialog: LarkUserInfoDialogFragment
    /**
     * Holds only the most recently created quick-message popup; showInputPopup overwrites it each
     * time.
     */
    var inputPopupHelper: QuickChatPopup? = null

    /**
     * Display width in pixels, set in initViews and still 0 before that. Cards are parked at
     * -screenWidth or +screenWidth, and the two countdown buttons slide by a third of it.
     */
    private var screenWidth = 0f
    /**
     * X position of ACTION_DOWN; measures the total drag against the 9 px dead zone.
     */
    private var touchStartX = 0
    /**
     * X position of the previous touch event; each move shifts the card by the distance since this
     * value.
     */
    private var lastTouchX = 0
    /**
     * True from showSingCard until hideAllPanels; while it is false, dispatchTouchEvent passes
     * events through without touching the lyric card.
     */
    private var singCardActive = false

    /**
     * The grab button and the stop-singing button share this one popup and its animator, so at
     * most one of their guides is on screen at a time.
     */
    private var topGuidePopup: PopupWindow? = null
    private var topGuideAnimator: ObjectAnimator? = null

    /**
     * The lyric-card guide, shown below the card or below the singer row by showSongGuide.
     */
    private var songGuidePopup: PopupWindow? = null
    private var songGuideAnimator: ObjectAnimator? = null
    /**
     * Records the isSing argument of the last showSongGuide call. When it is true, swiping the
     * card away also dismisses the guide and stores lark_song_card_hide.
     */
    private var songGuideShowing = false

    /**
     * Set from showSingingPlayer. While it is true, snapping the lyric card back does not bring up
     * the hide guide.
     */
    private var singerIsOther = false
    /**
     * Only updateSubtitle writes this value; nothing in this class draws it.
     */
    var subtitle: CharSequence? = null
        private set

    /**
     * Milliseconds used by every slide and scale animation in this class.
     */
    private val animDuration: Long = 300
    private val linearInterpolator = LinearInterpolator()
    /**
     * Used only by showAsideWithInterpolator when left is true; everything else uses the linear
     * interpolator.
     */
    private val overshootInterpolator = OvershootInterpolator()

    /**
     * setContentView must come before initViews, because initViews looks views up with non-null
     * types. initViews comes before initRoomInfo so that screenWidth and the click wiring exist
     * before the room starts. FLAG_KEEP_SCREEN_ON keeps the display awake while this window is
     * visible.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutFullScreenSupport(android.R.color.transparent)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.lark_activity)
        initViews()
        presenter.initRoomInfo()
    }

    fun initViews() {
        // The input field's default text is replaced only when LarkInviteHelper holds a non-null
        // hint; the lookup is nullable, so a layout without tv_input is skipped.
        val hint = LarkInviteHelper.larkHint
        if (hint != null) {
            findViewById<TextView?>(R.id.tv_input)?.let {
                it.text = hint
            }
        }
        // widthPixels converted to Float, so the thirds and fifths computed from it keep their
        // fractions, for example 1080 / 3 = 360.0.
        screenWidth = resources.displayMetrics.widthPixels.toFloat()
        // Each of these views reaches onClick; the gift and input views are wired separately below
        // through Rx.
        findViewById<TextView>(R.id.tv_quick).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_quit).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_help).setOnClickListener(this)
        findViewById<LarkCountDownButton>(R.id.v_vie).setOnClickListener(this)
        findViewById<LarkCountDownButton>(R.id.v_stop_sing).setOnClickListener(this)
        findViewById<RoundFourImageView>(R.id.iv_aside_avatar).setOnClickListener(this)
        findViewById<RoundFourImageView>(R.id.iv_singing_avatar).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_singing_mute).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_hp).setOnClickListener(this)

        // Tapping a sender in a gift animation passes that uid to presenter.showEnergy, the same
        // call made when the aside avatar or the singing avatar is tapped.
        findViewById<LarkGiftAnimatorLayout>(R.id.giftAnimatorLayout).setGiftAnimItemClickListener(object : LarkGiftAnimatorLayout.OnSenderClickListener {
            override fun onSenderClick(uid: Int) {
                presenter.showEnergy(uid)
            }
        })

        // throttleFirst lets the first tap through and drops any others within 500 ms, so rapid
        // tapping calls sendGift at most once per half second. The subscription is handed to
        // presenter.addDisposable rather than kept here.
        presenter.addDisposable(RxView.clicks(findViewById<ImageView>(R.id.iv_bixin))
                .throttleFirst(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                    presenter.sendGift()
        })

        // A 1000 ms throttle keeps a double tap from opening two input dialogs.
        presenter.addDisposable(RxView.clicks(findViewById<TextView>(R.id.tv_input))
                .throttleFirst(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                    showInputView()
        })
        // The stop button's image is set once here; the grab button's image is changed later by
        // showVieCountdown and setVieContentRes.
        findViewById<LarkCountDownButton>(R.id.v_stop_sing).setContentRes(R.drawable.lark_game_stop_sing)
    }

    override fun onClick(v: View?) {
        // A null view falls through to the empty else branch.
        when (v?.id) {
            R.id.tv_quick -> showInputPopup()
            R.id.iv_quit -> showQuitDialog()
            R.id.iv_help -> showHelpDialog()
            R.id.v_vie -> {
                // The first tap stores a flag that stops showVie from showing its guide again; the
                // stop button below does the same with its own key.
                PrefsUtils.putBoolean2(this, "show_popup_start_sing", true)
                presenter.notifyStageStart()
            }
            R.id.v_stop_sing -> {
                PrefsUtils.putBoolean2(this, "show_popup_stop_sing", true)
                presenter.finishSinging()
            }
            R.id.iv_aside_avatar -> {
                // The uid tag is written by showAsideAvatar's non-remote branch, which is also the
                // only place that makes this avatar visible. The cast to Int throws if no tag was
                // ever set.
                val uid = findViewById<RoundFourImageView>(R.id.iv_aside_avatar).getTag(R.id.lark_uid) as Int
                presenter.showEnergy(uid)
            }
            R.id.iv_singing_avatar -> {
                // The tag is written by showSingingPlayer before the singing row is shown.
                val uid = findViewById<RoundFourImageView>(R.id.iv_singing_avatar).getTag(R.id.lark_uid) as Int
                presenter.showEnergy(uid)
            }
            R.id.tv_singing_mute -> toggleMute()
            else -> {}
        }
    }

    fun setHpText(prize: Int) {
        findViewById<TextView>(R.id.tv_hp).text = prize.toString()
    }

    /**
     * Only the clickable flag changes; the click listeners and Rx subscriptions stay attached, so
     * enableButtons restores the same behaviour. Nullable lookups skip any view the layout lacks.
     */
    fun enableButtons() {
        findViewById<TextView?>(R.id.tv_quick)?.isClickable = true
        findViewById<TextView?>(R.id.tv_input)?.isClickable = true
        findViewById<ImageView?>(R.id.iv_bixin)?.isClickable = true
    }

    fun disableButtons() {
        findViewById<TextView?>(R.id.tv_quick)?.isClickable = false
        findViewById<TextView?>(R.id.tv_input)?.isClickable = false
        findViewById<ImageView?>(R.id.iv_bixin)?.isClickable = false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result to the presenter with the fixed tag "lark" after the base class has
        // handled it.
        presenter.handlePermissionResult(this, "lark", requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        UiUtils.setClipboardText("")
    }

    /**
     * The guide animators repeat forever, so they are cancelled here, and their popups are
     * dismissed while the window still exists. A PopupWindow still showing when its activity is
     * destroyed is reported as a leaked window. presenter.leave runs before super.onDestroy.
     */
    override fun onDestroy() {
        findViewById<LarkGiftAnimatorLayout?>(R.id.giftAnimatorLayout)?.clearEffects()
        topGuideAnimator?.cancel()
        topGuidePopup?.dismiss()
        songGuideAnimator?.cancel()
        songGuidePopup?.dismiss()
        presenter.leave()
        super.onDestroy()
    }

    /**
     * Adds a temporary 28 dp icon at tv_hp's left edge, 32 dp below the top of the content frame.
     * It rises 200 px and fades to 0 alpha over 2 s, then removes itself. At density 3 the icon is
     * 84 px and the top margin is 96 px.
     */
    fun showHpFloat() {
        val image = ImageView(this)
        image.setImageResource(R.drawable.lark_game_hp)
        image.scaleType = ImageView.ScaleType.CENTER_INSIDE
        val displayMetrics = resources.displayMetrics
        val imageSize = (28 * displayMetrics.density).toInt()
        val params = FrameLayout.LayoutParams(imageSize, imageSize)
        val left = findViewById<TextView>(R.id.tv_hp).left
        val marginTop: Int = (32 * resources.displayMetrics.density).toInt()
        params.setMargins(left, marginTop, 0, 0)
        params.gravity = Gravity.START
        findViewById<ViewGroup>(android.R.id.content).addView(image, params)
        image.animate().translationY(-200f).alpha(0f).setDuration(2000).withEndAction {
            // The lookup is nullable, so the removal is skipped if the content frame can no longer
            // be found when the animation ends.
            findViewById<ViewGroup?>(android.R.id.content)?.removeView(image)
        }.start()
    }


    /**
     * A new fragment is created on every call and stored in inputDialog, so the field always
     * points at the latest dialog.
     */
    fun showInputView() {
        inputDialog = LarkInputDialogFragment.newInstance()
        showDialog(inputDialog)
    }

    fun sendChatMessage(content: String) {
        // The presenter's current ban flag is sent with each typed message.
        presenter.sendChatMessage(content, presenter.isBanned)
    }

    fun showInputPopup() {
        if (inputPopupHelper != null) {
            inputPopupHelper = null
        }
        // Quick messages go out with the same presenter.isBanned flag as typed ones.
        inputPopupHelper = QuickChatPopup(this) { message -> presenter.sendChatMessage(message, presenter.isBanned) }
        // The popup is anchored to the chat input field.
        inputPopupHelper?.showAt(findViewById<TextView>(R.id.tv_input))
    }

    /**
     * The mute button's selected state is the only record of the mute state here. Selected means
     * remote audio is muted and the label reads lark_unmute; showSingingPlayer resets it to
     * unselected.
     */
    fun toggleMute() {
        if (findViewById<TextView>(R.id.tv_singing_mute).isSelected) {
            findViewById<TextView>(R.id.tv_singing_mute).isSelected = false
            findViewById<TextView>(R.id.tv_singing_mute).setText(R.string.lark_mute)
            presenter.unmuteRemoteAudio()
        } else {
            findViewById<TextView>(R.id.tv_singing_mute).isSelected = true
            findViewById<TextView>(R.id.tv_singing_mute).setText(R.string.lark_unmute)
            presenter.muteRemoteAudio()
        }
    }

    fun showQuitDialog() {
        // Shown under the tag "quit"; the other dialogs are shown without a tag.
        showDialog(LarkQuitDialogFragment.newInstance(), "quit")
    }

    fun showHelpDialog() {
        showDialog(LarkHelpDialogFragment.newInstance())
    }

    fun showUserInfo(uid: Int, statType: Int, sessionId: String?) {
        // A new fragment is built for each call with the given uid, statType and sessionId, and
        // stored in userInfoDialog.
        userInfoDialog = LarkUserInfoDialogFragment.newInstance(uid, statType, sessionId)
        showDialog(userInfoDialog)
    }

    fun setUpChatAdapter(adapter: ChatAdapter) {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        // stackFromEnd anchors the list to the bottom, so a short chat sits just above the input
        // area and new rows push older ones up.
        layoutManager.setStackFromEnd(true)
        findViewById<RecyclerView>(R.id.recycler_chat).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recycler_chat).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recycler_chat).adapter = adapter;
        findViewById<RecyclerView>(R.id.recycler_chat).addOnScrollListener(ChatScrollListener())
    }

    fun showVie() {
        // The button starts one third of the screen to the right, for example 360 px on a 1080 px
        // display, and slides to 0 in animDuration. It stays disabled until showVieCountdown
        // enables it.
        findViewById<LarkCountDownButton>(R.id.v_vie).translationX = screenWidth / 3
        findViewById<LarkCountDownButton>(R.id.v_vie).isEnabled = false
        findViewById<LarkCountDownButton>(R.id.v_vie).visibility = View.VISIBLE
        findViewById<LarkCountDownButton>(R.id.v_vie).animate().translationX(0f)
                .setDuration(animDuration).start()
        // The guide appears only until the user has tapped the grab button once.
        if (!PrefsUtils.getBoolean2(this, "show_popup_start_sing", false)) {
            showVieGuide(true, findViewById<LarkCountDownButton>(R.id.v_vie))
        }
    }

    fun showVieGuide(isStart: Boolean, v: View) {
        // Returns early while the shared guide popup is already showing, so neither the text nor
        // the animator is replaced.
        if (topGuidePopup?.isShowing == true) {
            return
        }
        val view = LayoutInflater.from(this).inflate(R.layout.lark_pop_guide, null)
        val guideTxt = view.findViewById<TextView>(R.id.tv_lark_guide)
        topGuidePopup = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        topGuidePopup?.isFocusable = false
        topGuidePopup?.isOutsideTouchable = false
        topGuidePopup?.animationStyle = android.R.style.Animation_Dialog
        // One of two fixed texts is chosen, depending on whether the anchor is the grab button or
        // the stop button.
        if (isStart) {
            guideTxt.text = "点击开抢"
        } else {
            guideTxt.text = "唱完点结束"
        }

        topGuidePopup?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // The content is measured before it is shown, so the popup's size is known for centring.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val popWidth = view.measuredWidth
        val popHeight = view.measuredHeight
        val location = IntArray(2)
        // Position the popup centered above the anchor once it has been laid out
        v.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself on its first call, so the popup is placed only once.
                // x = anchor left + half the anchor width - half the popup width, and y = anchor
                // top - popup height. An anchor at x 800 with width 200 and a popup 300 wide gives
                // x = 750.
                v.viewTreeObserver.removeOnGlobalLayoutListener(this)
                v.getLocationOnScreen(location)
                topGuidePopup?.showAtLocation(v, Gravity.NO_GRAVITY, location[0] + v.width / 2 - popWidth / 2, location[1] - popHeight)
            }
        });

        // Moves the text from its rest position to -30 px and back over 1500 ms, repeating without
        // end until hideVieButton, hideStopSingCard or onDestroy cancels it.
        topGuideAnimator = ObjectAnimator.ofFloat(guideTxt, "translationY", guideTxt.translationY, -30f, guideTxt.translationY)
        topGuideAnimator?.duration = 1500
        topGuideAnimator?.repeatCount = ValueAnimator.INFINITE
        topGuideAnimator?.start()

    }

    fun showVieCountdown() {
        // Sets the button's image, makes it tappable for the first time since showVie, and passes
        // a 9000 ms countdown.
        findViewById<LarkCountDownButton>(R.id.v_vie).setContentRes(R.drawable.lark_game_vie_text)
        findViewById<LarkCountDownButton>(R.id.v_vie).isEnabled = true
        findViewById<LarkCountDownButton>(R.id.v_vie).startCountDown(9000)
    }

    fun hideVieButton() {
        // The guide popup is dismissed even when the button is already gone; only the slide-out is
        // skipped in that case.
        topGuidePopup?.dismiss()
        if (findViewById<LarkCountDownButton>(R.id.v_vie).visibility == View.GONE) {
            return
        } else {
            // The button is disabled first, so it cannot be tapped during the 300 ms slide to the
            // right. It becomes GONE only when the slide ends.
            findViewById<LarkCountDownButton>(R.id.v_vie).isEnabled = false
            findViewById<LarkCountDownButton>(R.id.v_vie).stopCountDown()
            findViewById<LarkCountDownButton>(R.id.v_vie).animate().translationX(screenWidth / 3)
                    .setDuration(animDuration).withEndAction {
                        findViewById<LarkCountDownButton>(R.id.v_vie).visibility = View.GONE
                    }.start()
            topGuideAnimator?.cancel()
        }
    }

    fun setVieContentRes(resId: Int) {
        findViewById<LarkCountDownButton>(R.id.v_vie).setContentRes(resId)
    }

    // While the lyric card is shown, horizontal drags slide it; releasing past 2/5 of the screen hides it
    @SuppressLint("ClickableViewAccessibility")
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (!singCardActive) {
            return super.dispatchTouchEvent(ev)
        }
        // Touch coordinates are read in integer pixels; the lyric card moves only by whole-pixel
        // deltas.
        val currentX = ev.x.toInt()
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                touchStartX = currentX
                lastTouchX = currentX
            }
            MotionEvent.ACTION_UP -> {
                touchStartX = 0
                lastTouchX = 0
                // x includes the drag offset. On a 1080 px display the threshold is -432, so a
                // card released at x -500 is pushed fully off to -1080, and one released at -300
                // snaps back to 0.
                if (findViewById<RelativeLayout>(R.id.fl_song_card_sing).x < -screenWidth * 2 / 5) {
                    findViewById<RelativeLayout>(R.id.fl_song_card_sing).translationX = -screenWidth
                    if (songGuideShowing) {
                        songGuideAnimator?.cancel()
                        songGuidePopup?.dismiss()
                        PrefsUtils.putBoolean2(this, "lark_song_card_hide", true)
                    }
                } else {
                    findViewById<RelativeLayout>(R.id.fl_song_card_sing).translationX = 0f
                    songGuideAnimator?.cancel()
                    songGuidePopup?.dismiss()
                    // The hide guide is shown again only while the user is the singer and has
                    // never swiped the card away. Marking lark_song_card_show also stops
                    // showSingingPlayer from showing the reveal guide later.
                    if (!singerIsOther && !PrefsUtils.getBoolean2(this, "lark_song_card_hide", false)) {
                        PrefsUtils.putBoolean2(this, "lark_song_card_show", true)
                        showSongGuide(true, findViewById<RelativeLayout>(R.id.fl_song_card_sing))
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val dragMove = currentX - touchStartX
                val touchMove = currentX - lastTouchX
                // A 9 px dead zone around the down point stops small jitters from moving the card.
                // Past it, each move adds the delta since the previous event, and only while the
                // card is at or left of 0. Down at 500, then 505 (ignored), then 490 moves the
                // card by -15.
                if (Math.abs(dragMove) > 9f) {
                    if (findViewById<RelativeLayout>(R.id.fl_song_card_sing).translationX <= 0) {
                        findViewById<RelativeLayout>(R.id.fl_song_card_sing).translationX = findViewById<RelativeLayout>(R.id.fl_song_card_sing).translationX + touchMove
                    }
                }
                lastTouchX = currentX
            }
        }
        // Every event still reaches super, so views under the card receive the gesture as well.
        return super.dispatchTouchEvent(ev)
    }


    fun showLeadCard(singerModel: SongModel, sCount: String) {
        // The avatar URL is built with size argument 24; the singing and aside avatars use 55.
        Glide.with(this).load(app.base.buildAvatarUrl(singerModel.singer.avatar, 24, this))
                .apply(ImageOptionsProvider.avatarOptions(this))
                .into(findViewById<CircleImageView>(R.id.iv_lead_avatar))
        findViewById<TextView>(R.id.tv_lead_name).text = singerModel.singer.name
        findViewById<TextView>(R.id.tv_lead_lyric).text = singerModel.lyric
        // Shows the song name inside 《》 followed by the artist.
        findViewById<TextView>(R.id.tv_lead_artist).text = "《${singerModel.name}》 ${singerModel.artist}"
        findViewById<TextView>(R.id.tv_round).text = sCount
        // The card enters from the left edge, and hideSongCardLead sends it out to the right.
        // Setting it VISIBLE after the animation starts still shows the slide, because the
        // animation runs from the next frame.
        findViewById<RelativeLayout>(R.id.fl_song_card_lead).translationX = -screenWidth
        findViewById<RelativeLayout>(R.id.fl_song_card_lead).animate().translationX(0f)
                .setDuration(animDuration).start()
        findViewById<RelativeLayout>(R.id.fl_song_card_lead).visibility = View.VISIBLE
    }

    fun hideSongCardLead() {
        // Returns early when the card is already gone, so a repeated call does not restart the
        // exit slide.
        if (findViewById<RelativeLayout>(R.id.fl_song_card_lead).visibility == View.GONE) {
            return
        } else {
            findViewById<RelativeLayout>(R.id.fl_song_card_lead).animate().translationX(screenWidth)
                    .setDuration(animDuration).withEndAction {
                        findViewById<RelativeLayout>(R.id.fl_song_card_lead).visibility = View.GONE
                    }.start()
        }
    }

    fun showSingCard(singerModel: SongModel, isShow: Boolean) {
        // Turns on the card dragging in dispatchTouchEvent before the card is placed.
        singCardActive = true
        findViewById<TextView>(R.id.tv_lyric_first).text = singerModel.lyric
        findViewById<TextView>(R.id.tv_lyric_next).text = singerModel.nextLyric
        findViewById<RelativeLayout>(R.id.fl_song_card_sing).translationX = -screenWidth
        findViewById<RelativeLayout>(R.id.fl_song_card_sing).visibility = View.VISIBLE
        // When isShow is false, the card stays visible but parked at -screenWidth, fully off
        // screen, so the user can drag it in by hand.
        if (isShow) {
            findViewById<RelativeLayout>(R.id.fl_song_card_sing).animate().translationX(0f)
                    .setDuration(animDuration).start()
        }
    }

    fun showSongGuide(isSing: Boolean, v: View) {
        // Returns early while a lyric guide is showing, so songGuideShowing keeps the value of the
        // popup actually on screen.
        if (songGuidePopup?.isShowing == true) {
            return
        }
        songGuideShowing = isSing
        val view = LayoutInflater.from(this)
                .inflate(R.layout.lark_pop_card_guide, null)
        val guideBg = view.findViewById<LinearLayout>(R.id.ll_lark_song_card_guide)
        val guideIcon = view.findViewById<ImageView>(R.id.iv_lark_song_card_guide)
        val guideTxt = view.findViewById<TextView>(R.id.tv_lark_song_card_guide)

        songGuidePopup = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        songGuidePopup?.isFocusable = false
        songGuidePopup?.isOutsideTouchable = false
        songGuidePopup?.animationStyle = android.R.style.Animation_Dialog
        // isSing picks the guide for swiping the card away; otherwise the guide for pulling it in
        // is shown.
        if (isSing) {
            guideTxt.text = "左滑收起歌词"
            guideIcon.setImageResource(R.drawable.lark_guide_hide_song_card)
        } else {
            guideTxt.text = "右滑查看歌词"
            guideIcon.setImageResource(R.drawable.lark_guide_look_song_card)
        }

        songGuidePopup?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Dropped below the anchor, 30 dp down from its bottom edge.
        songGuidePopup?.showAsDropDown(v, 0, UiUtils.dpToPx(this, 30f))

        // The background swings from its rest position to -30 px and back every 1500 ms, forever,
        // until cancelled.
        songGuideAnimator = ObjectAnimator.ofFloat(guideBg, "translationX", guideBg.translationX, -30f, guideBg.translationX)
        songGuideAnimator?.duration = 1500
        songGuideAnimator?.repeatCount = ValueAnimator.INFINITE
        songGuideAnimator?.start()
    }

    fun scrollChatToPosition(position: Int) {
        // Posting delays the scroll until pending layout has run, so a position that was just
        // added already exists.
        findViewById<RecyclerView>(R.id.recycler_chat).post {
            findViewById<RecyclerView>(R.id.recycler_chat).smoothScrollToPosition(position)
        }
    }

    fun setupPlayers(playerListAdapter: PlayerListAdapter) {
        // The player row is laid out horizontally; the layout manager's count argument is 6.
        val averageLinearLayoutManager = AverageLinearLayoutManager(this, 6, RecyclerView.HORIZONTAL)
        averageLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL)
        findViewById<RecyclerView>(R.id.recycler_player).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recycler_player).layoutManager = averageLinearLayoutManager
        findViewById<RecyclerView>(R.id.recycler_player).adapter = playerListAdapter
    }

    /**
     * Only stores the text; no view is updated here.
     */
    fun updateSubtitle(text: CharSequence) {
        subtitle = text
    }

    fun playGift(combo: GiftCombo) {
        // Combos from this user go to addSelfCombo and those from others to addOtherCombo, so the
        // animation layout can treat them apart.
        findViewById<LarkGiftAnimatorLayout>(R.id.giftAnimatorLayout).addSelfCombo(combo)
    }

    fun addGift(combo: GiftCombo) {
        findViewById<LarkGiftAnimatorLayout>(R.id.giftAnimatorLayout).addOtherCombo(combo)
    }

    fun showStopSing() {
        // Slides in from a third of the screen to the right. The 18000 ms countdown is started in
        // the end action, so it begins only after the slide has finished.
        findViewById<LarkCountDownButton>(R.id.v_stop_sing).translationX = screenWidth / 3
        findViewById<LarkCountDownButton>(R.id.v_stop_sing).visibility = View.VISIBLE
        findViewById<LarkCountDownButton>(R.id.v_stop_sing).animate().translationX(0f)
                .setDuration(animDuration).withEndAction { findViewById<LarkCountDownButton>(R.id.v_stop_sing).startCountDown(18000) }
        // This shares the top guide popup with the grab button; if that guide is still showing,
        // showVieGuide returns without adding a stop guide.
        if (!PrefsUtils.getBoolean2(this, "show_popup_stop_sing", false)) {
            showVieGuide(false, findViewById<LarkCountDownButton>(R.id.v_stop_sing))
        }
    }

    /**
     * Returns early when the button is already gone. Otherwise it stops the countdown, slides the
     * button back out by a third of the screen, and clears the shared top guide.
     */
    fun hideStopSingCard() {
        if (findViewById<LarkCountDownButton>(R.id.v_stop_sing).visibility == View.GONE) {
            return
        } else {
            findViewById<LarkCountDownButton>(R.id.v_stop_sing).stopCountDown()
            findViewById<LarkCountDownButton>(R.id.v_stop_sing).animate().translationX(screenWidth / 3)
                    .setDuration(animDuration).withEndAction {
                        findViewById<LarkCountDownButton>(R.id.v_stop_sing).visibility = View.GONE
                    }.start()
            topGuideAnimator?.cancel()
            topGuidePopup?.dismiss()
        }
    }

    fun showSingingPlayer(uid: Int, avatar: String?, gender: Int, isMine: Boolean) {
        // When another user is singing, the mute control is hidden and the snap-back guide in
        // dispatchTouchEvent stays off.
        singerIsOther = !isMine
        if (isMine) {
            findViewById<TextView>(R.id.tv_singing_mute).visibility = View.VISIBLE
            // Each new turn starts with the button unselected and labelled lark_mute.
            findViewById<TextView>(R.id.tv_singing_mute).isSelected = false
            findViewById<TextView>(R.id.tv_singing_mute).setText(R.string.lark_mute)
        } else {
            findViewById<TextView>(R.id.tv_singing_mute).visibility = View.GONE
        }

        // Only the male gender code gives true; every other code, unknown ones included, gives
        // false.
        if (gender == Gender.MALE.code) {
            findViewById<RoundFourImageView>(R.id.iv_singing_avatar).gender = true
        } else {
            findViewById<RoundFourImageView>(R.id.iv_singing_avatar).gender = false
        }
        // The tag supplies the uid read by onClick when this avatar is tapped.
        findViewById<RoundFourImageView>(R.id.iv_singing_avatar).setTag(R.id.lark_uid, uid)
        Glide.with(this@LarkActivity).load(app.base.buildAvatarUrl(avatar, 55, this@LarkActivity))
                .apply(ImageOptionsProvider.avatarOptions(this@LarkActivity))
                .into(findViewById<RoundFourImageView>(R.id.iv_singing_avatar))
        findViewById<LinearLayout>(R.id.ll_player_singing).translationX = -screenWidth
        findViewById<LinearLayout>(R.id.ll_player_singing).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_player_singing).animate().translationX(0f)
                .setDuration(animDuration).withEndAction {
                    // The singing wave starts only after the row has finished sliding in. The
                    // reveal guide follows only on the user's own turn, and only until
                    // lark_song_card_show has been stored.
                    findViewById<LarkSingingView>(R.id.v_singing_wave).start()
                    if (isMine && !PrefsUtils.getBoolean2(this, "lark_song_card_show", false)) {
                        showSongGuide(false, findViewById<LinearLayout>(R.id.ll_player_singing))
                    }
                }
    }

    fun hideAsideAnimated() {
        // Shrinks the panel to scale 0 and then clears its image and hides it. The scale is left
        // at 0, which showAsideWithInterpolator resets directly and the scale-in methods animate
        // back to 1.
        findViewById<LinearLayout>(R.id.ll_aside).animate().scaleX(0f).scaleY(0f).setInterpolator(linearInterpolator)
                .setDuration(animDuration).withEndAction {
                    findViewById<RoundFourImageView>(R.id.iv_aside_avatar).visibility = View.GONE
                    findViewById<ImageView>(R.id.iv_aside_content).setImageResource(0)
                    findViewById<LinearLayout>(R.id.ll_aside).visibility = View.GONE
                }.start()
    }

    fun slideOutAside() {
        // Slides the panel off to the right and clears it when the slide ends; its translation
        // stays at screenWidth until a show method sets it.
        findViewById<LinearLayout>(R.id.ll_aside).animate().translationX(screenWidth)
                .setInterpolator(linearInterpolator)
                .setDuration(animDuration).withEndAction {
                    findViewById<RoundFourImageView>(R.id.iv_aside_avatar).visibility = View.GONE
                    findViewById<ImageView>(R.id.iv_aside_content).setImageResource(0)
                    findViewById<LinearLayout>(R.id.ll_aside).visibility = View.GONE
                }.start()
    }

    fun showAsideWithInterpolator(resId: Int, left: Boolean) {
        findViewById<RoundFourImageView>(R.id.iv_aside_avatar).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_aside_content).setImageResource(resId)
        // The panel enters from -screenWidth. Its scale is reset to 1, because hideAsideAnimated
        // can leave it at 0.
        findViewById<LinearLayout>(R.id.ll_aside).translationX = -screenWidth
        findViewById<LinearLayout>(R.id.ll_aside).scaleX = 1f
        findViewById<LinearLayout>(R.id.ll_aside).scaleY = 1f
        findViewById<LinearLayout>(R.id.ll_aside).visibility = View.VISIBLE
        val interpolator: BaseInterpolator
        // left chooses the overshoot interpolator, which carries the panel past 0 before it
        // settles; otherwise the slide is linear.
        if (left) {
            interpolator = overshootInterpolator
        } else {
            interpolator = linearInterpolator
        }
        findViewById<LinearLayout>(R.id.ll_aside).animate().translationX(0f)
                .setInterpolator(interpolator)
                .setDuration(animDuration).start()
    }

    /**
     * Hides the panel at once, with no animation, and clears its image.
     */
    fun hideAside() {
        findViewById<ImageView>(R.id.iv_aside_content).setImageResource(0)
        findViewById<LinearLayout>(R.id.ll_aside).visibility = View.GONE
    }

    /**
     * Shows the image at the panel's current translation and scale, with no animation.
     */
    fun showAsideContent(resId: Int) {
        findViewById<RoundFourImageView>(R.id.iv_aside_avatar).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_aside_content).setImageResource(resId)
        findViewById<LinearLayout>(R.id.ll_aside).visibility = View.VISIBLE
    }

    /**
     * Pops the image in from scale 0 at translation 0 with a linear scale-up.
     */
    fun showAsideContentAnimated(resId: Int) {
        findViewById<RoundFourImageView>(R.id.iv_aside_avatar).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_aside_content).setImageResource(resId)
        findViewById<LinearLayout>(R.id.ll_aside).translationX = 0f
        findViewById<LinearLayout>(R.id.ll_aside).scaleX = 0f
        findViewById<LinearLayout>(R.id.ll_aside).scaleY = 0f
        findViewById<LinearLayout>(R.id.ll_aside).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_aside).animate().scaleX(1f).scaleY(1f).setInterpolator(linearInterpolator)
                .setDuration(animDuration).start()
    }

    fun showAsideAvatar(uid: Int, url: String, gender: Int, remote: Boolean) {
        // With remote true, url, uid and gender are unused: the avatar is hidden and the
        // lark_game_vie_success_self image scales in.
        if (remote) {
            findViewById<RoundFourImageView>(R.id.iv_aside_avatar).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_aside_content).setImageResource(R.drawable.lark_game_vie_success_self)
            findViewById<LinearLayout>(R.id.ll_aside).translationX = 0f
            findViewById<LinearLayout>(R.id.ll_aside).scaleX = 0f
            findViewById<LinearLayout>(R.id.ll_aside).scaleY = 0f
            findViewById<LinearLayout>(R.id.ll_aside).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_aside).animate().scaleX(1f).scaleY(1f).setInterpolator(linearInterpolator)
                    .setDuration(animDuration).start()
        } else {
            // With remote false, the user's avatar is tagged for clicks, the
            // lark_game_vie_success_other image is set, and the panel slides in from the left.
            findViewById<RoundFourImageView>(R.id.iv_aside_avatar).setTag(R.id.lark_uid, uid)
            if (gender == Gender.MALE.code) {
                findViewById<RoundFourImageView>(R.id.iv_aside_avatar).gender = true
            } else {
                findViewById<RoundFourImageView>(R.id.iv_aside_avatar).gender = false
            }
            findViewById<RoundFourImageView>(R.id.iv_aside_avatar).visibility = View.VISIBLE
            Glide.with(this).load(app.base.buildAvatarUrl(url, 55, this))
                    .apply(ImageOptionsProvider.avatarOptions(this))
                    .into(findViewById<RoundFourImageView>(R.id.iv_aside_avatar))
            findViewById<ImageView>(R.id.iv_aside_content).setImageResource(R.drawable.lark_game_vie_success_other)
            findViewById<LinearLayout>(R.id.ll_aside).translationX = -screenWidth
            findViewById<LinearLayout>(R.id.ll_aside).animate().translationX(0f)
                    .setInterpolator(linearInterpolator)
                    .setDuration(animDuration).start()
            findViewById<LinearLayout>(R.id.ll_aside).visibility = View.VISIBLE
        }
    }

    fun hideAllPanels(isDestroy: Boolean) {
        // Clears the drag flag first, so touches stop moving the lyric card at once, even while
        // its exit is still animating.
        singCardActive = false
        if (findViewById<RelativeLayout>(R.id.fl_song_card_lead).visibility == View.VISIBLE) {
            findViewById<RelativeLayout>(R.id.fl_song_card_lead).animate().translationX(screenWidth)
                    .setDuration(animDuration).withEndAction { findViewById<RelativeLayout>(R.id.fl_song_card_lead).visibility = View.GONE }.start()
        }
        if (findViewById<RelativeLayout>(R.id.fl_song_card_sing).visibility == View.VISIBLE) {
            // With isDestroy true, the lyric card slides out to the right. Otherwise it disappears
            // at once and its guide is cleared right away.
            if (isDestroy) {
                findViewById<RelativeLayout>(R.id.fl_song_card_sing).animate().translationX(screenWidth)
                        .setDuration(animDuration).withEndAction { findViewById<RelativeLayout>(R.id.fl_song_card_sing).visibility = View.GONE }.start()
            } else {
                songGuideAnimator?.cancel()
                songGuidePopup?.dismiss()
                findViewById<RelativeLayout>(R.id.fl_song_card_sing).visibility = View.GONE
            }
        }
        if (findViewById<LinearLayout>(R.id.ll_player_singing).visibility == View.VISIBLE) {
            // The singing wave stops before the row slides out; the lyric guide is cleared when
            // that slide ends.
            findViewById<LarkSingingView>(R.id.v_singing_wave).stop()
            findViewById<LinearLayout>(R.id.ll_player_singing).animate().translationX(screenWidth).setDuration(animDuration)
                    .withEndAction {
                        findViewById<LinearLayout>(R.id.ll_player_singing).visibility = View.GONE
                        songGuideAnimator?.cancel()
                        songGuidePopup?.dismiss()
                    }.start()
        }

        // Both countdown buttons lose their timers and become GONE at once, with no slide, so the
        // next showVie or showStopSing starts from a hidden button.
        findViewById<LarkCountDownButton>(R.id.v_vie).stopCountDown()
        findViewById<LarkCountDownButton>(R.id.v_vie).visibility = View.GONE
        findViewById<LarkCountDownButton>(R.id.v_stop_sing).stopCountDown()
        findViewById<LarkCountDownButton>(R.id.v_stop_sing).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_recognizing).visibility = View.GONE
        songGuideShowing = false
    }

    fun showRecognizing() {
        // The recognising image becomes visible here and stays so until hideAllPanels hides it.
        findViewById<ImageView>(R.id.iv_recognizing).visibility = View.VISIBLE
    }

    fun resetGame() {
        // Passes true to presenter.release; the view state itself is reset elsewhere.
        presenter.release(true)
    }
}
