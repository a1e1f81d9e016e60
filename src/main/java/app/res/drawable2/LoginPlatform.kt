package app.res.drawable2

/**
 * Enum representing supported login platforms.
 */
enum class LoginPlatform(val code: Int) {
    /** Weibo login */
    WEIBO(1),
    /** QQ login */
    QQ(2),
    /** Phone number login */
    PHONE(3),
    /** WeChat login */
    WECHAT(4),
    /** Huawei login */
    HUAWEI(5)
}
