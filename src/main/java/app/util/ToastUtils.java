/*
 * Shows short toasts by reusing one shared Toast and replacing its text, so a new message replaces
 * the one on screen instead of queueing behind it.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static Toast toast;

    public static void showToast(Context context, String tips) {
        if (toast == null) {
            // The context from the first call is the one that stays bound to the shared toast for
            // all later calls.
            toast = Toast.makeText(context, tips, Toast.LENGTH_SHORT);
        } else {
            toast.setText(tips);
        }
        toast.show();
    }
}
