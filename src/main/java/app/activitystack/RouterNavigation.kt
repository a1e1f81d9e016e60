/*
 * Kotlin wrappers around ARouter's build-then-navigation chain, each opening the route at path
 * with an optional Bundle of extras and optional intent flags. The Activity extensions navigate
 * from the receiver activity, while the top-level functions take any Context.
 */
package app.activitystack

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.alibaba.android.arouter.launcher.ARouter

fun Activity.navigate(path: String) {
    ARouter.getInstance()
        .build(path)
        .navigation(this)
}

fun Activity.navigate(path: String, bundle: Bundle) {
    ARouter.getInstance()
        .build(path)
        .with(bundle)
        .navigation(this)
}

/**
 * Extras from bundle and flags are applied to the same Postcard before navigation(this) starts the
 * route.
 */
fun Activity.navigate(path: String, bundle: Bundle, flags: Int) {
    ARouter.getInstance()
        .build(path)
        .with(bundle)
        .withFlags(flags)
        .navigation(this)
}

fun Activity.navigate(path: String, flags: Int) {
    ARouter.getInstance()
        .build(path)
        .withFlags(flags)
        .navigation(this)
}

fun navigate(context: Context, path: String, flags: Int) {
    ARouter.getInstance()
        .build(path)
        .withFlags(flags)
        .navigation(context)
}

fun navigate(context: Context, path: String) {
    ARouter.getInstance()
        .build(path)
        .navigation(context)
}

fun navigate(context: Context, path: String, bundle: Bundle) {
    ARouter.getInstance()
        .build(path)
        .with(bundle)
        .navigation(context)
}
