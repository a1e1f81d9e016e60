// Stand-in for the ACRCloud recognition SDK's configuration (com.acrcloud.rec.ACRCloudConfig).
package com.acrcloud.rec;

import android.content.Context;

/**
 * The settings the app fills in before it creates a client.
 */
public class ACRCloudConfig {

    public enum RecognizerType {
        HUMMING
    }

    public enum CreateFingerprintMode {
        FAST
    }

    public static class RecorderConfig {
        public int reservedRecordBufferMS;
        public boolean isVolumeCallback;
    }

    public Context context;
    public String host;
    public String accessKey;
    public String accessSecret;
    public RecorderConfig recorderConfig = new RecorderConfig();
    public CreateFingerprintMode createFingerprintMode;
}
