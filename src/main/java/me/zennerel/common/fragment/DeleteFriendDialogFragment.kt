/*
 * Shows a list of reasons for deleting a friend and reports the tapped row to the host. The reason
 * list arrives as a parcelable argument from newInstance, is read in onViewCreated and is handed
 * to a DelFriendAdapter. A tap on a row passes its position to the listener set by
 * setOnDissTypeChangedListener, and then the dialog dismisses.
 */
package me.zennerel.common.fragment

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.shared.core.R
import app.picker.adapter.DelFriendAdapter
import kotlinx.android.synthetic.main.common_dialog_delete_friend.*
import me.zennerel.core.model.userInfo.DelFriendInfo

class DeleteFriendDialogFragment : DialogFragment() {

    private var dissTypeListener: ((diss: Int) -> Unit)? = null
    /**
     * Starts as an empty list, but loadReasons replaces it with the argument value, which is null
     * if the arguments lack the key.
     */
    private var delReasons: ArrayList<DelFriendInfo>? = ArrayList()

    companion object {

        fun newInstance(delReasonList: ArrayList<DelFriendInfo>): DeleteFriendDialogFragment {
            val fragment = DeleteFriendDialogFragment()
            val args = Bundle()
            args.putParcelableArrayList("del_reasons", delReasonList)
            fragment.arguments = args
            return fragment
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.common_dialog_delete_friend, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(0, R.style.AnimDialogLoading)
    }

    override fun onStart() {
        super.onStart()
        // The dialog takes 90% of the screen width, for example 972 px on a 1080 px display, and
        // its height wraps the list.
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

        if (args != null) {
            delReasons = args.getParcelableArrayList("del_reasons")
        }
    }

    private fun setupRecyclerView() {
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        rcl_del_friend.layoutManager = linearLayoutManager
        // The adapter needs the host activity, so setup throws when the fragment has none. The
        // tapped position is forwarded unchanged as the reason value.
        val adapter = activity?.let { DelFriendAdapter(it, item_click = { position -> dispatchReason(position) }) }
                ?: throw RuntimeException()
        tv_cancel_del_friend.setOnClickListener {
            dismiss()
        }
        adapter.setData(delReasons)
        rcl_del_friend.adapter = adapter
    }

    fun setOnDissTypeChangedListener(l: (diss: Int) -> Unit) {
        this.dissTypeListener = l
    }

    private fun dispatchReason(reason: Int) {
        // If no listener is set, a tap only closes the dialog.
        dissTypeListener?.invoke(reason)
        dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
