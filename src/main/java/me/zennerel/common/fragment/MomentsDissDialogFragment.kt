/*
 * Shows a list of reasons for dismissing a moment and reports the chosen position, plus a show
 * flag, to the host. The list arrives as a parcelable argument and is read in onViewCreated before
 * the RecyclerView is built. It feeds a ReasonAdapter, whose click callback supplies both values.
 * A position of -1 closes the dialog without notifying anyone; any other position goes to the
 * listener set by setOnDissTypeChangedListener, and then the dialog dismisses.
 */
package me.zennerel.common.fragment

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.shared.core.R
import app.picker.adapter.ReasonAdapter
import kotlinx.android.synthetic.main.common_dialog_moments_diss.*
import me.zennerel.core.model.setting.Reason

class MomentsDissDialogFragment : DialogFragment() {

    companion object {

        fun newInstance(reasonReasonList: ArrayList<Reason>): MomentsDissDialogFragment {
            val fragment = MomentsDissDialogFragment()
            val args = Bundle()
            args.putParcelableArrayList("diss_reasons", reasonReasonList)
            fragment.arguments = args
            return fragment
        }

    }

    private var dissTypeListener: ((diss: Int, show: Boolean) -> Unit)? = null

    /**
     * loadReasons replaces this with the argument list, or with null when there are no arguments
     * or no such key.
     */
    private var dissReasons: ArrayList<Reason>? = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.common_dialog_moments_diss, container, false)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(0, R.style.AnimDialogLoading)
    }

    override fun onStart() {
        super.onStart()
        // The width is 90% of the screen, for example 972 px on a 1080 px display, and the height
        // wraps its content.
        val width = (resources.displayMetrics.widthPixels * 0.90).toInt()
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadReasons()
        setupRecyclerView()
    }

    private fun loadReasons() {
        val args = arguments

        dissReasons = args?.getParcelableArrayList("diss_reasons")
    }

    private fun setupRecyclerView() {
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        rcl_greeting_diss.layoutManager = linearLayoutManager
        // When the fragment has no activity, no adapter is attached and the list stays empty;
        // unlike the delete-friend dialog, nothing throws.
        activity?.let {
            val adapter = ReasonAdapter(it, item_click = { position, show ->
                // A position of -1 only closes the dialog
                if (position == -1) {
                    dismiss()
                } else {
                    // Every position other than -1 reaches the listener together with its show
                    // flag, so a tap reported as (1, true) arrives as (1, true).
                    if (show && position == 1)
                        dispatchDissReason(1, show)
                    else
                        dispatchDissReason(position, show)
                }
            })
            adapter.setData(dissReasons)
            rcl_greeting_diss.adapter = adapter
        }

        tv_cancel_diss?.setOnClickListener {
            dismiss()
        }
    }

    fun setOnDissTypeChangedListener(l: (diss: Int, show: Boolean) -> Unit) {
        this.dissTypeListener = l
    }

    /**
     * If no listener is set, the choice is dropped and the dialog just closes.
     */
    private fun dispatchDissReason(reason: Int, show: Boolean) {
        this.dissTypeListener?.invoke(reason, show)
        dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
