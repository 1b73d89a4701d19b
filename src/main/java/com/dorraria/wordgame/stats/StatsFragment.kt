/*
 * Shows word-game statistics for one word length, or for all word lengths, using the statsManager
 * of the hosting StatsActivity. newInstance turns a section number into a word length and saves it
 * in the arguments, and onCreate reads it back. onCreateView then binds the views and fills in the
 * totals, win rate, averages and streaks, and logs them to analytics. Last, it posts a task that
 * scales the attempt histogram once layout has run, so the host must be a StatsActivity before the
 * view is created.
 */
package com.dorraria.wordgame.stats

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import com.dorraria.wordgame.AnalyticsManager
import com.dorraria.wordgame.R
import kotlin.math.max
import kotlin.math.round

/**
 * Bundle key that newInstance writes the word length under and onCreate reads.
 */
private const val WORD_LENGTH_KEY = "com.dorraria.wordgame.WORD_LENGTH"

class StatsFragment : Fragment() {
    /**
     * Stays -1 unless newInstance maps section 2, 3 or 4 to a word length of 4, 5 or 6. It is kept
     * in the arguments, so a fragment that the system recreates reads it back in onCreate.
     */
    private var wordLength = ALL_WORD_LENGTHS

    /**
     * Set in onCreateView, so the posted histogram task can use it safely.
     */
    private lateinit var statsManager: StatsManager
    private lateinit var gamesPlayedView: TextView
    private lateinit var winRateView: TextView
    private lateinit var winRateProgressBar: ProgressBar
    private lateinit var averageAttemptsView: TextView
    private lateinit var averageGameDurationView: TextView
    private lateinit var curWinsStreakView: TextView
    private lateinit var maxWinsStreakView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the arguments or the key are missing, the fragment falls back to ALL_WORD_LENGTHS.
        wordLength = arguments?.getInt(WORD_LENGTH_KEY, ALL_WORD_LENGTHS) ?: ALL_WORD_LENGTHS
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.stats_fragment, container, false)
        // Throws ClassCastException if the hosting activity is not a StatsActivity.
        statsManager = (requireActivity() as StatsActivity).statsManager

        gamesPlayedView = rootView.findViewById(R.id.games_played_stat)
        winRateView = rootView.findViewById(R.id.win_rate_stat)
        winRateProgressBar = rootView.findViewById(R.id.win_rate_progress_bar)
        averageAttemptsView = rootView.findViewById(R.id.average_attempts_stat)
        averageGameDurationView = rootView.findViewById(R.id.average_game_duration_stat)
        curWinsStreakView = rootView.findViewById(R.id.current_wins_streak_stat)
        maxWinsStreakView = rootView.findViewById(R.id.max_wins_streak_stat)

        val gamesPlayed = statsManager.getNumGamesPlayed(wordLength)
        gamesPlayedView.text = gamesPlayed.toString()
        // With zero games there is nothing to average, so the rate and averages show dashes
        // instead of computed values.
        if (gamesPlayed > 0) {
            // The fraction is turned into a whole percent and truncated, so 0.876 becomes 87.
            val winRate = (statsManager.getWinRate(wordLength) * 100).toInt()
            winRateView.text = "${winRate}%"
            // The animated setProgress(int, boolean) exists only from API 24 (N), so older devices
            // use the plain setter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                winRateProgressBar.setProgress(winRate, true)
            } else {
                winRateProgressBar.progress = winRate
            }
            // At 80% or more, a laurel drawn behind the percentage replaces the progress bar;
            // below that, the bar stays visible.
            getLaurelResource(winRate)?.let { laurelResourceId ->
                winRateProgressBar.visibility = View.GONE
                winRateView.setBackgroundResource(laurelResourceId)
            }

            val avgRowsPerWin = statsManager.getAverageAttemptsPerWin(wordLength)
            averageAttemptsView.text = format(avgRowsPerWin, 1)

            val avgSecsPerWin = statsManager.getAverageSecondsPerWin(wordLength)
            // Rounded to the nearest second, so 42.6 shows as 43.
            averageGameDurationView.text = round(avgSecsPerWin).toLong().toString()

            // Logged only when at least one game has been played.
            AnalyticsManager().logGameStatistics(
                wordLength, gamesPlayed, winRate, avgRowsPerWin
            )
        } else {
            winRateView.text = "—"
            averageAttemptsView.text = "—"
            averageGameDurationView.text = "—"
            winRateProgressBar.progress = 0
        }

        // Streaks are shown even when no games were played.
        val curWinsStreak = statsManager.getCurWinsStreak(wordLength)
        curWinsStreakView.text = curWinsStreak.toString()

        val maxWinsStreak = statsManager.getMaxWinsStreak(wordLength)
        maxWinsStreakView.text = maxWinsStreak.toString()

        setupWinAttemptsHistogram(rootView, wordLength)

        return rootView
    }

    private fun setupWinAttemptsHistogram(rootView: View, wordLength: Int) {
        val barViews = ArrayList<View>()
        barViews.add(rootView.findViewById(R.id.wins_with_1_attempt_bar))
        barViews.add(rootView.findViewById(R.id.wins_with_2_attempts_bar))
        barViews.add(rootView.findViewById(R.id.wins_with_3_attempts_bar))
        barViews.add(rootView.findViewById(R.id.wins_with_4_attempts_bar))
        barViews.add(rootView.findViewById(R.id.wins_with_5_attempts_bar))
        barViews.add(rootView.findViewById(R.id.wins_with_6_attempts_bar))

        // Bar widths are only known after layout, so scale them in a posted task
        rootView.post{
            // maxWinRow is the largest per-attempt count, and maxWidth is the widest laid-out bar,
            // which is used as the full-scale length.
            var maxWinRow = 0L
            var maxWidth = 0
            val numWins = ArrayList<Long>()
            for (attempt in 1..6) {
                val numWinsWithAttempt = statsManager.getNumWinsWithAttempts(wordLength, attempt)
                numWins.add(numWinsWithAttempt)
                maxWinRow = maxWinRow.coerceAtLeast(numWinsWithAttempt)
                val barViewWidth = barViews[attempt-1].width
                maxWidth = maxWidth.coerceAtLeast(barViewWidth)
            }

            if (maxWinRow > 0) {
                for (attempt in 1..6) {
                    // The width is proportional to the count, using Long math before integer
                    // division. With maxWidth 300 and a max count of 8, a count of 2 gives 75, and
                    // a count of 0 is raised to a 1-pixel sliver.
                    val barWidth = max(1L, maxWidth * numWins[attempt-1] / maxWinRow).toInt()
                    val barHeight = barViews[attempt-1].height
                    // Only the width changes; each bar keeps its current height.
                    barViews[attempt-1].layoutParams =
                        LinearLayoutCompat.LayoutParams(barWidth, barHeight)
                }
            } else {
                // With no wins at any attempt, the whole histogram is hidden.
                rootView.findViewById<LinearLayoutCompat>(R.id.attempt_bars_layout)
                    .visibility = View.GONE
            }
        }
    }

    /**
     * Thresholds are checked from highest to lowest: 96 gives gold, 92 gives silver, 85 gives
     * bronze and 79 gives null.
     */
    private fun getLaurelResource(winPercentage: Int): Int? {
        return if (winPercentage >= 95) {
            R.drawable.laurel_gold
        } else if (winPercentage >= 90) {
            R.drawable.laurel_silver
        } else if (winPercentage >= 80) {
            R.drawable.laurel_bronze
        } else {
            null
        }
    }

    /**
     * Builds a pattern such as "%.1f", so 3.456 becomes "3.5". It uses the default locale, so the
     * decimal separator may be a comma.
     */
    private fun format(value: Float, digits: Int) = "%.${digits}f".format(value)

    companion object {
        @JvmStatic
        fun newInstance(sectionNumber: Int): StatsFragment {
            val fragment = StatsFragment()
            // Sections 2 to 4 map to word lengths 4 to 6, and any other section, such as 1, means
            // all word lengths.
            fragment.wordLength = when (sectionNumber) {
                2 -> 4
                3 -> 5
                4 -> 6
                else -> ALL_WORD_LENGTHS
            }
            fragment.arguments = Bundle().apply { putInt(WORD_LENGTH_KEY, fragment.wordLength) }
            return fragment
        }
    }
}
