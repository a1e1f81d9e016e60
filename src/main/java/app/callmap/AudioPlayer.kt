/*
 * Plays one audio clip at a time, from an asset file descriptor or a path string, through a single
 * MediaPlayer shared by every caller via instance. playFile and playPath record the source, then
 * prepareSource resets the player, sets the data source and prepares asynchronously. The prepared
 * callback installed by initPlayer starts playback, notifies the registered listener and posts an
 * event on the event bus. Completion and error callbacks likewise notify a listener and post
 * events, and an error releases the player so the next play builds a new one. pause, resume and
 * stop act only on an existing player, and resume restarts playback through a seek whose
 * completion callback calls start unless paused.
 */
package app.callmap

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaPlayer.OnCompletionListener
import android.media.MediaPlayer.OnErrorListener
import android.media.MediaPlayer.OnPreparedListener
import android.media.MediaPlayer.OnSeekCompleteListener
import android.text.TextUtils
import app.event.EventBus
import me.zennerel.core.event.audio.AudioPlayCompleteEvent
import me.zennerel.core.event.audio.AudioPlayErrorEvent
import me.zennerel.core.event.audio.AudioPreparedCompleteEvent
import timber.log.Timber
import java.io.IOException
import java.lang.ref.SoftReference

/**
 * The constructor is private, so the only instance comes from instance and all callers share
 * player and its state.
 */
class AudioPlayer private constructor() {

    private var player: MediaPlayer? = null

    companion object {
        /**
         * LazyThreadSafetyMode.NONE does no locking, so the first access must not race between
         * threads.
         */
        val instance: AudioPlayer by lazy(LazyThreadSafetyMode.NONE) { AudioPlayer() }
    }

    /**
     * These codes go into sourceType and are sent with the prepared event to tell which play
     * method set path; 0 means nothing has been played yet.
     */
    private val typePath = 1
    private val typeFile = 2
    private var sourceType = 0
    private var path: String? = null
    /**
     * Set true only by pause(). resume, stop, release and a finished prepare clear it, and the
     * seek-complete callback reads it to decide whether to start.
     */
    private var paused: Boolean = false
    private var prepared: Boolean = false
    /**
     * The completion listener is held strongly, while the error and prepared listeners are held
     * through SoftReference. Those two may already be gone when a callback fires, and then the
     * notify methods only log.
     */
    private var completionListener: OnCompletionListener? = null
    private var errorListener: SoftReference<OnErrorListener>? = null
    private var preparedListener: SoftReference<OnPreparedListener>? = null

    /**
     * 播放,继续暂停的音乐
     */
    fun resume() {
        if (player != null && !isPlaying) {
            // seek 完成后由 OnSeekCompleteListener 继续播放
            try {
                // Seeking to the current position does not move playback; it triggers
                // onSeekComplete, which calls start. paused is cleared right after this call, so
                // that callback finds it false. If seeking is illegal in the player's state, the
                // method returns early and paused is left unchanged.
                player?.seekTo(player?.currentPosition!!)
            } catch (e: IllegalStateException) {
                Timber.e(e.message)
                return
            }
            paused = false
        }
    }

    /**
     * 停止播放音乐
     */
    fun stop() {
        if (player != null && isPlaying) {
            player?.stop()
            // A manual stop reports completion to the registered listener just as a natural end
            // does, but it posts no completion event.
            notifyPlayComplete()
            paused = false
        }
    }

    /**
     * 清除 completion Ref
     */
    private fun clearCompletionListener() {
        completionListener = null
    }

    /**
     * 清除 error Ref
     */
    private fun clearErrorListener() {
        if (errorListener != null) {
            errorListener!!.clear()
            errorListener = null
        }
    }

    /**
     * 清除 prepared Ref
     */
    private fun clearPreparedListener() {
        if (preparedListener != null) {
            preparedListener!!.clear()
            preparedListener = null
        }
    }

    /**
     * All three listeners are dropped before releasing, so listeners must be set again for later
     * plays. player becomes null, and the next prepareSource calls initPlayer.
     */
    private fun release() {
        Timber.i("release media player")
        clearCompletionListener()
        clearErrorListener()
        clearPreparedListener()
        if (player != null && isPlaying) {
            player?.stop()
        }
        player?.release()
        player = null
        paused = false
    }

    /**
     * 重置
     */
    fun reset() {
        release()
        paused = false
    }

    /**
     * Each setter replaces the previous listener, so only one listener of each kind is held at a
     * time.
     */
    fun setOnCompletionListener(playCompletionListener: OnCompletionListener) {
        clearCompletionListener()
        completionListener = playCompletionListener
    }

    fun setOnErrorListener(playErrorListener: OnErrorListener) {
        clearErrorListener()
        errorListener = SoftReference(playErrorListener)
    }

    fun setOnPreparedListener(playPreparedListener: OnPreparedListener) {
        clearPreparedListener()
        preparedListener = SoftReference(playPreparedListener)
    }

    /**
     * 是否正在播放音乐。
     *
     * @return 正在播放时返回true, 否则false。
     */
    val isPlaying: Boolean
        get() = player != null && player!!.isPlaying

    /**
     * Called both from stop() and from the MediaPlayer completion callback.
     */
    private fun notifyPlayComplete() {
        Timber.i("notify play complete")
        if (completionListener != null) {
            completionListener!!.onCompletion(player)
        } else {
            Timber.i("play completion ref is null")
        }
    }

