/*
 * Shows a help web page inside a no-title dialog that is sized from the screen width. onStart sets
 * the dialog to 72% of the screen width, with a height of 1.14 times that width, and stores the
 * width in dialogWidth so showErrorTips can size the error panel the same way later. onViewCreated
 * sets up the WebView and loads UrlConstants.helpUrl. The inner WebClient keeps link navigation
 * inside the same WebView, asks the user through an AlertDialog when an SSL error arrives, and
 * swaps the page for the error panel when a load fails.
 */
package me.zennerel.larkmodule.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import app.api.UrlConstants
import app.base.ItemMarker
import me.zennerel.larkmodule.R

internal class LarkHelpDialogFragment : DialogFragment(), ItemMarker {

    /**
     * Stays 0 until onStart first runs; showErrorTips reuses it for the error panel size.
     */
    private var dialogWidth: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.lark_dialog_help, container, false)
    }

    override fun onStart() {
        super.onStart()
        val screenWidth = resources.displayMetrics.widthPixels.toDouble()
        // Example: a 1080 px wide screen gives 1080 * 0.72 = 777.6, truncated to 777, and a height
        // of 777 * 1.14 = 885.78, truncated to 885.
        dialogWidth = (screenWidth * 0.72).toInt()
        val dialogHeight = (dialogWidth * 1.14).toInt()
        dialog!!.window?.setLayout(dialogWidth, dialogHeight)
        // Tapping outside the dialog box dismisses it.
        dialog!!.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initWebView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun showErrorTips() {
        view?.findViewById<WebView>(R.id.webView_lark_help)?.visibility = View.GONE
        view?.findViewById<FrameLayout>(R.id.fl_error_tips)?.layoutParams?.width = dialogWidth
        // Uses the same 1.14 ratio as the dialog height, so the error panel covers the area the
        // page occupied.
        view?.findViewById<FrameLayout>(R.id.fl_error_tips)?.layoutParams?.height = (dialogWidth * 1.14).toInt()
        view?.findViewById<FrameLayout>(R.id.fl_error_tips)?.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AnimDialogLoading)
    }

    private fun initWebView() {
        val webView = view!!.findViewById<WebView>(R.id.webView_lark_help)
        val settings = webView.settings
        // Every load goes to the network, so the help page is never served from cache.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // MIXED_CONTENT_COMPATIBILITY_MODE and its setter exist only from API 21, hence the
            // version guard.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        // A transparent background lets the dialog's own styling show through while the page
        // loads.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.webViewClient = WebClient()
        webView.webChromeClient = WebChromeClient()

        webView.loadUrl(UrlConstants.helpUrl)
    }

    internal inner class WebClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Loading the URL here and returning true keeps every followed link inside this
            // dialog's WebView.
            view.loadUrl(url)
            return true
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // The handler stays pending until one of the two buttons is pressed; the activity is
            // the dialog's context.
            AlertDialog.Builder(activity)
                    .setMessage(R.string.webview_error_ssl_cert_invalid)
                    .setPositiveButton(R.string.webview_confirm_ssl_cert_invalid, SslProceedListener(handler))
                    .setNegativeButton(R.string.webview_cancel_ssl_cert_invalid, SslCancelListener(handler))
                    .create()
                    .show()
        }

        internal inner class SslProceedListener(private val handler: SslErrorHandler) : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, i: Int) {
                handler.proceed()
            }
        }

        internal inner class SslCancelListener(private val handler: SslErrorHandler) : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, i: Int) {
                handler.cancel()
            }
        }

        override fun onReceivedError(view: WebView, errorCode: Int,
                                     description: String, failingUrl: String) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            // After this runs, the WebView stays hidden, because nothing in this class makes it
            // visible again.
            showErrorTips()
        }
    }

    companion object {

        fun newInstance(): LarkHelpDialogFragment {
            return LarkHelpDialogFragment()
        }
    }
}
