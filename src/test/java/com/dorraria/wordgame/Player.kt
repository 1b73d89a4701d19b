/*
 * Helpers that drive MainActivity under Robolectric the way a player would, and read back what the
 * screen shows. launch stores the rules flag in the default shared preferences and then builds the
 * activity. The MainActivity extensions find keys by their visible text and click them, then
 * submit and let the main looper run. cell and row read the LettersGridLayout's grid by row-major
 * index. The dialog helpers act on the latest dialog ShadowDialog saw, and follow and tap reach
 * other activities and preference rows, idling after each click so posted work has run before a
 * test asserts.
 */
package com.dorraria.wordgame

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** What the tests do as a player: start the game, press keys, read cells and dialogs. */
internal val context: Context get() = RuntimeEnvironment.getApplication()

internal fun prefs() = PreferenceManager.getDefaultSharedPreferences(context)

internal fun launch(
    intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
    rulesShown: Boolean = true
): ActivityController<MainActivity> {
    // With the default rulesShown, RULES_SHOWN is stored as true; commit writes it synchronously,
    // before setup runs create, start and resume.
    if (rulesShown) prefs().edit().putBoolean("RULES_SHOWN", true).commit()
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/**
 * Advances the main looper's clock by two seconds and runs everything due in that span, so work a
 * click posted with a delay has finished.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

/**
 * Depth-first and pre-order: the view itself, then each child's subtree in child order; a view
 * that is not a ViewGroup gives a one-element list.
 */
internal fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.all() }?.toList() ?: emptyList())

internal fun MainActivity.key(letter: Char) {
    // Ь and Ъ both live on soft_sign_key, Ь by a click and Ъ by a long click; any other letter is
    // the first shown Button whose text is exactly that character, so it must already be
    // uppercase.
    when (letter) {
        'Ь' -> findViewById<Button>(R.id.soft_sign_key).performClick()
        'Ъ' -> findViewById<Button>(R.id.soft_sign_key).performLongClick()
        else -> window.decorView.all().first { it is Button && it.isShown && it.text.toString() == letter.toString() }
            .performClick()
    }
}

/**
 * Filtering on isShown keeps a hidden view with the same id from being clicked.
 */
internal fun MainActivity.backspace() =
    window.decorView.all().first { it.isShown && it.id == R.id.key_backspace }.performClick()

/**
 * Uppercases first because key matches button text exactly: "кот" presses К, О, Т.
 */
internal fun MainActivity.type(word: String) = word.uppercase().forEach { key(it) }

internal fun MainActivity.submit() {
    findViewById<Button>(R.id.submit_button).performClick()
    idle()
}

internal fun MainActivity.guess(word: String) {
    type(word)
    submit()
}

/** Five dictionary words, none of them a secret word, so the game is lost. */
internal fun MainActivity.lose() = listOf("кошка", "банан", "шапка", "сосна", "белка").forEach { guess(it) }

/**
 * Cells are the grid's children in row-major order: with 5 columns, row 1 col 2 is child 7.
 */
internal fun MainActivity.cell(row: Int, col: Int): TextView {
    val grid = findViewById<LettersGridLayout>(R.id.grid_frame).grid
    return grid.getChildAt(row * grid.columnCount + col) as TextView
}

/**
 * Empty cells read as _, so a five-wide row with only К and О typed gives "КО___".
 */
internal fun MainActivity.row(row: Int): String {
    val grid = findViewById<LettersGridLayout>(R.id.grid_frame).grid
    return (0 until grid.columnCount).joinToString("") { cell(row, it).text.ifEmpty { "_" } }
}

/**
 * Null when the background is not a GradientDrawable or has no colour state list.
 */
internal fun colorOf(view: View): Int? = (view.background as? GradientDrawable)?.color?.defaultColor

internal fun color(id: Int) = ContextCompat.getColor(context, id)

internal fun dialog(): Dialog = ShadowDialog.getLatestDialog()

/**
 * button is an AlertDialog constant such as DialogInterface.BUTTON_POSITIVE; the cast throws if
 * the latest dialog is not an AlertDialog.
 */
internal fun press(button: Int) {
    (dialog() as AlertDialog).getButton(button).performClick()
    idle()
}

/**
 * text is a string resource id, resolved with getString, so the match uses the current locale's
 * text.
 */
internal fun Dialog.button(text: Int): View =
    window!!.decorView.all().first { it is Button && it.text == context.getString(text) }

internal fun Dialog.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** Starts the activity that the last startActivity asked for, as Android would. */
internal fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
    // nextStartedActivity removes the intent from the shadow's queue, so each call takes the next
    // one; the class assert makes a wrong screen fail here rather than later.
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(cls.name, intent.component!!.className)
    return Robolectric.buildActivity(cls, intent).setup().get().also { idle() }
}

/** Taps the visible view showing the text, or its nearest clickable parent (a preference's row). */
internal fun Activity.tap(text: String) {
    // Takes the first match in depth-first order, so with duplicate texts the one higher in the
    // tree wins; a Button is a TextView and matches too.
    var v = window.decorView.all().first { it.isShown && it is TextView && it.text.toString() == text }
    while (!v.isClickable) v = v.parent as View
    v.performClick()
    idle()
}
