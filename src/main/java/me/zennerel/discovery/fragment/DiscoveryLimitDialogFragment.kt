/*
 * Shows a limit message with a feed button and a close icon. newInstance stores the message in the
 * arguments. onViewCreated shows it only when it is non-empty, so a null or empty message leaves
 * the layout's own text in place. The feed button posts a SwitchTabEvent on the app EventBus and
 * then dismisses. Every dismissal clears AppState.isLocked.
 */
package me.zennerel.discovery.fragment

import keep.peiwo.peiwo.R
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.ItemMarker
import app.core.AppState
import app.event.EventBus
import kotlinx.android.synthetic.main.discovery_dialog_limit.*
import me.zennerel.core.event.call.SwitchTabEvent

class DiscoveryLimitDialogFragment : DialogFragment(), ItemMarker {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AnimDialogLoading)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.discovery_dialog_limit, container, false)
    }

    override fun onDismiss(dialogInterface: DialogInterface) {
        super.onDismiss(dialogInterface)
        AppState.isLocked = false
    }

    override fun onStart() {
        super.onStart()
        val dm = resources.displayMetrics
        // Sets the width to 80% of the screen, so 720 px gives 576 px; the height follows the
        // content.
        val dialogWidth = (dm.widthPixels * 0.8).toInt()
        dialog.window?.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument becomes an empty string and is skipped by the isEmpty check below.
        val msg = arguments?.getString("message") ?: ""
        if (!TextUtils.isEmpty(msg)) {
            tv_message.text = msg
        }
        btn_to_feed.setOnClickListener {
            // The event is posted before dismiss, and any subscriber to SwitchTabEvent carries out
            // the switch.
            EventBus.getDefault().post(SwitchTabEvent())
            dismiss()
        }
        iv_close.setOnClickListener { dismiss() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(message: String?): DiscoveryLimitDialogFragment {
            val fragment = DiscoveryLimitDialogFragment()
            val args = Bundle()
            args.putString("message", message)
            fragment.arguments = args
            return fragment
        }
    }
}
