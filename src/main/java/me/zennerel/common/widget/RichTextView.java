/*
 * A text view that turns plain strings into styled, clickable text: topic tags, parent-comment
 * headers with a user name, optional floor number and host badge, and tokens matched by the app's
 * regex patterns, which become icon-plus-label links. Each public setter stores the raw string in
 * text, builds a SpannableStringBuilder with one of the build methods, and hands it to
 * linkifyText, which rewrites the matched tokens and finally calls setText. Clicks on spans are
 * reported through OnRichTextClickListener, and the spanClicked flag lets a span click suppress
 * the view's own click handling.
 */
package me.zennerel.common.widget;

import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.ui.CenteredImageSpan;
import app.ui.LinkTouchMovement;
import me.obvenia.peiwo.R;
import app.core.DrawableIds;
import app.core.FeatureSwitch;
import app.util.RegexUtils;
import app.util.UiUtils;

import me.zennerel.core.model.moments.User;

public class RichTextView extends AppCompatTextView {

    /**
     * defaultColor and linksColor are color ints. textSize holds the current text size in pixels,
     * not sp, and sets the height of the inline icons.
     */
    public int defaultColor, linksColor, textSize;
    public OnRichTextClickListener clickListener;
    /**
     * The unstyled string passed to the last setter, returned by getText and getOriginText. It
     * stays null until a setter runs.
     */
    public String text;
    public boolean spanClicked;

    public RichTextView(Context context) {
        this(context, null);
    }

