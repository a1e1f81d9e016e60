/*
 * Builds the screen where a live room's cover image and background are chosen, as a thin view for
 * LiveSettingBackgroundPresenter. Clicks, activity results, back presses, destruction and saved
 * state are all passed on to the presenter. The public methods only change views, so the
 * presenter, which is constructed with this activity, can drive uploads, loading states and the
 * guide steps. The guide runs in three steps: showCoverGuide, then showBackgroundGuide (which
 * hides the cover overlay), then showBackGuide (which hides the background overlay and starts the
 * back-icon animation that onDestroy cancels).
 */
package me.zennerel.live.activity

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.view.ViewTreeObserver
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.live_activity_setting_background.*
import app.base.BaseWebActivity
import app.base.ImageOptionsProvider
import app.util.layoutFullScreenSupport
import app.compress.BitmapCompressor
import me.zennerel.live.R
import app.live.presenter.LiveSettingBackgroundPresenter

class LiveSettingBackgroundActivity : BaseWebActivity() {

    /**
     * The presenter is created on first access with no synchronization, which relies on every
     * access happening on the main thread.
     */
    val presenter: LiveSettingBackgroundPresenter by lazy(LazyThreadSafetyMode.NONE) { LiveSettingBackgroundPresenter(this) }

    /**
     * This is null until showBackGuide runs, and it is kept only so onDestroy can stop the
     * infinite animation.
     */
    private var backAnimator: ObjectAnimator? = null

    /**
     * A null view, or an id not listed here, does nothing.
     */
    override fun click(v: View?) {
        when(v?.id) {
            R.id.fl_live_cover -> presenter.pickCover()
            R.id.iv_live_change_background -> presenter.pickBackground()
            R.id.iv_back -> presenter.confirm()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // While the presenter needs the guide and the background step is not done, back presses
        // are swallowed. Otherwise back confirms through the presenter instead of finishing
        // directly.
        if (presenter.isNeedGuide() && !presenter.isBackgroundGuided) {
            return
        }
        presenter.confirm()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutFullScreenSupport(R.color.live_status_bar_alpha)
        setContentView(R.layout.live_activity_setting_background)
        // The presenter is initialised after setContentView because these methods read synthetic
        // view references that only exist once the layout is set.
        presenter.init()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops the endlessly repeating alpha animation from outliving the
        // activity. The presenter is detached after that.
        backAnimator?.cancel()
        presenter.detach()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        presenter.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter.saveState(outState)
    }

    fun enableCover() {
        fl_live_cover.isEnabled = true
    }

    fun finishCoverUpload() {
        bar_upload_live_cover.visibility = View.GONE
        iv_live_cover.animate().alpha(1f).start()
        tv_live_cover_state.visibility = View.VISIBLE
        fl_live_cover.isEnabled = true
    }

    fun hideCoverGuide() {
        // The safe call is needed because the guide view exists only after showCoverGuide has
        // inflated its stub.
        guide_click_cover?.cancelAnimations()
    }

    fun loadBackground(url: String) {
        Glide.with(this).load(url).into(iv_live_background)
    }

    fun loadCover(url: String) {
        Glide.with(this).load(url).apply(ImageOptionsProvider.defaultOptions(this))
            .into(iv_live_cover)
    }

    fun resetCover() {
        iv_live_cover.setImageResource(R.drawable.live_cover_default)
    }

    fun showSaveDialog() {
        // The negative button keeps the background and finishes, and the positive button submits
        // the cover. Dismissing the dialog in any other way runs neither.
        AlertDialog.Builder(this).setMessage(R.string.live_cover_save_tips)
            .setNegativeButton(R.string.cancel) { _, _ ->
                presenter.finishWithBackground()
            }.setPositiveButton(R.string.confirm) { _, _ ->
                presenter.submitCover()
            }.create().show()
    }

    fun showBackground() {
        iv_live_background.animate().alpha(1f).start()
        iv_live_change_background.isEnabled = true
    }

    fun showBackgroundGuide() {
        // The cover guide overlay is hidden if it was ever inflated.
        fl_guide_cover?.visibility = View.GONE
        // A ViewStub can be inflated only once, so this method must run at most once per activity
        // instance.
        findViewById<ViewStub>(R.id.stub_guide_background).inflate()
        // The hand is placed 70dp above the background row; at a density of 3 that is 210px above
        // it.
        guide_click_background.y = ll_background.y - (70 * resources.displayMetrics.density).toInt()
        fl_guide_background.bringToFront()
        // The row is raised after the overlay so that it sits above the overlay and stays visible.
        ll_background.bringToFront()
        guide_click_background.startAnimations()
    }

    fun showBackGuide() {
        guide_click_background?.cancelAnimations()
        fl_guide_background?.visibility = View.GONE
        // Fades the back icon in and out every 768ms until the activity is destroyed.
        backAnimator = ObjectAnimator.ofFloat(iv_back, View.ALPHA, 1f, 0f).apply {
            // The animation lasts 768ms in each direction, and REVERSE makes it fade back in
            // rather than jump to full alpha.
            duration = 768L
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
        }.also { it.start() }
    }

    fun showBackgroundLoading() {
        iv_live_change_background.isEnabled = false
        iv_live_background.animate().alpha(0.5f).start()
    }

    fun showCoverGuide() {
        findViewById<ViewStub>(R.id.stub_guide_cover).inflate()
        // The hand is placed 30dp from the top; at a density of 2 this is 60f.
        guide_click_cover.y = (30 * resources.displayMetrics.density).toInt().toFloat()
        fl_guide_cover.bringToFront()
        ll_cover.bringToFront()
        guide_click_cover.startAnimations()
    }

    fun showCoverInReview() {
        fl_live_cover.isEnabled = false
        tv_live_cover_state.setText(R.string.in_review)
    }

    fun showCoverUploading() {
        fl_live_cover.isEnabled = false
        tv_live_cover_state.visibility = View.GONE
        iv_live_cover.animate().alpha(0.5f).start()
        bar_upload_live_cover.visibility = View.VISIBLE
    }

    fun setWindowBackgroundFromImage() {
        // Decoding waits for layout so the background image view has a real width and height to
        // size the bitmap against.
        iv_live_background.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself so the decode runs on the first layout pass only.
                iv_live_background.viewTreeObserver.removeOnGlobalLayoutListener(this)
                try {
                    val options = BitmapFactory.Options()
                    // The bounds-only pass fills in the image dimensions without allocating
                    // pixels.
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeResource(resources, R.drawable.live_create_bg_dark, options)
                    // BitmapCompressor computes the sample size from those dimensions and the
                    // view's measured size.
                    options.inSampleSize = BitmapCompressor.calculateInSampleSize(options,
                        iv_live_background.width, iv_live_background.height)
                    options.inJustDecodeBounds = false
                    val bitmap = BitmapFactory.decodeResource(resources, R.drawable.live_create_bg_dark, options)
                    window.setBackgroundDrawable(BitmapDrawable(resources, bitmap))
                } catch (e: Exception) {
                    // keep the default window background if decoding fails
                }
            }
        })
    }

    companion object
}
