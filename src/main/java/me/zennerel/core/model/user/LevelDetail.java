/*
 * Holds a score and level together with the next level's number and score and the promotion
 * figures.
 */
package me.zennerel.core.model.user;

import me.zennerel.core.model.IModel;

public class LevelDetail implements IModel{
    public long score;
    public int level;
    public long nextLevelScore;
    public int nextLevel;
    public int promotionPercent;
    public long promotionScore;
}
