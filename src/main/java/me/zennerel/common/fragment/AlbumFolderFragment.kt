package me.zennerel.common.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.lib.core.R
import app.picker.adapter.AlbumFolderAdapter

import me.zennerel.common.activity.AlbumCompatActivity
import me.zennerel.common.base.BaseFragment
import me.zennerel.core.model.AlbumImageModel

class AlbumFolderFragment : BaseFragment() {

    companion object {
        fun newInstance(): AlbumFolderFragment {
            val fragment = AlbumFolderFragment()
            return fragment
        }
    }

    private val images = ArrayList<AlbumImageModel>()

    private var adapter: AlbumFolderAdapter? = null

    private var viewCache: HashMap<Int, View>? = null

    /**
     * Only fills the list while it is empty, so later calls are ignored. An empty input keeps it
     * empty, so the next call can still fill it.
     */
    fun setImages(images: List<AlbumImageModel>) {
        if (this.images.size == 0) {
            this.images.addAll(images)
            // If the adapter does not exist yet, the images stay stored and appear once
            // onActivityCreated builds the adapter on this same list.
            adapter?.notifyDataSetChanged()
        }
    }

    fun isEmpty(): Boolean {
        return images.size == 0
    }

    /**
     * Runs after onCreateView, so requireView returns the inflated layout. The cast throws unless
     * the host is an AlbumCompatActivity.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view!!.findViewById<RecyclerView>(R.id.v_recycler_folder).setHasFixedSize(true)
        val linearLayoutManager = LinearLayoutManager(activity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        view!!.findViewById<RecyclerView>(R.id.v_recycler_folder).layoutManager =
                linearLayoutManager
        val activity = activity as AlbumCompatActivity
        adapter = AlbumFolderAdapter(activity, images)
        view!!.findViewById<RecyclerView>(R.id.v_recycler_folder).adapter = adapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.common_fragment_album_folder, container, false)
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
