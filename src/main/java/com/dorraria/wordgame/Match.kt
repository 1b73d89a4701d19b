package com.dorraria.wordgame

/**
 * WrongPlace means the letter occurs in the word at another index.
 */
enum class Match { Missing /* the letter is not in the searched word */, WrongPlace, RightPlace }
