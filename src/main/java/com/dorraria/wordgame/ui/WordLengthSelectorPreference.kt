/*
 * Keeps the chosen word length, 4, 5 or 6 letters, in the default SharedPreferences as a string,
 * and shows it as a three-button radio group in a settings row. On bind, the row attaches the
 * listener, checks the button for the stored length and colours the labels white for checked and
 * black for the rest. Each check change recolours the labels. When the parsed length differs from
 * the stored one, the change is logged and the value is saved as a string.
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
import com.dorraria.wordgame.DEFAULT_WORD_LENGTH
import com.dorraria.wordgame.R

/**
 * Хранит выбор длины загадываемого слова и применяет цвет подписей радио-кнопок.
 */
class WordLengthSelectorPreference @JvmOverloads constructor(
    context: Context, attrs: AttributeSet, defStyleAttr: Int = 0
) : Preference(context, attrs, defStyleAttr) {

    private val sp = PreferenceManager.getDefaultSharedPreferences(context)

    private lateinit var radioGroup: RadioGroup

    private val onCheckedChangeListener = object : RadioGroup.OnCheckedChangeListener {

        override fun onCheckedChanged(rg: RadioGroup?, checkedId: Int) {
            if (rg != null) {
                val oldWordLength = curWordLength()
                val newWordLength =
                    when (checkedId) {
                        // Child positions 0, 1 and 2 map to 4, 5 and 6 letters. Any other id, such
                        // as -1 when the group is cleared, gives 5.
                        rg.getChildAt(0).id -> {
                            4
                        }

                        rg.getChildAt(1).id -> {
                            5
                        }

                        rg.getChildAt(2).id -> {
                            6
                        }

                        else -> {
                            5
                        }
                    }
                applyTextColor()
                // The lengths are compared as Ints. For example, a stored "6" re-checked during
                // bind gives 6 == 6, so nothing is logged or written.
                if (oldWordLength != newWordLength) {
                    AnalyticsManager().logChangeWordLength(newWordLength)
                    sp.edit {
                        putString(context.getString(R.string.word_length_pref_key), newWordLength.toString())
                    }
                }
            }
        }
    }

    init {
        widgetLayoutResource = R.layout.word_length_selector
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val view = holder.itemView
        radioGroup = view.findViewById(R.id.word_length_radio_group)
        radioGroup.setOnCheckedChangeListener(onCheckedChangeListener)
        val curWordLength = curWordLength()
        // Only 4 and 6 have their own branches. Any other stored length selects the 5-letter
        // button.
        val rb = when (curWordLength) {
            4 -> view.findViewById<RadioButton>(R.id.word_length_4_letters)
            6 -> view.findViewById<RadioButton>(R.id.word_length_6_letters)
            else -> view.findViewById<RadioButton>(R.id.word_length_5_letters)
        }
        rb.isChecked = true
        applyTextColor()
    }

    /**
     * The stored string is parsed with toInt(), so a non-numeric value throws
     * NumberFormatException. When the key is absent, DEFAULT_WORD_LENGTH is used instead.
     */
    private fun curWordLength() =
        sp.getString(context.getString(R.string.word_length_pref_key), DEFAULT_WORD_LENGTH.toString())
            ?.toInt() ?: DEFAULT_WORD_LENGTH

    private fun applyTextColor() {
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
