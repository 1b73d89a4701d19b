/*
 * Records word-game statistics in the app's default SharedPreferences. countUserWin and
 * countUserLoss are the write entry points, and the public getters read the same keys back, either
 * for one word length or, with ALL_WORD_LENGTHS, for all lengths. Every counter key is scoped to
 * the current lang through langKey. Per-length and per-attempts variants append "_length" or
 * "_attempts" suffixes to those keys. Counters stored under the older unsuffixed keys are read as
 * 5-letter results and added to the totals, until fixIncorrectStatsIfNeeded folds them into the
 * 5-letter keys. The two one-time flags are not scoped by language.
 */
package com.dorraria.wordgame.stats

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.core.content.edit
import androidx.preference.PreferenceManager

import com.dorraria.wordgame.LANG_EN
import com.dorraria.wordgame.LANG_RU

/**
 * Used both as the current language's total-games counter and by getNumGamesPlayedInAllLangs,
 * which builds the Russian and English variants of it.
 */
internal const val NUM_GAMES_PLAYED_TOTAL_KEY = "NUM_GAMES_PLAYED_TOTAL"

internal const val RULES_SHOWN_KEY = "RULES_SHOWN"

private const val WORD_LENGTH_TIP_KEY = "WORD_LENGTH_TIP_SHOWN"

internal const val WORD_LENGTH_TIP_2_KEY = "WORD_LENGTH_TIP_2_SHOWN"

/**
 * The lengths fixIncorrectStatsIfNeeded sums over when it checks the per-length counters against
 * the totals.
 */
internal val WORD_LENGTHS = arrayOf(4, 5, 6)

/**
 * Sentinel passed to the getters to ask for statistics across all word lengths instead of a single
 * one.
 */
const val ALL_WORD_LENGTHS = -1

/**
 * lang can be changed after construction, and every later read and write then goes to that
 * language's keys.
 */
class StatsManager(context: Context, var lang: String = LANG_RU) {
    private val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun wereRulesShown(): Boolean {
        return sharedPreferences.getBoolean(RULES_SHOWN_KEY, false)
    }

    fun setRulesShown(value: Boolean = true) {
        sharedPreferences.edit {
            putBoolean(RULES_SHOWN_KEY, value)
        }
    }

    fun wasWordLengthTipShown(): Boolean {
        return sharedPreferences.getBoolean(WORD_LENGTH_TIP_2_KEY, false)
    }

    fun setWordLengthTipShown(value: Boolean = true) {
        sharedPreferences.edit {
            putBoolean(WORD_LENGTH_TIP_2_KEY, value)
        }
    }

    /**
     * Averages are updated before the win counters because they weight the old average by
     * getNumWins(), which must still be the count before this win. For example, an average of 4.0
     * over 3 wins followed by a win in 6 attempts gives (4.0*3+6)/4 = 4.5.
     */
    fun countUserWin(word: String, numAttempts: Int, secondsSpent: Long) {
        val wordLength = word.length

        updateAverageAttemptsPerWin(wordLength, numAttempts)
        updateAverageSecondsPerWin(wordLength, secondsSpent)

        incrementNumGamesPlayed(wordLength)
        incrementNumWins(wordLength, numAttempts)

        // A win extends both the overall streak and this length's streak.
        incrementWinsStreak(wordLength)
    }

    fun countUserLoss(word: String) {
        val wordLength = word.length

        incrementNumGamesPlayed(wordLength)
        incrementNumLosses(wordLength)

        // Resets the overall streak as well as this length's streak, so a loss at any length ends
        // the overall streak.
        stopWinsStreak(wordLength)
    }

    fun getNumGamesPlayed(wordLength: Int = ALL_WORD_LENGTHS): Long {
        if (wordLength == ALL_WORD_LENGTHS) {
            // The old unsuffixed counter plus the new total, with absent keys reading as 0. For
            // example, an old value of 10 and a total of 3 give 13.
            return getLongValue(numGamesPlayedOldKey()) + getLongValue(numGamesPlayedTotalKey())
        }

        val byLengthValue = getLongValue(getLengthKey(numGamesPlayedPrefix(), wordLength))
        // Only the 5-letter count adds the old unsuffixed counter, which is treated as holding
        // 5-letter games.
        if (wordLength != 5) {
            return byLengthValue
        }

        return byLengthValue + getLongValue(numGamesPlayedOldKey())
    }

