/*
 * Hosts a preference screen built from R.xml.preferences in the activity's content area, with an
 * up button that simply finishes the activity. One entry, found by feedback_pref_key, stores no
 * value and opens the feedback email flow instead.
 */
package com.dorraria.wordgame

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

/**
 * Shows the preferences that loadWordConfig, loadColorConfig and MainActivity.onResume read.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With true, the content is laid out inside the system bars rather than behind them.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // The fragment replaces whatever is in android.R.id.content, so there is no separate
            // layout file.
            supportFragmentManager
                .beginTransaction()
                .replace(android.R.id.content, SettingsFragment())
                .commit()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Finishing returns to the activity that started this one, without relying on a
            // declared parent activity.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
            // If the XML has no preference with this key, the safe call skips the listener and
            // nothing happens.
            findPreference<Preference>(getString(R.string.feedback_pref_key))
                ?.setOnPreferenceClickListener {
                    sendFeedback(requireContext())
                    // Returning true marks the click as handled, so the default preference click
                    // handling does not run.
                    true
                }
        }
    }
}
