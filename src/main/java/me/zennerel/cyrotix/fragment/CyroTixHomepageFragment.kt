/*
 * Displays a user's homepage list and delegates loading to a lazily created presenter. The
 * fragment has public methods that switch among three status views (network error, empty and
 * loading) and one that attaches a RecyclerView adapter. onViewCreated reads userId from the
 * arguments, shows loading and passes the id to the presenter with setType. Reloads come from the
 * retry button or from an OK activity result with request code 1 or 2. The presenter is destroyed
 * when the view is destroyed.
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
import cyrotix.adapter.CyroTixHomepageAdapter
import cyrotix.presenter.CyroTixHomepagePresenter

class CyroTixHomepageFragment : BaseFragment() {
    /**
     * Built on first access without synchronization, so it must only be touched from one thread.
     * The lazy keeps the same instance for the fragment's whole life, so a recreated view reuses
     * the presenter that onDestroyView already destroyed.
     */
    private val presenter by lazy(LazyThreadSafetyMode.NONE) { CyroTixHomepagePresenter(this) }

    /**
     * Each status method sets all three views, so at most one of them is visible at a time.
     * requireView throws IllegalStateException if any of them runs while the fragment has no view.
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
        // Only RESULT_OK counts, and request codes 1 and 2 both reload. Unlike the retry button,
        // this path does not call showLoading first.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                2, 1 -> {
                    presenter.loadHomepage()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.music_see_fragment_homepage, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.destroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments, no retry listener is set and no load starts, so the status views keep
        // their layout defaults.
        arguments?.let {
            // getInt returns 0 when the key is missing.
            val userId = it.getInt("userId")

            requireView().findViewById<TextView>(R.id.tv_network_action).setOnClickListener {
                showLoading()
                presenter.loadHomepage()
            }
            showLoading()
            presenter.setType(userId)
        }
    }

    /**
     * Each call installs a fresh vertical LinearLayoutManager, replacing any earlier one along
     * with the adapter.
     */
    fun setUpRecycler(adapter: CyroTixHomepageAdapter) {
        val layoutManager = LinearLayoutManager(context)
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_homepage_list)

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
    }

    companion object {
        fun newInstance(userId: Int): CyroTixHomepageFragment {
            val args = Bundle()
            val fragment = CyroTixHomepageFragment()
            // The key "userId" must match the one read in onViewCreated.
            args.putInt("userId", userId)
            fragment.arguments = args

            return fragment
        }
    }
}
