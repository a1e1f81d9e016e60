/*
 * Shows a full-screen chat input dialog over LiveActivity. It focuses the edit field, asks for the
 * soft keyboard after a short delay, and attaches a KeyboardLayoutListener to the input container
 * once the input method reports the field active. Typed text is capped at 140 characters. Sending
 * strips tabs and line breaks, rejects empty results, and hands the text to the activity's
 * showGiftTip with a flag saying whether a blocked word appeared. Dismissing detaches the
 * listener, returns the unsent text to the activity and shows its input layout again; onDismiss
 * then restores the swipe view.
 */
package me.zennerel.live.fragment

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.ui.CustomToast
import app.core.FeatureSwitch
import app.util.RegexUtils
import app.util.ToastUtils
import app.util.UiUtils
import me.obvenia.peiwo.R.dimen as DimenIds
import me.obvenia.peiwo.R.layout as LayoutIds
import app.drawable.LiveEventHub
import app.drawable.StringRes
import me.obvenia.peiwo.R.style as StyleIds
import app.drawable.ViewIds
import live.bridge.KeyboardLayoutListener
import live.bridge.inputVisible
import me.zennerel.live.activity.LiveActivity
import java.util.regex.Pattern

class LiveInputDialogFragment : DialogFragment() {
    /**
     * Set only after the delayed keyboard check succeeds, and cleared by dismissInput, so it stays
     * registered on the input container until that call.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    var keyboardHeight = 0

    companion object {
        fun newInstance(): LiveInputDialogFragment {
            return LiveInputDialogFragment()
        }
    }

    /**
     * The listener is removed before dismiss, then the activity gets its input layout back and
     * keeps the field's text (an empty string when the view is gone); dismiss in turn triggers
     * onDismiss.
     */
    fun dismissInput() {
        val listener = layoutListener
        if (listener != null) {
            val target = view?.findViewById<RelativeLayout>(ViewIds.input_container)
            if (target != null) {
                val viewTreeObserver = target.getViewTreeObserver()
                if (viewTreeObserver != null) {
                    viewTreeObserver.removeOnGlobalLayoutListener(listener)
                }
            }
            layoutListener = null
        }
        val activity = activity
        if (activity is LiveActivity) {
            activity.showInputLayout()
            activity.inputText = view?.findViewById<AppCompatEditText>(ViewIds.et_input)?.text ?: ""
        }
        dismiss()
    }

    /**
     * Example: a tab, then "hi there", then a newline becomes "hi there"; it is checked for
     * blocked words as "hithere" but passed on with its spaces. Text made only of tabs and
     * newlines passes the first empty check and fails the second.
     */
    fun sendMessage() {
        val inputText = view?.findViewById<AppCompatEditText>(ViewIds.et_input)?.text?.toString() ?: ""
        if (inputText.isEmpty()) {
            // 不能发送
            CustomToast.showText(context, "不能发送空内容", Toast.LENGTH_SHORT)
            return
        }
        // Removes every run of tabs, carriage returns and newlines; spaces survive, so text of
        // only spaces still reaches showGiftTip.
        val trimmed = Pattern.compile("[\t\r\n]+").matcher(inputText).replaceAll("")
        if (trimmed.isEmpty()) {
            CustomToast.showText(context, "不能发送空内容", Toast.LENGTH_SHORT)
            return
        }
        // Blocked words are matched against the text with spaces removed
        val withoutSpaces = trimmed.replace(" ", "")
        var hasBlocked = false
        val activity = activity
        if (activity is LiveActivity) {
            // Text flagged by RegexUtils.containsArabic is not sent at all: a tip is shown and the
            // field is cleared.
            if (RegexUtils.containsArabic(trimmed)) {
                activity.showToast(StringRes.contains_weiyu_tips)
                view?.findViewById<AppCompatEditText>(ViewIds.et_input)?.text?.clear()
                return
            }
            // Substring match against the activity's list, stopping at the first hit.
            val iterator = activity.blockedWords.iterator()
            while (iterator.hasNext()) {
                val word = iterator.next()
                if (withoutSpaces.contains(word)) {
                    hasBlocked = true
                    break
                }
            }
        }
        (activity as? LiveActivity)?.showGiftTip(trimmed, hasBlocked)
        view?.findViewById<AppCompatEditText>(ViewIds.et_input)?.text?.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(0, StyleIds.AnimDialogLoading_LiveDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutIds.live_layout_chat_input, container, false)
    }

