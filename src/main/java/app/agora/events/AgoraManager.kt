package app.agora.events

import app.core.AppState
import app.util.FileManager
import io.agora.rtc.RtcEngine
import io.agora.rtc.RtcEngineEx
import app.log.Logger
/**
 * @usage 通过lazy管理唯一的Agora实体对象、Agora事件回调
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
    val agoraRtcEngine: RtcEngineEx? by lazy {
        // lazy runs this block once. If create throws, null is cached and the engine is never
        // created again.
        var engine:RtcEngineEx? = null
        try {
            // A failing cast is caught below. A throw after this line still returns the engine,
            // with the later setup steps skipped.
            engine = RtcEngine.create(AppState.application, "YOUR_AGORA_APP_ID", RtcEventDispatcher()) as RtcEngineEx
            engine.enableAudioVolumeIndication(500, 3)
            engine.enableWebSdkInteroperability(true)
            engine.setLogFile(FileManager.getAgoraLogFolder().absolutePath)
            Logger.log("RtcEngine_sdk_version is %s", RtcEngine.getSdkVersion())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        engine
    }
}
