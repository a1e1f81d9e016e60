// Stand-in for the ACRCloud recognition SDK's log switch (com.acrcloud.rec.utils.ACRCloudLogger).
package com.acrcloud.rec.utils;

public class ACRCloudLogger {
    private static boolean log;

    public static void setLog(boolean enabled) {
        log = enabled;
    }
}
