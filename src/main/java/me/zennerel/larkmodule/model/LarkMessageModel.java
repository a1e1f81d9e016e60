/*
 * Plain holder pairing a nested User record, its profile fields plus a TIMMessage, with content
 * and an int msgType.
 */
package me.zennerel.larkmodule.model;

import com.tencent.imsdk.TIMMessage;

public class LarkMessageModel {

    public static class User {
        public String avatar;
        public String name;
        public int userId;
        public int gender;
        public TIMMessage message;
    }

    public User user;
    public String content;
    public int msgType;
}
