/*
 * A FrameLayout that holds a centered GridLayout of letter cells and sizes the cells to fit its
 * own bounds. Each constructor runs doInit, which fills the grid with rowCount × columnCount empty
 * TextView cells and registers a one-shot pre-draw callback. That callback calls applySize with
 * the container's width and height, so the cells get their final square size just before the next
 * draw. Changing the dimensions rebuilds the cells.
 */
package com.dorraria.wordgame

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.doOnPreDraw

class LettersGridLayout : FrameLayout {

    private var rowCount = 5
    private var columnCount = 5
    private var marginRatio = 0.075f // Multiplies with the cell side to calculate the cell margin
    /**
     * Property initializers run after the superclass constructor and before each constructor body,
     * so context is available here and the grid exists when doInit runs.
     */
    private var gridLayout = GridLayout(context)
    val grid: GridLayout
        get() = gridLayout

    constructor(context: Context) : super(context) {
        doInit()
        addView(gridLayout)
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        doInit()
        addView(gridLayout)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        doInit()
        addView(gridLayout)
    }

    /**
     * Equal counts return early; otherwise the cells are rebuilt and doInit registers a fresh
     * pre-draw callback, so the new cells are sized on the next draw.
     */
    fun setRowsColumnsCount(rows: Int, cols: Int) {
        if (rows == rowCount && cols == columnCount)
            return
        clear()
        rowCount = rows
        columnCount = cols
        doInit()
    }

    private fun clear() {
        gridLayout.removeAllViews()
        gridLayout.setRowCount(0)
        gridLayout.setColumnCount(0)
    }

    private fun doInit() {
        // Center the grid inside this container
        val params = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER
        gridLayout.layoutParams = params

        // Now prepare the grid's cells
        addCells()

        // Grid cells need to be somehow resized as they are displayed. So
        // we 'intercept' this event and apply them the resize
        doOnPreDraw {
             applySize(width, height)
        }
    }

    fun setMarginRatio(ratio: Float) {
        marginRatio = ratio
    }

    /**
     * Unlike setRowsColumnsCount, this adds the cells without registering a pre-draw callback, so
     * the new cells keep their default layout params until applySize is called.
     */
    fun setDimens(rows: Int, cols: Int) {
        gridLayout.removeAllViews()
        rowCount = rows
        columnCount = cols
        addCells()
    }

    private fun addCells() {
        gridLayout.setRowCount(rowCount)
        gridLayout.setColumnCount(columnCount)
        for (i in 0 until rowCount * columnCount) {
            val cellTextView = TextView(context)
            cellTextView.gravity = Gravity.CENTER
            cellTextView.minWidth = 0
            cellTextView.minHeight = 0
            cellTextView.setPadding(0, 0, 0, 0)
            cellTextView.setTextColor(ContextCompat.getColor(context, R.color.cells_text_color))
            cellTextView.typeface = Typeface.DEFAULT_BOLD
            cellTextView.setBackgroundResource(R.drawable.cell_empty)
            gridLayout.addView(cellTextView)
        }
    }

    /**
     * Cell pitch is the smaller of the per-column width and the per-row height after padding,
     * which keeps every cell square and inside the bounds. Example: w 520 with horizontal padding
     * 20 and 5 columns gives 100, while h 700 with 6 rows gives 116. The pitch is 100, the margin
     * is 7 (100 × 0.075, truncated), the inner side is 86 and the text size is about 57.6 px.
     */
    internal fun applySize(w: Int, h: Int) {
        // Calculate the available width - take into account the horizontal padding we set to the parent
        val gridPaddingHor = paddingLeft + paddingRight
        val gridPaddingVer = paddingTop + paddingBottom
        val gridViewLength = ((w-gridPaddingHor)/columnCount).coerceAtMost((h-gridPaddingVer)/rowCount) // To make sure cells will fit in the grid
        val cellMarginPx = (gridViewLength * marginRatio).toInt()
        val cellInnerSide = gridViewLength - cellMarginPx*2
        for (view in gridLayout.children) {
            // The cast assumes every child is one of the TextView cells created by addCells.
            view as TextView
            val lp = GridLayout.LayoutParams()
            lp.width = cellInnerSide
            lp.height = cellInnerSide
            lp.setGravity(Gravity.CENTER)
            lp.setMargins(cellMarginPx, cellMarginPx, cellMarginPx, cellMarginPx)
            view.layoutParams = lp
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellInnerSide*0.67f)
        }
    }

}
