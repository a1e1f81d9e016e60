/*
 * Holds process-wide configuration as mutable singleton fields. The lateinit strings (version,
 * client credentials, social app ids, hosts) must be assigned before their first read, or Kotlin
 * throws UninitializedPropertyAccessException; the other fields start with defaults that callers
 * may overwrite.
 */
package app.core

object AppConfig {
    lateinit var VERSION_NAME: String
    lateinit var VERSION_CODE: String
    lateinit var FLAVOR: String
    lateinit var CLIENT_ID: String
    lateinit var CLIENT_SECRET: String
    lateinit var CLIENT_APP: String

    var DB_NAME_APP: String = "app"
    var DB_NAME_USER: String = "user"
    var dbVersion: Int = 31

    var SP_NAME_APP: String = "app_configure"
    var SP_NAME_USER: String = "user_configure"
    var debugEnabled: Boolean = true
    var analyticsEnabled: Boolean = true
    var isShareEnabled: Boolean = true

    lateinit var WX_APP_ID: String
    lateinit var QQ_APP_ID: String
    lateinit var WX_APP_SECRET: String
    var deviceId: String = ""

    lateinit var DEFAULT_HOST: String
    lateinit var DEFAULT_TCP: String
    /** Qiniu upload host ("host:port"); empty: the Qiniu SDK looks up its zone itself. */
    var QINIU_UP_HOST: String = ""

}
