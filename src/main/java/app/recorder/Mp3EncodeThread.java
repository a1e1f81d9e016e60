/*
 * Encodes queued 16-bit PCM chunks to MP3 with LameUtil on its own looper thread and appends the
 * bytes to a file. The recording thread calls queueSamples. AudioRecord's periodic notifications
 * arrive on this thread's handler, and each one encodes a single chunk. stopEncoding posts message
 * 1, which drains the rest of the queue, flushes the encoder, closes the file and quits the
 * looper. start must run before getHandler or stopEncoding, which throw IllegalStateException
 * otherwise.
 */
package app.recorder;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.czt.mp3recorder.util.LameUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//负责pcm[] 编码mp3
//在子线程中运行
public class Mp3EncodeThread extends HandlerThread implements AudioRecord.OnRecordPositionUpdateListener {
    public byte[] mp3Buffer;
    public FileOutputStream outputStream;
    public EncodeHandler handler;
    /**
     * True from start until flushEncoder finishes; Mp3Recorder reads it to refuse a new recording
     * while this thread is still draining.
     */
    public boolean encoding = false;
    /**
     * Synchronized because the recording thread adds chunks while this thread removes them.
     */
    public List<PcmChunk> pendingChunks = Collections.synchronizedList(new ArrayList());


    public Mp3EncodeThread(File file, int bufferSize) throws FileNotFoundException {
        super("DataEncodeThread");
        this.outputStream = new FileOutputStream(file);
        // Output buffer scaled from the capture size. For example, bufferSize 3840 gives 7200 +
        // 3840 × 2 × 1.25 = 16800 bytes.
        this.mp3Buffer = new byte[(int) (7200 + (bufferSize * 2 * 1.25))];
    }

    public Handler getHandler() {
        checkStarted();
        return this.handler;
    }

    public boolean isEncoding() {
        return this.encoding;
    }

    public static class EncodeHandler extends Handler {
        public Mp3EncodeThread owner;

        public EncodeHandler(Looper looper, Mp3EncodeThread owner) {
            super(looper);
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            // The loop ends when encodeChunk returns 0, which means the queue is empty. Pending
            // messages are then dropped so no notification can encode after the flush, and
            // quitting the looper ends the thread.
            if (msg.what == 1) {
                // 剩余数据编码输出
                while (this.owner.encodeChunk() > 0) {
                }
                removeCallbacksAndMessages(null);
                this.owner.flushEncoder();
                getLooper().quit();
            }
        }
    }


    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
        encodeChunk();
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {
    }


    /**
     * Takes the oldest chunk and passes the same samples as both channels. It returns the chunk's
     * sample count so the drain loop knows data remained. A failed write is printed and that
     * chunk's output is lost.
     */
    public final int encodeChunk() {
        //A：从列表中取出
        if (this.pendingChunks.size() > 0) {
            PcmChunk chunk = (PcmChunk) this.pendingChunks.remove(0);
            short[] pushBuffer = chunk.getSamples();
            int readSize = chunk.getSize();

            //编码
            int encodeMp3Size = LameUtil.encode(pushBuffer, pushBuffer, readSize, this.mp3Buffer);

            //写入文件
            if (encodeMp3Size > 0) {
                try {
                    this.outputStream.write(this.mp3Buffer, 0, encodeMp3Size);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return readSize;
        }

        //B:没有直接返回
        return 0;
    }


    public void stopEncoding() {
        checkStarted();
        this.handler.sendEmptyMessage(1);
    }

    /**
     * If flush yields bytes, they are written, and then the stream is closed and the encoder
     * released even if the write fails. With no bytes, only the encoder is released.
     */
    public final void flushEncoder() {
        int flushResult = LameUtil.flush(this.mp3Buffer);
        if (flushResult > 0) {
            try {
                this.outputStream.write(this.mp3Buffer, 0, flushResult);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (this.outputStream != null) {
                    try {
                        this.outputStream.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                LameUtil.close();
            }
        } else {
            LameUtil.close();
        }
        this.encoding = false;
    }

    @Override
    public synchronized void start() {
        super.start();
        // Created after super.start because getLooper needs the running thread; the handler must
        // be bound to this thread's looper so encoding runs here.
        this.handler = new EncodeHandler(getLooper(), this);
        this.encoding = true;
    }

    public final void checkStarted() {
        if (this.handler == null) {
            throw new IllegalStateException();
        }
    }


    //添加数据
    public void queueSamples(short[] rawSamples, int size) {
        this.pendingChunks.add(new PcmChunk(rawSamples, size));
    }


    public class PcmChunk {
        public short[] samples;
        public int size;

        public PcmChunk(short[] pushBuffer, int size) {
            // A copy is needed because the recorder reuses one buffer for every read; without it,
            // later reads would overwrite chunks still in the queue.
            this.samples = (short[]) pushBuffer.clone();
            this.size = size;
        }

        public short[] getSamples() {
            return this.samples;
        }

        public int getSize() {
            return this.size;
        }
    }
}
