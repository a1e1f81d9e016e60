/*
 * Hosts a screen for composing a moment. A moment can hold text capped at 240 characters, photos,
 * a topic, a location, an anonymous toggle and an optional voice clip. initViews wires the views
 * and listeners, and user actions and lifecycle events go to a lazily built ExpressPostPresenter.
 * The presenter in turn calls the public show, start and stop methods here to repaint the views.
 * FeatureSwitch flags choose between layout and behaviour variants at several points. Leaving by
 * back press, finishPage or the cancel text goes through the same confirmation dialog.
 */
package me.zennerel.moments.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View

import com.alibaba.android.arouter.facade.annotation.Route
import com.jakewharton.rxbinding2.view.RxView

import app.base.BaseWebActivity
import app.ui.RecordingDialog
import app.ui.SpaceItemDecoration
import app.model.types.Gender
import app.core.FeatureSwitch
import app.core.moments.R
import app.moments.comment.PhotoAdapter
import app.moments.ui.ExpressPostPresenter

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.moments_activity_post.*

import me.zennerel.common.widget.RecordAudioView

@Route(path = "/moments/MomentsPostActivity")
class MomentsPostActivity : BaseWebActivity() {

    /**
     * Created on first access without locking, so it must only be touched from the main thread.
     * onCreate makes the first access through initViews and initRecorder, and the publish clicks
     * are observed on the main thread.
     */
    val presenter: ExpressPostPresenter by lazy(LazyThreadSafetyMode.NONE) { ExpressPostPresenter(this) }

    /**
     * Repaints only the text colour and icon. The anonymous flag lives with the presenter, which
     * must call this or showAnonymousOn to keep the view in step.
     */
    fun showAnonymousOff() {
        tv_moment_anonymous.setTextColor(ContextCompat.getColor(this, R.color.moments_post_anonymous_default))
        iv_moment_anonymous.setImageResource(R.drawable.moments_anonymous_default)
    }

    fun showAnonymousOn() {
        tv_moment_anonymous.setTextColor(ContextCompat.getColor(this, R.color.moments_post_anonymous_selected))
        iv_moment_anonymous.setImageResource(R.drawable.moments_anonymous_selected)
    }

    /**
     * The prompt and the location row are shown one at a time. This method and showLocating each
     * hide the other view.
     */
    fun showLocationPrompt() {
        tv_fetch_location.text = "你在哪里？"
        ll_moment_location.visibility = View.GONE
        tv_fetch_location.visibility = View.VISIBLE
    }

    fun showLocating() {
        tv_moment_location.text = "正在定位..."
        tv_fetch_location.visibility = View.GONE
        ll_moment_location.visibility = View.VISIBLE
    }

    /**
     * Setting the resource again gives a fresh drawable before the cast. The cast holds only
     * because audio_play_animation is an animation drawable.
     */
    fun startVoicePlayAnim() {
        iv_play_moment_voice.setImageResource(R.drawable.audio_play_animation)
        val ad = iv_play_moment_voice.drawable as AnimationDrawable
        ad.start()
    }

    /**
     * The animation is set again first so the cast succeeds even while the static frame is
     * showing. After stopping, audio_play_frame_2 is shown as the still image.
     */
    fun stopVoicePlayAnim() {
        iv_play_moment_voice.setImageResource(R.drawable.audio_play_animation)
        val ad = iv_play_moment_voice.drawable as AnimationDrawable
        ad.stop()
        iv_play_moment_voice.setImageResource(R.drawable.audio_play_frame_2)
    }

    fun showLocation(location: String) {
        tv_moment_location.text = location
    }

    /**
     * In simple mode the topic is shown as given, and a null topic empties the text. Otherwise
     * "travel" is shown as "# travel".
     */
    fun showTopic(topic: String?) {
        if (FeatureSwitch.isTopicSimple()) {
            tv_moment_topic.text = topic
        } else {
            tv_moment_topic.text = "# %s".format(topic)
        }
    }

    fun showVoiceDuration(progress: String) {
        tv_moment_voice_duration.text = progress
    }

    override fun isBackEnabled(): Boolean {
        return FeatureSwitch.isBackToExitEnabled()
    }

    /**
     * Every result is passed to the presenter after super, whatever the request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResultHandled(requestCode, resultCode, data)
    }

    /**
     * Back never finishes directly. Only the exit button of the dialog calls finish.
     */
    override fun onBackPressed() {
        showExitDialog()
    }

