/*
 * Unit checks of game rules and formatting, run under Robolectric so the shared context and its
 * resources exist. engine builds a GameEngine on a chosen secret with the default WordConfig, and
 * tests read getMatches, lettersStatus and attempts after askWord. The rest cover formatTime, the
 * Russian plural helpers, readWords on test assets and DurationCounter's pause and resume.
 */
package com.dorraria.wordgame

import com.dorraria.wordgame.Match.Missing
import com.dorraria.wordgame.Match.RightPlace
import com.dorraria.wordgame.Match.WrongPlace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * A fresh engine on each call; the secret is passed in directly instead of being drawn from a
     * list.
     */
    private fun engine(secret: String) = GameEngine().apply { startNewGame(secret, WordConfig()) }

    @Test
    fun matchesCountRepeatedLettersOnlyAsOftenAsTheSecretHasThem() {
        // aabb against abcd: the first a is RightPlace; the second a finds no a left in the
        // secret, so Missing; the first b uses the secret's b elsewhere, so WrongPlace; the second
        // b is Missing.
        assertEquals(listOf(RightPlace, Missing, WrongPlace, Missing), engine("abcd").getMatches("aabb"))
        // папка against лампа: п at 0 uses the secret's only п, so WrongPlace; the п at 2 then has
        // none left, so Missing; both а are in place.
        assertEquals(listOf(WrongPlace, RightPlace, Missing, Missing, RightPlace), engine("лампа").getMatches("папка"))
        // банан against роман: the а at 3 and н at 4 are in place and use up the secret's only а
        // and н, so the earlier а and н are Missing.
        assertEquals(listOf(Missing, Missing, Missing, RightPlace, RightPlace), engine("роман").getMatches("банан"))
    }

    @Test(expected = IllegalArgumentException::class)
    fun aWordOfAnotherLengthIsRefused() {
        // кот has three letters against the five of роман.
        engine("роман").askWord("кот")
    }

    @Test
    fun letterStatusIsUpgradedButRightPlaceIsNeverDowngraded() {
        val game = engine("роман")
        // норка: н is in роман but not at 0, so WrongPlace; банан then puts н at 4, RightPlace;
        // нитка's н at 0 would be WrongPlace, but the key keeps RightPlace.
        game.askWord("норка")
        assertEquals(WrongPlace, game.lettersStatus['н'])
        assertEquals(Missing, game.lettersStatus['к'])
        game.askWord("банан")
        assertEquals(RightPlace, game.lettersStatus['н'])
        game.askWord("нитка")
        assertEquals(RightPlace, game.lettersStatus['н'])
        assertEquals(listOf("норка", "банан", "нитка"), game.attempts)
    }

    @Test
    fun timeIsSecondsThenMinutesAndQuestionMarkOutsideADay() {
        assertEquals("59 с", formatTime(59, context))
        assertEquals("2 мин 5 с", formatTime(125, context))
        assertEquals("3 мин", formatTime(180, context))
        // Exactly a day, 86400 s, is the last value shown, and it stays in minutes with no hours
        // unit; one second more gives "?".
        assertEquals("1440 мин", formatTime(24 * 60 * 60, context))
        assertEquals("?", formatTime(24 * 60 * 60 + 1, context))
        assertEquals("?", formatTime(-1, context))
    }

    @Test
    fun attemptsAndStreaksTakeRussianPluralForms() {
        // Endings follow the last digit except for 11 to 14: 21 takes the singular form, 23 the
        // few form, and 11, 114 and 25 the many form.
        assertEquals("1 попытку", formatAttempts(1, context))
        assertEquals("4 попытки", formatAttempts(4, context))
        assertEquals("5 попыток", formatAttempts(5, context))
        assertEquals("21 победа подряд", formatWinsInRow(21, context))
        assertEquals("23 победы подряд", formatWinsInRow(23, context))
        assertEquals("11 побед подряд", formatWinsInRow(11, context))
        assertEquals("114 побед подряд", formatWinsInRow(114, context))
        assertEquals("25 побед подряд", formatWinsInRow(25, context))
    }

    @Test
    fun wordListsAreTrimmedWithoutBlanksOrDuplicatesAndAMissingOneIsNull() {
        // src/test/assets/test/5/all.txt: " кошка ", a blank line, "кошка" again and "\tмышка"
        assertEquals(setOf("кошка", "мышка"), readWords(context, "test", 5, WordSet.All))
        // Both of these give null, the case for a list with no file, rather than an empty set.
        assertNull(readWords(context, "ru", 7, WordSet.All))
        assertNull(readWords(context, "ru", 5, WordSet.PopularRepeated))
    }

    @Test
    fun pausedDurationCountsTheRunningSpanOnce() {
        val counter = DurationCounter()
        counter.start()
        Thread.sleep(300)
        counter.pause()
        val paused = counter.getDuration()
        // The upper bound allows for sleep overshooting 300 ms; the span before pause is counted
        // once, not twice.
        assertTrue("$paused", paused in 300..450)
        counter.setDuration(paused)
        counter.resume(false)
        // After setDuration and resume(false), the count never falls below the stored value.
        assertTrue(counter.getDuration() >= paused)
    }
}
