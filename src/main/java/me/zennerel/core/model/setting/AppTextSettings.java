/*
 * Three hint strings plus four Reason lists: report, greetDiss, friendDel and momentDiss.
 */
package me.zennerel.core.model.setting;

import java.util.List;

import me.zennerel.core.model.IModel;

public class AppTextSettings implements IModel {
    public String larkHint;
    public String liveHint;
    public String momentTopic;
    public List<Reason> report;
    public List<Reason> greetDiss;
    public List<Reason> friendDel;
    public List<Reason> momentDiss;
}
