/*
 * Routes gift combos to three stacked animation child views that setupViews builds from the
 * constructor. Type 0 receives addSelfCombo and addOtherCombo, and types 1 and 2 share the ToSides
 * calls. All three get the same three limits, read from preferences with defaults of 100, 30 and
 * 10. Each add method inserts the combo into one child's queue, then calls playNext on a child
 * that is not animating, so callers never start playback themselves. A tap on any child reports
 * the sender id of that child's current combo.
 */
package me.zennerel.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.util.PrefsUtils;

import me.zennerel.common.widget.GiftAnimatorItemView;
import me.zennerel.core.model.gift.GiftCombo;

public class GiftAnimatorLayout extends LinearLayout {

    public GiftAnimatorItemView staticItemView;

    public GiftAnimatorItemView dynamicItemView;

    public GiftAnimatorItemView fullscreenItemView;

    public void setupViews() {
        setOrientation(VERTICAL);

        int staticNumLimit = PrefsUtils.INSTANCE.getInt2(getContext(), "liveGiftStaticNumEffect", 100);
        int dynamicNumLimit = PrefsUtils.INSTANCE.getInt2(getContext(), "liveGiftDynamicNumEffect", 30);
        int fullscreenNumLimit = PrefsUtils.INSTANCE.getInt2(getContext(), "liveGiftFullscreenNumEffect", 10);

        staticItemView = new GiftAnimatorItemView(getContext(), 0);
        staticItemView.setupEffectLimit(staticNumLimit, dynamicNumLimit, fullscreenNumLimit);

        dynamicItemView = new GiftAnimatorItemView(getContext(), 1);
        dynamicItemView.setupEffectLimit(staticNumLimit, dynamicNumLimit, fullscreenNumLimit);

        fullscreenItemView = new GiftAnimatorItemView(getContext(), 2);
        fullscreenItemView.setupEffectLimit(staticNumLimit, dynamicNumLimit, fullscreenNumLimit);

        // Children are added as static, fullscreen, dynamic, so vertically the fullscreen view
        // sits between the other two, unlike the field order.
        addView(staticItemView);
        addView(fullscreenItemView);
        addView(dynamicItemView);

        // Each handler reads clickListener at tap time, so a listener set after setup still works.
        // A null listener, combo or sender makes the tap do nothing.
        staticItemView.setOnClickListener(v -> {
            if (clickListener == null) {
                return;
            }
            GiftCombo giftCombo = staticItemView.getCurrentCombo();
            if (giftCombo != null && giftCombo.sender != null) {
                clickListener.onSenderClick(giftCombo.sender.userId);
            }
        });

        dynamicItemView.setOnClickListener(v -> {
            if (clickListener == null) {
                return;
            }
            GiftCombo giftCombo = dynamicItemView.getCurrentCombo();
            if (giftCombo != null && giftCombo.sender != null) {
                clickListener.onSenderClick(giftCombo.sender.userId);
            }
        });

        fullscreenItemView.setOnClickListener(v -> {
            if (clickListener == null) {
                return;
            }
            GiftCombo giftCombo = fullscreenItemView.getCurrentCombo();
            if (giftCombo != null && giftCombo.sender != null) {
                clickListener.onSenderClick(giftCombo.sender.userId);
            }
        });
    }

    /**
     * Only the static view is touched here, through refreshCombo; clearEffects is the method that
     * calls release on all three children.
     */
    public void release() {
        if (staticItemView != null) {
            staticItemView.refreshCombo();
        }
    }

    public void clearEffects() {
        staticItemView.release();
        dynamicItemView.release();
        fullscreenItemView.release();
    }

    public void addSelfCombo(GiftCombo gift) {
        if (gift == null) {
            return;
        }
        int staticIndex = staticItemView.indexOfSelfCombo(gift);
        int staticSize = staticItemView.getSelfComboQueueSize();

        // A combo already queued goes right after its match; otherwise it goes at the end, at an
        // index equal to the queue size. Example: a queue of size 4 with a match at 1 inserts at
        // 2, and with no match inserts at 4.
        if (staticIndex >= 0) {
            staticItemView.addSelfCombo(staticIndex + 1, gift);
        } else {
            staticItemView.addSelfCombo(staticSize, gift);
        }

        // playNext is called only when the view is idle; a running animation is left alone.
        if (!staticItemView.isAnimating()) {
            staticItemView.playNext();
        }
    }