    /**
     * setContentView must come before initViews, because the synthetic view properties need the
     * inflated layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.moments_activity_post)
        initViews()
        presenter.initRecorder()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onResume()
    }

    /**
     * Stops voice playback whenever the screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        presenter.stopPlayback()
    }

    /**
     * Routes all permission results to the presenter under the "express_feed" tag, without calling
     * super.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        presenter.onRequestPermissionsResult(this, "express_feed", requestCode, permissions, grantResults)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        presenter.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter.saveState(outState)
    }

    override fun finishPage() {
        showExitDialog()
    }

    /**
     * Linear mode lays photos out horizontally with 2dp of space on every side. At density 3.0
     * that is (2 * 3.0).toInt() = 6px. Otherwise a three-column grid is used. setHasFixedSize
     * tells the RecyclerView that adapter changes do not resize it.
     */
    fun setUpPhoto(adapter: PhotoAdapter) {
        if (FeatureSwitch.isLinearPhotoLayout()) {
            val manager = LinearLayoutManager(this)
            manager.setOrientation(LinearLayoutManager.HORIZONTAL)
            val space = (2 * resources.displayMetrics.density).toInt()
            val decoration = SpaceItemDecoration(space, space, space, space)
            recycler_moment_photo.addItemDecoration(decoration)
            recycler_moment_photo.layoutManager = manager
        } else {
            val lm = GridLayoutManager(this, 3)
            recycler_moment_photo.layoutManager = lm
        }
        recycler_moment_photo.adapter = adapter
        recycler_moment_photo.setHasFixedSize(true)
    }

    /**
     * The negative button records a "bounce" with the current text and then finishes. The positive
     * button has no listener, so it only dismisses the dialog.
     */
    fun showExitDialog() {
        AlertDialog.Builder(this).setMessage("退出此次编辑？").setNegativeButton("退出") { _, _ ->
            presenter.trackPost("", content, "bounce")
            finish()
        }.setPositiveButton("取消", null).create().show()
    }

    /**
     * Read live from the input field each time, so it always reflects the latest edit.
     */
    val content: String
        get() = et_moment_content.text.toString()

    fun startRecording() {
        v_record_audio?.resetAll()
    }

    fun stopRecording() {
        v_record_audio?.startRecording()
    }

    /**
     * Publishing needs the presenter to accept the text and a length of 240 or less. A
     * 241-character text disables the button whatever the presenter says.
     */
    fun updatePublishButton() {
        val isValid = presenter.isContentValid(et_moment_content.text.toString()) && et_moment_content.length() <= 240
        tv_publish.isEnabled = isValid
    }

    fun initViews() {
        if (FeatureSwitch.isTitleHidden()) {
            title = null
        } else {
            setTitle(R.string.moments_post_title)
            tv_cancel.visibility = View.VISIBLE
            view_divider.visibility = View.VISIBLE
        }

        tv_cancel.setOnClickListener { v -> showExitDialog()   }

        tv_moment_topic.setOnClickListener { v -> presenter.openTopicEditor()  }

        // Only afterTextChanged does work. The other two callbacks exist because TextWatcher
        // requires them.
        et_moment_content.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            @SuppressLint("SetTextI18n")
            override fun afterTextChanged(s: Editable) {
                // In span mode, 250 characters gives "-10/240", with only "-10" coloured c5
                // through the span. Up to 240 characters gives, say, "120/240" in c9. The
                // over-limit branch sets no text colour, so "/240" keeps whatever colour was set
                // before.
                if (FeatureSwitch.isCountWithSpan()) {
                    if (s.length > 240) {
                        val left = (240 - s.length).toString()
                        val colorSpan = ForegroundColorSpan(ContextCompat.getColor(this@MomentsPostActivity, R.color.zennerel_color_c5))
                        val builder = SpannableStringBuilder()
                        builder.append(left)
                        builder.append("/240")
                        builder.setSpan(colorSpan, 0, left.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        tv_content_length.text = builder
                    } else {
                        tv_content_length.text = s.length.toString() + "/240"
                        tv_content_length.setTextColor(ContextCompat.getColor(this@MomentsPostActivity, R.color.zennerel_color_c9))
                    }
                } else {
                    // Without spans the counter shows just the overflow, such as "-10" in c5, or
                    // "count/240" in c2.
                    if (s.length > 240) {
                        tv_content_length.text = (240 - s.length).toString()
                        tv_content_length.setTextColor(ContextCompat.getColor(this@MomentsPostActivity, R.color.zennerel_color_c5))
                    } else {
                        tv_content_length.text = s.length.toString() + "/240"
                        tv_content_length.setTextColor(ContextCompat.getColor(this@MomentsPostActivity, R.color.zennerel_color_c2))
                    }
                }
                // The button is re-checked on every edit, so crossing 240 characters disables it
                // at once.
                updatePublishButton()
            }
        })
        // Stops the scrolling parent from taking touch events while the user drags inside the
        // text. Returning false lets the EditText handle the event as usual.
        et_moment_content.setOnTouchListener { v, event ->
            et_moment_content.parent.requestDisallowInterceptTouchEvent(true)
            false
        }
        tv_fetch_location.setOnClickListener { v -> presenter.requestLocation()  }
        iv_delete_location.setOnClickListener { v -> presenter.cancelLocation() }
        ll_moment_anonymous.setOnClickListener { v -> presenter.toggleAnonymous() }

