/*
 * Runs the chat screen as the view half of a presenter pair. The layout's widgets and
 * ChatPresenter are wired together here: user input, lifecycle, permission and activity results
 * are passed on to the presenter, and the public methods only change views. onCreate calls
 * presenter.initUser before initViews builds the input bar, onResume asks for the conversation,
 * and onDestroy releases the presenter. The scroll listener and the text box click both write
 * presenter.scrollToBottom.
 */
package me.zennerel.im.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.alibaba.android.arouter.facade.annotation.Route
import kotlinx.android.synthetic.main.im_activity_chat.*
import app.base.BaseWebActivity
import app.core.FeatureSwitch
import app.res.drawable.InputBarController
import app.res.drawable.PanelListener
import me.zennerel.im.R
import app.res.drawable.StickerManager
import app.res.drawable.StickerSelectListener
import app.im.adapter.ChatMessageAdapter
import me.zennerel.im.fragment.RedEnvelopeDetailDialogFragment
import me.zennerel.im.model.BaseSticker
import me.zennerel.im.model.EmojiSticker
import im.presenter.ChatPresenter
import me.zennerel.im.widget.ChatAudioRecordView
import org.json.JSONArray

@Route(path = "/im/ChatActivity")
class ChatActivity : BaseWebActivity(), StickerSelectListener, PanelListener,
        ChatAudioRecordView.RecordListener, View.OnClickListener,
        RedEnvelopeDetailDialogFragment.OnRedEnvelopeResultListener {
    //  交互视图切换按钮
    private var modeImageView: ImageView? = null
    /**
     * Both mode buttons stay null unless initViews takes the FeatureSwitch branch, so every use
     * goes through a safe call.
     */
    private var modeRedEnvelopeView: ImageView? = null

    //  MVP
    private val presenter: ChatPresenter by lazy(LazyThreadSafetyMode.NONE) { ChatPresenter(this) }

    //  ChatBottomView输入按钮区
    private var inputHelper: InputBarController? = null

    /**
     * Called before the album or red envelope flow opens. It closes the keyboard and bottom panel
     * and clears the text/sound toggle's selected state so the bar comes back in text mode.
     */
    fun resetInputModes() {
        inputHelper?.hideKeyboard()
        inputHelper?.hideBottomView()
        iv_mode_text_sound.isSelected = false
    }

    /**
     * One Rect is reused for every touch so dispatchTouchEvent makes no new object per event.
     */
    private val touchBounds = Rect()

    /**
     * Only the first finger down is checked, and only in screen coordinates, because
     * getGlobalVisibleRect and rawX/rawY are both absolute. A tap on the message list closes the
     * keyboard and panel, but the event still goes to super, so the list can still scroll and take
     * clicks.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_DOWN) {
            recycler_messages.getGlobalVisibleRect(touchBounds)
            if (touchBounds.contains(ev.rawX.toInt(), ev.rawY.toInt())
                    && isActivityAlive(this)) {
                inputHelper?.hideKeyboard()
                inputHelper?.hideBottomView()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun hasToolbar(): Boolean {
        return false
    }

    fun updateSettingsVisibility() {
        // The settings button is shown only when the presenter says the other user is a friend.
        if (presenter.isNotFriend()) {
            iv_settings.visibility = View.GONE
        } else {
            iv_settings.visibility = View.VISIBLE
        }
    }

    fun setupRecyclerView(adapter: ChatMessageAdapter?) {
        swipe_table_layout.setColorSchemeResources(R.color.schemeColor1,
                R.color.schemeColor2,
                R.color.schemeColor3,
                R.color.schemeColor4)
        // Pull to refresh loads older history, and stopRefreshing or disableRefresh end it.
        swipe_table_layout.setOnRefreshListener { presenter.loadMoreHistory() }
        val layoutManager = LinearLayoutManager(this)
        // 1 is LinearLayoutManager.VERTICAL.
        layoutManager.setOrientation(1)
        layoutManager.setStackFromEnd(false)
        recycler_messages.setHasFixedSize(true)
        (recycler_messages.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recycler_messages.layoutManager = layoutManager
        recycler_messages.adapter = adapter
        recycler_messages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Each time scrolling stops, the presenter learns whether the list is at the
                // bottom. canScrollVertically(1) is false only when no more content is below, so
                // scrollToBottom becomes true there and false anywhere higher.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    presenter.scrollToBottom = !recyclerView.canScrollVertically(1)
                }
            }
        })
    }

    fun stopRefreshing() {
        swipe_table_layout.isRefreshing = false
    }

    fun disableRefresh() {
        swipe_table_layout.isEnabled = false
    }

    fun setSignTime(sign: String?) {
        // A null or empty sign hides the subtitle line instead of leaving a blank gap.
        if (sign == null || sign.isEmpty()) {
            toolbar_sub_title.visibility = View.GONE
        } else {
            toolbar_sub_title.visibility = View.VISIBLE
            toolbar_sub_title.text = sign
        }
    }

    fun setUnreadCount(unreadCount: Long) {
        // Counts of zero or less hide the badge, 1 to 99 show the number, and anything larger is
        // capped. For example, 42 shows "42" and 150 shows "99+".
        if (unreadCount <= 0) {
            tv_unread_message.visibility = View.GONE
        } else if (unreadCount <= 99) {
            tv_unread_message.apply { visibility = View.VISIBLE }.text = "$unreadCount"
        } else if (unreadCount > 99) {
            tv_unread_message.apply { visibility = View.VISIBLE }.text = "99+"
        }
    }

    fun clearInputText() {
        et_text_input.text = null
    }

    fun cancelAudioRecord() {
        v_audio_record?.dismissDialog()
    }

    fun insertEmotion(emojiSticker: EmojiSticker) {
        et_text_input.setTextEmotion(emojiSticker)
    }

    fun copyToClipboard(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip has a null label, so only the text is stored.
        clipboard.primaryClip = ClipData.newPlainText(null, text)
    }

    fun scrollToPosition(position: Int) {
        recycler_messages.scrollToPosition(position)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.im_activity_chat)
        // The presenter's user is set up before initViews, ahead of any view callback that could
        // reach the presenter.
        presenter.initUser()
        initViews()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter.onSaveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        presenter.onRestoreState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // The conversation is fetched again on every resume, not only on create.
        presenter.fetchConversation()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen closes the keyboard and panel and resets playback.
        inputHelper?.hideKeyboard()
        inputHelper?.hideBottomView()
        presenter.resetPlayback()
    }

    override fun finish() {
        super.finish()
        // The record listener is cleared after finishing so the record view cannot call back into
        // a closing activity.
        v_audio_record?.setOnRecordListener(null)
    }

    override fun onBackPressed() {
        // Back always finishes the screen at once rather than going through the default back
        // handling.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.release()
    }

    override fun onStickerSelected(sticker: BaseSticker) {
        presenter.onStickerSelected(sticker)
    }

    override fun onDeleteClicked() {
        // A synthetic DEL key down is sent so the text box deletes just as a hardware backspace
        // would.
        val deleteEvent = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)
        et_text_input.onKeyDown(KeyEvent.KEYCODE_DEL, deleteEvent)
    }

    override fun onRequestPermissionsResult(requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray) {
        // The stored presenter.permissionFrom is passed with the result so the presenter knows
        // which feature asked. super is not called here.
        presenter.onRequestPermissionsResult(this,
                presenter.permissionFrom,
                requestCode,
                permissions,
                grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRecordStart() {
        presenter.startRecording()
    }

    override fun onRecordCancel() {
        presenter.cancelRecording()
    }

    override fun onRecordFinish() {
        presenter.stopRecording()
    }

    override fun onImageClicked() {
        resetInputModes()
        presenter.openAlbum()
    }

    override fun onRedEnvelopeClicked() {
        resetInputModes()
        presenter.openRedEnvelope()
    }

    override fun onPermissionDenied(requestFrom: Int) {
        // Passes the requester code back to the presenter together with the voice message tag.
        presenter.requestPermission(requestFrom, "voice_message")
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_navigation -> onBackPressed()
            R.id.iv_settings -> {
                inputHelper?.hideBottomView()
                inputHelper?.hideKeyboard()
                presenter.openChatSetting()
            }
            R.id.iv_mode_image -> onImageClicked()
            R.id.iv_mode_red_envelope -> onRedEnvelopeClicked()
            R.id.iv_mode_call -> {
                inputHelper?.hideKeyboard()
                inputHelper?.hideBottomView()
                presenter.startCall()
            }
            R.id.et_text_input -> {
                // Tapping the text box marks the list as following the newest message before
                // scrolling to it, so later messages keep it at the bottom.
                presenter.scrollToBottom = true
                presenter.scrollToLatest()
            }
            // Sends whatever is in the box. Clearing it is left to clearInputText.
            R.id.tv_send_text -> presenter.sendTextInput(et_text_input.text.toString())
        }
    }

    fun initViews() {
        // Stickers are loaded before the bottom view is given its sticker listener.
        StickerManager.loadAll(this)

        // The image and red envelope buttons get click listeners only when
        // FeatureSwitch.isDisabled() returns true.
        if (FeatureSwitch.isDisabled()) {
            modeImageView = findViewById(R.id.iv_mode_image)
            modeImageView?.setOnClickListener(this)

            //  红包功能
            modeRedEnvelopeView = findViewById(R.id.iv_mode_red_envelope)
            modeRedEnvelopeView?.setOnClickListener(this)
        }
        ll_navigation.setOnClickListener(this)

        iv_settings.setOnClickListener(this)

        //  绑定贴纸
        chat_bottom_view.setStickerActionListener(this)
        //  绑定红包、相册事件
        chat_bottom_view.setMultiContentActionListener(this)

        //  绑定录音事件
        v_audio_record.setOnRecordListener(this)

        //  呼叫
        iv_mode_call.setOnClickListener(this)
        //  发送消息
        tv_send_text.setOnClickListener(this)
        //  进入键盘聊天模式

        et_text_input.setOnClickListener(this)
        //  输入框监听
        et_text_input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {

                // Any text swaps the multi button for the send button and enables send. An empty
                // box swaps them back.
                if (s.isNotEmpty()) {
                    iv_mode_multi?.visibility = View.GONE
                    tv_send_text?.visibility = View.VISIBLE
                    chat_bottom_view?.enableSendButton()
                } else {
                    iv_mode_multi?.visibility = View.VISIBLE
                    tv_send_text?.visibility = View.GONE
                    chat_bottom_view?.disableSendButton()
                }
            }
        })

        //  控制器
        inputHelper = InputBarController.create(this).apply {
            // The controller is given the content area, panel, toggles, record view and text box
            // before dismiss, so it starts with everything closed.
            setContentView(swipe_table_layout)
            setBottomView(chat_bottom_view)
            bindTextSoundButton(iv_mode_text_sound)
            setAudioRecordView(v_audio_record)
            bindEditText(et_text_input)
            bindStickerSwitcher(iv_mode_sticker)
            //  绑定相册或者其他按钮
            bindBottomButton(iv_mode_multi)
            dismiss()
        }

        // Runs after the controller exists, because the stored keyboard height is applied through
        // it.
        inputHelper?.restoreKeyboardHeight()
    }

    override fun onSendClicked() {
        // Sending from the bottom view behaves like the send button and reads the same text box.
        presenter.sendTextInput(et_text_input.text.toString())
    }

    override fun onResult(result: Int, code: Int, data: JSONArray?, position: Int) {
        // Only the result, code and item position reach the presenter.
        presenter.sendRedEnvelopeResult(result, code, position)
    }
}
