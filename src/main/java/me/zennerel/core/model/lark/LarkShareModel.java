/*
 * Holds invite and share content (url, title, text fields, image) plus flags that switch sharing
 * and awards on or off.
 */
package me.zennerel.core.model.lark;

import me.zennerel.core.model.IModel;

/**
 * 组队邀请，分享的实体
 */

public class LarkShareModel implements IModel {
    public String url;
    public String title;
    public String content;
    public String desc;
    public String image;
    public boolean shareOpen;
    public boolean awardOpen;
}
