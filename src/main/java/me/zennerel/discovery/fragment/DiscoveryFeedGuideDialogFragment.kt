/*
 * Guides the user through recording a short voice clip and submitting it, while a lazily created
 * DiscoveryFeedGuidePresenter handles the upload, permission requests, guide tips and tracking.
 * Once the view exists, initListeners ties the recorder's callbacks to whether the commit button
 * is enabled. A commit tap hands the recorder's file path, recognised content and duration to the
 * presenter. When the view is torn down, the presenter is detached and the recorder released. On
 * dismissal, an unsubmitted dialog is tracked as a bounce and AppState.isLocked is cleared.
 */
package me.zennerel.discovery.fragment

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.base.ItemMarker
import app.core.AppState
import discovery.feed.guide.DiscoveryFeedGuidePresenter
import keep.peiwo.peiwo.R
import kotlinx.android.synthetic.main.discovery_dialog_guide_moments.*
import me.zennerel.common.base.BaseDialogFragment
import me.zennerel.discovery.widget.ExploreAudioRecordView
import me.zennerel.discovery.widget.GradientTextView
import java.util.ArrayList

class DiscoveryFeedGuideDialogFragment : BaseDialogFragment(), ItemMarker {

    /**
     * Built on first access with LazyThreadSafetyMode.NONE, so it is meant for main-thread use
     * only; it keeps a reference to this fragment until detach runs in onDestroyView.
     */
    val presenter by lazy(LazyThreadSafetyMode.NONE) { DiscoveryFeedGuidePresenter(this) }

    // When not set, dismissing the dialog is tracked as a bounce
    var submitted: Boolean = false

    var onFeedCompleteListener: FeedCompleteListener? = null

    fun initListeners() {
        // Recognition success or a completed recording enables the commit button, and a stop
        // disables it, so the button's final state depends on which callback arrives last.
        online_audio_record.setOnAudioRecordListener(object : ExploreAudioRecordView.OnAudioRecordListener {
            override fun onRecognizeResult(successful: Boolean) {
                if (successful) {
                    tv_online_audio_commit?.isEnabled = true
                }
            }

            override fun onRecordStart() {
            }

            override fun onRecordStop() {
                tv_online_audio_commit?.isEnabled = false
            }

            override fun onRecordComplete(path: String, duration: Int) {
                tv_online_audio_commit?.isEnabled = true
            }

            override fun onRecordError(error: Int) {
                // Recorder errors go straight to the presenter's permission request, carrying the
                // raw error code.
                presenter.requestPermission(error)
            }
        })
        iv_online_audio_close.setOnClickListener { dismiss() }

        tv_online_audio_commit.setOnClickListener {
            presenter.uploadVoice(online_audio_record.recordFilePath, online_audio_record.audioContent, online_audio_record.duration)
        }
    }

    /**
     * Disables the commit button during an upload so a second tap cannot start another uploadVoice
     * call; showSubmitIdle restores both the label and the enabled state.
     */
    fun showSubmitting() {
        tv_online_audio_commit.text = "提交中..."
        tv_online_audio_commit.isEnabled = false
    }

    fun showSubmitIdle() {
        tv_online_audio_commit.text = "提交"
        tv_online_audio_commit.isEnabled = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AnimDialogLoading)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.discovery_dialog_guide_moments, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detach()
        online_audio_record.release()
    }

    override fun onDismiss(dialogInterface: DialogInterface) {
        super.onDismiss(dialogInterface)
        // A dismissal before submitted is set is tracked as a bounce, with empty strings and a
        // zero value.
        if (!submitted) presenter.trackExpressFeed("", "", 0, "bounce")
        AppState.isLocked = false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        presenter.handlePermissionResult(activity, "explore", requestCode, permissions, grantResults)
    }

    override fun onStart() {
        super.onStart()
        val dm = resources.displayMetrics
        // Sets the width to 80% of the screen, so 1080 px gives 864 px; the height follows the
        // content.
        val dialogWidth = (dm.widthPixels * 0.8).toInt()
        dialog.window?.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListeners()
        // Listeners are wired before the presenter starts the guide tips.
        presenter.startGuideTips()
    }

    fun setShareText(text: String) {
        tv_online_audio_share.setText(text)
    }

    fun initShareSwitcher() {
        // Each child view the share switcher asks for is a centred, single-line gradient text at
        // 12sp that ellipsizes at the end; without a context the factory returns null.
        tv_online_audio_share.setFactory {
            context?.let {
                val textView = GradientTextView(it)
                textView.setColor(Color.parseColor("#4AA5E9"), Color.parseColor("#9EA4F4"))
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                textView.maxLines = 1
                textView.ellipsize = TextUtils.TruncateAt.END
                textView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.CENTER
                }
                textView
            }
        }
    }

    interface FeedCompleteListener {
        fun onFeedComplete()
    }

    companion object {
        fun newInstance(guideTips: ArrayList<String>?): DiscoveryFeedGuideDialogFragment {
            val dialogFragment = DiscoveryFeedGuideDialogFragment()
            val bundle = Bundle()
            bundle.putStringArrayList("guide_tips", guideTips)
            dialogFragment.arguments = bundle
            return dialogFragment
        }
    }
}
