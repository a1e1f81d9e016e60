// Stand-in for the ACRCloud recognition SDK's client (com.acrcloud.rec.ACRCloudClient).
package com.acrcloud.rec;

import java.util.Map;

/**
 * Music recognition is a service of the ACRCloud cloud, which is not reachable here: every
 * recognition answers the service's "no result" reply.
 */
public class ACRCloudClient {
    static final String NO_RESULT = "{\"status\":{\"msg\":\"No result\",\"code\":1001,\"version\":\"1.0\"}}";
    static final String NOT_INITIALIZED = "{\"status\":{\"msg\":\"Init Error\",\"code\":2004,\"version\":\"1.0\"}}";

    private ACRCloudConfig config;

    public ACRCloudClient() {
    }

    /** Accepts a configuration that names a host and both keys. */
    public boolean initWithConfig(ACRCloudConfig config) {
        if (config == null || isEmpty(config.host) || isEmpty(config.accessKey) || isEmpty(config.accessSecret)) {
            return false;
        }
        this.config = config;
        return true;
    }

    /** Recognises a recorded buffer of {@code length} bytes; the answer is the service's JSON reply. */
    public String recognize(byte[] buffer, int length, int sampleRate, int channels,
                            ACRCloudConfig.RecognizerType type, Map<String, String> userParams) {
        if (config == null) {
            return NOT_INITIALIZED;
        }
        return NO_RESULT;
    }

    public void release() {
        config = null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
