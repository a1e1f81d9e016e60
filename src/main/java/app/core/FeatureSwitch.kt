package app.core

object FeatureSwitch {

    /**
     * Fixed results: isEnabled() is always true and isDisabled() is always false.
     */
    fun isEnabled() = true

    fun isDisabled() = false

    var maxRetries: Int = 4

    /**
     * Screen variants, fixed off like isDisabled(): the toolbar divider of the profile editor,
     * and the moments post screen's simple topic, back-to-exit, linear photo row, hidden title,
     * count span and record-dialog variants.
     */
    fun isToolbarDividerVisible() = false

    fun isTopicSimple() = false

    fun isBackToExitEnabled() = false

    fun isLinearPhotoLayout() = false

    fun isTitleHidden() = false

    fun isCountWithSpan() = false

    fun isRecordDialogMode() = false
}
