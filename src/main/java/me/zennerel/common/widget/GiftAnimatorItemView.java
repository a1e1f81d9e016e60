/*
 * Shows one gift-combo banner and its slide-in, count-bounce and fade-out animations. Combos queue
 * in two lists, own gifts first; playNext polls one, binds it and slides it in, and the slide-in
 * end starts the count bounce. With a non-zero comboMode each bounce end takes the next queued
 * combo if it shares the comboId and runs the other bounce animator; otherwise the banner fades
 * out and the fade-out end calls playNext. In mode 0 only refreshCombo restarts the bounce. Each
 * bounce start updates count and progress, and a count at a multiple of the style's limit triggers
 * the DynamicEffectPlayer.
 */
package me.zennerel.common.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.disposables.CompositeDisposable;

import app.core.R;
import app.util.UiUtils;

import java.lang.ref.SoftReference;
import java.util.LinkedList;

import me.zennerel.core.model.gift.GiftCombo;
import me.zennerel.core.model.gift.GiftMode;
import me.zennerel.core.model.gift.GiftStyle;

/**
 * 礼物组合控件，用于播放礼物组合动画和动态效果。
 */
public class GiftAnimatorItemView extends RelativeLayout {

    /**
     * Receives effect requests from the banner. notifyEffect calls the prepare methods when a
     * dynamic or full-screen combo starts or refreshes. updateProgress calls the play methods and
     * showNormalEffect when the count reaches a multiple of the style's limit.
     */
    public interface DynamicEffectPlayer {

        void prepareDynamicEffect(int giftId, String name);

        void playDynamicEffect(int giftId, String giftName);

        void prepareFullScreenEffect(int giftId, String giftName);

        void playFullScreenEffect(int giftId, String giftName);

        /**
         * visibleX and visibleY are the gift image's window position, with halfGiftWidth
         * subtracted from x. flyMode receives the gift's mode value, and the two URLs are the gift
         * image and its border.
         */
        void showNormalEffect(int visibleX, int visibleY, int comboMode, int flyMode, String giftImageUrl, String giftBorderUrl);
    }

    /**
     * Durations in milliseconds: the slide-in length, one count bounce, the fade-out length, and
     * the fade-out start delay used when comboMode is non-zero.
     */
    public static final int SLIDE_IN_DURATION = 200;
    public static final int BOUNCE_DURATION = 600;
    public static final int FADE_OUT_DURATION = 500;
    public static final int EXIT_DELAY = 1500;

    // 0 为同步模式
    public int comboMode;

    public ImageView giftImageView; // 礼物图片
    public CircleImageView avatarView; // 礼物发送者头像
    public TextView senderNameView; // 礼物发送者和接收者
    public TextView giftNameView; // 礼物描述
    public TextView comboCountView; // 连击数量
    public GiftNumberProgressView numberProgressView; // 组合进度
    public ImageView borderView; // 礼物边框
    public LinearLayout panelLayout;
    public Space spacer;
    /**
     * Subtracted from the gift image's window x before it is passed to showNormalEffect; it is
     * read from the image's current width when the views are inflated.
     */
    public int halfGiftWidth;

    /**
     * Start delay of the fade-out in milliseconds. It stays 0 unless the comboMode constructor
     * sets it to 10 for mode 0 or to EXIT_DELAY otherwise.
     */
    public int exitDelay = 0;

    public DynamicEffectPlayer effectPlayer; // 礼物特效播放器
    /**
     * All three limits are divisors in updateProgress, so they must be set to non-zero values
     * through setupEffectLimit before a bounce starts; a zero would make the integer remainder
     * throw.
     */
    public int normalEffectLimit; // 普通礼物 特效触发间隔
    public int dynamicEffectLimit; // 动态礼物 特效触发间隔
    public int fullScreenEffectLimit; // 全屏礼物 特效触发间隔

    /**
     * Both queues are polled head first, the own queue before the other. release sets them to
     * null; after that the add methods drop combos until a size getter recreates the queue.
     */
    public LinkedList<GiftCombo> selfComboQueue; // 自己的礼物组合
    public LinkedList<GiftCombo> otherComboQueue; // 其他人的礼物组合
    /**
     * True from slide-in start until fade-out end, so it covers the whole bounce chain and the
     * exit delay.
     */
    public boolean animating = false;
    // 动画结束时链接的视图
    public GiftAnimatorItemView linkedView;

