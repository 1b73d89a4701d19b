/*
 * Drives MainActivity as an interactive script. A stack of activity controllers mirrors the app's
 * back stack, with the last entry in front. act turns one text command into a tap, long press,
 * text entry, menu click, rotation or new link. settle then advances the main looper, syncs the
 * stack with the activities that were started and finished, and prints the screen. The printout
 * walks the top window's views into text lines and marks cells and keys by matching their
 * backgrounds against the app's colour and drawable resources. A toast or clipboard text is
 * printed only when it differs from the previous one.
 */
package com.dorraria.wordgame

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The phone: starts the game under Robolectric as a launcher would (or with the VIEW intent of the
 * link in -Dlink), then reads one action a line from standard input, does it, and prints the top
 * window, the last toast, the clipboard and any intent that went to another app. Each screen is
 * also saved as target/screens/NN.png. See README.md for the actions.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w360dp-h800dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Phone {
    /**
     * Only the last controller is resumed and the ones below it are stopped. Each controller
     * drives its activity's lifecycle calls.
     */
    private val stack = ArrayList<ActivityController<out Activity>>()
    /**
     * On an empty stack this throws, which is why callers check stack.isNotEmpty() first.
     */
    private val top get() = stack.last().get()
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private var screen = 0
    /**
     * The toast is compared by identity, so the same toast is not printed again after later
     * actions.
     */
    private var lastToast: Any? = null
    private var lastClip: String? = null
    /**
     * Flipped by every "turn" command to decide whether the next qualifier is land or port.
     */
    private var landscape = false

    @Test
    fun run() {
        // An empty or missing link property means a launcher start. Otherwise the link is
        // delivered the way a browser would deliver it.
        val link = System.getProperty("link").orEmpty()
        val intent = if (link.isEmpty()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link))
        }
        // setup() runs create, start, resume and visible, so the first screen is laid out before
        // it is drawn.
        stack += Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        println("Cells and keys: X! right place, X? wrong place, X- missing, _ empty, > cursor")
        settle("start")
        val input = System.`in`.bufferedReader()
        // The loop stops at end of input, or when the last activity has finished, for example
        // after "back" on the game screen.
        while (stack.isNotEmpty()) {
            val line = input.readLine() ?: break
            if (line.isBlank()) continue
            // A failing command is printed and the session goes on, and the screen is still shown
            // afterwards.
            try {
                act(line.trim())
            } catch (e: Exception) {
                println("!! $e")
            }
            if (stack.isNotEmpty()) settle(line.trim())
        }
    }

    private fun act(line: String) {
        // For "cell 1 2" the command is "cell" and rest is "1 2". A single word gives an empty
        // rest.
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (word) {
            "long" -> find(rest).performLongClick()
            "menu" -> shadowOf(top).clickMenuItem(if (rest == "home") android.R.id.home else idOf(rest))
            "type" -> (find(rest.substringBefore(' ')) as EditText).setText(rest.substringAfter(' ', ""))
            "cell" -> {
                // Two numbers are needed. With only one, destructuring throws, and run prints the
                // error.
                val (row, col) = rest.split(' ').map { it.toInt() }
                val grid = top.findViewById<LettersGridLayout>(R.id.grid_frame).grid
                // Grid children go in row-major order, so row 1, col 2 in a five-column grid is
                // child 7.
                grid.getChildAt(row * grid.columnCount + col).performClick()
            }
            "back" -> {
                // An open dialog gets the back press first, so back closes it before it can close
                // the activity.
                val dialog = topDialog()
                if (dialog != null) dialog.onBackPressed() else top.onBackPressed()
            }
            "turn" -> {
                landscape = !landscape
                // "+land" and "+port" are added to the class-level qualifiers instead of replacing
                // them.
                RuntimeEnvironment.setQualifiers(if (landscape) "+land" else "+port")
                val before = top
                // A configuration change can recreate the activity. The new instance is then made
                // visible so it is attached and can be drawn.
                stack.last().configurationChange()
                if (top !== before) stack.last().visible()
            }
            "link" -> {
                // Activities above the game are finished and popped one by one until MainActivity
                // is on top.
                while (top !is MainActivity) top.finish().also { followActivities() }
                val game = stack.last()
                // Pausing, delivering the intent and resuming matches how a running activity in
                // front receives onNewIntent.
                game.pause()
                game.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
                game.resume()
            }
            else -> click(find(line))
        }
    }

    /**
     * Walks up to the first clickable ancestor, for example a label inside a clickable row. If
     * none is clickable, the root view gets the click.
     */
    private fun click(view: View) {
        var v = view
        while (!v.isClickable && v.parent is View) v = v.parent as View
        v.performClick()
    }

    private fun idOf(name: String): Int {
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        // If the name is not one of the app's ids, it is looked up among the framework's ids, such
        // as "home".
        return if (id != 0) id else app.resources.getIdentifier(name, "id", "android")
    }

    /** A visible view of the top window whose text, hint or id name is the target; buttons first. */
    private fun find(target: String): View {
        // Matches are collected depth-first. A hidden view and its whole subtree are skipped.
        val found = ArrayList<View>()
        fun walk(v: View) {
            if (!visible(v)) return
            val label = (v as? TextView)?.let { it.text.ifEmpty { it.hint ?: "" }.toString() }
            // A view id without an entry name makes getResourceEntryName throw, so such views are
            // matched only by label.
            val idName = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
            if (label.equals(target, ignoreCase = true) || idName == target) found += v
            if (v is ViewGroup) v.children.forEach { walk(it) }
        }
        walk(topWindow())
        // With several matches a Button wins. Otherwise the first match in tree order is used, and
        // no match throws.
        return found.firstOrNull { it is Button } ?: found.firstOrNull()
            ?: throw IllegalArgumentException("nothing to tap: $target")
    }

    /**
     * isShown also checks the ancestors, and getGlobalVisibleRect is false for views that are
     * fully clipped or have zero size.
     */
    private fun visible(v: View) = v.isShown && v.getGlobalVisibleRect(Rect())

    /**
     * The last dialog that is still showing is taken as the one on top.
     */
    private fun topDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    private fun topWindow(): View = topDialog()?.window?.decorView ?: top.window.decorView

    /** Runs the main looper on, follows started and finished activities, then shows the screen. */
    private fun settle(action: String) {
        // The first idle lets queued work start or finish activities. The second lets the new top
        // activity run its queued work before it is drawn.
        idle()
        followActivities()
        if (stack.isEmpty()) return
        idle()
        show(action)
    }

    /**
     * Moves the looper clock two seconds forward, so delayed tasks and animations due in that time
     * run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun followActivities() {
        while (true) {
            // nextStartedActivity removes each intent from the queue, so every start is handled
            // once.
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
            val component = intent.component
            if (component != null && component.packageName == app.packageName) {
                // The old top is paused and stopped, as it would be when another activity covers
                // it.
                stack.last().pause().stop()
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(component.className) as Class<Activity>
                // The new activity runs through setup with the intent that started it, so it sees
                // the intent's extras.
                stack += Robolectric.buildActivity(cls, intent).setup()
            } else {
                // Intents for other packages are only printed. No activity is built for them.
                println("intent to another app: ${describe(intent)}")
            }
        }
        var topChanged = false
        // filter makes a copy, so removing from stack inside the loop does not disturb the
        // iteration.
        for (controller in stack.filter { it.get().isFinishing }) {
            // Only the top activity was resumed, so only it needs pause and stop before destroy.
            if (controller == stack.last()) controller.pause().stop()
            controller.destroy()
            stack.remove(controller)
            topChanged = true
        }
        // The activity that becomes the top was stopped, so it is restarted and resumed.
        if (topChanged && stack.isNotEmpty()) stack.last().restart().resume()
    }

    private fun describe(intent: Intent): String {
        val parts = ArrayList<String>()
        parts += "action=${intent.action}"
        intent.data?.let { parts += "data=$it" }
        intent.type?.let { parts += "type=$it" }
        // Nested intents are described recursively, for example the mailto selector set by
        // sendEmail.
        intent.selector?.let { parts += "selector=(${describe(it)})" }
        intent.extras?.let { extras ->
            for (key in extras.keySet()) {
                // Bundle.get is deprecated but returns values of any type, which a generic
                // printout needs.
                @Suppress("DEPRECATION")
                val value = extras.get(key)
                parts += "$key=" + when (value) {
                    is Intent -> "(${describe(value)})"
                    is Array<*> -> value.contentToString()
                    else -> value.toString()
                }
            }
        }
        return parts.joinToString(", ")
    }

    private fun draw(): Bitmap {
        val decor = top.window.decorView
        // createBitmap throws for a zero width or height, so the top window must already be laid
        // out.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        // A dialog that is not laid out yet has width 0 and is left out of the picture.
        topDialog()?.window?.decorView?.takeIf { it.width > 0 }?.let { dialog ->
            canvas.drawColor(0x80000000.toInt())
            // Centres the dialog on the dimmed screen. A 720x1600 screen (360x800 dp at xhdpi) and
            // a 600x400 dialog give an offset of (60, 600). The half-transparent black behind it
            // is 0x80000000, a Long literal because it exceeds Int.MAX_VALUE, so toInt() is needed
            // to get the ARGB int.
            canvas.translate((bitmap.width - dialog.width) / 2f, (bitmap.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        return bitmap
    }

    private fun show(action: String) {
        // Screen 7 is saved as 07.png. From 100 on, names get three digits.
        screen++
        val file = File("target/screens/%02d.png".format(screen))
        file.parentFile.mkdirs()
        file.outputStream().use { draw().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $screen: $action  (${top.javaClass.simpleName}: ${top.title}, $file)")
        val lines = ArrayList<String>()
        describe(topWindow(), lines)
        lines.forEach { println("  $it") }
        // The options menu is listed only when no dialog covers the screen. A throwaway PopupMenu
        // supplies an empty Menu for onCreateOptionsMenu to fill.
        if (topDialog() == null) {
            val menu = PopupMenu(top, top.window.decorView).menu
            if (top.onCreateOptionsMenu(menu) && menu.size() > 0) {
                println("  menu: " + (0 until menu.size()).joinToString(" ") {
                    app.resources.getResourceEntryName(menu.getItem(it).itemId)
                })
            }
        }
        val toast = ShadowToast.getLatestToast()
        if (toast != null && toast !== lastToast) {
            lastToast = toast
            println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip?.getItemAt(0)?.text?.toString()
        // The clipboard text is printed only when it changes, so a copy shows once.
        if (clip != null && clip != lastClip) {
            lastClip = clip
            println("  clipboard: $clip")
        }
    }

    /** Rows of one-letter views (the grid, keyboard rows) go on one line each. */
    private fun describe(v: View, out: MutableList<String>) {
        // Hidden views and hidden subtrees produce no lines.
        if (!visible(v)) return
        if (v is ViewGroup) {
            val kids = v.children.filter { visible(it) }.toList()
            // A row needs at least three visible children, each a plain TextView with at most one
            // character. A five-column grid of 25 cells prints as five lines of five.
            if (kids.size >= 3 && kids.all { it is TextView && it !is EditText && it !is CompoundButton && it.text.length <= 1 }) {
                // A keyboard row is not a GridLayout, so all its keys go on one line.
                val perRow = if (v is GridLayout) v.columnCount else kids.size
                kids.chunked(perRow).forEach { row -> out += row.joinToString(" ") { cell(it as TextView) } }
            } else {
                kids.forEach { describe(it, out) }
            }
            // A group prints nothing for itself, only its children or rows.
            return
        }
        // EditText, CompoundButton and Button extend TextView, so they must be tested before the
        // TextView branch.
        when (v) {
            is EditText -> out += "[${name(v)}: ${v.text.ifEmpty { v.hint ?: "" }}]"
            is CompoundButton -> out += (if (v.isChecked) "(x) " else "( ) ") + v.text.ifEmpty { name(v) }
            is Button -> out += "[${v.text.ifEmpty { v.hint ?: name(v) }}]${mark(v)}"
            is TextView -> if (v.text.isNotEmpty()) out += v.text.toString() + mark(v)
            is ImageButton -> out += "[${if (v.id > 0) name(v) else v.contentDescription}]"
            is ProgressBar -> out += "bar ${v.progress}%"
        }
    }

    /**
     * Views without an id show as "?".
     */
    private fun name(v: View) = if (v.id > 0) v.resources.getResourceEntryName(v.id) else "?"

    private fun cell(v: TextView): String {
        val text = v.text.ifEmpty { v.hint ?: "_" }
        // The cursor cell is drawn scaled up, 1.16 in the game against 1.0 for the rest, so a
        // scale above 1.05 marks it with ">".
        return (if (v.scaleX > 1.05f) ">" else "") + text + mark(v)
    }

    /** The colour a cell or key shows: its drawable's colour, tint or resource. */
    private fun mark(v: View): String {
        // Cells use a GradientDrawable or ColorDrawable, while keys are coloured through their
        // background tint.
        val background = v.background
        val color = (background as? GradientDrawable)?.color?.defaultColor
            ?: (background as? ColorDrawable)?.color
            ?: v.backgroundTintList?.defaultColor
        colorMarks[color]?.let { return it }
        // A view with no background, or an unknown one, gets no mark.
        val state = background?.constantState ?: return ""
        return drawableMarks.entries.firstOrNull {
            // Drawables loaded from the same resource share one constant state, so this matches a
            // background to its resource.
            ContextCompat.getDrawable(app, it.key)?.constantState == state
        }?.value ?: ""
    }

    /**
     * Lazy because the application context is only available once the test runs. mapKeys turns
     * resource ids into ARGB ints, and any colour that resolves to transparent is dropped so it
     * cannot mark unrelated views.
     */
    private val colorMarks by lazy {
        mapOf(
            R.color.right_place to "!", R.color.right_place_color_blindness to "!",
            R.color.wrong_place to "?", R.color.wrong_place_color_blindness to "?",
            R.color.missing_cell to "-", R.color.missing to "-"
        ).mapKeys { ContextCompat.getColor(app, it.key) }.filterKeys { it != Color.TRANSPARENT }
    }

    /**
     * Only resource ids are stored here. They are loaded at lookup time in mark.
     */
    private val drawableMarks = mapOf(
        R.drawable.letter_missing to "-",
        R.drawable.letter_gradient_soft to " (Ь missing)",
        R.drawable.letter_gradient_hard to " (Ъ missing)",
        R.drawable.laurel_gold to " (gold laurel)",
        R.drawable.laurel_silver to " (silver laurel)",
        R.drawable.laurel_bronze to " (bronze laurel)"
    )
}
