package app.model.types

/**
 * There are no explicit codes, so ordinal() follows declaration order.
 */
enum class AudioRoute {
    // default音频通道：手机、或者通话等
    DEFAULT,
    // 耳机
    EARPHONE,
    // 蓝牙
    BLUETOOTH
}
