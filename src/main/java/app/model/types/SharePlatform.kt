/*
 * Share destinations, identified only by name and declaration order.
 */
package app.model.types

enum class SharePlatform {
    NONE,
    WECHAT,
    PENYOUQUAN,
    QQ,
    QZONE,
    WEIBO,
    CLIPPER
}
