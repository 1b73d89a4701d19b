@file:JvmName("StatsManagerKt")

package com.dorraria.wordgame.stats

internal const val NUM_GAMES_PLAYED_TOTAL_KEY = "NUM_GAMES_PLAYED_TOTAL"

internal const val RULES_SHOWN_KEY = "RULES_SHOWN"

private const val WORD_LENGTH_TIP_KEY = "WORD_LENGTH_TIP_SHOWN"

internal const val WORD_LENGTH_TIP_2_KEY = "WORD_LENGTH_TIP_2_SHOWN"

internal val WORD_LENGTHS = arrayOf(4, 5, 6)

/**
 * Sentinel meaning every length; no real word length equals it.
 */
const val ALL_WORD_LENGTHS = -1
