/*
 * Merges the first video track of one file and the first audio track of another into a new mp4 in
 * the app's video folder. compose opens an extractor per input, picks tracks with selectTrack,
 * registers their formats with the muxer and starts it. It then copies every video sample and
 * passes the last video timestamp to copySamples as the audio's cut-off. Nothing runs until
 * subscription, and a thrown error reaches onError.
 */
package app.live.record

import android.annotation.TargetApi
import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import app.util.FileManager
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.nio.ByteBuffer

/**
 * Puts the recorded screen video and the room's recorded audio into one mp4, on the io thread.
 * The audio is cut to the length of the video.
 */
@TargetApi(21)
object VideoComposer {

    fun compose(context: Context?, audio: File, video: File): Observable<File> {
        return Observable.fromCallable {
            val output = File(FileManager.getVideoDir(), "compose_${System.currentTimeMillis()}.mp4")
            val muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val videoExtractor = MediaExtractor()
            val audioExtractor = MediaExtractor()
            try {
                videoExtractor.setDataSource(video.absolutePath)
                audioExtractor.setDataSource(audio.absolutePath)
                val videoTrack = selectTrack(videoExtractor, "video/")
                val audioTrack = selectTrack(audioExtractor, "audio/")
                val videoOut = muxer.addTrack(videoExtractor.getTrackFormat(videoTrack))
                // Without an audio track the file gets video only.
                val audioOut = if (audioTrack >= 0) muxer.addTrack(audioExtractor.getTrackFormat(audioTrack)) else -1
                // The muxer accepts tracks only before start, so both are added first.
                muxer.start()
                val lastVideoTime = copySamples(videoExtractor, muxer, videoOut, Long.MAX_VALUE)
                if (audioOut >= 0) {
                    // For example, a last video sample at 9,500,000 µs drops every later audio
                    // sample, while one at exactly that time is still written.
                    copySamples(audioExtractor, muxer, audioOut, lastVideoTime)
                }
                muxer.stop()
            } finally {
                // Runs on success and on failure, so the muxer and both extractors are released
                // either way.
                muxer.release()
                videoExtractor.release()
                audioExtractor.release()
            }
            output
        }.subscribeOn(Schedulers.io())
    }

    private fun selectTrack(extractor: MediaExtractor, mimePrefix: String): Int {
        for (i in 0 until extractor.trackCount) {
            val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
            if (mime != null && mime.startsWith(mimePrefix)) {
                extractor.selectTrack(i)
                return i
            }
        }
        // No track has a mime type starting with mimePrefix.
        return -1
    }

    /**
     * Copies the selected track's samples up to endTimeUs; returns the last sample time written.
     */
    private fun copySamples(extractor: MediaExtractor, muxer: MediaMuxer, track: Int, endTimeUs: Long): Long {
        val buffer = ByteBuffer.allocate(1024 * 1024)
        val info = MediaCodec.BufferInfo()
        var lastTime = 0L
        while (true) {
            val size = extractor.readSampleData(buffer, 0)
            // A negative size marks the end of the track. The time check comes before writing, so
            // no sample later than endTimeUs is written.
            if (size < 0 || extractor.sampleTime > endTimeUs) {
                break
            }
            info.offset = 0
            info.size = size
            info.presentationTimeUs = extractor.sampleTime
            info.flags = extractor.sampleFlags
            muxer.writeSampleData(track, buffer, info)
            // Stays 0 when no sample was copied.
            lastTime = extractor.sampleTime
            extractor.advance()
        }
        return lastTime
    }
}
