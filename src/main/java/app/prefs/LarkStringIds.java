/*
 * Holds nine int constants, one per lark_ name, with consecutive values from 2131689474 to
 * 2131689482 in the same order as the names; there are no methods and no mutable state.
 */
package app.prefs;

/**
 * Resource ids used by the lark rounds.
 */

public final class LarkStringIds {
    public static final int lark_countdown = 2131689474;
    public static final int lark_knock_out = 2131689475;
    public static final int lark_next_round = 2131689476;
    public static final int lark_rank = 2131689477;
    public static final int lark_stage_ace = 2131689478;
    public static final int lark_stage_failed = 2131689479;
    public static final int lark_stage_success = 2131689480;
    public static final int lark_vie = 2131689481;
    public static final int lark_vie_success = 2131689482;
}
