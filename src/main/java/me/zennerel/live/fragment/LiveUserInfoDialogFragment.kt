/*
 * Shows a live room user's profile card as a full-screen dialog: avatar, name, slogan, gender
 * icon, two flippable level cards and a row of action buttons. A LiveUserInfoPresenter, created
 * lazily with this fragment as its view, reads the factory arguments in onViewCreated and then
 * fills the card by calling the public show, hide and set methods here. The action buttons' click
 * listeners call back into the presenter. The content container is pushed below its own height
 * after the first layout, and it leaves through animateOutAndDismiss, which both a backdrop tap
 * and the back key use. Each level card flips on tap, and the expanded flags change only when a
 * flip ends.
 */
package me.zennerel.live.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.support.v4.widget.Space
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.main.base.view.IFragmentComponent
import app.base.ImageOptionsProvider
import app.util.UiUtils
import app.level.display.LevelDrawables
import app.drawable.DrawableIds
import me.obvenia.peiwo.R.layout as LayoutIds
import me.obvenia.peiwo.R.style as StyleIds
import app.drawable.ViewIds
import app.live.presenter.LiveUserInfoPresenter
import live.bridge.TranslationResetTask
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.common.base.BaseDialogFragment
import me.zennerel.common.widget.MaskProgressImageView
import me.zennerel.live.activity.LiveActivity

/**
 *     desc   : 直播间个人信息弹框
 */
class LiveUserInfoDialogFragment : BaseDialogFragment(), IFragmentComponent, ImageOptionsProvider {

    /**
     * Flip state of the krypton gold card. False shows the level icon and level number, true shows
     * the progress mask. It flips only in the flip animation's end callback and can also be read
     * or set through isKryptonGoldExpanded and setKryptonGoldExpanded.
     */
    private var kryptonGoldExpanded: Boolean = false
    /**
     * Flip state of the live degree card, with the same meaning and update rule as
     * kryptonGoldExpanded.
     */
    private var liveDegreeExpanded: Boolean = false

    /**
     * Built on first access. LazyThreadSafetyMode.NONE takes no lock, which fits because every
     * access shown happens in lifecycle callbacks and UI listeners on the main thread.
     */
    val presenter: LiveUserInfoPresenter by lazy(LazyThreadSafetyMode.NONE) {
        LiveUserInfoPresenter(this)
    }

    companion object {
        /**
         * Packs the ids and names into the fragment arguments under fixed string keys, so Android
         * restores them when it recreates the fragment. Any reader must use exactly these key
         * spellings, and null names are stored as null.
         */
        fun newInstance(liveId: String?,
                        ownerId: Int,
                        ownerName: String?,
                        guestId: Int,
                        selfId: Int,
                        selfName: String?): LiveUserInfoDialogFragment {
            val fragment = LiveUserInfoDialogFragment()
            val args = Bundle()
            args.putString("liveId", liveId)
            args.putInt("ownerId", ownerId)
            args.putString("ownerName", ownerName)
            args.putInt("guestId", guestId)
            args.putInt("selfId", selfId)
            args.putString("selfName", selfName)
            fragment.arguments = args
            return fragment
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // STYLE_NORMAL keeps the standard dialog frame handling while the custom theme supplies
        // the look.
        setStyle(STYLE_NORMAL, StyleIds.AnimDialogLoading_LiveDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because DialogFragment adds the returned view to its dialog
        // itself.
        val v = inflater.inflate(LayoutIds.live_dialog_user_info, container, false)
        v?.let {
            val liveContainer = it.findViewById<View>(ViewIds.rl_live_container)
            liveContainer.apply {
                // keep the content below its own height until it is laid out
                viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The listener removes itself so the offset is applied only once, after
                        // the first layout pass, when measuredHeight is known. Before layout the
                        // height would still be 0.
                        this@apply.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        // For example, a container measured at 600 px gets translationY 600, which
                        // moves it fully below its laid-out position.
                        this@apply.translationY = this@apply.measuredHeight.toFloat()
                    }

                })
            }
            // A tap on the backdrop dismisses only while the container rests at translationY 0.
            // Taps during the initial offset or during a running slide-out are ignored, so a
            // second dismiss animation cannot start.
            v.setOnClickListener {
                if (liveContainer.translationY == 0f) {
                    animateOutAndDismiss()
                }
            }
        }

