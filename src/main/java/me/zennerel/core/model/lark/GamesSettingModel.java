/*
 * Holds game settings: a list of shortcut strings, a content string and two on/off switches.
 */
package me.zennerel.core.model.lark;

import java.util.List;

import me.zennerel.core.model.IModel;

/**
 * 游戏设置实体
 */

public class GamesSettingModel implements IModel {
    public List<String> shortcuts;
    public String content;
    public boolean larkSwitch;
    public boolean inviteSwitch;
}
