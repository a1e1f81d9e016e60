/*
 * Lets an edit text show emoji stickers as inline images. Each constructor sets emotionSize from
 * the screen. setTextEmotion wraps the sticker's code text in an ImageSpan drawn as an emotionSize
 * square and inserts it at the cursor.
 */
package me.zennerel.im.widget

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.util.AttributeSet
import app.util.UiUtils
import me.zennerel.im.model.EmojiSticker

class EmotionEditText : AppCompatEditText {
    var emotionSize: Int = 0

    constructor(context: Context) : super(context) {
        initEmotionSize()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initEmotionSize()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context,
            attrs, defStyleAttr) {
        initEmotionSize()
    }

    fun initEmotionSize() {
        emotionSize = UiUtils.getIconSizeForScreen(context)
    }

    fun setTextEmotion(model: EmojiSticker) {
        val drawable = resources.getDrawable(model.resId)
        val spannable: SpannableStringBuilder
        if (drawable != null) {
            spannable = SpannableStringBuilder(model.regular)
            drawable.setBounds(0, 0, emotionSize, emotionSize)
            // The span covers the whole code text, so the field's text still holds the code while
            // the image is shown in its place; model.regular must be non-null here.
            spannable.setSpan(ImageSpan(drawable), 0, model.regular!!.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The span is inserted at selectionStart, so any selected text stays in place and is
            // not replaced.
            text?.insert(selectionStart, spannable)
        }
    }
}
