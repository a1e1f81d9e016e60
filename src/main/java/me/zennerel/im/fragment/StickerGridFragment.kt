/*
 * Shows one grid of stickers whose kind comes from an integer the factory stores in the fragment
 * arguments, and forwards taps on any sticker to a listener set by the host. The view is inflated
 * in onCreateView, then onViewCreated builds the grid. It picks the column count, the list from
 * StickerManager and the adapter by kind, and each adapter's click callback goes through
 * notifyStickerSelected.
 */
package me.zennerel.im.fragment

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.app.im.R
import app.res.drawable.StickerManager
import app.res.drawable.StickerSelectListener
import app.im.adapter.EmojiStickerAdapter
import app.im.adapter.StickerAdapter
import app.im.adapter.StickerAdapter2
import me.zennerel.common.base.BaseFragment
import me.zennerel.im.model.BaseSticker

class StickerGridFragment : BaseFragment() {

    companion object Factory {
        /**
         * Stores the kind under the key that setupStickerGrid reads back: 1, 2 and 3 each produce
         * a grid, and any other value leaves the list without a layout manager or adapter. The
         * kind travels in the arguments bundle, so it survives the system recreating the fragment.
         */
        fun createInstance(stickerType: Int): StickerGridFragment {
            val fragment = StickerGridFragment()
            val bundle = Bundle()
            bundle.putInt("stickerType", stickerType)

            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Null until setStickerActionListener is called; while it is null, notifyStickerSelected drops
     * sticker taps without any effect.
     */
    private var stickerListener: StickerSelectListener? = null

    fun setStickerActionListener(stickerListener: StickerSelectListener?) {
        this.stickerListener = stickerListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.im_fragment_stickers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupStickerGrid()
    }

    /**
     * Runs from onViewCreated because the view!! calls need the inflated view and throw if it is
     * absent. It returns early, building nothing, when the fragment has no context.
     */
    fun setupStickerGrid() {
        val context = context ?: return
        val arguments = arguments
        // A missing key reads as 0 and missing arguments as null; neither matches a branch below,
        // so the grid stays empty.
        val stickerType = arguments?.getInt("stickerType")

        // Set before the branch so it applies to every kind; it tells the RecyclerView that
        // adapter changes do not alter its own size.
        view!!.findViewById<RecyclerView>(R.id.recycler_stickers).setHasFixedSize(true)
        // 1: emoji, 2: gif, 3: big sticker
        when (stickerType) {
            1 -> {
                // Emoji get seven columns, while the gif and big-sticker grids below use four.
                val layoutmgr = GridLayoutManager(activity, 7)
                view!!.findViewById<RecyclerView>(R.id.recycler_stickers).layoutManager = layoutmgr
                val list = StickerManager.getEmojiList()
                val adapter = EmojiStickerAdapter(context, list) { sticker -> notifyStickerSelected(sticker) }
                view!!.findViewById<RecyclerView>(R.id.recycler_stickers).adapter = adapter
            }
            2 -> {
                val layoutmgr = GridLayoutManager(activity, 4)
                view!!.findViewById<RecyclerView>(R.id.recycler_stickers).layoutManager = layoutmgr
                val list = StickerManager.getGifList()
                val adapter = StickerAdapter(context, list) { sticker -> notifyStickerSelected(sticker) }
                view!!.findViewById<RecyclerView>(R.id.recycler_stickers).adapter = adapter
            }
            3 -> {
                val layoutmgr = GridLayoutManager(activity, 4)
                view!!.findViewById<RecyclerView>(R.id.recycler_stickers).layoutManager = layoutmgr
                val list = StickerManager.getBigStickerList()
                val adapter = StickerAdapter2(context, list) { sticker -> notifyStickerSelected(sticker) }
                view!!.findViewById<RecyclerView>(R.id.recycler_stickers).adapter = adapter
            }
        }
    }

    private fun notifyStickerSelected(sticker: BaseSticker) {
        stickerListener?.onStickerSelected(sticker)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
