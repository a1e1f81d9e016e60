/*
 * Hosts the detail screen of a moment, with a comment list and a reply bar that switches between
 * typed text and recorded voice. MomentsCommentPresenter drives loading, sending and recording,
 * and calls back into the internal and public methods here to change which views are visible. The
 * isTextStyle flag decides the reply mode. Together with FeatureSwitch.isDisabled(), it decides
 * which send, hint and audio views are shown. The presenter must exist before initListeners runs,
 * because the first mode switch already calls into it.
 */
package me.zennerel.moments.activity

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.android.arouter.facade.annotation.Route

import app.base.BaseWebActivity
import app.core.FeatureSwitch
import app.model.types.Gender
import app.util.SoftKeyboardWatcher
import app.util.UiUtils
import app.moments.R.color as ColorResources
import app.res.DrawableIds
import app.moments.R.id as IdResources
import app.moments.R.layout as LayoutResources
import app.res.StringIds
import app.moments.detail.MomentDetailAdapter
import app.moments.ui.MomentsCommentPresenter
import me.zennerel.common.widget.RecordAudioView

/**
 * ARouter registers this activity under this path, so it can be opened by route string as well as
 * by class.
 */
@Route(path = "/moments/MomentsDetailActivity")
class MomentsDetailActivity : BaseWebActivity() {

