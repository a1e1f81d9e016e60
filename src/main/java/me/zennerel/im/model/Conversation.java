package me.zennerel.im.model;

import me.zennerel.core.model.IModel;

//会话
public class Conversation implements IModel {

    /**
     * 类型 1:对方id为对方uid 2:对方id为聊天室id
     */
    public int type;

    /**
     * uid或roomId
     */
    public String id;

    /**
     * 对方uid
     */
    public String uid;

    /**
     * 昵称
     */
    public String uname;

    /**
     * 头像
     */
    public String avatar;

    /**
     * 来源
     */
    public String source;

    /**
     * 具体内容
     */
    public String content;

    public int priority; //一级排序
    public int subPriority; //二级排序
    public long timestamp; //时间戳
    /**
     * Starts at zero; nothing in this class changes or bounds it.
     */
    public long unreadCount = 0L;
    /**
     * Both flags default to false.
     */
    public boolean isFail;
    public boolean isShow;
}
