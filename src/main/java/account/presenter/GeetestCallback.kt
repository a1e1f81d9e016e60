/*
 * Passes a successful captcha check to the presenter, which then sends the SMS code using the
 * activity's current country code and phone number.
 */
package account.presenter

import login.session.CaptchaCallback
import me.zennerel.user.account.activity.PhoneLoginActivity

class GeetestCallback(private val activity: PhoneLoginActivity,
                      private val presenter: PhoneLoginPresenter) : CaptchaCallback {

    override fun onVerified(unBinded: Boolean, geetestChallenge: String?, geetestValidate: String?,
                            geetestSeccode: String?) {
        // All three Geetest values must be non-null here; `!!` throws on any null one.
        presenter.sendSmsCodeWithGeetest(activity.countryCode, activity.getPhoneNumber(),
                unBinded, geetestChallenge!!, geetestValidate!!, geetestSeccode!!)
    }
}
