/*
 * Relation kinds with integer codes that skip several values. No constant's code equals its
 * ordinal; for example, TYPE_FRIEND_BLOCKED has ordinal 6 but code 7.
 */
package app.model.types

enum class RelationType constructor(private val value: Int) {

    TYPE_UNKNOW(-1),
    TYPE_STRANGE(0),
    TYPE_FANS(1),
    TYPE_FAVORITE(2),
    TYPE_FRIEND(3),
    TYPE_STRANGE_BLOCKED(4),
    TYPE_FRIEND_BLOCKED(7),
    TYPE_STRANGE_BLOCK(8),
    TYPE_FRIEND_BLOCK(11),
    TYPE_STRANGE_BLOCK_INTER(12),
    TYPE_FRIEND_BLOCK_INTER(15);

    val code: Int
        get() = this.value
}
