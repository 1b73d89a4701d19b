/*
 * Checks of StatsManager counters kept in shared preferences, and of the word and colour config
 * loaders. A StatsManager is made per language, Russian unless one is given, and countUserWin
 * takes the word, attempts and seconds. The counters are read back per word length, in total and
 * across languages. Robolectric gives each test empty preferences, so every number starts at zero.
 */
package com.dorraria.wordgame

import com.dorraria.wordgame.stats.ALL_WORD_LENGTHS
import com.dorraria.wordgame.stats.StatsManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatsRulesTest {

    @Test
    fun winsAndLossesCountByLengthAndInTotalWithStreaksAndTheirMaxima() {
        val stats = StatsManager(context)
        // Sequence: win (5), win (4), loss (5), win (4). The total streak reaches 2, is broken by
        // the loss, and is now 1; length 4 saw only wins, so 2; length 5 ended on the loss, so 0,
        // with a max of 1; the win rate is 3 of 4.
        stats.countUserWin("роман", 2, 30)
        stats.countUserWin("вера", 3, 30)
        stats.countUserLoss("метро")
        stats.countUserWin("трон", 1, 30)
        assertEquals(4L, stats.getNumGamesPlayed())
        assertEquals(2L, stats.getNumGamesPlayed(4))
        assertEquals(3L, stats.getNumWins())
        assertEquals(1L, stats.getNumLosses(5))
        assertEquals(1L, stats.getNumWinsWithAttempts(4, 3))
        assertEquals(1L, stats.getNumWinsWithAttempts(ALL_WORD_LENGTHS, 2))
        assertEquals(0.75f, stats.getWinRate(), 0.001f)
        assertEquals(1L, stats.getCurWinsStreak())
        assertEquals(2L, stats.getMaxWinsStreak())
        assertEquals(2L, stats.getCurWinsStreak(4))
        assertEquals(0L, stats.getCurWinsStreak(5))
        assertEquals(1L, stats.getMaxWinsStreak(5))
        // Only Russian games were played, so this equals the Russian total.
        assertEquals(4L, stats.getNumGamesPlayedInAllLangs())
    }

    @Test
    fun averagesRunOverWinsRestartWhenImplausiblyLowAndSkipWinsOverAnHour() {
        val stats = StatsManager(context)
        stats.countUserWin("роман", 4, 40)
        stats.countUserWin("метро", 6, 60)
        assertEquals(5f, stats.getAverageAttemptsPerWin(5), 0.001f)
        assertEquals(50f, stats.getAverageSecondsPerWin(5), 0.001f)
        // A win over an hour: the seconds average stays at 50, yet it still counts as the third
        // win; the attempts average is 5 either way, since this win took 5.
        stats.countUserWin("почта", 5, 4000)
        assertEquals(50f, stats.getAverageSecondsPerWin(5), 0.001f)
        assertEquals(5f, stats.getAverageAttemptsPerWin(5), 0.001f)
        assertEquals(3L, stats.getNumWins(5))
        // A 1-attempt win in 5 s leaves a 4-letter average below 2 attempts and 10 s: the next
        // win restarts both.
        stats.countUserWin("вера", 1, 5)
        stats.countUserWin("трон", 3, 20)
        // After the restart, both averages are трон's alone, 3 attempts and 20 s; вера's values
        // are dropped.
        assertEquals(3f, stats.getAverageAttemptsPerWin(4), 0.001f)
        assertEquals(20f, stats.getAverageSecondsPerWin(4), 0.001f)
    }

    @Test
    fun languagesAreCountedApart() {
        StatsManager(context, LANG_EN).countUserWin("table", 2, 30)
        StatsManager(context).countUserLoss("роман")
        assertEquals(1L, StatsManager(context, LANG_EN).getNumWins())
        assertEquals(0L, StatsManager(context).getNumWins())
        // English keys carry the en/ prefix, while Russian keys such as NUM_GAMES_PLAYED_TOTAL
        // have none.
        assertEquals(1L, prefs().getLong("en/NUM_WINS_5", 0))
        // The English win and the Russian loss together.
        assertEquals(2L, StatsManager(context).getNumGamesPlayedInAllLangs())
    }

    @Test
    fun repairRewritesTotalsAndMovesOldCountersToFiveLetters() {
        prefs().edit().putLong("NUM_GAMES_PLAYED", 10).putLong("NUM_GAMES_PLAYED_5", 2)
            .putLong("NUM_GAMES_PLAYED_4", 3).putLong("NUM_GAMES_PLAYED_TOTAL", 1).commit()
        val stats = StatsManager(context)
        // The old NUM_GAMES_PLAYED 10 is added to length 5's 2, giving 12, and removed; the total
        // is rebuilt as 12 + 3 = 15, and the stored 1 is ignored.
        stats.fixIncorrectStatsIfNeeded()
        assertEquals(15L, stats.getNumGamesPlayed())
        assertEquals(12L, prefs().getLong("NUM_GAMES_PLAYED_5", 0))
        assertEquals(false, prefs().contains("NUM_GAMES_PLAYED"))
    }

    @Test
    fun attemptsDependOnLengthAndDifficulty() {
        val key = context.getString(R.string.word_length_pref_key)
        val harder = context.getString(R.string.increase_difficulty_pref_key)
        // Length 4 gives 6 attempts; length 6 gives 5 with difficulty on by default and 6 with it
        // off.
        prefs().edit().putString(key, "4").commit()
        assertEquals(WordConfig(LANG_RU, 4, 6), loadWordConfig(context, prefs()))
        prefs().edit().putString(key, "6").commit()
        assertEquals(5, loadWordConfig(context, prefs()).maxAttempts)
        prefs().edit().putBoolean(harder, false).commit()
        assertEquals(6, loadWordConfig(context, prefs()).maxAttempts)
        saveWordConfig(context, prefs(), 5, LANG_EN)
        // Reading back gives the saved length and language, with 6 attempts.
        assertEquals(WordConfig(LANG_EN, 5, 6), loadWordConfig(context, prefs()))
    }

    @Test
    fun colourSchemesChooseTheirColoursAndAnUnknownOneTheDefault() {
        val key = context.getString(R.string.color_scheme_pref_key)
        // With no scheme stored, the default pair is used; scheme_2 picks the colour-blindness
        // pair, and the unknown scheme_9 falls back to the default.
        assertEquals(ColorConfig(color(R.color.right_place), color(R.color.wrong_place)), loadColorConfig(context, prefs()))
        prefs().edit().putString(key, "scheme_2").commit()
        assertEquals(
            ColorConfig(color(R.color.right_place_color_blindness), color(R.color.wrong_place_color_blindness)),
            loadColorConfig(context, prefs())
        )
        prefs().edit().putString(key, "scheme_9").commit()
        assertEquals(color(R.color.right_place), loadColorConfig(context, prefs()).rightPlaceColor)
    }
}
