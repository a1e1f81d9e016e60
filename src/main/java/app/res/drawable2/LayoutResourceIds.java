/*
 * Holds layout resource ids as compile-time int constants, which the compiler copies into the
 * classes that read them. Values run from 2131558400 to 2131558418, and 2131558403 to 2131558408
 * are not declared.
 */
package app.res.drawable2;

public final class LayoutResourceIds {

    public static final int complete = 2131558400;
    public static final int feedback = 2131558401;
    public static final int finance_detail = 2131558402;

    public static final int user_cancel     = 2131558410;
    public static final int user_code_login = 2131558411;
    public static final int user_complete   = 2131558412;
    public static final int user_edit = 2131558413;
    public static final int user_password_login = 2131558414;
    public static final int user_post_moment = 2131558415;
    public static final int user_save  = 2131558416;
    public static final int user_spam = 2131558417;
    public static final int user_spam_white = 2131558418;

    /**
     * Declared last, but its value is one below user_cancel, so declaration order is not value
     * order here; look ids up by name, not by position.
     */
    public static final int ucrop_menu_activity       = 2131558409;
}
