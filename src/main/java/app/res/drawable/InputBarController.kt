/*
 * Coordinates a chat input bar, switching among the soft keyboard, a bottom panel (ChatBottomView)
 * and an audio-record view. The set and bind methods store views and attach click or touch
 * listeners, and each returns this so calls can be chained. Views should be set before a listener
 * fires, because every use is null-safe and does nothing while a view is null. Each switch pins
 * the content view's height, swaps keyboard and panel, then restores its weight after 200 ms. The
 * panel's height comes from keyboardHeight, which is stored in prefs once restoreKeyboardHeight
 * has measured it.
 */
package app.res.drawable

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import app.util.PrefsUtils
import me.zennerel.im.widget.ChatBottomView

class InputBarController(var activity: Activity?) {

    var bottomView: ChatBottomView? = null
    var editText: EditText? = null
    var audioRecordView: View? = null
    var textSoundButton: View? = null
    var contentView: View? = null

    /**
     * Cached keyboard height in pixels, read from prefs under "keyboard_height". A value of 0
     * means it has not been measured yet, and showBottomView then gives the panel zero height.
     */
    var keyboardHeight: Int = PrefsUtils.getInt2(activity, "keyboard_height", 0)

    var inputMethodManager: InputMethodManager? = activity?.getSystemService(
            Context.INPUT_METHOD_SERVICE) as? InputMethodManager

    /**
     * Keyboard height is root view height minus the bottom of the visible frame, minus the
     * navigation bar. For example, root 2000, visible bottom 1100 and navigation bar 100 give 800.
     * Negative results return 0. With no decor view, both heights stay 0, so the result is 0.
     */
    private fun measureKeyboardHeight(): Int {
        val r = Rect()
        val activityRoot = activity?.window?.decorView
        var visibleHeight = 0
        if (activityRoot != null) {
            activityRoot.getWindowVisibleDisplayFrame(r)
            visibleHeight = activityRoot.rootView.height
        }
        // The navigation bar is taken as the gap between the real display height and the usable
        // display height. It is 0 when the real height is not larger, or below API 20.
        val navigationBarHeight = if (Build.VERSION.SDK_INT >= 20) {

            val dm1 = DisplayMetrics()
            activity?.windowManager?.defaultDisplay?.getMetrics(dm1)
            val screenHeight1 = dm1.heightPixels

            // dm1 is reused; screenHeight1 has already copied the usable height, so overwriting
            // dm1 is harmless.
            activity?.windowManager?.defaultDisplay?.getRealMetrics(dm1)
            val screenHeight2 = dm1.heightPixels
            if (screenHeight2 > screenHeight1)
                screenHeight2 - screenHeight1
            else
                0
        } else 0
        val heightDifference = visibleHeight - r.bottom - navigationBarHeight
        if (heightDifference < 0) return 0
        return heightDifference
    }

    /**
     * When the keyboard is up, the content is pinned, the keyboard is swapped for the panel, and
     * the content is then released. Otherwise the panel is just shown.
     */
    fun bindBottomButton(bottom: View?): InputBarController {
        bottom?.let {
            bottom.setOnClickListener {
                bottomView?.showMultiContentPanel()
                if (isKeyboardVisible()) {
                    collapseContentView()
                    hideKeyboard()
                    showBottomView()
                    expandContentView()
                } else {
                    showBottomView()
                }
            }
        }
        return this
    }

    /**
     * The send button's state follows whether the edit text holds any text. The bar is also forced
     * back to text mode: the audio view is hidden and the text-sound button is deselected.
     */
    fun bindStickerSwitcher(stickerSwitcher: View): InputBarController {
        stickerSwitcher.setOnClickListener {
            bottomView?.showStickerPanel()
            if ((editText?.length() ?: 0) > 0) {
                bottomView?.enableSendButton()
            } else {
                bottomView?.disableSendButton()
            }
            if (isKeyboardVisible()) {
                collapseContentView()
                hideKeyboard()
                showBottomView()
                expandContentView()
            } else {
                showBottomView()
            }
            audioRecordView?.visibility = View.GONE
            editText?.visibility = View.VISIBLE
            textSoundButton?.isSelected = false
        }
        return this
    }

