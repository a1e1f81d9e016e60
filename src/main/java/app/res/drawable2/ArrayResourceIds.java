/*
 * Holds three array resource ids as compile-time int constants; values 0x7f030002 to 0x7f030004
 * are skipped.
 */
package app.res.drawable2;

public final class ArrayResourceIds {
    public static final int btg_report_tag_priority_name = 0x7f030000;
    public static final int btg_tag_priority_res = 0x7f030001;
    public static final int gender_list = 0x7f030005;
}