        return v
    }


    override fun onDestroyView() {
        // The presenter is detached before the view goes away. The view methods here use view!!
        // and would throw if called after destruction.
        presenter.detach()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Window animations are off because the slide is done by translating the container. A
        // MATCH_PARENT window makes the root view cover the screen, so taps outside the card reach
        // its click listener.
        dialog.window?.setWindowAnimations(0)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.setOnKeyListener({
            dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) {
                animateOutAndDismiss()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This runs here and not in onCreateView because bindClickListeners uses the fragment's
        // view, which is set only after onCreateView returns. The listeners are in place before
        // the presenter starts filling the card.
        bindClickListeners()

        presenter.readArguments()

        view!!.findViewById<FrameLayout>(ViewIds.rl_live_container).post(TranslationResetTask(view!!.findViewById<FrameLayout>(ViewIds.rl_live_container)))
    }

    /**
     * Makes the live degree card visible, loads its level icon with Glide and shows the
     * description and level number. An empty liveDesc is shown as empty text.
     */
    fun showLiveDegree(voiceLevel: Int, liveDesc: String) {
        view!!.findViewById<FrameLayout>(ViewIds.fl_live_degree).visibility = View.VISIBLE
        Glide.with(this).load(LevelDrawables.getLiveIconRes(voiceLevel, true)).into(view!!.findViewById<ImageView>(ViewIds.iv_live_pic))
        activity?.apply {
            // The background is set only while an activity is attached. The 3 dp value is
            // converted to whole pixels before use, for example density 2.75 gives 8.25, truncated
            // to 8f.
            view!!.findViewById<FrameLayout>(ViewIds.fl_live_degree).background = LevelDrawables.createAirboardDrawable(this, voiceLevel, true, false, (3 * this.resources.displayMetrics.density).toInt().toFloat(), false)
        }
        val mVoiceName = if (liveDesc.length == 0) "" else liveDesc
        view!!.findViewById<TextView>(ViewIds.tv_live_desc).text = mVoiceName
        view!!.findViewById<TextView>(ViewIds.tv_live_score).text = voiceLevel.toString()
    }

    fun hideLiveDegree() {
        view!!.findViewById<FrameLayout>(ViewIds.fl_live_degree).visibility = View.GONE
    }

    /**
     * Shows the krypton gold card in its collapsed form: icon visible, description from
     * kryptonName (null becomes empty) and the level number as the score.
     */
    fun showKryptonGold(kryptonLevel: Int, kryptonName: String?) {
        view!!.findViewById<FrameLayout>(ViewIds.fl_krypton_gold).visibility = View.VISIBLE
        Glide.with(this).load(LevelDrawables.getKryptonIconRes(kryptonLevel, true)).into(view!!.findViewById<ImageView>(ViewIds.iv_krypton_gold_pic))
        activity?.apply {
            view!!.findViewById<FrameLayout>(ViewIds.fl_krypton_gold).background = LevelDrawables.createKryptonDrawable(this, kryptonLevel, true, false, (3 * this.resources.displayMetrics.density).toInt().toFloat(), false)
        }
        showKryptonGoldPic()
        setKryptonGoldDesc(kryptonName)
        setKryptonGoldScore(kryptonLevel.toString())
    }

    fun setKryptonGoldDesc(desc: String?) {
        // TextUtils.isEmpty is true for both null and "", so desc!! is reached only with a
        // non-null, non-empty value.
        view!!.findViewById<TextView>(ViewIds.tv_krypton_gold_des).text = if (TextUtils.isEmpty(desc)) "" else desc!!
    }

    fun setKryptonGoldScore(krypton_gold_score: String) {
        view!!.findViewById<TextView>(ViewIds.tv_krypton_gold_score).text = krypton_gold_score
    }

    fun showKryptonGoldPic() {
        view!!.findViewById<ImageView>(ViewIds.iv_krypton_gold_pic).visibility = View.VISIBLE
    }

    fun hideKryptonGoldPic() {
        view!!.findViewById<ImageView>(ViewIds.iv_krypton_gold_pic).visibility = View.GONE
    }

    fun hideKryptonGoldLayout() {
        view!!.findViewById<FrameLayout>(ViewIds.fl_krypton_gold).visibility = View.GONE
    }

    /**
     * Without an attached context nothing changes. A gender of 2 gets the female icon, and every
     * other value, null included, gets the male icon.
     */
    fun setGenderIcon(gender: Int?) {
        context?.let {
            if (gender == 2) { // female
                view!!.findViewById<ImageView>(ViewIds.user_avatar_side).setImageResource(DrawableIds.gender_female)
            } else { // male
                view!!.findViewById<ImageView>(ViewIds.user_avatar_side).setImageResource(DrawableIds.gender_male)
            }
        }
    }

    fun setUserName(userName: String?) {
        // A null name shows as empty text. The current label is not used in the result.
        view!!.findViewById<TextView>(ViewIds.user_name).text = view!!.findViewById<TextView>(ViewIds.user_name).text.let {
            if (userName == null) "" else {
                userName
            }
        }
    }

    fun setUserSlogan(slogan: String?) {
        // A null slogan shows as empty text, the same way setUserName handles a null name.
        view!!.findViewById<TextView>(ViewIds.user_slogan).text = view!!.findViewById<TextView>(ViewIds.user_slogan).text.let {
            if (slogan == null) "" else {
                slogan
            }
        }
    }

    fun hideSpace() {
        view!!.findViewById<Space>(ViewIds.v_space).visibility = View.GONE
    }

    fun hideHomePageAction() {
        view!!.findViewById<TextView>(ViewIds.user_home_page_action).visibility = View.GONE
    }

    fun hideReportAction() {
        view!!.findViewById<TextView>(ViewIds.tv_report_action).visibility = View.GONE
    }

    fun hideManager() {
        view!!.findViewById<TextView>(ViewIds.user_manager).visibility = View.GONE
    }

    fun hideKickingPeople() {
        view!!.findViewById<TextView>(ViewIds.user_kicking_people).visibility = View.GONE
    }

    fun hideLineAction() {
        view!!.findViewById<TextView>(ViewIds.user_line_action).visibility = View.GONE
    }

    fun hideGagAction() {
        view!!.findViewById<TextView>(ViewIds.user_gag_action).visibility = View.GONE
    }

    fun clearGagAction() {
        view!!.findViewById<TextView>(ViewIds.user_gag_action).text = ""
        view!!.findViewById<TextView>(ViewIds.user_gag_action).visibility = View.VISIBLE
        view!!.findViewById<TextView>(ViewIds.user_gag_action).isEnabled = true
        view!!.findViewById<TextView>(ViewIds.user_gag_action).isClickable = true
    }

    fun enableGagAction() {
        view!!.findViewById<TextView>(ViewIds.user_gag_action).text = ""
        view!!.findViewById<TextView>(ViewIds.user_gag_action).visibility = View.VISIBLE
        view!!.findViewById<TextView>(ViewIds.user_gag_action).isEnabled = true
        view!!.findViewById<TextView>(ViewIds.user_gag_action).isClickable = true
    }

    /**
     * Only stops taps. The button keeps its visibility and its current label.
     */
    fun disableGagAction() {
        view!!.findViewById<TextView>(ViewIds.user_gag_action).isEnabled = false
        view!!.findViewById<TextView>(ViewIds.user_gag_action).isClickable = false
    }

    fun showHomePageAction() {
        view!!.findViewById<TextView>(ViewIds.user_home_page_action).visibility = View.VISIBLE
    }

    /**
     * Besides showing the button, this makes it clickable again in case it was turned off.
     */
    fun showFavAction() {
        view!!.findViewById<TextView>(ViewIds.user_fav_action).visibility = View.VISIBLE
        view!!.findViewById<TextView>(ViewIds.user_fav_action).isClickable = true
    }

    fun hideFavAction() {
        view!!.findViewById<TextView>(ViewIds.user_fav_action).visibility = View.GONE
    }

    /**
     * True when at least one of the manager, gag or mic-line buttons is visible. The kick,
     * favourite, home page and report buttons are not counted.
     */
    fun isAnyActionVisible(): Boolean {
        return view!!.findViewById<TextView>(ViewIds.user_manager).visibility == View.VISIBLE
                || view!!.findViewById<TextView>(ViewIds.user_gag_action).visibility == View.VISIBLE
                || view!!.findViewById<TextView>(ViewIds.user_line_action).visibility == View.VISIBLE
    }

    // flips the card, then switches between the level and the promotion progress
    fun expandKryptonGoldContent() {
        // ViewPropertyAnimator rotates the card from its current rotation to 180 degrees about the
        // X axis. setListener replaces any earlier listener on this view's animator, so only the
        // latest flip's callback runs.
        view?.findViewById<FrameLayout>(ViewIds.fl_krypton_gold)?.animate()?.rotationX(180f)?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                // If the view is gone before the flip ends, for example because the dialog was
                // dismissed mid-flip, the callback returns without touching any state.
                view?.findViewById<FrameLayout>(ViewIds.fl_krypton_gold) ?: return
                // Snapping the rotation back to 0 leaves the card readable and lets the next
                // rotationX(180f) actually move. Left at 180, the next flip would have nothing to
                // animate.
                view!!.findViewById<FrameLayout>(ViewIds.fl_krypton_gold).rotationX = 0f
                // The flag is toggled here, not in the click handler, so the handler's check still
                // sees the state from before this flip.
                kryptonGoldExpanded = !kryptonGoldExpanded
                view!!.findViewById<TextView>(ViewIds.tv_krypton_gold_des).visibility = View.VISIBLE
                view!!.findViewById<TextView>(ViewIds.tv_krypton_gold_score).visibility = View.VISIBLE
                // Expanded side: when the presenter reports isSelfGuest, the remaining score is
                // shown formatted by UiUtils.formatCount, otherwise a percentage such as "37 %".
                if (kryptonGoldExpanded) {
                    view!!.findViewById<MaskProgressImageView>(ViewIds.v_krypton_gold_mask).visibility = View.VISIBLE
                    centerKryptonGoldContent()
                    if (presenter.isSelfGuest()) {
                        setKryptonGoldDesc("进阶还需氪金值")
                        setKryptonGoldScore(UiUtils.formatCount(presenter.getKryptonScore()))
                    } else {
                        setKryptonGoldDesc("")
                        setKryptonGoldScore("${presenter.getKryptonPromotionPercent()} %")
                    }
                    // A next level below 64 selects the low-level mask image, and 64 or above
                    // selects the high-level one.
                    if (presenter.getKryptonNextLevel() < 64) {
                        view!!.findViewById<MaskProgressImageView>(ViewIds.v_krypton_gold_mask).setMaskBitmap(DrawableIds.live_level_mask_low_level)
                    } else {
                        view!!.findViewById<MaskProgressImageView>(ViewIds.v_krypton_gold_mask).setMaskBitmap(DrawableIds.live_level_mask_high_level)
                    }
                    // The progress value is passed as a float, and the duration is that value
                    // times 5000, truncated to a long, so fuller progress takes longer to draw.
                    // The live card uses 3000 as its factor.
                    view!!.findViewById<MaskProgressImageView>(ViewIds.v_krypton_gold_mask).startProgressAnimation(presenter.getKryptonPercent().toFloat(), (presenter.getKryptonPercent() * 5000).toLong())
                } else {
                    // Collapsed side: the layout returns to CENTER_VERTICAL, the icon comes back
                    // and the score shows the current level number.
                    collapseKryptonGoldContent()
                    showKryptonGoldPic()
                    setKryptonGoldDesc("")
                    setKryptonGoldScore("${presenter.getKryptonLevel()}")
                }
            }
        })
    }

    fun collapseKryptonGoldContent() {
        view!!.findViewById<LinearLayout>(ViewIds.ll_krypton_gold).gravity = Gravity.CENTER_VERTICAL
    }

    fun centerKryptonGoldContent() {
        view!!.findViewById<LinearLayout>(ViewIds.ll_krypton_gold).gravity = Gravity.CENTER
    }

    // flips the card, then switches between the level and the promotion progress
    fun expandLiveDegreeContent() {
        view?.findViewById<FrameLayout>(ViewIds.fl_live_degree)?.animate()?.rotationX(180f)?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                view?.findViewById<FrameLayout>(ViewIds.fl_live_degree) ?: return
                view!!.findViewById<FrameLayout>(ViewIds.fl_live_degree).rotationX = 0f
                liveDegreeExpanded = !liveDegreeExpanded
                view!!.findViewById<TextView>(ViewIds.tv_live_desc).visibility = View.VISIBLE
                view!!.findViewById<TextView>(ViewIds.tv_live_score).visibility = View.VISIBLE
                if (liveDegreeExpanded) {
                    // The live mask lookups here use safe calls, so a missing mask view is skipped
                    // instead of throwing.
                    view!!.findViewById<MaskProgressImageView>(ViewIds.v_live_mask)?.visibility = View.VISIBLE
                    centerLiveLevel()
                    if (presenter.isSelfGuest()) {
                        setLiveDesc("进阶还需本命值")
                        setLiveScore(UiUtils.formatCount(presenter.getVoiceScore()))
                    } else {
                        setLiveDesc("")
                        setLiveScore("${presenter.getVoicePromotionPercent()} %")
                    }
                    if (presenter.getVoiceNextLevel() < 64) {
                        view!!.findViewById<MaskProgressImageView>(ViewIds.v_live_mask)?.setMaskBitmap(DrawableIds.live_level_mask_low_level)
                    } else {
                        view!!.findViewById<MaskProgressImageView>(ViewIds.v_live_mask)?.setMaskBitmap(DrawableIds.live_level_mask_high_level)
                    }
                    // The duration is the voice percent value times 3000, truncated to a long,
                    // which mirrors the krypton card's timing with a shorter factor.
                    view!!.findViewById<MaskProgressImageView>(ViewIds.v_live_mask)?.startProgressAnimation(presenter.getVoicePercent().toFloat(), (presenter.getVoicePercent() * 3000).toLong())
                } else {
                    collapseLiveLevel()
                    setLiveDesc("")
                    setLiveScore("${presenter.getVoiceLevel()}")
                    showLivePic()
                }
            }
        })
    }

    fun collapseLiveLevel() {
        view!!.findViewById<LinearLayout>(ViewIds.ll_live_level).gravity = Gravity.CENTER_VERTICAL
    }

    fun centerLiveLevel() {
        view!!.findViewById<LinearLayout>(ViewIds.ll_live_level).gravity = Gravity.CENTER
    }

    fun showLivePic() {
        view!!.findViewById<ImageView>(ViewIds.iv_live_pic).visibility = View.VISIBLE
    }

    fun hideLivePic() {
        view!!.findViewById<ImageView>(ViewIds.iv_live_pic).visibility = View.GONE
    }

    /**
     * Slides the container down by its measured height and calls dismissDialog only when the slide
     * ends. Without a view nothing happens, and a canceled slide leaves the dialog open because
     * onAnimationCancel does nothing.
     */
    fun animateOutAndDismiss() {
        view?.findViewById<FrameLayout>(ViewIds.rl_live_container)?.let {
            it.animate().translationY(it.measuredHeight.toFloat())
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) {
                            // do nothing
                        }

                        override fun onAnimationCancel(animation: Animator?) {
                            // do nothing
                        }

                        override fun onAnimationStart(animation: Animator?) {
                            // do nothing
                        }

                        override fun onAnimationEnd(animation: Animator?) {
                            dismissDialog()
                        }
                    }).start()
        }
    }

    /**
     * Both the slide-out and the kick button close the dialog through this override.
     */
    override fun dismissDialog() {
        dismiss()
    }

    fun showManager(managerText: String) {
        view!!.findViewById<TextView>(ViewIds.user_manager).visibility = View.VISIBLE
        view!!.findViewById<TextView>(ViewIds.user_manager).text = managerText
    }

    /**
     * Does nothing without a context. The avatar URL is built by getAvatarUrl with 55 and the
     * context, and loaded with the options from getRequestOptions.
     */
    fun loadAvatar(avatar: String?) {
        context?.let {
            Glide.with(it)
                    .load(getAvatarUrl(avatar, 55, it))
                    .apply(getRequestOptions())
                    .into(view!!.findViewById<CircleImageView>(ViewIds.user_avatar))
        }
    }

    fun showLineAction(format: String) {
        view!!.findViewById<TextView>(ViewIds.user_line_action).visibility = View.VISIBLE
        view!!.findViewById<TextView>(ViewIds.user_line_action).text = format
    }

    /**
     * With actionable false the button is still shown but disabled. A null description leaves the
     * label empty.
     */
    fun showKickingPeople(actionDescription: String?, actionable: Boolean) {
        view!!.findViewById<TextView>(ViewIds.user_kicking_people).text = actionDescription
        view!!.findViewById<TextView>(ViewIds.user_kicking_people).isEnabled = actionable
        view!!.findViewById<TextView>(ViewIds.user_kicking_people).visibility = View.VISIBLE
    }

    /**
     * Must run after onCreateView, since every lookup uses view!!. Most buttons only forward to
     * the presenter. Avatar and home page both call openChat.
     */
    fun bindClickListeners() {
        view!!.findViewById<TextView>(ViewIds.tv_report_action).setOnClickListener {
            presenter.openSpamReport()
        }
        view!!.findViewById<TextView>(ViewIds.user_fav_action).setOnClickListener {
            presenter.likeUser()
        }
        view!!.findViewById<TextView>(ViewIds.user_home_page_action).setOnClickListener {
            presenter.openChat()
        }
        view!!.findViewById<TextView>(ViewIds.user_line_action).setOnClickListener {
            presenter.toggleMicLink()
        }
        // Opens the kick duration dialog on a LiveActivity host with the guest id and name, using
        // "" when the detail or name is null. This dialog closes afterwards even if the host is
        // not a LiveActivity.
        view!!.findViewById<TextView>(ViewIds.user_kicking_people).setOnClickListener {
            (activity as? LiveActivity)?.let {
                it.showDialog(LiveKickingPeopleDurationDialogFragment.newInstance(presenter.getGuestId(), presenter.liveGuestDetail?.name ?: ""))
            }
            dismissDialog()
        }
        view!!.findViewById<TextView>(ViewIds.user_gag_action).setOnClickListener {
            presenter.toggleMute()
        }
        view!!.findViewById<CircleImageView>(ViewIds.user_avatar).setOnClickListener {
            presenter.openChat()
        }
        view!!.findViewById<TextView>(ViewIds.user_manager).setOnClickListener {
            presenter.toggleManager()
        }
        // Taps are ignored while the mask's progress animation is running, so a flip cannot start
        // mid-fill. The mask and texts are hidden before the flip so the card turns without stale
        // content.
        view!!.findViewById<FrameLayout>(ViewIds.fl_live_degree).setOnClickListener {
            if (view!!.findViewById<MaskProgressImageView>(ViewIds.v_live_mask).running) {
                return@setOnClickListener
            }
            view!!.findViewById<MaskProgressImageView>(ViewIds.v_live_mask).visibility = View.GONE
            // The icon is hidden only when going from collapsed to expanded. Going back, the end
            // callback shows it again through showLivePic.
            if (!liveDegreeExpanded) {
                hideLivePic()
            }
            view!!.findViewById<TextView>(ViewIds.tv_live_desc).visibility = View.GONE
            view!!.findViewById<TextView>(ViewIds.tv_live_score).visibility = View.GONE
            expandLiveDegreeContent()
        }
        view!!.findViewById<FrameLayout>(ViewIds.fl_krypton_gold).setOnClickListener {
            if (view!!.findViewById<MaskProgressImageView>(ViewIds.v_krypton_gold_mask).running) {
                return@setOnClickListener
            }
            view!!.findViewById<MaskProgressImageView>(ViewIds.v_krypton_gold_mask).visibility = View.GONE
            view!!.findViewById<TextView>(ViewIds.tv_krypton_gold_des).visibility = View.GONE
            view!!.findViewById<TextView>(ViewIds.tv_krypton_gold_score).visibility = View.GONE
            // Same rule as the live card: the icon is hidden only on the way to the expanded side,
            // and the order of hiding does not change the result.
            if (!kryptonGoldExpanded) {
                hideKryptonGoldPic()
            }
            expandKryptonGoldContent()
        }
    }

    /**
     * Lets code outside the fragment read or force the krypton flip state without running a flip.
     */
    fun isKryptonGoldExpanded(): Boolean {
        return kryptonGoldExpanded
    }

    fun setKryptonGoldExpanded(kryptonGoldExpanded: Boolean) {
        this@LiveUserInfoDialogFragment.kryptonGoldExpanded = kryptonGoldExpanded
    }

    /**
     * Read and set access to the live degree flip state. Setting it changes which side the next
     * flip shows but does not redraw the card.
     */
    fun isLiveDegreeExpanded(): Boolean {
        return liveDegreeExpanded
    }

    fun setLiveDegreeExpanded(liveDegreeExpanded: Boolean) {
        this@LiveUserInfoDialogFragment.liveDegreeExpanded = liveDegreeExpanded
    }

    /**
     * A null or empty value shows as empty text.
     */
    fun setLiveDesc(liveDesc: String?) {
        view!!.findViewById<TextView>(ViewIds.tv_live_desc).text = liveDesc.let {
            if (it == null || it.length == 0) "" else it
        }
    }

    fun setLiveScore(live_score: String) {
        view!!.findViewById<TextView>(ViewIds.tv_live_score).text = live_score
    }

}
