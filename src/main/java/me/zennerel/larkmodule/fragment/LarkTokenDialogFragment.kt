/*
 * Shows a team token in a dialog with buttons that copy a text to the clipboard and then open
 * WeChat or QQ by package name. The token and text come from the arguments and are read in
 * onCreate. Both clicks are throttled through RxBinding. Their subscriptions go into a
 * CompositeDisposable, which onCreate must create before onViewCreated adds to it, and which
 * onDestroyView disposes. Any launch attempt dismisses the dialog first, and a failed launch shows
 * the given toast resource instead.
 */
package me.zennerel.larkmodule.fragment

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.base.ItemMarker
import app.ui.CustomToast
import app.util.UiUtils
import app.call.R
import app.prefs.StringIds
import app.prefs.ViewIds
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

class LarkTokenDialogFragment : DialogFragment(),
        ItemMarker, ImageOptionsProvider {
    /**
     * The token is only displayed; the content is what gets copied to the clipboard.
     */
    private var teamToken: String? = null
    private var content: String? = null
    private var disposables: CompositeDisposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        teamToken = arguments?.getString("team_token")
        content = arguments?.getString("content")
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AnimDialogLoading)
        disposables = CompositeDisposable()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.lark_fragment_token, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables?.dispose()
    }

    override fun onStart() {
        super.onStart()
        // Passing 0 clears the window animations that the style would otherwise apply when showing
        // or hiding.
        dialog.window?.setWindowAnimations(0)
        // Touches outside the dialog don't close it, so it closes through the close icon or
        // through a launch attempt.
        dialog.setCanceledOnTouchOutside(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // throttleFirst lets the first click through and drops the others for one second; taps at
        // 0 ms and 400 ms give one launch. Its timer runs on RxJava's computation scheduler, so
        // observeOn brings the handler back to the main thread for UI and clipboard work.
        disposables?.add(RxView.clicks(view.findViewById<TextView>(ViewIds.tv_open_wechat))
                .throttleFirst(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // A null content skips the whole handler, so nothing is copied or launched and
                    // the dialog stays open.
                    content?.let {
                        UiUtils.setClipboardText(it)
                        launchApp("com.tencent.mm", StringIds.toast_wechat_not_installed)
                    }
                }))

        disposables?.add(RxView.clicks(view.findViewById<TextView>(ViewIds.tv_open_qq))
                .throttleFirst(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    content?.let{
                        UiUtils.setClipboardText(it)
                        launchApp("com.tencent.mobileqq", StringIds.toast_qq_not_installed)
                    }
                }))

        view.findViewById<ImageView>(ViewIds.iv_close).setOnClickListener {
            dismiss()
        }
        // A null token leaves the TextView empty.
        view.findViewById<TextView>(ViewIds.tv_lark_token).text = teamToken
    }

    /**
     * Dismisses before trying the launch, so the dialog closes whether or not the target app
     * opens.
     */
    private fun launchApp(packageil: String, text: Int) {
        dismiss()
        try {
            // getLaunchIntentForPackage returns null when the package has no launch entry. The
            // resulting null launch intent, like any other exception here, falls through to the
            // catch.
            val launchIntent = context?.packageManager?.getLaunchIntentForPackage(packageil)
            startActivity(launchIntent)
        } catch (e: Exception) {
            CustomToast.showResource(context, text, 0)
        }
    }

    companion object {
        fun newInstance(teamToken: String?, content: String?) = LarkTokenDialogFragment().apply {
            arguments = Bundle().apply {
                putString("team_token", teamToken)
                putString("content", content)
            }
        }
    }
}
