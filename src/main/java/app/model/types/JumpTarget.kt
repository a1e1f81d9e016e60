package app.model.types

/**
 * There are no explicit codes, so adding or removing values shifts the ordinal of later entries.
 */
enum class JumpTarget {
    // 默认
    DEFAULT,
    // 语聊房间
    LIVE_ROOM,
    // 视频通话
    LIVE_VIDEO,
    // 语聊房间创建
    LIVE_CREATE,
    // 路由控制跳转占位符1
    PLACE_HOLDER1,
    // 路由控制跳转占位符2
    PLACE_HOLDER2,
    // 路由控制跳转占位符3
    PLACE_HOLDER3,
    // 跳转网页
    WEB_ACTIVITY,
    // 跳转舌尖排行
    LARK_RANK,
    // 结束直播
    LIVE_END
}
