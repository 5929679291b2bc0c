/*
 * Shows one day cell of a calendar strip: a weekday label, a bold day number and an optional shift
 * hint band stacked vertically on a rounded background. Setting isCellSelected rebuilds the
 * background and recolors the weekday and day labels. bind changes only the text. Selection and
 * content can therefore be updated independently and in either order.
 */
package com.privifen.eldercaremanager.ui.widget

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.setPadding
import com.privifen.eldercaremanager.R

/**
 * 日历单日单元格（选中/未选中高亮）。
 */
class DayScheduleCellView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val weekday = TextView(context)
    private val dayNum = TextView(context)
    private val band = TextView(context)
    /**
     * The setter redraws at once, and setting the same value again still rebuilds the background.
     */
    var isCellSelected = false
        set(value) {
            field = value
            refreshBg()
        }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        // 12dp on all sides, converted with the screen density and truncated.
        setPadding((12 * resources.displayMetrics.density).toInt())

        weekday.textSize = 11f
        dayNum.textSize = 20f
        dayNum.setTypeface(dayNum.typeface, Typeface.BOLD)
        band.textSize = 10f
        // The band padding is in raw pixels, unlike the outer padding and the band's top margin.
        band.setPadding(16, 8, 16, 8)

        addView(weekday)
        addView(dayNum)
        addView(
            band,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = (8 * resources.displayMetrics.density).toInt()
            }
        )
        refreshBg()
    }

    fun bind(weekdayLabel: String, day: String, shiftHint: String) {
        weekday.text = weekdayLabel
        dayNum.text = day
        band.text = shiftHint
        // An empty hint removes the band from layout, leaving only the weekday and the number.
        band.visibility = if (shiftHint.isEmpty()) GONE else VISIBLE
    }

    private fun refreshBg() {
        val corner = 20f * resources.displayMetrics.density
        background = GradientDrawable().apply {
            cornerRadius = corner
            setColor(
                if (isCellSelected) {
                    ContextCompat.getColor(context, R.color.theme_segment_selected_bg)
                } else {
                    ContextCompat.getColor(context, R.color.theme_segment_unselected_bg)
                }
            )
        }
        // Selected cells use the selected text color for both labels, while unselected cells use
        // dark and secondary colors. The band keeps its default text color in both states.
        val primary = if (isCellSelected) R.color.theme_segment_selected_text else R.color.text_dark
        val secondary = if (isCellSelected) R.color.theme_segment_selected_text else R.color.text_secondary
        dayNum.setTextColor(ContextCompat.getColor(context, primary))
        weekday.setTextColor(ContextCompat.getColor(context, secondary))
    }
}
