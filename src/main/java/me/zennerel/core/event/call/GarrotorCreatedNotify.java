/*
 * Call event carrying the matched GarrotorUser, a beat time, a tip, a channel id and an edit-tag
 * alert flag.
 */
package me.zennerel.core.event.call;

/**
 * Description : 紫音匹配到用户通知事件
 */
public class GarrotorCreatedNotify extends BaseCallEvent {
    public GarrotorUser user;
    /**
     * 拨打电话N秒后显示给自己
     */
    public long beatTime;
    public String tip;
    public String channelId;
    public boolean isShowEditTagAlert;
}
