/*
 * Checks the shared-word flow on MainActivity. A VIEW intent whose w parameter holds an encoded
 * word starts a game of that word, asks first while a game is in progress, and shows a toast when
 * the link is broken. Sharing from the end dialogs sends a 320-pixel PNG with text, and
 * send-to-friend copies a link. The last test round-trips words through encodeWord and decodeWord
 * and checks getWordLang.
 */
package com.dorraria.wordgame

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.Button
import com.dorraria.wordgame.stats.LANGUAGE_INTENT_EXTRA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FriendTest {

    /**
     * The word travels in the w query parameter in encodeWord's form.
     */
    private fun link(word: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("http://share-host.example/word/play?w=" + encodeWord(word)))

    /**
     * The column count equals the current word's length.
     */
    private fun MainActivity.columns() = findViewById<LettersGridLayout>(R.id.grid_frame).grid.columnCount

    @Test
    fun aLinkStartsAGameOfItsWordWhoseLengthAndLanguageBecomeTheSettings() {
        // "winter" is six English letters, so the game gets six columns and shows the English
        // keyboard.
        val game = launch(link("winter")).get()
        assertEquals(6, game.columns())
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.keyboard_en).visibility)
        // The link also rewrites the saved word settings, not only the current game.
        assertEquals(WordConfig(LANG_EN, 6, 5), loadWordConfig(context, prefs()))
        game.guess("winter")
        // The link's word is the secret, so guessing it wins in one attempt.
        assertEquals(context.getString(R.string.attempts_spent, 1), dialog().text(R.id.attempts_spent_text))
    }

    @Test
    fun aLinkDuringAGameAsksFirstAndBeforeTheFirstRowReplacesIt() {
        val controller = launch()
        val game = controller.get()
        // No row has been entered yet, so the link replaces the game at once without a dialog.
        controller.newIntent(link("name"))
        assertEquals(4, game.columns())
        game.guess("snow")
        // After one entered row, the same kind of link asks before replacing the game.
        controller.newIntent(link("монета"))
        assertTrue(dialog().isShowing)
        press(AlertDialog.BUTTON_NEGATIVE)
        // Declining keeps the current game and its first row.
        assertEquals("SNOW", game.row(0))
        controller.newIntent(link("монета"))
        // Accepting switches to the six-letter Russian word.
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(6, game.columns())
        game.guess("монета")
        assertEquals(context.getString(R.string.attempts_spent, 1), dialog().text(R.id.attempts_spent_text))
    }

    @Test
    fun aLinkAcceptedDuringAGameGivesItsLanguageToTheNextGameAndTheStatistics() {
        val controller = launch()
        val game = controller.get()
        // An entered row makes the next link ask first.
        game.guess("кошка")
        controller.newIntent(link("table"))
        press(AlertDialog.BUTTON_POSITIVE)
        shadowOf(game).clickMenuItem(R.id.statistics)
        // The statistics screen opens in the link's language.
        assertEquals(LANG_EN, shadowOf(game).nextStartedActivity.getStringExtra(LANGUAGE_INTENT_EXTRA))
        shadowOf(game).clickMenuItem(R.id.new_game)
        // After the link, a new game takes the first built-in English five-letter word, pilot.
        game.guess("pilot")
        assertEquals(context.getString(R.string.attempts_spent, 1), dialog().text(R.id.attempts_spent_text))
    }

    @Test
    fun aBrokenLinkSaysSomethingWentWrongAndAnOrdinaryGameStarts() {
        // "%%%" decodes to an empty word, so a toast appears and an ordinary five-letter game
        // starts.
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse("http://share-host.example/word/play?w=%%%")))
        assertEquals(context.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast())
        assertEquals(5, controller.get().columns())
        // "кот" has three letters, outside the supported lengths 4 to 6, so it gives a second
        // toast.
        controller.newIntent(link("кот"))
        assertEquals(2, ShadowToast.shownToastCount())
        // A link with no w parameter gives a third toast.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://share-host.example/word/play")))
        assertEquals(3, ShadowToast.shownToastCount())
    }

    @Test
    fun sharingFromTheWinAndLoseDialogsSendsTheGridImageWithItsText() {
        val game = launch().get()
        // роман is the first built-in Russian five-letter word, so this guess wins at once.
        game.guess("роман")
        dialog().button(R.string.share).performClick()
        val chooser = shadowOf(game).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        // The content URI uses the app's provider authority and the images/share.png path that
        // saveBitmap writes.
        @Suppress("DEPRECATION")
        assertEquals(
            Uri.parse("content://com.dorraria.wordgame.provider/images/share.png"),
            send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        )
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Я угадал слово за 1 попытку!"))
        val image = File(context.cacheDir, "images/share.png")
        // getBitmapFromView scales every shared image to 320 pixels wide.
        assertEquals(320, BitmapFactory.decodeFile(image.path).width)

        dialog().findViewById<View>(R.id.win_dialog_new_game_button).performClick()
        // The next game's secret is the second built-in word, метро.
        game.lose()
        val lose = dialog()
        lose.button(R.string.share).performClick()
        @Suppress("DEPRECATION")
        val lost = shadowOf(game).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(lost.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Я не угадал слово."))

        // Send-to-friend copies a link to the clipboard, and its w parameter decodes to the lost
        // secret.
        lose.button(R.string.send_to_friend).performClick()
        val clip = context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals("метро", decodeWord(Uri.parse(clip.toString().trim()).getQueryParameter("w")!!))
    }

    @Test
    fun wordsSurviveTheLinkEncodingInBothAlphabetsAndMalformedOnesDecodeToNothing() {
        for (word in listOf("вера", "оценка", "съезд", "rate", "garden")) {
            assertEquals(word, decodeWord(encodeWord(word)))
        }
        // A malformed encoding decodes to an empty string, which the broken-link test relies on.
        assertEquals("", decodeWord("%%%"))
        assertEquals(LANG_EN, getWordLang("table"))
        assertEquals(LANG_RU, getWordLang("стол"))
        // "Table" with a capital letter comes out as LANG_RU, so letter case affects the result.
        assertEquals(LANG_RU, getWordLang("Table"))
    }
}
