/*
 * Holds the game's word settings and maps them to and from SharedPreferences, where length and
 * language are stored as strings under keys taken from string resources. loadWordConfig rebuilds a
 * WordConfig whose attempt count is derived from the length and the difficulty flag rather than
 * stored, and saveWordConfig writes back only length and language.
 */
package com.dorraria.wordgame

import android.content.Context
import android.content.SharedPreferences

const val DEFAULT_WORD_LENGTH = 5
const val DEFAULT_MAX_ATTEMPTS = 5

const val LANG_RU = "ru"
const val LANG_EN = "en"

/**
 * Defaults come from the constants above. Repeated letters are off unless set.
 */
data class WordConfig(
    val lang: String = LANG_RU,
    val wordLength: Int = DEFAULT_WORD_LENGTH,
    val maxAttempts: Int = DEFAULT_MAX_ATTEMPTS,
    val allowRepeatedLetters: Boolean = false
)

fun loadWordConfig(context: Context, sharedPrefs: SharedPreferences): WordConfig {
    val lang = sharedPrefs.getString(context.getString(R.string.word_language_pref_key), LANG_RU)
    /**
     * Length is stored as text, so it is parsed here; saveWordConfig writes it with toString to
     * match.
     */
    val wordLength = (sharedPrefs.getString(
        context.getString(R.string.word_length_pref_key), DEFAULT_WORD_LENGTH.toString()
    ) ?: DEFAULT_WORD_LENGTH.toString()).toInt()
    val prefIncreaseDifficulty =
        sharedPrefs.getBoolean(context.getString(R.string.increase_difficulty_pref_key), true)
    val attempts = getNumberOfAttempts(wordLength, prefIncreaseDifficulty)
    return WordConfig(lang ?: LANG_RU, wordLength, attempts, false)
}

fun saveWordConfig(
    context: Context,
    sharedPrefs: SharedPreferences,
    wordLength: Int,
    lang: String
) {
    val sharedPref = sharedPrefs.edit()
    sharedPref.putString(
        context.getString(R.string.word_length_pref_key),
        wordLength.toString()
    )
    sharedPref.putString(
        context.getString(R.string.word_language_pref_key),
        lang,
    )
    sharedPref.apply()
}

/**
 * Without increased difficulty every length gets 6 attempts; with it, length 4 gets 6 and any
 * other length gets 5.
 */
private fun getNumberOfAttempts(wordLength: Int, difficult: Boolean): Int {
    return if (!difficult) {
        6
    } else if (wordLength == 4) {
        6
    } else {
        5
    }
}