    /**
     * Covers every way the dialog closes, including the dismiss call in dismissInput, so the
     * activity's swipe view always comes back.
     */
    override fun onDismiss(dialogInterface: DialogInterface) {
        super.onDismiss(dialogInterface)
        (activity as? LiveActivity)?.restoreSwipeView()
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(-1, -1)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view?.findViewById<AppCompatEditText>(ViewIds.et_input)?.requestFocus()

        // A hint from LiveEventHub replaces the layout's hint only when one is set.
        val liveHint = LiveEventHub.liveHint
        if (liveHint != null) {
            view?.findViewById<AppCompatEditText>(ViewIds.et_input)?.hint = liveHint
        }

        val activity = activity
        if (activity is LiveActivity) {
            // Text kept from an earlier session is restored with the cursor placed at its end.
            val pendingText = activity.pendingText
            if (pendingText != null) {
                view?.findViewById<AppCompatEditText>(ViewIds.et_input)?.setText(pendingText)
                view?.findViewById<AppCompatEditText>(ViewIds.et_input)?.setSelection(view?.findViewById<AppCompatEditText>(ViewIds.et_input)?.getText()?.length ?: 0)
            }
        }

        // The keyboard is requested 150 ms after view creation; if the input method does not then
        // report the field active, no layout listener is installed and keyboard height changes go
        // untracked.
        view?.findViewById<AppCompatEditText>(ViewIds.et_input)?.postDelayed(object : Runnable {
            override fun run() {
                val activity = this@LiveInputDialogFragment.activity
                if (activity == null) {
                    return
                }
                val service = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager? ?: return
                service.showSoftInput(view?.findViewById<AppCompatEditText>(ViewIds.et_input), 0)
                if (service.isActive(view?.findViewById<AppCompatEditText>(ViewIds.et_input))) {
                    val resources = this@LiveInputDialogFragment.resources
                    val i = resources.displayMetrics.heightPixels
                    val margin = resources.getDimensionPixelSize(DimenIds.space_live_input_margin)
                    // Usable height leaves out the status bar: a 1920 px display with a 72 px
                    // status bar gives 1848, which goes to KeyboardLayoutListener with the margin
                    // dimension.
                    val screenHeight = i - UiUtils.getStatusBarHeight(context)
                    // Skipped if the fragment was detached during the delay, so no listener is
                    // left on a fragment that is gone.
                    if (!this@LiveInputDialogFragment.isDetached) {
                        this@LiveInputDialogFragment.layoutListener = KeyboardLayoutListener(view.findViewById<RelativeLayout>(ViewIds.input_container), this@LiveInputDialogFragment, margin, screenHeight)
                        view.findViewById<RelativeLayout>(ViewIds.input_container).viewTreeObserver.addOnGlobalLayoutListener(this@LiveInputDialogFragment.layoutListener)
                    }
                }
            }
        }, 150L)

        view?.findViewById<AppCompatEditText>(ViewIds.et_input)?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, i: Int, keyEvent: KeyEvent?): Boolean {
                // Sends when there is no key event or its action value is 1, and the editor action
                // code is 4 or 0. Returning true consumes every editor action, including those
                // that do not send.
                if ((keyEvent == null || keyEvent.action == 1) && (i == 4 || i == 0)) {
                    sendMessage()
                }
                return true
            }
        })

        val currentText = view?.findViewById<AppCompatEditText>(ViewIds.et_input)?.text
        // When FeatureSwitch.isDisabled(), the send button starts at half opacity while the field
        // is empty; the watcher below keeps that in sync as text changes.
        if (currentText != null && FeatureSwitch.isDisabled()) {
            if (currentText.length == 0) {
                view?.findViewById<ImageView>(ViewIds.v_send_message)?.alpha = 0.5f
            }
        }


        view?.findViewById<AppCompatEditText>(ViewIds.et_input)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {}

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
                val editText = view?.findViewById<AppCompatEditText>(ViewIds.et_input) ?: return
                val text = editText.text
                val length = text?.length ?: 0
                // Input is limited to 140 characters
                if (length > 140) {
                    // The truncating setText re-enters this watcher at length 140, so the cut
                    // happens only once. For example, pasting 150 characters keeps the first 140
                    // and moves the cursor to the end.
                    val substring = text.toString().substring(0, 140)
                    editText.setText(substring)
                    Selection.setSelection(editText.getText(), 140)
                    ToastUtils.showToast(context, "字数限制")
                }
                if (FeatureSwitch.isDisabled()) {
                    view?.findViewById<ImageView>(ViewIds.v_send_message)?.alpha = if (length == 0) 0.5f else 1.0f;
                }
            }
        })

        // Tapping outside the input area dismisses and also resets the shared inputVisible flag,
        // which onDismiss does not touch.
        view?.findViewById<FrameLayout>(ViewIds.v_background)?.setOnClickListener { v ->
            dismissInput()
            inputVisible = false
        }

        // Uses the same path as the keyboard action, so the field is cleared after sending but the
        // dialog stays open.
        view?.findViewById<ImageView>(ViewIds.v_send_message)?.setOnClickListener { v -> sendMessage() }

    }

}
