/*
 * Holds in-memory gift and red-theme lookups keyed by integer id, which LiveEventHub fills, and
 * writes common settings into preferences.
 */
package app.drawable

import android.util.SparseArray
import app.core.AppState
import app.util.PrefsUtils
import me.zennerel.core.model.gift.GiftMaterial
import me.zennerel.core.model.live.LiveRedTheme
import me.zennerel.core.model.setting.AppCommonSettings

object LiveGiftConfig {
    /**
     * Stays zero until a material with the matching name arrives through LiveEventHub.
     */
    var dynamicEffectGiftId = 0
    var fullscreenEffectGiftId = 0
    var giftMaterials = SparseArray<GiftMaterial>()
    val redThemes = SparseArray<LiveRedTheme>()

    /**
     * A null giftComboEffect or powers block writes none of its keys, so values stored earlier
     * stay in place. The default tab and the broadcast room id are written on every call.
     */
    fun saveCommonSettings(settings: AppCommonSettings) {
        settings.giftComboEffect?.let {
            PrefsUtils.putInt2(AppState.application, "liveGiftStaticNumEffect", it.staticNum)
            PrefsUtils.putInt2(AppState.application, "liveGiftDynamicNumEffect", it.dynamicNum)
            PrefsUtils.putInt2(AppState.application, "liveGiftFullscreenNumEffect", it.fullScreenNum)
        }
        settings.powers?.let {
            PrefsUtils.putInt2(AppState.application, "liveLightAvatarLevel", it.lightEffect)
            PrefsUtils.putInt2(AppState.application, "liveAirborneLevel", it.airborneEffect)
        }
        PrefsUtils.putString2(AppState.application, "liveLaunchTab", settings.liveDefaultTab)
        PrefsUtils.putString2(AppState.application, "liveBroadcastRoomId", settings.liveBroadcastRoomId)
    }

}
