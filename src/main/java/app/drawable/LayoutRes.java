/*
 * Holds five int constants; live_billboard alone is a blank final set in the static block, so
 * callers read it at run time.
 */
package app.drawable;

public final class LayoutRes {

    public static final int complete = 2131558400;

    public static final int feedback = 2131558401;

    public static final int finance_detail = 2131558402;

    public static final int live_billboard;

    public static final int ucrop_menu_activity = 2131558409;

    static {
        live_billboard = 2131558405;
    }
}
