/*
 * Shows a level as a centered text badge whose look is chosen by levelType, which is read once
 * from XML together with backgroundRadius and iconSize. Setting level triggers updateLevelView,
 * which sets the text, an optional left icon and a background for that type. Changing levelType,
 * backgroundRadius or iconSize on their own redraws nothing until level is set again.
 */
package me.zennerel.common.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.view.Gravity
import me.obvenia.peiwo.R.color as ColorIds
import app.core.DrawableIds
import app.core.StringIds
import me.obvenia.peiwo.R.styleable as StyleableIds
import app.level.display.LevelDrawables

class LevelCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatTextView(context, attrs, defStyleAttr) {
    /**
     * Assigning a value, even the same one, rebuilds the text, icon and background.
     */
    var level = 0
        set(value) {
            field = value
            updateLevelView()
        }
    var levelType = 0

    var backgroundRadius = 0f

    var iconSize = 0

    init {
        val array = context.obtainStyledAttributes(attrs, StyleableIds.LevelCardView, defStyleAttr, 0)
        array?.apply {
            levelType = getInt(StyleableIds.LevelCardView_levelType, 0)
            backgroundRadius = getDimension(StyleableIds.LevelCardView_backgroundRadius, 0f)
            // The fallback of 32 is a raw pixel size, not dp.
            iconSize = getDimensionPixelSize(StyleableIds.LevelCardView_iconSize, 32)
            recycle()
        }
        gravity = Gravity.CENTER
        includeFontPadding = false
    }

    /**
     * Types 1 to 3 show the number with a level-specific icon and background from LevelDrawables.
     * Type 4 maps levels 1 to 4 to a string and color and treats any other level like 1. Type 5
     * ignores level and shows fixed text, icon and color. Any other type, including the default 0,
     * leaves the view as it is.
     */
    fun updateLevelView() {
        when(levelType) {
            1 -> {
                text = level.toString()
                // setCompoundDrawables uses the drawable's bounds as given, so the icon is sized
                // to iconSize × iconSize first. If no drawable is found, setBounds is skipped and
                // the null clears the left icon.
                ContextCompat.getDrawable(context, LevelDrawables.getVigourIconRes(level)).apply {
                    this ?: return@apply
                    setBounds(0, 0, iconSize, iconSize)
                }.also {
                    setCompoundDrawables(it, null, null, null)
                }
                background = LevelDrawables.createRoundDrawable(context, level, backgroundRadius, false)
            }
            2 -> {
                text = level.toString()
                ContextCompat.getDrawable(context, LevelDrawables.getLiveIconRes(level, false)).apply {
                    this ?: return@apply
                    setBounds(0, 0, iconSize, iconSize)
                }.also {
                    setCompoundDrawables(it, null, null, null)
                }
                background = LevelDrawables.createAirboardDrawable(context, level, false, false, backgroundRadius, false)
            }
            3 -> {
                text = level.toString()
                ContextCompat.getDrawable(context, LevelDrawables.getKryptonIconRes(level, false)).apply {
                    this ?: return@apply
                    setBounds(0, 0, iconSize, iconSize)
                }.also {
                    setCompoundDrawables(it, null, null, null)
                }
                background = LevelDrawables.createKryptonDrawable(context, level, false, false, backgroundRadius, false)
            }
            4 -> {
                val colorResId: Int
                when(level) {
                    1 -> {
                        setText(StringIds.live_cp)
                        colorResId = ColorIds.cp_level_cp
                    }
                    2 -> {
                        setText(StringIds.live_scp)
                        colorResId = ColorIds.cp_level_scp
                    }
                    3 -> {
                        setText(StringIds.live_svcp)
                        colorResId = ColorIds.cp_level_svcp
                    }
                    4 -> {
                        setText(StringIds.live_svicp)
                        colorResId = ColorIds.cp_level_svicp
                    }
                    else -> {
                        setText(StringIds.live_cp)
                        colorResId = ColorIds.cp_level_cp
                    }
                }
                // A solid fill in the chosen color with corners of backgroundRadius; no
                // LevelDrawables helper is used for this type.
                background = GradientDrawable().apply {
                    setCornerRadius(backgroundRadius)
                    setColor(ContextCompat.getColor(context, colorResId))
                }
            }
            5 -> {
                setText(StringIds.live_fresh)
                // Here the text and icon are fixed resources, so level has no effect on what is
                // shown.
                val drawable = ContextCompat.getDrawable(context, DrawableIds.live_fresh).apply {
                    this ?: return@apply
                    setBounds(0, 0, iconSize, iconSize)
                }
                setCompoundDrawables(drawable, null, null, null)
                GradientDrawable().apply {
                    setCornerRadius(backgroundRadius)
                    setColor(ContextCompat.getColor(context, ColorIds.live_airboard_fresh))
                }.also {
                    background = it
                }
            }
            else -> {}
        }
    }
}
