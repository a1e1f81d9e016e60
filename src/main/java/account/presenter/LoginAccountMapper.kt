/*
 * Fills a fetched user with the login country code and phone number, then continues the stream
 * with the result of saving that account.
 */
package account.presenter

import android.text.TextUtils
import app.cache.user.AccountRepository
import io.reactivex.Observable
import io.reactivex.functions.Function
import me.zennerel.core.model.user.PWUserModel

class LoginAccountMapper(private val countryCode: String, private val phoneNumber: String)
    : Function<PWUserModel, Observable<PWUserModel>> {
    @Throws(Exception::class)
    override fun apply(userModel: PWUserModel): Observable<PWUserModel> {
        // An empty country code falls back to "86"; any other value is copied as is, and the phone
        // number is always set.
        if (TextUtils.isEmpty(countryCode)) {
            userModel.phoneCode = "86"
        } else {
            userModel.phoneCode = countryCode
        }
        userModel.loginAccount = phoneNumber
        return AccountRepository.saveAccount(userModel)
    }
}
