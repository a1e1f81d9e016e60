/*
 * Shows a bottom-anchored share dialog and passes each tap on one of its six share options to a
 * lazily created LarkRankSharePresenter. Only the copy-link option also closes the dialog; the
 * other five leave it open. newInstance packs the share data into the arguments Bundle under fixed
 * string keys, and this class never reads those keys back itself. onDestroy tells the presenter to
 * clean up before the fragment itself is torn down.
 */
package me.zennerel.larkmodule.fragment

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.call.R
import app.prefs.ViewIds
import app.lark.LarkRankSharePresenter
import me.zennerel.common.base.BaseDialogFragment

/**
 * Lark分享
 */
class LarkRankShareFragment : BaseDialogFragment() {
    /**
     * The lazy value is not synchronized. onDestroy reads it too, so a dialog closed without any
     * tap still builds the presenter just to destroy it.
     */
    val presenter: LarkRankSharePresenter by lazy(LazyThreadSafetyMode.NONE) {
        LarkRankSharePresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set here because DialogFragment builds its Dialog after onCreate, so a
        // later call would not affect the dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_BottomDialog_Dim)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        dialog.window?.let { window ->
            window.attributes?.let {
                // Gravity is set on the existing window attributes before the content view is
                // returned, which pins the dialog to the bottom edge.
                it.gravity = Gravity.BOTTOM
            }
        }
        return inflater.inflate(R.layout.common_dialog_share_type, container, false)
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // getDimension gives pixels as a float, and toInt truncates it. For example, 240.75 px
        // becomes a 240 px height with full screen width.
        val height = resources.getDimension(R.dimen.lark_share_dialog_height).toInt()
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height)
        dialog.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(ViewIds.tv_timeline).setOnClickListener {
            presenter.shareToWeChatMoments()
        }
        requireView().findViewById<TextView>(ViewIds.tv_wechat).setOnClickListener {
            presenter.shareToWeChat()
        }
        requireView().findViewById<TextView>(ViewIds.tv_qzone).setOnClickListener {
            presenter.shareToQZone()
        }
        requireView().findViewById<TextView>(ViewIds.tv_weibo).setOnClickListener {
            presenter.shareToWeibo()
        }
        requireView().findViewById<TextView>(ViewIds.tv_qq).setOnClickListener {
            presenter.shareToQQ()
        }
        requireView().findViewById<TextView>(ViewIds.tv_link).setOnClickListener {
            // The copy-link option is the only one that dismisses the dialog after calling the
            // presenter.
            presenter.copyLiveUrl()
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * These keys must match whatever reads the arguments. Null values are stored as null
         * rather than skipped.
         */
        fun newInstance(title: String?, content: String?, icon: String?, url: String?,
                        roomId: String?, grade: String?)
            = LarkRankShareFragment().apply {
            arguments = Bundle().apply {
                putString("share_title", title)
                putString("share_content", content)
                putString("share_icon", icon)
                putString("share_url", url)
                putString("room_id", roomId)
                putString("grade", grade)
            }
        }
    }
}
