/*
 * Hosts a tabbed pager of song pages for one user. onViewCreated calls setupPager, which reads
 * userId from the arguments and installs a pager adapter built on the child fragment manager. It
 * then links the tab layout to that pager so the tabs follow the adapter's pages. Without
 * arguments, neither the pager nor the tabs are set up.
 */
package me.zennerel.cyrotix.fragment

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import me.zennerel.app.R
import me.zennerel.common.base.BaseFragment
import cyrotix.adapter.CyroTixPagerAdapter

class CyroTixSongFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.music_see_fragment_song, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupPager()
    }

    /**
     * Public, so calling it again installs a new adapter and rebinds the tabs.
     */
    fun setupPager() {
        arguments?.let {
            val userId = it.getInt("userId")

            // Uses this fragment's child fragment manager, passing the userId through to every page.
            val pagerAdapter = CyroTixPagerAdapter(userId, childFragmentManager, true)
            requireView().findViewById<ViewPager>(R.id.vp_music_see_song).adapter = pagerAdapter

            // This must run after the adapter is assigned, so the tabs are built from the
            // adapter's pages.
            requireView().findViewById<TabLayout>(R.id.tab_layout_song).setupWithViewPager(requireView().findViewById(R.id.vp_music_see_song))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(userId: Int): CyroTixSongFragment {
            val args = Bundle()
            val fragment = CyroTixSongFragment()
            // Stored under "userId", the key that setupPager reads.
            args.putInt("userId", userId)
            fragment.arguments = args
            return fragment
        }
    }
}
