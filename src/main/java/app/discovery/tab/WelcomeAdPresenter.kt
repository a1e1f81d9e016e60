/*
 * Drives the welcome screen: it reports ad clicks and opens the ads in a web view, moves the pager
 * dots, builds the clickable agreement text and starts login or registration. Each action reaches
 * the screen through the nullable context, which is the WelcomeActivity. Screen work is skipped
 * when the context is null.
 */
package app.discovery.tab

import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import app.base.BasePresenter
import app.core.SettingsStore
import app.api.ApiClient
import app.api.UrlConstants
import app.event.JsonRxTransformers
import app.main.launch.MainLauncher
import app.net.params.RequestParams
import app.ui.LinkTouchMovement
import keep.peiwo.peiwo.R
import me.obvenia.peiwo.ObveniaApp
import me.obvenia.peiwo.main.activity.WelcomeActivity
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.common.widget.RichTextView
import me.zennerel.core.model.main.ADs
import me.zennerel.user.account.activity.LoginActivity
import me.zennerel.user.account.activity.RegisterActivity
import org.json.JSONObject

class WelcomeAdPresenter(activity: WelcomeActivity) : BasePresenter<WelcomeActivity>(activity) {

    fun openAdLink(ad: ADs.AD) {
        if (ad.link?.isEmpty() ?: true) {
            return
        }
        val uri = Uri.parse(ad.link)
        val query = uri.query  // 获得Uri的query部分字符串
        if (query == null || query.isEmpty()) {
            ad.link += "?"
        } else {
            ad.link += "&"
        }
        val link = ad.link + "ads_id=${ad.adsId}"
        // The click report carries the current user id from SettingsStore in its request body.
        val params = RequestParams.create().apply {
            put("userId", SettingsStore.userId)
        }
        val requestBody = params.toRequestBody()
        // The web page is opened whether or not the report succeeds
        compositeDisposable.add(ApiClient.apiService.reportAdsClick(ad.adsId, requestBody)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe({
                    val intent = Intent(context, WebViewActivity::class.java)
                    intent.putExtra("url", link)
                    context?.startActivity(intent)
                }, {
                    val intent = Intent(context, WebViewActivity::class.java)
                    intent.putExtra("url", link)
                    context?.startActivity(intent)
                }))
    }

    fun notifyActivity(position : Int) {
        context?.updateDots(position)
    }

    /**
     * Builds a padded RichTextView with the clause string. Characters from index 18 up to but not
     * including 31 form a link to the agreement page, drawn in color c3 without an underline.
     */
    fun createClauseText() : RichTextView {
        val clickSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("url", UrlConstants.agreementUrl)
                context?.startActivity(intent)
            }

            override fun updateDrawState(textPaint: TextPaint) {
                textPaint.color = ObveniaApp.app.resources.getColor(R.color.zennerel_color_c3)
                textPaint.isUnderlineText = false
            }
        }
        val ssb = SpannableStringBuilder(ObveniaApp.app.getString(R.string.dialog_clause))
        ssb.setSpan(clickSpan, 18, 31, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        val textView = RichTextView(context).apply {
            // Padding values are dp converted to pixels by screen density. At density 3, the sides
            // become 75 px, the top 45 px and the bottom 60 px.
            setPadding((25 * ObveniaApp.app.resources.displayMetrics.density).toInt(), (15 * ObveniaApp.app.resources.displayMetrics.density).toInt(),
                    (25 * ObveniaApp.app.resources.displayMetrics.density).toInt(), (20 * ObveniaApp.app.resources.displayMetrics.density).toInt())
            setText(ssb)
            // A movement method is needed for taps on the ClickableSpan to reach its onClick.
            movementMethod = LinkTouchMovement.getInstance()
        }
        return textView
    }

    /**
     * Opens an ad passed in the launching intent. The extra is removed before the ad is opened, so
     * handling the same intent again does not reopen it. An extra that yields no ad is dropped
     * without action.
     */
    fun handleIntentAd() {
        context?.intent?.let {
            if (MainLauncher.hasAdExtra(it)) {
                val ad = MainLauncher.getAdExtra(it)
                //清除启动参数
                MainLauncher.removeAdExtra(it)
                if (ad != null) {
                    openAdLink(ad)
                }
            }
        }
    }

    fun openLogin() {
        context?.run {
            startActivity(Intent(this, LoginActivity::class.java))
        }
    }

    /**
     * Starts registration with what_intent 1 and an empty phone number. The clickRegisterButton
     * tracking event is sent even when there is no context.
     */
    fun openRegister() {
        context?.run {
            val intent = Intent(this, RegisterActivity::class.java)
            intent.putExtra("what_intent", 1)
            intent.putExtra("intentPhoneNumber", "")
            startActivity(intent)
        }
        SensorsDataAPI.sharedInstance(ObveniaApp.app).track("clickRegisterButton", JSONObject())
    }
}
