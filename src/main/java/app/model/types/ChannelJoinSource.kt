package app.model.types

/**
 * NONE is declared last, so its ordinal is the highest rather than 0.
 */
enum class ChannelJoinSource {
    // 房间列表进入语聊房间
    MANUAL,
    // 点击匿名语聊进入语聊房间
    CALL,
    // 点击语音互动进入直播间
    LIVE,
    // 舌尖直播间
    LARK,
    // 离开频道
    NONE
}
