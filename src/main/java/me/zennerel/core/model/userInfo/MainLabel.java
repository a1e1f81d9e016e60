package me.zennerel.core.model.userInfo;

import java.util.List;

import me.zennerel.core.model.IModel;

/**
 * desc: 引导界面标签一级分类model
 */

public class MainLabel implements IModel{
    /**
     * Holds one label group from the server plus three screen-state fields; positionY stays -1
     * until a scroll position is stored.
     */
    public int groupId;
    public String name;
    public int selection;
    public List<SubLabel> labels;

    // 标签二级界面使用字段
    public int positionY = -1;  //标记二级分类列表item滑动位置
    public boolean isChosen;  // 一级标签界面上使用, 标记是否在二级界面选择过，在一级标签界面设置背景
    public boolean isClicked; //在二级界面使用，标记是否被选中，处理底部“下一步”的文字状态
}
