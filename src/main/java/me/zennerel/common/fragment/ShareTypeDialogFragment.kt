/*
 * Shows a bottom-anchored sheet of share targets; each tapped row passes its SharePlatform value
 * to the hosting WebViewActivity through bindChannel and then closes the sheet. The style is set
 * in onCreate, the gravity in onCreateView, and the window size and outside-touch cancelling in
 * onStart, once the dialog window is in place.
 */
package me.zennerel.common.fragment

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import me.obvenia.peiwo.R.dimen as DimenRes
import me.obvenia.peiwo.R.id as IdRes
import me.obvenia.peiwo.R.layout as LayoutRes
import me.obvenia.peiwo.R.style as StyleRes
import app.model.types.SharePlatform
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.common.base.BaseDialogFragment

class ShareTypeDialogFragment : BaseDialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run in onCreate, before the dialog is built, because setStyle has no effect on a
        // dialog that already exists.
        setStyle(DialogFragment.STYLE_NO_TITLE, StyleRes.AppTheme_BottomDialog_Dim)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog.window?.attributes?.gravity = Gravity.BOTTOM
        return inflater.inflate(LayoutRes.common_dialog_share_type, container, false)
    }

    override fun onStart() {
        super.onStart()
        val dialogHeight = resources.getDimension(DimenRes.web_share_height).toInt()
        // Done in onStart, when the dialog window is in place; the width spans the screen and the
        // height comes from the web_share_height dimension resource.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, dialogHeight)
        dialog.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the host is not a WebViewActivity, the as? cast yields null, so a tap only dismisses
        // the sheet and no channel is chosen; the same holds for every row below.
        view.findViewById<TextView>(IdRes.tv_timeline).setOnClickListener {
            (activity as? WebViewActivity)?.bindChannel(SharePlatform.PENYOUQUAN)
            dismiss()
        }
        view.findViewById<TextView>(IdRes.tv_wechat).setOnClickListener {
            (activity as? WebViewActivity)?.bindChannel(SharePlatform.WECHAT)
            dismiss()
        }
        view.findViewById<TextView>(IdRes.tv_qzone).setOnClickListener {
            (activity as? WebViewActivity)?.bindChannel(SharePlatform.QZONE)
            dismiss()
        }
        view.findViewById<TextView>(IdRes.tv_weibo).setOnClickListener {
            (activity as? WebViewActivity)?.bindChannel(SharePlatform.WEIBO)
            dismiss()
        }
        view.findViewById<TextView>(IdRes.tv_qq).setOnClickListener {
            (activity as? WebViewActivity)?.bindChannel(SharePlatform.QQ)
            dismiss()
        }
        view.findViewById<TextView>(IdRes.tv_link).setOnClickListener {
            (activity as? WebViewActivity)?.bindChannel(SharePlatform.CLIPPER)
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Takes no arguments, so recreating the fragment needs no Bundle.
         */
        fun newInstance(): ShareTypeDialogFragment {
            return ShareTypeDialogFragment()
        }
    }
}
