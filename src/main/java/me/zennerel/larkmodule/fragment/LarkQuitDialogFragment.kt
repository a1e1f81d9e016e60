/*
 * Asks the user to confirm quitting a lark game. When the user confirms, it calls resetGame on the
 * host LarkActivity and then closes. Cancel or a tap outside only closes the dialog. onStart sizes
 * the window to its content.
 */
package me.zennerel.larkmodule.fragment

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.base.ItemMarker
import app.call.R
import kotlinx.android.synthetic.main.lark_dialog_quit.*
import me.zennerel.larkmodule.activity.LarkActivity

class LarkQuitDialogFragment: DialogFragment(), ItemMarker {

    companion object {

        fun newInstance(): LarkQuitDialogFragment {
            return LarkQuitDialogFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AnimDialogLoading)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.lark_dialog_quit, container, false)
    }

    override fun onStart() {
        super.onStart()
        val window = dialog.window
        // Wrap content sizes the window to the inflated layout rather than the theme's default
        // width.
        window?.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Unlike the match dialogs, a tap outside closes this one without resetting the game.
        dialog.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The host must be a LarkActivity for the unchecked cast, and resetGame runs before the
        // dialog is dismissed.
        btn_confirm.setOnClickListener {
            (activity as LarkActivity).resetGame()
            dismiss()
        }
        btn_cancel.setOnClickListener {
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
