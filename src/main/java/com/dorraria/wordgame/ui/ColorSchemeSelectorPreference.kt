/*
 * Keeps the game's colour-scheme choice as one of two string values in the default
 * SharedPreferences and shows it as a radio group inside a settings row. On bind, the row finds
 * the group and attaches the shared listener, then checks the button that matches the stored
 * value. The listener turns the checked button into a value. When that value differs from the
 * stored one, it logs the change through AnalyticsManager and saves the new value asynchronously
 * with apply(). A missing or unknown stored value is treated as COLOR_SCHEME_1.
 */
package com.dorraria.wordgame.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceViewHolder
import com.dorraria.wordgame.AnalyticsManager
import com.dorraria.wordgame.R

const val COLOR_SCHEME_1 = "scheme_1"
const val COLOR_SCHEME_2 = "scheme_2"

/**
 * Хранит выбор цветовой схемы игры.
 */
class ColorSchemeSelectorPreference @JvmOverloads constructor(
    context: Context, attrs: AttributeSet, defStyleAttr: Int = 0
) : Preference(context, attrs, defStyleAttr) {

    /**
     * The default SharedPreferences are shared by both parts of the class: curColorScheme reads
     * them and the listener writes to them.
     */
    private val sp = PreferenceManager.getDefaultSharedPreferences(context)

    private lateinit var radioGroup: RadioGroup

    private val onCheckedChangeListener = object : RadioGroup.OnCheckedChangeListener {

        override fun onCheckedChanged(rg: RadioGroup?, checkedId: Int) {
            if (rg != null) {
                val oldColorScheme = curColorScheme()
                val newColorScheme =
                    when (checkedId) {
                        // The listener maps by child position: child 0 gives COLOR_SCHEME_1 and
                        // child 1 gives COLOR_SCHEME_2. Any other id, such as -1 when the group is
                        // cleared, falls back to COLOR_SCHEME_1. Binding picks buttons by id, so
                        // the layout must keep color_scheme_1 and color_scheme_2 as the first and
                        // second children.
                        rg.getChildAt(0).id -> {
                            COLOR_SCHEME_1
                        }

                        rg.getChildAt(1).id -> {
                            COLOR_SCHEME_2
                        }

                        else -> {
                            COLOR_SCHEME_1
                        }
                    }
                // Skips the log and the write when the stored choice is re-checked, as happens
                // during binding.
                if (oldColorScheme != newColorScheme) {
                    AnalyticsManager().logChangeColorScheme(newColorScheme)
                    val ed = sp.edit()
                    ed.putString(context.getString(R.string.color_scheme_pref_key), newColorScheme)
                    ed.apply()
                }
            }
        }
    }

    init {
        widgetLayoutResource = R.layout.color_scheme_selector
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val view = holder.itemView
        radioGroup = view.findViewById(R.id.color_scheme_radio_group)
        // The listener is attached before the stored button is checked, so the check at bind goes
        // through the listener, where the equality guard stops any write.
        radioGroup.setOnCheckedChangeListener(onCheckedChangeListener)
        val curColorScheme = curColorScheme()
        val rb = when (curColorScheme) {
            COLOR_SCHEME_1 -> view.findViewById<RadioButton>(R.id.color_scheme_1)
            COLOR_SCHEME_2 -> view.findViewById<RadioButton>(R.id.color_scheme_2)
            else -> view.findViewById<RadioButton>(R.id.color_scheme_1)
        }
        rb.isChecked = true
    }

    /**
     * Returns COLOR_SCHEME_1 both when the key is absent and when getString yields null.
     */
    private fun curColorScheme() =
        sp.getString(context.getString(R.string.color_scheme_pref_key), COLOR_SCHEME_1) ?: COLOR_SCHEME_1


}
