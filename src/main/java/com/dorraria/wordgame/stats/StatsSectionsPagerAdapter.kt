/*
 * Backs a stats pager whose tab count is the size of TAB_TITLES. Each position gets a
 * StatsFragment built from position + 1 and a title from TAB_TITLES.
 */
package com.dorraria.wordgame.stats

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.dorraria.wordgame.R

internal val TAB_TITLES = arrayOf(
    R.string.tab_stats_overall,
    R.string.tab_stats_4_letters,
    R.string.tab_stats_5_letters,
    R.string.tab_stats_6_letters
)

class StatsSectionsPagerAdapter(
    private val context: Context,
    fm: FragmentManager
) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        // Position 0 is passed as 1, and position 3 as 4.
        return StatsFragment.newInstance(position + 1)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return context.resources.getString(TAB_TITLES[position])
    }

    override fun getCount(): Int {
        return TAB_TITLES.size
    }
}
