package account.presenter

import android.content.Intent
import app.base.BasePresenter
import me.zennerel.user.account.activity.GetCaptchaActivity
import me.zennerel.user.account.activity.LoginProblemActivity
import me.zennerel.user.account.fragment.ServiceContactDialogFragment

class LoginProblemPresenter(mView: LoginProblemActivity) : BasePresenter<LoginProblemActivity>(mView) {

    fun openCaptchaActivity() {
        val intent = Intent(view, GetCaptchaActivity::class.java)
        intent.putExtra("what_intent", 2)
        view?.startActivity(intent)
    }

    fun showServiceContact() {
        view?.showDialog(ServiceContactDialogFragment.newInstance(), "serviceContact")
    }
}
