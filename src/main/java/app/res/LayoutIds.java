/*
 * Holds int ids for layouts as public static final constants; javac copies each value into every
 * class that reads it, so changing one needs those classes recompiled.
 */
package app.res;

/**
 * Resource ids
 */
public final class LayoutIds {

    public static final int moments_next = 2131558407;
    public static final int moments_complete = 2131558406;
    public static final int moments_post = 2131558408;

    public static final int ucrop_menu_activity = 2131558409;

    public static final int complete = 2131558400;
    public static final int feedback = 2131558401;
    public static final int finance_detail = 2131558402;
}
