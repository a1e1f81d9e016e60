/*
 * Full-screen input dialog for writing a chat message for LarkActivity. onViewCreated fills the
 * field from the activity's subtitle and sets the hint from LarkInviteHelper. It also caps the
 * text at 140 characters, opens the keyboard after a short delay, and wires up the send action,
 * the send button and the background tap. sendMessage strips tabs and line breaks, then rejects
 * text that is empty or that RegexUtils.containsArabic flags. Accepted text goes to the activity,
 * and the dialog then closes. dismiss writes the current field text back to the activity as its
 * subtitle before closing.
 */
package me.zennerel.larkmodule.fragment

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
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.core.AppState
import app.util.RegexUtils
import app.util.ToastUtils
import app.util.UiUtils
import app.ui.CustomToast
import me.zennerel.larkmodule.R
import me.zennerel.larkmodule.activity.LarkActivity
import lark.invite.LarkInviteHelper
import java.util.regex.Pattern

class LarkInputDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AnimDialogLoading_LiveDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.lark_layout_input, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Filling the whole window lets the v_background frame cover the screen, so a tap outside
        // the input area reaches its dismiss listener.
        dialog!!.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity
        val etInput: AppCompatEditText? = view.findViewById(R.id.et_input)
        etInput?.requestFocus()
        val hint = LarkInviteHelper.larkHint
        if (hint != null) {
            etInput?.hint = hint
        }
        etInput?.isLongClickable = false
        if (activity is LarkActivity) {
            val text = activity.subtitle
            if (text != null) {
                etInput!!.setText(text)
                // Puts the cursor after the restored subtitle text.
                etInput.setSelection(if (etInput.text == null) 0 else etInput.text!!.length)
            }
        }
        // event is null when the IME sends an action; requiring ACTION_UP for key events means a
        // hardware Enter sends once, not on both down and up. Returning true consumes every editor
        // action.
        etInput?.setOnEditorActionListener { textView: TextView, actionId: Int, event: KeyEvent? ->
            if ((event == null || event.action == KeyEvent.ACTION_UP)
                    && (actionId == EditorInfo.IME_ACTION_SEND
                            || actionId == EditorInfo.IME_NULL)) {
                sendMessage()
            }
            true
        }
        // After 150 ms the keyboard is toggled through the application context, which flips its
        // current state rather than forcing it open.
        etInput?.postDelayed(ShowKeyboardTask, 150)
        etInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                // Cut the input back to 140 characters
                if (etInput != null && etInput.text != null
                        && etInput.text!!.length > 140) {

                    // Example: pasting 150 characters keeps the first 140 and puts the cursor at
                    // 140. The setText call fires onTextChanged again, but the length is now 140,
                    // so the cut does not repeat.
                    etInput.setText(etInput.text.toString().substring(0, 140))
                    Selection.setSelection(etInput.text, 140)
                    ToastUtils.showToast(this@LarkInputDialogFragment.context, "字数限制")
                }
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        view.findViewById<FrameLayout>(R.id.v_background).setOnClickListener { v -> dismiss() }
        view.findViewById<ImageView>(R.id.v_send_message).setOnClickListener { v -> sendMessage() }
    }

    // Hands the typed text back to the activity before closing
    override fun dismiss() {
        // In sendMessage this runs before the field is cleared, so the activity receives the text
        // as it was when sent.
        if (activity is LarkActivity) {
            val etInput = view!!.findViewById<AppCompatEditText>(R.id.et_input)
            (activity as LarkActivity).updateSubtitle(etInput.text ?: "")
        }
        dismissAllowingStateLoss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun sendMessage() {
        val etInput = view?.findViewById<AppCompatEditText>(R.id.et_input)
        val userInput = etInput?.text?.toString() ?: ""
        if (userInput.isEmpty()) {
            CustomToast.showText(context, "不能发送空内容", 0)
            return
        }
        // Example: "hi\n\tthere" becomes "hithere". Spaces are kept, so input made only of spaces
        // passes this check.
        val pattern = Pattern.compile("[\t\r\n]+")
        val matcher = pattern.matcher(userInput)
        val editContent = matcher.replaceAll("")
        if (editContent.isEmpty()) {
            CustomToast.showText(context, "不能发送空内容", 0)
            return
        }

        if (activity is LarkActivity && RegexUtils.containsArabic(editContent)) {
            (activity as LarkActivity).showToast(R.string.contains_weiyu_tips)
            // The field is cleared but the dialog stays open.
            etInput!!.text?.clear()
            return
        }

        (activity as? LarkActivity)?.sendChatMessage(editContent)
        UiUtils.hideKeyboardForView(etInput, context)
        dismiss()
        etInput!!.text?.clear()
    }

    companion object {

        fun newInstance(): LarkInputDialogFragment {
            return LarkInputDialogFragment()
        }
    }

    /**
     * Holds no reference to the fragment and uses the application context, so the delayed post
     * does not reach back into the dialog.
     */
    private object ShowKeyboardTask : Runnable {

        override fun run() {
            UiUtils.toggleKeyboard(AppState.application)
        }
    }
}