        v_record_audio.validDuration = 3000L
        // In dialog mode a release inside the record view's bounds triggers a click. For a view at
        // window position (100, 500) sized 200x80, releases with x in [100, 300) and y in [460,
        // 620) are accepted.
        if (FeatureSwitch.isRecordDialogMode()) {
            v_record_audio.setOnDialogTouchListener(object : RecordingDialog.RecordingTouchListener {
                override fun onTouch(ev: MotionEvent) {
                    if (ev.action == MotionEvent.ACTION_UP) {
                        // A release over the record view (with 40px vertical slack) counts as a click
                        val location = intArrayOf(0, 0)
                        v_record_audio.getLocationInWindow(location)
                        val left = location[0]
                        val right = location[0] + v_record_audio.width
                        val top = location[1] - 40
                        val bottom = location[1] + v_record_audio.height + 40
                        val x = ev.x.toInt()
                        val y = ev.y.toInt()

                        if (x >= left && x < right && y >= top && y < bottom) {
                            v_record_audio.performClick()
                        }
                    }
                }
            })
        } else {
            // Outside dialog mode a tap can also start recording, and the tip text tells the user
            // so.
            v_record_audio.setIsSupportClickRecord(true)
            v_record_audio.setRecordButtonTip("长按或点击录音")
        }
        // Each callback runs the listener's default behaviour through super before handing the
        // event to the presenter. A recording error's code is passed on to onPermissionRequest.
        v_record_audio.setOnRecordListener(object : RecordAudioView.RecordListener {
            override fun onRecordDiscard() {
                super.onRecordDiscard()
                presenter.onVoiceStart()
            }

            override fun onRecordStart() {
                super.onRecordStart()
                presenter.startRecordingFile()
            }

            override fun onRecordFinish() {
                super.onRecordFinish()
                presenter.startTimer()
            }

            override fun onRecordError(errCode: Int) {
                super.onRecordError(errCode)
                presenter.onPermissionRequest(errCode)
            }
        })

        // The icon, its frame and the whole row all toggle the same playback.
        iv_play_moment_voice.setOnClickListener { v -> presenter.togglePlayback() }
        fl_moment_voice.setOnClickListener { v -> presenter.togglePlayback() }
        ll_moment_voice.setOnClickListener { v -> presenter.togglePlayback() }

        // Returns to recording mode by hiding the voice row and showing the recorder again. The
        // voice content text is hidden only outside dialog mode, the only mode where
        // showVoiceMessage shows it. The presenter then resets its voice state.
        iv_delete_moment_voice.setOnClickListener {
            ll_moment_voice.visibility = View.GONE
            if (!FeatureSwitch.isRecordDialogMode()) {
                tv_moment_voice_content.visibility = View.GONE
            }
            v_record_audio.visibility = View.VISIBLE
            presenter.resetVoice()
        }

        // throttleFirst lets the first tap in each one-second window through and drops the
        // repeats. The subscription is handed to the presenter through addDisposable.
        presenter.addDisposable(RxView.clicks(tv_publish)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ o: Any -> presenter.setMomentContent(et_moment_content.text.toString()) }))
        // Sets the initial enabled state before any text has been typed.
        updatePublishButton()
    }

    /**
     * Swaps the recorder for the recorded-voice row. Outside dialog mode it also shows the content
     * text, with a male bar background for Gender.MALE.code and the female background for any
     * other gender value. The publish state is refreshed afterwards.
     */
    fun showVoiceMessage(content: String, duration: String) {
        v_record_audio.visibility = View.GONE
        tv_moment_voice_duration.text = duration
        ll_moment_voice.visibility = View.VISIBLE
        if (!FeatureSwitch.isRecordDialogMode()) {
            tv_moment_voice_content.text = content
            if (presenter.gender == Gender.MALE.code) {
                ll_moment_voice_bar.setBackgroundResource(R.drawable.shape_audio_bar_male)
            } else {
                ll_moment_voice_bar.setBackgroundResource(R.drawable.shape_audio_bar_female)
            }
            tv_moment_voice_content.visibility = View.VISIBLE
        }
        updatePublishButton()
    }
}
