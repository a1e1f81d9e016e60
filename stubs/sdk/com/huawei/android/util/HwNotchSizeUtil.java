// Stand-in for the Huawei EMUI notch helper (looked up by reflection): the screen has no notch.
package com.huawei.android.util;

public class HwNotchSizeUtil {
    public static boolean hasNotchInScreen() {
        return false;
    }
}
