package me.obvenia.peiwo.setting.activity

import android.support.v7.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import app.api.UrlConstants
import app.base.BaseWebActivity
import app.res.drawable2.LoginPlatform
import app.util.UiUtils
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import keep.peiwo.peiwo.R
import kotlinx.android.synthetic.main.activity_account_info.*
import app.account.bind.AccountBindPresenter
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.user.account.fragment.ServiceContactDialogFragment
import java.util.Locale
import java.util.concurrent.TimeUnit

class AccountInfoActivity : BaseWebActivity() {
    /**
     * Kept only so the show method can return early while this dialog is showing.
     */
    private var bindSuccessDialog: AlertDialog? = null
    private var phoneUnboundDialog: AlertDialog? = null
    private var thirdPartyRebindDialog: AlertDialog? = null
    private var serviceContactDialog: ServiceContactDialogFragment? = null
    /**
     * Nullable because it is assigned in onCreate; every use goes through ?., so calls made while
     * it is null do nothing.
     */
    var presenter: AccountBindPresenter? = null

    companion object {}

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_account_info)
        // Must run before initViews: with a null presenter, presenter?.addDisposable skips
        // evaluating its argument, so the close-account click stream would never be subscribed.
        presenter = AccountBindPresenter(this)
        presenter?.subscribeEvents()
        initViews()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Forwarded after super so the presenter sees every result, such as request code 4 from
        // the certification page.
        presenter?.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onDestroy() {
        presenter?.onDestroy()
        super.onDestroy()
    }

    fun initViews() {
        setTitle(R.string.title_account_info)
        fl_bind_phone.setOnClickListener {
            presenter?.handleMobileClick()
        }
        tv_pwd_reset.setOnClickListener {
            presenter?.onMobileClicked()
        }
        fl_bind_we_chat.setOnClickListener {
            presenter?.bindSns(LoginPlatform.WECHAT.code)
        }
        fl_bind_qq.setOnClickListener {
            presenter?.bindSns(LoginPlatform.QQ.code)
        }
        fl_bind_micro_blog.setOnClickListener {
            presenter?.bindSns(LoginPlatform.WEIBO.code)
        }
        fl_bind_certification.setOnClickListener {
            presenter?.showCertification()
        }
        // Ignore repeated taps within one second
        presenter?.addDisposable(RxView.clicks(tv_close_account).throttleFirst(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val intent = Intent(this, WebViewActivity::class.java)
                    intent.putExtra("url", UrlConstants.destroyUrl)
                    startActivity(intent)
                })
    }

    /**
     * Each of the three third-party show methods blanks the other two labels, so at most one of
     * WeChat, QQ and Weibo reads as bound.
     */
    fun showMicroBlogBound() {
        tv_bind_we_chat_status.text = ""
        tv_bind_qq_status.text = ""
        tv_bind_micro_blog_status.text = "已绑定"
    }

    fun showPhoneUnbound() {
        tv_bind_phone_status.text = "未绑定"
    }

    fun showQqBound() {
        tv_bind_we_chat_status.text = ""
        tv_bind_qq_status.text = "已绑定"
        tv_bind_micro_blog_status.text = ""
    }

    fun showWeChatBound() {
        tv_bind_we_chat_status.text = "已绑定"
        tv_bind_qq_status.text = ""
        tv_bind_micro_blog_status.text = ""
    }

    /**
     * When not certified, the button opens the certification page for result 4. When certified,
     * only a completion message is shown, and its button has a null listener, so it just closes
     * the dialog.
     */
    fun showCertificationDialog(certified: Boolean) {
        if (!certified) {
            AlertDialog.Builder(this).setCancelable(true).setTitle(R.string.bind_certification).setMessage(R.string.bind_certification_message)
                    .setPositiveButton(R.string.bind_certification_negative) { _, _ ->
                        val intent = Intent(this, WebViewActivity::class.java)
                        intent.putExtra("title", "实名认证")
                        intent.putExtra("url", UrlConstants.certificationUrl)
                        startActivityForResult(intent, 4)
                    }.show()
        } else {
            AlertDialog.Builder(this).setCancelable(true).setMessage(R.string.bind_certification_complete)
                    .setPositiveButton(R.string.bind_certification_negative, null).show()
        }
    }

    fun setCertification(certification: String) {
        tv_bind_certification.text = certification
    }

    fun setPhoneBound(phoneNo: String) {
        tv_bind_phone_status.text = phoneNo
    }

    /**
     * Returns early while an earlier copy is showing. Otherwise it fills the tips string with the
     * formatted phone number. The positive button sets request type 4, then calls
     * requestPhoneBinding with the same number and true.
     */
    fun showBindSuccessDialog(phoneNo: String) {
        val dialog = bindSuccessDialog
        if (dialog != null && dialog.isShowing) {
            return
        }
        val format = String.format(Locale.getDefault(), getString(R.string.app_bind_success_tips), UiUtils.formatPhoneForDisplay(phoneNo))
        bindSuccessDialog = AlertDialog.Builder(this).setMessage(format).setPositiveButton("修改绑定") { _, _ ->
            dismissLoading()
            presenter?.setRequestType(4)
            presenter?.requestPhoneBinding(phoneNo, true)
        }.setNegativeButton("取消", null).create()
        bindSuccessDialog?.show()
    }

    fun showContactServicePrompt(message: String?) {
        AlertDialog.Builder(this).setMessage(message).setPositiveButton("联系客服") { _, _ ->
            showServiceContactDialog()
        }.setNegativeButton("取消", null).create().show()
    }

    /**
     * A visible earlier instance is dismissed first, so a fresh fragment always replaces it under
     * the "service_contact" tag.
     */
    fun showServiceContactDialog() {
        val dialog = serviceContactDialog
        if (dialog != null && dialog.isVisible) {
            dialog.dismiss()
        }
        serviceContactDialog = ServiceContactDialogFragment.newInstance()
        showDialog(serviceContactDialog, "service_contact")
    }

    fun showThirdPartyRebindDialog(platform: Int) {
        val dialog = thirdPartyRebindDialog
        if (dialog != null && dialog.isShowing) {
            return
        }
        // Any code other than the three LoginPlatform codes returns before a dialog is built. For
        // example, an unknown code leaves thirdPartyRebindDialog unchanged.
        val platformName = when (platform) {
            LoginPlatform.WECHAT.code -> "微信"
            LoginPlatform.QQ.code -> "QQ"
            LoginPlatform.WEIBO.code -> "微博"
            else -> return
        }
        val builder = AlertDialog.Builder(this)
        val format = String.format(Locale.getDefault(), "是否将第三方绑定更换为%s？", platformName)
        thirdPartyRebindDialog = builder.setMessage(format).setPositiveButton("更换") { _, _ ->
            thirdPartyRebindDialog?.dismiss()
            // The platform code captured from the argument is passed on unchanged after the dialog
            // closes.
            presenter?.bindSnsByType(platform)
        }.setNegativeButton("取消") { _, _ ->
            thirdPartyRebindDialog?.dismiss()
        }.create()
        thirdPartyRebindDialog?.show()
    }

    fun showUnboundPhoneDialog() {
        val dialog = phoneUnboundDialog
        if (dialog != null && dialog.isShowing) {
            return
        }
        // The positive button leads to the presenter's captcha activity so the user can bind a
        // phone first; the negative button only closes the dialog.
        phoneUnboundDialog = AlertDialog.Builder(this).setMessage("你还没有绑定手机号，无法修改登录密码").setPositiveButton("去绑定") { _, _ ->
            presenter?.startCaptchaActivity()
        }.setNegativeButton("取消", null).create()
        phoneUnboundDialog?.show()
    }
}
