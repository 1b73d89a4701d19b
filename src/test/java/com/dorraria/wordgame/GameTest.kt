/*
 * Exercises MainActivity's game in the ru locale: the first-run rules, typing with a movable
 * cursor, checking and colouring guesses, wins and losses recorded in StatsManager, the rate and
 * word-length prompts driven by play counts in preferences, new games, and state kept through
 * recreation. Unless preferences say otherwise, secrets follow the built-in order роман, метро,
 * почта, and later ones come from the PopularUnique list. Play counts are seeded in preferences
 * before launch so the game sees them on start.
 */
package com.dorraria.wordgame

import android.app.AlertDialog
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.Button
import com.dorraria.wordgame.stats.StatsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GameTest {

    @Test
    fun launcherShowsRulesOnceThenFiveByFiveGridWithRussianKeyboard() {
        // With rulesShown = false the rules dialog is not suppressed, so the first launch shows
        // it.
        val game = launch(rulesShown = false).get()
        assertTrue(dialog().isShowing)
        // Without a colour-scheme preference, the rules dialog uses the normal right-place colour.
        assertEquals(color(R.color.right_place), colorOf(dialog().findViewById(R.id.right_place_letter)))
        val grid = game.findViewById<LettersGridLayout>(R.id.grid_frame).grid
        assertEquals(5, grid.rowCount)
        // 25 cells are five rows of five letters.
        assertEquals(25, grid.childCount)
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.keyboard_ru).visibility)
        assertEquals(View.GONE, game.findViewById<View>(R.id.keyboard_en).visibility)
        dialog().dismiss()
        launch(rulesShown = false)
        // The second launch does not show the rules again, so the shown flag is persisted.
        assertFalse(dialog().isShowing)
    }

    @Test
    fun keysTypeBackspaceAndCellTapMoveTheCursorAndSignsShareOneKey() {
        val game = launch().get()
        game.type("кот")
        game.backspace()
        assertEquals("КО___", game.row(0))
        // Tapping cell 0 moves the cursor there, so the next letter overwrites К.
        game.cell(0, 0).performClick()
        game.type("р")
        assertEquals("РО___", game.row(0))
        val softSign = game.findViewById<Button>(R.id.soft_sign_key)
        // A click types Ь and a long click types Ъ on the same key.
        softSign.performClick()
        softSign.performLongClick()
        assertEquals("РЬЪ__", game.row(0))
        // Only two cells are free, so "ааа" fills РЬЪАА and the third letter is dropped. Two
        // backspaces then clear both.
        game.type("ааа")
        game.backspace()
        game.backspace()
        assertEquals("РЬЪ__", game.row(0))
    }

    @Test
    fun submitIgnoresShortRowsRejectsUnknownWordsAndColoursKnownOnes() {
        val game = launch().get()
        game.guess("кош")
        // A short row is not submitted, and no toast appears.
        assertEquals("КОШ__", game.row(0))
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        game.type("яя")
        // КОШЯЯ is not in the dictionary, so a toast appears and the cursor does not move on to
        // row 1.
        game.submit()
        assertEquals(context.getString(R.string.no_such_word), ShadowToast.getTextOfLatestToast())
        assertEquals("_____", game.row(1))
        // Five backspaces empty the row before the real guess.
        repeat(5) { game.backspace() }
        game.guess("кошка")
        // secret роман: к missing, о right place, а wrong place
        assertEquals(color(R.color.missing_cell), colorOf(game.cell(0, 0)))
        assertEquals(color(R.color.right_place), colorOf(game.cell(0, 1)))
        assertEquals(color(R.color.wrong_place), colorOf(game.cell(0, 4)))
        val keyO = game.window.decorView.all().first { it is Button && it.text == "О" }
        // Keys show their state through backgroundTintList rather than their drawable.
        assertEquals(color(R.color.right_place), keyO.backgroundTintList!!.defaultColor)
        // Ь in рубль is not in роман, so the soft-sign key gets the letter_gradient_soft
        // background.
        game.guess("рубль")
        val softSign = game.findViewById<Button>(R.id.soft_sign_key)
        assertEquals(context.getDrawable(R.drawable.letter_gradient_soft)!!.constantState, softSign.background.constantState)
    }

    @Test
    fun winCountsTheGameAndShowsTheDialogWithAttemptsTimeAndStreak() {
        val game = launch().get()
        game.guess("кошка")
        // The win on the second attempt is counted for length 5 under two attempts.
        game.guess("роман")
        val stats = StatsManager(context)
        assertEquals(1L, stats.getNumWins(5))
        assertEquals(1L, stats.getNumWinsWithAttempts(5, 2))
        assertEquals(context.getString(R.string.attempts_spent, 2), dialog().text(R.id.attempts_spent_text))
        assertTrue(dialog().text(R.id.time_spent_text).endsWith(" с"))
        // The streak line stays hidden after a single win.
        assertEquals(View.GONE, dialog().findViewById<View>(R.id.wins_in_a_row).visibility)
        dialog().findViewById<View>(R.id.win_dialog_new_game_button).performClick()
        game.guess("метро")
        // The second win in a row shows the streak.
        assertEquals("2 победы подряд", dialog().text(R.id.wins_in_a_row))
    }

    @Test
    fun rateDialogAtTheThirtiethGameGoesToTheMarketOrElseTheWebPage() {
        // 29 games are stored, so this game is the thirtieth.
        prefs().edit().putLong("NUM_GAMES_PLAYED_TOTAL", 29).commit()
        val game = launch().get()
        game.guess("роман")
        val rate = dialog() as AlertDialog
        assertEquals(View.VISIBLE, rate.findViewById<View>(R.id.word_rate_5_layout).visibility)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("market://details?id=com.dorraria.wordgame", shadowOf(game).nextStartedActivity.data.toString())

        // No market app: only a browser takes the store's web page.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dorraria.wordgame"))
        // Only a browser can open the web page. With checkActivities(true), starting an intent
        // that nothing resolves throws, so the market link fails.
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(context.packageManager).addResolveInfoForIntent(web, browser)
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName("browser", "Browser"))
        shadowOf(context as Application).checkActivities(true)
        // 59 stored games make the next one the sixtieth, which asks to rate again.
        prefs().edit().putLong("NUM_GAMES_PLAYED_TOTAL", 59).commit()
        // After a win this button starts a new game, whose secret is метро.
        game.findViewById<Button>(R.id.submit_button).performClick()
        game.guess("метро")
        press(AlertDialog.BUTTON_POSITIVE)
        // When the market link fails, the store's web page is opened instead.
        assertEquals(web.data, shadowOf(game).nextStartedActivity.data)
    }

    @Test
    fun specialWordComesAfterFiveGamesAndAsksToRate() {
        // These counts make the next secret the special word отзыв.
        prefs().edit().putLong("NUM_GAMES_PLAYED_TOTAL", 5).putLong("NUM_GAMES_PLAYED_5", 5).commit()
        val game = launch().get()
        game.guess("отзыв")
        assertEquals("ОТЗЫВ", game.row(0))
        assertEquals(View.VISIBLE, dialog().findViewById<View>(R.id.word_rate_5_layout).visibility)
    }

    @Test
    fun lossCountsTheGameEndsTheStreakAndShowsTheSecretWord() {
        val game = launch().get()
        game.guess("роман")
        dialog().dismiss()
        game.findViewById<Button>(R.id.submit_button).performClick()
        // The win is dismissed, a new game with secret метро starts and is then lost.
        game.lose()
        assertEquals("метро", dialog().text(R.id.secret_word))
        val stats = StatsManager(context)
        assertEquals(1L, stats.getNumLosses(5))
        assertEquals(0L, stats.getCurWinsStreak())
        // A loss resets the current streak, but the best streak stays at 1.
        assertEquals(1L, stats.getMaxWinsStreak())
        // After a finished game the submit button becomes a new-game button.
        assertEquals(context.getString(R.string.new_game), game.findViewById<Button>(R.id.submit_button).text)
    }

    @Test
    fun newGameFromButtonMenuAndDialogTakesBuiltInWordsThenRandomSecrets() {
        val game = launch().get()
        game.guess("роман")
        game.findViewById<Button>(R.id.submit_button).performClick()
        assertEquals("_____", game.row(0))
        game.guess("метро")
        dialog().findViewById<View>(R.id.win_dialog_new_game_button).performClick()
        game.guess("кошка")
        // The cursor cell at row 1, column 0 is drawn scaled to 1.16.
        assertEquals(1.16f, game.cell(1, 0).scaleX)
        shadowOf(game).clickMenuItem(R.id.new_game)
        // Lets the queued reset run before the grid is checked.
        idle()
        assertEquals("_____", game.row(0))
        // A new game clears the cursor scale.
        assertEquals(1f, game.cell(1, 0).scaleX)
        game.guess("почта")
        val secrets = readWords(context, "ru", 5, WordSet.PopularUnique)!!
        var last = "почта"
        // The sixth game is the special word, so two random ones.
        repeat(2) {
            // Each round dismisses the end dialog, starts a new game and loses it to reveal its
            // secret.
            dialog().dismiss()
            game.findViewById<Button>(R.id.submit_button).performClick()
            game.lose()
            val secret = dialog().text(R.id.secret_word)
            assertTrue(secret in secrets)
            // Two games in a row never get the same random secret.
            assertNotEquals(last, secret)
            last = secret
        }
    }

    @Test
    fun rulesFromTheMenuShowTheColourSchemeCells() {
        // scheme_2 switches cells to the colour-blindness colours.
        prefs().edit().putString(context.getString(R.string.color_scheme_pref_key), "scheme_2").commit()
        val game = launch().get()
        shadowOf(game).clickMenuItem(R.id.rules)
        assertEquals(color(R.color.wrong_place_color_blindness), colorOf(dialog().findViewById(R.id.wrong_place_letter)))
    }

    @Test
    fun turningTheScreenKeepsLettersColoursCursorTimeAndAFinishedGame() {
        val controller = launch()
        controller.get().guess("кошка")
        controller.get().type("ро")
        // Before recreation: one guessed row, "ро" typed in row 1, and the cursor moved back to
        // cell (1, 0).
        controller.get().cell(1, 0).performClick()
        controller.recreate()
        val game = controller.get()
        assertEquals("КОШКА", game.row(0))
        assertEquals(color(R.color.right_place), colorOf(game.cell(0, 1)))
        game.type("м")
        // The restored cursor is still at cell 0, so м overwrites Р and gives МО___.
        assertEquals("МО___", game.row(1))
        game.cell(1, 0).performClick()
        // Moving the cursor back to cell 0 lets роман overwrite the row and win.
        game.guess("роман")
        controller.recreate()
        assertEquals(context.getString(R.string.new_game), controller.get().findViewById<Button>(R.id.submit_button).text)
        controller.get().type("а")
        // The finished game survives recreation, so typing no longer fills a row.
        assertEquals("_____", controller.get().row(2))
    }

    @Test
    fun wordLengthTipAfterTwentyOneGamesAtFiveLettersOpensSettingsOnce() {
        // 21 games at five letters trigger the tip that suggests another word length.
        prefs().edit().putLong("NUM_GAMES_PLAYED_5", 21).commit()
        val game = launch().get()
        val tip = dialog() as AlertDialog
        assertEquals(context.getString(R.string.to_settings), tip.getButton(AlertDialog.BUTTON_POSITIVE).text)
        press(AlertDialog.BUTTON_POSITIVE)
        // The tip's positive button opens SettingsActivity.
        assertEquals(SettingsActivity::class.java.name, shadowOf(game).nextStartedActivity.component!!.className)
        launch()
        // The relaunch adds no new dialog, so the tip from the first launch is still the latest
        // one.
        assertSame(tip, dialog())
    }
}
