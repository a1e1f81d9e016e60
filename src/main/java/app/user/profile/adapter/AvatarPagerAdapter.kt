/*
 * Pages through avatar images, loading each page's image with Glide using the shared request
 * options, and reports a tap as the whole list plus the tapped index. Each page's root view is
 * also its page key, which destroyItem's cast and isViewFromObject's identity check depend on.
 */
package app.user.profile.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.base.ImageOptionsProvider
import app.main.user.R
import com.bumptech.glide.Glide
import me.zennerel.core.model.ImageModel

class AvatarPagerAdapter(private val context: Context,
                         private val images: ArrayList<ImageModel>,
                         val block: (ArrayList<ImageModel>, Int) -> Unit) :
        PagerAdapter(), ImageOptionsProvider {
    override fun getCount(): Int {
        return images.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(R.layout.user_item_profile_avatar, null)
        val imageView = view.findViewById<ImageView>(R.id.iv_avatar)
        Glide.with(context).load(images[position].imageUrl).apply(getRequestOptions()).into(imageView)
        view.setOnClickListener {
            // position is captured when the page is created, so tapping the third page passes 2.
            block(images, position)
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }

    override fun isViewFromObject(view: View, o: Any): Boolean {
        return view === o
    }
}
