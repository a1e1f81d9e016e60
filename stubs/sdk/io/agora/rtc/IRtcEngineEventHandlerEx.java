// Stand-in for the Agora RTC SDK extended event handler base class.
package io.agora.rtc;

public abstract class IRtcEngineEventHandlerEx extends IRtcEngineEventHandler {
}
