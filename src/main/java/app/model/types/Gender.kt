/*
 * Genders, each carrying the integer code 1 or 2.
 */
package app.model.types

enum class Gender constructor(private val value:Int) {
  /*
  *  男(1); 女(2);
     */
    MALE(1),
    FEMALE(2);


    val code: Int
        get() = this.value


}
