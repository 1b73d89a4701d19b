@file:JvmName("StatsSectionsPagerAdapterKt")

package com.dorraria.wordgame.stats

import com.dorraria.wordgame.R

/**
 * The order sets page order: overall first, then 4, 5 and 6 letters.
 */
internal val TAB_TITLES = arrayOf(
    R.string.tab_stats_overall,
    R.string.tab_stats_4_letters,
    R.string.tab_stats_5_letters,
    R.string.tab_stats_6_letters
)
