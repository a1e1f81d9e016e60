package me.zennerel.live.fragment

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.live.presenter.CategoryPresenter
import live.adapter.LiveCategoryAdapter
import me.obvenia.peiwo.R
import me.zennerel.common.base.BaseDialogFragment

/**
 * 直播间声优分类选择，args liveId and ownerGender.
 */
class LiveCategoryDialogFragment : BaseDialogFragment() {

    private val presenter by lazy(LazyThreadSafetyMode.NONE) { CategoryPresenter(this) }

    companion object {
        fun newInstance(liveId: String?, ownerGender: Int): LiveCategoryDialogFragment {
            return LiveCategoryDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("liveId", liveId)
                    putInt("ownerGender", ownerGender)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AnimDialogLoading_LiveDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.live_dialog_category, container, false)?.apply {
            // A tap outside the list closes the dialog without changing the category.
            setOnClickListener { onHideFinished() }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tv_confirm).setOnClickListener { presenter.confirmCategory() }
        presenter.init()
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun setupAdapter(adapter: LiveCategoryAdapter?) {
        val list = view?.findViewById<RecyclerView>(R.id.rcv_labels_list) ?: return
        list.layoutManager = GridLayoutManager(context, 3)
        list.adapter = adapter
    }

    fun onHideFinished() {
        dismissAllowingStateLoss()
    }

    override fun onDestroyView() {
        presenter.detach()
        super.onDestroyView()
    }
}
