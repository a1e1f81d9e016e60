/*
 * Runs the screen where a user sets up a live broadcast: topic, label, cover background, location
 * toggle and share channel. A LiveCreatePresenter holds the logic; the activity forwards
 * lifecycle, permission, result and click events to it, and the presenter drives the view through
 * the public setters here. A first-run guide moves through inflated overlay stubs, hiding each
 * step's overlay as the next one appears. typeTopicHint ends by calling showCoverGuide, and the
 * start-guide button, or its absence, leads to presenter.startLiveDefault. Rx subscriptions are
 * registered with the presenter so that they can be disposed together.
 */
package me.zennerel.live.activity

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.base.BaseWebActivity
import app.base.ItemMarker
import app.base.ImageOptionsProvider
import app.model.types.SharePlatform
import app.util.layoutFullScreenSupport
import app.compress.BitmapCompressor
import me.obvenia.peiwo.R.color as ColorRes
import app.drawable.DrawableIds
import me.obvenia.peiwo.R.layout as LayoutIds
import app.drawable.StringRes
import app.drawable.ViewIds
import app.live.presenter.LiveCreatePresenter
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import me.zennerel.live.widget.GuideClickView

class LiveCreateActivity : BaseWebActivity(), ItemMarker {

    /**
     * Created on first use with no locking, which relies on every access coming from the main
     * thread.
     */
    val presenter by lazy(LazyThreadSafetyMode.NONE) { LiveCreatePresenter(this) }

