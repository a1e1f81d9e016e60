package me.zennerel.core

import java.util.Locale

/**
 * The language the device is set to.
 */
object LanguageUtil {
    fun isEnglish(): Boolean = Locale.getDefault().language == "en"
}
