/*
 * Maps integer levels to drawable or color resource ids, and builds level badges from them. Most
 * lookups share one bucketing scheme: levels 1–57 step by three into 19-entry tables, and levels
 * 58 and up step by six into 4-entry tables that clamp to their last entry. Level 0 usually has
 * its own resource. The create methods either load a background drawable for levels 64 and up, or
 * fill a new rounded GradientDrawable with a color resource, optionally made partly transparent by
 * dimColor.
 */
package app.level.display;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import keep.peiwo.peiwo.R;
import app.core.DrawableIds;

public class LevelDrawables {

    //运动级别
    public static int[] vigourLevelIds = {
            DrawableIds.vigour_level_zero, DrawableIds.vigour_level_first, DrawableIds.vigour_level_second,
            DrawableIds.vigour_level_third, DrawableIds.vigour_level_fourth, DrawableIds.vigour_level_fifth
    };
    /**
     * Color resources, not drawables: createRoundDrawable uses index 0 for level 0 and index 1 for
     * every other level.
     */
    public static int[] vigourLargeLevelIds = {R.color.krypton_level_0, R.color.live_airboard_level_64};

    //livemode标题级别
    public static int[] liveLevelSmallIds = {
            DrawableIds.live_level_1, DrawableIds.live_level_4, DrawableIds.live_level_7, DrawableIds.live_level_10, DrawableIds.live_level_13, DrawableIds.live_level_16,
            DrawableIds.live_level_19, DrawableIds.live_level_22, DrawableIds.live_level_25, DrawableIds.live_level_28, DrawableIds.live_level_31, DrawableIds.live_level_34,
            DrawableIds.live_level_37, DrawableIds.live_level_40, DrawableIds.live_level_43, DrawableIds.live_level_46, DrawableIds.live_level_49, DrawableIds.live_level_52,
            DrawableIds.live_level_55
    };
    /**
     * Four buckets of six levels each: 58–63, 64–69, 70–75, and 76 or higher, reached by clamping.
     */
    public static int[] liveLevelIds = {DrawableIds.live_level_58, DrawableIds.live_level_64, DrawableIds.live_level_70, DrawableIds.live_level_76};
    /**
     * Parallel to liveLevelSmallIds with the same 19 entries, so the index (level - 1) / 3 runs
     * from 0 at level 1 to 18 at level 57 in both tables.
     */
    public static int[] liveLevelLargeLowIds = {
            DrawableIds.live_level_large_1, DrawableIds.live_level_large_4, DrawableIds.live_level_large_7, DrawableIds.live_level_large_10, DrawableIds.live_level_large_13, DrawableIds.live_level_large_16,
            DrawableIds.live_level_large_19, DrawableIds.live_level_large_22, DrawableIds.live_level_large_25, DrawableIds.live_level_large_28, DrawableIds.live_level_large_31, DrawableIds.live_level_large_34,
            DrawableIds.live_level_large_37, DrawableIds.live_level_large_40, DrawableIds.live_level_large_43, DrawableIds.live_level_large_46, DrawableIds.live_level_large_49, DrawableIds.live_level_large_52,
            DrawableIds.live_level_large_55
    };
    public static int[] liveLevelLargeIds = {DrawableIds.live_level_large_58, DrawableIds.live_level_large_64, DrawableIds.live_level_large_70, DrawableIds.live_level_large_76};

    //乘风破浪等级
    public static int[] airboardLevelIds = {R.color.live_airboard_level_64};