    public CompositeDisposable resourceHolder = new CompositeDisposable();
    /**
     * The placeholder is shown while loading, on error and for a null URL. With memory and disk
     * caches both off, every bind reloads the image.
     */
    public RequestOptions imageOptions = new RequestOptions()
            .placeholder(R.drawable.gift_place_holder)
            .error(R.drawable.gift_place_holder)
            .fallback(R.drawable.gift_place_holder)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE);
    /**
     * Same as imageOptions plus centre crop. bindCombo applies circleCrop on top of it for
     * avatars, borders and own-mode gift images.
     */
    public RequestOptions avatarOptions = new RequestOptions()
            .placeholder(R.drawable.gift_place_holder)
            .error(R.drawable.gift_place_holder)
            .fallback(R.drawable.gift_place_holder)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .centerCrop();

    // 入场动画
    public AnimatorSet slideInAnimator;
    // 连击数字弹跳动画
    public AnimatorSet bounceAnimator;
    // 与 bounceAnimator 交替的弹跳动画
    public AnimatorSet scaleAnimator;
    /**
     * Negative view width, set in setupAnimators. The slide-in starts at this x translation, and
     * bindCombo and the fade-out end park the banner there, one width to the left.
     */
    public int slideOffset;
    // 出场动画
    public AnimatorSet fadeOutAnimator;

    /**
     * Set by bindCombo, by the VIP branch of playNext, and by chained or refreshed combos. Its
     * comboId is what the next queued combo must match to continue the chain.
     */
    public GiftCombo currentCombo; // 当前播放礼物当前状态
    /**
     * Set only by setLarkGiftPop. It makes applyStyle use the lark background and skip the
     * per-style colours.
     */
    public boolean larkGiftPop;    // 云雀礼物特殊视图

    public GiftAnimatorItemView(Context context) {
        this(context, null);
    }

    public GiftAnimatorItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Mode 0 fades out 10 ms after startFadeOut, and any other mode after EXIT_DELAY. The
     * two-argument constructors leave both comboMode and exitDelay at 0.
     */
    public GiftAnimatorItemView(Context context, int comboMode) {
        this(context);
        this.comboMode = comboMode;
        if(this.comboMode == 0){
            exitDelay = 10;
        } else {
            exitDelay = EXIT_DELAY;
        }
    }

    /**
     * Every other constructor ends here, so init runs once per instance.
     */
    public GiftAnimatorItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The queues are created before the views. setupAnimators is posted because it reads getWidth
     * and getHeight, which are 0 until the view is laid out. Until it runs the animators are null,
     * and playNext skips the slide-in.
     */
    public final void init(Context context) {
        otherComboQueue = new LinkedList<>();
        selfComboQueue = new LinkedList<>();
        initViews(context);
        post(this::setupAnimators);
    }

    public final void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.widget_gift_combo, this, true);
        setPadding(0, 0, 0, UiUtils.dpToPx(getContext(), 5));

        panelLayout = findViewById(R.id.ll_gift_panel);
        avatarView = findViewById(R.id.iv_portrait);
        senderNameView = findViewById(R.id.tv_user_tuser_name);
        giftNameView = findViewById(R.id.tv_gift_name);
        giftImageView = findViewById(R.id.iv_gift_avatar);
        borderView = findViewById(R.id.iv_gift_self_border);
        numberProgressView = findViewById(R.id.gift_number_progress);
        comboCountView = findViewById(R.id.tv_combo);
        spacer = findViewById(R.id.v_space);

        ViewGroup.LayoutParams giftParams = giftImageView.getLayoutParams();
        // The gift image is 50 dp wide with a 158:111 aspect ratio. At density 2 the width is 100
        // px and the height is 100*111/158 = 70 px after integer division.
        giftParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                50, getResources().getDisplayMetrics());
        giftParams.height = giftParams.width * 111 / 158;
        giftImageView.setLayoutParams(giftParams);

        halfGiftWidth = giftImageView.getWidth() / 2;

        comboCountView.setTypeface(StrokeTextView.getFontTypeface(getContext()));
        // A starting scale of 4 matches the first value of the bounce animators, which shrink it
        // to 1.
        comboCountView.setScaleX(4f);
        comboCountView.setScaleY(4f);
    }

    /**
     * Colours the panel and the count by gift style, compared against enum ordinals. Lark mode
     * returns early and leaves the avatar border colour untouched.
     */
    public final void applyStyle(GiftCombo combo) {
        if (larkGiftPop) {
            panelLayout.setBackgroundResource(R.drawable.widget_gift_combo_lark);
            comboCountView.setTextColor(getResources().getColor(R.color.gift_combo_tv_static));
            return;
        }

        if (combo.gift.style == GiftStyle.DYNAMIC.ordinal()) {
            panelLayout.setBackgroundResource(R.drawable.widget_gift_combo_green_yellow);
            comboCountView.setTextColor(getResources().getColor(R.color.gift_combo_tv_dynamic));
            avatarView.setBorderColor(getContext().getResources().getColor(R.color.gift_combo_avatar_border_dynamic));
        } else if (combo.gift.style == GiftStyle.FULL_SCREEN.ordinal()) {
            panelLayout.setBackgroundResource(R.drawable.widget_gift_combo_red_orange);
            comboCountView.setTextColor(getResources().getColor(R.color.gift_combo_tv_full_screen));
            avatarView.setBorderColor(getContext().getResources().getColor(R.color.gift_combo_avatar_border_fullscreen));
        } else {
            panelLayout.setBackgroundResource(R.drawable.widget_gift_combo_default);
            comboCountView.setTextColor(getResources().getColor(R.color.gift_combo_tv_static));
            avatarView.setBorderColor(getContext().getResources().getColor(R.color.gift_combo_avatar_border_static));
        }
    }

    public final void setupAnimators(){
        // Example: a banner 600 px wide and 80 px tall gives slideOffset -600 and exitOffset -40,
        // so the exit lifts it by half its height.
        slideOffset = -getWidth();
        int exitOffset = -getHeight() / 2;
        // A positive translation moves the banner one width to the right until bindCombo moves it
        // to slideOffset on the left.
        setTranslationX(-slideOffset);

        slideInAnimator = createSlideInAnimator(this, slideOffset, new SlideInListener(this));
        // The bounce and scale animators are built the same way and differ only in their
        // listeners. These hand off to each other, so consecutive hits of one combo alternate
        // between the two animators.
        bounceAnimator = createBounceAnimator(comboCountView, new BounceListener(this));
        scaleAnimator = createBounceAnimator(comboCountView, new ScaleListener(this));
        fadeOutAnimator = createFadeOutAnimator(this, exitOffset, new FadeOutListener(this));
    }

    /**
     * Returns an empty string for null or empty names and keeps names of up to 3 characters.
     * Longer names are cut to 3 UTF-16 units plus dots, so Wolfgang becomes Wol....
     */
    public final String ellipsize(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return "";
        }

        return raw.length() > 3 ? raw.substring(0, 3) + "..." : raw;
    }

    public void playNext() {
        // 优先取自己的礼物组合
        GiftCombo combo = pollCombo(this.selfComboQueue);
        if (combo == null) {
            // A null other queue, as left by release, is recreated empty and combo stays null, so
            // nothing plays.
            if (otherComboQueue == null) {
                otherComboQueue = new LinkedList<>();
            } else {
                combo = pollCombo(otherComboQueue);
            }
        }

        // 组合无效时，若队列中仍有礼物组合则继续取
        if (combo == null || combo.gift == null || combo.sender == null || combo.receiver == null) {
            // Each retry polls one more entry, so the recursion stops once both queues are empty.
            // && binds tighter than ||, so this reads as either queue being non-empty.
            if (selfComboQueue != null && selfComboQueue.size() > 0 || otherComboQueue != null && otherComboQueue.size() > 0) {
                playNext();
            }
        }
        else {
            // Undoes the fade-out's upward shift and zero alpha before the next combo is shown.
            setTranslationY(0);
            setAlpha(1.0f);
            // A VIP-effect combo only becomes current: no views are bound and no slide-in runs,
            // but the effect preparation below still fires.
            if(combo.isVipEffect) {
                currentCombo = combo;
            }else {
                bindCombo(combo);
                if (slideInAnimator != null) {
                    slideInAnimator.start();
                }
            }
            // notifyEffect reads currentCombo, which the branch above has just set.
            notifyEffect(combo.gift.style);
        }
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Hides the progress bar and widens the spacer to 50 dp. The lark styling takes effect on the
     * next applyStyle call.
     */
    public void setLarkGiftPop() {
        this.larkGiftPop = true;
        numberProgressView.setVisibility(View.GONE);
        ViewGroup.LayoutParams params = spacer.getLayoutParams();
        params.width = (int) UiUtils.dpToPxFloat(getContext(), 50);
        spacer.setLayoutParams(params);
    }

    public void setDynamicEffectPlayer(DynamicEffectPlayer effectPlayer) {
        this.effectPlayer = effectPlayer;
    }

    public void setupEffectLimit(int normalEffectLimit, int dynamicEffectLimit, int fullScreenEffectLimit) {
        this.normalEffectLimit = normalEffectLimit;
        this.dynamicEffectLimit = dynamicEffectLimit;
        this.fullScreenEffectLimit = fullScreenEffectLimit;
    }

    /**
     * Recreates a released queue as a side effect, so calling this after release re-enables
     * addSelfCombo.
     */
    public int getSelfComboQueueSize() {
        if (this.selfComboQueue == null) {
            selfComboQueue = new LinkedList<>();
        }
        return this.selfComboQueue.size();
    }

    /**
     * Both helpers return null for a null or empty queue; otherwise they remove or read the head.
     */
    public final GiftCombo pollCombo(LinkedList<GiftCombo> queue) {
        return (queue != null) ? queue.pollFirst() : null;
    }

    public final GiftCombo peekCombo(LinkedList<GiftCombo> queue) {
        return (queue != null) ? queue.peekFirst() : null;
    }

    /**
     * Silently drops a combo lacking a gift, sender or receiver, and drops any combo once the
     * queue was released. The index goes to LinkedList.add, which throws for an index below 0 or
     * above the size.
     */
    public void addSelfCombo(int index, GiftCombo combo) {
        if (this.selfComboQueue != null && combo != null && combo.gift != null && combo.sender != null && combo.receiver != null) {
            this.selfComboQueue.add(index, combo);
        }
    }

    /**
     * Searches from the tail using equals and returns -1 when the queue is null, empty or lacks
     * the combo.
     */
    public int indexOfSelfCombo(GiftCombo combo) {
        if (this.selfComboQueue != null && this.selfComboQueue.size() > 0) {
            return this.selfComboQueue.lastIndexOf(combo);
        }

        return -1;
    }

    public int getOtherComboQueueSize() {
        if (otherComboQueue == null) {
            otherComboQueue = new LinkedList<>();
        }
        return otherComboQueue.size();
    }

    public void addOtherCombo(int index, GiftCombo combo) {
        if (this.otherComboQueue != null && combo != null && combo.gift != null && combo.sender != null && combo.receiver != null) {
            this.otherComboQueue.add(index, combo);
        }
    }

    public int indexOfOtherCombo(GiftCombo combo) {
        if (this.otherComboQueue != null && this.otherComboQueue.size() > 0) {
            return this.otherComboQueue.lastIndexOf(combo);
        }

        return -1;
    }

    public GiftCombo getCurrentCombo() {
        return currentCombo;
    }

    /**
     * Without a context nothing is bound and currentCombo keeps its old value.
     */
    public final void bindCombo(GiftCombo combo) {
        if(getContext() == null){
            return;
        }

        currentCombo = combo;

        // Own-mode gifts show the circle-cropped gift image with its border image and no avatar.
        // Other gifts show the sender's avatar beside the gift image loaded with imageOptions.
        if(combo.gift.mode == GiftMode.SELF.ordinal()){
            Glide.with(getContext()).load(combo.gift.imageUrl).apply(avatarOptions.circleCrop()).into(giftImageView);
            avatarView.setVisibility(View.GONE);
            borderView.setVisibility(View.VISIBLE);
            Glide.with(getContext()).load(combo.gift.borderUrl).apply(avatarOptions.circleCrop()).into(borderView);
        } else {
            borderView.setVisibility(View.GONE);
            avatarView.setVisibility(View.VISIBLE);
            Glide.with(getContext()).load(combo.gift.imageUrl).apply(imageOptions).into(giftImageView);
            Glide.with(getContext()).load(combo.sender.avatar).apply(avatarOptions.circleCrop()).into(avatarView);
        }

        applyStyle(combo);

        String sender = ellipsize(combo.sender.name);
        GiftCombo.User receiver = combo.receiver;
        // An owner receiver is shown as 主播 instead of a name.
        String receiverName = receiver.isOwner? "主播" : ellipsize(receiver.name);

        ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.gift_combo_sender_name));
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder(String.format("%s 给 ", sender));
        // Colours the one character after the sender name and its space, the 给. With sender Wol...
        // (6 chars), the text "Wol... 给 " spans index 7 to 8.
        spanBuilder.setSpan(colorSpan, sender.length() + 1, sender.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBuilder.append(receiverName);
        senderNameView.setText(spanBuilder);

        giftNameView.setText(String.format("送了一个%s", combo.gift.name));
        // The count text stays invisible until transferCombo makes it opaque at the bounce start.
        comboCountView.setText(String.format("+ %s", combo.comboTotal));
        comboCountView.setAlpha(0.0f);
        // Parks the banner at the slide-in start position.
        setTranslationX(slideOffset);
    }

    /**
     * 释放资源
     */
    public void release() {
        // Listeners are removed before end(), so ending a running animator fires none of the
        // listeners that would start the next animation or call playNext on the cleared queues.
        if(resourceHolder != null) {
            resourceHolder.dispose();
        }

        if (otherComboQueue != null) {
            otherComboQueue.clear();
            otherComboQueue = null;
        }

        if (selfComboQueue != null) {
            selfComboQueue.clear();
            selfComboQueue = null;
        }

        if (slideInAnimator != null) {
            slideInAnimator.removeAllListeners();
            slideInAnimator.end();
            slideInAnimator = null;
        }

        if (bounceAnimator != null) {
            bounceAnimator.removeAllListeners();
            bounceAnimator.end();
            bounceAnimator = null;
        }

        if (scaleAnimator != null) {
            scaleAnimator.removeAllListeners();
            scaleAnimator.end();
            scaleAnimator = null;
        }

        if (fadeOutAnimator != null) {
            fadeOutAnimator.removeAllListeners();
            fadeOutAnimator.end();
            fadeOutAnimator = null;
        }

        effectPlayer = null;
    }

    public final AnimatorSet createSlideInAnimator(View target, float xAxis, Animator.AnimatorListener listener) {
        // Moves the x translation from xAxis to 0 over 200 ms, speeding up as it goes.
        ObjectAnimator slideInX = ObjectAnimator.ofFloat(target, View.TRANSLATION_X, xAxis, 0);
        AnimatorSet slideInAnimator = new AnimatorSet();
        slideInAnimator.setDuration(SLIDE_IN_DURATION);
        slideInAnimator.setInterpolator(new AccelerateInterpolator());
        slideInAnimator.play(slideInX);
        slideInAnimator.setTarget(target);
        slideInAnimator.addListener(listener);
        return slideInAnimator;
    }

    public final AnimatorSet createFadeOutAnimator(View target, float yOffset, Animator.AnimatorListener listener) {
        // Lifts the view by yOffset while fading alpha from 1 to 0, both running linearly over 500
        // ms.
        ObjectAnimator fadeOutY = ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, 0, yOffset);
        ObjectAnimator fadeOutAlpha = ObjectAnimator.ofFloat(target, View.ALPHA, 1, 0);
        AnimatorSet fadeOutAnimator = new AnimatorSet();
        fadeOutAnimator.setDuration(FADE_OUT_DURATION);
        fadeOutAnimator.setInterpolator(new LinearInterpolator());
        fadeOutAnimator.playTogether(fadeOutY, fadeOutAlpha);
        fadeOutAnimator.setTarget(target);
        fadeOutAnimator.addListener(listener);
        return fadeOutAnimator;
    }

    /**
     * The parabola 8x² is used for each arc of the bounce curve; 8*0.3535² is about 1.
     */
    public final float accelerate(float input) {
        return input * input * 8.0f;
    }

    /**
     * Static bridge used by the anonymous interpolator below.
     */
    public static float accelerateFraction(GiftAnimatorItemView itemView, float fraction) {
        return itemView.accelerate(fraction);
    }

    public final AnimatorSet createBounceAnimator(TextView target, Animator.AnimatorListener listener) {
        final float span0 = 4f;
        final float span1 = 1f;

        // Scale runs from 4 to 1, so an interpolated value v gives 4 - 3v; for example, v = 0.7
        // means scale 1.9.
        ObjectAnimator bounceX = ObjectAnimator.ofFloat(target, View.SCALE_X, span0, span1);
        ObjectAnimator bounceY = ObjectAnimator.ofFloat(target, View.SCALE_Y, span0, span1);
        AnimatorSet bounceAnimator = new AnimatorSet();
        bounceAnimator.setDuration(BOUNCE_DURATION);
        bounceAnimator.setInterpolator(new BounceInterpolator() {

            @Override
            public float getInterpolation(float input) {
                // Four parabolic arcs meet at about 1 at their boundaries (0.3535, 0.7408, 0.9644)
                // and dip to 0.7, 0.9 and 0.95. At input 1 the last arc gives 8*0.0435²+0.95 ≈
                // 0.965, so the scale ends near 1.1. Because getInterpolation is fully overridden,
                // BounceInterpolator's own curve is not used.
                float value;
                if (input < 0.3535f) {
                    value = accelerateFraction(GiftAnimatorItemView.this, input);
                } else if (input < 0.7408f) {
                    value = accelerateFraction(GiftAnimatorItemView.this, input - 0.54719f) + 0.7f;
                } else if (input < 0.9644f) {
                    value = accelerateFraction(GiftAnimatorItemView.this, input - 0.8526f) + 0.9f;
                } else {
                    value = accelerateFraction(GiftAnimatorItemView.this, input - 1.0435f) + 0.95f;
                }
                return value;
            }
        });
        bounceAnimator.playTogether(bounceX, bounceY);
        bounceAnimator.setTarget(target);
        bounceAnimator.addListener(listener);
        return bounceAnimator;
    }

    /**
     * Static accessors used by the inner listeners. setLinkedView and setAnimating return the
     * value they stored.
     */
    public static AnimatorSet getBounceAnimator(GiftAnimatorItemView itemView){
        return itemView.bounceAnimator;
    }

    public static AnimatorSet getScaleAnimator(GiftAnimatorItemView itemView){
        return itemView.scaleAnimator;
    }

    public static int getSlideOffset(GiftAnimatorItemView itemView){
        return itemView.slideOffset;
    }
    public static GiftAnimatorItemView getLinkedView(GiftAnimatorItemView itemView) {
        return itemView.linkedView;
    }

    public static GiftAnimatorItemView setLinkedView(GiftAnimatorItemView itemView, GiftAnimatorItemView linkedView) {
        itemView.linkedView = linkedView;
        return linkedView;
    }

    public static boolean setAnimating(GiftAnimatorItemView itemView, boolean animating){
        itemView.animating = animating;
        return itemView.animating;
    }

    private void setCurrentCombo(GiftCombo currentCombo){
        this.currentCombo = currentCombo;
    }

    /**
     * Runs at the end of each bounce or scale animation, and needs currentCombo set. In mode 0 it
     * does nothing. Otherwise, if itemView's next queued combo (own queue first) has
     * currentCombo's comboId, that combo is polled and made current, and animator starts; its
     * start listener shows the new count. Any other case fades out. Example: with current total 1
     * and totals 2 and 3 of the same comboId queued, the sequence is scale (+ 2), then bounce (+
     * 3), then fade-out.
     */
    public final void chainCombo(GiftAnimatorItemView itemView, AnimatorSet animator) {
        if(itemView == null){
            return;
        }

        if(comboMode == 0){
            return;
        }

        GiftCombo nextCombo = peekNextCombo(itemView);

        if(nextCombo == null || nextCombo.comboId == null || !nextCombo.comboId.equals(currentCombo.comboId)){
            startFadeOut();
        } else {
            itemView.setCurrentCombo(pollNextCombo(itemView));
            animator.start();
        }
    }

    public static void startChainedCombo(GiftAnimatorItemView self, GiftAnimatorItemView itemView, AnimatorSet animator) {
        self.chainCombo(itemView, animator);
    }

    public static void syncCombo(GiftAnimatorItemView self, GiftAnimatorItemView itemView) {
        self.transferCombo(itemView);
    }

    /**
     * The style comes from this view's currentCombo but the count text from itemView's; the
     * listeners pass this view, so both are normally the same combo. Making the count opaque
     * reveals what bindCombo hid, and then the progress bar is updated.
     */
    public final void transferCombo(GiftAnimatorItemView itemView) {
        if(itemView == null){
            return;
        }

        if(currentCombo != null){
            applyStyle(currentCombo);
            itemView.comboCountView.setText(String.format("+ %s", itemView.currentCombo.comboTotal));
            itemView.comboCountView.setAlpha(1.0f);

            updateProgress();
        }
    }

    /**
     * Uses the same order as playNext: the own queue first, then the other queue.
     */
    public final GiftCombo peekNextCombo(GiftAnimatorItemView itemView){
        GiftCombo nextCombo = peekCombo(itemView.selfComboQueue);
        if(nextCombo == null){
            nextCombo = peekCombo(itemView.otherComboQueue);
        }
        return nextCombo;
    }

    public final GiftCombo pollNextCombo(GiftAnimatorItemView itemView){
        GiftCombo nextCombo = pollCombo(itemView.selfComboQueue);
        if(nextCombo == null){
            nextCombo = pollCombo(itemView.otherComboQueue);
        }
        return nextCombo;
    }

    /**
     * Does nothing before setupAnimators has run or after release.
     */
    public final void startFadeOut() {
        if(fadeOutAnimator == null){
            return;
        }
        fadeOutAnimator.setStartDelay(exitDelay);
        fadeOutAnimator.start();
    }

    /**
     * Sync-mode counterpart of chainCombo, and it needs currentCombo set. A running bounce is
     * ended first so that it can restart; its end listener returns early in mode 0. A next combo
     * with the same comboId becomes current, and the bounce restarts to show the new total and
     * prepare effects. Otherwise the banner fades out after 10 ms. In mode 0 only bounceAnimator
     * ever runs.
     */
    public void refreshCombo() {
        if(comboMode == 0){
            if(bounceAnimator != null && bounceAnimator.isRunning()) {
                bounceAnimator.end();
            }

            GiftCombo nextCombo = peekNextCombo(this);
            if (nextCombo != null && nextCombo.comboId != null && nextCombo.comboId.equals(currentCombo.comboId)) {
                GiftCombo syncCombo = pollNextCombo(this);
                setCurrentCombo(syncCombo);
                if(bounceAnimator != null) {
                    bounceAnimator.start();
                }
                notifyEffect(syncCombo.gift.style);
            } else {
                startFadeOut();
            }
        }
    }

    /**
     * Only dynamic and full-screen styles get a prepare call; other styles and a null effectPlayer
     * do nothing. The gift id and name are read from currentCombo.
     */
    public final void notifyEffect(int style) {
        if (this.effectPlayer != null) {
            if(style == GiftStyle.DYNAMIC.ordinal()){
                this.effectPlayer.prepareDynamicEffect(currentCombo.gift.giftId, currentCombo.gift.name);
            }else if(style == GiftStyle.FULL_SCREEN.ordinal()){
                this.effectPlayer.prepareFullScreenEffect(currentCombo.gift.giftId, currentCombo.gift.name);
            }
        }
    }

    /**
     * Progress is the count's remainder against the style's limit, and a whole multiple shows as
     * full. Example: dynamicEffectLimit 10 and comboTotal 23 give 3/10 = 0.3. A total of 30 gives
     * remainder 0 and progress 1.0, which fires the effect, so effects repeat at 10, 20, 30 and so
     * on.
     */
    public final void updateProgress() {
        if(currentCombo == null){
            return;
        }
        float progress;
        if(currentCombo.gift.style == GiftStyle.DYNAMIC.ordinal()){
            if(currentCombo.comboTotal % dynamicEffectLimit != 0){
                progress = (currentCombo.comboTotal % dynamicEffectLimit) * 1.0f / dynamicEffectLimit;
            }else{
                progress = 1.0f;
            }
        } else if(currentCombo.gift.style == GiftStyle.FULL_SCREEN.ordinal()){
            if(currentCombo.comboTotal % fullScreenEffectLimit != 0){
                progress = (currentCombo.comboTotal % fullScreenEffectLimit) * 1.0f / fullScreenEffectLimit;
            }else{
                progress = 1.0f;
            }
        } else {
            if(currentCombo.comboTotal % normalEffectLimit != 0){
                progress = (currentCombo.comboTotal % normalEffectLimit) * 1.0f / normalEffectLimit;
            }else{
                progress = 1.0f;
            }
        }

        numberProgressView.setProgress(progress);
        // Dynamic and full-screen styles play a named effect; any other style asks for the normal
        // effect at the gift image's position.
        if(progress == 1.0f && effectPlayer != null){
            if(currentCombo.gift.style == GiftStyle.DYNAMIC.ordinal()){
                effectPlayer.playDynamicEffect(currentCombo.gift.giftId, "dynamic_effect");
            } else if(currentCombo.gift.style == GiftStyle.FULL_SCREEN.ordinal()){
                effectPlayer.playFullScreenEffect(currentCombo.gift.giftId, "fullscreen_effect");
            } else {
                // 礼物图标坐标相对窗口起点的偏移量
                int[] location = new int[2];
                giftImageView.getLocationInWindow(location);
                int visibleX = location[0];                // 窗口X坐标
                // Example: an image at window x 120 with halfGiftWidth 50 reports x 70.
                visibleX -= halfGiftWidth;                  // 计算修正
                int visibleY = location[1];                // 窗口Y坐标

                effectPlayer.showNormalEffect(visibleX, visibleY, comboMode, currentCombo.gift.mode, currentCombo.gift.imageUrl, currentCombo.gift.borderUrl);
            }
        }
    }

    /**
     * Holds the view through a soft reference. The start marks the view as animating, and the end
     * starts the count bounce.
     */
    public class SlideInListener extends AnimatorListenerAdapter {

        public SoftReference<GiftAnimatorItemView> viewRef;

        public SlideInListener(GiftAnimatorItemView itemView){
            viewRef = new SoftReference<>(itemView);
        }

        @Override
        public void onAnimationStart(Animator animator) {
            GiftAnimatorItemView itemView = viewRef.get();

            if(itemView != null){
                itemView.setAnimating(itemView, true);
            }
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            GiftAnimatorItemView itemView = viewRef.get();

            if (itemView != null) {
                itemView.getBounceAnimator(itemView).start();
            }
        }
    }

    /**
     * The start refreshes the count, style and progress. The end records the view as linked and
     * then either chains to the scale animator or fades out.
     */
    public class BounceListener extends AnimatorListenerAdapter {

        public SoftReference<GiftAnimatorItemView> viewRef;

        public BounceListener(GiftAnimatorItemView itemView){
            viewRef = new SoftReference<>(itemView);
        }

        @Override
        public void onAnimationStart(Animator animator) {
            GiftAnimatorItemView itemView = viewRef.get();
            syncCombo(GiftAnimatorItemView.this, itemView);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            GiftAnimatorItemView itemView = viewRef.get();
            setLinkedView(GiftAnimatorItemView.this, itemView);
            startChainedCombo(GiftAnimatorItemView.this, getLinkedView(GiftAnimatorItemView.this), getScaleAnimator(getLinkedView(GiftAnimatorItemView.this)));
        }
    }

    /**
     * Mirror of BounceListener that chains back to the bounce animator, so hits of one combo
     * alternate between the two animators.
     */
    public class ScaleListener extends AnimatorListenerAdapter {

        public SoftReference<GiftAnimatorItemView> viewRef;

        public ScaleListener(GiftAnimatorItemView itemView){
            viewRef = new SoftReference<>(itemView);
        }

        @Override
        public void onAnimationStart(Animator animator) {
            GiftAnimatorItemView itemView = viewRef.get();
            syncCombo(GiftAnimatorItemView.this, itemView);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            GiftAnimatorItemView itemView = viewRef.get();
            setLinkedView(GiftAnimatorItemView.this, itemView);
            startChainedCombo(GiftAnimatorItemView.this, getLinkedView(GiftAnimatorItemView.this), getBounceAnimator(getLinkedView(GiftAnimatorItemView.this)));
        }
    }

    /**
     * After the exit, clears animating, parks the banner at slideOffset and plays the next queued
     * combo, if any. With empty queues the banner stays parked and isAnimating reports false.
     */
    public class FadeOutListener extends AnimatorListenerAdapter {

        public SoftReference<GiftAnimatorItemView> viewRef;

        public FadeOutListener(GiftAnimatorItemView itemView){
            viewRef = new SoftReference<>(itemView);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            GiftAnimatorItemView itemView = viewRef.get();
            if(itemView != null){
                itemView.setAnimating(itemView, false);
                itemView.setTranslationX(itemView.getSlideOffset(GiftAnimatorItemView.this));
                itemView.playNext();
            }
        }
    }
}
