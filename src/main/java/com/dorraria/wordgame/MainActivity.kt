/*
 * Runs the main screen of a guess-the-hidden-word game: a grid of letter cells, an on-screen
 * keyboard in one of two languages, and a single submit/new-game button. Word length, attempt
 * count and language come from shared preferences through loadWordConfig, and onCreate and
 * applyUpdatedWordConfig size the grid, pick the keyboard and load the word lists before newGame
 * draws a secret word and hands it to GameEngine. Key presses fill the current row through the
 * cursor pair curRow/curCol, and onActionButtonClick checks the row, asks GameEngine for
 * per-letter matches and colours cells and keys from GameEngine.lettersStatus. A win or loss
 * updates StatsManager and analytics and opens a delayed result dialog. A game in progress
 * survives recreation through onSaveInstanceState and restoreInstanceState only while grid size
 * and language still match, and shared links can start a game on a friend's word, replacing the
 * stored word settings.
 */
package com.dorraria.wordgame

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.children
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.preference.PreferenceManager

import com.dorraria.wordgame.stats.LANGUAGE_INTENT_EXTRA
import com.dorraria.wordgame.stats.StatsActivity
import com.dorraria.wordgame.stats.StatsManager

import java.io.IOException
import java.util.Random

/**
 * How often askToRateApp offers the rating dialog, counted in games played across all languages:
 * every 30th game up to 90 games, every 90th game after that.
 */
private const val ASK_FOR_REVIEW_FREQUENCY_HIGH = 30
private const val ASK_FOR_REVIEW_FREQUENCY_LOW = 90
/**
 * Total game count, over all lengths, at which genSecretWord swaps in the special word for the
 * current length and language.
 */
private const val NUM_GAMES_BEFORE_FIRST_ASKING_REVIEW = 5L
/**
 * Special secret words; when one of them is the answer, askToRateApp shows its dialog whatever the
 * game count.
 */
private const val HIDDEN_WORD_REVIEW_4 = "игра"
private const val HIDDEN_WORD_REVIEW_5 = "отзыв"
private const val HIDDEN_WORD_REVIEW_6 = "оценка"
private const val HIDDEN_EN_WORD_REVIEW_4 = "rate"

private const val TAG = "MainActivity"

/**
 * Scale factors for the cell under the cursor, which is enlarged, and for every other cell.
 */
private const val NORMAL_SCALE: Float = 1.0F
private const val HIGHLIGHED_SCALE: Float = 1.16F
/**
 * Bundle keys written by onSaveInstanceState and read back by onCreate, canRestoreInstanceState
 * and restoreInstanceState.
 */
private const val CELLS_TEXT_KEY = "com.dorraria.wordgame.CELLS_TEXT"
private const val CURRENT_SECRET_WORD_KEY = "com.dorraria.wordgame.CURRENT_SECRET_WORD"
private const val CURRENT_ROW_KEY = "com.dorraria.wordgame.CURRENT_ROW"
private const val CURRENT_COL_KEY = "com.dorraria.wordgame.CURRENT_COL"
private const val NUM_ROWS_KEY = "com.dorraria.wordgame.NUM_ROWS"
private const val NUM_COLS_KEY = "com.dorraria.wordgame.NUM_COLS"
private const val GAME_DURATION_MSEC_KEY = "com.dorraria.wordgame.GAME_DURATION_MSEC"
private const val LANGUAGE_KEY = "com.dorraria.wordgame.LANGUAGE"
private const val GAME_IS_ENDED_KEY = "com.dorraria.wordgame.GAME_IS_ENDED"

class MainActivity : AppCompatActivity() {
    /**
     * Candidate secret words for the current length and language, refilled by initDictionary.
     */
    private val secretWords = ArrayList<String>()
    /**
     * Every accepted guess for the current length; a sorted set, so duplicates collapse and
     * contains is a tree lookup.
     */
    private val dictionary = sortedSetOf<String>()
    private val random = Random(System.currentTimeMillis())
    private lateinit var actionButton: Button
    private lateinit var grid: GridLayout
    private lateinit var gridFrame: LettersGridLayout
    private lateinit var softSignButton: AppCompatButton
    private var durationCounter = DurationCounter()
    private val keyboardRows = ArrayList<LinearLayoutCompat>()
    /**
     * Grid size in use: rows are attempts and columns are letters. They hold the defaults until a
     * preferences config or saved state overwrites them, and getCellView depends on NUM_COLS
     * matching the grid's real column count.
     */
    private var NUM_ROWS = DEFAULT_MAX_ATTEMPTS
    private var NUM_COLS = DEFAULT_WORD_LENGTH
    /**
     * Cursor in the grid. curCol equals NUM_COLS once the row is full, which is why several
     * methods check col < NUM_COLS before touching a cell.
     */
    private var curRow = 0
    private var curCol = 0
    /**
     * Starts true, so key presses are ignored until newGame or a restored state clears it.
     */
    private var gameIsEnded: Boolean = true
    private var lang = LANG_RU
    private var secretWord = ""
    /**
     * Last win or lose dialog, kept so that close buttons, a new game or an incoming link can
     * dismiss it.
     */
    private var dialog: AlertDialog? = null
    private lateinit var analyticsManager: AnalyticsManager
    private lateinit var statsManager: StatsManager
    private lateinit var sharedPreferences: SharedPreferences
    private var wordConfig = WordConfig()
    private var colorConfig = ColorConfig()
    /**
     * Holds the secret word, the submitted attempts and lettersStatus, the per-letter match map
     * behind all keyboard colouring.
     */
    private val gameEngine = GameEngine()
    /**
     * Keyboard colouring and vibration preferences, re-read on every onResume.
     */
    private var colorMissing = true
    private var colorFound = false
    private var vibrationResponse = false

