/*
 * Shows a bottom dialog of share targets for a live session and passes each choice to a
 * ScreenRecordSharePresenter built lazily from the fragment arguments. Copying the link and
 * starting a screen recording share also close the dialog, while the other targets leave it open.
 */
package me.zennerel.live.fragment

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.live_dialog_share.*
import me.zennerel.live.R
import app.live.presenter.ScreenRecordSharePresenter

/**
 * 直播间分享课程视图
 */
class LiveShareDialogFragment : DialogFragment() {
    /**
     * Created on first access with the values stored by newInstance; missing values fall back to
     * an empty id and false, and name and avatar may be null.
     */
    val presenter: ScreenRecordSharePresenter by lazy(LazyThreadSafetyMode.NONE) {
        ScreenRecordSharePresenter(this, arguments?.getString("liveId") ?: "", arguments?.getBoolean("isOwner")
                ?: false, arguments?.getString("ownerName"), arguments?.getString("ownerAvatar"))
    }

    companion object {
        /**
         * Arguments are kept in the bundle under the keys the presenter factory reads, so they
         * survive fragment recreation.
         */
        fun newInstance(liveId: String?, isOwner: Boolean, ownerName: String?, ownerAvatar: String?): LiveShareDialogFragment {
            return LiveShareDialogFragment().apply { arguments = Bundle().apply {
                putString("liveId", liveId)
                putBoolean("isOwner", isOwner)
                putString("ownerName", ownerName)
                putString("ownerAvatar", ownerAvatar)
            } }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_BottomDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Anchors the window to the bottom edge, matching the bottom dialog style set in onCreate.
        dialog.window?.attributes?.gravity = Gravity.BOTTOM
        return inflater.inflate(R.layout.live_dialog_share, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tv_timeline.setOnClickListener { this@LiveShareDialogFragment.presenter.shareToWeChatMoments() }
        tv_wechat.setOnClickListener { this@LiveShareDialogFragment.presenter.shareToWeChat() }
        tv_qzone.setOnClickListener { this@LiveShareDialogFragment.presenter.shareToQZone() }
        tv_weibo.setOnClickListener { this@LiveShareDialogFragment.presenter.shareToWeibo() }
        tv_qq.setOnClickListener { this@LiveShareDialogFragment.presenter.shareToQQ() }
        tv_link.setOnClickListener {
            this@LiveShareDialogFragment.presenter.copyLiveUrl()
            dismiss()
        }
        tv_record.setOnClickListener {
            this@LiveShareDialogFragment.presenter.startScreenRecordShare()
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        // Full width, with a fixed height from the live_share_dialog_height dimension, truncated
        // to whole pixels by toInt.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                resources.getDimension(R.dimen.live_share_dialog_height).toInt())
        dialog.setCanceledOnTouchOutside(true)
    }

    override fun onDestroy() {
        // The presenter is released before the fragment's own teardown; if nothing has used it
        // yet, this call creates it first.
        presenter.onDestroy()
        super.onDestroy()
    }
}
