/*
 * Static helpers for unit conversion, screen and system bar sizes, keyboard control, the camera
 * intent, counts, and phone strings. Phones are stored as "code:number": joinPhoneNumber builds
 * that form, while formatPhoneForDisplay, formatPhoneWithCode and stripChinaCode take it apart and
 * treat code 86 as the default code that is not shown. Several helpers that call system services
 * catch every exception and then do nothing or return a fallback value.
 */
package app.util;

import android.support.v4.util.ArrayMap;

import app.ui.CustomToast;
import app.core.AppState;
import app.core.DrawableIds;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.github.promeg.pinyinhelper.Pinyin;
import java.io.File;
import java.text.DecimalFormat;

public class UiUtils {

    public static float dpToPxFloat(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 7dp at density
        // 1.5 gives 10.5, then 11.0, which becomes 11.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    public static int spToPx(Context context, float sp) {
        // Uses scaledDensity, so the result follows the user's font size setting as well as the
        // screen density.
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5F);
    }


    /**
     * "86:13812345678" becomes "138****5678", and "44:7700900123" becomes "+44 77****0123". A
     * string without a colon is masked as a whole.
     */
    public static String formatPhoneForDisplay(String phone) {
        String result = "";
        if (phone.contains(":")) {
            String[] phoneArr = phone.split(":");
            // A value such as "86:" splits into a single element, so it gives an empty string.
            if (phoneArr.length < 2) {
                result = "";
            } else if ("86".equals(phoneArr[0])) {
                result = maskPhoneNumber(phoneArr[1]);
            } else {
                result = "+" + phoneArr[0] + " " + maskPhoneNumber(phoneArr[1]);
            }
        } else {
            result = maskPhoneNumber(phone);
        }
        return result;
    }

    /**
     * Formats a "code:number" phone for display: the 86 code is dropped,
     * other codes become "+code number".
     */
    public static String formatPhoneWithCode(String phone) {
        String result;

        if (phone.contains(":")) {
            String[] phoneArr = phone.split(":");
            if (phoneArr.length > 1) {
                if ("86".equals(phoneArr[0])) {
                    result = phoneArr[1];
                } else {
                    result = "+" + phoneArr[0] + " " + phoneArr[1];
                }
            } else {
                result = "";
            }
        } else {
            result = phone;
        }

        return result;
    }

    public static void setClipboardText(String text) {
        ClipboardManager clipboard = (ClipboardManager) AppState.INSTANCE.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", text);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * The height comes from the platform dimension resource and is returned only when
     * hasNavigationBar reports a bar; otherwise it is 0.
     */
    public static int getNavigationBarHeight(Activity activity) {
        if (hasNavigationBar(activity)) {
            Resources resources = activity.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            return resources.getDimensionPixelSize(resourceId);
        } else {
            return 0;
        }
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;

        try {
            // The method returns 0 if the resource is missing or if the lookup throws.
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
        }

        return result;
    }

    public static boolean hasNavigationBar(Activity activity) {
        boolean hasNavigationBar;
        // On API 17 and above, it compares the real display height with the usable height, so only
        // a bar that reduces the height is detected. On older systems, the absence of both
        // hardware menu and back keys is taken to mean the bar is on screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display d = activity.getWindowManager().getDefaultDisplay();
            android.graphics.Point realDisplaySize = new android.graphics.Point();
            android.graphics.Point displaySize = new android.graphics.Point();
            d.getSize(displaySize);
            d.getRealSize(realDisplaySize);
            hasNavigationBar = realDisplaySize.y != displaySize.y;
        } else {
            boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            hasNavigationBar = !hasMenuKey && !hasBackKey;
        }
        return hasNavigationBar;
    }

    public static void hideKeyboardForActivity(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // If nothing has focus, getCurrentFocus is null and the resulting exception is
                // caught, so the call does nothing.
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
        }
    }

    public static void hideKeyboardForView(View v, Context context) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only a leading 86 code is removed. Other codes keep the whole "code:number" string.
     */
    public static String stripChinaCode(String phoneNumber) {
        String result = phoneNumber;

        if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.contains(":")) {
            String[] phoneArr = phoneNumber.split(":");
            if ("86".equals(phoneArr[0])) {
                result = phoneArr[1];
            }
        }
        return result;
    }

    public static Drawable getScaledDrawable(int id, Context context) {
        Drawable drawable = context.getResources().getDrawable(id);
        // Bounds are set to the drawable's minimum size, because setCompoundDrawables and similar
        // calls draw nothing for a drawable without bounds.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

        return drawable;
    }

    public static void toggleKeyboard(Context context) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // This toggles, so calling it while the keyboard is shown hides it.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
        }
    }

    /**
     * return icon size based on screen width
     *
     */
    public static int getIconSizeForScreen(Context context) {
        // The result depends on the pixel width alone. For example, a width of 1080 gives 66, and
        // 1440 gives 74.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;

        int size;
        if (width <= 240) {
            size = 24;
        } else if (width <= 320) {
            size = 32;
        } else if (width <= 480) {
            size = 37;
        } else if (width <= 640) {
            size = 40;
        } else if (width <= 720) {
            size = 46;
        } else if (width <= 1080) {
            size = 66;
        } else {
            size = 74;
        }

        return size;
    }

    public static void openCamera(Activity activity, int requestCode, File file) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri capturePictureUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            capturePictureUri= FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
        }else {
            capturePictureUri= Uri.fromFile(file);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, capturePictureUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (android.content.ActivityNotFoundException anfe) {
            CustomToast.Companion.showText(activity,"无法调用系统相机", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Masks the middle digits of a number longer than 8 characters, keeping the last four.
     *
     */
    public static String maskPhoneNumber(String phoneNumber) {
        String result = phoneNumber;
        int length = phoneNumber.length();
        if (length > 8) {
            // It keeps the first length−8 characters and the last 4, so exactly 4 characters are
            // hidden. For example, "13812345678" becomes "138****5678".
            result = result.substring(0, length - 8) + "****" + result.substring(length - 4, length);
        }
        return result;
    }

    /**
     * Fills the map supplied by the caller with 27 two-letter country codes mapped to drawable
     * ids. Existing keys are overwritten.
     */
    public static void fillCountryNames(ArrayMap<String, Integer> mapCountries) {
        mapCountries.put("AE", DrawableIds.alianqiu);
        mapCountries.put("AU", DrawableIds.aodaliya);
        mapCountries.put("CA", DrawableIds.jianada);
        mapCountries.put("CH", DrawableIds.ruishi);
        mapCountries.put("DE", DrawableIds.deguo);
        mapCountries.put("ES", DrawableIds.xibanya);
        mapCountries.put("FR", DrawableIds.faguo);
        mapCountries.put("GB", DrawableIds.yingguo);
        mapCountries.put("HK", DrawableIds.xianggang);
        mapCountries.put("IT", DrawableIds.yidali);
        mapCountries.put("JP", DrawableIds.riben);
        mapCountries.put("KR", DrawableIds.hanguo);
        mapCountries.put("MO", DrawableIds.aomen);
        mapCountries.put("MY", DrawableIds.malaixiya);
        mapCountries.put("NL", DrawableIds.helan);
        mapCountries.put("NZ", DrawableIds.xinxilan);
        mapCountries.put("PT", DrawableIds.putaoya);
        mapCountries.put("RU", DrawableIds.eluosi);
        mapCountries.put("SE", DrawableIds.ruidian);
        mapCountries.put("SG", DrawableIds.xinjiapo);
        mapCountries.put("TH", DrawableIds.taiguo);
        mapCountries.put("TR", DrawableIds.tuerqi);
        mapCountries.put("TW", DrawableIds.taiwan);
        mapCountries.put("US", DrawableIds.meiguo);
        mapCountries.put("VE", DrawableIds.weineiruila);
        mapCountries.put("VN", DrawableIds.yuenan);

        mapCountries.put("CN", DrawableIds.zhongguo);
    }

    public static String formatCount(long count) {
        DecimalFormat df = new DecimalFormat("0.0");
        String result = "0";
        // Negative counts fall through and return "0".
        if (count >= 0) {
            if (count < 10000) {
                result = String.valueOf(count);
            } else if (count >= 10000 && count < 100000000) {
                // For example, 123456 becomes "12.3" with the ten-thousand unit. 150000 formats as
                // "15.0", and the trailing ".0" is cut to give "15".
                String r = df.format(count / 10000f);
                if (r.endsWith("0")) {
                    // Removing two characters drops the ".0", because "0.0" always produces
                    // exactly one decimal digit.
                    r = r.substring(0, r.length() - 2);
                }

                result = r + "万";
            } else if (count >= 100000000 && count < 100000000000L) {
                String r = df.format(count / 100000000f);
                if (r.endsWith("0")) {
                    r = r.substring(0, r.length() - 2);
                }

                result = r + "亿";
            } else {
                String r = df.format(count / 100000000000f);
                if (r.endsWith("0")) {
                    r = r.substring(0, r.length() - 2);
                }

                result = r + "千亿";
            }
        }

        return result;
    }

    /**
     * Joins country code and number as "code:number"; an empty code becomes 86.
     *
     */
    public static String joinPhoneNumber(String countryCode, String phone) {
        // The output is the "code:number" form that the formatting helpers above split on. For
        // example, ("", "13812345678") becomes "86:13812345678".
        String code = TextUtils.isEmpty(countryCode) ? "86" : countryCode;
        return String.format("%s:%s", code, phone);
    }

    public static short[] bytesToShorts(byte[] bytes) {
        // The result has half as many elements as there are bytes, and an odd trailing byte is
        // ignored.
        short[] shorts = new short[bytes.length / 2];

        for (int i = 0; i < shorts.length; i++) {
            // The bytes are read little-endian, with the first byte as the low half. For example,
            // {0x34, 0x12} gives 0x1234.
            shorts[i] = (short) ((bytes[i * 2] & 0xff) | ((bytes[i * 2 + 1] & 0xff) << 8));
        }

        return shorts;
    }

    public static String transformChars(String chars) {
        // Null and empty input both return an empty string.
        if(TextUtils.isEmpty(chars)) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        char[] charArr = chars.toCharArray();
        for(char ch : charArr) {
            // Each character is converted on its own, and the results are joined without
            // separators.
            result.append(Pinyin.toPinyin(ch));
        }
        return result.toString();
    }
}
