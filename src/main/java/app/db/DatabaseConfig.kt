package app.db

import app.core.DebugConfig
import app.core.SettingsStore

object DatabaseConfig {
    /**
     * version and dbName are read once, when the object is first accessed.
     */
    val version:Int = DebugConfig.getDbVersion()
    val dbName:String = DebugConfig.getDbNameApp()
    val dbFileName: String?
        get() {
            // Computed on every read. For example, user name "user" with id 42 gives "user_42".
            var userId = SettingsStore.userId
            if (userId == 0) {
                return null
            }
            return String.format("%s_%s", DebugConfig.getDbNameUser(), userId)
        }

    fun getOpenFailedError(): Throwable {
        return Throwable("database open failed!")
    }
}
