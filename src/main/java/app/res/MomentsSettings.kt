/*
 * Exposes two moments-posting preferences as properties that read and write app preferences
 * through AppState.application on every access, with nothing cached in memory. Location defaults
 * to true, and the default caption defaults to a localized string resource.
 */
package app.res

import app.core.AppState
import app.util.PrefsUtils

object MomentsSettings {

    /**
     * 定位开关
     */
    var isGeoEnabled: Boolean
        get() {
            // Reading before any write returns true, so location starts switched on.
            return PrefsUtils.getBoolean2(AppState.application, "moments_geo_switch", true)
        }
        set(value) {
            PrefsUtils.putBoolean2(AppState.application, "moments_geo_switch", value)
        }

    /**
     * 默认文案
     */
    var defaultTopic: String
        get() {
            // The fallback is resolved on each read, so it follows the current locale until a
            // value is stored.
            val str = AppState.application.getString(StringIds.moments_post_default_title)
            return PrefsUtils.getString2(AppState.application, "moments_default_topic", str)
        }
        set(value) {
            PrefsUtils.putString2(AppState.application, "moments_default_topic", value)
        }
}
