/*
 * Member roles, each with a numeric level: ADMIN 1, MEMBER 2.
 */
package app.res.drawable

enum class MemberRole(val level: Int) {

    ADMIN(1),
    MEMBER(2)
}