    //光能级别
    public static int[] kryptonLevelSmallIds = {
            DrawableIds.krypton_level_1, DrawableIds.krypton_level_4, DrawableIds.krypton_level_7, DrawableIds.krypton_level_10, DrawableIds.krypton_level_13, DrawableIds.krypton_level_16,
            DrawableIds.krypton_level_19, DrawableIds.krypton_level_22, DrawableIds.krypton_level_25, DrawableIds.krypton_level_28, DrawableIds.krypton_level_31, DrawableIds.krypton_level_34,
            DrawableIds.krypton_level_37, DrawableIds.krypton_level_40, DrawableIds.krypton_level_43, DrawableIds.krypton_level_46, DrawableIds.krypton_level_49, DrawableIds.krypton_level_52,
            DrawableIds.krypton_level_55
    };
    public static int[] kryptonLevelIds = {DrawableIds.krypton_level_58, DrawableIds.krypton_level_64, DrawableIds.krypton_level_70, DrawableIds.krypton_level_76};
    public static int[] kryptonLevelLargeLowIds = {
            DrawableIds.krypton_level_large_1, DrawableIds.krypton_level_large_4, DrawableIds.krypton_level_large_7, DrawableIds.krypton_level_large_10, DrawableIds.krypton_level_large_13, DrawableIds.krypton_level_large_16,
            DrawableIds.krypton_level_large_19, DrawableIds.krypton_level_large_22, DrawableIds.krypton_level_large_25, DrawableIds.krypton_level_large_28, DrawableIds.krypton_level_large_31, DrawableIds.krypton_level_large_34,
            DrawableIds.krypton_level_large_37, DrawableIds.krypton_level_large_40, DrawableIds.krypton_level_large_43, DrawableIds.krypton_level_large_46, DrawableIds.krypton_level_large_49, DrawableIds.krypton_level_large_52,
            DrawableIds.krypton_level_large_55
    };
    /**
     * Large counterpart of kryptonLevelIds, indexed the same way.
     */
    public static int[] kryptonLevelLargeIds = {DrawableIds.krypton_level_large_58, DrawableIds.krypton_level_large_64, DrawableIds.krypton_level_large_70, DrawableIds.krypton_level_large_76};
    /**
     * Holds a single entry, so getKryptonLevelRes returns it for every level other than 0.
     */
    public static int[] kryptonLevelBaseIds = {R.color.live_airboard_level_64};

    /**
     * Buckets 64–69, 70–75 and 76+. levelBgLargeIds below must keep the same length and order,
     * because both are read with one index.
     */
    public static int[] levelBgIds = {DrawableIds.level_bg_64, DrawableIds.level_bg_70, DrawableIds.level_bg_76};
    public static int[] levelBgLargeIds = {DrawableIds.level_bg_large_64, DrawableIds.level_bg_large_70, DrawableIds.level_bg_large_76};


    /**
     * Returns the live badge for a level, large or small. Examples: level 1 gives index 0 and
     * level 57 gives index 18 in the low tables. Level 58 gives offset 1, index 0. Level 64 gives
     * offset 7, index 1. Level 76 gives offset 19, index 3. Level 100 gives offset 43, index 7,
     * which is clamped to 3.
     */
    public static int getLiveIconRes(int level, boolean large) {
        if (level == 0) {
            return large ? DrawableIds.live_level_large_0 : DrawableIds.live_level_0;
        }

        if (level < 58) {
            int index;
            // A negative level reaches this branch and is treated like level 1.
            if (level > 0) {
                index = (level - 1) / 3;
            } else {
                index = 0;
            }

            return large ? liveLevelLargeLowIds[index] : liveLevelSmallIds[index];
        } else {
            int[] ids = liveLevelIds;
            //level58 - step6
            int offset = level - 57;

            //level58是58 - 63  in level64 64-69 in level70 70-75 in level 76 76+
            int last = ids.length -1;
            int index = (offset - 1) / 6;
            // Clamping keeps every level above the last bucket on the final icon instead of
            // overrunning the array.
            if (index > last) {
                return large ? liveLevelLargeIds[last] : ids[last];
            }
            return large ? liveLevelLargeIds[index] : ids[index];
        }
    }


    /**
     * Levels below 64 all get the first background. For higher levels the offset starts at 1:
     * level 64 gives index 0, level 70 gives 7 / 6 = 1, level 76 gives 13 / 6 = 2, and anything
     * higher is clamped to 2.
     */
    public static int getLevelBgRes(int level){
        if (level < 64) {
            return DrawableIds.level_bg_64;
        }
        int[] ids = levelBgIds;
        //level64
        int offset = level - 63;

        int last = ids.length -1;
        int index = (offset - 1) / 6;
        if (index > last) {
            return ids[last];
        }
        return ids[index];
    }



    /**
     * Picks one of six icons by thresholds. A negative level fails the == 0 test and falls into
     * the <= 10 bucket, so it returns index 1.
     */
    public static int getVigourIconRes(int level) {
        int index;
        if (level == 0) {
            index = 0;
        } else if (level <= 10) {
            index = 1;
        } else if (level <= 39) {
            index = 2;
        } else if (level <= 109) {
            index = 3;
        } else if (level <= 269) {
            index = 4;
        } else {
            index = 5;
        }

        return vigourLevelIds[index];
    }

    /**
     * airboardLevelIds holds one entry, so the >= 64 shortcut and the clamped lookup return the
     * same color id for every level.
     */
    public static int getAirboardIconRes(int level) {


        if(level >= 64){
            return R.color.live_airboard_level_64;
        }


        int last = airboardLevelIds.length -1;
        int index;
        if (level > 0) {
            index = (level - 1) / 3;
        } else {
            index = 0;
        }

        if(index > last) return airboardLevelIds[last];


        return airboardLevelIds[index];
    }


