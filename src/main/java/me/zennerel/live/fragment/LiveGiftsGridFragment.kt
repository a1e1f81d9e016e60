/*
 * Shows one page of live-stream gifts in a grid, built from a gift type and a GiftParams passed
 * through the fragment arguments. The newInstance factory packs both values into a Bundle, and
 * onViewCreated reads them back to build a LiveGiftPresenter that receives this fragment and is
 * asked for that type's gifts. setupGrid, showProgress, hideProgress and finishLive are public for
 * outside callers. The presenter lives only as long as the view and is destroyed in onDestroyView.
 */
package me.zennerel.live.fragment

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.SimpleItemAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.live_fragment_gift_list.*
import me.zennerel.common.base.BaseFragment
import me.zennerel.live.R
import me.zennerel.live.activity.LiveActivity
import live.adapter.GiftAdapter
import me.zennerel.live.model.GiftParams
import app.live.presenter.LiveGiftPresenter

class LiveGiftsGridFragment : BaseFragment() {
    companion object GiftsFragmentFactory {
        const val KEY_GIFT_TYPE = "giftType"
        const val KEY_GIFT_PARAMS = "giftParams"

        fun newInstance(giftType: Int, giftParams: GiftParams) = LiveGiftsGridFragment().apply {
            arguments = Bundle().apply {
                putInt(KEY_GIFT_TYPE, giftType)
                putParcelable(KEY_GIFT_PARAMS, giftParams)
            }
        }
    }

    var presenter: LiveGiftPresenter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.live_fragment_gift_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fragment built without newInstance, or with no type stored, falls back to type 0.
        val type = arguments?.getInt(KEY_GIFT_TYPE, 0) ?: 0
        // With no GiftParams in the arguments, no presenter is built and no request is made, so
        // presenter stays null.
        arguments?.getParcelable<GiftParams>(KEY_GIFT_PARAMS)?.let {
            presenter = LiveGiftPresenter(this, type, it)
            presenter?.requestGifts(type)
        }
    }

    fun setupGrid(adapter: GiftAdapter?, layoutManager: GridLayoutManager) {
        // A null adapter leaves the grid exactly as it was.
        adapter ?: return
        table_view_gifts.setHasFixedSize(true)
        (table_view_gifts.itemAnimator as? SimpleItemAnimator)?.let {
            it.supportsChangeAnimations = false
        }
        table_view_gifts.layoutManager = layoutManager
        table_view_gifts.adapter = adapter
    }

    fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    fun finishLive() {
        // Outside a LiveActivity host, including when the fragment is detached and activity is
        // null, this does nothing.
        if (activity is LiveActivity) {
            (activity as LiveActivity).showCoinInsufficientDialog()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // If the view is created again, onViewCreated builds a new presenter in place of the
        // destroyed one.
        presenter?.destroy()
    }
}
