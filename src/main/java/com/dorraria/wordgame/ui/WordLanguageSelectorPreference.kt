/*
 * Keeps the chosen word language, LANG_RU or LANG_EN, in the default SharedPreferences and shows
 * it as a radio group in a settings row. On bind, the row attaches the listener, checks the button
 * for the stored language and then colours the labels. Each later check change recolours the
 * labels. When the language differs from the stored one, it is logged and written. A missing or
 * unknown stored value falls back to LANG_RU, and the selected label is shown in white while the
 * others are black.
 */
package com.dorraria.wordgame.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.children
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceViewHolder
import com.dorraria.wordgame.AnalyticsManager
import com.dorraria.wordgame.LANG_EN
import com.dorraria.wordgame.LANG_RU
import com.dorraria.wordgame.R

/**
 * Хранит выбор языка слов и применяет цвет подписей радио-кнопок.
 */
class WordLanguageSelectorPreference @JvmOverloads constructor(
    context: Context, attrs: AttributeSet, defStyleAttr: Int = 0
) : Preference(context, attrs, defStyleAttr) {

    private val sp = PreferenceManager.getDefaultSharedPreferences(context)

    private lateinit var radioGroup: RadioGroup

    private val onCheckedChangeListener = object : RadioGroup.OnCheckedChangeListener {

        override fun onCheckedChanged(rg: RadioGroup?, checkedId: Int) {
            if (rg != null) {
                val oldLanguage = curLanguage()
                // Child 0 maps to LANG_RU and child 1 to LANG_EN. Any other id, such as -1 after
                // clearing, also gives LANG_RU. The layout must therefore keep language_ru and
                // language_en in that order.
                val newLanguage =
                    if (checkedId == rg.getChildAt(0).id) LANG_RU else if (checkedId == rg.getChildAt(1).id) LANG_EN else LANG_RU
                // Recolouring happens before the equality guard, so the labels follow the checked
                // button even when nothing is saved.
                applyTextColor()
                // Avoids logging and rewriting the key when binding re-checks the stored language.
                if (oldLanguage != newLanguage) {
                    AnalyticsManager().logChangeLanguage(newLanguage)
                    sp.edit {
                        putString(context.getString(R.string.word_language_pref_key), newLanguage)
                    }
                }
            }
        }
    }

    init {
        widgetLayoutResource = R.layout.word_language_selector
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val view = holder.itemView
        radioGroup = view.findViewById(R.id.word_language_radio_group)
        // Set before the stored button is checked, so that check can run the listener and recolor.
        radioGroup.setOnCheckedChangeListener(onCheckedChangeListener)
        val curLanguage = curLanguage()
        val rb = when (curLanguage) {
            LANG_RU -> view.findViewById<RadioButton>(R.id.language_ru)
            LANG_EN -> view.findViewById<RadioButton>(R.id.language_en)
            else -> view.findViewById<RadioButton>(R.id.language_ru)
        }
        rb.isChecked = true
        // Setting isChecked on a button that is already checked fires no listener, for example on
        // a rebound row. This explicit call still colours the labels in that case.
        applyTextColor()
    }

    private fun curLanguage() =
        sp.getString(context.getString(R.string.word_language_pref_key), LANG_RU) ?: LANG_RU

    private fun applyTextColor() {
        // Casts every child of the group to RadioButton, so any other child type would throw. It
        // must run only after binding has set radioGroup.
        for (rb in radioGroup.children)
            (rb as RadioButton).setTextColor(
                ContextCompat.getColor(
                    context,
                    if (rb.isChecked)
                        R.color.white
                    else
                        R.color.black
                )
            )
    }
}
