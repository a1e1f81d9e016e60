package app.base

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan

/**
 * Adapter of search results: the search keyword is coloured wherever it occurs in a shown text.
 */
abstract class BaseHighlightAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    /** The keyword of the current search; null or empty highlights nothing. */
    var keyword: String? = null

    /** The colour of a highlighted keyword. */
    var highlightColor: Int = Color.RED

    /**
     * prefix + text, with every occurrence of keyword in text coloured (case ignored). A null
     * text counts as "".
     */
    fun highlightText(keyword: String?, text: String?, prefix: String = ""): CharSequence {
        val body = text ?: ""
        val spannable = SpannableString(prefix + body)
        if (keyword.isNullOrEmpty()) return spannable
        var index = body.indexOf(keyword, 0, ignoreCase = true)
        while (index >= 0) {
            val start = prefix.length + index
            spannable.setSpan(ForegroundColorSpan(highlightColor), start, start + keyword.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            index = body.indexOf(keyword, index + keyword.length, ignoreCase = true)
        }
        return spannable
    }
}
