package testing;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;

import me.zennerel.common.widget.GreetAudioRecordView;

/** A device's microphone for the recorders: silence, delivered in real time at its sample rate. */
public final class Microphone {
    private Microphone() {
    }

    public static void hearSilence() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(Math.max(1, size * 1000L / 44100));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** Waits until the stopped recorder's last frames are written (its file stops growing). */
    public static boolean awaitWritten(GreetAudioRecordView recorder, long timeoutMs) {
        long[] size = {-1};
        return Backend.await(() -> {
            long now = recorder.getRecordFilePath() == null ? 0 : new File(recorder.getRecordFilePath()).length();
            boolean settled = now > 0 && now == size[0];
            size[0] = now;
            Backend.await(() -> false, 300);
            return settled;
        }, timeoutMs);
    }
}
