package app.core

object FeatureSwitch {

    /**
     * Fixed results: isEnabled() is always true and isDisabled() is always false.
     */
    fun isEnabled() = true

    fun isDisabled() = false

    var maxRetries: Int = 4
}
