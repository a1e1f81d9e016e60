package app.agora.events

import app.core.AppState
import app.util.FileManager
import io.agora.rtc.RtcEngine
import io.agora.rtc.RtcEngineEx
import app.log.Logger
/**
 * @usage 管理唯一的Agora实体对象、Agora事件回调
 */
object AgoraManager {

    // 当前的Agora事件回调
    private var agoraEventListener: AgoraEventListener? = null
    /**
     * Holds one listener at a time. Setting a listener replaces the previous one, and null or
     * clear stops all forwarding.
     */
    fun getAgoraEventListener() = agoraEventListener
    fun setAgoraEventListener(listener: AgoraEventListener?) {
        this.agoraEventListener = listener
    }
    fun clearAgoraEventListener() {
        this.agoraEventListener = null
    }

    // 创建失败时为null
    private var engine: RtcEngineEx? = null
    private var engineCreated = false

    val agoraRtcEngine: RtcEngineEx?
        get() {
            // Created on first access. If create throws, null is kept and the engine is not
            // created again until destroy() clears it.
            if (!engineCreated) {
                engineCreated = true
                engine = createEngine()
            }
            return engine
        }

    private fun createEngine(): RtcEngineEx? {
        var engine:RtcEngineEx? = null
        try {
            // A failing cast is caught below. A throw after this line still returns the engine,
            // with the later setup steps skipped.
            engine = RtcEngine.create(AppState.application, "YOUR_AGORA_APP_ID", RtcEventDispatcher()) as RtcEngineEx
            engine.enableAudioVolumeIndication(500, 3)
            engine.enableWebSdkInteroperability(true)
            engine.setLogFile(FileManager.getAgoraLogDir().absolutePath)
            Logger.log(String.format("RtcEngine_sdk_version is %s", RtcEngine.getSdkVersion()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return engine
    }

    /**
     * Releases the engine; the next access to agoraRtcEngine creates a new one.
     */
    fun destroy() {
        if (engine != null) {
            RtcEngine.destroy()
        }
        engine = null
        engineCreated = false
    }
}
