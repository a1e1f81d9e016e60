/*
 * Typed get and put wrappers over two kinds of private SharedPreferences files: one app-wide file
 * named by AppConfig.SP_NAME_APP, and one per user whose name is AppConfig.SP_NAME_USER followed
 * by the user id. Every method checks its inputs first and, when they are missing, skips the write
 * or returns a fixed fallback instead of the caller's default.
 */
package app.util

import android.content.Context
import app.core.AppConfig

object PrefsUtils {

    /**
     * A null context returns 0, not defaultValue, so a caller sees the same result as a stored 0.
     */
    fun getInt2(context: Context?, key: String, defaultValue: Int): Int {
        if (context == null) {
            return 0
        }
        val settings = context.getSharedPreferences(AppConfig.SP_NAME_APP, Context.MODE_PRIVATE)
        return settings.getInt(key, defaultValue)
    }

    fun putInt2(context: Context?, key: String, value: Int) {
        if (context == null) {
            return
        }
        val settings = context.getSharedPreferences(AppConfig.SP_NAME_APP,Context.MODE_PRIVATE)
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after it returns the new value.
        settings.edit().putInt(key, value).apply()
    }

    fun getLong2(context: Context?, key: String, defaultValue: Long): Long {
        if (context == null) {
            return 0
        }
        val settings = context.getSharedPreferences(AppConfig.SP_NAME_APP,Context.MODE_PRIVATE)
        return settings.getLong(key, defaultValue)
    }

    fun putLong2(context: Context?, key: String, value: Long) {
        if (context == null) {
            return
        }
        val settings = context.getSharedPreferences(AppConfig.SP_NAME_APP,Context.MODE_PRIVATE)
        settings.edit().putLong(key, value).apply()
    }

    fun getString2(context: Context?, key: String, defValue: String): String {
        if (context == null) {
            return ""
        }
        val settings = context.getSharedPreferences(AppConfig.SP_NAME_APP,Context.MODE_PRIVATE)
        // A null result is mapped to an empty string, which keeps the return type non-null.
        return settings.getString(key, defValue) ?: ""
    }

    fun putString2(context: Context?, key: String?, value: String?) {
        if (context == null) {
            return
        }
        val settings = context.getSharedPreferences(AppConfig.SP_NAME_APP,Context.MODE_PRIVATE)
        // Passing a null value to putString removes the key from the file.
        settings.edit().putString(key, value).apply()
    }

    fun getBoolean2(context: Context?, key: String, defaultValue: Boolean): Boolean {
        if (context == null) {
            return false
        }
        val settings = context.getSharedPreferences(AppConfig.SP_NAME_APP,Context.MODE_PRIVATE)
        return settings.getBoolean(key, defaultValue)
    }

    fun putBoolean2(context: Context?, key: String, value: Boolean) {
        if (context == null) {
            return
        }
        val settings = context.getSharedPreferences(AppConfig.SP_NAME_APP,Context.MODE_PRIVATE)
        settings.edit().putBoolean(key, value).apply()
    }


    /**
     * User id 0 counts as no user: reads return 0, "" or false whatever the default, and writes
     * are dropped. With id 42 the file name is SP_NAME_USER followed by "42", so each user's
     * values are kept apart.
     */
    fun getUserInt(context: Context?, userID: Int, key: String, defaultValue: Int): Int {
        if (context == null || userID == 0) return 0
        val settings = context.getSharedPreferences(AppConfig.SP_NAME_USER + userID, Context.MODE_PRIVATE)
        return settings.getInt(key, defaultValue)
    }

    fun putUserInt(context: Context?, userID: Int,key: String, value: Int) {
        if (context == null || userID == 0) return
        val settings = context.getSharedPreferences(AppConfig.SP_NAME_USER + userID,Context.MODE_PRIVATE)
        settings.edit().putInt(key, value).apply()
    }

    fun getUserString(context: Context?, userID: Int,key: String, defValue: String): String {
        if (context == null || userID == 0) return ""
        val settings = context.getSharedPreferences(AppConfig.SP_NAME_USER+userID, Context.MODE_PRIVATE)
        return settings.getString(key, defValue) ?: ""
    }

    fun putUserString(context: Context?, userID: Int,key: String?, value: String?) {
        if (context == null||userID == 0) return
        val settings = context.getSharedPreferences(AppConfig.SP_NAME_USER+userID,Context.MODE_PRIVATE)
        // A null value removes the key from this user's file only.
        settings.edit().putString(key, value).apply()
    }

    fun getUserBoolean(context: Context?, userID: Int,key: String, defaultValue: Boolean): Boolean {
        if (context == null||userID == 0) return false
        val settings = context.getSharedPreferences(AppConfig.SP_NAME_USER+userID, Context.MODE_PRIVATE)
        return settings.getBoolean(key, defaultValue)
    }

    /**
     * Like the other user writes, this change lands in the user's own file and leaves the app-wide
     * file untouched.
     */
    fun putUserBoolean(context: Context?, userID: Int,key: String, value: Boolean) {
        if (context == null||userID == 0) return
        val settings = context.getSharedPreferences(AppConfig.SP_NAME_USER+userID,Context.MODE_PRIVATE)
        settings.edit().putBoolean(key, value).apply()
    }

}
