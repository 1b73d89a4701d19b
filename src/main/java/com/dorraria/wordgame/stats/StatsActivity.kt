/*
 * Shows statistics for one language, chosen by the "lang" intent extra and defaulting to Russian,
 * in tabs backed by a ViewPager. onCreate builds the StatsManager for that language and runs its
 * fix-up step before the tabs and title are set up. Picking another language from the menu
 * finishes this instance and starts a fresh one with the new extra.
 */
package com.dorraria.wordgame.stats

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.dorraria.wordgame.LANG_EN
import com.dorraria.wordgame.LANG_RU
import com.dorraria.wordgame.R

const val LANGUAGE_INTENT_EXTRA = "lang"

class StatsActivity : AppCompatActivity() {
    /**
     * Readable from outside but assigned only in onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var statsManager: StatsManager
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.stats_activity)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val lang = intent.getStringExtra(LANGUAGE_INTENT_EXTRA) ?: LANG_RU
        statsManager = StatsManager(this, lang)

        statsManager.fixIncorrectStatsIfNeeded()

        setupTabs()
    }

    private fun setupTabs() {
        val sectionsPagerAdapter = StatsSectionsPagerAdapter(this, supportFragmentManager)
        val viewPager: ViewPager = findViewById(R.id.view_pager)
        viewPager.adapter = sectionsPagerAdapter
        val tabs: TabLayout = findViewById(R.id.stats_tabs)
        tabs.setupWithViewPager(viewPager)

        setTitle()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.stats, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        // Any item id other than the two language entries maps to Russian.
        val lang = when (item.itemId) {
            R.id.stat_language_ru -> LANG_RU
            R.id.stat_language_en -> LANG_EN
            else -> LANG_RU
        }

        // reopen statistics for the selected language
        if (lang != statsManager.lang) {
            // The manager's language is fixed at creation, so a new activity carrying the new
            // extra replaces this one.
            finish()
            val intent = Intent(this, StatsActivity::class.java)
            intent.putExtra(LANGUAGE_INTENT_EXTRA, lang)
            ContextCompat.startActivity(this, intent, null)
        }
        return super.onOptionsItemSelected(item)
    }

    private fun getHumanReadableLang(lang: String): String {
        val res = when (lang) {
            LANG_RU -> R.string.language_ru
            LANG_EN -> R.string.language_en
            else -> null
        }

        // An unknown language code leaves the title ending in ": " with nothing after it.
        return if (res != null) {
            getString(res)
        } else {
            ""
        }
    }

    private fun setTitle() {
        val lang = statsManager.lang
        setTitle(getString(R.string.title_activity_stats) + ": " + getHumanReadableLang(lang))
    }
}
