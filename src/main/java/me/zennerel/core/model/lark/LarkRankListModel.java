/*
 * Groups rank entries with share data, a team id and a single-player flag.
 */
package me.zennerel.core.model.lark;

import java.util.List;

/**
 * 通关评分的好友的实体
 */

public class LarkRankListModel{
    public List<LarkRankModel> ranks;
    public LarkShareModel share;
    public String teamId;
    public boolean isSingle;
}
