package me.zennerel.im.activity

import android.text.InputType
import android.text.method.NumberKeyListener

/**
 * Lets only the digits 0 to 9 into an amount field, whose text is read with Integer.parseInt.
 */
class AmountKeyListener : NumberKeyListener() {

    override fun getAcceptedChars(): CharArray = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9')

    override fun getInputType(): Int = InputType.TYPE_CLASS_NUMBER
}
