/*
 * Loads word lists from app assets laid out as language/length/file, where the file name depends
 * on the WordSet. readWords turns one list into a sorted set with no duplicates. readAllWords
 * merges the All lists for both languages and lengths 4 to 6, and it fails as a whole if any read
 * fails. INITIAL_WORDS_MAP holds fixed words for each language and length.
 */
package com.dorraria.wordgame

import android.content.Context
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.TreeSet

/**
 * Built-in words keyed by language code and then by word length (4 to 6), three words per length.
 */
internal val INITIAL_WORDS_MAP: HashMap<String, HashMap<Int, Array<String>>> = hashMapOf(
    LANG_RU to hashMapOf(
        4 to arrayOf("вера", "трон", "поле"),
        5 to arrayOf("роман", "метро", "почта"),
        6 to arrayOf("причал", "монета", "любовь")
    ),
    LANG_EN to hashMapOf(
        4 to arrayOf("name", "snow", "word"),
        5 to arrayOf("pilot", "table", "focus"),
        6 to arrayOf("garden", "result", "winter")
    )
)

private const val UTF_8: String = "UTF-8"

/**
 * The when is exhaustive, so a new WordSet fails to compile until it is mapped to an asset file
 * here.
 */
private fun wordFile(wordSet: WordSet) = when (wordSet) {
    WordSet.All -> "all.txt"
    WordSet.PopularUnique -> "secrets_unique.txt"
    WordSet.PopularRepeated -> "secrets_repeated.txt"
}

/**
 * IOExceptions from opening and reading are caught below, so only reader.close() in the finally
 * block can still throw out of this function.
 */
@Throws(IOException::class)
internal fun readWords(context: Context,
                       lang: String,
                       wordLength: Int,
                       wordSet: WordSet): Set<String>? {
    // Asset paths are relative to the assets root. For lang "en", length 5 and WordSet.All the
    // path is en/5/all.txt.
    val dir = File("$lang/$wordLength/")
    val filePath = File(dir, wordFile(wordSet)).toString()
    var reader: BufferedReader? = null
    try {
        // The TreeSet keeps words sorted and drops duplicate lines. Lines are trimmed, and blank
        // lines are skipped.
        val result = TreeSet<String>()
        reader = BufferedReader(InputStreamReader(context.assets.open(filePath), UTF_8))
        reader.readLines().forEach {
            val word = it.trim()
            if (word.isNotEmpty()) {
                result.add(word)
            }
        }
        // The finally block still closes the reader after this return.
        return result
    } catch (e: IOException) {
        // A missing or unreadable asset yields null, so callers must treat null as failure.
        return null
    } finally {
        reader?.close()
    }
}

/**
 * Merges the "All" sets for both languages and lengths 4 to 6 into one sorted set. If any single
 * file is missing, the whole result is null.
 */
internal fun readAllWords(context: Context): TreeSet<String>? {
    val result = TreeSet<String>()
    try {
        // Languages and lengths are merged into one set, so a word that appears in several lists
        // is kept once.
        listOf(LANG_RU, LANG_EN).forEach { lang ->
            listOf(4, 5, 6).forEach { wordLength ->
                val words = readWords(context, lang, wordLength, WordSet.All)
                if (words == null) {
                    // forEach is inline, so this return leaves readAllWords itself, not just the
                    // lambda.
                    return null
                }
                result.addAll(words)
            }
        }
    }
    catch (ex: IOException) {
        // Catches an IOException that readWords can still throw from closing its reader.
        return null
    }
    return result
}
