package com.dorraria.wordgame.stats

/**
 * Intent extra key for the statistics language. If it is absent, Russian is used.
 */
const val LANGUAGE_INTENT_EXTRA = "lang"
