package app.base;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.util.Locale;

import app.core.AppState;
import me.obvenia.peiwo.R;

/**
 * A list of search results: keeps the searched keyword and colours it in the texts it shows.
 */
public abstract class BaseHighlightAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private String keyword;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public CharSequence highlightText(String keyword, String text) {
        return highlightText(keyword, text, "");
    }

    /**
     * prefix + text with every occurrence of keyword in text (ignoring case) in the highlight
     * colour; a null text counts as "".
     */
    public CharSequence highlightText(String keyword, String text, String prefix) {
        return colorKeyword(keyword, text, prefix);
    }

    /** highlightText for texts shown outside an adapter. */
    public static CharSequence colorKeyword(String keyword, String text, String prefix) {
        String body = text == null ? "" : text;
        String head = prefix == null ? "" : prefix;
        SpannableStringBuilder builder = new SpannableStringBuilder(head).append(body);
        if (TextUtils.isEmpty(keyword) || body.isEmpty()) {
            return builder;
        }
        int color = ContextCompat.getColor(AppState.INSTANCE.getApplication(), R.color.colorPrimary);
        String lowerBody = body.toLowerCase(Locale.getDefault());
        String lowerKeyword = keyword.toLowerCase(Locale.getDefault());
        int from = lowerBody.indexOf(lowerKeyword);
        while (from >= 0) {
            int start = head.length() + from;
            builder.setSpan(new ForegroundColorSpan(color), start, start + keyword.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            from = lowerBody.indexOf(lowerKeyword, from + keyword.length());
        }
        return builder;
    }
}