    public RichTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RichTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Both colors fall back to fixed resource colors when the attribute is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RichTextView, defStyleAttr, 0);
        if (a != null) {
            linksColor = a.getColor(R.styleable.RichTextView_rich_text_color_links,
                    context.getResources().getColor(R.color.zennerel_color_c3));
            defaultColor = a.getColor(R.styleable.RichTextView_rich_text_color_default,
                    context.getResources().getColor(R.color.zennerel_color_c21));
            a.recycle();
        }
        // Must run after the colors are read, because initView applies defaultColor; called
        // earlier, it would set a color of 0, which is fully transparent.
        initView(context);
    }

    public final void initView(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO);
        }
        // Adds no extra spacing but multiplies line height by 1.2.
        setLineSpacing(0f, 1.2f);
        setTextColor(defaultColor);
        setTextSize(16f);
        // getTextSize returns pixels, so the 16sp size set above is stored here in device pixels,
        // for example 48 on a 3x density screen.
        textSize = (int) getTextSize();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clears the flag at the start of every touch event, so it only reflects a span click
        // reported through setSpanClick during the current gesture.
        spanClicked = false;
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // When a span reported a click, returns true without calling super, so the view's own
        // OnClickListener does not fire as well.
        return spanClicked || super.performClick();
    }

    public void setDefaultTextColor(int defaultColor) {
        this.defaultColor = defaultColor;
        setTextColor(defaultColor);
    }

    public void setLinksTextColor(int linksColor) {
        // Only affects spans built afterwards; text already shown keeps the color it was drawn
        // with until it is rebuilt.
        this.linksColor = linksColor;
    }

    public void setOnRichTextClickListener(OnRichTextClickListener clickListener) {
        this.clickListener = clickListener;
    }


    public void setSpanClick(boolean spanClicked) {
        this.spanClicked = spanClicked;
    }

    /**
     * Produces one placeholder space drawn as a square icon of size by size pixels, followed by
     * msg. The result's length is msg.length() + 1, which linkifyText uses to size the clickable
     * span.
     */
    public final SpannableStringBuilder  createIconSpan(int size, int resId, String msg) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(" ");
        Drawable vipIcon = getResources().getDrawable(resId);
        vipIcon.setBounds(0, 0, size, size);
        builder.setSpan(new CenteredImageSpan(vipIcon), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(msg);
        return builder;
    }

    /**
     * @return 获取输出原始内容
     */
    public String getOriginText() {
        return text;
    }

    /**
     * Narrows TextView.getText to return the raw string in text rather than the styled content on
     * screen.
     */
    @Override
    public String getText() {
        return text;
    }

    public void setRichText(String richText) {
        text = richText;
        // An empty or null string clears the view and skips linkifyText, so no movement method is
        // installed on this path.
        if (TextUtils.isEmpty(richText)) {
            setText("");
        } else {
            SpannableStringBuilder builder = new SpannableStringBuilder(richText);
            linkifyText(builder);
        }
    }

    public void setContentAndTopic(String topicText, int topicId, String contentText) {
        text = contentText;
        SpannableStringBuilder builder = buildTopicText(topicText, topicId, contentText);
        linkifyText(builder);
    }

    public void setCommentText(String contentText, User user) {
        text = contentText;
        SpannableStringBuilder builder = buildCommentText(contentText, user);
        linkifyText(builder);
    }

    public void setParentCommentText(String contentText, User user, Boolean isHost, int floor) {
        text = contentText;
        SpannableStringBuilder builder = buildParentCommentText(contentText, user, isHost, floor);
        linkifyText(builder);
    }

    /**
     * For topic "cat" and content "hi" the text is "#cat  hi", and the topic span covers [0, 4),
     * that is "#cat". An empty topic still yields a span over the lone "#".
     */
    public final SpannableStringBuilder buildTopicText(String topicText, final int topicId, String contentText) {
        final String topicName = TextUtils.isEmpty(topicText) ? "" : topicText;
        String text = "#" + topicName + "  " +
                (TextUtils.isEmpty(contentText) ? "" : contentText);

        TagSpan topicSpan = new TagSpan() {
            @Override
            public void onClick(View widget) {
                if (clickListener != null) {
                    clickListener.onTopicClick(topicId, topicName);
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Draws the topic tag in a fixed color at 16sp, whatever defaultColor and
                // linksColor are.
                ds.setColor(getContext().getResources().getColor(R.color.zennerel_color_c15));
                ds.setTextSize(UiUtils.spToPx(getContext(), 16f));
                ds.setUnderlineText(false);
            }
        };
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(topicSpan, 0, topicName.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }

    /**
     * parentUser is not used. Returns the content unstyled, or an empty builder for null or empty
     * input.
     */
    public final SpannableStringBuilder buildCommentText(String contentText, User parentUser) {
        final String content = TextUtils.isEmpty(contentText) ? "" : contentText;
        return new SpannableStringBuilder(content);
    }

    public final SpannableStringBuilder buildParentCommentText(String replyContentText, User parentUser,
                                                               Boolean isParentHost, int floor) {
        final String userName = TextUtils.isEmpty(parentUser.name) ? "" : parentUser.name;
        final String replyContent = TextUtils.isEmpty(replyContentText) ? "" : replyContentText;
        String text;
        if (floor > 0 && !FeatureSwitch.INSTANCE.isDisabled()) {
            text = "@" + userName + "#" + floor + ":" + replyContent;
        } else {
            text = "@" + userName + ":" + replyContent;
        }

        TagSpan userSpan = new TagSpan() {
            @Override
            public void onClick(View widget) {
                if (clickListener != null) {
                    // The tag is the parentUser set below; both its userId and the object itself
                    // are passed on.
                    User user = (User) getTag();
                    clickListener.onUserClick(user.userId, getTag());
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(getContext().getResources().getColor(R.color.rich_text_click_user));
                ds.setUnderlineText(false);
            }
        };

        userSpan.setTag(parentUser);

        ForegroundColorSpan floorColorSpan = new ForegroundColorSpan(
                ContextCompat.getColor(getContext(), R.color.zennerel_color_c4)) {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Renders the floor part at 15sp in a fixed color.
                ds.setTextSize(UiUtils.spToPx(getContext(), 15f));
            }
        };

        ForegroundColorSpan replyContentColorSpan = new ForegroundColorSpan(this.defaultColor) {
        };

        SpannableStringBuilder builder = new SpannableStringBuilder(text);

        if (isParentHost) {
            // The separator after the user name is replaced by the host badge followed by that separator
            SpannableStringBuilder hosterIcon;
            if (floor > 0 && !FeatureSwitch.INSTANCE.isDisabled()) {
                // With name "Ann", floor 3 and reply "hi", text is "@Ann#3:hi" (length 9). The "#"
                // at index 4 becomes the two-character " #" (badge plus "#"), so the builder grows
                // to 10. The floor span then covers [5, 7), "#3", and the reply span [7, 10),
                // which is why its end is text.length() + 1.
                hosterIcon = createScaledIconSpan(textSize, DrawableIds.moments_host, "#");
                builder.replace(userName.length() + 1, userName.length() + 2, hosterIcon);
                builder.setSpan(floorColorSpan,
                        userName.length() + 2,
                        userName.length() + 3 + String.valueOf(floor).length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(replyContentColorSpan,
                        userName.length() + 3 + String.valueOf(floor).length(),
                        text.length() + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // With name "Ann" and reply "hi", the ":" at index 4 becomes badge plus ":",
                // giving length 8. The reply span covers [5, 8), including the colon.
                hosterIcon = createScaledIconSpan(textSize, DrawableIds.moments_host, ":");
                builder.replace(userName.length() + 1, userName.length() + 2, hosterIcon);
                builder.setSpan(replyContentColorSpan,
                        userName.length() + 2,
                        text.length() + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            if (floor > 0 && !FeatureSwitch.INSTANCE.isDisabled()) {
                // For "@Ann#3:hi" the floor span covers [4, 6), "#3", and the reply span runs from
                // 6 to the end, ":hi".
                builder.setSpan(floorColorSpan,
                        userName.length() + 1,
                        userName.length() + 2 + String.valueOf(floor).length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(replyContentColorSpan,
                        userName.length() + 2 + String.valueOf(floor).length(),
                        text.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // For "@Ann:hi" the reply span starts at 5, just after the colon.
                builder.setSpan(replyContentColorSpan,
                        userName.length() + 2,
                        text.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Covers "@", the name and the next character: the badge in the host cases, and the "#" or
        // ":" separator otherwise.
        builder.setSpan(userSpan, 0, userName.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }

    public final void linkifyText(SpannableStringBuilder builder) {

        // Linkify prefixes each match with the given scheme unless it already starts with it. The
        // resulting URLSpan URLs are how the loop below tells operation tags, live tags and later
        // web links apart.
        Linkify.addLinks(builder, RegexUtils.OPERATION_TAG_PATTERN, "operation:");
        Linkify.addLinks(builder, RegexUtils.LIVE_TAG_PATTERN, "live:");

        // The span list is taken once, before any replace. SpannableStringBuilder shifts the
        // remaining spans as earlier text changes length, so positions are read fresh for each
        // span.
        for (URLSpan span : builder.getSpans(0, builder.length(), URLSpan.class)) {
            if (span.getURL().startsWith("operation:")) {
                final int start = builder.getSpanStart(span);
                final int end = builder.getSpanEnd(span);
                builder.removeSpan(span);

                SpannableStringBuilder operationIcon = createIconSpan(textSize - 4, DrawableIds.widget_rich_text_web, " 活动链接  ");

                builder.replace(start, end, operationIcon);

                TagSpan operationUrlSpan = new TagSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (clickListener != null) {
                            clickListener.onActivityClick((String) getTag());
                        }
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        ds.setColor(linksColor);
                        ds.setUnderlineText(false);
                    }
                };

                String url = span.getURL();
                // Drops 21 leading characters (the 10-character "operation:" prefix plus 11 of the
                // matched text) and the last 11. A match shorter than that makes substring throw.
                operationUrlSpan.setTag(url.substring(21, url.length() - 11));
                // The clickable range covers the whole icon and label, whose length comes from
                // createIconSpan.
                builder.setSpan(operationUrlSpan, start, start + operationIcon.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Not an else-if, but a URL starting with "operation:" cannot also start with "live:",
            // so a span is handled at most once.
            if (span.getURL().startsWith("live:")) {
                final int start = builder.getSpanStart(span);
                final int end = builder.getSpanEnd(span);
                builder.removeSpan(span);

                String msg = "点此进入>>";
                // Replaces the matched tag with a fixed label and no icon.
                builder.replace(start, end, msg);

                TagSpan operationUrlSpan = new TagSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (clickListener != null) {
                            clickListener.onLiveClick((String) getTag());
                        }
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        ds.setColor(linksColor);
                        ds.setUnderlineText(false);
                    }
                };

                String url = span.getURL();
                // Drops 11 leading characters (the 5-character "live:" prefix plus 6 of the match)
                // and the last 6. A shorter match would throw.
                operationUrlSpan.setTag(url.substring(11, url.length() - 6));
                builder.setSpan(operationUrlSpan, start, start + msg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Runs after the tag passes, so the tag text they replaced is no longer there to be
        // matched as a web address.
        Linkify.addLinks(builder, RegexUtils.URL_PATTERN, "url:");

        int flags = builder.length();
        for (URLSpan span : builder.getSpans(0, flags, URLSpan.class)) {

            if (span.getURL().startsWith("url:")) {

                final int start = builder.getSpanStart(span);
                final int end = builder.getSpanEnd(span);
                builder.removeSpan(span);

                SpannableStringBuilder webIcon = createIconSpan(textSize - 4, DrawableIds.widget_rich_text_web, " 网页链接  ");

                builder.replace(start, end, webIcon);

                TagSpan webUrlSpan = new TagSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (clickListener != null) {
                            clickListener.onUrlClick((String) getTag());
                        }
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        ds.setColor(linksColor);
                        ds.setUnderlineText(false);
                    }
                };

                String url = span.getURL();
                // Only the "url:" scheme is removed, so the listener gets the matched text as
                // written.
                webUrlSpan.setTag(url.substring(4, url.length()));
                builder.setSpan(webUrlSpan, start, start + webIcon.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(builder);
        // Installed on every linkified text, so touches on the ClickableSpans above reach their
        // onClick methods.
        setMovementMethod(LinkTouchMovement.getInstance());
    }

    /**
     * Same layout as createIconSpan, but the icon is 2.4 times as wide as it is tall. For size 48
     * the bounds are 115 by 48, since 115.2 is truncated.
     */
    public final SpannableStringBuilder createScaledIconSpan(int size, int resId, String msg) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(" ");
        Drawable vipIcon = getResources().getDrawable(resId);
        vipIcon.setBounds(0, 0, (int) (size * 2.4), size);
        builder.setSpan(new CenteredImageSpan(vipIcon), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(msg);
        return builder;
    }

    /**
     * A ClickableSpan that carries one arbitrary payload: a User, an action string or a URL. As an
     * inner class, its anonymous subclasses read clickListener when the click happens, so a
     * listener set after the text still receives clicks.
     */
    public abstract class TagSpan extends ClickableSpan {
        public Object tag;

        public Object getTag() {
            return tag;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }
    }

    /**
     * Each callback receives the value its span carried: the topic id and name, the URL with its
     * scheme removed, the trimmed live or operation value, or the parent User as both its id and
     * the object.
     */
    public interface OnRichTextClickListener {
        void onTopicClick(int topicId, String topicText);

        void onUrlClick(String url);

        void onLiveClick(String channelId);

        void onActivityClick(String actionUrl);

        void onUserClick(int userId, Object object);
    }

}
