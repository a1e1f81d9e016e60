/*
 * Rx click consumer for a moment's voice bar: each click that passes the throttle hands the row's
 * download icon, play icon and duration text, plus the moment's audio and id, to the presenter's
 * playback.
 */
package app.moments.detail

import app.main.moments.R

import io.reactivex.functions.Consumer

import me.zennerel.core.model.moments.Moment

class MomentVoiceClickListener(private val moment: Moment, private val holder: MomentDetailAdapter.MomentViewHolder): Consumer<Any> {
    override fun accept(o: Any?) {
        holder.apply {
            outerAdapter().presenter.playVoiceMessage(itemView.findViewById(R.id.iv_moment_download),
                    itemView.findViewById(R.id.iv_moment_play),
                    itemView.findViewById(R.id.tv_moment_voice_duration),
                    moment.audio,
                    moment.momentId
            )
        }
    }

}
