package com.dorraria.wordgame

private const val NORMAL_SCALE: Float = 1.0F
/**
 * HIGHLIGHED_SCALE is 16% larger than NORMAL_SCALE.
 */
private const val HIGHLIGHED_SCALE: Float = 1.16F
/**
 * Bundle keys, prefixed with the package so they stay distinct from other entries in the same
 * Bundle.
 */
private const val CELLS_TEXT_KEY = "com.dorraria.wordgame.CELLS_TEXT"
private const val CURRENT_SECRET_WORD_KEY = "com.dorraria.wordgame.CURRENT_SECRET_WORD"
private const val CURRENT_ROW_KEY = "com.dorraria.wordgame.CURRENT_ROW"
private const val CURRENT_COL_KEY = "com.dorraria.wordgame.CURRENT_COL"
private const val NUM_ROWS_KEY = "com.dorraria.wordgame.NUM_ROWS"
private const val NUM_COLS_KEY = "com.dorraria.wordgame.NUM_COLS"
private const val GAME_DURATION_MSEC_KEY = "com.dorraria.wordgame.GAME_DURATION_MSEC"
private const val LANGUAGE_KEY = "com.dorraria.wordgame.LANGUAGE"
private const val GAME_IS_ENDED_KEY = "com.dorraria.wordgame.GAME_IS_ENDED"
