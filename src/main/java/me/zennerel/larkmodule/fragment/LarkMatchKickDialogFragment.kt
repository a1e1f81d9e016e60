/*
 * Confirmation dialog for LarkMatchActivity that either asks about leaving the room or asks about
 * removing a named player at a seat position. Which factory builds it decides the mode: with
 * outRoom true it shows the quit image and text and confirm calls restartMatch, otherwise it shows
 * the kick text with the player's name and confirm calls joinMatch with the stored position. The
 * host activity must be a LarkMatchActivity, because confirm casts it without a check.
 */
package me.zennerel.larkmodule.fragment

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.prefs.DrawableIds
import app.call.R
import kotlinx.android.synthetic.main.lark_dialog_match_kick.*
import me.zennerel.larkmodule.activity.LarkMatchActivity

class LarkMatchKickDialogFragment: DialogFragment() {

    private var outRoom: Boolean = false
    private var playerName: String? = null
    private var position: Int = 0

    companion object {
        /**
         * Quit mode: name stays null and position stays 0.
         */
        fun newInstance(outRoom: Boolean): LarkMatchKickDialogFragment {
            val fragment = LarkMatchKickDialogFragment()
            val args = Bundle()
            args.putBoolean("out_room", outRoom)
            fragment.arguments = args
            return fragment
        }

        /**
         * Kick mode: "out_room" is never set, so onCreate reads it as false.
         */
        fun newInstance(playerName: String, position: Int): LarkMatchKickDialogFragment {
            val fragment = LarkMatchKickDialogFragment()
            val args = Bundle()
            args.putString("name", playerName)
            args.putInt("position", position)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each field falls back to its default when the key or the whole bundle is missing.
        outRoom = arguments?.getBoolean("out_room") ?: false
        playerName = arguments?.getString("name")
        position = arguments?.getInt("position") ?: 0
        setStyle(STYLE_NORMAL, R.style.AnimDialogLoading)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.lark_dialog_match_kick, container, false)
    }

    override fun onStart() {
        super.onStart()
        // No window animation, and a tap outside the dialog does not close it.
        dialog.window.setWindowAnimations(0)
        dialog.setCanceledOnTouchOutside(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if(outRoom) {
            iv_lark_match_dialog.setImageResource(DrawableIds.lark_match_dialog_quit)
            tv_lark_match_dialog.text = "确定要退出吗？"
        } else {
            iv_lark_match_dialog.setImageResource(DrawableIds.lark_match_dialog_kick)
            tv_lark_match_dialog.text = "确定要将 $playerName 踢出房间吗？"
        }

        tv_lark_match_dialog_cancel.setOnClickListener { dismiss() }
        tv_lark_match_dialog_sure.setOnClickListener {
            // The dialog is dismissed first, and only then is the host activity told to act on the
            // choice.
            dismiss()
            if(outRoom) {
                (activity as LarkMatchActivity).restartMatch()
            } else {
                (activity as LarkMatchActivity).joinMatch(position)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
