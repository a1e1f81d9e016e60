/*
 * Hosts a paged moments feed with tabs and a publish button that opens the post screen. The page
 * now on screen is found through the child fragment manager by tag. This lets show/hide changes
 * and refresh requests from outside reach that page.
 */
package me.obvenia.peiwo.main.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.home.adapter.MomentsTabAdapter

import keep.peiwo.peiwo.R

import kotlinx.android.synthetic.main.main_fragment_tab_moments.*

import me.zennerel.common.base.BaseFragment
import me.zennerel.moments.activity.MomentsPostActivity
import me.zennerel.moments.fragment.MomentsIndexFragment

class TabMomentsFragment : BaseFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = MomentsTabAdapter(childFragmentManager)
        // Keeps up to two pages on each side of the current one alive, so their fragments stay
        // attached and can be found by tag.
        vp_moments.offscreenPageLimit = 2
        vp_moments.adapter = adapter
        vp_moments.currentItem = 0
        tl_moments.setupWithViewPager(vp_moments)
        iv_publish_moments.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.let { it.startActivity(Intent(it, MomentsPostActivity::class.java)) }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.main_fragment_tab_moments, container, false)

    override fun onDestroyView() {
        super.onDestroyView()

    }

    fun getCurrentPageFragment(): MomentsIndexFragment? {
        val vp = vp_moments ?: return null
        // Any page index other than 0 maps to the tag for page 1. The tag comes from the pager's
        // id and the page index.
        val tag = if (vp.currentItem == 0) getSwitcherTag(vp.id, 0) else getSwitcherTag(vp.id, 1)
        val fragment = childFragmentManager.findFragmentByTag(tag)
        // The result is null when no fragment has that tag yet or the fragment is of another type.
        return if (fragment is MomentsIndexFragment) {
            fragment
        } else {
            null
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The hidden flag is passed on unchanged to the current page.
        getCurrentPageFragment()?.refreshData(hidden)
    }

    fun refreshCurrentPage() {
        getCurrentPageFragment()?.startRefreshing()
    }

    companion object {
        fun create(): TabMomentsFragment {
            return TabMomentsFragment()
        }
    }
}
