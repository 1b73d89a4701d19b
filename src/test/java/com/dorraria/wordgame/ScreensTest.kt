/*
 * End-to-end checks of the secondary screens at 360×800 dp: statistics, settings, feedback email
 * and word sharing. Each test starts MainActivity through launch, opens a screen from the options
 * menu with the shadow's clickMenuItem, and reaches the new activity with follow, which reads the
 * intent the previous screen started. Assertions then read views, shared preferences, toasts, the
 * clipboard or the vibrator. Robolectric resets preferences between tests, so each test starts
 * with only what launch and the test itself store.
 */
package com.dorraria.wordgame

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.dorraria.wordgame.stats.StatsActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ScreensTest {

    @Test
    fun statisticsFromTheMenuShowTheGamesAndSwitchLanguage() {
        val game = launch().get()
        // The assertions below take this single guess as one whole game, won.
        game.guess("роман")
        shadowOf(game).clickMenuItem(R.id.statistics)
        val stats = follow(game, StatsActivity::class.java)
        assertEquals("Статистика: русский", stats.title)
        assertEquals("1", stats.findViewById<TextView>(R.id.games_played_stat).text)
        val winRate = stats.findViewById<TextView>(R.id.win_rate_stat)
        assertEquals("100%", winRate.text)
        // Compares constantState because two getDrawable calls give distinct objects, while the
        // shared state shows they come from the same resource.
        assertEquals(context.getDrawable(R.drawable.laurel_gold)!!.constantState, winRate.background.constantState)
        assertEquals(View.VISIBLE, stats.findViewById<View>(R.id.attempt_bars_layout).visibility)

        // Choosing English finishes this screen and starts a new StatsActivity; with no English
        // games, the win rate is a dash and the attempt bars are gone.
        shadowOf(stats).clickMenuItem(R.id.stat_language_en)
        assertTrue(stats.isFinishing)
        val english = follow(stats, StatsActivity::class.java)
        assertEquals("Статистика: английский", english.title)
        assertEquals("0", english.findViewById<TextView>(R.id.games_played_stat).text)
        assertEquals("—", english.findViewById<TextView>(R.id.win_rate_stat).text)
        assertEquals(View.GONE, english.findViewById<View>(R.id.attempt_bars_layout).visibility)
    }

    @Test
    fun statisticsTabsKeepTheirWordLengthsWhenTheScreenTurns() {
        launch().get().guess("роман")
        // recreate rebuilds the activity as a rotation would; the pages come back under
        // FragmentPagerAdapter tags android:switcher:<pager id>:<position>, which is how pages 0
        // and 1 are found.
        val stats = Robolectric.buildActivity(StatsActivity::class.java).setup().recreate().get()
        idle()
        fun gamesOnPage(page: Int) = stats.supportFragmentManager
            .findFragmentByTag("android:switcher:${R.id.view_pager}:$page")!!
            .requireView().findViewById<TextView>(R.id.games_played_stat).text
        assertEquals("1", gamesOnPage(0))
        assertEquals("0", gamesOnPage(1))
    }

    @Test
    fun statisticsScreenRepairsTotalsThatDisagreeWithTheLengths() {
        // A total of 7 against per-length counts of 1 and 2: opening statistics rewrites the total
        // to their sum, 3.
        prefs().edit().putLong("NUM_GAMES_PLAYED_TOTAL", 7).putLong("NUM_GAMES_PLAYED_4", 1)
            .putLong("NUM_GAMES_PLAYED_5", 2).commit()
        val game = launch().get()
        shadowOf(game).clickMenuItem(R.id.statistics)
        val stats = follow(game, StatsActivity::class.java)
        assertEquals("3", stats.findViewById<TextView>(R.id.games_played_stat).text)
        assertEquals(3L, prefs().getLong("NUM_GAMES_PLAYED_TOTAL", 0))
    }

    @Test
    fun settingsFromTheMenuTakeEffectBackInTheGame() {
        val controller = launch()
        val game = controller.get()
        shadowOf(game).clickMenuItem(R.id.settings)
        // The game stays paused while settings are open and is resumed afterwards, as Android does
        // when another activity covers it and then closes.
        controller.pause()
        val settings = follow(game, SettingsActivity::class.java)
        settings.tap("6")
        settings.tap(context.getString(R.string.language_en))
        settings.tap(context.getString(R.string.color_scheme_2))
        // Difficulty is on by default (length 6 gives 5 attempts in StatsRulesTest), so this tap
        // turns it off and the grid gets 6 rows.
        settings.tap(context.getString(R.string.increase_difficulty_pref_title))
        settings.tap(context.getString(R.string.color_keyboard_buttons_pref_title))
        settings.tap(context.getString(R.string.vibration_response_pref_title))
        // android.R.id.home is the action bar's up arrow.
        shadowOf(settings).clickMenuItem(android.R.id.home)
        assertTrue(settings.isFinishing)
        controller.resume()

        val grid = game.findViewById<LettersGridLayout>(R.id.grid_frame).grid
        assertEquals(6, grid.columnCount)
        assertEquals(6, grid.rowCount)
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.keyboard_en).visibility)
        game.guess("winter")
        // secret garden: r and n wrong place, e right place, w missing
        assertEquals(color(R.color.wrong_place_color_blindness), colorOf(game.cell(0, 2)))
        // Column 4 of winter is its e.
        assertEquals(color(R.color.right_place_color_blindness), colorOf(game.cell(0, 4)))
        val keyW = game.window.decorView.all().first { it is Button && it.isShown && it.text == "W" }
        // W is missing from the secret, yet it keeps the plain key tint, so the earlier tap turned
        // keyboard colouring off.
        assertEquals(color(R.color.keyboard_background), keyW.backgroundTintList!!.defaultColor)
        game.type("qqqqqq")
        game.findViewById<Button>(R.id.submit_button).performClick()
        // qqqqqq is not a word, so the submit is refused; the vibrator is checked right after the
        // click, with no idle, while it still runs.
        assertTrue(shadowOf(getVibrator(game)).isVibrating)
    }

    @Test
    fun feedbackSendsAnEmailOrSaysThereIsNoEmailApp() {
        val game = launch().get()
        shadowOf(game).clickMenuItem(R.id.settings)
        val settings = follow(game, SettingsActivity::class.java)
        settings.tap(context.getString(R.string.feedback_pref_title))
        // An ACTION_SEND intent whose selector holds mailto:, the usual way to limit the choice to
        // email apps.
        val email = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, email.action)
        assertEquals(Uri.parse("mailto:"), email.selector!!.data)
        assertArrayEquals(arrayOf(context.getString(R.string.developers_email)), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Guess the Word feedback", email.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(context.getString(R.string.feedback_body_template), email.getStringExtra(Intent.EXTRA_TEXT))

        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent, so this second tap takes the no-email-app path.
        shadowOf(context as Application).checkActivities(true)
        settings.tap(context.getString(R.string.feedback_pref_title))
        assertEquals(context.getString(R.string.no_email_client_found), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sendWordChecksTheWordAndCopiesItsLink() {
        val game = launch().get()
        shadowOf(game).clickMenuItem(R.id.send_word)
        val screen = follow(game, SendWordActivity::class.java)
        val input = screen.findViewById<EditText>(R.id.input_word)
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        fun send(word: String): String? {
            input.setText(word)
            screen.findViewById<Button>(R.id.create_link_button).performClick()
            return ShadowToast.getTextOfLatestToast()
        }
        // Blank input gives no toast at all; кошка repeats к, and ааааа is not in the list.
        assertNull(send(" "))
        assertEquals(context.getString(R.string.incorrect_word_length), send("кот"))
        assertEquals(context.getString(R.string.no_such_word), send("ааааа"))
        assertEquals(context.getString(R.string.all_letters_must_be_distinct), send("кошка"))
        // None of the refusals wrote to the clipboard.
        assertNull(clipboard.primaryClip)
        for (word in listOf("лодка", "table")) {
            // Uppercase input is accepted, and the link's w parameter decodes back to the
            // lowercase word for both Russian and English; trim drops any whitespace around the
            // link.
            assertEquals(context.getString(R.string.link_copied), send(word.uppercase()))
            val link = Uri.parse(clipboard.primaryClip!!.getItemAt(0).text.toString().trim())
            assertEquals("/word/play", link.path)
            assertEquals(word, decodeWord(link.getQueryParameter("w")!!))
        }
    }
}
