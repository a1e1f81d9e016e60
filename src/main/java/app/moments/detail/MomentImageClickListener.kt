/*
 * Forwards a tap on one image in a moment's grid to the presenter's image pager, with the moment's
 * images and the tapped index.
 */
package app.moments.detail

import me.zennerel.core.model.moments.Moment
import me.zennerel.moments.widget.MomentsGridImageView

class MomentImageClickListener(private val moment: Moment, private val holder: MomentDetailAdapter.MomentViewHolder):
        MomentsGridImageView.OnItemClickListener {

    override fun onItemClick(i: Int) {
        holder.outerAdapter().presenter.openImagePager(moment.images, i)
    }
}
