/*
 * Lets the user pick a red envelope style from a list given in the starting intent, and returns
 * the choice to the caller. The list comes in under PARAM_ENVELOPE_LIST. A tap on an item sets
 * RESULT_OK with the envelope position and the icon position, then closes the screen. A missing or
 * empty list closes the screen at once without setting a result.
 */
package me.zennerel.im.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import app.base.BaseWebActivity
import app.im.R.layout as LayoutRes
import app.res.drawable.StringRes
import app.im.adapter.RedEnvelopeListAdapter
import kotlinx.android.synthetic.main.im_activity_red_envelope_style_list.*
import me.zennerel.core.model.im.RedEnvelope

class RedEnvelopeStyleListActivity : BaseWebActivity() {
    /**
     * The caller must use these keys both to send the list and to read the two positions back.
     */
    companion object {
        const val PARAM_ENVELOPE_LIST = "envelopeList"
        const val PARAM_SELECTED_ENVELOPE_POSITION = "selectedEnvelopePosition"
        const val PARAM_SELECTED_ICON_POSITION = "selectedIconPosition"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.im_activity_red_envelope_style_list)
        setTitle(StringRes.title_red_envelope_style)
        val envelopeList = intent.getParcelableArrayListExtra<RedEnvelope>(PARAM_ENVELOPE_LIST)
        // With no setResult call, the caller receives Activity's default cancelled result.
        if (envelopeList == null || envelopeList.isEmpty()) {
            finish()
        } else {
            v_recycler_packets.setHasFixedSize(true)
            v_recycler_packets.layoutManager = LinearLayoutManager(this)
                    .apply { orientation = RecyclerView.VERTICAL }
            // The adapter's callback supplies two positions, and both go back under their keys
            // before finish runs.
            v_recycler_packets.adapter = RedEnvelopeListAdapter(this, envelopeList) { red, icon ->
                setResult(Activity.RESULT_OK, Intent().apply {
                    putExtra(PARAM_SELECTED_ENVELOPE_POSITION, red)
                    putExtra(PARAM_SELECTED_ICON_POSITION, icon)
                })
                finish()
            }
        }
    }
}