    public void addOtherCombo(GiftCombo gift) {
        if (gift == null) {
            return;
        }
        // Same placement rule as addSelfCombo, applied to the other-combo queue.
        int staticIndex = staticItemView.indexOfOtherCombo(gift);
        int staticSize = staticItemView.getOtherComboQueueSize();

        if (staticIndex >= 0) {
            staticItemView.addOtherCombo(staticIndex + 1, gift);
        } else {
            staticItemView.addOtherCombo(staticSize, gift);
        }

        if (!staticItemView.isAnimating()) {
            staticItemView.playNext();
        }
    }

    public void addOtherComboToSides(GiftCombo gift) {
        if (gift == null) {
            return;
        }
        int dynamicIndex = dynamicItemView.indexOfOtherCombo(gift);
        int fullscreenIndex = fullscreenItemView.indexOfOtherCombo(gift);

        int dynamicSize = dynamicItemView.getOtherComboQueueSize();
        int fullscreenSize = fullscreenItemView.getOtherComboQueueSize();

        // A view already holding a matching combo wins, and the dynamic view is checked first.
        // With no match, the combo goes to the end of the shorter queue, and a tie goes to the
        // dynamic view. Example: dynamic size 3, fullscreen size 2 and no match append at index 2
        // of the fullscreen queue.
        if (dynamicIndex >= 0) {
            dynamicItemView.addOtherCombo(dynamicIndex + 1, gift);
        } else if (fullscreenIndex >= 0) {
            fullscreenItemView.addOtherCombo(fullscreenIndex + 1, gift);
        } else if (dynamicSize <= fullscreenSize) {
            dynamicItemView.addOtherCombo(dynamicSize, gift);
        } else {
            fullscreenItemView.addOtherCombo(fullscreenSize, gift);
        }

        // At most one child is told to play per call: the dynamic view when idle, else the
        // fullscreen view when idle, else neither.
        if (!dynamicItemView.isAnimating()) {
            dynamicItemView.playNext();
        } else if (!fullscreenItemView.isAnimating()) {
            fullscreenItemView.playNext();
        }
    }

    public void addSelfComboToSides(GiftCombo gift) {
        if (gift == null) {
            return;
        }
        int dynamicIndex = dynamicItemView.indexOfSelfCombo(gift);
        int fullscreenIndex = fullscreenItemView.indexOfSelfCombo(gift);

        int dynamicSize = dynamicItemView.getSelfComboQueueSize();
        int fullscreenSize = fullscreenItemView.getSelfComboQueueSize();

        // Same choice of view and position as addOtherComboToSides, using the self-combo queues.
        if (dynamicIndex >= 0) {
            dynamicItemView.addSelfCombo(dynamicIndex + 1, gift);
        } else if (fullscreenIndex >= 0) {
            fullscreenItemView.addSelfCombo(fullscreenIndex + 1, gift);
        } else if (dynamicSize <= fullscreenSize) {
            dynamicItemView.addSelfCombo(dynamicSize, gift);
        } else {
            fullscreenItemView.addSelfCombo(fullscreenSize, gift);
        }

        if (!dynamicItemView.isAnimating()) {
            dynamicItemView.playNext();
        } else if (!fullscreenItemView.isAnimating()) {
            fullscreenItemView.playNext();
        }
    }

    /**
     * One player instance is shared by all three children.
     */
    public void setDynamicEffectPlayer(GiftAnimatorItemView.DynamicEffectPlayer player) {
        staticItemView.setDynamicEffectPlayer(player);
        dynamicItemView.setDynamicEffectPlayer(player);
        fullscreenItemView.setDynamicEffectPlayer(player);
    }

    public interface OnSenderClickListener {
        void onSenderClick(int uid);
    }

    public OnSenderClickListener clickListener;

    public void setGiftAnimItemClickListener(OnSenderClickListener listener) {
        clickListener = listener;
    }

    public GiftAnimatorLayout(Context context) {
        this(context, null);
    }

    public GiftAnimatorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GiftAnimatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }
}
