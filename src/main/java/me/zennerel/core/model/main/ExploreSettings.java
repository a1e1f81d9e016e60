/*
 * Two boolean guide switches plus a list of guide text strings, with no logic.
 */
package me.zennerel.core.model.main;

import java.util.ArrayList;

import me.zennerel.core.model.IModel;

public class ExploreSettings implements IModel {
    public boolean feedGuideSwitch;         //说说引导开关
    public boolean profileGuideSwitch;      //个人信息引导开关
    public ArrayList<String> content;       //引导内容
}
