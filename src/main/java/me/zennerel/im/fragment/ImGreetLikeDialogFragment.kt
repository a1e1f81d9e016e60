/*
 * Dialog that shows the user's avatar and records a spoken greeting, then uploads it. newInstance
 * stores the avatar and source in arguments, and onCreate reads them. bindListeners ties the
 * GreetAudioRecordView to the restart and send controls, which stay locked until a recording
 * finishes or recognition succeeds. The lazily created presenter requests permissions, gets their
 * results and uploads the audio. FeatureSwitch.isDisabled() decides the style, the way the
 * controls are locked (disabled or hidden) and the window layout (full-width bottom sheet or 80%
 * wide).
 */
package me.zennerel.im.fragment

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import app.base.ImageOptionsProvider
import app.base.ItemMarker
import app.core.FeatureSwitch
import me.zennerel.im.R
import de.hdodenhof.circleimageview.CircleImageView
import im.presenter.GreetLikePresenter
import app.base.buildAvatarUrl
import me.zennerel.common.base.BaseDialogFragment
import me.zennerel.common.widget.GreetAudioRecordView

class ImGreetLikeDialogFragment : BaseDialogFragment(), ItemMarker, ImageOptionsProvider {

    /**
     * Created the first time a listener or the permission callback uses it; NONE mode adds no
     * locking, so use it only from the main thread.
     */
    val presenter: GreetLikePresenter by lazy(LazyThreadSafetyMode.NONE) { GreetLikePresenter(this) }
    private var avatar: String? = null
    private var greetingSource: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing values become "", so neither field is null after onCreate.
        avatar = arguments?.getString(AvatarKeyName) ?: ""
        greetingSource = arguments?.getString(SourceKeyName) ?: ""

        // FeatureSwitch.isDisabled() also decides how the controls are gated and how the window is laid
        // out in onStart. Keep these three branches in step.
        if (FeatureSwitch.isDisabled()) {
            setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_BottomDialog_Dim)
        } else {
            setStyle(DialogFragment.STYLE_NORMAL, R.style.AnimDialogLoading)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        context?.let {
            // Asks buildAvatarUrl for a size of 64 and skips loading when no context is attached.
            Glide.with(it).load(buildAvatarUrl(avatar, 64, it)).apply(getRequestOptions())
                    .into(requireView().findViewById<CircleImageView>(R.id.crv_drawer_avatar))
        }
        bindListeners()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.im_dialog_greet_like, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the recorder view before clearViewCache runs.
        requireView().findViewById<GreetAudioRecordView>(R.id.irv_audio).release()
        clearViewCache()
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A result for a request made through presenter.requestPermission comes back here, tagged
        // "greeting".
        presenter.handlePermissionResult(activity, "greeting", requestCode, permissions, grantResults)
    }

    private fun bindListeners() {
        requireView().findViewById<ImageView>(R.id.iv_close_dialog).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<GreetAudioRecordView>(R.id.irv_audio).setOnAudioRecordListener(object : GreetAudioRecordView.AudioRecordListener {
            override fun onRecognizeFinish(isSuccess: Boolean) {
                // A failed recognition leaves the controls in their current state.
                if (isSuccess) {
                    enableAudioControls()
                }
            }

            override fun onPermissionDenied(permissionCode: Int) {
                // The denied permission's code goes to the presenter, whose request ends in
                // onRequestPermissionsResult.
                presenter.requestPermission(permissionCode)
            }

            override fun onRecordFinish(recordFilePath: String, duration: Int) {
                enableAudioControls()
            }

            override fun onRecordCancel() {
                // Cancelling locks restart and send again.
                disableAudioControls()
            }
        })
        requireView().findViewById<TextView>(R.id.tv_audio_restart).setOnClickListener {
            // Resetting does not lock the controls here; they stay as they were until the next
            // listener event.
            requireView().findViewById<GreetAudioRecordView>(R.id.irv_audio).reset()
        }
        requireView().findViewById<TextView>(R.id.tv_audio_send).setOnClickListener {
            // The path, text and duration are read from the recorder when send is tapped, so they
            // reflect the latest recording.
            presenter.uploadAudio(
                    requireView().findViewById<GreetAudioRecordView>(R.id.irv_audio).recordFilePath,
                    requireView().findViewById<GreetAudioRecordView>(R.id.irv_audio).audioContent,
                    requireView().findViewById<GreetAudioRecordView>(R.id.irv_audio).duration,
                    greetingSource
            )
        }
        // The controls start locked until the first recording finishes or recognition succeeds.
        disableAudioControls()
    }

    private fun disableAudioControls() {
        // With the switch disabled, the row and both buttons stay visible but are greyed out;
        // otherwise the whole row is hidden.
        if (FeatureSwitch.isDisabled()) {
            view?.findViewById<LinearLayout>(R.id.ll_audio_restart_and_send)?.isEnabled = false
            view?.findViewById<TextView>(R.id.tv_audio_restart)?.isEnabled = false
            view?.findViewById<TextView>(R.id.tv_audio_send)?.isEnabled = false
        } else {
            view?.findViewById<LinearLayout>(R.id.ll_audio_restart_and_send)?.visibility = android.view.View.GONE
        }
    }

    private fun enableAudioControls() {
        if (FeatureSwitch.isDisabled()) {
            view?.findViewById<LinearLayout>(R.id.ll_audio_restart_and_send)?.isEnabled = true
            view?.findViewById<TextView>(R.id.tv_audio_restart)?.isEnabled = true
            view?.findViewById<TextView>(R.id.tv_audio_send)?.isEnabled = true
        } else {
            view?.findViewById<LinearLayout>(R.id.ll_audio_restart_and_send)?.visibility = android.view.View.VISIBLE
        }
    }

    override fun onStart() {
        super.onStart()
        if (FeatureSwitch.isDisabled()) {
            // Bottom-sheet layout, matching the style chosen in onCreate.
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.window?.setGravity(Gravity.BOTTOM)
        } else {
            resources.displayMetrics.widthPixels.let {
                // For example, a screen 1080 px wide gives a window 864 px wide.
                val width: Int = (it * 0.8).toInt()
                val window = dialog.window
                window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            }

        }
        // In both layouts, a tap outside closes the dialog.
        dialog.setCanceledOnTouchOutside(true)

    }

    companion object LikeFragmentFactory {

        /**
         * Either value may be null; onCreate turns a missing value into "".
         */
        fun newInstance(avatar: String?, greetingSource: String?): ImGreetLikeDialogFragment {
            return ImGreetLikeDialogFragment().also { fragment ->
                Bundle().apply {
                    putString(AvatarKeyName, avatar)
                    putString(SourceKeyName, greetingSource)
                }.let {
                    fragment.arguments = it
                }
            }
        }

        /**
         * Keys shared by newInstance and onCreate.
         */
        private const val AvatarKeyName = "avatar"
        private const val SourceKeyName = "greetingSource"
    }

}
