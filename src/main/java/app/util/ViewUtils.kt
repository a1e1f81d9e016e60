/*
 * Extension helpers for Android views and contexts: status bar layout, WebView configuration,
 * drawable bounds, random list picks, and shortcuts to the window manager and display metrics.
 */
package app.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v4.content.ContextCompat
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import app.core.AppConfig
import app.device.monitor.NetworkManager
import java.util.NoSuchElementException
import java.util.Random

/**
 * On API 21 and above, sets the status bar color and lets content draw beneath the status bar
 * while keeping stable insets; on older versions nothing changes.
 */
fun Activity.layoutFullScreenSupport(colorRes: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        window?.statusBarColor = ContextCompat.getColor(this, colorRes)
        window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
    }
}

inline val Context.windowManager: WindowManager
    get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager

@SuppressLint("SetJavaScriptEnabled")
fun WebView.setupWithSettings() {
    settings.apply {
        // This value is overwritten by the network check below, which decides the final cache
        // mode.
        cacheMode = WebSettings.LOAD_NO_CACHE
        setUseWideViewPort(true)
        setLoadWithOverviewMode(true)
        setSupportZoom(true)
        setBuiltInZoomControls(true)
        javaScriptEnabled = true
        setJavaScriptCanOpenWindowsAutomatically(true)
        setDomStorageEnabled(true)
        setDatabaseEnabled(true)
        setAppCacheEnabled(true)
        defaultTextEncodingName = "utf-8"
        setLoadsImagesAutomatically(true)
        layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        // While online, pages always load from the network. While offline, cached copies are used
        // when present, and otherwise the network is tried.
        if (NetworkManager.isNetworkConnected(context)) {
            cacheMode = WebSettings.LOAD_NO_CACHE
        } else {
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
            AppConfig.debugEnabled) {
        // The setting is static, so remote debugging is enabled for every WebView in the process.
        // It applies only on API 19 and above and only when AppConfig.debugEnabled is true.
        WebView.setWebContentsDebuggingEnabled(true)
    }
}

fun getDrawableWithBounds(resId: Int, context: Context): Drawable? {
    return ContextCompat.getDrawable(context, resId)?.apply {
        // Bounds taken from the drawable's minimum size are needed where a drawable gets no
        // automatic sizing, such as TextView.setCompoundDrawables. A null from getDrawable is
        // passed through unchanged.
        setBounds(0, 0, minimumWidth, minimumHeight)
    }
}

fun <T> List<T>.randomElem(): T {
    if (this.isEmpty()) throw NoSuchElementException("List is empty.")
    // nextInt(size) yields 0 to size-1, so a list of 3 gives index 0, 1 or 2; a new Random is
    // created on each call.
    return this[Random().nextInt(this.size)]
}

inline val Context.displayMetrics: DisplayMetrics
    get() = resources.displayMetrics
