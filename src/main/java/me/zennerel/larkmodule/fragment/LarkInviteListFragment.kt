/*
 * Shows an invite list in a RecyclerView, in one of two variants chosen by list_type: 1 gives the
 * recent variant and any other value gives the buddy variant, each with its own intro text and
 * empty image. newInstance packs team_id and list_type into the arguments. onViewCreated reads
 * them back, applies the variant's text and image, and passes both values to
 * LarkInviteListPresenter.setup. setUpRecycler, hideEmptyView and showEmptyView let other code
 * attach an adapter and toggle the empty image, and each needs the view to exist.
 */
package me.zennerel.larkmodule.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import me.zennerel.common.base.BaseFragment
import app.base.ImageOptionsProvider
import me.zennerel.larkmodule.R
import app.lark.list.InviteListAdapter
import app.lark.LarkInviteListPresenter

class LarkInviteListFragment : BaseFragment(), ImageOptionsProvider {

    /**
     * Built on first access with no locking; that first access is normally setup in onViewCreated,
     * on the main thread.
     */
    private val presenter by lazy(LazyThreadSafetyMode.NONE) { LarkInviteListPresenter(this) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.lark_fragment_invite_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Because the presenter is lazy, a recreated view reuses the same presenter instance after
        // this onDestroy call.
        presenter.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val teamId = arguments?.getString("team_id")
        // Missing arguments give 0, which selects the buddy variant.
        val listType = arguments?.getInt("list_type") ?: 0
        if (listType == 1) {
            view.findViewById<TextView>(R.id.tv_invite_intro).setText(R.string.lark_invite_intro_recent)
            view.findViewById<ImageView>(R.id.iv_empty).setImageResource(R.drawable.lark_empty_recent)
        } else {
            view.findViewById<TextView>(R.id.tv_invite_intro).setText(R.string.lark_invite_intro_buddy)
            view.findViewById<ImageView>(R.id.iv_empty).setImageResource(R.drawable.lark_empty_friend)
        }
        presenter.setup(teamId, listType)
    }

    fun setUpRecycler(adapter: InviteListAdapter) {
        val manager = LinearLayoutManager(context)
        manager.orientation = LinearLayoutManager.VERTICAL
        // Sets a vertical linear layout before the adapter is attached.
        view!!.findViewById<RecyclerView>(R.id.recycler_invite_list).layoutManager = manager
        view!!.findViewById<RecyclerView>(R.id.recycler_invite_list).adapter = adapter
    }

    fun hideEmptyView() {
        view!!.findViewById<ImageView>(R.id.iv_empty).visibility = View.GONE
    }

    fun showEmptyView() {
        view!!.findViewById<ImageView>(R.id.iv_empty).visibility = View.VISIBLE
    }

    companion object {

        /**
         * teamId may be null and is stored as it is; onViewCreated reads it back as null.
         */
        fun newInstance(teamId: String?, listType: Int): LarkInviteListFragment {
            val fragment = LarkInviteListFragment()
            val bundle = Bundle()
            bundle.putString("team_id", teamId)
            bundle.putInt("list_type", listType)
            fragment.arguments = bundle
            return fragment
        }
    }
}
