package app.prefs

import app.core.AppState
import app.core.SettingsStore
import app.util.PrefsUtils
import me.zennerel.core.model.setting.AppCommonSettings

/**
 * lark variable and utils
 */
object LarkPrefs {

    fun saveGiftComboSettings(settings: AppCommonSettings) {
        // Nothing is written when giftComboEffect is null, so the last stored number stays in
        // effect.
        settings.giftComboEffect?.let {
            PrefsUtils.putInt2(AppState.application, "larkGiftStaticNumEffect", it.staticNum)
        }
    }

    /**
     * current belong to team.
     */
    fun getLarkTeamId(): String {
        // The team id is stored per user under SettingsStore.userId, so each account keeps its own
        // value. It defaults to "".
        return PrefsUtils.getUserString(AppState.application, SettingsStore.userId, "lark_team_id", "")
    }

    /**
     * current belong to team.
     */
    fun setLarkTeamId(teamId: String?) {
        PrefsUtils.putUserString(AppState.application, SettingsStore.userId, "lark_team_id", teamId)
    }

    /**
     * lark shortcuts infos
     */
    fun getLarkShortcuts(): String {
        // Shortcuts and the invite-button flag are stored app-wide and shared by every user on the
        // device.
        return PrefsUtils.getString2(AppState.application, "lark_shortcuts", "")
    }

    /**
     * lark shortcuts infos
     */
    fun setLarkShortcuts(shortcuts: String?) {
        PrefsUtils.putString2(AppState.application, "lark_shortcuts", shortcuts)
    }

    /**
     * lark invite button.
     */
    val isLarkInviteButtonEnabled : Boolean
        get() = PrefsUtils.getBoolean2(AppState.application, "lark_invite_button", false)

    /**
     * lark invite button.
     */
    fun setLarkInviteButton(mLarkInviteButton: Boolean) {
        PrefsUtils.putBoolean2(AppState.application, "lark_invite_button", mLarkInviteButton)
    }
}
