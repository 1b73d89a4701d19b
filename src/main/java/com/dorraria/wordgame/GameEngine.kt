/*
 * Scores guesses against a secret word and keeps the running game state: the list of attempts and
 * a best-known status for each guessed letter. startNewGame must run first, because it stores the
 * secret and builds the position index that askWord reads. askWord scores a guess through
 * getMatches and then folds it into the letter statuses. Saving keeps only the attempt list;
 * restoring starts a fresh game and replays each attempt through askWord, which rebuilds every
 * derived map.
 */
package com.dorraria.wordgame

import android.os.Bundle
import java.util.TreeMap
import java.util.TreeSet

private const val SPENT_ATTEMPTS_KEY = "com.dorraria.wordgame.SPENT_ATTEMPTS"

class GameEngine {

    private var wordConfig: WordConfig =
        WordConfig()

    var secretWord: String = ""
        private set
    private val attemptList = ArrayList<String>()
    private val letterOccurrences = TreeMap<Char, TreeSet<Int>>() // for each letter, store occurrence indices (0-based)
    /**
     * Best status seen so far for each guessed letter, keyed by Char in a TreeMap, so iteration
     * runs in character order.
     */
    private val lettersStatusMap = TreeMap<Char, Match>()

    /**
     * Returns the backing list itself, not a copy, so a caller holding it sees later attempts and
     * clears.
     */
    val attempts: List<String>
            get() = attemptList

    val lettersStatus: TreeMap<Char, Match>
            get() = lettersStatusMap

    fun startNewGame(secretWord: String, wordConfig: WordConfig) {
        this.wordConfig = wordConfig
        this.secretWord = secretWord
        attemptList.clear()
        lettersStatusMap.clear()
        buildOccurrencesMap(secretWord)
    }

    /**
     * getMatches runs first, so a guess of the wrong length throws before anything is recorded.
     * The letter statuses come from letterOccurrences position by position, not from the returned
     * matches. RightPlace overwrites any status, WrongPlace replaces anything but RightPlace, and
     * Missing is stored only for a letter not seen before.
     */
    fun askWord(word: String): List<Match> {
        val matches = getMatches(word)
        attemptList.add(word)
        for(idx in word.indices) {
            val c = word[idx]
            val occurrencesIndices = letterOccurrences[c]
            if (occurrencesIndices == null)
                    lettersStatusMap.putIfAbsent(c, Match.Missing)
            else if (occurrencesIndices.contains(idx))
                     lettersStatusMap[c] = Match.RightPlace
            else {
                // Letter exists in the word, but it's either wrong place or already right somewhere else
                if (lettersStatusMap[c] != Match.RightPlace) // Also for Missing status because that must not be the case
                     lettersStatusMap[c] = Match.WrongPlace
            }
        }
        return matches
    }

    fun getMatches(word: String): List<Match> {
        if (word.length != secretWord.length)
            throw IllegalArgumentException("Invalid word length asked: ${word.length}, expected ${secretWord.length}")
        return getMatchesWithRepeatedLetters(word)
    }

    private fun getMatchesWithoutRepeatedLetters(word: String): List<Match> {
        val matches = mutableListOf<Match>()
        for(i in word.indices) {
            val c = word[i]
            val idx = secretWord.indexOf(c)
            if (idx == -1) {
                matches.add(Match.Missing)
                lettersStatusMap[c] = Match.Missing
            }
            else if (idx == i) {
                matches.add(Match.RightPlace)
                lettersStatusMap[c] = Match.RightPlace
            } else {
                 matches.add(Match.WrongPlace)
                if (lettersStatusMap[c] != Match.RightPlace)
                    lettersStatusMap[c] = Match.WrongPlace
            }
        }
        return matches
    }

    /**
     * Two passes let exact hits claim their letters before misplaced ones do. Example: secret
     * "ball", guess "lull" gives counts b1 a1 l2. The first pass marks places 2 and 3 RightPlace
     * and drops l to 0. In the second pass the l at place 0 finds no count left and the u is
     * absent, giving Missing, Missing, RightPlace, RightPlace.
     */
    private fun getMatchesWithRepeatedLetters(word: String): List<Match> {
        val frequenciesMap =  buildFrequenciesMap(secretWord)
        val matches = Array(word.length) { Match.Missing }

        // Detect the right place matches
        for(idx in word.indices) {
            val c = word[idx]
            if (secretWord[idx] == c) {
                matches[idx] = Match.RightPlace
                // The key is always present here because c equals the secret's letter at this
                // position.
                frequenciesMap[c] = frequenciesMap[c]!! - 1
            }
        }

        // Now detect misplaced letters
        for(idx in word.indices) {
            val c = word[idx]
            if (secretWord[idx] != c) {
                if (frequenciesMap.containsKey(c))
                    if (frequenciesMap[c]!! > 0) {
                        matches[idx] = Match.WrongPlace
                        frequenciesMap[c] = frequenciesMap[c]!! - 1
                    }
            }
        }
        return matches.toList()
    }

    /**
     * Maps each letter to the positions where it appears; for example "abca" gives a to {0, 3}, b
     * to {1}, c to {2}.
     */
    private fun buildOccurrencesMap(word: String) {
        letterOccurrences.clear()
        for(idx in word.indices) {
            val c = word[idx]
            if (!letterOccurrences.containsKey(c))
                letterOccurrences[c] = TreeSet<Int>()
            letterOccurrences[c]!!.add(idx)
        }
    }

    private fun buildFrequenciesMap(word: String): TreeMap<Char, Int> {
        val map  = TreeMap<Char, Int>()
        for(c in word) {
            if (!map.containsKey(c))
                map[c] = 1
            else
                map.computeIfPresent(c, { _, count -> count + 1 })
        }
        return map
    }

    fun saveInstanceState(outState: Bundle) {
        // The only state we need to restore the game is the list of guessed words
        outState.putStringArrayList(SPENT_ATTEMPTS_KEY, attemptList)
    }

    fun restoreInstanceState(state: Bundle, secretWord: String, wordConfig: WordConfig) {
        val stateSpentAttempts = state.getStringArrayList(SPENT_ATTEMPTS_KEY)
        // startNewGame clears the attempts and statuses, so the replay must come after it; a
        // missing key leaves a new game with no attempts.
        startNewGame(secretWord, wordConfig)
        stateSpentAttempts?.
        forEach {
            attempt ->
                askWord(attempt)
        }
    }
}
