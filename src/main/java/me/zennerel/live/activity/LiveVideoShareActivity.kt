/*
 * Plays a muted, looping video behind a share panel and sends each share button to a
 * LiveVideoSharer built from the intent extras. Without a liveId the activity finishes at once and
 * the presenter stays uninitialized, which finish checks before cleanup. Both back and the close
 * button fade the panel out and finish only when the fade ends, and finish turns off the window
 * transition. onRestart stops the old playback and sets it up again.
 */
package me.zennerel.live.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.yqritc.scalablevideoview.ScalableVideoView
import app.base.BaseWebActivity
import app.base.ItemMarker
import me.obvenia.peiwo.R.layout as LayoutIds
import app.drawable.ViewIds
import app.live.presenter.LiveVideoSharer
import timber.log.Timber

/**
 * Live video share.
 */
class LiveVideoShareActivity : BaseWebActivity(), ItemMarker {

    /**
     * Assigned in onCreate only when a non-empty liveId arrived.
     */
    lateinit var presenter: LiveVideoSharer

    override fun click(view: View?) {
        when (view?.id) {
            ViewIds.v_pw_weibo_share -> presenter.shareToWeibo()
            ViewIds.v_wx_post_share -> presenter.shareToWechatTimeline()
            ViewIds.v_wx_friend_share -> presenter.shareToWechatSession()
            ViewIds.v_pw_qqzone_share -> presenter.shareToQZone()
            ViewIds.v_qq_share -> presenter.shareToQQ()
            // Close uses the same animated exit as back.
            ViewIds.v_share_close -> hideSharePanel()
        }
    }

    override fun hasToolbar(): Boolean {
        return false
    }

    override fun finish() {
        // The presenter is not created when the activity finishes without a live id
        if (::presenter.isInitialized) {
            presenter.onDestroy()
        }
        super.finish()
        // Passing 0 for both animations turns off the exit transition.
        overridePendingTransition(0, 0)
    }

    /**
     * Back does not finish right away; it starts the hide animation, which finishes at its end.
     */
    override fun onBackPressed() {
        hideSharePanel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.live_activity_video_share)
        // A missing extra becomes an empty string, so it takes the finish branch below.
        val liveId = intent?.getStringExtra("liveId") ?: ""
        val isOwner = intent?.getBooleanExtra("isOwner", false) ?: false
        val ownerName = intent?.getStringExtra("ownerName")
        val ownerAvatar = intent?.getStringExtra("ownerAvatar")
        val videoPath = intent?.getStringExtra("videoPath")
        val mp4Path = intent?.getStringExtra("mp4Path")

        if (liveId.isEmpty()) {
            finish()
        } else {
            presenter = LiveVideoSharer(this, liveId, isOwner, ownerName, ownerAvatar, videoPath, mp4Path)
            // The playback source is the presenter's coverPath, not the videoPath extra.
            setUpView(presenter.coverPath)
        }
    }

    override fun onRestart() {
        super.onRestart()
        try {
            // Stops any earlier playback before the source is set again; errors from stopping are
            // ignored.
            findViewById<ScalableVideoView>(ViewIds.video_view)?.stop()
        } catch (e: Exception) {
        }
        setUpView(presenter.coverPath)
    }

    fun setUpView(videoPath: String?) {
        // A null or empty path leaves the view with no source and no playback.
        if (videoPath.isNullOrEmpty()) return
        try {
            findViewById<ScalableVideoView>(ViewIds.video_view).setDataSource(videoPath)
            findViewById<ScalableVideoView>(ViewIds.video_view).setVolume(0f, 0f)
            findViewById<ScalableVideoView>(ViewIds.video_view).setLooping(true)
            // Playback starts only once asynchronous preparation completes.
            findViewById<ScalableVideoView>(ViewIds.video_view).prepareAsync(MediaPlayer.OnPreparedListener { findViewById<ScalableVideoView>(ViewIds.video_view).start() })
        } catch (e: Exception) {
            // Any failure while setting up playback logs the message and closes the screen.
            Timber.e(e.message)
            finish()
        }

    }

    fun hideSharePanel() {
        findViewById<ImageView>(ViewIds.v_share_close)
                .animate()
                .scaleX(0f)
                .scaleY(0f)
                .start()
        findViewById<FrameLayout>(ViewIds.v_share_panel)
                .animate()
                .alpha(0f)
                .setListener(object : AnimatorListenerAdapter() {
                    // finish runs only after the panel fade completes, while the close button
                    // shrinks at the same time.
                    override fun onAnimationEnd(animation: Animator) {
                        finish()
                    }
                }).start()
    }

    companion object
}
