/*
 * Payment outcomes that map SUCCESS, FAILED and CANCEL to 1, 2 and 3.
 */
package app.model.types

enum class PayResult constructor(private val value:Int) {
    SUCCESS(1),
    FAILED(2),
    CANCEL(3);

    val code: Int
        get() = this.value


}
