/*
 * Fills the tab shell header: today's date and weekday in Chinese, and a row of six mood words
 * highlighted from TodayMoodStore. It keeps no state of its own; a tap toggles the word in the
 * store and rebuilds the whole row, so the highlight always comes from the store.
 */
package com.privifen.eldercaremanager.ui.main

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.util.TodayMoodStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TabShellUi {

    /** 6 档心情词 */
    private val moodStringRes = listOf(
        R.string.mood_word_settled,
        R.string.mood_word_relaxed,
        R.string.mood_word_drained,
        R.string.mood_word_on_edge,
        R.string.mood_word_glum,
        R.string.mood_word_peppy
    )

    /** 绑定日期与心情条 */
    fun bindDayHeader(root: View) {
        // Both views must exist in root; if either is missing, neither is bound.
        val dateTv = root.findViewById<TextView>(R.id.shell_today_date) ?: return
        val moodRow = root.findViewById<LinearLayout>(R.id.shell_mood_row) ?: return
        bindTodayDate(dateTv)
        bindMoodRow(moodRow, root.context)
    }

    /** 更新今日日期 */
    fun bindTodayDate(dateTv: TextView) {
        val ctx = dateTv.context
        // Locale.CHINA is fixed so date and weekday are Chinese whatever the device locale; month
        // and day have no leading zero.
        val dateFmt = SimpleDateFormat("yyyy年M月d日", Locale.CHINA)
        val dayFmt = SimpleDateFormat("EEEE", Locale.CHINA)
        val now = Date()
        dateTv.text = ctx.getString(
            R.string.shell_today_date_fmt,
            dateFmt.format(now),
            dayFmt.format(now)
        )
    }

    /** 6 槽位 TextView 绑定心情 */
    fun bindMoodRow(row: LinearLayout, context: Context) {
        // Cleared first because each tap calls this again and adds all six words anew.
        row.removeAllViews()
        val today = TodayMoodStore.getTodayMood()
        val metrics = context.resources.displayMetrics
        // 6 dp and 4 dp in pixels; the vertical value also serves as the gap after each word.
        val slotPadH = (6 * metrics.density).toInt()
        val slotPadV = (4 * metrics.density).toInt()
        val selectedColor = ContextCompat.getColor(context, R.color.theme_segment_selected_bg)
        val normalColor = ContextCompat.getColor(context, R.color.text_gray)

        moodStringRes.forEach { resId ->
            val text = context.getString(resId)
            // Matched by the displayed text, so a word is selected only when the store holds
            // exactly that string.
            val selected = text == today
            val tv = TextView(context).apply {
                this.text = text
                textSize = 12f
                setPadding(slotPadH, slotPadV, slotPadH, slotPadV)
                setTextColor(if (selected) selectedColor else normalColor)
                typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                // The underline bit is set or cleared with bit operations, leaving the other paint
                // flags as they were.
                paintFlags =
                    if (selected) paintFlags or Paint.UNDERLINE_TEXT_FLAG
                    else paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                setOnClickListener {
                    // The new state is written before the redraw, which reads it back through
                    // getTodayMood.
                    TodayMoodStore.toggle(text)
                    bindMoodRow(row, context)
                }
            }
            row.addView(
                tv,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = slotPadV }
            )
        }
    }
}
