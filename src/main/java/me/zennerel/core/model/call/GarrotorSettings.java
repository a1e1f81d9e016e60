/*
 * Settings container with two text lists, reason lists grouped under infinite and confirm, and a
 * lark block holding an on flag, a text and a wait value.
 */
package me.zennerel.core.model.call;

import java.util.List;

import me.zennerel.core.model.IModel;
import me.zennerel.core.model.setting.Reason;

public class GarrotorSettings implements IModel {
    public List<String> infiniteText;
    public List<String> confirmText;
    public SubstitutionReason changeReason;
    public LarkSettings lark;

    public static class SubstitutionReason {
        public List<Reason> infinite;
        public List<Reason> confirm;
    }

    public static class LarkSettings {
        public boolean isOpened;
        public String text;
        public int wait;
    }
}
