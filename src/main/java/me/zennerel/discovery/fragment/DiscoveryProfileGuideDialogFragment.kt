/*
 * Shows a full-screen guide dialog that sends the user to the profile-editing screen, with its
 * fill-profile button and tip image placed at a vertical position passed in through newInstance.
 * The caller's y value travels in the arguments bundle and is read back in onViewCreated, where it
 * is turned into view coordinates. onStart sizes the window and turns on cancel by outside tap.
 * Tapping the button navigates and then dismisses, and every way of closing ends in onDismiss.
 */
package me.zennerel.discovery.fragment

import keep.peiwo.peiwo.R
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.core.AppState
import app.activitystack.navigate
import app.base.ItemMarker
import kotlinx.android.synthetic.main.discovery_dialog_guide_profile.*

class DiscoveryProfileGuideDialogFragment : DialogFragment(), ItemMarker {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setStyle only takes effect before the dialog is created, so it has to run here and not
        // in onStart or later.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AnimDialogLoading)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.discovery_dialog_guide_profile, container, false)

    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // Every dismissal path, including the button, a tap on the root view and a tap outside,
        // ends here and clears AppState.isLocked.
        AppState.isLocked = false
    }

    override fun onStart() {
        super.onStart()
        val dialogWindow = dialog.window
        // MATCH_PARENT is applied in onStart, once the dialog window exists, so the layout covers
        // the whole window and the button's y can be set directly.
        dialogWindow?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tv_fill_profile.setOnClickListener {
            // Navigation needs a live activity: if the fragment is detached the route is skipped,
            // but the dialog still dismisses.
            this@DiscoveryProfileGuideDialogFragment.activity?.let { navigate(it, "/user/UpdateProfileActivity") }
            dismiss()
        }
        // 点击其它区域取消
        view.setOnClickListener { dismiss() }

        val bundle = arguments
        if (null != bundle) {
            // 从Bundle拿到按钮坐标
            var y = bundle.getInt("button_y")
            // The status bar height falls back to 20dp in pixels when the system dimen is missing,
            // or to 0 if the activity is also null.
            var dp20 = 0
            activity?.let { dp20 = (20 * it.resources.displayMetrics.density).toInt() }
            var statusBarHeight = dp20
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                statusBarHeight = resources.getDimensionPixelSize(resourceId)
            }
            // Example: button_y 600 with a 72px status bar puts the button at y 528; at density 3
            // the tip image sits 90px higher, at 438.
            y -= statusBarHeight
            tv_fill_profile.y = y.toFloat()
            var dp30 = 0
            activity?.let { dp30 = (30 * it.resources.displayMetrics.density).toInt() }
            iv_fill_profile_tips.y = tv_fill_profile.y - dp30
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(buttonY: Int): DiscoveryProfileGuideDialogFragment {
            val fragment = DiscoveryProfileGuideDialogFragment()
            // The key must match the one read in onViewCreated; with no arguments the views keep
            // their layout positions.
            fragment.arguments = Bundle().apply { putInt("button_y", buttonY) }
            return fragment
        }
    }
}