    /**
     * Same bucketing as getLiveIconRes, applied to the krypton tables.
     */
    public static int getKryptonIconRes(int level, boolean large) {
        if (level == 0) {
            return large ? DrawableIds.krypton_level_large_0 : DrawableIds.krypton_level_0;
        }

        if (level < 58) {
            int index;
            if (level > 0) {
                index = (level - 1) / 3;
            } else {
                index = 0;
            }

            return large ? kryptonLevelLargeLowIds[index] : kryptonLevelSmallIds[index];
        } else {
            int[] ids = kryptonLevelIds;
            //level58 - step6
            int offset = level - 57;

            int last = ids.length -1;
            //level58是58 - 63  in level64 64-69 in level70 70-75 in level 76 76+
            int index = (offset - 1) / 6;
            if (index > last) {
                return large ? kryptonLevelLargeIds[last] : ids[last];
            }
            return large ? kryptonLevelLargeIds[index] : ids[index];
        }
    }

    /**
     * Only zero versus non-zero matters here: any other level, including a negative one, takes the
     * second color.
     */
    public static Drawable createRoundDrawable(Context context, int level, float cornerRadius, boolean darkFilter) {
        int resId;

        if (level == 0) {
            resId = vigourLargeLevelIds[0];
        } else {
            resId = vigourLargeLevelIds[1];
        }

        int color = ContextCompat.getColor(context, resId);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(cornerRadius);

        // With darkFilter set, the color's alpha becomes 179 while its RGB stays the same.
        if (darkFilter)
            drawable.setColor(dimColor(color));
        else
            drawable.setColor(color);

        return drawable;
    }


    /**
     * When noLargeBg is false and the level is 64 or higher, returns a loaded background drawable,
     * and white selects the large variant. cornerRadius and darkFilter are applied only in the
     * other branch, which fills a rounded shape with the color from getAirboardIconRes.
     */
    public static Drawable createAirboardDrawable(Context context, int level, boolean white, boolean noLargeBg, float cornerRadius, boolean darkFilter) {


        if (!noLargeBg && level >= 64) {
            int[] ids = levelBgIds;
            int last = ids.length - 1;
            // Same bucketing as getLevelBgRes, written as (level - 64) / 6. For example, level 75
            // gives 11 / 6 = 1.
            int index = (level - 63 - 1) / 6;
            if (index > last) {
                index = last;
            }
            int resId = white ? levelBgLargeIds[index] : ids[index];
            return ContextCompat.getDrawable(context, resId);
        } else {
            int resId = getAirboardIconRes(level);
            int color = ContextCompat.getColor(context, resId);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(cornerRadius);

            if (darkFilter)
                drawable.setColor(dimColor(color));
            else
                drawable.setColor(color);

            return drawable;
        }
    }

    /**
     * Same branching as createAirboardDrawable, but the shape color comes from getKryptonLevelRes.
     */
    public static Drawable createKryptonDrawable(Context context, int level, boolean white, boolean noLargeBg, float cornerRadius, boolean darkFilter) {


        if (!noLargeBg && level >= 64) {
            int[] ids = levelBgIds;
            int last = ids.length - 1;
            int index = (level - 63 - 1) / 6;
            if (index > last) {
                index = last;
            }
            int resId = white ? levelBgLargeIds[index] : ids[index];
            return ContextCompat.getDrawable(context, resId);
        } else {
            int resId = getKryptonLevelRes(level);
            int color = ContextCompat.getColor(context, resId);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(cornerRadius);

            if (darkFilter)
                drawable.setColor(dimColor(color));
            else
                drawable.setColor(color);

            return drawable;
        }
    }

    /**
     * Level 0 has its own color. Any other level computes an index that is clamped to the
     * one-entry table, so it always yields kryptonLevelBaseIds[0].
     */
    public static int getKryptonLevelRes(int level) {
        if (level == 0) {
            return R.color.krypton_level_0;
        }
        int last = kryptonLevelBaseIds.length -1;

        int index;
        if (level > 0) {
            index = (level - 1) / 3;
        } else {
            index = 0;
        }

        if(index > last) return kryptonLevelBaseIds[last];

        return kryptonLevelBaseIds[index];
    }


    /**
     * Replaces the alpha with 179 of 255, about 70% opacity, and keeps the RGB channels.
     */
    public static int dimColor(int color) {
        return ColorUtils.setAlphaComponent(color, 179);
    }

}
