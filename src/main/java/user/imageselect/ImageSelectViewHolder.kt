/*
 * Binds one thumbnail in a selectable image strip. The model's selected state sets the view's
 * selected flag and switches its size between 31 dp and 25 dp squares. The image is center-cropped
 * with rounded corners, and a tap reports the bound position to the callback.
 */
package user.imageselect

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import app.base.ImageOptionsProvider
import app.core.AppState
import app.res.drawable2.ViewIds
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import me.zennerel.core.model.ImageModel

class ImageSelectViewHolder(
        view: View,
        val block: (position: Int) -> Unit
): RecyclerView.ViewHolder(view), ImageOptionsProvider {
    /**
     * These dp-to-pixel sizes are computed once per holder from the screen density. At density 2.0
     * that gives spacing 8 px, selected 62 px and normal 50 px.
     */
    private val SPACING = (4 * AppState.application.resources.displayMetrics.density).toInt()
    private val SIZE_SELECTD = (31 * AppState.application.resources.displayMetrics.density).toInt()
    private val SIZE_NORMOAL = (25 * AppState.application.resources.displayMetrics.density).toInt()

    fun bind(image: ImageModel, position: Int) {
        itemView.findViewById<ImageView>(ViewIds.iv_avatar_user).isSelected = image.isSeleced
        if (image.isSeleced) {
            itemView.findViewById<ImageView>(ViewIds.iv_avatar_user).layoutParams.height = SIZE_SELECTD
            itemView.findViewById<ImageView>(ViewIds.iv_avatar_user).layoutParams.width = SIZE_SELECTD
        }
        else {
            itemView.findViewById<ImageView>(ViewIds.iv_avatar_user).layoutParams.height = SIZE_NORMOAL
            itemView.findViewById<ImageView>(ViewIds.iv_avatar_user).layoutParams.width = SIZE_NORMOAL
        }

        // Glide is bound to the application, so the load follows no activity lifecycle. The
        // spacing value also serves as the corner radius, with no margin.
        Glide.with(AppState.application)
                .load(image.imageUrl)
                .apply(getRequestOptions())
                .transform(MultiTransformation(CenterCrop(), RoundedCornersTransformation(SPACING, 0)))
                .into(itemView.findViewById<ImageView>(ViewIds.iv_avatar_user))
        // The listener captures the position passed to bind, so a tap reports that index until the
        // holder is bound again.
        itemView.setOnClickListener { block.invoke(position) }
    }

}