    private fun notifyPrepared() {
        Timber.i("notify play prepared")
        val playPreparedListener = preparedListener?.get()
        if (playPreparedListener != null) {
            playPreparedListener.onPrepared(player)
        } else {
            Timber.i("play prepared ref is null")
        }
    }


    /**
     * 暂停正在播放的音乐。
     */
    fun pause() {
        if (player != null && isPlaying) {
            player?.pause()
            paused = true
        }
    }

    /**
     * Getter for the field <code>paused</code>. 判断音乐是否暂停
     *
     * @return the paused
     */
    fun isPaused(): Boolean {
        // With no player this reports not paused, whatever the flag says.
        return if (player == null) false else paused
    }

    fun playFile(assetFileDescriptor: AssetFileDescriptor?, loop: Boolean) {
        Timber.i("play file : %s ", assetFileDescriptor?.toString())
        if (assetFileDescriptor == null) {
            return
        }
        // For descriptors, path holds the descriptor's toString text, and that text is what the
        // prepared event reports as the source.
        path = assetFileDescriptor.toString()
        sourceType = typeFile
        prepareSource(assetFileDescriptor, null, loop)
    }

    fun playPath(path: String?, loop: Boolean) {
        Timber.i("play path : %s ", path)
        // Null and empty paths are ignored, and nothing is stopped or reset.
        if (TextUtils.isEmpty(path)) {
            return
        }
        this.path = path
        sourceType = typePath
        prepareSource(null, path, loop)
    }

    private fun notifyError(what: Int, extra: Int) {
        Timber.i("notify play error : $what")
        val playErrorListener = errorListener?.get()
        if (playErrorListener != null) {
            playErrorListener.onError(player, what, extra)
        } else {
            Timber.i("play error ref is null")
        }
    }

    /**
     * Creates a MediaPlayer and wires its prepare, completion, error and seek callbacks. When
     * called from prepareSource, player was null, so a failed construction is only logged and
     * leaves player null; the later player?. calls then do nothing.
     */
    fun initPlayer() {
        try {
            player = MediaPlayer()
            player?.setOnPreparedListener(object: OnPreparedListener {
                override fun onPrepared(mediaPlayer: MediaPlayer?) {
                    // Playback starts as soon as preparation ends. The duration in the event falls
                    // back to 0 when player is null.
                    player?.start()
                    paused = false
                    prepared = true
                    notifyPrepared()
                    EventBus.getDefault().post(AudioPreparedCompleteEvent(path, sourceType, player?.duration ?: 0))
                }
            })
            player?.setOnCompletionListener(object : OnCompletionListener {
                override fun onCompletion(mediaPlayer: MediaPlayer?) {
                    notifyPlayComplete()
                    EventBus.getDefault().post(AudioPlayCompleteEvent())
                }
            })
            player?.setOnErrorListener(object : OnErrorListener {
                override fun onError(
                    mediaPlayer: MediaPlayer?,
                    what: Int,
                    extra: Int
                ): Boolean {
                    notifyError(what, extra)
                    // release() runs after the listener has been told, so the listener still
                    // receives the failing player; release also clears every listener. Returning
                    // false tells MediaPlayer the error was not handled.
                    release()
                    EventBus.getDefault().post(AudioPlayErrorEvent(what))
                    return false
                }
            })
            player?.setOnSeekCompleteListener(object : OnSeekCompleteListener {
                override fun onSeekComplete(mediaPlayer: MediaPlayer?) {
                    // Starts only if not paused, so a seek made while paused leaves playback
                    // stopped.
                    if (!isPaused()) {
                        player?.start()
                    }
                }
            })

        } catch (e: Exception) {
            Timber.e(e.message)
        }
    }

    /**
     * Returns null when context is null or the asset cannot be opened. playFile closes the
     * descriptor once it is set as the data source.
     */
    fun openAssetFd(context: Context?, assetsFD: String?): AssetFileDescriptor? {
        var fd: AssetFileDescriptor? = null
        if (context != null) {
            try {
                fd = context.assets?.openFd(assetsFD)
            } catch (e: IOException) {
                Timber.e(e.message)
            }
        }
        return fd
    }

    private fun prepareSource(assetFileDescriptor: AssetFileDescriptor?, path: String?, loop: Boolean) {
        if (assetFileDescriptor == null && TextUtils.isEmpty(path)) {
            return
        }
        // Builds the player on first use, or again after an error or reset has released it.
        if (player == null) {
            initPlayer()
        }
        try {
            if (isPlaying) {
                player?.stop()
            }
            // reset returns the player to the idle state, so setDataSource is allowed on a player
            // that already had a source.
            player?.reset()
            if (assetFileDescriptor != null) {
                player?.setDataSource(
                    assetFileDescriptor.fileDescriptor,
                    assetFileDescriptor.startOffset,
                    assetFileDescriptor.length
                )
                // Closing right after setDataSource is allowed, because MediaPlayer keeps its own
                // reference to the descriptor.
                assetFileDescriptor.close()
            } else {
                player?.setDataSource(path)
            }
            player?.setAudioStreamType(AudioManager.STREAM_MUSIC)
            player?.setLooping(loop)
            // prepareAsync returns at once; playback begins later in the prepared callback set up
            // in initPlayer.
            player?.prepareAsync()
        } catch (e: Exception) {
            // On failure the player is reset to idle rather than released, so the next play call
            // can reuse it.
            Timber.e(e.message)
            player?.reset()
            paused = false
        }

    }
}
