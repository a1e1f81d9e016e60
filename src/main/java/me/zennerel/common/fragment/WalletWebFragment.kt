/*
 * Shows a wallet web page in a WebView and links it to native code. The page can call openUrl and
 * syncWallet through a JavaScript object named "android", load errors hide the WebView and show an
 * error image five seconds later, and file inputs open a chooser offering gallery and camera apps.
 * onViewCreated sets up the WebView and its clients, onActivityCreated adds the bridge and loads
 * the url argument with the user id appended, and onActivityResult returns the picked images to
 * the page. The pending file callback and the camera URI are shared by the chrome client,
 * openImageChooser and onActivityResult.
 */
package me.zennerel.common.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import me.zennerel.core.base.BaseWebViewClient
import app.base.WebJsBridge
import me.obvenia.peiwo.R.id as IdRes
import me.obvenia.peiwo.R.layout as LayoutRes
import app.core.SettingsStore
import app.util.setupWithSettings
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import me.zennerel.common.activity.WalletActivity
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.common.base.BaseFragment
import app.log.Logger
import java.io.File
import java.util.concurrent.TimeUnit

class WalletWebFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutRes.common_fragment_wallet_web, container, false)
    }

    /**
     * Set by FileChooserChromeClient and cleared after each result in onActivityResult; the page's
     * file input waits until onReceiveValue is called on it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Target file for a camera capture, reported as the result when the camera returns no data.
     */
    private var cameraImageUri: Uri? = null

    @SuppressLint("AddJavascriptInterface")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Null unless the host is a WalletActivity, which the bridge requires.
        val activity = activity as? WalletActivity
        val view = this.view?.findViewById<WebView>(IdRes.webView)
        if (view != null) {
            // Returns before any URL is loaded when the WebView exists but the host is not a
            // WalletActivity.
            if (activity == null) return
            view.addJavascriptInterface(WalletJsInterface(activity), "android")
        }
        val url = arguments?.getString("url")
        // A missing or empty url shows the error image instead of loading a page.
        if (url.isNullOrEmpty()) {
            this.view?.findViewById<ImageView>(IdRes.iv_network_error)?.visibility = View.VISIBLE
        } else {
            // For example, url "/pay" with user id 42 loads "/pay?uid=42".
            val newUrl = "$url?uid=${SettingsStore.userId}"
            Logger.log(newUrl)
            this.view?.findViewById<WebView>(IdRes.webView)?.loadUrl(newUrl)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Matches the request code passed to startActivityForResult in openImageChooser.
        if (requestCode == 9003) {
            if (resultCode == Activity.RESULT_OK) {
                // No page is waiting for files, so the result is dropped.
                if (null == filePathCallback) {
                    return
                }
                val results = mutableListOf<Uri>()
                // A camera app may return an intent with neither a data URI nor clip data.
                if (data == null || (data.dataString == null && data.clipData == null)) {
                    // Camera result: the photo was written to cameraImageUri, which is reported if
                    // it was set.
                    cameraImageUri?.let { results.add(it) }
                } else {
                    val dataString = data.dataString
                    val clipData: ClipData? = data.clipData
                    // Several gallery picks arrive as clip data and a single pick as the data
                    // string; both sources are collected.
                    if (clipData != null) {
                        for (i in 0 until clipData.itemCount) {
                            val item = clipData.getItemAt(i)
                            results.add(item.uri)
                        }
                    }

                    if (dataString != null) {
                        results.add(Uri.parse(dataString))
                    }
                }
                // Two picked images give an array of two URIs; if nothing was found, the array is
                // empty.
                filePathCallback?.onReceiveValue(results.toTypedArray<Uri>())
            } else {
                // Cancelling still answers the page with null, since the WebView's file input
                // stays pending until it gets an answer.
                filePathCallback?.onReceiveValue(null)
            }
            // Cleared so the next file input starts with no pending callback.
            filePathCallback = null
        }
    }

    private fun openImageChooser() {
        // Determine Uri of camera image to save.
        val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        if (!root.exists()) {
            root.mkdirs()
        }
        val fName = "IMG_" + System.currentTimeMillis() + ".jpg"
        val sdImageMainDirectory = File(root, fName)
        cameraImageUri = Uri.fromFile(sdImageMainDirectory)

        // Camera.
        val cameraIntents = ArrayList<Intent>()
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If the context or the package manager is missing, nothing is launched.
        context?.let {
            val packageManager = it.packageManager ?: return
            val listCam = packageManager.queryIntentActivities(captureIntent, 0)
            if (listCam == null) return
            // One explicit intent per installed camera activity, each told through EXTRA_OUTPUT to
            // write to cameraImageUri.
            for (res in listCam) {
                val packageName = res.activityInfo.packageName
                val intent = Intent(captureIntent)
                intent.component = ComponentName(res.activityInfo.packageName, res.activityInfo.name)
                intent.setPackage(packageName)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                cameraIntents.add(intent)
            }

            // Filesystem.
            val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE)
            galleryIntent.type = "image/*"

            // Chooser of filesystem options.
            val chooserIntent = Intent.createChooser(galleryIntent, "Image Chooser")
            // Add the camera options.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toTypedArray())

            // The result comes back to onActivityResult under this request code.
            startActivityForResult(chooserIntent, 9003)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        view?.findViewById<WebView>(IdRes.webView)?.apply {
            // The WebView is paused and then destroyed, and the timers are cleared so a pending
            // error timer cannot touch the removed view.
            onPause()
        }
        view?.findViewById<WebView>(IdRes.webView)?.destroy()
        disposables.clear()
    }

    /**
     * Holds the error-image timers; it is cleared rather than disposed in onDestroyView, so the
     * same set still accepts new timers if the view is recreated.
     */
    private val disposables = CompositeDisposable()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<WebView>(IdRes.webView)?.let {
            it.setupWithSettings()
        }
        // The clients are set here, before onActivityCreated loads the URL, so errors and file
        // inputs from the first load are handled.
        view.findViewById<WebView>(IdRes.webView)?.webViewClient = ErrorHandlingWebViewClient()
        view.findViewById<WebView>(IdRes.webView)?.webChromeClient = FileChooserChromeClient()
    }

    inner class WalletJsInterface(act: WalletActivity) : WebJsBridge<WalletActivity>(act) {

        @JavascriptInterface
        override fun openUrl(url: String) {
            // add uid to url.
            val newUrl = "$url?uid=${SettingsStore.userId}"
            // If getActivity() returns null, no page is opened.
            val activity = getActivity()
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("url", newUrl)
            activity?.startActivity(intent)
        }

        @JavascriptInterface
        override fun syncWallet(type: Int, extra: Int) {
            // Runs on the JavaScript bridge thread, so updateBalance is called off the main
            // thread.
            getActivity()?.updateBalance(type)
        }
    }

    inner class ErrorHandlingWebViewClient : BaseWebViewClient() {

        /**
         * Gives the base client this fragment's context, which is null once the fragment is
         * detached.
         */
        override fun getContext(): Context? {
            return this@WalletWebFragment.context
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            // The WebView is hidden at once, and the error image is shown after a single
            // five-second timer whose subscription is kept in disposables.
            this@WalletWebFragment.view?.findViewById<WebView>(IdRes.webView)?.visibility = View.GONE
            disposables.add(Observable.timer(5, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Consumer<Long?> {
                        override fun accept(tick: Long?) {
                            this@WalletWebFragment.view?.findViewById<ImageView>(IdRes.iv_network_error)?.visibility = View.VISIBLE
                        }
                    }))
        }


    }

    inner class FileChooserChromeClient : WebChromeClient() {
        override fun onShowFileChooser(webView: WebView?,
                                       filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {

            // Double check that we don't have any existing callbacks
            if (this@WalletWebFragment.filePathCallback != null) {
                // An earlier request that was never answered gets null before it is replaced,
                // because the WebView waits on it.
                this@WalletWebFragment.filePathCallback?.onReceiveValue(null)
                this@WalletWebFragment.filePathCallback = null
            }
            this@WalletWebFragment.filePathCallback = filePathCallback
            openImageChooser()
            // Returning true tells the WebView that the app handles the chooser and will answer
            // through the callback.
            return true
        }
    }

    companion object {
        /**
         * The url may be null; onActivityCreated then shows the error image.
         */
        fun newInstance(url: String?): WalletWebFragment {
            return WalletWebFragment().apply {
                val bundle = Bundle()
                bundle.putString("url", url)
                arguments = bundle
            }
        }
    }
}
