// Stand-in for the iFlytek speech SDK dictation engine.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * No cloud here, and a silent microphone (its PCM reaches onVolumeChanged): a session ends, on stopListening, with the result
 * a test set through setNextResult, or with error 10118 (no speech heard), as the cloud answers for
 * silence.
 */
public class SpeechRecognizer {
    static final int ERROR_NO_SPEECH = 10118;
    static final int ERROR_ENGINE_BUSY = 20017;

    private static volatile String nextResult;

    private final Map<String, String> params = new HashMap<>();
    private RecognizerListener listener;
    private boolean listening;

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(0);
                }
            });
        }
        return recognizer;
    }

    /**
     * Stand-in only: the JSON result text (the SDK's iat format) that the next session ending with
     * stopListening reports; null makes it end with error 10118.
     */
    public static void setNextResult(String json) {
        nextResult = json;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Sets a parameter; "params" with a null value clears them all. */
    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            params.clear();
        } else if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
        return true;
    }

    /** Starts a session; returns 0, or 20017 while one is running. */
    public int startListening(final RecognizerListener l) {
        if (listening) {
            return ERROR_ENGINE_BUSY;
        }
        listening = true;
        listener = l;
        String audioPath = params.get("asr_audio_path");
        if (audioPath != null && !audioPath.isEmpty()) {
            // No audio is captured, so the PCM copy the engine keeps is empty.
            try {
                new FileOutputStream(new File(audioPath)).close();
            } catch (IOException ignored) {
                // the engine goes on without its audio copy
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == l) {
                    l.onBeginOfSpeech();
                }
            }
        });
        // The microphone hears silence: 100 ms of 16 kHz 16-bit mono PCM at a time while listening.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener == l && listening) {
                    l.onVolumeChanged(0, new byte[3200]);
                    new Handler(Looper.getMainLooper()).postDelayed(this, 100);
                }
            }
        }, 100);
        return 0;
    }

    public boolean isListening() {
        return listening;
    }

    /** Ends the audio; the session's result (or error) follows on the main thread. */
    public void stopListening() {
        if (!listening) {
            return;
        }
        listening = false;
        final RecognizerListener l = listener;
        final String result = nextResult;
        nextResult = null;
        if (l == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != l) {
                    return;
                }
                listener = null;
                l.onEndOfSpeech();
                if (result != null) {
                    l.onResult(new RecognizerResult(result), true);
                } else {
                    l.onError(new SpeechError(ERROR_NO_SPEECH, "您好像没有说话哦."));
                }
            }
        });
    }

    /** Drops the session without any further callback. */
    public void cancel() {
        listening = false;
        listener = null;
    }

    public boolean destroy() {
        cancel();
        params.clear();
        return true;
    }
}