    /**
     * Created once by startRandomTopicAnimation and reused on later calls.
     */
    var animator: ObjectAnimator? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        this.presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // While the presenter reports that the guide is still needed, back presses are swallowed
        // and the activity stays open.
        if (this.presenter.isNeedGuide()) {
            return
        }
        super.onBackPressed()
    }

    public override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        layoutFullScreenSupport(ColorRes.live_status_bar_alpha)

        this.setContentView(LayoutIds.live_activity_create)
        this.presenter.refreshView()

        // throttleFirst passes the first tap and drops any further taps for one second, so a
        // double tap cannot start two broadcasts; the topic text is read when the tap arrives.
        val disposable = RxView.clicks(this.findViewById<TextView>(ViewIds.tv_start_live))
                .throttleFirst(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val editText = this@LiveCreateActivity.findViewById<EditText>(ViewIds.et_live_topic)
                    this@LiveCreateActivity.presenter.startLive(editText.text.toString())
                })
        this.presenter.addDisposable(disposable)
    }

    public override fun onDestroy() {
        super.onDestroy()
        this.presenter.onDestroy()
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The superclass is not called; all permission results go to the presenter together with
        // the fixed tag "my_live".
        this.presenter.onRequestPermissionsResult(this, "my_live", requestCode, permissions, grantResults)
    }

    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        this.presenter.restoreState(savedInstanceState)
    }

    public override fun onResume() {
        super.onResume()
        // Each return to the foreground notifies the presenter through onSocialCallback.
        this.presenter.onSocialCallback()
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        this.presenter.saveState(outState)
    }

    fun applyBlurredBackground() {
        // Waits for a layout pass so the ImageView has real width and height for sizing the
        // bitmap; the listener removes itself on the first callback, so the work runs only once.
        this.findViewById<ImageView>(ViewIds.iv_background).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                this@LiveCreateActivity.findViewById<ImageView>(ViewIds.iv_background).viewTreeObserver.removeOnGlobalLayoutListener(this)
                try {
                    // Read the bitmap bounds first, then decode it downsampled to the view size
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    // With inJustDecodeBounds set, this call only fills options.outWidth and
                    // outHeight; it allocates no pixels.
                    BitmapFactory.decodeResource(this@LiveCreateActivity.resources, DrawableIds.live_create_bg_dark, options)

                    // The sample size is picked from the bitmap bounds and the view size, so a
                    // large resource is decoded at reduced resolution.
                    options.inSampleSize = BitmapCompressor.calculateInSampleSize(options, this@LiveCreateActivity.findViewById<ImageView>(ViewIds.iv_background).width, this@LiveCreateActivity.findViewById<ImageView>(ViewIds.iv_background).height)
                    options.inJustDecodeBounds = false

                    // The decoded bitmap becomes the window background, behind the whole layout.
                    this@LiveCreateActivity.window.setBackgroundDrawable(BitmapDrawable(this@LiveCreateActivity.resources, BitmapFactory.decodeResource(this@LiveCreateActivity.resources, DrawableIds.live_create_bg_dark, options)))
                } catch (exception: Exception) {
                }
            }
        })
    }

    fun setLocationClosed() {
        // The selected state and text colour switch together with setLocationOpen, so the label
        // always matches the current location setting.
        this.findViewById<TextView>(ViewIds.tv_location).isSelected = false
        this.findViewById<TextView>(ViewIds.tv_location).setTextColor(Color.parseColor("#b4b4b4"))
        this.findViewById<TextView>(ViewIds.tv_location).setText(StringRes.live_location_closed)
    }

    fun setLocationOpen() {
        this.findViewById<TextView>(ViewIds.tv_location).isSelected = true
        this.findViewById<TextView>(ViewIds.tv_location).setTextColor(Color.WHITE)
        this.findViewById<TextView>(ViewIds.tv_location).setText(StringRes.live_location_open)
    }

    fun loadCoverImage(url: String?) {
        Glide.with(this).load(url).apply(ImageOptionsProvider.defaultOptions(this)).into(this.findViewById<ImageView>(ViewIds.iv_background))
    }

    fun setLiveLabel(label: String) {
        val tvLiveLable = this.findViewById<TextView>(ViewIds.tv_live_label)
        tvLiveLable.text = label
    }

    fun setLiveTopic(topic: String) {
        val tvLiveTopic = this.findViewById<EditText>(ViewIds.et_live_topic)
        tvLiveTopic.setText(topic)
    }

    fun startRandomTopicAnimation() {
        if (this.animator == null) {
            // Fades the random-topic label from transparent to opaque.
            this.animator = ObjectAnimator.ofFloat(this.findViewById<TextView>(ViewIds.tv_random_topic), View.ALPHA, 0.0f, 1.0f)
            this.animator!!.duration = 768L
            this.animator!!.repeatMode = ObjectAnimator.REVERSE
            // Six repeats in REVERSE mode give seven passes of 768 ms each, about 5.4 s in total;
            // because the pass count is odd, the last pass runs forward and the label ends fully
            // opaque.
            this.animator!!.repeatCount = 6
            this.animator!!.start()
        } else if (!this.animator!!.isRunning) {
            this.animator!!.start()
        }
    }

    fun showCoverGuide() {
        // A ViewStub leaves the hierarchy once inflated, so later lookups of the stub return null
        // and the safe call keeps a repeated call from inflating it again.
        this.findViewById<FrameLayout>(ViewIds.fl_guide_topic)?.visibility = View.GONE
        this.findViewById<ViewStub>(ViewIds.stub_guide_coverbg)?.inflate()
        this.findViewById<GuideClickView>(ViewIds.guide_click_coverbg)?.startAnimations()
    }

    fun showLabelGuide() {
        this.findViewById<ViewStub>(ViewIds.stub_guide_label)?.inflate()
        if (this.findViewById<TextView>(ViewIds.tv_guide_live_label) != null) {
            // Copies the label currently shown into the guide overlay's copy of it.
            this.findViewById<TextView>(ViewIds.tv_guide_live_label).text = this.findViewById<TextView>(ViewIds.tv_live_label).text
        }
        this.findViewById<GuideClickView>(ViewIds.guide_click_label)?.startAnimations()
    }

    fun showTopicGuide() {
        this.findViewById<GuideClickView>(ViewIds.guide_click_label)?.cancelAnimations()
        this.findViewById<FrameLayout>(ViewIds.fl_guide_label)?.visibility = View.GONE
        this.findViewById<ViewStub>(ViewIds.stub_guide_topic)?.inflate()
        this.findViewById<GuideClickView>(ViewIds.guide_click_topic)?.startAnimations()
    }

    fun showStartGuide() {
        this.findViewById<GuideClickView>(ViewIds.guide_click_coverbg)?.cancelAnimations()
        this.findViewById<FrameLayout>(ViewIds.fl_guide_coverbg)?.visibility = View.GONE
        this.findViewById<ViewStub>(ViewIds.stub_guide_start)?.inflate()

        // When the start-guide overlay has no button, the guide is skipped and the broadcast
        // starts with default settings.
        if (this.findViewById<TextView>(ViewIds.tv_guide_start_live) == null) {
            this.hideStartGuide()
            this.presenter.startLiveDefault()
            return
        }

        // Uses the same one-second throttle as the main start button, so the default start runs
        // once per tap burst.
        this.presenter.addDisposable(RxView.clicks(this.findViewById<TextView>(ViewIds.tv_guide_start_live)).throttleFirst(1L, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe({
            this@LiveCreateActivity.hideStartGuide()
            this@LiveCreateActivity.presenter.startLiveDefault()
        }))
        this.findViewById<GuideClickView>(ViewIds.guide_click_start)?.startAnimations()
    }

    fun hideStartGuide() {
        this.findViewById<ImageView>(ViewIds.guide_click_start_tips)?.visibility = View.GONE
        this.findViewById<GuideClickView>(ViewIds.guide_click_start)?.cancelAnimations()
        this.findViewById<GuideClickView>(ViewIds.guide_click_start)?.visibility = View.GONE
    }

    fun typeTopicHint() {
        this.findViewById<GuideClickView>(ViewIds.guide_click_topic)?.cancelAnimations()
        this.findViewById<GuideClickView>(ViewIds.guide_click_topic)?.visibility = View.GONE

        // Disabled so that a second tap cannot start a second typing sequence over the first.
        this.findViewById<TextView>(ViewIds.tv_guide_random_topic)?.isEnabled = false

        // Types the sample topic one character per tick, then moves on to the cover guide
        this.presenter.addDisposable(Observable.interval(500L, TimeUnit.MILLISECONDS).take(7L).observeOn(AndroidSchedulers.mainThread()).subscribe({
            when (it) {
                0L -> this.findViewById<EditText>(ViewIds.et_guide_live_topic).setText("初")
                1L -> this.findViewById<EditText>(ViewIds.et_guide_live_topic).setText("初次")
                2L -> this.findViewById<EditText>(ViewIds.et_guide_live_topic).setText("初次见")
                3L -> this.findViewById<EditText>(ViewIds.et_guide_live_topic).setText("初次见面")
                4L -> this.findViewById<EditText>(ViewIds.et_guide_live_topic).setText("初次见面。")
                6L -> this.showCoverGuide()
            }
        }))
    }

    fun selectWechatShare() {
        // Each select/reset pair only swaps the icon; the presenter decides which channel is
        // selected and calls the matching pair.
        this.findViewById<ImageView>(ViewIds.iv_share_wechat).setImageResource(DrawableIds.live_create_wechat_selected)
    }

    fun resetWeiboShare() {
        this.findViewById<ImageView>(ViewIds.iv_share_weibo).setImageResource(DrawableIds.live_create_weibo_default)
    }

    fun selectWeiboShare() {
        this.findViewById<ImageView>(ViewIds.iv_share_weibo).setImageResource(DrawableIds.live_create_weibo_selected)
    }

    fun resetWechatShare() {
        this.findViewById<ImageView>(ViewIds.iv_share_wechat).setImageResource(DrawableIds.live_create_wechat_default)
    }

    fun resetTimelineShare() {
        this.findViewById<ImageView>(ViewIds.iv_share_pengyouquan).setImageResource(DrawableIds.live_create_timeline_default)
    }

    fun selectTimelineShare() {
        this.findViewById<ImageView>(ViewIds.iv_share_pengyouquan).setImageResource(DrawableIds.live_create_timeline_selected)
    }

    fun resetQzoneShare() {
        this.findViewById<ImageView>(ViewIds.iv_share_qzone).setImageResource(DrawableIds.live_create_qzone_default)
    }

    fun selectQzoneShare() {
        this.findViewById<ImageView>(ViewIds.iv_share_qzone).setImageResource(DrawableIds.live_create_qzone_selected)
    }

    override fun click(view: View?) {
        // A null view matches no branch and does nothing.
        when (view?.id) {
            ViewIds.iv_share_weibo -> this.presenter.selectShareChannel(SharePlatform.WEIBO)

            ViewIds.iv_share_wechat -> this.presenter.selectShareChannel(SharePlatform.WECHAT)

            ViewIds.iv_share_pengyouquan -> this.presenter.selectShareChannel(SharePlatform.PENYOUQUAN)

            ViewIds.iv_share_qzone -> this.presenter.selectShareChannel(SharePlatform.QZONE)

            ViewIds.iv_close -> this.presenter.showCreatingOrFinish()
            ViewIds.tv_random_topic -> this.presenter.fetchTopic()
            ViewIds.tv_live_label -> this.presenter.openLabelSetting()
            ViewIds.tv_live_coverbg -> this.presenter.openBackgroundSetting()
            ViewIds.tv_location -> this.presenter.toggleGeo()

            ViewIds.tv_guide_random_topic -> this.typeTopicHint()
            // The guide's label and cover controls open the same settings screens as the real
            // controls beneath them.
            ViewIds.tv_guide_live_label -> this.presenter.openLabelSetting()
            ViewIds.tv_guide_live_coverbg -> this.presenter.openBackgroundSetting()
        }
    }

    companion object
}