    /**
     * isSelected on the button means voice mode is active. Leaving voice mode closes the panel if
     * it is shown and opens the keyboard. Entering voice mode hides both and shows the audio view
     * in place of the edit text.
     */
    fun bindTextSoundButton(textSoundButton: View): InputBarController {
        this.textSoundButton = textSoundButton
        textSoundButton.setOnClickListener {
            if (textSoundButton.isSelected) {
                if (bottomView?.isShown == true) {
                    collapseContentView()
                    hideBottomView()
                    showKeyboardInput()
                    expandContentView()
                } else {
                    showKeyboardInput()
                }
                audioRecordView?.visibility = View.GONE
                editText?.visibility = View.VISIBLE
                editText?.requestFocus()
                textSoundButton.isSelected = false
            } else {
                hideKeyboard()
                hideBottomView()
                audioRecordView?.visibility = View.VISIBLE
                editText?.visibility = View.GONE
                textSoundButton.isSelected = true
            }
        }
        return this
    }

    /**
     * Fixes the content at its current pixel height with weight 0, so it keeps its size while the
     * keyboard and panel swap. This has effect only when its layout params are
     * LinearLayout.LayoutParams.
     */
    private fun collapseContentView() {
        (contentView?.layoutParams as? LinearLayout.LayoutParams)?.height = contentView?.height ?: 0
        (contentView?.layoutParams as? LinearLayout.LayoutParams)?.weight = 0f
    }

    fun showBottomView() {
        // The panel takes the keyboard's height, so the input bar stays in place when the keyboard
        // and panel swap.
        bottomView?.layoutParams?.height = keyboardHeight
        bottomView?.visibility = View.VISIBLE
    }

    private fun showKeyboardInput() {
        editText?.requestFocus()
        // Posted, so showSoftInput runs after the focus request has been handled.
        editText?.post {
            inputMethodManager?.showSoftInput(editText, 0)
        }
    }

    /**
     * Runs only while no height is stored. It requests the keyboard at 500 ms, then measures and
     * saves at 1000 ms, which gives the keyboard 500 ms to appear.
     */
    fun restoreKeyboardHeight() {
        if (keyboardHeight == 0) {
            editText?.postDelayed({
                inputMethodManager?.showSoftInput(editText, 0)
            }, 500L)
            editText?.postDelayed({
                keyboardHeight = measureKeyboardHeight()
                PrefsUtils.putInt2(activity, "keyboard_height", keyboardHeight)
            }, 1000L)
        }
    }

    /**
     * Weight 1 is restored after 200 ms, letting the content refill the remaining space once the
     * keyboard or panel has settled.
     */
    private fun expandContentView() {
        editText?.postDelayed({
            (contentView?.layoutParams as? LinearLayout.LayoutParams)?.weight = 1f
        }, 200L)
    }

    @SuppressLint("ClickableViewAccessibility")
    fun bindEditText(editText: EditText): InputBarController {
        this.editText = editText
        editText.requestFocus()
        // Returning false lets the EditText keep its own touch handling, such as focus and cursor
        // placement. The panel is swapped for the keyboard only on finger lift.
        editText.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                if (bottomView?.isShown == true) {
                    collapseContentView()
                    hideBottomView()
                    showKeyboardInput()
                    expandContentView()
                }
            }
            false
        }
        return this
    }

    fun hideBottomView() {
        // isShown is also false when an ancestor is hidden, so in that case visibility is left
        // unchanged.
        if (bottomView?.isShown == true) {
            bottomView?.visibility = View.GONE
        }
    }

    fun hideKeyboard() {
        inputMethodManager?.hideSoftInputFromWindow(editText?.windowToken, 0)
    }

    /**
     * Example: a decor height of 1800 gives a threshold of 1200. With the keyboard open, r.bottom
     * is about 1000, so the result is true. With no activity, both values are 0 and the result is
     * false.
     */
    fun isKeyboardVisible(): Boolean {
        //获取当前界面可视部分 
        val r = Rect()
        activity?.window?.decorView?.getWindowVisibleDisplayFrame(r)
        //获取屏幕的高度 
        val screenHeight = activity?.window?.decorView?.height ?: 0
        //计算差值是否大于屏幕高度的1/3来判断键盘是否显示状态
        return screenHeight * 2 / 3 > r.bottom
    }

    fun setAudioRecordView(audioRecord: View): InputBarController {
        this.audioRecordView = audioRecord
        return this
    }

    fun setBottomView(chatBottomView: ChatBottomView): InputBarController {
        this.bottomView = chatBottomView
        return this
    }

    fun dismiss(): InputBarController {
        hideKeyboard()
        return this
    }

    fun setContentView(contentView: View): InputBarController {
        this.contentView = contentView
        return this
    }

    companion object {

        fun create(activity: Activity?): InputBarController {
            return InputBarController(activity)
        }
    }
}