    private lateinit var vibrator: Vibrator

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        analyticsManager = AnalyticsManager()
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        vibrator = getVibrator(this)
        wordConfig = loadWordConfig(this, sharedPreferences)
        statsManager = StatsManager(this, wordConfig.lang)

        // Grid and keyboard are built from the stored preferences first, so every later step can
        // address cells and keys.
        gridFrame = findViewById(R.id.grid_frame)
        gridFrame.setRowsColumnsCount(wordConfig.maxAttempts, wordConfig.wordLength)
        grid = gridFrame.grid
        actionButton = findViewById(R.id.submit_button)
        setupKeyboard(wordConfig)

        initDictionary(wordConfig)

        // The saved game's size goes into the fields before the config check, so the check
        // compares preferences against the saved game and not the defaults. Example: a saved game
        // with 5 letters and preferences still at 5 leaves the fields alone, and the game is
        // restored. If preferences now say 6 letters, the config is applied, the fields no longer
        // match the bundle, and a new game starts.
        if (savedInstanceState != null) {
            NUM_COLS = savedInstanceState.getInt(NUM_COLS_KEY)
            NUM_ROWS = savedInstanceState.getInt(NUM_ROWS_KEY)
            lang = savedInstanceState.getString(LANGUAGE_KEY) ?: LANG_RU
        }

        // A shared link opens a friend's word only on a fresh launch. It is skipped on recreation
        // and when the task is relaunched from recents, where the same intent would arrive again.
        // On success the friend's game replaces everything below.
        if (intent?.action == Intent.ACTION_VIEW
            && savedInstanceState == null
            && !intent.hasFlag(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
            && tryPlayWordFromFriend(intent)
        ) {
            return
        }

        if (isConfigChanged(wordConfig)) {
            applyUpdatedWordConfig(wordConfig)
        }

        // canRestoreInstanceState rejects a saved game whose size or language differs from what is
        // now in effect.
        if (savedInstanceState != null && canRestoreInstanceState(savedInstanceState)) {
            restoreInstanceState(savedInstanceState)
        } else {
            newGame()
        }
        // Colours load after the game is set up, so a colour change also repaints any restored
        // attempts.
        applyColorConfig()

    }

    /**
     * Shows the keyboard block for the configured language, hides the other, and appends that
     * block's three rows to keyboardRows for colorKeyboard. Only the Russian layout gets the
     * soft/hard sign handler. Any other language changes no visibility and adds no rows.
     */
    private fun setupKeyboard(wordConfig: WordConfig) {

        val keyboardRuLayout = findViewById<LinearLayoutCompat>(R.id.keyboard_ru)
        val keyboardEnLayout = findViewById<LinearLayoutCompat>(R.id.keyboard_en)
        softSignButton = findViewById(R.id.soft_sign_key)
        if (wordConfig.lang == LANG_RU) {
            keyboardRuLayout.visibility = View.VISIBLE
            keyboardEnLayout.visibility = View.GONE
            keyboardRows += findViewById<LinearLayoutCompat>(R.id.keyboard_row_ru_1)
            keyboardRows += findViewById<LinearLayoutCompat>(R.id.keyboard_row_ru_2)
            keyboardRows += findViewById<LinearLayoutCompat>(R.id.keyboard_row_ru_3)
            setupHardSignHandler()
        } else if (wordConfig.lang == LANG_EN) {
            keyboardEnLayout.visibility = View.VISIBLE
            keyboardRuLayout.visibility = View.GONE
            keyboardRows += findViewById<LinearLayoutCompat>(R.id.keyboard_row_en_1)
            keyboardRows += findViewById<LinearLayoutCompat>(R.id.keyboard_row_en_2)
            keyboardRows += findViewById<LinearLayoutCompat>(R.id.keyboard_row_en_3)
        }
    }

