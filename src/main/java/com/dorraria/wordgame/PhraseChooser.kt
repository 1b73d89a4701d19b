/*
 * Picks the title for the end-of-game dialog. Each call draws one random entry from the victory or
 * defeat list, so a seeded Random gives repeatable titles.
 */
package com.dorraria.wordgame

import android.content.Context
import java.util.Random

/**
 * The unsuffixed game_won_dialog_title is not in this list. getVictoryTitle uses it only when
 * maxAttemptsUsed is true.
 */
val victoryPhrases = listOf(R.string.game_won_dialog_title_2, R.string.game_won_dialog_title_3, R.string.game_won_dialog_title_4)
val defeatPhrases = listOf(R.string.game_lost_dialog_title_1, R.string.game_lost_dialog_title_2, R.string.game_lost_dialog_title_3, R.string.game_lost_dialog_title_4)

/**
 * When maxAttemptsUsed is true, the fixed title is used and random is not consumed.
 */
fun getVictoryTitle(context: Context, random: Random, maxAttemptsUsed: Boolean): String =
        if (maxAttemptsUsed)
            context.getString(R.string.game_won_dialog_title)
        else
            context.getString(victoryPhrases[random.nextInt(victoryPhrases.size)])

/**
 * nextInt(4) returns an index from 0 to 3, so all four defeat phrases can be chosen.
 */
fun getDefeatTitle(context: Context, random: Random): String
     = context.getString(defeatPhrases[random.nextInt(defeatPhrases.size)])