    private fun incrementNumGamesPlayed(wordLength: Int) {
        val totalKey = numGamesPlayedTotalKey()
        val byLengthKey = getLengthKey(numGamesPlayedPrefix(), wordLength)

        // Both values are read before the edit block, and the block's puts are applied together
        // when it ends, so the two counters move as a pair.
        val totalOldValue = getLongValue(totalKey)
        val byLengthOldValue = getLongValue(byLengthKey)

        sharedPreferences.edit {
            putLong(totalKey, totalOldValue + 1)
            putLong(byLengthKey, byLengthOldValue + 1)
        }
    }

    fun getNumWins(wordLength: Int = ALL_WORD_LENGTHS): Long {
        if (wordLength == ALL_WORD_LENGTHS) {
            return getLongValue(numWinsOldKey()) + getLongValue(numWinsTotalKey())
        }

        val byLengthValue = getLongValue(getLengthKey(numWinsPrefix(), wordLength))
        if (wordLength != 5) {
            return byLengthValue
        }

        return byLengthValue + getLongValue(numWinsOldKey())
    }

    /**
     * Example getNumWinsWithAttempts(4, 2) -> num4letters in 2 attempts
     * getNumWinsWithAttempts(ALL_WORD_LENGTHS, 5) -> num wins in 5 attempts
     */
    fun getNumWinsWithAttempts(wordLength: Int, numAttempts: Int): Long {
        // Per-attempt totals use the total key plus the attempt suffix, e.g. NUM_WINS_TOTAL_3.
        // Per-length ones look like NUM_WINS_4_3. Wins held only under the old unsuffixed keys are
        // not counted here.
        if (wordLength == ALL_WORD_LENGTHS) {
            return getLongValue(getAttemptsKey(numWinsTotalKey(), numAttempts))
        }

        return getLongValue(getLengthAttemptsKey(numWinsPrefix(), wordLength, numAttempts))
    }

    /**
     * Each win bumps four counters: overall, this length, this attempt count overall, and this
     * length with this attempt count.
     */
    private fun incrementNumWins(wordLength: Int, numAttempts: Int) {
        val totalKey = numWinsTotalKey()
        val byLengthKey = getLengthKey(numWinsPrefix(), wordLength)
        val attemptsTotalKey = getAttemptsKey(totalKey, numAttempts)
        val attemptsByLengthKey = getLengthAttemptsKey(numWinsPrefix(), wordLength, numAttempts)

        val totalOldValue = getLongValue(totalKey)
        val byLengthOldValue = getLongValue(byLengthKey)
        val attemptsTotalOldValue = getLongValue(attemptsTotalKey)
        val attemptsByLengthOldValue = getLongValue(attemptsByLengthKey)

        sharedPreferences.edit {
            putLong(totalKey, totalOldValue + 1)
            putLong(byLengthKey, byLengthOldValue + 1)
            putLong(attemptsTotalKey, attemptsTotalOldValue + 1)
            putLong(attemptsByLengthKey, attemptsByLengthOldValue + 1)
        }
    }

    /**
     * A length's streak key is the overall key plus "_length", e.g. CUR_WINS_STREAK_5.
     */
    private fun incrementWinsStreak(wordLength: Int) {
        val curTotalKey = curWinsStreakKey()
        val curByLengthKey = getLengthKey(curTotalKey, wordLength)
        val curTotalOldValue = getLongValue(curTotalKey)
        val curByLengthOldValue = getLongValue(curByLengthKey)

        val maxTotalKey = maxWinsStreakKey()
        val maxByLengthKey = getLengthKey(maxTotalKey, wordLength)
        val maxTotalOldValue = getLongValue(maxTotalKey)
        val maxByLengthOldValue = getLongValue(maxByLengthKey)

        val curTotalNewValue = curTotalOldValue + 1
        val curByLengthNewValue = curByLengthOldValue + 1

        // A maximum is written only when the new current streak exceeds it, so it never decreases
        // here. For example, current 2 and max 5 become current 3 with max still 5.
        sharedPreferences.edit {
            putLong(curTotalKey, curTotalNewValue)
            if (curTotalNewValue > maxTotalOldValue) {
                putLong(maxTotalKey, curTotalNewValue)
            }

            putLong(curByLengthKey, curByLengthNewValue)
            if (curByLengthNewValue > maxByLengthOldValue) {
                putLong(maxByLengthKey, curByLengthNewValue)
            }
        }
    }

