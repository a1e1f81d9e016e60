package app.cache.user

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.db.BriteDBHelperHolder
import timber.log.Timber

/**
 * Runs synchronously on the caller's thread. With a null readDb nothing is saved.
 */
object RedThemeDao {
    fun saveRedTheme(
            redName: String, redId: Int, redVersion: Int, redColor: String, topImagePath: String, bottomImagePath: String,
            openImagePath: String, resultImagePath: String
    ) {
        val db = BriteDBHelperHolder.holder.readDb
        if (db != null) {
            try {
                val values = ContentValues()
                values.put("red_name", redName)
                values.put("red_id", redId)
                values.put("red_version", redVersion)
                values.put("red_color", redColor)
                values.put("red_top_image_path", topImagePath)
                values.put("red_bottom_image_path", bottomImagePath)
                values.put("red_open_image_path", openImagePath)
                values.put("red_result_image_path", resultImagePath)
                // If the table has a unique key, a clashing row is replaced. A failure is passed
                // to Timber.d and swallowed, so the caller never learns the theme was not stored.
                db.insert("red_theme", SQLiteDatabase.CONFLICT_REPLACE, values)
            } catch (e: Exception) {
                Timber.d(e)
            }

        }
    }
}
