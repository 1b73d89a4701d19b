package com.dorraria.wordgame

/**
 * Defaults come from the constants in WordConfigKt. Repeated letters are off unless set.
 */
data class WordConfig(
    val lang: String = LANG_RU,
    val wordLength: Int = DEFAULT_WORD_LENGTH,
    val maxAttempts: Int = DEFAULT_MAX_ATTEMPTS,
    val allowRepeatedLetters: Boolean = false
)
