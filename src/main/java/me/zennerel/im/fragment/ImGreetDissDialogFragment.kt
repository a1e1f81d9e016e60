/*
 * Dialog that lists the reasons for turning a greeting down and passes the one picked to the host
 * GreetListActivity. newInstance packs userId, source and the reason list into arguments.
 * onViewCreated reads them back, then builds the RecyclerView with a DissReasonAdapter, so the
 * arguments must be read before the list is set up. The adapter's callback either closes the
 * dialog and opens the activity's reason dialog, or sends the reason straight away and closes.
 * onStart sizes the window to 90% of the screen width.
 */
package me.zennerel.im.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import me.zennerel.im.R
import app.im.adapter.DissReasonAdapter
import me.zennerel.common.base.BaseDialogFragment
import me.zennerel.core.model.setting.Reason
import me.zennerel.im.activity.GreetListActivity

class ImGreetDissDialogFragment : BaseDialogFragment() {
    private var userId: Int = 0
    private var source: String? = null
    /**
     * Replaced in readArguments; if the "reasons" key is absent, getParcelableArrayList gives null
     * and that null reaches setData.
     */
    private var reasons: java.util.ArrayList<Reason>? = java.util.ArrayList()

    /**
     * A missing userId falls back to 0, and a missing source stays null.
     */
    private fun readArguments() {
        arguments?.let {
            userId = it.getInt("userId", 0)
            reasons = it.getParcelableArrayList("reasons")
            source = it.getString("source")
        }
    }

    private fun setupReasonList() {
        val layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        val dissReasonList = requireView().findViewById<RecyclerView>(R.id.rcl_greeting_diss).apply {
            this.layoutManager = layoutManager
        }
        // The adapter is built with the activity, so a detached fragment throws here instead of
        // showing an empty list.
        val activity = activity ?: throw java.lang.RuntimeException()

        // The host activity is looked up again when a reason is picked
        val callback: (id: Int, otherReason: Boolean) -> Unit = { id, otherReason ->
            if (otherReason && id == 1) {
                (this@ImGreetDissDialogFragment.activity as? GreetListActivity)?.apply {
                    // This runs only when the callback gets otherReason with id 1, and only if the
                    // host is a GreetListActivity; with any other host nothing runs and the dialog
                    // stays open.
                    dismiss()
                    showReasonDialog(this@ImGreetDissDialogFragment.userId, source)
                }
            } else {
                (this@ImGreetDissDialogFragment.activity as? GreetListActivity)?.sendReason(id, "", userId, otherReason, source)
                // Every other pick sends an empty text and dismisses, even when the host is not a
                // GreetListActivity and nothing is sent.
                dismiss()
            }
        }
        val adapter = DissReasonAdapter(activity, callback)
        requireView().findViewById<TextView>(R.id.tv_cancel_diss).apply {
            setOnClickListener { dismiss() }
        }
        // The reasons read from the arguments are handed to the adapter before it is attached to
        // the list.
        adapter.setData(reasons)
        dissReasonList.adapter = adapter
    }

    companion object DissFragmentFactory {
        fun newInstance(
            userId: Int,
            reasonList: ArrayList<Reason>,
            source: String?
        ): ImGreetDissDialogFragment {
            // The keys here must match those in readArguments, or the values fall back to 0 or
            // null.
            return ImGreetDissDialogFragment().also { fragment ->
                Bundle().apply {
                    putInt("userId", userId)
                    putString("source", source)
                    putParcelableArrayList("reasons", reasonList)
                }.let {
                    fragment.arguments = it
                }
            }
        }
    }

    fun setContent(content: String?) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AnimDialogLoading)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.im_dialog_greet_diss, container, false)
    }

    override fun onStart() {
        super.onStart()
        resources.displayMetrics.widthPixels.let {
            // For example, a screen 1080 px wide gives a window 972 px wide, with its height
            // fitting the content.
            val width: Int = (it * 0.9).toInt()
            val window = dialog.window
            window?.setLayout(width,  ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        dialog.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must come before setupReasonList, which uses userId, source and reasons.
        readArguments()
        setupReasonList()
    }

}
