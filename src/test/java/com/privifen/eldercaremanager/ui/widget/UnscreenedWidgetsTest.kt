/*
 * Builds two custom views straight on the application context, with no activity, and checks them
 * through their child indices. For EmptyStateView, child 0 is the message and child 1 is the
 * action. For DayScheduleCellView, child 1 takes the second bind argument and child 2 the band
 * text. Selection colours are read from the cell's GradientDrawable background and the number's
 * text colour, against theme segment colours.
 */
package com.privifen.eldercaremanager.ui.widget

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.robolectric.RuntimeEnvironment
import com.privifen.eldercaremanager.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnscreenedWidgetsTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun emptyStateShowsItsActionOnlyWhenGiven() {
        val v = EmptyStateView(ctx)
        var taps = 0
        // Passing a label and a click block makes child 1 a tappable action that runs the block
        // once per click.
        v.bind("暂无记录", "去添加") { taps++ }
        val action = v.getChildAt(1) as TextView
        assertEquals("暂无记录", (v.getChildAt(0) as TextView).text)
        action.performClick()
        assertEquals(1, taps)
        // Rebinding without an action hides the same child view rather than replacing it.
        v.bind("暂无记录")
        assertEquals(View.GONE, action.visibility)
    }

    @Test
    fun dayCellHidesAnEmptyBandAndRecoloursWhenSelected() {
        val v = DayScheduleCellView(ctx)
        // An empty band string hides the band instead of showing an empty label.
        v.bind("周三", "16", "")
        assertEquals(View.GONE, v.getChildAt(2).visibility)
        v.bind("周三", "16", "早班")
        assertEquals("早班", (v.getChildAt(2) as TextView).text)
        // Reads the background's fill colour, so the background must be a GradientDrawable with a
        // colour set.
        val color = { (v.background as GradientDrawable).color!!.defaultColor }
        assertEquals(ContextCompat.getColor(ctx, R.color.theme_segment_unselected_bg), color())
        // Setting isCellSelected switches both the fill and the number's text colour to the
        // selected theme colours.
        v.isCellSelected = true
        assertEquals(ContextCompat.getColor(ctx, R.color.theme_segment_selected_bg), color())
        assertEquals(ContextCompat.getColor(ctx, R.color.theme_segment_selected_text),
            (v.getChildAt(1) as TextView).currentTextColor)
    }
}
