package me.zennerel.im.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import app.base.BaseWebActivity
import app.core.FeatureSwitch
import app.im.R.color as ChatColorIds
import app.res.drawable.InputBarController
import app.im.R.layout as LayoutRes
import app.res.drawable.PanelListener
import app.res.drawable.StickerManager
import app.res.drawable.StickerSelectListener
import app.res.drawable.StringRes
import app.res.drawable.ViewIds
import app.im.adapter.ChatMessageAdapter2
import me.zennerel.im.fragment.RedEnvelopeDetailDialogFragment
import me.zennerel.im.model.BaseSticker
import me.zennerel.im.model.EmojiSticker
import im.presenter.ChatRoomPresenter
import me.zennerel.im.widget.ChatAudioRecordView
import me.zennerel.im.widget.ChatBottomView
import me.zennerel.im.widget.EmotionEditText
import org.json.JSONArray

@Route(path = "/im/ChatRoomActivity")
class ChatRoomActivity : BaseWebActivity(), StickerSelectListener, PanelListener,
        ChatAudioRecordView.RecordListener, View.OnClickListener,
        RedEnvelopeDetailDialogFragment.OnRedEnvelopeResultListener {

    /**
     * NONE skips locking, so the first access must not race across threads. The presenter is
     * created on first use, at the latest by initRoomFromIntent in onCreate.
     */
    val presenter: ChatRoomPresenter by lazy(LazyThreadSafetyMode.NONE) {
        ChatRoomPresenter(this)
    }

    private var inputController: InputBarController? = null
    private var imageModeImage: ImageView? = null
    private var imageModeRedEnvelope: ImageView? = null

    fun resetInputMode() {
        inputController?.hideKeyboard()
        inputController?.hideBottomView()
        // Also deselects the text/sound toggle so it matches the hidden input state.
        this.findViewById<ImageView>(ViewIds.iv_mode_text_sound).isSelected = false
    }

    fun cancelAudioRecording() {
        findViewById<ChatAudioRecordView>(ViewIds.v_audio_record)?.dismissDialog()
    }

    override fun onRecordCancel() {
        presenter.cancelRecording()
    }

    override fun onRecordFinish() {
        presenter.finishRecording()
    }

    override fun onRecordStart() {
        presenter.startRecording()
    }

    override fun onImageClicked() {
        resetInputMode()
        presenter.pickImages()
    }

    override fun onPermissionDenied(requestCode: Int) {
        presenter.requestPermission(requestCode)
    }

    private val touchRect = Rect()
    /**
     * Only ACTION_DOWN is checked, so a drag that starts in the input bar never hides it.
     * touchRect is reused across events to avoid allocating on every touch.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_DOWN) {
            this.findViewById<RecyclerView>(ViewIds.recycler_messages).getGlobalVisibleRect(touchRect)
            // Raw coordinates are compared with the list's global visible rect. A press inside the
            // message list hides the keyboard and bottom panel.
            if (touchRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                if (isActivityAlive(this)) {
                    inputController?.hideKeyboard()
                    inputController?.hideBottomView()
                }
            }
        }
        // The event always reaches super, so the list still scrolls and handles clicks after the
        // panels are hidden.
        return super.dispatchTouchEvent(event)
    }

    override fun onRedEnvelopeClicked() {
        resetInputMode()
        presenter.openRedEnvelope()
    }

    override fun onDeleteClicked() {
        // Sends a synthetic backspace so the field deletes one character or emotion before the
        // cursor.
        val event = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)
        this.findViewById<EmotionEditText>(ViewIds.et_text_input).onKeyDown(KeyEvent.KEYCODE_DEL, event)
    }

    override fun finish() {
        super.finish()
        // The record view is looked up nullable because this can run after the layout is gone.
        // Clearing the listener stops late record callbacks reaching the presenter.
        this.findViewById<ChatAudioRecordView?>(ViewIds.v_audio_record)?.setOnRecordListener(null)
    }

    fun scrollToPositionAndRefresh(position: Int) {
        this.findViewById<RecyclerView>(ViewIds.recycler_messages).scrollToPosition(position)
        // Marks the list as pinned to the bottom whatever position was requested.
        presenter.setScrollToBottom(true)
    }

    fun scrollToPosition(position: Int) {
        this.findViewById<RecyclerView>(ViewIds.recycler_messages).scrollToPosition(position)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Calls finish directly rather than super, so back always closes the room.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            ViewIds.ll_navigation -> {
                // 返回键
                onBackPressed()
            }
            ViewIds.iv_settings -> {
                // 设置
                inputController?.hideBottomView()
                inputController?.hideKeyboard()
                presenter.openRoomSetting()
            }

            ViewIds.et_text_input -> {
                scrollToPositionAndRefresh(presenter.lastIndex)
            }
            ViewIds.tv_send_text -> {
                // 发送消息
                presenter.sendTextMessage(this.findViewById<EmotionEditText>(ViewIds.et_text_input).text.toString())
            }

            ViewIds.iv_mode_image -> {
                // 图片
                onImageClicked()
            }
            ViewIds.iv_mode_red_envelope -> {
                // 红包
                onRedEnvelopeClicked()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initViews, which looks every view up by id.
        setContentView(LayoutRes.im_activity_chatroom)
        presenter.initRoomFromIntent()
        initViews()
    }

    override fun onDestroy() {
        // The presenter is released before the base class tears down.
        presenter.release()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        inputController?.hideKeyboard()
        inputController?.hideBottomView()
        // Leaving the screen closes the input panels and stops any audio playback.
        presenter.stopAudio()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        presenter.onRequestPermissionsResult(this, "voice_message", requestCode, permissions, grantResults)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        presenter.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Presenter state is written into the same bundle after the base state.
        presenter.saveState(outState)
    }

    override fun finishPage() {
        onBackPressed()
    }

    fun setUpRecyclerView(adapter: ChatMessageAdapter2) {
        findViewById<SwipeRefreshLayout>(ViewIds.swipe_table_layout).setColorSchemeResources(ChatColorIds.schemeColor1, ChatColorIds.schemeColor2, ChatColorIds.schemeColor3, ChatColorIds.schemeColor4)
        findViewById<SwipeRefreshLayout>(ViewIds.swipe_table_layout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                presenter.loadHistoryIfNeeded()
            }
        })

        val manager = LinearLayoutManager(this)
        manager.orientation = LinearLayoutManager.VERTICAL
        manager.stackFromEnd = false
        this.findViewById<RecyclerView>(ViewIds.recycler_messages).setHasFixedSize(true)
        (findViewById<RecyclerView>(ViewIds.recycler_messages).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        findViewById<RecyclerView>(ViewIds.recycler_messages).layoutManager = manager
        findViewById<RecyclerView>(ViewIds.recycler_messages).adapter = adapter
        findViewById<RecyclerView>(ViewIds.recycler_messages).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {}

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // canScrollVertically(1) is false only when the list cannot scroll further
                    // down. Once scrolling stops at the last row, the flag becomes true.
                    presenter.setScrollToBottom(!recyclerView.canScrollVertically(1))
                }
            }
        })
    }

    fun clearInputText() {
        this.findViewById<EmotionEditText>(ViewIds.et_text_input).setText(null)
    }

    fun initViews() {
        // 启动表情Manager加载
        StickerManager.loadAll(this)

        if (FeatureSwitch.isDisabled()) {
            imageModeImage = this.findViewById(ViewIds.iv_mode_image)
            imageModeImage?.setOnClickListener(this)

            imageModeRedEnvelope = this.findViewById(ViewIds.iv_mode_red_envelope)
            imageModeRedEnvelope?.setOnClickListener(this)
        }


        this.findViewById<LinearLayout>(ViewIds.ll_navigation).setOnClickListener(this)
        this.findViewById<ImageView>(ViewIds.iv_settings).setOnClickListener(this)
        this.findViewById<ChatBottomView>(ViewIds.chat_bottom_view).setStickerActionListener(this)
        this.findViewById<ChatBottomView>(ViewIds.chat_bottom_view).setMultiContentActionListener(this)
        this.findViewById<ChatAudioRecordView>(ViewIds.v_audio_record).setOnRecordListener(this)
        this.findViewById<TextView>(ViewIds.tv_send_text).setOnClickListener(this)

        this.findViewById<EmotionEditText>(ViewIds.et_text_input).setOnClickListener(this)
        // This assignment replaces any filters already on the field. Returning null accepts the
        // edit unchanged; the filter only forwards each inserted or deleted chunk to the member
        // picker check.
        this.findViewById<EmotionEditText>(ViewIds.et_text_input).filters = arrayOf<InputFilter>(object : InputFilter {
            override fun filter(charSequence: CharSequence, start: Int, end: Int,
                                spanned: Spanned, dStart: Int, dEnd: Int): CharSequence? {
                presenter.openMemberPicker(charSequence.toString())
                return null
            }
        })
        this.findViewById<EmotionEditText>(ViewIds.et_text_input).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Any text swaps the multi button for the send button. Clearing the field swaps
                // them back.
                if (s.isNotEmpty()) {
                    this@ChatRoomActivity.findViewById<ImageView?>(ViewIds.iv_mode_multi)?.visibility = View.GONE
                    this@ChatRoomActivity.findViewById<TextView?>(ViewIds.tv_send_text)?.visibility = View.VISIBLE
                    this@ChatRoomActivity.findViewById<ChatBottomView?>(ViewIds.chat_bottom_view)?.enableSendButton()
                } else {
                    this@ChatRoomActivity.findViewById<ImageView?>(ViewIds.iv_mode_multi)?.visibility = View.VISIBLE
                    this@ChatRoomActivity.findViewById<TextView?>(ViewIds.tv_send_text)?.visibility = View.GONE
                    this@ChatRoomActivity.findViewById<ChatBottomView?>(ViewIds.chat_bottom_view)?.disableSendButton()
                }
            }

        })

        // Initializes the input bar controller.
        val inputController = InputBarController.create(this)
        inputController.setContentView(this.findViewById(ViewIds.swipe_table_layout))
        inputController.setBottomView(this.findViewById(ViewIds.chat_bottom_view))
        inputController.bindTextSoundButton(this.findViewById(ViewIds.iv_mode_text_sound))
        inputController.setAudioRecordView(this.findViewById(ViewIds.v_audio_record))
        inputController.bindEditText(this.findViewById(ViewIds.et_text_input))
        inputController.bindStickerSwitcher(this.findViewById(ViewIds.iv_mode_sticker))
        inputController.bindBottomButton(this.findViewById(ViewIds.iv_mode_multi))
        inputController.dismiss()

        this.inputController = inputController

        // The saved keyboard height is restored only after the controller is stored in the field.
        this.inputController?.restoreKeyboardHeight()
    }

    fun disableRefresh() {
        this.findViewById<SwipeRefreshLayout>(ViewIds.swipe_table_layout).isEnabled = false
    }

    fun stopRefreshing() {
        this.findViewById<SwipeRefreshLayout>(ViewIds.swipe_table_layout).isRefreshing = false
    }

    fun showAlienDialog() {
        // The dialog cannot be cancelled. The only way out is confirm, which closes the room.
        AlertDialog.Builder(this)
                .setMessage(StringRes.chatroom_alien)
                .setPositiveButton(StringRes.confirm, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        this@ChatRoomActivity.finish()
                    }
                })
                .setCancelable(false).create().show()
    }

    override fun onStickerSelected(sticker: BaseSticker) {
        presenter.sendSticker(sticker)
    }

    override fun onSendClicked() {
        presenter.sendTextMessage(this.findViewById<EmotionEditText>(ViewIds.et_text_input).text.toString())
    }

    fun setEmotion(emotion: EmojiSticker) {
        this.findViewById<EmotionEditText>(ViewIds.et_text_input).setTextEmotion(emotion)
    }

    @SuppressLint("SetTextI18n")
    fun insertText(name: String) {
        // Appends the name plus a trailing space, then moves the cursor to the end. "abc" with
        // "de" becomes "abcde " with the cursor at 6.
        this.findViewById<EmotionEditText?>(ViewIds.et_text_input)?.setText("${this.findViewById<EmotionEditText?>(ViewIds.et_text_input)?.text}$name ")
        this.findViewById<EmotionEditText?>(ViewIds.et_text_input)?.setSelection(
                this.findViewById<EmotionEditText?>(ViewIds.et_text_input)?.text?.length ?: 0)
    }

    fun onResetInputMode() {
        resetInputMode()
    }

    fun updateUnreadCount(unread: Long) {
        // Values of 0 or less hide the badge and 1 to 99 show as is. Anything larger is capped, so
        // 150 shows "99+".
        if (unread <= 0) {
            this.findViewById<TextView>(ViewIds.tv_unread_message).visibility = View.GONE
        } else if (unread <= 99) {
            this.findViewById<TextView>(ViewIds.tv_unread_message).visibility = View.VISIBLE
            this.findViewById<TextView>(ViewIds.tv_unread_message).text = "$unread"
        } else if (unread > 99) {
            this.findViewById<TextView>(ViewIds.tv_unread_message).visibility = View.VISIBLE
            this.findViewById<TextView>(ViewIds.tv_unread_message).text = "99+"
        }
    }

    override fun onResult(requestCode: Int, resultCode: Int, data: JSONArray?, dataType: Int) {
        presenter.handleRedEnvelopeResult(requestCode, resultCode, data, dataType)
    }

    override fun isSwipeBackEnabled(): Boolean {
        return false
    }

    companion object
}
