package app.model.types

/**
 * There are no explicit codes, so ordinal() shifts if values are inserted or reordered.
 */
enum class ChannelScene {
    // 默认声网场景
    DEFAULT,
    // 视频及音频通话
    CALL,
    // 匿名语聊
    GARROTOR,
    // 直播作为主播
    LIVE_OWNER,
    // 直播作为访客
    LIVE_GUEST,
    // 舌尖团队
    LARK_TEAM,
    // 舌尖房间
    LARK_ROOM
}
