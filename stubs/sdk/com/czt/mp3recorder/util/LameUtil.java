// Stand-in for the LAME MP3 encoder JNI facade of com.czt.mp3recorder.
package com.czt.mp3recorder.util;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Encodes in pure Java with jump3r (de.sciss:jump3r, a Java port of LAME) instead of the native library.
 */
public class LameUtil {
    private static LameEncoder encoder;
    private static int channels;
    private static byte[] pcm = new byte[0];
    private static byte[] out = new byte[0];

    /**
     * Sets up the encoder for 16-bit PCM: {@code outBitrate} in kbit/s, {@code quality} 0 (best) to 9
     * (fastest), as in LAME.
     */
    public static synchronized void init(int inSamplerate, int inChannel, int outSamplerate, int outBitrate, int quality) {
        close();
        channels = inChannel >= 2 ? 2 : 1;
        AudioFormat source = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, inSamplerate, 16, channels,
                2 * channels, inSamplerate, false);
        Map<String, Object> props = new HashMap<>();
        props.put(LameEncoder.P_BITRATE, outBitrate);
        props.put(LameEncoder.P_QUALITY, Math.max(0, Math.min(9, quality)));
        props.put(LameEncoder.P_CHMODE, channels == 1 ? "mono" : "jointstereo");
        props.put(LameEncoder.P_VBR, false);
        AudioFormat target = new AudioFormat(LameEncoder.MPEG1L3, outSamplerate, AudioSystem.NOT_SPECIFIED, channels,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false, props);
        encoder = new LameEncoder(source, target);
        out = new byte[encoder.getMP3BufferSize()];
    }

    /**
     * Encodes {@code samples} samples per channel (the right channel is used for stereo input only)
     * and returns the number of MP3 bytes written to {@code mp3buf}: 0 while LAME gathers a frame,
     * -1 if {@code mp3buf} is too small, -3 before init.
     */
    public static synchronized int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        if (encoder == null) {
            return -3;
        }
        int bytes = samples * channels * 2;
        if (pcm.length < bytes) {
            pcm = new byte[bytes];
        }
        for (int i = 0, j = 0; i < samples; i++) {
            short l = bufferLeft[i];
            pcm[j++] = (byte) l;
            pcm[j++] = (byte) (l >> 8);
            if (channels == 2) {
                short r = bufferRight != null ? bufferRight[i] : l;
                pcm[j++] = (byte) r;
                pcm[j++] = (byte) (r >> 8);
            }
        }
        int chunk = encoder.getPCMBufferSize() - encoder.getPCMBufferSize() % (2 * channels);
        int written = 0;
        for (int offset = 0; offset < bytes; offset += chunk) {
            int n = encoder.encodeBuffer(pcm, offset, Math.min(chunk, bytes - offset), out);
            if (n < 0) {
                return n;
            }
            if (written + n > mp3buf.length) {
                return -1;
            }
            System.arraycopy(out, 0, mp3buf, written, n);
            written += n;
        }
        return written;
    }

    /** Writes the last frames to {@code mp3buf}; returns the byte count (-1 if it does not fit, -3 before init). */
    public static synchronized int flush(byte[] mp3buf) {
        if (encoder == null) {
            return -3;
        }
        int n = encoder.encodeFinish(out);
        if (n > mp3buf.length) {
            return -1;
        }
        if (n > 0) {
            System.arraycopy(out, 0, mp3buf, 0, n);
        }
        return n;
    }

    public static synchronized void close() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }
}
