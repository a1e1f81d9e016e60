/*
 * Inflates a card layout into itself and keeps references to its child views for callers to fill
 * in. Its methods switch the audio status icon between a rotating downloading state, a failed
 * state, a frame-animated playing state and a paused state, and write the duration text.
 */
package me.zennerel.discovery.widget

import keep.peiwo.peiwo.R
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.call.DrawableRes
import app.call.ViewIds

/**
 * 滑动卡片
 *
 */
class SwipeCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val iv_avatar: AvatarGalleryView
    val tv_album: TextView
    val tv_mengxin: TextView
    val tv_living: TextView
    val tv_user_name: TextView
    val iv_gender: ImageView
    val tv_birthday: TextView
    val fl_audio: FrameLayout
    val tv_duration: TextView
    val iv_like: ImageView
    val iv_audio_status: ImageView
    val ll_card: LinearLayout

    /**
     * With attachToRoot true, inflate returns this view itself, so the lookups search the inflated
     * card. Each id must exist with the cast type, or construction throws.
     */
    init {
        val root =
            LayoutInflater.from(context).inflate(R.layout.discovery_layout_card, this, true)
        iv_avatar = root.findViewById<View>(ViewIds.iv_avatar) as AvatarGalleryView
        tv_album = root.findViewById<View>(ViewIds.tv_album) as TextView
        tv_mengxin = root.findViewById<View>(ViewIds.tv_mengxin) as TextView
        tv_living = root.findViewById<View>(ViewIds.tv_living_card) as TextView
        tv_user_name = root.findViewById<View>(ViewIds.tv_user_name) as TextView
        iv_gender = root.findViewById<View>(ViewIds.iv_gender) as ImageView
        tv_birthday = root.findViewById<View>(ViewIds.tv_birthday) as TextView
        fl_audio = root.findViewById<View>(ViewIds.fl_audio) as FrameLayout
        tv_duration = root.findViewById<View>(ViewIds.tv_duration) as TextView
        iv_like = root.findViewById<View>(ViewIds.iv_like) as ImageView
        iv_audio_status = root.findViewById<View>(ViewIds.iv_audio_status) as ImageView
        ll_card = root.findViewById<View>(ViewIds.ll_card) as LinearLayout
    }

    /**
     * Resets the scale to 1 so the like icon shows at full size, whatever scale it had before.
     */
    fun showLike() {
        iv_like.setImageResource(DrawableRes.discovery_like)
        iv_like.scaleX = 1f
        iv_like.scaleY = 1f
    }

    fun showDownloadFailed() {
        // Stops the rotation started by showDownloading before the image is swapped.
        iv_audio_status.clearAnimation()
        iv_audio_status.setImageResource(DrawableRes.audio_download_failed)
    }

    fun showDownloading() {
        iv_audio_status.setImageResource(DrawableRes.audio_downloading)
        val rotateAnim =
            AnimationUtils.loadAnimation(context, R.anim.audio_download_rotate)
        iv_audio_status.animation = rotateAnim
        iv_audio_status.startAnimation(rotateAnim)
    }

    fun playAudioAnimation() {
        // Clears any download rotation; the new image is animated only if it is an
        // AnimationDrawable.
        iv_audio_status.clearAnimation()
        iv_audio_status.setImageResource(DrawableRes.audio_play_animation)
        val drawable = iv_audio_status.drawable
        (drawable as? AnimationDrawable)?.start()
    }

    fun showPaused(duration: String) {
        // Stops the old drawable's frame cycling before it is replaced by a single still frame.
        val drawable = iv_audio_status.drawable
        (drawable as? AnimationDrawable)?.stop()
        iv_audio_status.clearAnimation()
        iv_audio_status.setImageResource(DrawableRes.audio_play_frame_2)
        tv_duration.text = duration
    }

    /**
     * Changes only the text; the status icon is left as it is.
     */
    fun setProgress(time: String) {
        tv_duration.text = time
    }
}
