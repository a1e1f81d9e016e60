/*
 * Static device helpers: ROM family detection, a carrier label, a notch check, native hook checks
 * and a hashed device identifier. matchesRom reads system properties through getSystemProperty and
 * caches the detected family in romType for all later calls. The static block loads the native
 * library behind checkCydia and checkXposed when the class is first used, so class initialization
 * throws if that library cannot be loaded.
 */
package me.zennerel.core.device;

import android.support.v4.content.ContextCompat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.util.HashUtil;
import timber.log.Timber;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.UUID;

public class DeviceHelper {
    public static String cache = "";

    /**
     * This is null until the first matchesRom call, then holds the detected family for the rest of
     * the process.
     */
    public static String romType;

    static {
        System.loadLibrary("DeviceInfo-v7a");
    }

    public static boolean isHuawei() {
        return matchesRom("EMUI", "HUAWEI");
    }

    public static boolean isOppo() {
        return matchesRom("OPPO", "OPPO");
    }

    public static boolean isVivo() {
        return matchesRom("VIVO", "VIVO");
    }

    public static boolean matchesRom(String s1, String s2) {
        // Later calls only compare against the cached value. Detection checks properties in a
        // fixed order and the first non-empty one wins. For example, a device with
        // ro.build.version.opporom set but no MIUI or EMUI property becomes OPPO, so isOppo
        // returns true.
        if (romType != null) return romType.equals(s1) || romType.equals(s2);
        if (!TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"))) {  //MIUI
            romType = "MIUI";
        } else if (!TextUtils.isEmpty(getSystemProperty("ro.build.version.emui"))) { //EMUI
            romType = "EMUI";
        } else if (!TextUtils.isEmpty(getSystemProperty("ro.build.version.opporom"))) {  //OPPO
            romType = "OPPO";
        } else if (!TextUtils.isEmpty(getSystemProperty("ro.vivo.os.version"))) { //VIVO
            romType = "VIVO";
        } else if (!TextUtils.isEmpty(getSystemProperty("ro.smartisan.version"))) { //Smartisan
            romType = "SMARTISAN";
        } else if (Build.DISPLAY.toUpperCase().contains("FLYME")) { //Flyme
            romType = "FLYME";
        } else {
            // The fallback uses the upper-cased manufacturer, so isHuawei can still match a device
            // that has no EMUI property.
            romType = Build.MANUFACTURER.toUpperCase();
        }
        return romType.equals(s1) || romType.equals(s2);
    }

    public static String getOperatorName(Context context) {
        if (context == null) return "";
        String imsi = "";
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            imsi = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                    .getSubscriberId();
        }
        // Without READ_PHONE_STATE, or with no subscriber id, the result is other. Otherwise the
        // leading digits of the IMSI pick one of three labels, and unmatched prefixes also give
        // other.
        if (TextUtils.isEmpty(imsi)) {
            return "other";
        } else if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")) {
            return "cu";
        } else if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
            return "cm";
        } else if (imsi.startsWith("46003") || imsi.startsWith("46005")) {
            return "ct";
        } else {
            return "other";
        }
    }

    public static boolean hasNotch(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // The method is invoked with the class object as receiver, and any exception, such as
            // the class being absent, leaves the result false.
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
        }
        return ret;
    }

    public static native boolean checkCydia();  //黑客：Cydia
    public static native boolean checkXposed();  //黑客：Xposed

    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            // Returns the first line printed by getprop, or null if the command fails or prints
            // nothing. Callers test the result with TextUtils.isEmpty, which treats both null and
            // empty as missing.
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (Exception ex) {
            Timber.e("Unable to read sysprop " + propName);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return line;
    }

    /**
     * 由 Android ID、IMEI 和 SIM 序列号生成设备标识并做哈希，获取不到时使用随机 UUID
     */
    public static String getDeviceUuid(Context context) {
        if (context == null) return "";
        String IMEI = null;
        String IMSI = null;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    IMEI = tm.getDeviceId();
                    IMSI = tm.getSimSerialNumber();
                }
            } catch (Exception e) {
            }
        }

        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (SecurityException e) {
        }
        // Zero marks a missing part. A real hashCode of zero is treated the same way and also
        // falls back to a random id.
        long androidIdHashCode = 0, deviceInfoHashCode = 0;
        if (!TextUtils.isEmpty(androidId)) {
            androidIdHashCode = androidId.hashCode();
        }
        if (!TextUtils.isEmpty(IMEI) && !TextUtils.isEmpty(IMSI)) {
            // The IMEI hash is shifted into the upper 32 bits and the SIM serial hash is ORed in.
            deviceInfoHashCode = (long) IMEI.hashCode() << 32 | IMSI.hashCode();
        }
        UUID uuid;
        // 任一部分缺失时使用随机 UUID
        if (androidIdHashCode == 0 || deviceInfoHashCode == 0) {
            // A random UUID makes the returned id differ on every call, so in this case the result
            // does not repeat across calls.
            uuid = UUID.randomUUID();
        } else {
            uuid = new UUID(androidIdHashCode, deviceInfoHashCode);
        }
        String deviceId = uuid.toString();
        return HashUtil.md5String(deviceId);
    }
}
