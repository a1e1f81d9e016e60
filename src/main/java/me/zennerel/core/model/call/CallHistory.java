/*
 * Plain data record for one call history entry: call id, duration, a user's id, gender, avatar and
 * name, and liked or reported flags.
 */
package me.zennerel.core.model.call;

@SuppressWarnings("unused")
public class CallHistory {

    public String callId;
    public String duration;

    public int userId;
    public int gender;
    public int isLight;
    public long startTime;
    public String avatar;
    public String name;

    public boolean isLiked;
    public boolean isReported;

    /**
     * Int-coded status pair, kept apart from the boolean flags above.
     */
    public static class HistoryStatus {
        public int isLiked;
        public int isSpam;
    }
}
