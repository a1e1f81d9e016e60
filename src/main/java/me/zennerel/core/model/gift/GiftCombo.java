/*
 * Combo record linking a sender, a receiver and a gift by comboId. comboTotal is volatile, so a
 * write on one thread is visible to readers on others.
 */
package me.zennerel.core.model.gift;

import me.zennerel.core.model.live.ILiveModel;

public class GiftCombo implements ILiveModel {

    public boolean isVipEffect;
    public String comboId;
    public String orderId;
    public volatile int comboTotal;
    public User sender;
    public User receiver;
    public Gift gift;

    /**
     * Equality rests on comboId alone: combos with the same non-null id are equal whatever their
     * other fields. A null id equals only the same instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (o instanceof GiftCombo) {
            String comboId = ((GiftCombo) o).comboId;
            return comboId != null && comboId.equals(this.comboId);
        }
        return false;
    }

    /**
     * Inner, non-static class, so each instance needs an enclosing GiftCombo; it shadows the
     * package's top-level Gift.
     */
    public class Gift {
        public String borderUrl;
        public int giftId;
        public int style;
        public int mode;
        public String name;
        public String imageUrl;
    }

    public class User {
        public String name;
        public String avatar;
        public boolean isOwner;
        public int userId;
    }
}
