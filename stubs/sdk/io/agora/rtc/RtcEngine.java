// Stand-in for the Agora RTC SDK engine.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/**
 * No audio leaves the process; calls keep state that tests can read, and join/leave report to the
 * event handler on the main thread.
 */
public abstract class RtcEngine {
    // Connection states and reasons reported by onConnectionStateChanged.
    private static final int CONNECTION_STATE_DISCONNECTED = 1;
    private static final int CONNECTION_STATE_CONNECTING = 2;
    private static final int CONNECTION_STATE_CONNECTED = 3;
    private static final int CONNECTION_CHANGED_JOIN_SUCCESS = 1;
    private static final int CONNECTION_CHANGED_LEAVE_CHANNEL = 5;

    private static RtcEngine instance;

    private IRtcEngineEventHandler handler;
    private String appId;

    private String channel;
    private int uid;
    private long joinedAt;
    private int channelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION;
    private int clientRole = Constants.CLIENT_ROLE_BROADCASTER;
    private int audioProfile;
    private int audioScenario;
    private boolean localAudioMuted;
    private boolean allRemoteAudioMuted;
    private boolean speakerphoneEnabled;
    private int volumeIndicationInterval;
    private int volumeIndicationSmooth;
    private boolean volumeIndicationVad;
    private boolean webSdkInteroperability;
    private String logFile;
    private String recordingPath;
    private int recordingQuality;

    RtcEngine() {
    }

    /** One engine per process, as with the SDK: a second create returns the same engine with the new handler. */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("context and appId are required");
        }
        if (instance == null) {
            instance = new Engine();
        }
        instance.appId = appId;
        instance.handler = handler;
        return instance;
    }

    /** Releases the engine; the next create makes a new one. */
    public static synchronized void destroy() {
        if (instance != null) {
            instance.channel = null;
            instance.handler = null;
        }
        instance = null;
    }

    public static String getSdkVersion() {
        return "2.9.1-standin";
    }

    private void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Joins {@code channelName} as {@code optionalUid} (0 lets the engine pick one). Returns 0, or -2 for a bad channel. */
    public int joinChannel(String token, final String channelName, String optionalInfo, int optionalUid) {
        if (channelName == null || channelName.isEmpty()) {
            return -2;
        }
        final int joinedUid = optionalUid != 0 ? optionalUid : (int) (Math.abs((long) channelName.hashCode()) % 1000000 + 1);
        channel = channelName;
        uid = joinedUid;
        joinedAt = SystemClock.elapsedRealtime();
        final IRtcEngineEventHandler h = handler;
        post(new Runnable() {
            @Override
            public void run() {
                if (h != null) {
                    h.onConnectionStateChanged(CONNECTION_STATE_CONNECTING, 0);
                    h.onConnectionStateChanged(CONNECTION_STATE_CONNECTED, CONNECTION_CHANGED_JOIN_SUCCESS);
                    h.onJoinChannelSuccess(channelName, joinedUid, 0);
                }
            }
        });
        return 0;
    }

    /** Leaves the current channel; returns 0 (also when not in one, as the SDK does). */
    public int leaveChannel() {
        if (channel == null) {
            return 0;
        }
        final IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - joinedAt) / 1000);
        stats.users = 1;
        channel = null;
        uid = 0;
        recordingPath = null;
        final IRtcEngineEventHandler h = handler;
        post(new Runnable() {
            @Override
            public void run() {
                if (h != null) {
                    h.onLeaveChannel(stats);
                    h.onConnectionStateChanged(CONNECTION_STATE_DISCONNECTED, CONNECTION_CHANGED_LEAVE_CHANNEL);
                }
            }
        });
        return 0;
    }

    public int setChannelProfile(int profile) {
        channelProfile = profile;
        return 0;
    }

    public int setClientRole(int role) {
        if (role != Constants.CLIENT_ROLE_BROADCASTER && role != Constants.CLIENT_ROLE_AUDIENCE) {
            return -2;
        }
        clientRole = role;
        return 0;
    }

    public int setAudioProfile(int profile, int scenario) {
        audioProfile = profile;
        audioScenario = scenario;
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        allRemoteAudioMuted = muted;
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        speakerphoneEnabled = enabled;
        return 0;
    }

    public boolean isSpeakerphoneEnabled() {
        return speakerphoneEnabled;
    }

    public int enableAudioVolumeIndication(int interval, int smooth) {
        return enableAudioVolumeIndication(interval, smooth, false);
    }

    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        volumeIndicationInterval = interval;
        volumeIndicationSmooth = smooth;
        volumeIndicationVad = reportVad;
        return 0;
    }

    public int enableWebSdkInteroperability(boolean enabled) {
        webSdkInteroperability = enabled;
        return 0;
    }

    public int setLogFile(String filePath) {
        logFile = filePath;
        return 0;
    }

    /**
     * Starts recording the call to {@code filePath}; as no audio flows here the file is created
     * empty. Returns 0, or -2 when the file cannot be created.
     */
    public int startAudioRecording(String filePath, int quality) {
        if (filePath == null || filePath.isEmpty()) {
            return -2;
        }
        try {
            File f = new File(filePath);
            File dir = f.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            if (!f.exists() && !f.createNewFile()) {
                return -2;
            }
        } catch (IOException e) {
            return -2;
        }
        recordingPath = filePath;
        recordingQuality = quality;
        return 0;
    }

    public int stopAudioRecording() {
        recordingPath = null;
        return 0;
    }

    // ---- stand-in only: state for tests ----

    /** The event handler given to create, so a test can play remote events (user joined, volumes ...). */
    public IRtcEngineEventHandler getEventHandler() {
        return handler;
    }

    /** The joined channel, or null. */
    public String getChannel() {
        return channel;
    }

    public int getUid() {
        return uid;
    }

    public int getChannelProfile() {
        return channelProfile;
    }

    public int getClientRole() {
        return clientRole;
    }

    public int getAudioProfile() {
        return audioProfile;
    }

    public int getAudioScenario() {
        return audioScenario;
    }

    public boolean isLocalAudioMuted() {
        return localAudioMuted;
    }

    public boolean isAllRemoteAudioMuted() {
        return allRemoteAudioMuted;
    }

    public int getVolumeIndicationInterval() {
        return volumeIndicationInterval;
    }

    /** The file being recorded to, or null. */
    public String getRecordingPath() {
        return recordingPath;
    }

    private static final class Engine extends RtcEngineEx {
    }
}
