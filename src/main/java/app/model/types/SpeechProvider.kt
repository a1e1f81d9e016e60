/*
 * Speech provider settings, keyed by the integer codes 0 to 3.
 */
package app.model.types

enum class SpeechProvider constructor(private val value:Int) {
    CLOSED(0),
    BAIDU(1),
    IFLYTEK(2),
    ALL(3);

    val code: Int
        get() = this.value
}
