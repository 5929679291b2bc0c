/*
 * Shows a seven-day strip that starts today, the shifts for the chosen day, up to seven pending
 * appointments, and two sections that fold open: earlier shifts and all appointments. All data is
 * read from the ScheduleStore, AppointmentStore and DietStore objects. Each section is cleared and
 * rebuilt from those stores by refreshAll, which runs on resume, when the fragment is shown again,
 * when a day chip is tapped, and after every add or delete. The state shared across calls is the
 * week's date keys, the chip views, the selected index and the two expanded flags. bindViews must
 * run before any other step, because every view field is lateinit.
 */
package com.privifen.eldercaremanager.ui.main

import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.widget.TabFragmentShell
import com.privifen.eldercaremanager.util.AppointmentStore
import com.privifen.eldercaremanager.util.DietStore
import com.privifen.eldercaremanager.util.ScheduleStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class ScheduleFragment : Fragment() {

    /**
     * Date keys for today and the next six days, all in yyyy-MM-dd form. Index i matches
     * weekCells[i], and selectedWeekIndex points into this list.
     */
    private val weekDates = mutableListOf<String>()

    /**
     * Index into weekDates and weekCells. A value of 0 means today. It picks the day whose shifts
     * are shown and the cutoff used by the history section.
     */
    private var selectedWeekIndex = 0

    /**
     * Both sections start folded. The render methods read these flags to decide whether to build
     * their lists or only hide them.
     */
    private var historyExpanded = false

    private var apptsExpanded = false

    /**
     * These are assigned in bindViews. Reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var weekRow: LinearLayout
    private lateinit var addBtn: TextView

    private lateinit var todayContainer: LinearLayout
    private lateinit var todayEmpty: TextView

    private lateinit var upcomingContainer: LinearLayout
    private lateinit var upcomingEmpty: TextView

    private lateinit var historyHeader: View
    private lateinit var historyContainer: LinearLayout
    private lateinit var historyIcon: ImageView

    private lateinit var apptsHeader: View
    private lateinit var apptsContainer: LinearLayout
    private lateinit var apptsIcon: ImageView

    /**
     * Holds the views of each day chip, in the same order as weekDates, so applyWeekSelection can
     * restyle them in place.
     */
    private val weekCells = mutableListOf<DateCell>()

    /**
     * The layout and background resource ids are passed to TabFragmentShell.inflateWrapped, and
     * the view it returns becomes this fragment's root.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = TabFragmentShell.inflateWrapped(
        inflater, container, R.layout.fragment_schedule, R.drawable.bg_tab_schedule
    )

    /**
     * The order matters: views are bound first and listeners are attached to them before
     * refreshAll builds the chips (which fills weekDates) and reads weekDates to pick the
     * selected day.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabFragmentShell.attachPromo(
            view,
            R.drawable.img_tab_promo_duty,
            R.string.tab_promo_duty_title,
            R.string.tab_promo_duty_subtitle
        )
        bindViews(view)
        wireListeners()
        refreshAll()
    }

    private fun bindViews(v: View) {
        weekRow = v.findViewById(R.id.sc_week_row)
        addBtn = v.findViewById(R.id.sc_add_btn)

        todayContainer = v.findViewById(R.id.sc_today_shifts_container)
        todayEmpty = v.findViewById(R.id.sc_today_shifts_empty)

        upcomingContainer = v.findViewById(R.id.sc_upcoming_container)
        upcomingEmpty = v.findViewById(R.id.sc_upcoming_empty)

        historyHeader = v.findViewById(R.id.sc_history_header)
        historyContainer = v.findViewById(R.id.sc_history_container)
        historyIcon = v.findViewById(R.id.sc_history_icon)

        apptsHeader = v.findViewById(R.id.sc_appts_header)
        apptsContainer = v.findViewById(R.id.sc_appts_container)
        apptsIcon = v.findViewById(R.id.sc_appts_icon)
    }

    private fun wireListeners() {
        addBtn.setOnClickListener { showAddSheet() }

        historyHeader.setOnClickListener { toggleHistory() }
        apptsHeader.setOnClickListener { toggleAppts() }
    }

    /**
     * Store contents may have changed on another screen, so every section is rebuilt whenever the
     * fragment comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        refreshAll()
    }

    /**
     * A fragment switched with show/hide transactions gets no onResume when it is shown again, so
     * this path refreshes it instead.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refreshAll()
    }

    /**
     * Runs in two passes. The first fills weekDates. The second builds one chip per day, walking a
     * fresh Calendar in step so chip i shows the weekday and day number of weekDates[i].
     * Everything is cleared first, so calling this again does not append a second week.
     */
    private fun buildWeekChips() {
        weekDates.clear()
        weekCells.clear()
        weekRow.removeAllViews()

        val cal = Calendar.getInstance()
        repeat(7) {
            val dateKey = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)
            weekDates.add(dateKey)
            // Calendar.add on DAY_OF_YEAR rolls over into the next month or year, so the seven
            // keys stay in order across those boundaries.
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }

        val weekdayNames = listOf("日", "一", "二", "三", "四", "五", "六")
        val dayNumFormat = SimpleDateFormat("d", Locale.getDefault())
        val cal2 = Calendar.getInstance()
        for (i in 0 until 7) {
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and the list starts with Sunday.
            // So subtracting 1 gives the right index: Wednesday is 4, which maps to index 3.
            val weekday = weekdayNames[cal2.get(Calendar.DAY_OF_WEEK) - 1]
            val dayNumber = dayNumFormat.format(cal2.time)
            val cell = buildDateCell(weekday, dayNumber, weekDates[i])
            // Each chip's listener captures its own loop value i, so tapping the fourth chip
            // selects index 3.
            cell.root.setOnClickListener { onWeekChipClicked(i) }
            weekRow.addView(cell.root)
            weekCells.add(cell)
            cal2.add(Calendar.DAY_OF_YEAR, 1)
        }
        applyWeekSelection()
    }

    /**
     * Builds one chip: a vertical column holding the weekday, the day number and a small marker
     * dot. The dot's drawable depends on what the stores hold for dateKey at the moment the chip
     * is built.
     */
    private fun buildDateCell(weekday: String, dayNum: String, dateKey: String): DateCell {
        val cell = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // A width of 0 with weight 1 splits the row into seven equal columns. This cell has
            // not been added to weekCells yet, so only the first cell gets no start margin.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .apply { if (weekCells.isNotEmpty()) marginStart = dp(4) }
            isClickable = true
            isFocusable = true
            setPadding(0, dp(6), 0, dp(6))
        }
        val weekdayTv = TextView(requireContext()).apply {
            text = weekday
            textSize = 11f
            gravity = Gravity.CENTER
        }
        val dayNumTv = TextView(requireContext()).apply {
            text = dayNum
            textSize = 17f
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
        }
        val dot = View(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(dp(5), dp(5)).apply {
                topMargin = dp(3); gravity = Gravity.CENTER_HORIZONTAL
            }
        }
        cell.addView(weekdayTv)
        cell.addView(dayNumTv)
        cell.addView(dot)

        // Marker priority: shift, then appointment, then any recorded health entry
        val marker = when {
            ScheduleStore.allSchedules.any { it.date == dateKey } -> R.drawable.timeline_dot_schedule
            AppointmentStore.all.any { it.date == dateKey } -> R.drawable.timeline_dot_appointment
            hasRecordOn(dateKey) -> R.drawable.timeline_dot_recorded
            else -> null
        }
        // INVISIBLE rather than GONE keeps the dot's 5dp space, so chips with and without a marker
        // have the same height.
        if (marker == null) {
            dot.visibility = View.INVISIBLE
        } else {
            dot.visibility = View.VISIBLE
            dot.setBackgroundResource(marker)
        }
        return DateCell(cell, weekdayTv, dayNumTv, dot)
    }

    /**
     * Formats each record's createdAt as a Date in the default time zone and locale, using the
     * same yyyy-MM-dd pattern as the week keys, then compares the strings. The check stops at the
     * first match, trying diet records, then pain, then sleep. For example, a sleep record created
     * just after local midnight counts toward the new day.
     */
    private fun hasRecordOn(dateKey: String): Boolean {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return DietStore.allDietRecords.any { sdf.format(Date(it.createdAt)) == dateKey } ||
            DietStore.allPainRecords.any { sdf.format(Date(it.createdAt)) == dateKey } ||
            DietStore.allSleepRecords.any { sdf.format(Date(it.createdAt)) == dateKey }
    }

    /**
     * Only changes the background and text colours of the existing chips. Nothing is rebuilt. The
     * weekday uses a gray colour when not selected, while the day number uses the dark text
     * colour.
     */
    private fun applyWeekSelection() {
        for ((idx, cell) in weekCells.withIndex()) {
            val selected = idx == selectedWeekIndex
            cell.root.setBackgroundResource(
                if (selected) R.drawable.bg_date_cell_selected
                else R.drawable.bg_date_cell_unselected
            )
            val textColorSelected = resources.getColor(
                if (selected) R.color.date_chip_selected_text else R.color.text_dark,
                requireContext().theme
            )
            val weekdayColor = resources.getColor(
                if (selected) R.color.date_chip_selected_text else R.color.text_gray,
                requireContext().theme
            )
            cell.weekday.setTextColor(weekdayColor)
            cell.dayNum.setTextColor(textColorSelected)
        }
    }

    /**
     * A tap changes the selection, restyles the chips, then rebuilds every section so the shift
     * list follows the new day.
     */
    private fun onWeekChipClicked(idx: Int) {
        selectedWeekIndex = idx
        applyWeekSelection()
        refreshAll()
    }

    /**
     * The week chips are rebuilt first, so their markers follow the stores and the strip starts
     * at the current day. Each render method clears and fills only its own container. The history
     * and appointment sections do real work only while they are expanded.
     */
    private fun refreshAll() {
        buildWeekChips()
        renderTodayShifts()
        renderUpcoming()
        renderHistory()
        renderAppointments()
    }

    private fun renderTodayShifts() {
        // Falls back to today's key if weekDates is empty or the index is out of range, so this
        // method never fails on a missing date.
        val selectedDate = weekDates.getOrNull(selectedWeekIndex) ?: todayDateKey()
        val todaySchedules = ScheduleStore.allSchedules.filter { it.date == selectedDate }
        todayContainer.removeAllViews()

        if (todaySchedules.isEmpty()) {
            todayEmpty.visibility = View.VISIBLE
            todayContainer.visibility = View.GONE
            return
        }
        todayEmpty.visibility = View.GONE
        todayContainer.visibility = View.VISIBLE

        // Sorts by the shift text itself, so the order is plain string order, not order of the
        // day.
        val sorted = todaySchedules.sortedBy { it.shift }
        for ((idx, schedule) in sorted.withIndex()) {
            todayContainer.addView(buildScheduleCard(schedule))
            // Dividers go only between cards. Three shifts give card, divider, card, divider,
            // card, with nothing after the last one.
            if (idx < sorted.size - 1) todayContainer.addView(divider())
        }
    }

    private fun renderUpcoming() {
        // Takes at most the first seven entries of AppointmentStore.pending, in the store's order.
        // A shorter list is shown whole.
        val pending = AppointmentStore.pending.take(7)
        upcomingContainer.removeAllViews()
        if (pending.isEmpty()) {
            upcomingEmpty.visibility = View.VISIBLE
            upcomingContainer.visibility = View.GONE
            return
        }
        upcomingEmpty.visibility = View.GONE
        upcomingContainer.visibility = View.VISIBLE
        for ((idx, appt) in pending.withIndex()) {
            upcomingContainer.addView(buildAppointmentCard(appt, showCountdown = true))
            if (idx < pending.size - 1) upcomingContainer.addView(divider())
        }
    }

    /**
     * When folded, this only hides the container and points the arrow icon back to 0 degrees.
     * Children from the last expansion stay inside until the next expansion clears them.
     */
    private fun renderHistory() {
        if (!historyExpanded) {
            historyContainer.visibility = View.GONE
            historyIcon.rotation = 0f
            return
        }
        historyContainer.visibility = View.VISIBLE
        historyIcon.rotation = 90f
        historyContainer.removeAllViews()

        val selectedDate = weekDates.getOrNull(selectedWeekIndex) ?: todayDateKey()
        // Compares against the selected day, not today. Picking a later chip therefore also lists
        // shifts that fall between today and that day. Fixed-width, zero-padded year-month-day
        // text sorts the same way as the dates, so < means earlier and the descending sort puts
        // the newest first.
        val past = ScheduleStore.allSchedules
            .filter { it.date < selectedDate }
            .sortedByDescending { it.date }
        if (past.isEmpty()) {
            // When no earlier shifts exist, a single gray message row replaces the list, so the
            // expanded section never shows up blank.
            val empty = TextView(requireContext()).apply {
                text = getString(R.string.schedule_history_shift_empty)
                textSize = 13f
                setTextColor(resources.getColor(R.color.text_gray, requireContext().theme))
                setPadding(dp(14), dp(14), dp(14), dp(14))
            }
            historyContainer.addView(empty)
            return
        }
        for ((idx, schedule) in past.withIndex()) {
            historyContainer.addView(buildScheduleCard(schedule, isHistory = true))
            if (idx < past.size - 1) historyContainer.addView(divider())
        }
    }

    private fun renderAppointments() {
        if (!apptsExpanded) {
            apptsContainer.visibility = View.GONE
            apptsIcon.rotation = 0f
            return
        }
        apptsContainer.visibility = View.VISIBLE
        apptsIcon.rotation = 90f
        apptsContainer.removeAllViews()

        // Lists every stored appointment, past ones included, oldest first, using the same text
        // ordering of yyyy-MM-dd keys.
        val all = AppointmentStore.all.sortedBy { it.date }
        if (all.isEmpty()) {
            val empty = TextView(requireContext()).apply {
                text = getString(R.string.schedule_appointment_empty)
                textSize = 13f
                setTextColor(resources.getColor(R.color.text_gray, requireContext().theme))
                setPadding(dp(14), dp(14), dp(14), dp(14))
            }
            apptsContainer.addView(empty)
            return
        }
        for ((idx, appt) in all.withIndex()) {
            apptsContainer.addView(buildAppointmentCard(appt, showCountdown = false))
            if (idx < all.size - 1) apptsContainer.addView(divider())
        }
    }

    /**
     * Only the toggled section is rebuilt. The other sections keep what they show.
     */
    private fun toggleHistory() {
        historyExpanded = !historyExpanded
        renderHistory()
    }

    private fun toggleAppts() {
        apptsExpanded = !apptsExpanded
        renderAppointments()
    }

    /**
     * Builds a row made of a schedule dot, a text column that takes the free width, and a delete
     * control. The note line is added only when the note has visible characters.
     */
    private fun buildScheduleCard(schedule: ScheduleStore.ScheduleItem, isHistory: Boolean = false): View {
        val card = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val padding = resources.getDimensionPixelSize(R.dimen.sc_timeline_item_padding)
            setPadding(padding, padding, padding, padding)
            minimumHeight = dp(56)
        }

        val dot = View(requireContext()).apply {
            setBackgroundResource(R.drawable.timeline_dot_schedule)
            layoutParams = LinearLayout.LayoutParams(dp(8), dp(8)).apply {
                marginEnd = dp(10)
            }
        }

        val info = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }

        val dateText = TextView(requireContext()).apply {
            // The top line joins the date and the shift with a middle dot.
            text = "${schedule.date} · ${schedule.shift}"
            textSize = 13f
            setTextColor(resources.getColor(R.color.text_gray, requireContext().theme))
        }
        info.addView(dateText)

        val nameText = TextView(requireContext()).apply {
            text = schedule.caregiverName
            textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(resources.getColor(R.color.text_dark, requireContext().theme))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(2) }
        }
        info.addView(nameText)

        if (schedule.note.isNotBlank()) {
            val noteText = TextView(requireContext()).apply {
                text = schedule.note
                textSize = 13f
                setTextColor(resources.getColor(R.color.text_gray, requireContext().theme))
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = dp(2) }
            }
            info.addView(noteText)
        }

        val deleteBtn = TextView(requireContext()).apply {
            text = "×"
            textSize = 16f
            setTextColor(resources.getColor(R.color.text_gray, requireContext().theme))
            setBackgroundResource(android.R.color.transparent)
            setPadding(dp(8), dp(4), dp(8), dp(4))
            isClickable = true
            // The listener captures this card's schedule, so the confirm dialog deletes exactly
            // this entry by its id.
            setOnClickListener { confirmDeleteSchedule(schedule) }
        }

        card.addView(dot)
        card.addView(info)
        card.addView(deleteBtn)
        return card
    }

    /**
     * Built like the schedule card, but with an appointment dot. A right-hand panel holds an
     * optional countdown above the delete control. The countdown is shown only for the upcoming
     * list.
     */
    private fun buildAppointmentCard(
        appt: AppointmentStore.AppointmentItem,
        showCountdown: Boolean
    ): View {
        val card = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val padding = resources.getDimensionPixelSize(R.dimen.sc_timeline_item_padding)
            setPadding(padding, padding, padding, padding)
            minimumHeight = dp(56)
        }

        val dot = View(requireContext()).apply {
            setBackgroundResource(R.drawable.timeline_dot_appointment)
            layoutParams = LinearLayout.LayoutParams(dp(8), dp(8)).apply {
                marginEnd = dp(10)
            }
        }

        val info = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }

        val dateText = TextView(requireContext()).apply {
            text = appt.date
            textSize = 13f
            setTextColor(resources.getColor(R.color.text_gray, requireContext().theme))
        }
        info.addView(dateText)

        val titleText = TextView(requireContext()).apply {
            // Starts with the hospital, or the fallback string if the hospital is blank.
            // Department and doctor are then appended only when present. For example, a blank
            // hospital and doctor with a non-blank department gives the fallback text, then " · ",
            // then the department.
            text = buildString {
                append(appt.hospital.ifBlank { getString(R.string.schedule_appointment_fallback) })
                if (appt.department.isNotBlank()) append(" · ${appt.department}")
                if (appt.doctor.isNotBlank()) append(" · ${appt.doctor}")
            }
            textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(resources.getColor(R.color.text_dark, requireContext().theme))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(2) }
        }
        info.addView(titleText)

        if (appt.notes.isNotBlank()) {
            val notesText = TextView(requireContext()).apply {
                text = appt.notes
                textSize = 13f
                setTextColor(resources.getColor(R.color.text_gray, requireContext().theme))
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = dp(2) }
            }
            info.addView(notesText)
        }

        val rightPanel = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.END
        }

        if (showCountdown) {
            // daysDiff's result is mapped like this: 0 shows the today string, 1 shows the
            // tomorrow string, 2 through 7 are put into the days string as its argument, and
            // anything else (negative or more than 7) shows the raw date.
            val diff = AppointmentStore.daysDiff(appt.date)
            val countdownText = TextView(requireContext()).apply {
                text = when {
                    diff == 0 -> getString(R.string.schedule_countdown_today)
                    diff == 1 -> getString(R.string.schedule_countdown_tomorrow)
                    diff in 2..7 -> getString(R.string.schedule_countdown_days, diff)
                    else -> appt.date
                }
                textSize = 11f
                setTextColor(resources.getColor(R.color.text_gray, requireContext().theme))
            }
            rightPanel.addView(countdownText)
        }

        val deleteBtn = TextView(requireContext()).apply {
            text = "×"
            textSize = 16f
            setTextColor(resources.getColor(R.color.text_gray, requireContext().theme))
            setPadding(dp(8), dp(4), dp(8), dp(4))
            isClickable = true
            setOnClickListener { confirmDeleteAppointment(appt) }
        }
        rightPanel.addView(deleteBtn)

        card.addView(dot)
        card.addView(info)
        card.addView(rightPanel)
        return card
    }

    private fun divider(): View {
        return View(requireContext()).apply {
            // The height is 1 raw pixel, not dp, so the line stays a hairline on every screen
            // density.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
            setBackgroundColor(resources.getColor(R.color.hairline_divider, requireContext().theme))
        }
    }

    /**
     * Keeps references to a chip's child views so selection changes can restyle them without
     * searching the view tree.
     */
    private data class DateCell(
        val root: LinearLayout,
        val weekday: TextView,
        val dayNum: TextView,
        val dot: View
    )

    /**
     * Asks for confirmation first. Only the positive button deletes, by id, then shows a toast and
     * rebuilds every section. Cancel just closes the dialog.
     */
    private fun confirmDeleteSchedule(schedule: ScheduleStore.ScheduleItem) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.schedule_delete_title)
            .setMessage(R.string.schedule_delete_msg)
            .setNegativeButton(R.string.record_cancel, null)
            .setPositiveButton(R.string.record_confirm) { _, _ ->
                ScheduleStore.deleteSchedule(schedule.id)
                Toast.makeText(requireContext(), R.string.schedule_deleted, Toast.LENGTH_SHORT).show()
                refreshAll()
            }.show()
    }

    /**
     * Works the same way as the shift delete, but removes the appointment from AppointmentStore by
     * its id.
     */
    private fun confirmDeleteAppointment(appt: AppointmentStore.AppointmentItem) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.schedule_delete_title)
            .setMessage(R.string.schedule_delete_msg)
            .setNegativeButton(R.string.record_cancel, null)
            .setPositiveButton(R.string.record_confirm) { _, _ ->
                AppointmentStore.deleteAppointment(appt.id)
                Toast.makeText(requireContext(), R.string.schedule_deleted, Toast.LENGTH_SHORT).show()
                refreshAll()
            }.show()
    }

    /**
     * Item 0 opens the shift form. Any other index opens the appointment form.
     */
    private fun showAddSheet() {
        val options = arrayOf(
            getString(R.string.schedule_add_shift),
            getString(R.string.schedule_add_appointment)
        )
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.schedule_add)
            .setItems(options) { _, which ->
                if (which == 0) showAddShiftDialog() else showAddAppointmentDialog()
            }
            .setNegativeButton(R.string.record_cancel, null)
            .show()
    }

    /**
     * The form is prefilled with today's date and the day-shift string. Caregiver and note start
     * empty.
     */
    private fun showAddShiftDialog() {
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(12), dp(28), 0)
        }

        val dateInput = styledInput(getString(R.string.schedule_hint_date), todayDateKey())
        val shiftInput = styledInput(getString(R.string.schedule_hint_shift), getString(R.string.schedule_shift_day))
        val caregiverInput = styledInput(getString(R.string.schedule_hint_caregiver), "")
        val noteInput = styledInput(getString(R.string.schedule_hint_note), "")

        listOf(dateInput, shiftInput, caregiverInput, noteInput).forEach { et ->
            layout.addView(et.apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(8) }
            })
        }

        AlertDialog.Builder(requireContext())
            .setTitle(R.string.schedule_dialog_shift_title)
            .setView(layout)
            .setNegativeButton(R.string.record_cancel, null)
            .setPositiveButton(R.string.schedule_save) { _, _ ->
                val date = dateInput.text.toString().trim()
                val shift = shiftInput.text.toString().trim()
                val caregiver = caregiverInput.text.toString().trim()
                val note = noteInput.text.toString().trim()

                // Checks run in a fixed order: date, then shift, then caregiver. Only the first
                // failure is reported, and nothing is saved.
                if (date.isBlank() || !AppointmentStore.isValidDate(date)) {
                    Toast.makeText(requireContext(), R.string.schedule_invalid_date, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                if (shift.isBlank()) {
                    Toast.makeText(requireContext(), R.string.schedule_need_shift, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                if (caregiver.isBlank()) {
                    Toast.makeText(requireContext(), R.string.schedule_need_caregiver, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                // A shift is saved only after all three checks pass. The refresh then shows it if
                // its date is the selected day, or in history if it is earlier.
                ScheduleStore.addSchedule(
                    ScheduleStore.ScheduleItem(
                        date = date, shift = shift,
                        caregiverName = caregiver, note = note
                    )
                )
                Toast.makeText(requireContext(), R.string.schedule_saved, Toast.LENGTH_SHORT).show()
                refreshAll()
            }.show()
    }

    /**
     * The appointment form asks only for date, hospital, department and doctor.
     */
    private fun showAddAppointmentDialog() {
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(12), dp(28), 0)
        }

        val dateInput = styledInput(getString(R.string.schedule_hint_date), todayDateKey())
        val hospitalInput = styledInput(getString(R.string.schedule_hint_hospital), "")
        val deptInput = styledInput(getString(R.string.schedule_hint_department), "")
        val doctorInput = styledInput(getString(R.string.schedule_hint_doctor), "")

        listOf(dateInput, hospitalInput, deptInput, doctorInput).forEach { et ->
            layout.addView(et.apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(8) }
            })
        }

        AlertDialog.Builder(requireContext())
            .setTitle(R.string.schedule_dialog_appt_title)
            .setView(layout)
            .setNegativeButton(R.string.record_cancel, null)
            .setPositiveButton(R.string.schedule_save) { _, _ ->
                val date = dateInput.text.toString().trim()
                // Only the date is validated. Hospital, department and doctor may be empty, in
                // which case the card falls back to the default title.
                if (date.isBlank() || !AppointmentStore.isValidDate(date)) {
                    Toast.makeText(requireContext(), R.string.schedule_invalid_date, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                AppointmentStore.addAppointment(
                    AppointmentStore.AppointmentItem(
                        date = date,
                        hospital = hospitalInput.text.toString().trim(),
                        department = deptInput.text.toString().trim(),
                        doctor = doctorInput.text.toString().trim()
                    )
                )
                Toast.makeText(requireContext(), R.string.schedule_saved, Toast.LENGTH_SHORT).show()
                refreshAll()
            }.show()
    }

    /**
     * Gives a single-line text field with the shared input background and padding. Each caller
     * sets its own layout parameters.
     */
    private fun styledInput(hint: String, prefill: String): EditText {
        return EditText(requireContext()).apply {
            this.hint = hint
            setText(prefill)
            inputType = InputType.TYPE_CLASS_TEXT
            background = AppCompatResources.getDrawable(
                requireContext(), R.drawable.bg_profile_input
            )
            setPadding(dp(14), dp(10), dp(14), dp(10))
        }
    }

    /**
     * Uses the same pattern as the week keys, so the result can be compared directly with
     * weekDates entries and stored dates.
     */
    private fun todayDateKey(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    /**
     * Multiplies by the screen density and truncates toward zero. At density 2.75, dp(5) gives
     * 13.75, which becomes 13 pixels.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}
