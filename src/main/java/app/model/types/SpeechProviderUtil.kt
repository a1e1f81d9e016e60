/*
 * Reports iFlytek support when the code is IFLYTEK (2) or ALL (3).
 */
package app.model.types

object SpeechProviderUtil {
    @JvmStatic
    fun supportsIflytek(voicePlugin: Int): Boolean {
        return voicePlugin == SpeechProvider.IFLYTEK.code || voicePlugin == SpeechProvider.ALL.code
    }
}
