/*
 * Stateless helpers for the game: plural-aware formatting of durations, attempt counts and win
 * streaks through string resources, a double Base64 wrapping of words for share links together
 * with its inverse, copying such a link to the clipboard, language detection from a word's first
 * letter, and vibrator lookup per API level.
 */
package com.dorraria.wordgame

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Base64
import android.widget.Toast

fun formatTime(seconds: Long, context: Context): String {
    // Anything outside 0 to 86400 seconds (one day) yields "?" instead of a duration.
    if (seconds < 0 || seconds > 24 * 60 * 60) {
        return "?"
    }
    if (seconds < 60) {
        return context.getString(R.string.seconds, seconds)
    }

    // Example: 125 seconds gives minutes 2 and secondsOnly 5, so both parts are joined with a
    // space; 120 gives the minutes part alone.
    val minutes = seconds / 60
    val secondsOnly = seconds - minutes * 60

    var res = context.getString(R.string.minutes, minutes)
    if (secondsOnly > 0) {
        res += " ${context.getString(R.string.seconds, secondsOnly)}"
    }

    return res
}

fun formatAttempts(attempts: Int, context: Context): String {
    // Only exactly 1 takes the singular form and only 2 to 4 the few form; 0, 11 and 21 all fall
    // to the many form.
    val resource = when {
        attempts == 1 -> R.string.attempts_1
        2 <= attempts && attempts < 5 -> R.string.attempts_234
        else -> R.string.attempts_056789
    }
    return context.getString(resource, attempts)
}

fun formatWinsInRow(value: Long, context: Context): String {
    val mod = value % 10
    val resource = when {
        // Teens are tested first on the last two digits, so 12 takes the many form while 21 is
        // singular and 23 uses the few form.
        10 <= value % 100 && value % 100 < 20 -> R.string.wins_in_a_row_056789
        mod == 1L -> R.string.wins_in_a_row_1
        2 <= mod && mod < 5 -> R.string.wins_in_a_row_234
        else -> R.string.wins_in_a_row_056789
    }
    return context.getString(resource, value)
}

fun encodeWord(word: String): String {
    // Base64-encode, reverse the encoded bytes in place, then Base64-encode again; decodeWord runs
    // these steps backwards.
    val res = Base64.encode(word.toByteArray(), Base64.DEFAULT)
    res.reverse()
    return Base64.encodeToString(res, Base64.DEFAULT)
}

fun decodeWord(word: String): String {
    try {
        val bytes = Base64.decode(word, Base64.DEFAULT)
        bytes.reverse()
        return Base64.decode(bytes, Base64.DEFAULT).decodeToString()
    } catch (ignored: RuntimeException) {}

    return ""
}

fun copyWordLink(context: Context, word: String) {
    val url = "http://share-host.example/word/play?w=${encodeWord(word)}"

    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboardManager.setPrimaryClip(ClipData.newPlainText("send word to friend link", url))

    Toast.makeText(context, context.getString(R.string.link_copied), Toast.LENGTH_LONG).show()
}

fun getWordLang(word: String): String {
    // Requires a non-empty word; only a lowercase ASCII first letter means English, and anything
    // else, uppercase Latin included, maps to Russian.
    val char = word[0]
    if (char in 'a'..'z') {
        return LANG_EN
    }
    return LANG_RU
}

@Suppress("DEPRECATION")
fun getVibrator(context: Context): Vibrator {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val vibratorManager =
            context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
        vibratorManager.defaultVibrator
    } else {
        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }
}
