/*
 * Shows a user's profile in a full-screen dialog whose content panel slides up from below the
 * screen and slides back down before the dialog closes. The fragment is the view side of
 * LarkUserInfoPresenter: the presenter is built lazily around this fragment and reads the
 * arguments in onViewCreated, and the public show, hide and set methods fill in the avatar, name,
 * slogan, like button and two level cards. Each level card (live degree and krypton gold) flips on
 * tap by rotating 180° around X. When the flip ends, its expanded flag toggles and the card shows
 * either a progress mask with the presenter's promotion values or the plain level. The setters use
 * requireView, so they only work while the fragment's view exists.
 */
package me.zennerel.larkmodule.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.Space
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import de.hdodenhof.circleimageview.CircleImageView

import com.bumptech.glide.Glide

import me.zennerel.common.base.BaseDialogFragment
import app.model.types.Gender
import app.util.UiUtils
import app.level.display.LevelDrawables
import me.zennerel.common.widget.MaskProgressImageView
import app.base.ImageOptionsProvider
import app.base.ItemMarker
import me.zennerel.larkmodule.R
import app.animation.ResetTranslationTask
import app.lark.LarkUserInfoPresenter

/**
 * A dialog fragment animates like slide from bellow to show user's name, avatar, gender, slogan...
 */
