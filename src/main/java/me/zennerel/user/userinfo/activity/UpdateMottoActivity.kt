package me.zennerel.user.userinfo.activity

import me.zennerel.user.R

/**
 * Edits the motto: the extra "slogan" fills the box; the complete menu returns the text under
 * "slogan" with RESULT_OK, back returns nothing.
 */
class UpdateMottoActivity : UpdateNickNameActivity() {
    override val extraKey = "slogan"
    override val titleRes = R.string.title_userinfo_update_motto
    override val singleLine = false
}
