/*
 * Captures mono 16-bit audio at 44100 Hz from the microphone and hands each read to an
 * Mp3EncodeThread that writes the MP3 file. start2 calls initRecorder, starts AudioRecord and
 * launches a high-priority thread that reads, queues samples and updates volume. stop2 only clears
 * the shared recording flag; the loop then stops and releases AudioRecord and asks the encoder to
 * drain and close.
 */
package app.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import com.czt.mp3recorder.util.LameUtil;

import java.io.File;
import java.io.IOException;

public class Mp3Recorder {

    /**
     * 编码pcm设置成 16bit采集
     */
    public static final PcmFormat pcmFormat = PcmFormat.PCM_16BIT;

    public int bufferSize;

    public Mp3EncodeThread encodeThread;

    /**
     * 负责 audio record对象的获取 pcm数据
     */
    public short[] buffer;
    public int volume;
    public File recordFile;
    public boolean recording = false;


    /**
     * AudioRecord组件 -- 存储buffer结构
     */
    public AudioRecord audioRecord = null;

    public Mp3Recorder(File recordFile) {
        this.recordFile = recordFile;
    }

    public void setRecordFile(File recordFile) {
        this.recordFile = recordFile;
    }


    public void start2() throws IOException {
        if (this.recording) return;
        // Refuses to start while the previous encoder is still draining into its file.
        if (this.encodeThread != null && this.encodeThread.isEncoding()) return;

        this.recording = true;
        if (!initRecorder()) return;
        if (this.audioRecord == null) {
            this.recording = false;
            return;
        }

        this.audioRecord.startRecording();

        Thread recordThread = new Thread() {
            @Override
            public void run() {


                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);


                // Runs until stop2 clears recording, and the buffer is reused on every pass.
                while (recording && audioRecord != null) {

                    //A：获取 pcm数据
                    int readSize = audioRecord.read(buffer, 0, bufferSize);

                    //B：数据插入编码器
                    if ((readSize > 0)) {
                        encodeThread.queueSamples(buffer, readSize);
                        updateVolume(buffer, readSize);
                    }

                }


                //Step1：停止 audioRecord get pcm
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;


                //Step2:释放编码器
                encodeThread.stopEncoding();

            }


            //受影响字段：volume
            public final void updateVolume(short[] samples, int readSize) {
                // Stores the RMS amplitude. For example, samples 3 and -4 give sum 25, mean 12.5,
                // and sqrt about 3.54, which truncates to volume 3. Each squared 16-bit sample is
                // at most 2^30, so the int product cannot overflow.
                double sum = 0.0;

                for (int i = 0; i < readSize; i++) {
                    sum += samples[i] * samples[i];
                }


                if (readSize > 0) {
                    double amplitude = sum / readSize;
                    Mp3Recorder.this.volume = (int) Math.sqrt(amplitude);
                }
            }
        };

        recordThread.start();


    }


    //采集完成
    public void stop2() {
        this.recording = false;
    }


    public final boolean initRecorder() {

        //A:获取audio buffer
        this.bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, pcmFormat.getAudioFormat());
        int bytesPerFrame = pcmFormat.getBytesPerFrame();
        // Rounds the size up to a multiple of 160 frames to match the notification period. For
        // example, a minimum of 3584 bytes is 1792 frames, and 1792 % 160 = 32, so 128 frames are
        // added, giving 1920 frames or 3840 bytes.
        int frameSize = this.bufferSize / bytesPerFrame;
        if (frameSize % 160 != 0) {
            frameSize += 160 - (frameSize % 160);
            this.bufferSize = frameSize * bytesPerFrame;
        }


        try {
            this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, pcmFormat.getAudioFormat(), this.bufferSize);

            // Sized in shorts equal to the byte count, so a read of bufferSize shorts always fits.
            this.buffer = new short[this.bufferSize];

            //B:初始化编码器
            LameUtil.init(44100, 1, 44100, 32, 0);

            //C:初始化编码线程
            //记录进度的handle 在编码线程中 (接受进度 写入文件)
            this.encodeThread = new Mp3EncodeThread(this.recordFile, this.bufferSize);
        } catch (Exception e) {
            // Any failure here returns before the encoder thread is started.
            return false;
        }


        //开启编码线程
        this.encodeThread.start();


        //setPositionNotificationPeriod ：每记录160个样本就更新一次状态
        this.audioRecord.setRecordPositionUpdateListener(this.encodeThread, this.encodeThread.getHandler());
        // Every 160 recorded frames, a notification on the encoder thread encodes one queued
        // chunk.
        this.audioRecord.setPositionNotificationPeriod(160);


        return true;
    }


}
