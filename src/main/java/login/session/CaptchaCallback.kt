package login.session

/**
 * Callback used when GT3 verification based on Geetest is finished.
 */
interface CaptchaCallback {
    /**
     * Called when verification succeeds with all result values present.
     * @param needSms Flag passed to the verification start.
     * @param challenge Challenge string returned by Geetest.
     * @param validate Validation string returned by Geetest.
     * @param seccode Security code returned by Geetest.
     */
    fun onVerified(
        needSms: Boolean,
        challenge: String?,
        validate: String?,
        seccode: String?
    )
}
