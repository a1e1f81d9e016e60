/*
 * Shows a full-screen dialog holding a WebView that loads the URL given to newInstance, with the
 * live id kept in the arguments alongside it. onCreate sets the dialog style, onViewCreated reads
 * the arguments and wires up the WebView, onStart stretches the dialog window, and onDestroyView
 * tears the WebView down. When the host is a LiveActivity, the page gets a
 * LiveGuestBillboardBridge exposed to JavaScript under the name "android". BillBoardWebViewClient
 * keeps links on the opening URL's host inside the WebView and sends other links to an external
 * activity. A failed main-frame load or an SSL error swaps the WebView for an error panel. Tapping
 * the root view closes the dialog.
 */
package me.zennerel.live.fragment

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.log.Logger
import kotlinx.android.synthetic.main.live_dialog_guest_billboard.*
import me.zennerel.common.base.BaseDialogFragment
import app.util.setupWithSettings
import me.zennerel.live.R
import me.zennerel.live.activity.LiveActivity
import live.bridge.LiveGuestBillboardBridge

/**
 * 排行榜组件
 */
class LiveGuestBillBoardDialogFragment : BaseDialogFragment() {
    companion object BillBoardFragmentFactory {
        private const val KEY_URL = "url"
        private const val KEY_LIVE_ID = "liveId"

        fun newInstance(
            url: String?,
            liveId: String?
        ): LiveGuestBillBoardDialogFragment {
            val fragment = LiveGuestBillBoardDialogFragment()
            val arguments = Bundle()
            arguments.putString(KEY_URL, url)
            arguments.putString(KEY_LIVE_ID, liveId)
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * Stays null until onViewCreated copies it from the arguments.
     */
    var liveId: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set here, before the dialog is created, or it has no effect.
        setStyle(
            DialogFragment.STYLE_NORMAL,
            R.style.AnimDialogLoading_LiveDialogStyle
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // If inflation throws, the dialog gets no content view, and onViewCreated is then not
        // called, so the WebView setup is skipped.
        return try {
            inflater.inflate(R.layout.live_dialog_guest_billboard, container, false)?.apply {
                setOnClickListener {
                    // Dismissing with state loss allowed avoids the exception a plain dismiss
                    // throws once the host's state is saved.
                    dismissAllowingStateLoss()
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Safe calls cover the case where inflation failed and the views were never created.
        v_web_view?.removeAllViews()
        v_web_view?.destroy()
    }

    override fun onStart() {
        super.onStart()
        // The dialog window exists by onStart, so this is where its animations are turned off and
        // it is sized to fill the screen.
        dialog.window?.setWindowAnimations(0)
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    @SuppressLint("AddJavascriptInterface")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        liveId = arguments?.getString(KEY_LIVE_ID)
        val url = arguments?.getString(KEY_URL)

        // The error panel starts hidden each time the view is created, so an earlier failure does
        // not carry over.
        fl_error_tips.visibility = View.GONE
        v_web_view.setupWithSettings()
        v_web_view.webChromeClient = WebChromeClient()
        v_web_view.webViewClient = BillBoardWebViewClient()

        if (activity is LiveActivity) {
            v_web_view.addJavascriptInterface(
                LiveGuestBillboardBridge(this@LiveGuestBillBoardDialogFragment),
                "android"
            )
        }

        // With a null or empty URL the WebView stays blank, and no error panel is shown.
        if (!url.isNullOrEmpty()) {
            v_web_view.loadUrl(url)
        }
    }

    inner class BillBoardWebViewClient : WebViewClient() {
        fun showErrorTips() {
            // Safe calls keep a late callback from failing if the views are already gone.
            fl_error_tips?.visibility = View.VISIBLE
            v_web_view?.visibility = View.GONE
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            // Failures of sub-resources such as images or scripts are ignored, and only a failed
            // main page shows the error panel.
            if (request?.isForMainFrame == true) {
                showErrorTips()
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Links on the billboard page's own host open inside this web view; a link to another
            // site opens in the browser, away from the page's bridge.
            if (Uri.parse(url ?: "").host == Uri.parse(arguments?.getString(KEY_URL) ?: "").host) {
                view?.loadUrl(url)
            } else {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                    // No browser: the link does nothing.
                }
            }
            // Returning true tells the WebView this method has handled every navigation itself.
            return true
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            Logger.log(String.format("WebViewClient onReceivedSslError desc : %s", error.toString()))
            // Pages with an invalid certificate are not loaded
            super.onReceivedSslError(view, handler, error)
            // The default handling has already cancelled the load, so the error panel is shown in
            // place of the page.
            showErrorTips()
        }
    }
}
