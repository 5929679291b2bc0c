/*
 * Shows one month as a grid of day cells with record dots and shift labels, and embeds the
 * schedule child fragment below it. onViewCreated binds the views, builds the weekday header once
 * and wires the previous/next buttons, which move displayMonth by one month and redraw.
 * renderMonth rebuilds every cell on each call and reads the stores again each time. It runs on
 * resume, when the tab becomes visible again and after each day tap. displayMonth and selectedDate
 * are the only state kept between redraws.
 */
package com.privifen.eldercaremanager.ui.main

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.util.DayNoteStore
import com.privifen.eldercaremanager.util.HandoverStore
import com.privifen.eldercaremanager.util.ScheduleStore
import com.privifen.eldercaremanager.util.VitalsStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 「日历」Tab：上半为本月日历，下半内嵌排班表（子 Fragment）。
 */
class CalendarFragment : Fragment() {

    private lateinit var monthLabel: TextView
    private lateinit var grid: GridLayout
    /**
     * Created on first use in onViewCreated; its show call needs this fragment's view and does
     * nothing before that view exists.
     */
    private val childHost by lazy { ChildFragmentHost(this, R.id.cal_child_container) }

    private val monthDisplay = SimpleDateFormat("yyyy年M月", Locale.CHINA)
    /**
     * Both formats produce the yyyy-MM-dd key used to compare cells, selectedDate and stored
     * schedule dates; formatting uses the device time zone, so a createdAt timestamp maps to the
     * local calendar day.
     */
    private val dayKeyFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val recordDayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    private var displayMonth: Calendar = Calendar.getInstance()
    /**
     * A yyyy-MM-dd key that survives month navigation, so the highlight shows again only when its
     * month is displayed.
     */
    private var selectedDate: String = DayNoteStore.todayString()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_calendar, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        monthLabel = view.findViewById(R.id.cal_month_label)
        grid = view.findViewById(R.id.cal_grid)
        buildWeekHead(view.findViewById(R.id.cal_week_head))
        view.findViewById<View>(R.id.cal_prev).setOnClickListener {
            displayMonth.add(Calendar.MONTH, -1); renderMonth()
        }
        view.findViewById<View>(R.id.cal_next).setOnClickListener {
            displayMonth.add(Calendar.MONTH, +1); renderMonth()
        }
        renderMonth()

        // Added only on first creation; after recreation the child fragment manager restores the
        // schedule fragment itself, and adding it again would create a second copy.
        if (savedInstanceState == null) {
            childHost.show(TAG_EMBED_SCHEDULE) { ScheduleFragment() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Redraws because the stores behind the dots and shift labels can change while this screen
        // is away.
        renderMonth()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // When tabs are switched by hide/show, onResume does not fire again, so a returning tab
        // picks up new records here.
        if (!hidden) renderMonth()
    }

    private fun buildWeekHead(head: GridLayout) {
        head.removeAllViews()
        listOf(
            R.string.cal_weekday_0,
            R.string.cal_weekday_1,
            R.string.cal_weekday_2,
            R.string.cal_weekday_3,
            R.string.cal_weekday_4,
            R.string.cal_weekday_5,
            R.string.cal_weekday_6
        ).forEach { res ->
            val tv = TextView(requireContext()).apply {
                text = getString(res)
                gravity = Gravity.CENTER
                textSize = 12f
                setTextColor(requireContext().getColor(R.color.text_secondary))
            }
            val lp = GridLayout.LayoutParams().apply {
                // Width 0 with column weight 1 splits the row evenly among the seven header
                // labels.
                width = 0
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
            }
            head.addView(tv, lp)
        }
    }

    private fun renderMonth() {
        monthLabel.text = monthDisplay.format(displayMonth.time)
        grid.removeAllViews()
        val inf = LayoutInflater.from(requireContext())

        // Cloned so that setting the day does not move displayMonth itself.
        val firstOfMonth = (displayMonth.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }
        val daysInMonth = firstOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH)
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so this counts the blanks before day 1
        // in a Sunday-first row: a month starting on Wednesday (4) gets 3 blank cells, and one
        // starting on Sunday gets none.
        val leadingEmpty = firstOfMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY

        repeat(leadingEmpty) { addEmptyCell() }

        for (day in 1..daysInMonth) {
            // A fresh clone per day leaves displayMonth untouched; day never exceeds daysInMonth,
            // so set never rolls into the next month.
            val cal = displayMonth.clone() as Calendar
            cal.set(Calendar.DAY_OF_MONTH, day)
            val dateKey = dayKeyFmt.format(cal.time)
            val cell = inf.inflate(R.layout.item_cal_day_cell, grid, false)
            cell.findViewById<TextView>(R.id.cal_cell_day).text = day.toString()
            cell.findViewById<TextView>(R.id.cal_cell_dot).visibility =
                if (hasRecordsOn(dateKey)) View.VISIBLE else View.GONE
            val daySchedules = ScheduleStore.allSchedules
                .filter { it.date == dateKey }
            val shiftTv = cell.findViewById<TextView>(R.id.cal_cell_shift)
            if (daySchedules.isNotEmpty()) {
                shiftTv.visibility = View.VISIBLE
                // Several schedules on one day show as space-separated abbreviations, e.g. a day
                // shift and a night shift give 白 夜.
                shiftTv.text = daySchedules.joinToString(" ") { abbrevShift(it.shift) }
            } else {
                shiftTv.visibility = View.GONE
            }
            if (dateKey == selectedDate) {
                cell.setBackgroundResource(R.drawable.bg_date_cell_selected)
            } else {
                cell.setBackgroundResource(R.drawable.bg_date_cell_unselected)
            }
            // A tap only moves the highlight: it stores the key and redraws the whole month.
            cell.setOnClickListener {
                selectedDate = dateKey
                renderMonth()
            }
            val lp = GridLayout.LayoutParams().apply {
                width = 0
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
            }
            grid.addView(cell, lp)
        }
    }

    private fun addEmptyCell() {
        val v = View(requireContext())
        val lp = GridLayout.LayoutParams().apply {
            width = 0
            // Blank cells have no content to size them, so they get a fixed 52dp converted to
            // pixels: at density 2.0 that is 104 px.
            height = (52 * resources.displayMetrics.density).toInt()
            columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
        }
        grid.addView(v, lp)
    }

    /**
     * Checks run in order, so a name containing both 白 and 夜 yields 白; other names fall back to
     * their first character, e.g. 早班 gives 早, and an empty name gives an empty label.
     */
    private fun abbrevShift(shift: String): String = when {
        "白" in shift -> "白"
        "夜" in shift -> "夜"
        "休" in shift -> "休"
        else -> shift.take(1)
    }

    /** 该日是否有任何记录（手动标记/排班/交班/体征），用于日期格上的圆点标记。 */
    private fun hasRecordsOn(dateKey: String): Boolean {
        // Returns at the first source that matches, checking notes, schedules, handover records
        // and vitals in that order; record timestamps are read as epoch milliseconds and formatted
        // in the device time zone before they are compared with the key.
        if (DayNoteStore.hasNoteOn(dateKey)) return true
        if (ScheduleStore.allSchedules.any { it.date == dateKey }) return true
        if (HandoverStore.getAllRecords().any {
                recordDayFmt.format(Date(it.createdAt)) == dateKey
            }) return true
        if (VitalsStore.getAllVitals().any {
                recordDayFmt.format(Date(it.createdAt)) == dateKey
            }) return true
        return false
    }

    companion object {
        private const val TAG_EMBED_SCHEDULE = "cal_embed_schedule"
    }
}
