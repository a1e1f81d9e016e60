/*
 * Forwards a tap on a moment row's more button to the presenter's menu handler, passing true, the
 * moment and its row position.
 */
package app.moments.detail

import android.view.View

import me.zennerel.core.model.moments.Moment

class MomentMoreClickListener(private val moment: Moment, private val holder: MomentDetailAdapter.MomentViewHolder,
                              private val position: Int): View.OnClickListener {

    override fun onClick(view: View) {
        holder.outerAdapter().presenter.handleMomentMenu(true, moment, position)
    }
}
