/*
 * Offers a small dialog of duration choices for acting on one guest, created through newInstance
 * with the guest's id and name in its arguments. onCreate reads them back into fields, and
 * onActivityCreated wires the option views. A tap forwards the chosen code, id and name to
 * LiveActivity.requestGuestAction, then closes the dialog. The window is sized to 80% of the
 * screen width and closes on an outside touch.
 */
package me.zennerel.live.fragment

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.base.ItemMarker
import me.obvenia.peiwo.R.layout as LayoutIds
import me.obvenia.peiwo.R.style as StyleIds
import app.drawable.ViewIds
import me.zennerel.live.activity.LiveActivity

class LiveKickingPeopleDurationDialogFragment : DialogFragment(), ItemMarker {
    /**
     * Read from the arguments in onCreate; defaults to 0 and an empty string when the arguments
     * are missing.
     */
    private var guestId: Int = 0
    var guestName: String = ""

    companion object {
        fun newInstance(guestId: Int, guestName: String): LiveKickingPeopleDurationDialogFragment {
            val fragment = LiveKickingPeopleDurationDialogFragment()
            val bundle = Bundle()
            bundle.putInt("guestId", guestId)
            // The name is stored under the key selfName, and onCreate reads that same key, so the
            // two must change together.
            bundle.putString("selfName", guestName)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Only dismisses when the host is not a LiveActivity.
     */
    fun onDurationSelected(duration: Int) {
        val activity = activity
        (activity as? LiveActivity)?.requestGuestAction(duration, guestId, guestName)
        dismiss()
    }

    fun bindClickListeners() {
        // Each option passes a fixed code: five gives 1, thirty gives 2 and all_time gives 3,
        // while cancel only dismisses.
        view?.findViewById<TextView>(ViewIds.five)?.setOnClickListener { onDurationSelected(1) }
        view?.findViewById<TextView>(ViewIds.thirty)?.setOnClickListener { onDurationSelected(2) }
        view?.findViewById<TextView>(ViewIds.all_time)?.setOnClickListener { onDurationSelected(3) }
        view?.findViewById<TextView>(ViewIds.tv_cancel_diss)?.setOnClickListener { v -> dismiss() }
    }

    /**
     * Bound here because the view inflated in onCreateView exists by this point, so the
     * findViewById lookups can succeed.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        bindClickListeners()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = arguments
        this.guestId = arguments?.getInt("guestId") ?: 0
        this.guestName = arguments?.getString("selfName") ?: ""
        setStyle(0, StyleIds.AnimDialogLoading)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutIds.live_fragment_kicking_people_duration, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Width is 80% of the display, truncated: a 1080 px wide screen gives 864 px, with height
        // passed as -2.
        val i = (resources.displayMetrics.widthPixels.toDouble() * 0.8).toInt()
        dialog?.window?.setLayout(i, -2)
        dialog?.setCanceledOnTouchOutside(true)
    }

}
