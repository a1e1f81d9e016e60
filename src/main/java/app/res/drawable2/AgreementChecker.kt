package app.res.drawable2

import android.view.View

/**
 * Fixed answers for the user agreement checks.
 */
object AgreementChecker {
    /**
     * Every check here returns a fixed answer, and the passed view is never read.
     */
    fun isChecked(): Boolean = true

    fun isAgreementChecked(userAgreement: View): Boolean = true

    fun isAgreementRequired(): Boolean = false

    fun isAgreementReminderRequired(): Boolean = false

    /** Profile screens: labels as chips (true) rather than one "# a # b" line. */
    fun isRegistrationEnabled(): Boolean = true

    fun isTagFlowEnabled(): Boolean = true
}