    private fun stopWinsStreak(wordLength: Int) {
        // Now this method is called only for losses, so current streak is always 0
        sharedPreferences.edit {
            putLong(curWinsStreakKey(), 0)
            putLong(getLengthKey(curWinsStreakKey(), wordLength), 0)
        }
    }

    fun getCurWinsStreak(wordLength: Int = ALL_WORD_LENGTHS): Long {
        if (wordLength == ALL_WORD_LENGTHS) {
            return getLongValue(curWinsStreakKey())
        }

        return getLongValue(getLengthKey(curWinsStreakKey(), wordLength))
    }

    fun getMaxWinsStreak(wordLength: Int = ALL_WORD_LENGTHS): Long {
        if (wordLength == ALL_WORD_LENGTHS) {
            return getLongValue(maxWinsStreakKey())
        }

        return getLongValue(getLengthKey(maxWinsStreakKey(), wordLength))
    }

    fun getNumLosses(wordLength: Int = ALL_WORD_LENGTHS): Long {
        if (wordLength == ALL_WORD_LENGTHS) {
            return getLongValue(numLossesOldKey()) + getLongValue(numLossesTotalKey())
        }

        val byLengthValue = getLongValue(getLengthKey(numLossesPrefix(), wordLength))
        if (wordLength != 5) {
            return byLengthValue
        }

        return byLengthValue + getLongValue(numLossesOldKey())
    }

    private fun incrementNumLosses(wordLength: Int) {
        val totalKey = numLossesTotalKey()
        val totalOldValue = getLongValue(totalKey)
        val byLengthKey = getLengthKey(numLossesPrefix(), wordLength)
        val byLengthOldValue = getLongValue(byLengthKey)

        sharedPreferences.edit {
            putLong(totalKey, totalOldValue + 1)
            putLong(byLengthKey, byLengthOldValue + 1)
        }
    }

    /**
     * Uses the same length rules as getNumWins and getNumGamesPlayed, so old counters appear in
     * both numerator and denominator. For example, 3 wins out of 4 games gives 0.75.
     */
    fun getWinRate(wordLength: Int = ALL_WORD_LENGTHS): Float {
        val wins = getNumWins(wordLength)
        val played = getNumGamesPlayed(wordLength)
        if (played == 0L) {
            // Prevent NaN winRate
            return 0F
        }

        return wins.toFloat() / played
    }

    fun getAverageAttemptsPerWin(wordLength: Int = ALL_WORD_LENGTHS): Float {
        if (wordLength == ALL_WORD_LENGTHS) {
            return getFloatValue(averageAttemptsPerWinKey())
        }

        return getFloatValue(getLengthKey(averageAttemptsPerWinKey(), wordLength))
    }

    private fun updateAverageAttemptsPerWin(wordLength: Int, numAttempts: Int) {
        // The overall average has no restart rule. With no wins yet, the old average is multiplied
        // by 0, so the result is numAttempts itself.
        val oldAverageAllLengths = getAverageAttemptsPerWin()
        val numWinsAllLengths = getNumWins()
        val newAverageAllLengths =
            (oldAverageAllLengths * numWinsAllLengths + numAttempts) / (numWinsAllLengths + 1)

        // A missing per-length average reads as 0, so the first win at a length also takes the
        // restart branch below.
        val oldAverageCurrentLength = getAverageAttemptsPerWin(wordLength)
        val newAverageCurrentLength = if (oldAverageCurrentLength < 2) {
            // Implausibly low average: restart it from this win
            numAttempts.toFloat()
        } else {
            val numWinsCurrentLength = getNumWins(wordLength)
            (oldAverageCurrentLength * numWinsCurrentLength + numAttempts) / (numWinsCurrentLength + 1)
        }

        sharedPreferences.edit {
            putFloat(averageAttemptsPerWinKey(), newAverageAllLengths)
            putFloat(getLengthKey(averageAttemptsPerWinKey(), wordLength), newAverageCurrentLength)
        }
    }

