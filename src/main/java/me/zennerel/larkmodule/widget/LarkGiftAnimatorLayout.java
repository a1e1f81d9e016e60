/*
 * Hosts one gift-animation child view in a vertical layout and feeds gift combos into it. Each
 * constructor calls setupItemView, which creates the child with type 1, gives it a static-number
 * limit read from preferences, adds it and wires its click handler. The add methods then insert a
 * combo into the child's self or other queue and call playNext when the child is idle. A tap
 * reports the sender id of the child's current combo to whatever listener is set at that moment.
 */
package me.zennerel.larkmodule.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.util.PrefsUtils;

import me.zennerel.common.widget.GiftAnimatorItemView;
import me.zennerel.core.model.gift.GiftCombo;

public class LarkGiftAnimatorLayout extends LinearLayout {

    public GiftAnimatorItemView itemView;

    public void setupItemView() {
        setOrientation(VERTICAL);

        // Preference "larkGiftStaticNumEffect" falls back to 100 when unset; the other two limits
        // passed below are fixed at 0.
        int staticNumLimit = PrefsUtils.INSTANCE.getInt2(getContext(), "larkGiftStaticNumEffect", 100);

        itemView = new GiftAnimatorItemView(getContext(), 1);
        itemView.setupEffectLimit(staticNumLimit, 0, 0);
        itemView.setLarkGiftPop();

        addView(itemView);

        // A null listener, combo or sender makes the tap do nothing.
        itemView.setOnClickListener(v -> {
            if (clickListener == null) {
                return;
            }
            GiftCombo giftCombo = itemView.getCurrentCombo();
            if (giftCombo != null && giftCombo.sender != null) {
                clickListener.onSenderClick(giftCombo.sender.userId);
            }
        });
    }

    public void clearEffects() {
        itemView.release();
    }

    public void addSelfCombo(GiftCombo gift) {
        if (gift == null) {
            return;
        }
        // The combo goes one past the matching entry; a returned -1 gives index 0, the head of the
        // queue.
        int staticIndex = itemView.indexOfSelfCombo(gift);

        itemView.addSelfCombo(staticIndex + 1, gift);

        if (!itemView.isAnimating()) {
            itemView.playNext();
        }
    }

    public void addOtherCombo(GiftCombo gift) {
        if (gift == null) {
            return;
        }
        int staticIndex = itemView.indexOfOtherCombo(gift);

        itemView.addOtherCombo(staticIndex + 1, gift);

        if (!itemView.isAnimating()) {
            itemView.playNext();
        }
    }

    public void setDynamicEffectPlayer(GiftAnimatorItemView.DynamicEffectPlayer player) {
        itemView.setDynamicEffectPlayer(player);
    }

    public interface OnSenderClickListener {
        void onSenderClick(int uid);

    }

    public OnSenderClickListener clickListener;

    public void setGiftAnimItemClickListener(OnSenderClickListener listener) {
        clickListener = listener;
    }

    public LarkGiftAnimatorLayout(Context context) {
        this(context, null);
    }

    public LarkGiftAnimatorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LarkGiftAnimatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupItemView();
    }
}
