package com.privifen.eldercaremanager.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.privifen.eldercaremanager.R

/**
 * 分段切换：一行等宽文字段，点击即选中并回报下标。
 */
class SegmentedControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private var selected = 0
    private var listener: ((Int) -> Unit)? = null

    init {
        orientation = HORIZONTAL
    }

    /** Rebuilds the segments; the initial selection is not reported. */
    fun setSegments(labels: List<String>, selected: Int) {
        removeAllViews()
        this.selected = selected
        val gap = (4 * resources.displayMetrics.density).toInt()
        labels.forEachIndexed { index, label ->
            val tv = TextView(context).apply {
                text = label
                textSize = 14f
                gravity = Gravity.CENTER
                setPadding(gap * 3, gap * 2, gap * 3, gap * 2)
                setOnClickListener { select(index) }
            }
            addView(tv, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                if (index > 0) marginStart = gap
            })
        }
        applyState()
    }

    fun setOnSelectionChanged(listener: (Int) -> Unit) {
        this.listener = listener
    }

    /** Tapping the segment that is already selected reports nothing. */
    private fun select(index: Int) {
        if (index == selected) return
        selected = index
        applyState()
        listener?.invoke(index)
    }

    private fun applyState() {
        for (i in 0 until childCount) {
            val tv = getChildAt(i) as TextView
            val on = i == selected
            tv.setBackgroundResource(
                if (on) R.drawable.bg_theme_segment_selected else R.drawable.bg_theme_segment_unselected
            )
            tv.setTextColor(
                ContextCompat.getColor(
                    context,
                    if (on) R.color.theme_segment_selected_text else R.color.theme_segment_unselected_text
                )
            )
        }
    }
}
