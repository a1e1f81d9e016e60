/*
 * Shows a dialog with a free-text field for a custom reason and keeps the Send button inert until
 * the text is long enough. The user id and source come from the creation arguments and are read in
 * onCreate. The text watcher in afterTextChanged updates canSend and the button's look, and the
 * Send click checks canSend. On Send the text goes first to the reason listener, then to the click
 * listener with state 1, the user id and the source. The host sets both listeners through the
 * public setters, and either may stay null.
 */
package me.zennerel.common.fragment

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.core.FeatureSwitch
import app.shared.core.R
import app.util.UiUtils
import app.base.ItemMarker
import kotlinx.android.synthetic.main.common_dialog_custom_reason.*
import me.zennerel.common.base.BaseDialogFragment

class CustomReasonDialogFragment : BaseDialogFragment(), TextWatcher, ItemMarker {

    /**
     * Only afterTextChanged sets this, and the Send click does nothing while it is false, so
     * sending is blocked when the dialog opens.
     */
    private var canSend = false
    private var userId = 0
    private var source: String? = null

    companion object {

        fun newInstance(): CustomReasonDialogFragment {
            return CustomReasonDialogFragment()
        }


        /**
         * If the fragment is built by newInstance, or the key is absent, onCreate reads userId as
         * 0 and source as null.
         */
        fun newInstanceWithArgs(userId: Int, source: String?): CustomReasonDialogFragment {
            val fragment = CustomReasonDialogFragment()
            val args = Bundle()
            args.putInt("userId", userId)
            args.putString("source", source)
            fragment.arguments = args
            return fragment
        }
    }

    private var dissClickListener: ((dissState: Int, content: String, userId: Int, source: String?) -> Unit)? = null
    private var dissTypeChangedListener: ((reason: String) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.common_dialog_custom_reason, container, false)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userId = arguments?.getInt("userId") ?: 0
        source = arguments?.getString("source")
        // Style 0 is the normal dialog style, used here with the loading-animation theme.
        setStyle(0, R.style.AnimDialogLoading)
    }

    override fun onStart() {
        super.onStart()
        // Passing 0 clears the window animations the theme would otherwise apply.
        dialog.window?.setWindowAnimations(0)
        // The width is 300 dp in both cases; the height wraps its content when FeatureSwitch
        // reports disabled and is fixed at 200 dp otherwise.
        if (FeatureSwitch.isDisabled()) {
            dialog.window?.setLayout(UiUtils.dpToPx(context, 300f), ViewGroup.LayoutParams.WRAP_CONTENT)
        } else {
            dialog.window?.setLayout(UiUtils.dpToPx(context, 300f), UiUtils.dpToPx(context, 200f))
        }
        dialog.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Input is capped at 100 characters, so the content passed to either listener never
        // exceeds that length.
        et_custom_reasons.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(100))
        et_custom_reasons.addTextChangedListener(this)

        tv_custom_cancel.setOnClickListener {
            dismiss()
        }

        tv_custom_send.setOnClickListener {
            if (canSend) {
                val content = et_custom_reasons.text.toString()
                // dispatchReason invokes the reason listener and dismisses; after that, the click
                // listener gets the same text read again from the field.
                dispatchReason(content)
                dissClickListener?.invoke(1, et_custom_reasons.text.toString(), userId, source)
                dismiss()
            }
        }

    }

    fun setOnDissClickListener(click: (dissState: Int, content: String, userId: Int, source: String?) -> Unit) {
        this.dissClickListener = click
    }

    fun setOnDissTypeChangedListener(listener: ((reason: String) -> Unit)?) {
        this.dissTypeChangedListener = listener
    }

    private fun dispatchReason(reason: String) {
        dissTypeChangedListener?.invoke(reason)
        dismiss()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable?) {
        // A reason must be longer than four characters before it can be sent
        if (FeatureSwitch.isDisabled()) {
            // For example, "abcd" (length 4) leaves sending off and "abcde" (length 5) turns it
            // on. In this branch the send view's enabled state follows canSend; the other branch
            // swaps the background and text colour instead.
            tv_custom_send.isEnabled = s.toString().length > 4
            canSend = s.toString().length > 4
        } else {
            if (s.toString().length > 4) {
                canSend = true
                tv_custom_send.setBackgroundResource(R.drawable.common_spam_custom_send_bg)
                tv_custom_send.setTextColor(Color.WHITE)
            } else {
                canSend = false
                tv_custom_send.setBackgroundResource(R.drawable.common_spam_custom_cancel_bg)
                tv_custom_send.setTextColor(Color.parseColor("#AAAAAE"))
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
