/*
 * Shows rich text that collapses to three lines and has a toggle to expand it. setRichText marks
 * the view for re-measurement and resets it to the collapsed state. The next onMeasure first
 * measures the full text; if it has more lines than the limit, it clamps the text, shows the
 * toggle and measures again. Clicking either the text or the toggle switches between the collapsed
 * and expanded states, but only while the toggle is visible.
 */
package me.zennerel.common.widget;

import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.obvenia.peiwo.R;
import app.core.DrawableIds;
import app.core.StringIds;

public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

    public RichTextView richTextView;
    public TextView expandToggle;
    /**
     * Set by setRichText and cleared by the first onMeasure that follows, so the line count is
     * checked once for each new text.
     */
    public boolean needsMeasure = false;
    public boolean collapsed = true;
    // 折叠后最大显示的行数
    public int maxCollapsedLines = 3;
    public int linkColor;
    public int defaultTextColor;

    /**
     * The one-argument constructor reads no attributes, so the link and default text colours
     * passed to the rich text view stay 0.
     */
    public ExpandableTextView(Context context) {
        super(context);
        initView();
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView,
                defStyleAttr, 0);
        if(array != null) {
            linkColor = array.getColor(R.styleable.ExpandableTextView_expandable_text_color_links
                    , context.getResources().getColor(R.color.zennerel_color_c3));
            defaultTextColor = array.getColor(R.styleable.ExpandableTextView_expandable_text_color_default
                    , context.getResources().getColor(R.color.zennerel_color_c21));
            array.recycle();
        }
        // initView runs after the attributes are read, so the colours it passes to the rich text
        // view are the styled ones.
        initView();
    }

    public final void initView() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.widget_expandable_text, this, true);
        richTextView = findViewById(R.id.rich_text_view);
        richTextView.setOnClickListener(this);
        richTextView.setLinksTextColor(linkColor);
        richTextView.setDefaultTextColor(defaultTextColor);
        expandToggle = findViewById(R.id.tv_expand_collapse);
        expandToggle.setCompoundDrawablesWithIntrinsicBounds(null, null,
                ContextCompat.getDrawable(getContext(), DrawableIds.widget_expandable_expand), null);
        expandToggle.setOnClickListener(this);
    }

    public RichTextView getRichTextView() {
        return richTextView;
    }

    public String getText() {
        return richTextView.getOriginText();
    }

    @Override
    public void onClick(View v) {
        // 展开按钮不可见时不处理
        if (expandToggle.getVisibility() != View.VISIBLE) {
            return;
        }
        // Clicks on the text itself also land here, so tapping the body of long text toggles it as
        // well.
        collapsed = !collapsed;
        if (collapsed) {
            expandToggle.setText(StringIds.expandable_full);
            expandToggle.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    ContextCompat.getDrawable(getContext(), DrawableIds.widget_expandable_expand), null);
        } else {
            expandToggle.setText(StringIds.expandable_collapse);
            expandToggle.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    ContextCompat.getDrawable(getContext(), DrawableIds.widget_expandable_collapse), null);
        }
        richTextView.setMaxLines(collapsed ? maxCollapsedLines : Integer.MAX_VALUE);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 设置文本后的首次测量需要测量全部文本内容
        if (!needsMeasure || getVisibility() == GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        needsMeasure = false;
        expandToggle.setText(null);
        expandToggle.setVisibility(GONE);
        // The unlimited line count lets the first measure pass report how many lines the whole
        // text needs.
        richTextView.setMaxLines(Integer.MAX_VALUE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Text that fits within the limit keeps the toggle hidden, and this first measurement
        // stands.
        if (richTextView.getLineCount() <= maxCollapsedLines) {
            return;
        }
        // collapsed is normally true here because setRichText resets it; if it was cleared before
        // this measure, the text stays expanded while the toggle is still shown.
        if (collapsed) {
            richTextView.setMaxLines(maxCollapsedLines);
        }
        expandToggle.setText("全文");
        expandToggle.setVisibility(VISIBLE);
        // Measuring again picks up the clamped line count and the now-visible toggle, because both
        // change the layout's size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnRichTextClickListener(RichTextView.OnRichTextClickListener listener) {
        richTextView.setOnRichTextClickListener(listener);
    }

    public void setRichText(String rich, int topicId, String topicName) {
        // Both setRichText overloads reset the state the same way and differ only in how the
        // content is passed to the rich text view.
        needsMeasure = true;
        collapsed = true;
        expandToggle.setText(null);
        expandToggle.setVisibility(GONE);
        richTextView.setContentAndTopic(rich, topicId, topicName);
    }

    public void setRichText(String rich) {
        needsMeasure = true;
        collapsed = true;
        expandToggle.setText(null);
        expandToggle.setVisibility(GONE);
        richTextView.setRichText(rich);
    }
}
