/*
 * Shows a bottom-styled dialog listing report reasons and hands the user's pick to the hosting
 * GarrotorActivity. newInstance stores the list in the arguments under "reportReasons".
 * onViewCreated reads the list back, closes at once if it is missing or empty, and otherwise binds
 * it to a vertical RecyclerView through ReportReasonAdapter. The adapter's click callback goes to
 * onReasonSelected, which either opens the activity's custom-reason dialog or finishes with the
 * chosen position, and then closes the dialog. The cancel text closes the dialog without calling
 * the activity.
 */
package me.zennerel.call.fragment

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.call.R
import app.call.ViewIds
import app.call.history.ReportReasonAdapter
import app.base.ItemMarker
import me.zennerel.call.activity.GarrotorActivity
import me.zennerel.core.model.setting.Reason

class GarrotorChangeDialogFragment : DialogFragment(), ItemMarker {

    /**
     * Set only in onViewCreated from the arguments; it stays null when the bundle or its
     * "reportReasons" entry is absent.
     */
    private var reasons: ArrayList<Reason>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_BottomDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.call_dialog_garrotor_spam, container, false)
    }

    override fun onStart() {
        super.onStart()
        val dm = resources.displayMetrics
        // The width is set in onStart, once the dialog window exists, to 80% of the screen width
        // with the height wrapping content; on a 1080 px wide screen this gives (1080 *
        // 0.8).toInt() = 864 px.
        val width = (dm.widthPixels * 0.8).toInt()
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        reasons = arguments?.getParcelableArrayList("reportReasons")
        // With no reasons, no adapter is built and nothing reaches the activity; the dialog just
        // closes.
        if (reasons == null || reasons!!.size == 0) {
            dismiss()
            return
        }
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        val recycler = view.findViewById<RecyclerView>(ViewIds.recycler_reason)
        recycler.layoutManager = layoutManager
        // The adapter reports each click as a position plus a custom flag, and both are passed
        // unchanged to onReasonSelected.
        recycler.adapter = ReportReasonAdapter(context ?: throw RuntimeException(), reasons!!) { position, isCustom -> onReasonSelected(position, isCustom) }
        view.findViewById<TextView>(ViewIds.tv_cancel).setOnClickListener { dismissAllowingStateLoss() }
    }

    private fun onReasonSelected(position: Int, isCustom: Boolean) {
        if (activity is GarrotorActivity) {
            // Only the pair position 1 with isCustom true opens the custom-reason dialog; for
            // example (1, false) or (3, true) both call finishWithReason with an empty text.
            if (position == 1 && isCustom)
                (activity as GarrotorActivity).showCustomReasonDialog()
            else
                (activity as GarrotorActivity).finishWithReason(position, isCustom, "")
        }
        // Runs even when the host is not GarrotorActivity, so the dialog always closes after a
        // pick.
        dismissAllowingStateLoss()
    }

    companion object {
        /**
         * The key must match the one onViewCreated reads, or the dialog closes as soon as its view
         * is created.
         */
        fun newInstance(reasons: ArrayList<Reason>): GarrotorChangeDialogFragment {
            val fragment = GarrotorChangeDialogFragment()
            val args = Bundle()
            args.putParcelableArrayList("reportReasons", reasons)
            fragment.arguments = args
            return fragment
        }

    }
}
