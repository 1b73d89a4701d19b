/*
 * Chooses the two highlight colors for guessed letters and builds the drawable that paints a
 * letter cell. loadColorConfig reads the stored color scheme name, maps it to a pair of color
 * resources and wraps them in a ColorConfig. getCellDrawable then takes one such color and returns
 * a bordered, rounded square.
 */
package com.dorraria.wordgame

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.dorraria.wordgame.ui.COLOR_SCHEME_1
import com.dorraria.wordgame.ui.COLOR_SCHEME_2

/**
 * Holds resolved color ints, not resource ids; the 0 defaults apply only when a caller leaves out
 * a value.
 */
internal data class ColorConfig(
    @ColorInt
    val rightPlaceColor: Int = 0,
    @ColorInt
    val wrongPlaceColor: Int = 0
)

internal fun loadColorConfig(context: Context, sharedPrefs: SharedPreferences): ColorConfig {
    // Default colors
    var rightPlaceColor: Int = ContextCompat.getColor(context, R.color.right_place)
    var wrongPlaceColor: Int = ContextCompat.getColor(context, R.color.wrong_place)
    // Defining color scheme and possibly modifying defaul colors
    val colorScheme: String? = sharedPrefs.getString(
        context.getString(R.string.color_scheme_pref_key),
        COLOR_SCHEME_1
    )
    if (colorScheme == COLOR_SCHEME_1) {
        rightPlaceColor = ContextCompat.getColor(context, R.color.right_place)
        wrongPlaceColor = ContextCompat.getColor(context, R.color.wrong_place)
    } else if (colorScheme == COLOR_SCHEME_2) {
        rightPlaceColor = ContextCompat.getColor(context, R.color.right_place_color_blindness)
        wrongPlaceColor = ContextCompat.getColor(context, R.color.wrong_place_color_blindness)
    }
    return ColorConfig(
        rightPlaceColor = rightPlaceColor,
        wrongPlaceColor = wrongPlaceColor
    )
}

/**
 * color must be a resolved color int, as held in ColorConfig; the border is always dark gray and
 * the cell_size dimension sets both sides.
 */
fun getCellDrawable(context: Context, color: Int): Drawable {
    val res = context.resources
    val strokeWidth = res.getDimensionPixelSize(R.dimen.cell_stroke_width)
    val cornerRadius = res.getDimensionPixelSize(R.dimen.cell_corners_radius)
    val cellSize = res.getDimensionPixelSize(R.dimen.cell_size)
    val drawable = GradientDrawable()
    drawable.shape = GradientDrawable.RECTANGLE
    drawable.setStroke(strokeWidth, ContextCompat.getColor(context, R.color.dark_gray))
    drawable.setColor(color)
    drawable.cornerRadius = cornerRadius.toFloat()
    drawable.setSize(cellSize, cellSize)
    return drawable
}
