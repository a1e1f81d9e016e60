/*
 * Shows a string with bracketed emoji codes as inline images. setTextCompat scans the source with
 * emojiPattern and looks up each match in the sticker map. When a match is found, it covers
 * exactly that match with a centered image span that is size pixels on each side, then sets the
 * result as the view's text.
 */
package me.zennerel.im.widget

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.text.Spannable
import android.text.SpannableString
import android.util.AttributeSet
import app.ui.CenteredImageSpan
import app.res.drawable.StickerManager
import java.util.regex.Pattern

class TextViewCompat : AppCompatTextView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context,
            attrs, defStyleAttr)

    /**
     * Matches a '[' followed by one or more characters other than ']' and a closing ']', so "hi
     * [smile][cry]" gives two matches, while "[]" gives none.
     */
    val emojiPattern = Pattern.compile("\\[[^\\]]+\\]")

    fun setTextCompat(source: String, size: Int) {
        val spannable = SpannableString(source)
        val matcher = emojiPattern.matcher(source)
        val emojiMap = StickerManager.getEmojiMap()
        while (matcher.find()) {
            val text = matcher.group()
            // Codes that are not in the map stay as plain bracketed text.
            if (emojiMap.containsKey(text)) {
                val model = emojiMap[text]
                model?.let {
                    val drawable = resources.getDrawable(it.resId)
                    if (drawable != null) {
                        drawable.setBounds(0, 0, size, size)
                        spannable.setSpan(CenteredImageSpan(drawable), matcher.start(),
                                matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
        }
        // The original string is kept whole, so a later copy of the text still yields the
        // bracketed codes.
        text = spannable;
    }
}
