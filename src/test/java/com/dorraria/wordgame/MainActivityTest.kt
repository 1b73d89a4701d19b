package com.dorraria.wordgame

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherStartsFiveByFiveGridWithRussianKeyboard() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val grid = activity.findViewById<LettersGridLayout>(R.id.grid_frame).grid
        assertEquals(5, grid.rowCount)
        assertEquals(5, grid.columnCount)
        assertEquals(25, grid.childCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.keyboard_ru).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.keyboard_en).visibility)
    }
}
