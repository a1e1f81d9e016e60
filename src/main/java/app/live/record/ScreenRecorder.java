/*
 * Runs a screen recording on its own thread. run sets up an H.264 encoder that takes its input
 * from a surface, an MP4 muxer, and a virtual display that draws the projection into that surface.
 * It then drains the encoder until stopRecording sets the quit flag. The muxer track is added only
 * when the encoder reports its output format, and buffers that arrive before that are released
 * unwritten. The finally block releases the encoder, display, projection and muxer in that order,
 * even when setup throws.
 */
package app.live.record;

import android.annotation.TargetApi;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records the screen shown through a MediaProjection into an H.264 mp4 file (video only) on its
 * own thread, until stopRecording.
 */
@TargetApi(21)
public class ScreenRecorder extends Thread {
    private static final String MIME_TYPE = "video/avc";
    /**
     * The target frame rate, and the number of seconds between key frames, given to the encoder
     * format.
     */
    private static final int FRAME_RATE = 30;
    private static final int IFRAME_INTERVAL = 10;
    /**
     * 10 ms bounds each wait for an output buffer, so the quit flag is checked at least that
     * often.
     */
    private static final long TIMEOUT_US = 10000;

    private final int width;
    private final int height;
    private final int bitRate;
    private final int dpi;
    private final MediaProjection projection;
    private final String dstPath;
    /**
     * Set from the caller's thread in stopRecording and read by the recording loop on this thread,
     * hence atomic.
     */
    private final AtomicBoolean quit = new AtomicBoolean(false);
    /**
     * A single BufferInfo is reused for every dequeue, and writeSample reads the values from the
     * latest one.
     */
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private MediaCodec encoder;
    private Surface surface;
    private MediaMuxer muxer;
    private VirtualDisplay virtualDisplay;
    private boolean muxerStarted = false;
    /**
     * Stays -1 until the output format arrives; writeSample is only reached once the muxer has
     * started, which is after the track index is set.
     */
    private int videoTrackIndex = -1;

    public ScreenRecorder(String name, int width, int height, int bitRate, int dpi, MediaProjection projection, String dstPath) {
        super(name);
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
        this.dpi = dpi;
        this.projection = projection;
        this.dstPath = dstPath;
    }

    /**
     * Ends the recording; the thread finishes the file and releases everything.
     */
    public final void stopRecording() {
        quit.set(true);
    }

    @Override
    public void run() {
        try {
            prepareEncoder();
            // Order matters: prepareEncoder creates the input surface that the virtual display
            // below draws into.
            muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The display is created at the recording size and dpi, so frames reach the encoder
            // already at width x height.
            virtualDisplay = projection.createVirtualDisplay(getName() + "-display", width, height, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, surface, null, null);
            recordVirtualDisplay();
        } catch (IOException e) {
            // An IOException from creating the codec or the muxer is rethrown unchecked on this
            // thread, after finally has released whatever was made.
            throw new RuntimeException(e);
        } finally {
            release();
        }
    }

    private void prepareEncoder() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // COLOR_FormatSurface makes the encoder take its frames from its input surface rather than
        // from buffers the app fills.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // createInputSurface has to come between configure and start.
        surface = encoder.createInputSurface();
        encoder.start();
    }

    private void recordVirtualDisplay() {
        while (!quit.get()) {
            int index = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The output format, which carries the codec config, arrives once; the track is
                // added and the muxer started at most once.
                if (!muxerStarted) {
                    videoTrackIndex = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                }
            } else if (index >= 0) {
                // Buffers that arrive before the muxer has started are dropped, because a muxer
                // takes no samples before start.
                if (muxerStarted) {
                    writeSample(index);
                }
                // Each dequeued buffer is returned to the encoder whether it was written or not;
                // otherwise the encoder would run out of output buffers.
                encoder.releaseOutputBuffer(index, false);
            }
        }
    }

    private void writeSample(int index) {
        ByteBuffer encoded = encoder.getOutputBuffer(index);
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // The codec config went into the track format already.
            bufferInfo.size = 0;
        }
        // Example: offset 0 and size 4096 limit the written window to bytes 0 to 4095.
        if (bufferInfo.size != 0 && encoded != null) {
            encoded.position(bufferInfo.offset);
            encoded.limit(bufferInfo.offset + bufferInfo.size);
            muxer.writeSampleData(videoTrackIndex, encoded, bufferInfo);
        }
    }

    private void release() {
        if (encoder != null) {
            // Set to null after release, so a second call to release skips it.
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (projection != null) {
            projection.stop();
        }
        if (muxer != null) {
            // stop is called only on a started muxer, because stopping one that never started
            // throws.
            if (muxerStarted) {
                muxer.stop();
            }
            muxer.release();
            muxer = null;
        }
    }
}
