/*
 * App-wide settings holding a room id, a Power pair of effect ints, transSwitch, a default tab and
 * GiftComboEffect counts.
 */
package me.zennerel.core.model.setting;

import me.zennerel.core.model.IModel;

public class AppCommonSettings implements IModel {
    public String liveBroadcastRoomId;
    public Power powers;
    public int transSwitch;
    public String liveDefaultTab;           //直播或聊天室默认栏位
    public GiftComboEffect giftComboEffect; //礼物连击特效设置
    
    /**
     * Three int fields, one each for the static, dynamic and full-screen combo effects.
     */
    public static class GiftComboEffect {
        public int staticNum;

        public int dynamicNum;

        public int fullScreenNum;
    }

    public static class Power {
        public int lightEffect;
        public int airborneEffect;
    }
}
