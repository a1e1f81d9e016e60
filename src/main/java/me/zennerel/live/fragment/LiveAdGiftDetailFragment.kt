/*
 * Shows a web page in a bottom-anchored dialog sized from the screen width, and swaps in an error
 * panel when the page fails to load. newInstance stores the url and liveId in the arguments;
 * onViewCreated reads them back, configures the WebView and loads the url, while onStart sizes the
 * window and records dialogWidth. The inner ErrorHandlingWebViewClient reads that same dialogWidth
 * to size the error panel, so it relies on onStart having run first. onDestroyView tears the
 * WebView down and disposes the shared disposables.
 */
package me.zennerel.live.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import io.reactivex.disposables.CompositeDisposable
import me.zennerel.common.base.BaseDialogFragment
import me.zennerel.core.base.BaseWebViewClient
import me.obvenia.peiwo.R.layout as LayoutIds
import me.obvenia.peiwo.R.style as StyleIds
import app.drawable.ViewIds
import me.zennerel.live.activity.LiveActivity
import live.bridge.LiveAdGiftBridge
import app.util.setupWithSettings

class LiveAdGiftDetailFragment : BaseDialogFragment() {

    /**
     * Set in onStart to 90% of the display width, and zero until then.
     */
    private var dialogWidth: Int = 0

    /**
     * Filled from the arguments in onViewCreated; it stays null when no liveId was passed.
     */
    var liveId : String? = null

    companion object {
        /**
         * Either value may be null; onViewCreated reads both back under the same keys, and a null
         * or empty url means no page is loaded.
         */
        fun newInstance(url : String?, liveId: String?): LiveAdGiftDetailFragment {
            return LiveAdGiftDetailFragment().apply {
                arguments = Bundle().apply {
                    putString("url", url)
                    putString("liveId", liveId)
                }
            }
        }
    }


    private val disposables = CompositeDisposable()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, StyleIds.AnimDialogLoading_LiveDialogStyle)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // A tap on the root layout that no child consumes closes the dialog.
        return inflater.inflate(LayoutIds.live_dialog_ad_gift_detail, container, false)?.apply {
            setOnClickListener {
                dismiss()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Children are removed before destroy() so the WebView is emptied first; the lookups run
        // after super while the fragment still returns its view.
        view?.findViewById<WebView>(ViewIds.v_web_view)?.removeAllViews()
        view?.findViewById<WebView>(ViewIds.v_web_view)?.destroy()
        disposables.dispose()
    }

    override fun onStart() {
        super.onStart()
        // Zero disables the window animations.
        dialog.window?.setWindowAnimations(0)
        val point = Point()
        dialog.window?.windowManager?.defaultDisplay?.getSize(point)
        // For a 1080 px wide display the width is 972 and the height is 972 / 0.68 ≈ 1429, which
        // gives a tall panel pinned to the bottom edge.
        dialogWidth = (point.x * 0.9).toInt()
        val height = (dialogWidth / 0.68).toInt()
        dialog.window?.setLayout(dialogWidth, height)
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.setCanceledOnTouchOutside(true)
    }

    @SuppressLint("AddJavascriptInterface")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        liveId = arguments?.getString("liveId")
        val url = arguments?.getString("url")

        // The error panel starts hidden; only a main-frame error shows it.
        view!!.findViewById<FrameLayout>(ViewIds.fl_error_tips).visibility = View.GONE

        view!!.findViewById<WebView>(ViewIds.v_web_view).setupWithSettings()
        view!!.findViewById<WebView>(ViewIds.v_web_view).setBackgroundColor(0) // 0 是透明背景色
        view!!.findViewById<WebView>(ViewIds.v_web_view).webChromeClient = WebChromeClient()
        // Hooks load errors so the error panel can replace the page.
        view!!.findViewById<WebView>(ViewIds.v_web_view).webViewClient = ErrorHandlingWebViewClient()

        // Page scripts get the bridge under the name android only when the host is a LiveActivity;
        // with any other host the page loads with no bridge.
        if (activity is LiveActivity) {
            view!!.findViewById<WebView>(ViewIds.v_web_view).addJavascriptInterface(LiveAdGiftBridge(this),"android")
        }

        // A null or empty url leaves the WebView blank.
        if (!url.isNullOrEmpty()) {
            view!!.findViewById<WebView>(ViewIds.v_web_view).loadUrl(url)
        }

    }

    inner class ErrorHandlingWebViewClient : BaseWebViewClient() {

        /**
         * Supplies the fragment's context to BaseWebViewClient; this is null once the fragment is
         * detached.
         */
        override fun getContext(): Context? {
            return this@LiveAdGiftDetailFragment.context
        }

        /**
         * On a main-frame error the page is swapped for the tips panel, sized from the same
         * dialogWidth as the dialog.
         */
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            // Errors on images, scripts or other subresources are ignored, as is a null request,
            // so a single failed asset does not hide the page.
            if (request?.isForMainFrame != true) return
            this@LiveAdGiftDetailFragment.view!!.findViewById<FrameLayout>(ViewIds.fl_error_tips).layoutParams?.width = dialogWidth
            // With the 972 px width from the onStart example, the panel comes out at 972 × 1108
            // (972 × 1.14, truncated).
            this@LiveAdGiftDetailFragment.view!!.findViewById<FrameLayout>(ViewIds.fl_error_tips).layoutParams?.height = (dialogWidth * 1.14).toInt()
            this@LiveAdGiftDetailFragment.view!!.findViewById<FrameLayout>(ViewIds.fl_error_tips).visibility = View.VISIBLE
            this@LiveAdGiftDetailFragment.view!!.findViewById<WebView>(ViewIds.v_web_view).visibility = View.GONE
        }
    }

}
