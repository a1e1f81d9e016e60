/*
 * Holds named integer resource identifiers as compile-time constants; these are inlined into
 * callers, so a changed value needs those callers recompiled.
 */
package app.res.drawable;

public final class CommonResIds {

    public static final int complete=0x7f0d0000;
    public static final int feedback=0x7f0d0001;
    public static final int finance_detail=0x7f0d0002;
    public static final int im_chatroom_edit=0x7f0d0003;
    public static final int im_complete=0x7f0d0004;
    public static final int ucrop_menu_activity=0x7f0d0009;
}