    /**
     * Null until onCreate. Every use goes through ?., so a callback that arrives earlier does
     * nothing.
     */
    var presenter: MomentsCommentPresenter? = null
    /**
     * True while the text field is showing and false in voice mode. It is set only by
     * enterTextStyle and showAudioStyle, and sendComment, the mode toggle, updateReplyTip and
     * handleDragging all branch on it.
     */
    private var isTextStyle = false
    /**
     * Written only by the SoftKeyboardWatcher callbacks. It starts false until the watcher first
     * reports a change.
     */
    private var isKeyboardShowing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutResources.moments_activity_detail)
        setTitle(StringIds.moments_detail_title)
        // Creating the presenter before initListeners matters: showAudioStyle reaches
        // resetRecordingViews, which calls presenter?.resetRecording, and that call would be
        // skipped silently if presenter were still null.
        presenter = MomentsCommentPresenter(this)
        presenter?.onCreateData()

        initListeners()
        setupKeyboardWatcher()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.destroy()
    }

    override fun onPause() {
        presenter?.resetAll()
        // The presenter is reset and then disposed while the activity is still fully active,
        // before super.onPause.
        presenter?.dispose()
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The results are forwarded along with the "reply_feed" key, and the presenter handles the
        // result.
        presenter?.handlePermissionResult(this, "reply_feed", requestCode, permissions, grantResults)
    }

    /**
     * Wires pull-to-refresh to a full reload with loadMoment(true). It attaches the given adapter
     * with a vertical list and adds a scroll listener that pages in more comments and collapses
     * the reply bar.
     */
    internal fun setUpView(adapter: MomentDetailAdapter) {
        val swipeTable = findViewById<SwipeRefreshLayout>(IdResources.swipe_table_layout)
        swipeTable.setColorSchemeResources(ColorResources.schemeColor1, ColorResources.schemeColor2, ColorResources.schemeColor3, ColorResources.schemeColor4)
        swipeTable.setProgressBackgroundColorSchemeResource(ColorResources.schemeBackground)
        swipeTable.setOnRefreshListener { presenter?.loadMoment(true) }
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(IdResources.rcv_emotion_comment).layoutManager = layoutManager
        findViewById<RecyclerView>(IdResources.rcv_emotion_comment).adapter = adapter
        findViewById<RecyclerView>(IdResources.rcv_emotion_comment).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Paging fires only when scrolling has stopped and adapter.isLoading() is true.
                // For example, with 20 items and item 19 fully visible, it calls
                // loadComments(false). With an empty adapter, itemCount - 1 is -1, which equals
                // RecyclerView.NO_POSITION, so that case also triggers a load.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && adapter.isLoading()) {// 当不滚动时
                    // 获取最后一个完全显示的itemPosition
                    val lastVisibleItemPosition = (recyclerView.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
                    val itemCount = adapter.itemCount

                    // 判断是否滚动到底部
                    if (lastVisibleItemPosition == itemCount - 1) {
                        presenter?.loadComments(false)
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    handleDragging()
                }
            }
        })
    }

    fun setEtHint(tips: String) {
        findViewById<AppCompatEditText>(IdResources.et_text_reply).setHint(tips)
    }

    private fun initListeners() {
        // The starting mode depends on the switch: text mode without the keyboard when disabled,
        // and voice mode otherwise.
        if (FeatureSwitch.isDisabled()) {
            enterTextStyle(false)
        } else {
            showAudioStyle()
        }
        val editText = findViewById<AppCompatEditText>(IdResources.et_text_reply)
        // LengthFilter truncates typed or pasted input to 240 characters.
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(240))
        editText.imeOptions = EditorInfo.IME_ACTION_SEND

        findViewById<AppCompatEditText>(IdResources.et_text_reply).setOnEditorActionListener { _, actionId, event ->
            if (event == null || event.action == KeyEvent.ACTION_UP) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    sendComment()
                }
            }
            true
        }

        // Only when the switch is disabled, the send label's visibility follows the text: it is
        // visible once any character is present and gone when the field is emptied.
        if (FeatureSwitch.isDisabled()){
            findViewById<AppCompatEditText>(IdResources.et_text_reply).addTextChangedListener(object : TextWatcher{
                override fun afterTextChanged(s: Editable) {
                    if (s.isNotEmpty()){
                        findViewById<TextView>(IdResources.tv_send).visibility = View.VISIBLE
                    }else{
                        findViewById<TextView>(IdResources.tv_send).visibility = View.GONE
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
        }

        // The retry action on the network-error page reloads the whole moment.
        findViewById<TextView>(IdResources.tv_network_action).setOnClickListener {
            presenter?.loadMoment(true)
        }
        findViewById<ImageView>(IdResources.iv_voice_or_text).setOnClickListener {
            // The image toggles modes. Going to text mode passes true, so the keyboard opens.
            if (isTextStyle) {
                showAudioStyle()
            } else {
                enterTextStyle(true)
            }
        }
        findViewById<RecordAudioView>(IdResources.v_record_audio).validDuration = 3000L
        findViewById<RecordAudioView>(IdResources.v_record_audio).setIsSupportClickRecord(true)
        findViewById<RecordAudioView>(IdResources.v_record_audio).setRecordButtonTip("长按或点击录音")
        // Every recorder callback only delegates to the presenter: discard calls startRecording,
        // start calls resetAll and then prepareRecordFile, finish calls startCountdown, and an
        // error passes its code to requestPermissions.
        findViewById<RecordAudioView>(IdResources.v_record_audio).setOnRecordListener(object : RecordAudioView.RecordListener {
            override fun onRecordDiscard() {
                super.onRecordDiscard()
                // 开始录音
                presenter?.startRecording()
            }

            override fun onRecordStart() {
                super.onRecordStart()
                // 完成录音
                presenter?.resetAll()
                presenter?.prepareRecordFile()
            }

            override fun onRecordFinish() {
                super.onRecordFinish()
                // 取消录音
                presenter?.startCountdown()
            }

            override fun onRecordError(errorCode: Int) {
                super.onRecordError(errorCode)
                // 录音机错误
                presenter?.requestPermissions(errorCode)
            }
        })
        findViewById<ImageView>(IdResources.iv_audio_delete).setOnClickListener {
            // Deleting a recording clears presenter state and then puts the record bar back in
            // place of the recorded-clip bar.
            presenter?.resetAll()
            showAudioRecordFragment()
        }
        findViewById<TextView>(IdResources.tv_send).setOnClickListener { sendComment() }
        findViewById<LinearLayout>(IdResources.ll_comment_audio_convert).setOnClickListener {
            // The presenter receives the animation image and duration label, so it can update them
            // during playback.
            presenter?.playRecording(findViewById<ImageView>(IdResources.iv_audio_anim), findViewById<TextView>(IdResources.tv_audip_duration))
        }
        findViewById<ImageView>(IdResources.iv_audio_anim).setImageResource(DrawableIds.audio_play_animation)
        val frameAnimation = findViewById<ImageView>(IdResources.iv_audio_anim)?.drawable as AnimationDrawable
    }

    private fun updateReplyTip() {
        // The reply tip with replyUserName appears only when replyMode is 2 and the bar is in
        // voice mode. A null presenter makes the comparison false, which hides it.
        if (presenter?.replyMode == 2 && !isTextStyle) {
            findViewById<TextView>(IdResources.tv_comment_reply_tip).visibility = View.VISIBLE
            findViewById<TextView>(IdResources.tv_comment_reply_tip).text = presenter?.replyUserName
        } else {
            findViewById<TextView>(IdResources.tv_comment_reply_tip).visibility = View.GONE
        }
    }

    /**
     * 发送评论
     */
    private fun sendComment() {
        if (isTextStyle) {
            // Text is trimmed first, so input such as "   " becomes empty and shows the toast
            // instead of being sent. In voice mode, the presenter is reset before
            // onSendVoiceClick.
            val inputText = getInputText()
            if (inputText.isEmpty()) {
                showToastText("评论内容不可为空")
            } else {
                presenter?.sendTextReply(inputText)
            }
        } else {
            presenter?.resetAll()
            presenter?.onSendVoiceClick()
        }
    }

    /**
     * Restores the default hint. setEtHint sets a custom one.
     */
    internal fun setCommentHint() {
        findViewById<AppCompatEditText>(IdResources.et_text_reply).setHint(StringIds.moments_comment_hint)
    }

    internal fun showContent() {
        // showContent and showNetworkError set the error page and comment container to opposite
        // visibilities, so exactly one shows.
        findViewById<LinearLayout>(IdResources.ll_network_error).visibility = View.GONE
        findViewById<LinearLayout>(IdResources.ll_comment_container).visibility = View.VISIBLE
    }

    internal fun showNetworkError() {
        findViewById<LinearLayout>(IdResources.ll_network_error).visibility = View.VISIBLE
        findViewById<LinearLayout>(IdResources.ll_comment_container).visibility = View.GONE
    }

    /**
     * 切换到语音模式
     */
    private fun showAudioStyle() {
        // The flag is set first so that updateReplyTip, further down, sees voice mode. clearText
        // discards any typed reply.
        isTextStyle = false
        showSendButton(false)
        findViewById<ImageView>(IdResources.iv_voice_or_text).setImageResource(DrawableIds.moments_comment_text)
        clearText()
        findViewById<AppCompatEditText>(IdResources.et_text_reply).visibility = View.GONE
        findViewById<LinearLayout>(IdResources.ll_audio_comment).visibility = View.VISIBLE
        showAudioRecordFragment()
        updateReplyTip()
        hideKeyboard()
    }

    internal fun hideKeyboard() {
        UiUtils.hideKeyboardForView(findViewById<AppCompatEditText>(IdResources.et_text_reply), this)
        findViewById<AppCompatEditText>(IdResources.et_text_reply).clearFocus()
    }

    fun showKeyboard() {
        // 键盘已显示时不再切换
        if (isKeyboardShowing) {
            return
        }
        UiUtils.toggleKeyboard(this)
        findViewById<AppCompatEditText>(IdResources.et_text_reply).requestFocus()
    }

    /**
     * Does nothing in voice mode. In text mode it opens the keyboard unless it is already showing.
     */
    fun focusInputIfTextStyle() {
        if (isTextStyle) {
            showKeyboard()
        }
    }

    fun showKeyboardIfTextStyle() {
        if (isTextStyle) {
            showKeyboard()
        }
    }

    /**
     * 切换到文字模式
     * @param force 是否弹出键盘
     */
    private fun enterTextStyle(force: Boolean) {
        // The flag is set first so updateReplyTip hides the tip. The argument chooses between
        // opening and hiding the keyboard.
        isTextStyle = true
        showSendButton(true)
        findViewById<ImageView>(IdResources.iv_voice_or_text).setImageResource(DrawableIds.moments_comment_audio)
        findViewById<LinearLayout>(IdResources.ll_audio_comment).visibility = View.GONE
        findViewById<AppCompatEditText>(IdResources.et_text_reply).visibility = View.VISIBLE
        clearText()
        updateReplyTip()
        if (force) {
            showKeyboard()
        } else {
            hideKeyboard()
        }
    }

    /** 显示语音录制条  */
    private fun showAudioRecordFragment() {
        // Shows the recorder and hides the recorded-clip bar. Depending on the switch, it hides
        // either the send label or the recognized text, then clears recording labels and presenter
        // recording state.
        findViewById<RecordAudioView>(IdResources.v_record_audio).visibility = View.VISIBLE
        findViewById<LinearLayout>(IdResources.ll_comment_audio_convert).visibility = View.GONE
        if (FeatureSwitch.isDisabled()) {
            findViewById<TextView>(IdResources.tv_send).visibility = View.GONE
        } else {
            findViewById<TextView>(IdResources.tv_audio_content).visibility = View.GONE
        }
        resetRecordingViews()
    }

    internal fun refreshComplete() {
        // The ?.let lets this run even if the layout has no refresh view.
        findViewById<SwipeRefreshLayout>(IdResources.swipe_table_layout)?.let{
            it.isRefreshing = false
        }
    }

    internal fun getInputText(): String {
        var inputText = findViewById<AppCompatEditText>(IdResources.et_text_reply).text.toString()
        inputText = inputText.trim()
        return inputText
    }

    /** 滚动到指定条目  */
    internal fun scrollToBottom(position: Int) {
        val recyclerView = findViewById<RecyclerView>(IdResources.rcv_emotion_comment)
        val layoutManager = recyclerView.layoutManager
        layoutManager?.scrollToPosition(position)
    }

    fun resetReplyInput() {
        // Sets replyMode to 1, which stops updateReplyTip from showing a reply target. The mode
        // and hint then return to the same defaults that initListeners chooses.
        presenter?.replyMode = 1
        if (FeatureSwitch.isDisabled()) {
            enterTextStyle(false)
        } else {
            showAudioStyle()
        }
        setCommentHint()
    }

    internal fun handleDragging() {
        // In text mode, an empty field fully resets the bar. Non-empty text is kept, but the reply
        // target is dropped and the keyboard hides. In voice mode, the bar resets only when
        // hasRecordFile() is false. A null presenter yields null, which is not false, so nothing
        // changes.
        if (isTextStyle) {
            if (getInputText().isEmpty()) {
                resetReplyInput()
            } else {
                presenter?.replyMode = 1
                hideKeyboard()
            }
        } else {
            if (presenter?.hasRecordFile() == false) {
                resetReplyInput()
            }
        }
    }

    internal fun setupKeyboardWatcher() {
        // Keeps isKeyboardShowing in step with the soft keyboard so showKeyboard can skip
        // redundant toggles.
        SoftKeyboardWatcher(this).setOnSoftKeyBoardChangeListener(object : SoftKeyboardWatcher.KeyboardListener {
            override fun onKeyboardHidden(hidden: Int) {
                isKeyboardShowing = false
            }

            override fun onKeyboardShown(shown: Int) {
                isKeyboardShowing = true
            }
        })
    }

    private fun resetRecordingViews() {
        // The recognized-text label exists only when the switch is not disabled, so it is cleared
        // only then. The duration label and presenter recording are always reset.
        if (!FeatureSwitch.isDisabled()) { findViewById<TextView>(IdResources.tv_audio_content).text = "" }
        findViewById<TextView>(IdResources.tv_audip_duration).text = ""
        presenter?.resetRecording()
    }

    /** 显示识别后的文字  */
    internal fun showRecognizedText(content: String, duration: String) {
        findViewById<RecordAudioView>(IdResources.v_record_audio).visibility = View.GONE
        findViewById<LinearLayout>(IdResources.ll_comment_audio_convert).visibility = View.VISIBLE
        if (presenter?.getGender() == Gender.MALE.code) {
            findViewById<LinearLayout>(IdResources.ll_comment_audio_bar).setBackgroundResource(DrawableIds.shape_audio_bar_male)
        } else {
            findViewById<LinearLayout>(IdResources.ll_comment_audio_bar).setBackgroundResource(DrawableIds.shape_audio_bar_female)
        }
        findViewById<TextView>(IdResources.tv_audio_content).visibility = View.VISIBLE
        findViewById<TextView>(IdResources.tv_audio_content).text = content
        findViewById<TextView>(IdResources.tv_audip_duration).text = duration
        showSendButton(true)
    }

    private fun showSendButton(show: Boolean) {
        // With the switch disabled this does nothing, because send visibility is then driven by
        // the text watcher and the record views.
        if (!FeatureSwitch.isDisabled()) { findViewById<TextView>(IdResources.tv_send).isEnabled = show }
    }

    /**
     * Like showRecognizedText but without content text. It shows the clip bar with its duration
     * and makes the send label visible.
     */
    internal fun showRecordPrepare(duration: String) {
        findViewById<RecordAudioView>(IdResources.v_record_audio).visibility = View.GONE
        findViewById<LinearLayout>(IdResources.ll_comment_audio_convert).visibility = View.VISIBLE
        findViewById<TextView>(IdResources.tv_audip_duration).text = duration
        findViewById<TextView>(IdResources.tv_send).visibility = View.VISIBLE
    }

    fun resetAudioPlayState() {
        // Puts back a fixed frame image and resets the recorder view.
        findViewById<ImageView>(IdResources.iv_audio_anim).setImageResource(DrawableIds.audio_play_frame_2)
        findViewById<RecordAudioView>(IdResources.v_record_audio)?.resetAll()
    }

    fun releaseRecordView() {
        findViewById<RecordAudioView>(IdResources.v_record_audio)?.dismissDialog()
    }

    internal fun clearText() {
        findViewById<AppCompatEditText>(IdResources.et_text_reply).setText("")
    }

    internal fun showRefreshProgress() {
        findViewById<SwipeRefreshLayout>(IdResources.swipe_table_layout)?.let{
            it.isRefreshing = true
        }
    }
}
