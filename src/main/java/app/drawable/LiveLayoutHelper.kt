/*
 * Layout helpers: scaling by 9/8 truncates toward zero, so 100 gives 112. Both checks return
 * false.
 */
package app.drawable

object LiveLayoutHelper {

    /**
     * Scales the value by 9/8.
     */
    fun scaleByNineEighths(value: Int): Int {
        return (value * 9.0 / 8.0).toInt()
    }

    fun isLandscape(): Boolean {
        return false
    }

    fun isCompact(): Boolean {
        return false
    }
}
