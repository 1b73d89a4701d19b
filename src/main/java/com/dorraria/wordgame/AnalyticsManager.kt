/*
 * Reports the word game's player actions and results to Firebase Analytics as named events. Each
 * public method logs one event under a fixed name, either building its parameters inline or going
 * through one of three private helpers that attach the secret word, attempt count or word length.
 * All parameter values are sent as strings, so numbers are turned into text first. The class holds
 * no state beyond the Firebase Analytics instance it takes on creation, so its calls need no
 * particular order.
 */
package com.dorraria.wordgame

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

internal class AnalyticsManager {

    /**
     * Says where a new game was started from; logNewGame sends the constant's name, such as "Win",
     * as the "from" parameter.
     */
    enum class NewGameSource {Win, Lose, ActionButton, Menu}

    private val firebaseAnalytics: FirebaseAnalytics = Firebase.analytics

    fun logShareEvent(secretWord: String, numAttempts: Int) {
        logEventSecretWordNumAttempts("share", secretWord, numAttempts)
    }

    fun logSendToFriendEvent(secretWord: String, numAttempts: Int) {
        logEventSecretWordNumAttempts("send_to_friend", secretWord, numAttempts)
    }

    fun logRateAccept(secretWord: String) {
        logEventSecretWord("rate_accept", secretWord)
    }

    fun logRateDecline(secretWord: String) {
        logEventSecretWord("rate_decline", secretWord)
    }

    fun logUserWin(secretWord: String, numAttempts: Int) {
        logEventSecretWordNumAttempts("win", secretWord, numAttempts)
    }

    fun logUserLoss(secretWord: String, numAttempts: Int) {
        logEventSecretWordNumAttempts("lost", secretWord, numAttempts)
    }

    fun logNewGame(prevGameResult: NewGameSource) {
        firebaseAnalytics.logEvent("new_game") {
            param("from", prevGameResult.toString())
        }
    }

    fun logComeUpWithWord(secretWord: String) {
        logEventSecretWord("come_up_with_word", secretWord)
    }

    fun logOpenRules() {
        // Events with no parameters still pass a builder block, which is left empty.
        firebaseAnalytics.logEvent("open_rules") {}
    }

    fun logOpenStatistics() {
        firebaseAnalytics.logEvent("open_stats") {}
    }

    /**
     * All four figures are sent as text, so a win rate of 75 and an average of 4.5 arrive as "75"
     * and "4.5".
     */
    fun logGameStatistics(wordLength: Int, gamesPlayed: Long, winRate: Int, averageAttempts: Float) {
        firebaseAnalytics.logEvent("game_stats") {
            param("word_length", wordLength.toString())
            param("gamed_played", gamesPlayed.toString())
            param("win_rate", winRate.toString())
            param("avg_attempts", averageAttempts.toString())
        }
    }

    fun logOpenSettings() {
        firebaseAnalytics.logEvent("open_settings") {}
    }

    fun logChangeWordLength(newWordLength: Int) {
        logEventWordLength("change_word_length", newWordLength)
    }

    fun logChangeLanguage(newLang: String) {
        firebaseAnalytics.logEvent("change_language") {
            param("lang", newLang)
        }
    }

    fun logChangeColorScheme(newColorScheme: String) {
        firebaseAnalytics.logEvent("change_color_scheme") {
            param("color_scheme", newColorScheme)
        }
    }

    private fun logEventWordLength(eventName: String, wordLength: Int) {
        firebaseAnalytics.logEvent(eventName) {
            param("word_length", wordLength.toString())
        }
    }

    /**
     * The word length comes from the word itself, so "APPLE" gives word_length "5".
     */
    private fun logEventSecretWord(eventName: String, secretWord: String) {
        firebaseAnalytics.logEvent(eventName) {
            param("secret_word", secretWord)
            param("word_length", secretWord.length.toString())
        }
    }

    /**
     * For "APPLE" guessed in 3 attempts, this sends secret_word "APPLE", attempts "3" and
     * word_length "5".
     */
    private fun logEventSecretWordNumAttempts(eventName: String, secretWord: String, attempts: Int) {
        firebaseAnalytics.logEvent(eventName) {
            param("secret_word", secretWord)
            param("attempts", attempts.toString())
            param("word_length", secretWord.length.toString())
        }
    }

}
