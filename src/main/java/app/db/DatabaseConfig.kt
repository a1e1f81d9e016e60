/*
 * Supplies database names and the version from AppConfig. The per-user name is rebuilt on every
 * read, for example user 42 gives DB_NAME_USER_42, and user 0 gives null.
 */
package app.db

import app.core.AppConfig
import app.core.SettingsStore

object DatabaseConfig {
    val version:Int = AppConfig.dbVersion
    val dbName:String = AppConfig.DB_NAME_APP
    val dbFileName: String?
        get() {
            var userId = SettingsStore.userId
            if (userId == 0) {
                return null
            }
            return String.format("%s_%s", AppConfig.DB_NAME_USER, userId)
        }

    fun getOpenFailedError(): Throwable {
        return Throwable("database open failed!")
    }
}
