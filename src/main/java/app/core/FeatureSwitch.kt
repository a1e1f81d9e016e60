package app.core

object FeatureSwitch {

    /**
     * Fixed results: isEnabled() is always true and isDisabled() is always false.
     */
    fun isEnabled() = true

    fun isDisabled() = false

    /** The line under the toolbar of the profile editor stays as laid out. */
    fun isToolbarDividerVisible() = true

    var maxRetries: Int = 4
}
