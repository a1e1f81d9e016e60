/*
 * Three switch entries, each a LevelSettingDetail with a title, desc and opened and hidden flags.
 * LevelSettingDetail is a non-static inner class, so building one needs a LevelSettings instance.
 */
package me.zennerel.core.model.setting;

import me.zennerel.core.model.IModel;

public class LevelSettings implements IModel{
    public class LevelSettingDetail implements IModel{
        public String title;
        public String desc;
        public boolean isOpened;
        public boolean isHided;

    }

    public LevelSettingDetail banGift;
    public LevelSettingDetail voiceSwitch;
    public LevelSettingDetail kryptonSwitch; //氪金特权
}
