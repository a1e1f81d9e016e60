/*
 * Shows a full-screen dialog with one text field for entering a single banned keyword and passing
 * it to LiveActivity. onViewCreated focuses the field, raises the keyboard after a short delay,
 * caps input at 20 characters and routes the send or enter action to submitKeyword. submitKeyword
 * strips whitespace and rejects empty text or text with a comma; otherwise it calls sendNotice,
 * then clears the field and dismisses. Both backdrop taps and back dismiss the dialog and call
 * setMicMuted(true) on the host.
 */
package me.zennerel.live.fragment

import android.content.Context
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
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import app.ui.CustomToast
import me.obvenia.peiwo.R.layout as LayoutIds
import me.obvenia.peiwo.R.style as StyleIds
import app.drawable.ViewIds
import me.zennerel.live.activity.LiveActivity
import app.util.ToastUtils
import java.util.regex.Pattern

class LiveBanWordsInputDialog : DialogFragment() {

    companion object {
        fun newInstance(): LiveBanWordsInputDialog {
            return LiveBanWordsInputDialog()
        }
    }

    private fun submitKeyword() {
        // A missing field or null text becomes an empty string, which then fails the check below.
        val keywordText = view!!.findViewById<AppCompatEditText>(ViewIds.et_input)?.text?.toString()?.trim() ?: ""
        // The character class also holds '+', so plus signs go along with spaces, tabs and line
        // breaks; for example ' a b+c ' becomes 'abc'.
        val matcher = Pattern.compile("[\\s+\t\r\n]+").matcher(keywordText)
        val blockedKeywordText = matcher.replaceAll("")
        // Commas are refused, as in 'a,b'; the toast states the rule and the dialog stays open
        // with the text intact.
        if (blockedKeywordText.isEmpty() || blockedKeywordText.contains(",")) {
            CustomToast.showText(context, "屏蔽关键字不能为空或包含,", Toast.LENGTH_SHORT)
        } else {
            (activity as? LiveActivity)?.sendNotice(blockedKeywordText)
            // The field is emptied only on success.
            view!!.findViewById<AppCompatEditText>(ViewIds.et_input).text?.clear()
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, StyleIds.AnimDialogLoading_LiveDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutIds.live_dialog_banword_input, container, false)?.apply {
            // Dismissing by tapping outside the input or by back also reopens the ban-word list
            // through LiveActivity (setMicMuted).
            setOnClickListener {
                dismiss()
                (activity as? LiveActivity)?.setMicMuted(true)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        dialog.window?.setWindowAnimations(0)
        // Full screen, so taps the field does not consume reach the root click listener.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Back is consumed on ACTION_UP only and does the same dismiss and setMicMuted as a
        // backdrop tap, in place of the default cancel.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (KeyEvent.ACTION_UP == event?.action) {
                    dismiss()
                    (activity as? LiveActivity)?.setMicMuted(true)
                    return@setOnKeyListener true
                }
            }
            return@setOnKeyListener false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view!!.findViewById<AppCompatEditText>(ViewIds.et_input)?.requestFocus()
        // The keyboard request is posted 150 ms after focusing; the callback looks the field up
        // again through the fragment, so it uses the current view rather than a captured one.
        view!!.findViewById<AppCompatEditText>(ViewIds.et_input)?.postDelayed({
            val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as?
                    InputMethodManager//弹出软键盘
            inputMethodManager?.showSoftInput(this@LiveBanWordsInputDialog.view?.findViewById<AppCompatEditText>(ViewIds.et_input),
                    0)
        }, 150)

        view!!.findViewById<AppCompatEditText>(ViewIds.et_input).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,
                                           after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Past 20 characters the text is cut to its first 20 and the cursor goes to the
                // end; pasting 25 characters keeps 20 and shows a toast. setText re-enters this
                // listener with exactly 20 characters, which is not over the limit, so it stops
                // there.
                if ((view!!.findViewById<AppCompatEditText>(ViewIds.et_input).text?.length
                        ?: 0) > 20) {
                    val s1 = view!!.findViewById<AppCompatEditText>(ViewIds.et_input).text.toString()
                    val substring1 = s1.substring(0, 20)
                    view!!.findViewById<AppCompatEditText>(ViewIds.et_input).setText(substring1)
                    Selection.setSelection(view!!.findViewById<AppCompatEditText>(ViewIds.et_input).text, 20)
                    ToastUtils.showToast(context, "已达字数限制")
                }
            }
        })
        // Submits on a null event (a soft-keyboard action) or on a key event with action 1,
        // ACTION_UP, and only for SEND or UNSPECIFIED; the enter key arrives as IME_NULL, which
        // equals UNSPECIFIED.
        view!!.findViewById<AppCompatEditText>(ViewIds.et_input)?.setOnEditorActionListener { _, actionId, event ->
            if ((null == event || event.action == 1) && (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_UNSPECIFIED)) {
                submitKeyword()
            }
            // Always returns true, so every editor action is consumed, including ACTION_DOWN and
            // other action ids that do nothing.
            return@setOnEditorActionListener true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
