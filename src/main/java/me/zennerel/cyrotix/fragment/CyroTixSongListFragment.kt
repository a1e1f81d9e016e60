/*
 * Displays a paged song list for one user and one song type. onViewCreated copies userId and
 * songType from the arguments into fields, wires a retry button and a scroll listener, shows
 * loading, then calls setTypeAndSort. The scroll listener asks the presenter for the next page
 * only when the presenter's adapter reports more items and the last item is fully visible. An OK
 * activity result reloads only when its request code matches the song type: 3 for type 1, 4 for
 * type 2. The presenter is destroyed with the view.
 */
package me.zennerel.cyrotix.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import me.zennerel.app.R
import me.zennerel.common.base.BaseFragment
import cyrotix.adapter.CyroTixSongListAdapter
import cyrotix.presenter.CyroTixSongListPresenter

class CyroTixSongListFragment : BaseFragment() {
    /**
     * Lazy without synchronization, and the same instance persists across view recreation even
     * after destroy().
     */
    private val presenter by lazy(LazyThreadSafetyMode.NONE) { CyroTixSongListPresenter(this) }

    /**
     * Each status method sets all three status views, leaving at most one visible.
     */
    fun showEmpty() {
        requireView().findViewById<LinearLayout>(R.id.ll_network_error).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_loading).visibility = View.GONE
    }

    fun showNetworkError() {
        requireView().findViewById<LinearLayout>(R.id.ll_network_error).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_empty).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_loading).visibility = View.GONE
    }

    override fun showLoading() {
        requireView().findViewById<LinearLayout>(R.id.ll_network_error).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_empty).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_loading).visibility = View.VISIBLE
    }

    fun hideStatus() {
        requireView().findViewById<LinearLayout>(R.id.ll_network_error).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_empty).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_loading).visibility = View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Example: a list with songType 1 ignores request code 4 and reloads only on 3.
                4 -> {
                    if (songType == 2) {
                        showLoading()
                        // This reuses the stored fields, so the reload repeats the initial type
                        // and sort.
                        presenter.setTypeAndSort(userId, songType)
                    }
                }

                3 -> {
                    if (songType == 1) {
                        showLoading()
                        presenter.setTypeAndSort(userId, songType)
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.music_see_fragment_song_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.destroy()
    }

    /**
     * These defaults (0 and 1) stay in effect if arguments are null, and onActivityResult then
     * compares against songType 1.
     */
    private var userId = 0
    private var songType = 1

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let {
            val userId = it.getInt("userId")
            // songType defaults to 1 when absent, while userId defaults to 0.
            songType = it.getInt("songType", 1)
            // An explicit this is needed because the local userId shadows the field.
            this.userId = userId

            requireView().findViewById<TextView>(R.id.tv_network_action).setOnClickListener {
                showLoading()
                // Retry calls loadSongs, not setTypeAndSort.
                presenter.loadSongs()
            }

            // Load the next page once scrolling stops on the last item
            requireView().findViewById<RecyclerView>(R.id.recycler_song_list).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // The presenter's adapter is read on every event, and paging is skipped while
                    // it is null.
                    val adapter = presenter.adapter
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && adapter != null && adapter.hasMore) {
                        // The cast relies on setUpRecycler having installed a LinearLayoutManager.
                        val linearManager = recyclerView.layoutManager as LinearLayoutManager
                        // For example, with 20 items the check matches when findLastCompletelyVisibleItemPosition() returns 19.
                        if (linearManager.findLastCompletelyVisibleItemPosition() == adapter.itemCount - 1) {
                            presenter.loadSongs()
                        }
                    }
                }
            })

            showLoading()
            // This starts the initial load with the values just read from the arguments.
            presenter.setTypeAndSort(userId, songType)
        }
    }

    /**
     * Each call replaces the layout manager and adapter on the song list.
     */
    fun setUpRecycler(adapter: CyroTixSongListAdapter) {
        val layoutManager = LinearLayoutManager(context)
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_song_list)

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
    }

    companion object {
        fun newInstance(userId: Int, songType: Int): CyroTixSongListFragment {
            val args = Bundle()
            val fragment = CyroTixSongListFragment()
            args.putInt("userId", userId)
            // These keys must match the ones read in onViewCreated, where a missing songType falls
            // back to 1.
            args.putInt("songType", songType)
            fragment.arguments = args

            return fragment
        }
    }
}
