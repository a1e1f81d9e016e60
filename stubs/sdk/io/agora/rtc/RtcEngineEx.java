// Stand-in for the Agora RTC SDK extended engine type (what RtcEngine.create returns).
package io.agora.rtc;

public abstract class RtcEngineEx extends RtcEngine {
    RtcEngineEx() {
    }
}
