/*
 * Shows blocked users as rows with a rounded avatar, a name and the block time. Row taps and long
 * presses go to the BlockListPresenter. The base adapter supplies the items, the inflater and the
 * context.
 */
package adapter2

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.account.bind.BlockListPresenter
import app.base.BaseRecyclerAdapter
import app.base.ImageOptionsProvider
import app.ui.BaseViewHolder
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import keep.peiwo.peiwo.R
import me.zennerel.core.model.userInfo.BlockModel

class BlockListAdapter(ctx: Context, private val presenter: BlockListPresenter) : BaseRecyclerAdapter<BlockModel, BaseViewHolder>(ctx), ImageOptionsProvider {

    inner class BlockViewHolder(itemView: View) : BaseViewHolder(itemView) {
        var ivUface: ImageView = itemView.findViewById(R.id.iv_uface)
        var tvUname: TextView = itemView.findViewById(R.id.tv_uname)

        var tvBlockTime: TextView = itemView.findViewById(R.id.tv_block_time)
    }

    override fun createItem(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val root = inflater.inflate(R.layout.block_list_item, parent, false)
        return BlockViewHolder(root)
    }

    override fun bindItem(holder: BaseViewHolder, position: Int) {
        // The cast holds because getItemType always returns 0, so createItem only ever builds
        // BlockViewHolder instances.
        holder as BlockViewHolder
        val block = getItem(position)
        // The avatar URL is built with size 50. The image is then rounded with corner radius 10
        // and margin 0 before it goes into the avatar view.
        Glide.with(context).load(buildAvatarUrl(block.avatar, 50, context))
                .apply(getRequestOptions())
                .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(10, 0)))
                .into(holder.ivUface)

        holder.tvUname.text = block.name
        // Fills the label string with blockedTime as it stands, with no date formatting.
        holder.tvBlockTime.text = String.format("拉黑时间：%s", block.blockedTime)
        // A tap opens the user's profile.
        holder.itemView.setOnClickListener { presenter.removeLocalBlock(block) }
        // The handler keeps the position from this bind, so it reports the row's index as of
        // binding. Returning true consumes the long press, so no click follows it.
        holder.itemView.setOnLongClickListener {
            presenter.refreshBlockItem(block,position)
            true
        }
    }

    override fun getItemType(position: Int) = 0
}
