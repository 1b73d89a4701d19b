package com.dorraria.wordgame

// identifies categories of words
enum class WordSet {
    /**
     * Reordering these constants changes their ordinal values.
     */
    All,
    PopularUnique,
    PopularRepeated
}
