package com.dorraria.wordgame

import androidx.annotation.ColorInt

/**
 * Cell colors as ARGB ints. A default of 0 is fully transparent.
 */
internal data class ColorConfig(
    @ColorInt
    val rightPlaceColor: Int = 0,
    @ColorInt
    val wrongPlaceColor: Int = 0
)
