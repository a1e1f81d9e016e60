/*
 * Builds a game-menu popup from a layout and wires four item rows. Each row runs its optional
 * callback and then dismisses the popup. Callbacks are registered through chainable setters that
 * return the same instance, for example create(ctx).onDiceClick { }.showAt(v). The listeners read
 * the callback fields only when clicked, so handlers may be set any time before the tap. Kotlin
 * runs the init block before the field initializers declared below it, which reset every callback
 * to null afterwards. A handler assigned from inside init would therefore be lost.
 */
package game.menu

import android.content.Context
import android.view.View
import android.widget.LinearLayout

import app.ui.PopupWrapper
import me.obvenia.peiwo.R.layout as LayoutIds
import app.drawable.ViewIds

class GameMenuPopup(context: Context, layoutResId: Int = LayoutIds.live_popup_game_menu,
                    width: Int = LinearLayout.LayoutParams.MATCH_PARENT,
                    height: Int = LinearLayout.LayoutParams.WRAP_CONTENT) :
        PopupWrapper(context, layoutResId, width, height) {

    init {
        setOutsideTouchable(true)

        // Makes the root container focusable, including in touch mode, and gives it focus when the
        // popup is built.
        contentView.findViewById<LinearLayout>(ViewIds.ll_game).isFocusable = true
        contentView.findViewById<LinearLayout>(ViewIds.ll_game).isFocusableInTouchMode = true
        contentView.findViewById<LinearLayout>(ViewIds.ll_game).requestFocus()

        // Invoking the callback before dismiss() lets the handler run while the popup is still
        // showing; an unset callback simply closes the menu.
        contentView.findViewById<LinearLayout>(ViewIds.ll_game_lantern).setOnClickListener {
            lanternClick?.invoke()
            dismiss()
        }
        contentView.findViewById<LinearLayout>(ViewIds.ll_game_dice).setOnClickListener {
            diceClick?.invoke()
            dismiss()
        }

        contentView.findViewById<LinearLayout>(ViewIds.ll_game_dice_three).setOnClickListener {
            diceThreeClick?.invoke()
            dismiss()
        }

        contentView.findViewById<LinearLayout>(ViewIds.ll_game_finger_guessing).setOnClickListener {
            fingerGuessingClick?.invoke()
            dismiss()
        }
    }

    /**
     * Nullable so that a row without a registered handler still dismisses without throwing.
     */
    private var lanternClick: (() -> Unit)? = null
    private var diceClick: (() -> Unit)? = null
    private var diceThreeClick: (() -> Unit)? = null
    private var fingerGuessingClick: (() -> Unit)? = null

    fun onLanternClick(click: () -> Unit): GameMenuPopup {
        lanternClick = click
        return this
    }

    fun onDiceClick(click: () -> Unit): GameMenuPopup {
        diceClick = click
        return this
    }

    fun onDiceThreeClick(click: () -> Unit): GameMenuPopup {
        diceThreeClick = click
        return this
    }

    fun onFingerGuessingClick(click: () -> Unit): GameMenuPopup {
        fingerGuessingClick = click
        return this
    }

    /**
     * Delegates to the base class's showAtLocation with the given anchor view.
     */
    fun showAt(view: View) {
        showAtLocation(view)
    }

    companion object Factory {
        fun create(context: Context): GameMenuPopup {
            return GameMenuPopup(context)
        }
    }
}