class LarkUserInfoDialogFragment : BaseDialogFragment(), ItemMarker, ImageOptionsProvider {
    /**
     * Built on first access with no synchronization, so the first access must not race between
     * threads; the presenter gets this fragment as its view.
     */
    val presenter: LarkUserInfoPresenter by lazy(LazyThreadSafetyMode.NONE) {
        LarkUserInfoPresenter(this)
    }
    /**
     * False means the live card shows its level icon and level number. It toggles only when the
     * flip animation ends, so during a flip it still holds the old state.
     */
    private var liveExpanded = false
    /**
     * Same meaning and timing as liveExpanded, for the krypton gold card.
     */
    private var kryptonExpanded = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AnimDialogLoading_LiveDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with attachToRoot false because the dialog attaches the returned view itself.
        val parent = inflater.inflate(R.layout.lark_fragment_user_info, container, false)
        if (parent != null) {
            val contentView = parent.findViewById<View>(R.id.rl_live_container)
            // Reset the content view off screen
            contentView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                // The listener removes itself first so this runs once; otherwise every later
                // layout pass would push the panel back off screen.
                override fun onGlobalLayout() {
                    contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // Moves the container down by its own measured height, which is only known
                    // after layout. This puts it just below its resting place, ready to slide up.
                    contentView.translationY = contentView.measuredHeight.toFloat()
                }
            })
            // Dismiss when click outside the content view
            parent.setOnClickListener({
                // Outside taps close the dialog only once the panel rests at translation 0. Taps
                // during the slide-in or the slide-out are ignored, so no second out-animation
                // starts.
                if (contentView.translationY == 0f) {
                    slideOutAndDismiss()
                }
            })
        }
        return parent
    }

    override fun onDestroyView() {
        // The presenter is told before super finishes tearing down the view; any view call it
        // makes after the view is gone would throw inside requireView.
        presenter.onDestroy()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Remove the default open/close animation
        dialog.window?.setWindowAnimations(0)
        // The root fills the whole screen, so taps outside the panel land on the root's click
        // listener.
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        // Deal with Back Keyboard pressed
        dialog.setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event != null
                    && KeyEvent.ACTION_UP == event.action) {
                slideOutAndDismiss()
                return@OnKeyListener true
            }
            false
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are attached before the presenter reads its arguments.
        setupClickListeners()
        // init for read pass arguments
        presenter.readArguments()
        // Posting defers the task until the container's message queue reaches it, which is after
        // the current layout work.
        requireView().findViewById<FrameLayout>(R.id.rl_live_container).post(ResetTranslationTask(requireView().findViewById(R.id.rl_live_container)))
    }

    /**
     * Align live level content to the vertical center
     */
    fun alignLiveLevelTop() {
        // Sets CENTER_VERTICAL; the collapse path uses it to undo centerLiveLevel's full CENTER.
        requireView().findViewById<LinearLayout>(R.id.ll_live_level).gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Align krypton level content to the vertical center
     */
    fun alignKryptonGoldTop() {
        requireView().findViewById<LinearLayout>(R.id.ll_krypton_gold).gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Animate to dismiss, and close the dialog
     */
    private fun slideOutAndDismiss() {
        // If the view is already gone, there is nothing to animate, and requireView below would
        // throw.
        view?.findViewById<FrameLayout>(R.id.rl_live_container) ?: return
        // Slides the panel down by its measured height, the same offset it started from, and
        // dismisses only in onAnimationEnd.
        requireView().findViewById<FrameLayout>(R.id.rl_live_container).animate()
                .translationY(requireView().findViewById<FrameLayout>(R.id.rl_live_container).measuredHeight.toFloat())
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        dismissDialog()
                    }
                })
                .start()
    }

    /**
     * Dismiss dialog
     */
    override fun dismissDialog() {
        // Closes at once with no slide; slideOutAndDismiss calls it after its animation ends.
        dismiss()
    }

    /**
     * Set click listeners for report, like and level views
     */
    private fun setupClickListeners() {
        // Open spam report page
        requireView().findViewById<TextView>(R.id.tv_report_action).setOnClickListener {
            presenter.openSpamReport()
        }
        // Like user
        requireView().findViewById<TextView>(R.id.user_fav_action).setOnClickListener { presenter.likeUser() }
        // Flip live degree and live level
        requireView().findViewById<FrameLayout>(R.id.fl_live_degree).setOnClickListener {
            // Taps are ignored while the mask's progress animation runs, so a flip never starts on
            // top of it.
            if (requireView().findViewById<MaskProgressImageView>(R.id.v_live_mask).running) return@setOnClickListener
            // The mask, description and score are hidden before rotating so the card face is blank
            // mid-flip; animateLiveDegree shows them again at the end.
            requireView().findViewById<MaskProgressImageView>(R.id.v_live_mask).visibility = View.GONE
            if (!isLiveExpanded()) {
                // The icon is hidden only when going from collapsed to expanded; the collapse path
                // shows it again after the flip.
                hideLivePic()
            }
            requireView().findViewById<TextView>(R.id.tv_live_desc).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_live_score).visibility = View.GONE
            // Expand or collapse level
            animateLiveDegree()
        }
        // Flip krypton gold and krypton level
        requireView().findViewById<FrameLayout>(R.id.fl_krypton_gold).setOnClickListener {
            // Same guard and blanking as the live card, but the krypton icon is hidden here and
            // reshown on collapse.
            if (requireView().findViewById<MaskProgressImageView>(R.id.v_krypton_gold_mask).running) return@setOnClickListener
            requireView().findViewById<MaskProgressImageView>(R.id.v_krypton_gold_mask).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_krypton_gold_des).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_krypton_gold_score).visibility = View.GONE
            if (!isKryptonExpanded()) {
                hideKryptonGoldPic()
            }
            // Expand or collapse krypton gold
            animateKryptonGold()
        }
    }

    /**
     * Hide spam report icon
     */
    fun hideReportAction() {
        requireView().findViewById<TextView>(R.id.tv_report_action).visibility = View.GONE
    }

    /**
     * Set and load avatar
     */
    fun loadAvatar(avatar: String?) {
        // Skipped when the fragment has no context. The image is loaded into the round avatar view
        // using this class's request options.
        context?.run {
            Glide.with(this)
                    .load(buildAvatarUrl(avatar, 55, this))
                    .apply(getRequestOptions())
                    .into(requireView().findViewById<CircleImageView>(R.id.iv_avatar))
        }
    }

    /**
     * Set gender for avatar background
     */
    fun setGenderBackground(gender: Int?) {
        context?.apply {
            // Only an exact match with the female code picks the female circle; null or any other
            // value falls to the male circle.
            if (gender != null && gender == Gender.FEMALE.code) {
                requireView().findViewById<FrameLayout>(R.id.fl_avatar).setBackgroundResource(R.drawable.gender_female_circle)
            } else {
                requireView().findViewById<FrameLayout>(R.id.fl_avatar).setBackgroundResource(R.drawable.gender_male_circle)
            }
        }
    }

    /**
     * Set user name
     */
    fun setUserName(realName: String?) {
        // Null clears the field instead of showing stale text.
        requireView().findViewById<TextView>(R.id.user_name).text = realName ?: ""
    }

    /**
     * Set user slogan or signature
     */
    fun setUserSlogan(slogan: String?) {
        requireView().findViewById<TextView>(R.id.user_slogan).text = slogan ?: ""
    }

    /**
     * Hide the top space
     */
    fun hideSpace() {
        requireView().findViewById<Space>(R.id.v_space).visibility = View.GONE
    }

    /**
     * Set Like button
     */
    fun resetLikeButton() {
        // The enabled state with the like background allows a like tap. setLikedButton below
        // disables the button so it cannot be liked twice. The background changes only when a
        // context exists.
        requireView().findViewById<TextView>(R.id.user_fav_action).text = ""
        requireView().findViewById<TextView>(R.id.user_fav_action).isEnabled = true
        context?.let {
            requireView().findViewById<TextView>(R.id.user_fav_action).background = ContextCompat.getDrawable(it, R.drawable.lark_user_like_bg)
        }
    }

    /**
     * Set button to liked state
     */
    fun setLikedButton() {
        requireView().findViewById<TextView>(R.id.user_fav_action).text = ""
        requireView().findViewById<TextView>(R.id.user_fav_action).isEnabled = false
        context?.let {
            requireView().findViewById<TextView>(R.id.user_fav_action).background = ContextCompat.getDrawable(it, R.drawable.lark_user_liked_bg)
        }
    }

    /**
     * Show live degree
     */
    fun showLiveDegree(voiceDegree: Int, live_desc: String) {
        // Shows the card, loads the level icon, and sets the description and score texts directly.
        requireView().findViewById<FrameLayout>(R.id.fl_live_degree).visibility = View.VISIBLE
        // set level icon
        Glide.with(this).load(LevelDrawables.getLiveIconRes(voiceDegree, true))
                .into(requireView().findViewById<ImageView>(R.id.iv_live_pic))

        // set container background
        activity?.apply {
            // Built only while attached to an activity. The fifth argument is 3dp truncated to
            // whole pixels: at density 2.75 that is 8.25, which becomes 8 and then 8.0f.
            requireView().findViewById<FrameLayout>(R.id.fl_live_degree).background =
                    LevelDrawables.createAirboardDrawable(this,
                            voiceDegree,
                            true,
                            false,
                            (3 * resources.displayMetrics.density).toInt().toFloat(),
                            false)
        }
        // live_desc is non-null here, so only the empty case is folded to "".
        val safeDesc = if (TextUtils.isEmpty(live_desc)) "" else live_desc

        requireView().findViewById<TextView>(R.id.tv_live_desc).text = safeDesc
        // Before any flip, the score shows the raw level number.
        requireView().findViewById<TextView>(R.id.tv_live_score).text = voiceDegree.toString()
    }

    /**
     * Hide live degree
     */
    fun hideLiveDegree() {
        requireView().findViewById<FrameLayout>(R.id.fl_live_degree).visibility = View.GONE
    }

    /**
     * Animate to expand or collapse live degree
     */
    private fun animateLiveDegree() {
        // If the view is gone, the safe calls make this a no-op.
        view?.findViewById<FrameLayout>(R.id.fl_live_degree)?.animate()
                ?.rotationX(180f)
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        super.onAnimationEnd(animation)
                        // The view may have been destroyed while the flip ran, so the end callback
                        // checks before touching it.
                        view?.findViewById<FrameLayout>(R.id.fl_live_degree) ?: return
                        // Resetting to 0 leaves the card unmirrored. It also lets the next
                        // rotationX(180f) animate again, since animating to 180 while already at
                        // 180 would show nothing.
                        requireView().findViewById<FrameLayout>(R.id.fl_live_degree).setRotationX(0.toFloat())
                        // toggle expand status
                        setLiveExpanded(!isLiveExpanded())
                        // show desc and score
                        requireView().findViewById<TextView>(R.id.tv_live_desc).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tv_live_score).visibility = View.VISIBLE
                        // Expanded: the icon stays hidden, the content is centered, and the mask
                        // shows promotion progress.
                        if (isLiveExpanded()) {
                            requireView().findViewById<MaskProgressImageView>(R.id.v_live_mask)?.visibility = View.VISIBLE
                            centerLiveLevel()
                            // The user's own card shows a fixed label with the formatted promotion
                            // score. Anyone else's shows only the promotion percent followed by "
                            // %".
                            if (presenter.isSelf()) {
                                setLiveDesc("进阶还需本命值")
                                val score = UiUtils.formatCount(presenter.voicePromotionScore)
                                setLiveScore(score)
                            } else {
                                setLiveDesc("")
                                setLiveScore("${presenter.voicePromotionPercent} %")
                            }

                            // Next levels below 64 use the low-level mask bitmap; 64 and above use
                            // the high-level one.
                            if (presenter.voiceNextLevel < 64) {
                                requireView().findViewById<MaskProgressImageView>(R.id.v_live_mask)?.setMaskBitmap(R.drawable.live_level_mask_low_level)
                            } else {
                                requireView().findViewById<MaskProgressImageView>(R.id.v_live_mask)?.setMaskBitmap(R.drawable.live_level_mask_high_level)
                            }
                            // The progress target is voicePercent, and the duration is 3000 times
                            // that value in milliseconds, so a value of 0.4 runs for 1200 ms.
                            requireView().findViewById<MaskProgressImageView>(R.id.v_live_mask)?.startProgressAnimation(presenter.voicePercent.toFloat(), (3000 * presenter.voicePercent.toFloat()).toLong())
                        } else {
                            // Collapsed: back to vertical-only centering, no label, the plain
                            // level as score, and the icon shown again.
                            alignLiveLevelTop()
                            setLiveDesc("")
                            setLiveScore(presenter.voiceLevel.toString())
                            showLivePic()
                        }
                    }
                })
    }

    /**
     * Set live score
     */
    fun setLiveScore(live_score: String) {
        requireView().findViewById<TextView>(R.id.tv_live_score).text = live_score
    }

    /**
     * Set live desc
     */
    fun setLiveDesc(desc: String?) {
        // Null and empty both become "", so the TextView never receives null.
        val safeDesc = if (TextUtils.isEmpty(desc)) "" else desc
        requireView().findViewById<TextView>(R.id.tv_live_desc).text = safeDesc
    }

    /**
     * Return live degree expanded
     */
    fun isLiveExpanded() = liveExpanded

    /**
     * Set live degree expanded
     */
    fun setLiveExpanded(expanded: Boolean) {
        liveExpanded = expanded
    }

    /**
     * Show live level icon
     */
    fun showLivePic() {
        requireView().findViewById<ImageView>(R.id.iv_live_pic).visibility = View.VISIBLE
    }

    /**
     * Hide live level icon
     */
    private fun hideLivePic() {
        requireView().findViewById<ImageView>(R.id.iv_live_pic).visibility = View.GONE
    }

    /**
     * Center live level icon and score
     */
    fun centerLiveLevel() {
        // Full CENTER is used when expanded; alignLiveLevelTop restores CENTER_VERTICAL.
        requireView().findViewById<LinearLayout>(R.id.ll_live_level).gravity = Gravity.CENTER
    }

    /**
     * Show krypton gold
     */
    fun showKryptonGold(kryptonDegree: Int, desc: String?) {
        // Unlike showLiveDegree, this also reshows the icon and goes through the desc and score
        // setters.
        requireView().findViewById<FrameLayout>(R.id.fl_krypton_gold).visibility = View.VISIBLE

        // set level icon
        Glide.with(this)
                .load(LevelDrawables.getKryptonIconRes(kryptonDegree, true))
                .into(requireView().findViewById<ImageView>(R.id.iv_krypton_gold_pic))

        // set container background
        activity?.apply {
            // Same background scheme as the live card, using the krypton drawable and the same
            // 3dp-to-pixels value.
            requireView().findViewById<FrameLayout>(R.id.fl_krypton_gold).background =
                    LevelDrawables.createKryptonDrawable(this,
                            kryptonDegree,
                            true,
                            false,
                            (3 * resources.displayMetrics.density).toInt().toFloat(),
                            false)
        }
        showKryptonGoldPic()
        setKryptonGoldDesc(desc)
        setKryptonGoldScore(kryptonDegree.toString())
    }

    /**
     * Hide krypton gold
     */
    fun hideKryptonGold() {
        // Hides the whole card.
        requireView().findViewById<FrameLayout>(R.id.fl_krypton_gold).visibility = View.GONE
    }

    /**
     * Return krypton gold expanded status
     */
    fun isKryptonExpanded() = kryptonExpanded

    /**
     * Set krypton gold expanded status
     */
    fun setKryptonExpanded(expanded: Boolean) {
        // Changed only at the end of animateKryptonGold's flip.
        kryptonExpanded = expanded
    }

    /**
     * Set krypton gold score
     */
    fun setKryptonGoldScore(krypton_gold_score: String) {
        requireView().findViewById<TextView>(R.id.tv_krypton_gold_score).text = krypton_gold_score
    }

    /**
     * Set krypton gold desc
     */
    fun setKryptonGoldDesc(desc: String?) {
        // Null and empty both become "".
        val safeDesc = if (TextUtils.isEmpty(desc)) "" else desc
        requireView().findViewById<TextView>(R.id.tv_krypton_gold_des).text = safeDesc
    }

    /**
     * Show krypton level icon
     */
    fun showKryptonGoldPic() {
        requireView().findViewById<ImageView>(R.id.iv_krypton_gold_pic).visibility = View.VISIBLE
    }

    /**
     * Hide krypton level icon
     */
    private fun hideKryptonGoldPic() {
        requireView().findViewById<ImageView>(R.id.iv_krypton_gold_pic).visibility = View.GONE
    }

    /**
     * Center krypton level icon and score
     */
    fun centerKryptonGold() {
        // Used when expanded; alignKryptonGoldTop restores CENTER_VERTICAL on collapse.
        requireView().findViewById<LinearLayout>(R.id.ll_krypton_gold).gravity = Gravity.CENTER
    }

    /**
     * Animate to expand krypton gold or collapse to hide
     */
    private fun animateKryptonGold() {
        view?.findViewById<FrameLayout>(R.id.fl_krypton_gold)?.animate()
                ?.rotationX(180f)
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        super.onAnimationEnd(animation)
                        // The view may have been destroyed during the flip.
                        view?.findViewById<FrameLayout>(R.id.fl_krypton_gold) ?: return
                        // Resets the rotation so the card is unmirrored and the next 180° flip is
                        // visible.
                        requireView().findViewById<FrameLayout>(R.id.fl_krypton_gold).rotationX = 0.toFloat()
                        // toggle expand status
                        setKryptonExpanded(!isKryptonExpanded())
                        // show desc and score
                        requireView().findViewById<TextView>(R.id.tv_krypton_gold_des).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tv_krypton_gold_score).visibility = View.VISIBLE
                        if (isKryptonExpanded()) {
                            requireView().findViewById<MaskProgressImageView>(R.id.v_krypton_gold_mask).visibility = View.VISIBLE
                            centerKryptonGold()
                            // Own card: fixed label plus formatted promotion score; other users:
                            // promotion percent only.
                            if (presenter.isSelf()) {
                                setKryptonGoldDesc("进阶还需氪金值")
                                val score = UiUtils.formatCount(presenter.kryptonPromotionScore)
                                setKryptonGoldScore(score)
                            } else {
                                setKryptonGoldDesc("")
                                setKryptonGoldScore("${presenter.kryptonPromotionPercent} %")
                            }

                            // Next levels below 64 get the low-level mask, others the high-level
                            // one; both cards share these bitmaps.
                            if (presenter.kryptonNextLevel < 64) {
                                requireView().findViewById<MaskProgressImageView>(R.id.v_krypton_gold_mask).setMaskBitmap(R.drawable.live_level_mask_low_level)
                            } else {
                                requireView().findViewById<MaskProgressImageView>(R.id.v_krypton_gold_mask).setMaskBitmap(R.drawable.live_level_mask_high_level)
                            }
                            // The duration factor is 5000 here, against 3000 for the live card, so
                            // a value of 0.4 runs for 2000 ms.
                            requireView().findViewById<MaskProgressImageView>(R.id.v_krypton_gold_mask).startProgressAnimation(presenter.kryptonPercent.toFloat(), (5000 * presenter.kryptonPercent.toFloat()).toLong())
                        } else {
                            // Collapse restores vertical centering, the icon and the plain level
                            // number.
                            alignKryptonGoldTop()
                            showKryptonGoldPic()
                            setKryptonGoldDesc("")
                            setKryptonGoldScore(presenter.kryptonLevel.toString())
                        }
                    }
                })
    }

    companion object {

        /**
         * Create arguments and fragment
         */
        fun newInstance(userId: Int, selfId: Int, selfName: String?): LarkUserInfoDialogFragment {
            // Values go into the arguments bundle, which the fragment framework restores when it
            // recreates the fragment, unlike constructor parameters.
            val fragment = LarkUserInfoDialogFragment()
            val args = Bundle()
            // Keys are plain strings, so any reader of this bundle must use the same spelling;
            // selfName may be null.
            args.putInt("userId", userId)
            args.putInt("selfId", selfId)
            args.putString("selfName", selfName)
            fragment.arguments = args
            return fragment
        }
    }
}
