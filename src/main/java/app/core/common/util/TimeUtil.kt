package app.core.common.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Birthday helpers of the profile editor.
 */
object TimeUtil {

    /**
     * A stored birthday as "yyyy-MM-dd" (anything after the date is ignored); "" when there is
     * none or it is no date.
     */
    fun getBirthdayFormat(birthday: String?): String {
        if (birthday == null || birthday.length < 8) return ""
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        format.isLenient = false
        return try {
            format.format(format.parse(birthday.take(10)))
        } catch (e: ParseException) {
            ""
        }
    }

    /**
     * Whether year, month (0-based, as the date picker gives it) and day name a day that is not
     * after today.
     */
    fun isValidDate(year: Int, month: Int, day: Int): Boolean {
        val date = Calendar.getInstance()
        date.clear()
        date.set(year, month, day)
        return !date.after(Calendar.getInstance())
    }
}
