/*
 * Screen where a player types a word for someone else to guess. The word is checked for length,
 * for presence in a dictionary and for repeated letters. Only a word that passes every check is
 * turned into a copied link and logged. The dictionary is loaded once in onCreate and read on
 * every button click.
 */
package com.dorraria.wordgame

import android.os.Bundle
import android.os.Vibrator
import android.text.InputFilter
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import java.util.HashSet

class SendWordActivity : AppCompatActivity() {

    private lateinit var editText: EditText
    private lateinit var createLinkButton: Button
    private lateinit var vibrator: Vibrator
    private var allWords: Set<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.send_word_activity)
        WindowCompat.setDecorFitsSystemWindows(window, true)

        vibrator = getVibrator(this)

        // Startup init: the list of all the words
        allWords = readAllWords(this)
        // finish() does not return from onCreate, so the view setup below still runs after a
        // failed load.
        if (allWords == null) {
            Toast.makeText(this, this.getString(R.string.initialization_failed), Toast.LENGTH_SHORT).show()
            finish()
        }

        editText = findViewById(R.id.input_word)
        // Convert all input to uppercase
        editText.filters += InputFilter.AllCaps()

        createLinkButton = findViewById(R.id.create_link_button)
        createLinkButton.setOnClickListener { onCreateLinkClick() }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {  // Emulate "system back" behavior - don't trigger the menu click listener, just finish()
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private fun onCreateLinkClick() {
        // The AllCaps filter makes the field uppercase, so the text is lowercased here before the
        // dictionary lookup. Trimming means input of only spaces counts as empty and is ignored
        // without a message.
        val userInput = editText.text.toString().trim().lowercase()
        // Empty input -> do nothing
        if (userInput.length == 0) return
        if (userInput.length < 4 || userInput.length > 6) {
            Toast.makeText(
                this,
                R.string.incorrect_word_length,
                Toast.LENGTH_LONG
            ).show()
            // Vibrates for 90 ms alongside the toast; the same pattern repeats for each rejected
            // input.
            vibrator.vibrate(90)
            return
        }
        if (!allWords!!.contains(userInput)) {
            Toast.makeText(this, R.string.no_such_word, Toast.LENGTH_LONG).show()
            vibrator.vibrate(90)
            return
        }
        // Check the word has all distinct letters, otherwise it wouldn't be appropriate for the game
        val lettersSet = HashSet<Char>()
        for (idx in userInput.indices) {
            lettersSet.add(userInput[idx])
        }
        // Any repeated letter makes the set smaller than the word; for example "letter" yields 4
        // distinct letters against a length of 6 and is rejected.
        if (lettersSet.size != userInput.length) {
            Toast.makeText(this, R.string.all_letters_must_be_distinct, Toast.LENGTH_LONG).show()
            vibrator.vibrate(90)
            return
        }
        copyWordLink(this, userInput)
        AnalyticsManager().logComeUpWithWord(userInput)
    }
}