    /**
     * Prefers the float key and falls back to the legacy whole-second long key. If neither key
     * exists, the result is 0.
     */
    fun getAverageSecondsPerWin(wordLength: Int = ALL_WORD_LENGTHS): Float {
        if (wordLength == ALL_WORD_LENGTHS) {
            val key = averageFloatSecondsPerWinKey()
            return if (sharedPreferences.contains(key)) {
                getFloatValue(key)
            } else {
                getLongValue(averageSecondsPerWinKey()).toFloat()
            }
        }

        val key = getLengthKey(averageFloatSecondsPerWinKey(), wordLength)
        return if (sharedPreferences.contains(key)) {
            getFloatValue(key)
        } else {
            // We didn't use floats initially
            val longAverage = getLongValue(getLengthKey(averageSecondsPerWinKey(), wordLength))
            longAverage.toFloat()
        }
    }

    /**
     * Wins over an hour leave both averages unchanged, while countUserWin still counts the win
     * itself.
     */
    private fun updateAverageSecondsPerWin(wordLength: Int, secondsSpent: Long) {
        if (secondsSpent > 3600) {
            // Something went wrong
            return
        }

        val oldAverageAllLengths = getAverageSecondsPerWin()
        val numWinsAllLengths = getNumWins()
        val newAverageAllLengths =
            (oldAverageAllLengths * numWinsAllLengths + secondsSpent) / (numWinsAllLengths + 1)

        // A per-length average below 10 seconds, including the 0 read when none is stored,
        // restarts from this win.
        val oldAverageCurrentLength = getAverageSecondsPerWin(wordLength)
        val newAverageCurrentLength = if (oldAverageCurrentLength < 10) {
            // Implausibly low average: restart it from this win
            secondsSpent.toFloat()
        } else {
            val numWinsCurrentLength = getNumWins(wordLength)
            (oldAverageCurrentLength * numWinsCurrentLength + secondsSpent) / (numWinsCurrentLength + 1)
        }

        // Only the float keys are written. The legacy long keys stay as they are and are ignored
        // once a float key exists.
        sharedPreferences.edit {
            putFloat(averageFloatSecondsPerWinKey(), newAverageAllLengths)
            putFloat(getLengthKey(averageFloatSecondsPerWinKey(), wordLength), newAverageCurrentLength)
        }
    }

    /**
     * Compares the all-lengths totals, which include the old counters, with the sums of the 4-, 5-
     * and 6-letter counts, where the 5-letter count also includes them. For example, an old value
     * of 10, a total of 5 and per-length counts 1, 2, 0 give 15 against 13.
     */
    fun fixIncorrectStatsIfNeeded() {
        val totalGames = getNumGamesPlayed()
        val totalWins = getNumWins()
        val totalLosses = getNumLosses()
        var sumGames = 0L
        var sumWins = 0L
        var sumLosses = 0L
        for (wordLength in WORD_LENGTHS) {
            sumGames += getNumGamesPlayed(wordLength)
            sumWins += getNumWins(wordLength)
            sumLosses += getNumLosses(wordLength)
        }
        if (totalGames == sumGames && totalWins == sumWins && totalLosses == sumLosses) {
            return
        }

        Log.w(
            "StatsManager", "Fix invalid stats. " +
                    "Total: $totalGames vs $sumGames, $totalWins vs $sumWins, $totalLosses vs $sumLosses"
        )
        // Reads inside the block still see the stored values, since the edits apply only when it
        // ends. getNumGamesPlayed(5) therefore still includes the old counter when it is copied
        // into the 5-letter key. With the old key then removed and the totals set to the sums, all
        // getters agree; in the example, the total becomes 13 and the 5-letter count 12.
        sharedPreferences.edit {
            putLong(numGamesPlayedTotalKey(), sumGames)
            putLong(numWinsTotalKey(), sumWins)
            putLong(numLossesTotalKey(), sumLosses)

            putLong(getLengthKey(numGamesPlayedPrefix(), 5), getNumGamesPlayed(5))
            remove(numGamesPlayedOldKey())
            putLong(getLengthKey(numWinsPrefix(), 5), getNumWins(5))
            remove(numWinsOldKey())
            putLong(getLengthKey(numLossesPrefix(), 5), getNumLosses(5))
            remove(numLossesOldKey())
        }
    }