    /**
     * A link that arrives while the activity exists starts the friend's word at once if no guess
     * has been submitted or the game is over. Otherwise it asks first, and only the positive
     * button abandons the current game.
     */
    public override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.action == Intent.ACTION_VIEW) {
            if (curRow == 0 || gameIsEnded) {
                tryPlayWordFromFriend(intent)
                return
            }
            // Close any open result dialog so it does not sit over the confirmation.
            dialog?.dismiss()

            val builder = AlertDialog.Builder(this)
            val abortGameDialog = layoutInflater.inflate(R.layout.abort_current_game_dialog, null)
            builder
                .setView(abortGameDialog)
                .setNegativeButton(R.string.abort_no) { _, _ -> }
                .setPositiveButton(R.string.abort_yes) { _, _ ->
                    tryPlayWordFromFriend(intent)
                }
                .create()
                .show()
        }
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Returns true for every item, including ids not matched here.
     */
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.new_game -> {
                analyticsManager.logNewGame(AnalyticsManager.NewGameSource.Menu)
                newGame()
            }
            R.id.rules -> showRulesDialog()
            R.id.statistics -> openStatistics()
            R.id.settings -> openSettings()
            R.id.send_word -> openSendWordActivity()
        }
        return true
    }

    /**
     * Re-reads feedback preferences and the word config whenever the screen returns, since the
     * settings screen may have changed them. A changed length, attempt count or language discards
     * the current game.
     */
    public override fun onResume() {
        super.onResume()
        colorMissing = sharedPreferences.getBoolean(
            getString(R.string.color_keyboard_buttons_pref_key),
            true
        )
        colorFound = sharedPreferences.getBoolean(
            getString(R.string.color_found_keyboard_buttons_pref_key),
            true
        )
        vibrationResponse = sharedPreferences.getBoolean(
            getString(R.string.vibration_response_pref_key),
            false
        )
        // Repaints every key, so a toggled colouring preference takes effect at once.
        resetKeyboardColors()
        colorKeyboard()
        // onUserWins and onUserLoses disable this button until their delayed callback runs;
        // resuming turns it back on regardless.
        actionButton.isEnabled = true
        // The argument tells the counter whether no guess has been submitted yet in this game.
        durationCounter.resume(curRow == 0)

        wordConfig = loadWordConfig(this, sharedPreferences)
        if (isConfigChanged(wordConfig)) {
            applyUpdatedWordConfig(wordConfig)
            newGame()
        }
        applyColorConfig()
        checkShowTips()
    }

    public override fun onPause() {
        durationCounter.pause()
        super.onPause()
    }

    /**
     * Clears every cell to the empty background and draws a secret word unless one is given, as
     * for a friend's word. It then resets the engine, cursor and timer, marks row 0 as current,
     * and repaints the keys from the engine's status for the new game.
     */
    private fun newGame(word: String? = null) {
        Log.i(TAG, "New game")
        // A game left in progress still has its cursor cell enlarged.
        setCellHighlight(curRow, curCol, false)
        for (i in 0 until grid.childCount) {
            val cellView = grid.getChildAt(i) as TextView
            cellView.text = ""
            cellView.setBackgroundResource(R.drawable.cell_empty)
        }
        actionButton.setText(R.string.submit)
        secretWord = word ?: genSecretWord()
        gameEngine.startNewGame(secretWord, wordConfig)
        curRow = 0
        curCol = 0
        gameIsEnded = false
        durationCounter.start()
        highlightCurrentWord(curRow)
        colorKeyboard()
    }

    /**
     * Generate secret word
     */
    private fun genSecretWord(): String {
        // The first games at each length use a fixed list in order. Example: with 3 predefined
        // words and 2 games played at this length, index 2 is returned. INITIAL_WORDS_MAP must
        // contain the current language, or the !! throws.
        val predefinedWords = INITIAL_WORDS_MAP[wordConfig.lang]!![NUM_COLS]
        val numGamesPlayed = statsManager.getNumGamesPlayed(NUM_COLS)
        if (predefinedWords != null && numGamesPlayed < predefinedWords.size) {
            return predefinedWords[numGamesPlayed.toInt()]
        }

        // Draws again until the word differs from the previous secret, so the same word is not
        // given twice in a row.
        var word = secretWord
        while (word == secretWord) {
            word = secretWords[random.nextInt(secretWords.size)]
        }

        if (statsManager.getNumGamesPlayed() == NUM_GAMES_BEFORE_FIRST_ASKING_REVIEW) {
            // show special word once 5 games were played
            val specialWord = getSpecialWord(lang, NUM_COLS)
            // Lengths and languages without a special word keep the random draw.
            if (specialWord != null) {
                word = specialWord
            }
        }

        return word
    }

    /**
     * Click handler for keyboard keys: backspace edits the current row, and any other key passes
     * the first character of its label to handleKey. Nothing happens after the game has ended.
     */
    fun onLetterClick(view: View) {
        if (gameIsEnded) return
        vibrate(25, 1)

        if (view.id == R.id.key_backspace) {
            // The row is full and the cursor is past its end, so step back onto the last cell and
            // clear it. With 5 columns, curCol goes from 5 to 4 and cell 4 is emptied.
            if (curCol == NUM_COLS) {
                curCol--
                setCellHighlight(curRow, curCol, true)
                getCellView(curRow, curCol).text = ""
            } else {
                // Otherwise clear the cell under the cursor if it holds a letter. If it is already
                // empty, move one cell left and clear that one, stopping at column 0.
                val cellView = getCellView(curRow, curCol)
                if (cellView.text.isNotEmpty()) {
                    cellView.text = ""
                } else if (curCol > 0) {
                    setCellHighlight(curRow, curCol, false)
                    curCol--
                    setCellHighlight(curRow, curCol, true)
                    getCellView(curRow, curCol).text = ""
                }
            }
        } else {
            handleKey((view as AppCompatButton).text[0])
        }
    }

    /**
     * The Russian sign key types the soft sign on a tap and the hard sign on a long press.
     * Returning true consumes the long press, so the tap handler does not also fire.
     */
    private fun setupHardSignHandler() {
        softSignButton.setOnClickListener {
            handleKey(SOFT_SIGN)
        }
        softSignButton.setOnLongClickListener {
            handleKey(HARD_SIGN)
            true
        }
    }

    /**
     * Writes the letter at the cursor and advances. Once the last column is filled, curCol becomes
     * NUM_COLS and no cell is highlighted, so further letters are ignored until backspace or
     * submit. A cell chosen through onCellClick is overwritten in place.
     */
    private fun handleKey(letter: Char) {
        if (!gameIsEnded && curCol < NUM_COLS) {
            getCellView(curRow, curCol).text = letter.toString()
            setCellHighlight(curRow, curCol, false)
            curCol++
            if (curCol < NUM_COLS) {
                setCellHighlight(curRow, curCol, true)
            }
        }
    }

    /**
     * A row counts as filled only when every column holds text, so gaps left by backspacing or
     * cell taps block submission.
     */
    private fun isRowFilled(row: Int): Boolean {
        for (col in 0 until NUM_COLS) {
            if (getCellView(row, col).text.isEmpty()) {
                return false
            }
        }
        return true
    }

    /**
     * When the game has ended this starts a new one. The new row 0 is empty, so the fill check
     * below returns before anything is submitted.
     */
    fun onActionButtonClick(view: View) {
        if (gameIsEnded) {
            analyticsManager.logNewGame(AnalyticsManager.NewGameSource.ActionButton)
            newGame()
        }

        if (!isRowFilled(curRow)) return

        val localWord = readWord(curRow)
        Log.i(TAG, "Submit word: $localWord")
        // The secret word is accepted even if the dictionary lacks it, which lets a friend's word
        // be guessed.
        if (localWord == secretWord || dictionary.contains(localWord)) {
            val matches = gameEngine.askWord(localWord)
            colorWord(curRow, matches, true)
            // Locks the submitted row before moving on: its cells lose their highlight and their
            // tap handlers.
            dropOnClickCallbacks(curRow)
            colorKeyboard()

            // After this increment curRow equals the number of attempts used, which the win and
            // loss handlers report.
            curCol = 0
            curRow += 1

            if (localWord == secretWord) {
                onUserWins()
                gameIsEnded = true
            } else if (curRow == NUM_ROWS) {
                onUserLoses()
                gameIsEnded = true
            } else {
                highlightCurrentWord(curRow)
            }
        } else {
            onInvalidWord()
        }
    }

    /**
     * Concatenates the row's cell texts in column order and lowercases them, so comparisons with
     * the secret word and dictionary use lowercase text.
     */
    private fun readWord(curRow: Int): String {
        var localWord = ""
        repeat(NUM_COLS) { col ->
            localWord += getCellView(curRow, col).text
        }
        localWord = localWord.lowercase()
        return localWord
    }

    /**
     * Paints each cell of a row from its Match: right place and wrong place use the configured
     * colours, and anything else uses the missing colour. With animate, the cell in column col
     * changes after col*100 ms, so a 5-letter row finishes at 400 ms. Restores and colour changes
     * pass false to repaint at once.
     */
    private fun colorWord(row: Int, matchingResult: List<Match>, animate: Boolean) {
        matchingResult.forEachIndexed { col, matchType ->
            val cellView = getCellView(row, col)
            val bgColor = when (matchType) {
                Match.RightPlace -> colorConfig.rightPlaceColor
                Match.WrongPlace -> colorConfig.wrongPlaceColor
                else -> ContextCompat.getColor(this, R.color.missing_cell)
            }
            val bgDrawable = getCellDrawable(this, bgColor)
            if (animate) {
                cellView.postDelayed({ cellView.background = bgDrawable }, col * 100L)
            } else {
                cellView.background = bgDrawable
            }
            cellView.setTextColor(ContextCompat.getColor(this, R.color.cells_text_color))
        }
    }

    /**
     * Colours each letter key from GameEngine.lettersStatus, looked up by the lowercased first
     * character of its label. The shared soft/hard sign key is coloured from both letters'
     * statuses.
     */
    private fun colorKeyboard() {
        for (row in keyboardRows) {
            colorKeyboardRow(row)
        }
        val softSignResult = gameEngine.lettersStatus[SOFT_SIGN.lowercaseChar()]
        val hardSignResult = gameEngine.lettersStatus[HARD_SIGN.lowercaseChar()]
        setSoftHardSignButtonBackground(softSignButton, softSignResult, hardSignResult)
    }

    private fun colorKeyboardRow(row: LinearLayoutCompat) {
        for (i in 0 until row.childCount) {
            val child = row.getChildAt(i)
            if (child is AppCompatButton && child.text.isNotEmpty()) {
                val letter = child.text[0].lowercaseChar()
                val matchType = gameEngine.lettersStatus[letter]
                if (matchType != null) {
                    setKeyboardButtonColor(child, matchType)
                } else {
                    resetKeyboardButtonColor(child)
                }
            }
        }
    }

    private fun resetKeyboardColors() {
        for (row in keyboardRows) {
            resetKeyboardRowColors(row)
        }
        setSoftHardSignButtonBackground(softSignButton, null, null)
    }

    private fun resetKeyboardRowColors(row: LinearLayoutCompat) {
        for (i in 0 until row.childCount) {
            val child = row.getChildAt(i)
            if (child is AppCompatButton) {
                if (child.text.isNotEmpty()) {
                    resetKeyboardButtonColor(child)
                }
            }
        }
    }

    /**
     * With colorFound off, found letters keep the default key colour; with colorMissing off,
     * missing letters do too.
     */
    private fun setKeyboardButtonColor(button: AppCompatButton, matchType: Match) {
        val color: ColorStateList? = when (matchType) {
            Match.RightPlace -> if (colorFound) ColorStateList.valueOf(colorConfig.rightPlaceColor)
            else ContextCompat.getColorStateList(this, R.color.keyboard_background)
            Match.WrongPlace -> if (colorFound) ColorStateList.valueOf(colorConfig.wrongPlaceColor)
            else ContextCompat.getColorStateList(this, R.color.keyboard_background)
            Match.Missing -> ContextCompat.getColorStateList(
                this,
                if (colorMissing) R.color.missing else R.color.keyboard_background
            )
        }
        button.backgroundTintList = color
        button.invalidate()
    }

    private fun resetKeyboardButtonColor(button: AppCompatButton) {
        button.backgroundTintList =
            ContextCompat.getColorStateList(this, R.color.keyboard_background)
        button.invalidate()
    }

    /**
     * One key stands for two letters, so the better status wins: right place for either letter
     * beats wrong place. When neither letter was found, a missing letter gives full or half
     * colouring: both missing gives the missing background, and one missing gives the soft or hard
     * gradient. Example: soft missing and hard untried gives letter_gradient_soft when
     * colorMissing is on.
     */
    private fun setSoftHardSignButtonBackground(
        button: AppCompatButton,
        matchSoft: Match?,
        matchHard: Match?
    ) {
        when {
            matchSoft == Match.RightPlace || matchHard == Match.RightPlace -> {
                button.setBackgroundColor(colorConfig.rightPlaceColor)
            }
            matchSoft == Match.WrongPlace || matchHard == Match.WrongPlace -> {
                button.setBackgroundColor(colorConfig.wrongPlaceColor)
            }
            else -> {
                val color = when {
                    matchSoft == null && matchHard == null -> R.drawable.letter_default
                    matchSoft == Match.Missing && matchHard == Match.Missing -> {
                        if (colorMissing) R.drawable.letter_missing else R.drawable.letter_default
                    }
                    matchSoft == Match.Missing -> {
                        if (colorMissing) R.drawable.letter_gradient_soft else R.drawable.letter_default
                    }
                    matchHard == Match.Missing -> {
                        if (colorMissing) R.drawable.letter_gradient_hard else R.drawable.letter_default
                    }
                    else -> R.drawable.letter_default
                }
                button.setBackgroundResource(color)
            }
        }
    }

    /**
     * Marks every cell of the row as current and makes it tappable to move the cursor. The cursor
     * cell is enlarged unless the row is full, and rows past the grid are ignored.
     */
    private fun highlightCurrentWord(row: Int) {
        if (row < NUM_ROWS) {
            repeat(NUM_COLS) { col ->
                val cellView = getCellView(row, col)
                cellView.setBackgroundResource(R.drawable.cell_current)
                cellView.setOnClickListener { onCellClick(cellView) }
            }
            if (curCol < NUM_COLS) {
                setCellHighlight(row, curCol, true)
            }
        }
    }

    /**
     * Reverses highlightCurrentWord for a submitted row: it resets each cell's scale and removes
     * its tap handler.
     */
    private fun dropOnClickCallbacks(row: Int) {
        if (row < NUM_ROWS) {
            repeat(NUM_COLS) { col ->
                setCellHighlight(row, col, false)
                getCellView(row, col).setOnClickListener(null)
            }
        }
    }

    /**
     * Grid children run row by row; with 5 columns, row 2 column 3 is child 13.
     */
    private fun getCellView(row: Int, col: Int): TextView {
        val pos = row * NUM_COLS + col
        return grid.getChildAt(pos) as TextView
    }

    /**
     * Animates the cell's scale over 200 ms. Positions outside the grid, such as curCol ==
     * NUM_COLS, are skipped.
     */
    private fun setCellHighlight(row: Int, col: Int, highlight: Boolean) {
        if (row < NUM_ROWS && col < NUM_COLS) {
            val cellView = getCellView(row, col)
            val scale = if (highlight) HIGHLIGHED_SCALE else NORMAL_SCALE
            cellView
                .animate()
                .scaleY(scale)
                .scaleX(scale)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .duration = 200L
        }
    }

    /**
     * Only cells of the current row move the cursor. A tap on any other row finds no match and
     * does nothing.
     */
    private fun onCellClick(view: View) {
        repeat(NUM_COLS) { col ->
            if (view == getCellView(curRow, col)) {
                setCellHighlight(curRow, curCol, false)
                setCellHighlight(curRow, col, true)
                curCol = col
                return
            }
        }
    }

    /**
     * Loads the accepted guesses and the secret candidates for the configured language and length.
     * Words with repeated letters join the candidates only when the config allows them. On an
     * IOException it shows a message and finishes the activity.
     */
    private fun initDictionary(wordConfig: WordConfig) {
        Log.i(TAG, "Init dictionary for word length ${wordConfig.wordLength}")
        try {
            val allWords = readWords(this, wordConfig.lang, wordConfig.wordLength, WordSet.All)!!
            dictionary.clear()
            dictionary.addAll(allWords)
            Log.i(TAG, "Read ${dictionary.size} words")

            val secretUniqueWords = readWords(this, wordConfig.lang, wordConfig.wordLength, WordSet.PopularUnique)!!
            secretWords.clear()
            secretWords.addAll(secretUniqueWords)
            if (wordConfig.allowRepeatedLetters) {
                val secretRepeatedWords =
                    readWords(this, wordConfig.lang, wordConfig.wordLength, WordSet.PopularRepeated)!!
                secretWords.addAll(secretRepeatedWords)
            }
            Log.i(TAG, "Read ${secretWords.size} secret words")
        } catch (e: IOException) {
            Toast.makeText(this, getString(R.string.initialization_failed), Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun onInvalidWord() {
        Toast.makeText(this, R.string.no_such_word, Toast.LENGTH_SHORT).show()
        vibrate(90, 3)
    }

    /**
     * Records the win with the attempt count and the duration in seconds, then builds the win
     * dialog. The dialog appears after 400 ms plus 100 ms per column, which is 900 ms for 5
     * letters, after the last cell of colorWord's animation at 400 ms. The button stays disabled
     * until then.
     */
    private fun onUserWins() {
        Log.i(TAG, "User won")
        analyticsManager.logUserWin(secretWord, curRow)
        val gameDurationSec = durationCounter.getDuration() / 1000
        statsManager.countUserWin(secretWord, curRow, gameDurationSec)
        actionButton.setText(R.string.new_game)
        actionButton.isEnabled = false
        val builder = AlertDialog.Builder(this)
        val winDialog = layoutInflater.inflate(R.layout.win_dialog, null)
        val thumbUp = winDialog.findViewById<ImageView>(R.id.thumb_up_image)
        // The flag is true when the win came on the last attempt.
        winDialog.findViewById<TextView>(R.id.win_dialog_title).text =
            getVictoryTitle(this, random, curRow == NUM_ROWS)

        val winsInRow = statsManager.getCurWinsStreak()
        val winsInRowTextView = winDialog.findViewById<TextView>(R.id.wins_in_a_row)
        // The streak line is shown only for two or more wins in a row.
        if (winsInRow > 1L) {
            winsInRowTextView.text = formatWinsInRow(winsInRow, this)
            winsInRowTextView.visibility = View.VISIBLE
        } else {
            winsInRowTextView.visibility = View.GONE
        }

        winDialog.findViewById<TextView>(R.id.attempts_spent_text).text =
            getString(R.string.attempts_spent, curRow)
        winDialog.findViewById<TextView>(R.id.time_spent_text).text =
            getString(R.string.time_spent, formatTime(gameDurationSec, this))
        val closeButton = winDialog.findViewById<ImageButton>(R.id.close_dialog_button)
        closeButton.setOnClickListener { dialog?.dismiss() }
        builder.setView(winDialog)
        val time = 400 + 100 * NUM_COLS
        Handler().postDelayed({
            actionButton.isEnabled = true
            // The posted callback still runs if the activity is closing, so the dialog is skipped
            // in that case.
            if (!isFinishing) {
                dialog = builder.create()
                dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog?.show()
                bounceAnimation(thumbUp, DynamicAnimation.SCALE_X)
                bounceAnimation(thumbUp, DynamicAnimation.SCALE_Y)
                // The rating prompt is considered only after a win.
                askToRateApp()
            }
        }, time.toLong())
    }

    /**
     * Records the loss and reveals the secret word after a fixed 800 ms, with the button disabled
     * until then.
     */
    private fun onUserLoses() {
        Log.i(TAG, "User lost")
        analyticsManager.logUserLoss(secretWord, curRow)
        statsManager.countUserLoss(secretWord)
        actionButton.setText(R.string.new_game)
        actionButton.isEnabled = false
        val builder = AlertDialog.Builder(this)
        val loseDialog = layoutInflater.inflate(R.layout.lose_dialog, null)
        loseDialog.findViewById<TextView>(R.id.lose_dialog_title).text = getDefeatTitle(this, random)
        loseDialog.findViewById<TextView>(R.id.secret_word).text = secretWord
        val closeButton = loseDialog.findViewById<ImageButton>(R.id.close_dialog_button)
        closeButton.setOnClickListener { dialog?.dismiss() }
        builder.setView(loseDialog)
        Handler().postDelayed({
            actionButton.isEnabled = true
            if (!isFinishing) {
                dialog = builder.create()
                dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog?.show()
            }
        }, 800)
    }

    /**
     * Shows the rules once on first run. The word-length tip is offered once, only to players with
     * more than 20 five-letter games and none of four or six letters.
     */
    private fun checkShowTips() {
        if (!statsManager.wereRulesShown()) {
            showRulesDialog()
            statsManager.setRulesShown(true)
        }

        if (!statsManager.wasWordLengthTipShown()) {
            if (NUM_COLS == 5) {
                if (statsManager.getNumGamesPlayed(5) > 20) {
                    if (statsManager.getNumGamesPlayed(4) == 0L) {
                        if (statsManager.getNumGamesPlayed(6) == 0L) {
                            showWordLengthTipDialog()
                            statsManager.setWordLengthTipShown(true)
                        }
                    }
                }
            }
        }
    }

    private fun openSendWordActivity() {
        ContextCompat.startActivity(this, Intent(this, SendWordActivity::class.java), null)
    }

    /**
     * The rules' example cells use the configured colours, so they match the board.
     */
    private fun showRulesDialog() {
        analyticsManager.logOpenRules()
        val builder = AlertDialog.Builder(this)
        val rules = layoutInflater.inflate(R.layout.rules_dialog, null)
        val horse = rules.findViewById<TextView>(R.id.wrong_place_letter)
        horse.background = getCellDrawable(this, colorConfig.wrongPlaceColor)
        val cat = rules.findViewById<TextView>(R.id.right_place_letter)
        cat.background = getCellDrawable(this, colorConfig.rightPlaceColor)
        builder
            .setView(rules)
            .setPositiveButton(R.string.got_it) { _, _ -> }
        builder
            .create()
            .show()
    }

    private fun showWordLengthTipDialog() {
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.word_length_tip_dialog, null)
        builder
            .setView(view)
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .setPositiveButton(R.string.to_settings) { _, _ -> openSettings() }
        builder
            .create()
            .show()
    }

    /**
     * Renders the grid to an image, saves it, and shares it through a content URI with a win or
     * loss message and the store link; if saving returns no file, nothing is shared. The
     * FileProvider authority is the package name plus .provider and has to match the provider
     * declared for the app.
     */
    private fun shareResult(won: Boolean = true) {
        analyticsManager.logShareEvent(secretWord, curRow)
        val bitmap = getBitmapFromView(grid)
        val file = saveBitmap(this, bitmap)
        if (file != null) {
            val uri = FileProvider.getUriForFile(this, "$packageName.provider", file)
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            val url: String = appUrl()
            val message = if (won) {
                getString(
                    R.string.share_app_win_text,
                    formatAttempts(curRow, this),
                    url
                )
            } else {
                getString(R.string.share_app_lose_text, url)
            }
            shareIntent.putExtra(Intent.EXTRA_TEXT, message)
            shareIntent.type = "image/png"
            startActivity(Intent.createChooser(shareIntent, "Share"))
        }
    }

    fun onShareWinClick(v: View) {
        shareResult(true)
    }

    fun onShareLoseClick(v: View) {
        shareResult(false)
    }

    /**
     * Shared by the new-game buttons of both result dialogs; any other view id is logged as the
     * win source.
     */
    fun onNewGameClick(v: View) {
        dialog?.dismiss()
        val source = when (v.id) {
            R.id.lose_dialog_new_game_button -> AnalyticsManager.NewGameSource.Lose
            R.id.win_dialog_new_game_button -> AnalyticsManager.NewGameSource.Win
            else -> AnalyticsManager.NewGameSource.Win
        }
        analyticsManager.logNewGame(source)
        newGame()
    }

    /**
     * Copies a link for the current secret word; the colour change marks the button as used.
     */
    fun onSendWordToFriend(v: View) {
        copyWordLink(this, secretWord)
        analyticsManager.logSendToFriendEvent(secretWord, curRow)
        v.setBackgroundColor(ContextCompat.getColor(v.context, R.color.dialog_buttons_pressed))
    }

    /**
     * Reads the w query parameter, decodes it and accepts words of 4 to 6 letters. Anything else,
     * including a missing parameter, gives an error toast and false, which onCreate treats as a
     * normal start.
     */
    private fun tryPlayWordFromFriend(receivedIntent: Intent): Boolean {
        Log.i(TAG, "Play word received from friend")
        val url = receivedIntent.data
        val w = url?.getQueryParameter("w")
        val word = w?.let { decodeWord(it) } ?: ""
        val wordLength = word.length
        // MIN_WORD_LENGTH until MAX_WORD_LENGTH + 1 is the inclusive range 4..6.
        return if (wordLength in MIN_WORD_LENGTH until MAX_WORD_LENGTH + 1) {
            dialog?.dismiss()
            doPlayWordFromFriend(word)
            true
        } else {
            Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
            vibrate(90, 3)
            false
        }
    }

    /**
     * Saves the word's length and detected language as the new settings, then reloads and applies
     * them. The fields then match preferences, so the next onResume sees no change and keeps this
     * game.
     */
    private fun doPlayWordFromFriend(word: String) {
        val newWordLength = word.length
        saveWordConfig(this, sharedPreferences, newWordLength, getWordLang(word))
        wordConfig = loadWordConfig(this, sharedPreferences)
        applyUpdatedWordConfig(wordConfig)
        newGame(word)
    }

    /**
     * Saves the grid size, language, cursor, secret word, end flag, elapsed time and each cell's
     * text in grid order, plus the engine's own state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putInt(NUM_ROWS_KEY, NUM_ROWS)
        outState.putInt(NUM_COLS_KEY, NUM_COLS)
        outState.putInt(CURRENT_ROW_KEY, curRow)
        outState.putInt(CURRENT_COL_KEY, curCol)
        outState.putString(LANGUAGE_KEY, lang)
        outState.putString(CURRENT_SECRET_WORD_KEY, secretWord)
        outState.putBoolean(GAME_IS_ENDED_KEY, gameIsEnded)
        outState.putLong(GAME_DURATION_MSEC_KEY, durationCounter.getDuration())
        val cellsText = ArrayList<String>()
        for (i in 0 until grid.childCount) {
            val cellView = grid.getChildAt(i) as TextView
            cellsText.add(cellView.text.toString())
        }
        outState.putStringArrayList(CELLS_TEXT_KEY, cellsText)

        gameEngine.saveInstanceState(outState)
    }

    /**
     * Uses the same LANG_RU default as restoreInstanceState, so a bundle without a language
     * compares as Russian.
     */
    private fun canRestoreInstanceState(savedInstanceState: Bundle): Boolean {
        return NUM_ROWS == savedInstanceState.getInt(NUM_ROWS_KEY) &&
                NUM_COLS == savedInstanceState.getInt(NUM_COLS_KEY) &&
                lang == (savedInstanceState.getString(LANGUAGE_KEY) ?: LANG_RU)
    }

    /**
     * Cell texts come back by grid index. Cell colours are not saved but rebuilt from the engine's
     * attempts, without animation.
     */
    private fun restoreInstanceState(savedInstanceState: Bundle) {
        NUM_ROWS = savedInstanceState.getInt(NUM_ROWS_KEY)
        NUM_COLS = savedInstanceState.getInt(NUM_COLS_KEY)
        curRow = savedInstanceState.getInt(CURRENT_ROW_KEY)
        curCol = savedInstanceState.getInt(CURRENT_COL_KEY)
        lang = savedInstanceState.getString(LANGUAGE_KEY) ?: LANG_RU
        secretWord = savedInstanceState.getString(CURRENT_SECRET_WORD_KEY, "")
        gameIsEnded = savedInstanceState.getBoolean(GAME_IS_ENDED_KEY)
        durationCounter.setDuration(savedInstanceState.getLong(GAME_DURATION_MSEC_KEY))
        actionButton.setText(if (gameIsEnded) R.string.new_game else R.string.submit)

        val cellsText = savedInstanceState.getStringArrayList(CELLS_TEXT_KEY)
        for (i in 0 until grid.childCount) {
            val cellView = grid.getChildAt(i) as TextView
            cellView.text = cellsText?.get(i)
        }

        gameEngine.restoreInstanceState(savedInstanceState, secretWord, wordConfig)
        for (i in gameEngine.attempts.indices) {
            colorWord(i, gameEngine.getMatches(gameEngine.attempts[i]), false)
        }
        if (!gameIsEnded) {
            highlightCurrentWord(curRow)
        }
        colorKeyboard()
    }

    /**
     * Web store page for this package, used in share text and as the fallback in rateApp.
     */
    private fun appUrl(): String {
        return "https://play.google.com/store/apps/details?id=$packageName"
    }

    private fun openStatistics() {
        analyticsManager.logOpenStatistics()
        val intent = Intent(this, StatsActivity::class.java)
        intent.putExtra(LANGUAGE_INTENT_EXTRA, wordConfig.lang)
        ContextCompat.startActivity(this, intent, null)
    }

    private fun openSettings() {
        analyticsManager.logOpenSettings()
        ContextCompat.startActivity(this, Intent(this, SettingsActivity::class.java), null)
    }

    /**
     * Example: 60 games gives frequency 30, and 60 % 30 == 0, so the dialog shows; 120 games gives
     * frequency 90 and is skipped. The layout shown spells the special word for the current
     * language and length, painted in the right-place colour.
     */
    private fun askToRateApp() {
        val numGamesPlayed = statsManager.getNumGamesPlayedInAllLangs()
        val frequency =
            if (numGamesPlayed > ASK_FOR_REVIEW_FREQUENCY_LOW) {
                ASK_FOR_REVIEW_FREQUENCY_LOW
            } else {
                ASK_FOR_REVIEW_FREQUENCY_HIGH
            }

        if (numGamesPlayed % frequency != 0L && !isSpecialWord(secretWord)) {
            return
        }

        val rateAppAlertDialogBuilder = AlertDialog.Builder(this)
        val rateAppDialog = layoutInflater.inflate(R.layout.rate_dialog, null)
        val rateWordLayout = rateAppDialog.findViewById<LinearLayoutCompat>(getSpecialWordRateLayoutId(lang, NUM_COLS))
        rateWordLayout.visibility = View.VISIBLE
        for (letter in rateWordLayout.children) {
            letter.background = getCellDrawable(this, colorConfig.rightPlaceColor)
        }
        rateAppAlertDialogBuilder
            .setView(rateAppDialog)
            .setNegativeButton(R.string.rate_no) { _, _ ->
                analyticsManager.logRateDecline(secretWord)
            }
            .setPositiveButton(R.string.rate_yes) { _, _ ->
                analyticsManager.logRateAccept(secretWord)
                rateApp()
            }
            .create()
            .show()
    }

    /**
     * Tries a store app through a market URI and falls back to the web page when no app handles
     * it. The flags keep the store out of this app's back stack and open it as its own document.
     */
    private fun rateApp() {
        val uri = Uri.parse("market://details?id=$packageName")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY
                    or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        )
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appUrl())))
        }
    }

    /**
     * True when length, attempts or language differ from the values in use; callers then reapply
     * the config and start over.
     */
    private fun isConfigChanged(wordConfig: WordConfig): Boolean {
        return wordConfig.wordLength != NUM_COLS ||
                wordConfig.maxAttempts != NUM_ROWS ||
                wordConfig.lang != lang
    }

    /**
     * Compares only the two match colours against those currently applied.
     */
    private fun isColorConfigChanged(colorConfig: ColorConfig): Boolean {
        return colorConfig.rightPlaceColor != this.colorConfig.rightPlaceColor ||
                colorConfig.wrongPlaceColor != this.colorConfig.wrongPlaceColor
    }

    /**
     * Copies the config into the fields, resizes the grid, reloads the keyboard and word lists,
     * and points stats at the new language. It starts no game, so callers follow it with newGame
     * or a restore.
     */
    private fun applyUpdatedWordConfig(wordConfig: WordConfig) {
        Log.i(TAG, "New word length: ${wordConfig.wordLength}, lang: ${wordConfig.lang}")
        NUM_COLS = wordConfig.wordLength
        NUM_ROWS = wordConfig.maxAttempts
        lang = wordConfig.lang
        gridFrame.setRowsColumnsCount(NUM_ROWS, NUM_COLS)
        setupKeyboard(wordConfig)
        initDictionary(wordConfig)
        statsManager.lang = lang
    }

    /**
     * Repaints submitted rows, the current row and the keys only when a loaded colour differs from
     * the applied one.
     */
    private fun applyColorConfig() {
        val newColorConfig = loadColorConfig(this, sharedPreferences)
        if (isColorConfigChanged(newColorConfig)) {
            colorConfig = newColorConfig
            for (i in gameEngine.attempts.indices) {
                colorWord(i, gameEngine.getMatches(gameEngine.attempts[i]), false)
            }
            if (!gameIsEnded) {
                highlightCurrentWord(curRow)
            }
            colorKeyboard()
        }
    }

    /**
     * Springs the given scale property toward 1.5, starting with a small negative velocity on a
     * bouncy, soft spring.
     */
    private fun bounceAnimation(view: View, property: DynamicAnimation.ViewProperty) {
        val animation = SpringAnimation(view, property, 1.5f)
        animation.setStartVelocity(-50f)
        animation.spring.dampingRatio = SpringForce.DAMPING_RATIO_MEDIUM_BOUNCY
        animation.spring.stiffness = SpringForce.STIFFNESS_LOW
        animation.start()
    }

    /**
     * Parsed as (flags and flag) == flag, so every bit of the flag must be set.
     */
    private fun Intent.hasFlag(flag: Int): Boolean {
        return this.flags and flag == flag
    }

    /**
     * True for any of the four special secret words, in either language.
     */
    private fun isSpecialWord(word: String): Boolean {
        return word == HIDDEN_WORD_REVIEW_4 ||
                word == HIDDEN_WORD_REVIEW_5 ||
                word == HIDDEN_WORD_REVIEW_6 ||
                word == HIDDEN_EN_WORD_REVIEW_4
    }

    /**
     * Russian has special words for lengths 4 to 6 and English only for length 4; null means there
     * is none.
     */
    private fun getSpecialWord(lang: String, wordLen: Int): String? {
        return if (lang == LANG_RU) {
            when (wordLen) {
                4 -> HIDDEN_WORD_REVIEW_4
                5 -> HIDDEN_WORD_REVIEW_5
                6 -> HIDDEN_WORD_REVIEW_6
                else -> null
            }
        } else if (lang == LANG_EN && wordLen == 4) {
            HIDDEN_EN_WORD_REVIEW_4
        } else {
            null
        }
    }

    /**
     * Picks the rate-dialog layout matching getSpecialWord's cases; unmapped lengths fall back to
     * the 5-letter layout.
     */
    private fun getSpecialWordRateLayoutId(lang: String, wordLen: Int): Int {
        return when (wordLen) {
            4 -> if (lang == LANG_EN) R.id.word_en_rate_4_layout else R.id.word_rate_4_layout
            5 -> R.id.word_rate_5_layout
            6 -> R.id.word_rate_6_layout
            else -> R.id.word_rate_5_layout
        }
    }

    /**
     * Vibrates only when the preference is on. From API 26 the amplitude is applied; older
     * versions take only the duration.
     */
    private fun vibrate(milliseconds: Long, amplitude: Int) {
        if (vibrationResponse) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude))
            } else {
                vibrator.vibrate(milliseconds)
            }
        }
    }

    /**
     * Length bounds for friend words, and the two Russian sign letters that share one key.
     */
    companion object {
        private const val MAX_WORD_LENGTH = 6
        private const val MIN_WORD_LENGTH = 4
        private const val HARD_SIGN = 'Ъ'
        private const val SOFT_SIGN = 'Ь'
    }
}
