/*
 * Lists care tasks as inflated rows in a vertical column and draws a gradient rail behind them.
 * Each call to bindTasks clears all rows and rebuilds them, filling the time, title, status and
 * optional note from each task and wiring row clicks to the callback. When rows exist, onDraw then
 * paints a rounded 4dp line at 22dp from the left edge, spanning the padded height.
 */
package com.privifen.eldercaremanager.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.util.TodayCareTask

/**
 * 胶囊任务时间线（左侧渐变竖直轨道 + 任务行）。
 */
class PillTimeline @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val railPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = dp(4f)
        strokeCap = Paint.Cap.ROUND
    }

    init {
        orientation = VERTICAL
        // A LinearLayout without a background skips onDraw by default, so without this call the
        // rail would never appear.
        setWillNotDraw(false)
    }

    fun bindTasks(tasks: List<TodayCareTask>, onTaskClick: (TodayCareTask) -> Unit) {
        removeAllViews()
        val inflater = LayoutInflater.from(context)
        tasks.forEach { task ->
            val row = inflater.inflate(R.layout.item_pill_timeline_row, this, false)
            // A delayed task shows its delay after the time; a timeLabel of 08:00 with 15 delayed
            // minutes reads "08:00 +15m".
            row.findViewById<TextView>(R.id.pt_time).text =
                if (task.delayedMinutes > 0) "${task.timeLabel} +${task.delayedMinutes}m" else task.timeLabel
            row.findViewById<TextView>(R.id.pt_title).text = task.title
            // Done is checked before delayed, so a finished task that was late still shows the
            // done text.
            row.findViewById<TextView>(R.id.pt_status).text = when {
                task.done -> context.getString(R.string.today_task_done)
                task.delayedMinutes > 0 -> context.getString(R.string.today_task_delayed)
                else -> context.getString(R.string.today_task_pending)
            }
            // A blank note leaves the note view at whatever visibility the row layout gives it.
            if (task.note.isNotBlank()) {
                row.findViewById<TextView>(R.id.pt_note).apply {
                    visibility = VISIBLE
                    text = task.note
                }
            }
            row.alpha = if (task.done) 0.72f else 1f
            row.setOnClickListener { onTaskClick(task) }
            addView(row)
        }
        requestLayout()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (childCount == 0) return
        val x = dp(22f)
        val top = paddingTop.toFloat()
        val bottom = height.toFloat() - paddingBottom
        // The shader is rebuilt on each draw so it matches the current height. The stops at 0,
        // 0.45 and 1 place the middle color just under halfway down.
        railPaint.shader = LinearGradient(
            x, top, x, bottom,
            intArrayOf(
                ContextCompat.getColor(context, R.color.gradient_primary_start),
                ContextCompat.getColor(context, R.color.gradient_primary_mid),
                ContextCompat.getColor(context, R.color.gradient_primary_end)
            ),
            floatArrayOf(0f, 0.45f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawLine(x, top, x, bottom, railPaint)
    }

    private fun dp(v: Float) = v * resources.displayMetrics.density
}