    /**
     * Absent keys read as 0, which serves as the starting value for every counter.
     */
    private fun getLongValue(key: String): Long = sharedPreferences.getLong(key, 0)

    private fun getFloatValue(key: String): Float = sharedPreferences.getFloat(key, 0F)

    /**
     * Applied to prefixes and to whole keys alike, e.g. AVERAGE_WORDS_PER_WIN_4 for the 4-letter
     * average.
     */
    private fun getLengthKey(keyPrefix: String, wordLength: Int): String {
        return "${keyPrefix}_$wordLength"
    }

    private fun getAttemptsKey(keyPrefix: String, numAttempts: Int): String {
        return "${keyPrefix}_$numAttempts"
    }

    /**
     * For example, NUM_WINS_4_2 for 4-letter wins in two attempts.
     */
    private fun getLengthAttemptsKey(keyPrefix: String, wordLength: Int, numAttempts: Int): String {
        return "${keyPrefix}_${wordLength}_$numAttempts"
    }

    /**
     * Russian keys are used bare, and any other language gets "$lang/" in front.
     */
    private fun langKey(key: String): String {
        if (lang == LANG_RU) {
            return key
        }

        return "$lang/$key"
    }

    /**
     * Same rule as langKey, but for a language chosen by the caller, so other languages' keys can
     * be read regardless of lang.
     */
    private fun explicitLangKey(key: String, explicitLang: String): String {
        if (explicitLang == LANG_RU) {
            return key
        }

        return "$explicitLang/$key"
    }

    /**
     * Same string as numGamesPlayedPrefix. The old counter is the bare key, while per-length
     * counters append "_length" to it; wins and losses follow the same pattern.
     */
    private fun numGamesPlayedOldKey() = langKey("NUM_GAMES_PLAYED")

    private fun numGamesPlayedPrefix() = langKey("NUM_GAMES_PLAYED")

    private fun numGamesPlayedTotalKey() = langKey(NUM_GAMES_PLAYED_TOTAL_KEY)

    private fun numWinsOldKey() = langKey("NUM_WINS")

    private fun numWinsPrefix() = langKey("NUM_WINS")

    private fun numWinsTotalKey() = langKey("NUM_WINS_TOTAL")

    private fun numLossesOldKey() = langKey("NUM_LOSSES")

    private fun numLossesPrefix() = langKey("NUM_LOSSES")

    private fun numLossesTotalKey() = langKey("NUM_LOSSES_TOTAL")

    private fun averageAttemptsPerWinKey() = langKey("AVERAGE_WORDS_PER_WIN")

    // We used longs in the past, which stored whole seconds only
    private fun averageSecondsPerWinKey() = langKey("AVERAGE_SECONDS_PER_WIN")

    private fun averageFloatSecondsPerWinKey() = langKey("AVERAGE_FLOAT_SECONDS_PER_WIN")

    private fun curWinsStreakKey() = langKey("CUR_WINS_STREAK")

    private fun maxWinsStreakKey() = langKey("MAX_WINS_STREAK")

    /**
     * Sums only the Russian and English total counters, so counts under the old unsuffixed keys
     * are not included.
     */
    fun getNumGamesPlayedInAllLangs(): Long {
        return getLongValue(explicitLangKey(NUM_GAMES_PLAYED_TOTAL_KEY, LANG_RU)) +
                getLongValue(explicitLangKey(NUM_GAMES_PLAYED_TOTAL_KEY, LANG_EN))
    }
}
