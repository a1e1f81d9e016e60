/*
 * Declares no members of its own, only joining b_2 and g.a_2 for covariant R.
 */
package g.y

interface f_2<out R> : b_2<R>, g.a_2<R>
