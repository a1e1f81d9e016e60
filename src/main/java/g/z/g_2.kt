/*
 * Each iterator() call starts a new pass over sequence. transformer runs once per next() call,
 * only when that element is pulled, and hasNext simply defers to the source.
 */
package g.z

/**
 * 惰性地对[sequence]中的每个元素应用[transformer].
 */
class g_2<T: Any,out R>(
    private val sequence: Sequence<T>,
    private val transformer: (T)->R
): Sequence<R> {

    override fun iterator(): Iterator<R> = object: Iterator<R>{

        val source = sequence.iterator()

        override fun hasNext(): Boolean {
            return source.hasNext()
        }

        override fun next(): R {
            return source.next().let(transformer)
        }
    }

}
