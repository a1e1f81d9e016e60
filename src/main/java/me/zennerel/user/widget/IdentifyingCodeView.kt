package me.zennerel.user.widget

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Six boxes for an SMS code, one digit each. Typing goes into a transparent field laid over the
 * boxes; the listener hears onInputComplete once the sixth digit is in and onInputReset when a
 * digit of a complete code is deleted. setTexts and clearCode change the code without calling it.
 */
class IdentifyingCodeView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    interface InputCompleteListener {
        fun onInputComplete()
        fun onInputReset()
    }

    private val codeLength = 6
    private val boxes = ArrayList<TextView>()
    private val input = EditText(context)
    private var inputCompleteListener: InputCompleteListener? = null
    private var silent = false
    private var complete = false

    init {
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        for (i in 0 until codeLength) {
            val box = TextView(context)
            box.gravity = Gravity.CENTER
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            row.addView(box, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            boxes.add(box)
        }
        addView(row, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(codeLength))
        input.isCursorVisible = false
        input.setTextColor(Color.TRANSPARENT)
        input.background = null
        addView(input, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                showCode(s.toString())
            }
        })
    }

    private fun showCode(code: String) {
        for (i in 0 until codeLength) {
            boxes[i].text = if (i < code.length) code[i].toString() else ""
        }
        val wasComplete = complete
        complete = code.length == codeLength
        if (silent) return
        if (complete) {
            inputCompleteListener?.onInputComplete()
        } else if (wasComplete) {
            inputCompleteListener?.onInputReset()
        }
    }

    fun setInputCompleteListener(listener: InputCompleteListener) {
        inputCompleteListener = listener
    }

    /** Shows a code read elsewhere (the SMS), at most six digits. */
    fun setTexts(code: String) {
        silent = true
        input.setText(code.take(codeLength))
        input.setSelection(input.text.length)
        silent = false
    }

    fun getTextContent(): String = input.text.toString()

    fun clearCode() {
        silent = true
        input.setText("")
        silent = false
    }
}
