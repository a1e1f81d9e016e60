/*
 * Combines g_2 with the function type (T)->R, and nests a_2 pairing g_2.b_2 with it.
 */
package g.y

/**
 * 用于转换输入[T]为[R].
 */
interface h_2<in T, out R> : g_2<R>, (T)->R{

    fun a(): a_2<T,R>

    operator fun get(input: T): R

    interface a_2<in T , out R>: g_2.b_2<R>, (T) -> R
}
