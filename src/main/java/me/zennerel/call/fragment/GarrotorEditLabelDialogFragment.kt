/*
 * Shows a dialog with a label-editing action and tells the hosting GarrotorActivity how the dialog
 * ended. A click on the label text sets labelEdited and calls restartMatching. Any other way of
 * closing, such as a tap outside, reaches onDismiss with the flag still false and calls
 * releaseCall instead.
 */
package me.zennerel.call.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.call.R
import app.call.ViewIds
import me.zennerel.call.activity.GarrotorActivity

/**
 * 通话页-适当写几个标签dialog
 */
class GarrotorEditLabelDialogFragment : DialogFragment() {

    /**
     * Checked in onDismiss to decide whether the call is released; only the label click sets it to
     * true.
     */
    private var labelEdited = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AnimDialogLoading_LiveDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.call_dialog_garrotor_edit_label, container, false)
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        if (!labelEdited) {
            // The as? cast gives null for any other host, so releaseCall is skipped there.
            val acty = activity as? GarrotorActivity
            acty?.releaseCall()
        }
    }

    override fun onStart() {
        super.onStart()
        dialog.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(ViewIds.tv_edit_label).setOnClickListener {
            dismissAllowingStateLoss()
            // The flag is set on this path so that onDismiss does not release the call while
            // matching restarts.
            labelEdited = true //点击标签
            val acty = activity as? GarrotorActivity
            acty?.restartMatching()
        }
    }

    companion object {
        fun newInstance() = GarrotorEditLabelDialogFragment()
    }
}
