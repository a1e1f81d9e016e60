/*
 * Turns chunks of 16-bit PCM samples into an MP3 file through LameUtil. Callers configure LAME
 * with initEncoder and open the target with setRecordFile, then push raw bytes with encodePcm.
 * Each encodePcm call converts the bytes to shorts, queues them and encodes one queued chunk.
 * finish drains what is left and writes the encoder's tail. Because flush reuses the buffer from
 * the last encode, it does nothing until at least one chunk has been encoded.
 */
package app.recorder

import app.util.UiUtils
import com.czt.mp3recorder.util.LameUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections

// 把pcm数据编码压缩成mp3格式文件
class PcmMp3Encoder {
    private val sampleRate = 16000
    private val bitRate = 32
    private var quality: Int = 0
    private var outputStream: FileOutputStream? = null
    private val channels = 2
    /**
     * Synchronized wrapper, so each add and each removeAt(0) is atomic on its own.
     */
    private val pcmQueue: MutableList<ShortArray> = Collections.synchronizedList(ArrayList<ShortArray>())  // 待编码的short数组队列
    private var mp3Buffer = ByteArray(0)


    fun encodePcm(pcmDataArray: ByteArray) {
        val pcmDataShort = UiUtils.bytesToShorts(pcmDataArray) // 转化为short数组
        enqueueSamples(pcmDataShort)
        encodeQueued()
    }

    fun finish() {
        while (true) {
            val n = encodeQueued()
            if (n <= 0) {
                break
            }
        }
        flush()
    }

    fun initEncoder() {
        LameUtil.init(sampleRate, channels, sampleRate, bitRate, quality) // 配置lame
    }

    fun encodeQueued(): Int {
        // With no output stream the chunk is not dequeued, so samples keep piling up until
        // setRecordFile is called.
        if (outputStream == null) {
            return 0
        }
        if (pcmQueue.isEmpty()) {
            return 0
        }

        val pcmArray = pcmQueue.removeAt(0) // 删除并拿出第一项
        val encodeCount = pcmArray.size

        // Room for the encoded bytes grows with the chunk: 1280 samples gives 7200 + 3200 = 10400
        // bytes.
        val cap = (7200 + encodeCount * 2.5).toInt()  //计算缓冲区的大小
        mp3Buffer = ByteArray(cap)


        // The same array is passed as both the left and the right input.
        val encodedByteCount = LameUtil.encode(pcmArray, pcmArray, encodeCount, mp3Buffer)  // 编码

        if (encodedByteCount > 0) {
            try {
                outputStream?.write(mp3Buffer, 0, encodedByteCount)
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return encodedByteCount
    }

    fun setRecordFile(destMp3File: File) {
        outputStream = FileOutputStream(destMp3File)
    }

    fun enqueueSamples(data: ShortArray) {
        pcmQueue.add(data)
    }

    /**
     * Writes LAME's remaining frames into the buffer left by the last encodeQueued call, and
     * closes the stream after writing them.
     */
    fun flush() {
        val stream = outputStream ?: return
        if (mp3Buffer.isEmpty()) {
            return
        }

        val n = LameUtil.flush(mp3Buffer)
        if (n > 0) {
            try {
                stream.write(mp3Buffer, 0, n)
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    stream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

        }
    }
}
