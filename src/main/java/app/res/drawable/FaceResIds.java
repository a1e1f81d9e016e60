/*
 * Maps each name to a fixed int identifier. Because these are static final primitives, their
 * values are copied into any class that reads them when that class is compiled. A changed value
 * therefore takes effect only after dependents are rebuilt.
 */
package app.res.drawable;

/** 自动生成的资源id */
public final class FaceResIds {
    public static final int btg_report_tag_priority_name=0x7f030000;
    public static final int btg_tag_priority_res=0x7f030001;
    public static final int emotion_regular=0x7f030003;
    public static final int emotion_res_id=0x7f030004;
    public static final int gif_regular=0x7f030006;
    public static final int gif_res_id=0x7f030007;
    public static final int gif_title=0x7f030008;
    public static final int movie_res_id=0x7f030009;
    public static final int pipi_face_index=0x7f03000a;
    public static final int zhizhang_face_index=0x7f03000b;
    public static final int zhizhang_regular=0x7f03000c;
    public static final int zhizhang_res_id=0x7f03000d;
    public static final int zhizhang_title=0x7f03000e;
}
