/*
 * Exercises the calendar tab of MainActivity: the shift and appointment forms in AlertDialogs, the
 * selected day's shift list, the upcoming and full appointment folds, the seven-chip week row and
 * the month grid. Some tests seed the stores directly before open(), which builds the activity,
 * switches to the calendar tab and returns the fragment's view. Screens are read through texts,
 * and day keys use the stores' yyyy-MM-dd pattern with the default locale, offset from today.
 */
package com.privifen.eldercaremanager.ui.main

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.util.AppointmentStore
import com.privifen.eldercaremanager.util.AppointmentStore.AppointmentItem
import com.privifen.eldercaremanager.util.DayNoteStore
import com.privifen.eldercaremanager.util.HandoverStore
import com.privifen.eldercaremanager.util.ScheduleStore
import com.privifen.eldercaremanager.util.ScheduleStore.ScheduleItem
import com.privifen.eldercaremanager.util.VitalsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CalendarScheduleTest {

    private lateinit var activity: MainActivity

    /**
     * The offset is in days from now; the time of day stays the current one.
     */
    private fun cal(off: Int = 0) = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, off) }
    private fun key(c: Calendar) = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.time)
    private fun key(off: Int) = key(cal(off))
    private fun idle() = ShadowLooper.idleMainLooper()

    private fun open(): View {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.selectTab(MainActivity.TAB_CALENDAR)
        idle()
        return activity.supportFragmentManager.fragments.single { it is CalendarFragment }.requireView()
    }

    /**
     * Depth-first text collection. Any view that is not VISIBLE cuts off its whole subtree, which
     * is why a folded list reads as empty.
     */
    private fun texts(v: View): List<String> =
        if (v.visibility != View.VISIBLE) emptyList()
        else if (v is TextView) listOf(v.text.toString())
        else if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()

    private fun shown(v: View, id: Int) = texts(v.findViewById(id))
    /**
     * The latest dialog changes during a submit, first the type chooser and then the form, so
     * dialog() is called again at each step.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** 添加 → item (0 shift, 1 appointment) → fills the form's fields (null keeps the prefill) → 保存. */
    private fun submit(v: View, item: Int, vararg fields: String?) {
        v.findViewById<View>(R.id.sc_add_btn).performClick()
        shadowOf(dialog()).clickOnItem(item)
        val form = shadowOf(dialog()).view as ViewGroup
        // Fields are matched by child index, so the order of EditTexts in the form decides where
        // each value goes. A null keeps the prefill, e.g. today's date and 白班.
        fields.forEachIndexed { i, t -> if (t != null) (form.getChildAt(i) as EditText).setText(t) }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun tapDelete(container: View, confirm: Boolean) {
        // Returns the first TextView reading × in depth-first order, which is the delete mark of
        // the first entry listed.
        fun find(v: View): View? = if (v is TextView && v.text == "×") v
            else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) } else null
        find(container)!!.performClick()
        dialog().getButton(if (confirm) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
    }

    /**
     * Cells without a day label give null and are skipped; single fails if the number appears
     * twice.
     */
    private fun cell(v: View, day: Int): View {
        val grid = v.findViewById<GridLayout>(R.id.cal_grid)
        return (0 until grid.childCount).map { grid.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.cal_cell_day)?.text == day.toString() }
    }

    @Test
    fun addShiftListsItForTheDayAndLettersTheMonthGrid() {
        val v = open()
        // Date and shift keep their prefill; then come the caregiver and the note.
        submit(v, 0, null, null, "张阿姨", "陪同散步")
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        val s = ScheduleStore.allSchedules.single()
        assertEquals(listOf(key(0), "白班", "张阿姨", "陪同散步"), listOf(s.date, s.shift, s.caregiverName, s.note))
        assertEquals(listOf("${key(0)} · 白班", "张阿姨", "陪同散步", "×"), shown(v, R.id.sc_today_shifts_container))
        // Today's week chip gets its shift marker at once.
        assertEquals(View.VISIBLE, (v.findViewById<ViewGroup>(R.id.sc_week_row).getChildAt(0) as ViewGroup).getChildAt(2).visibility)

        // Leaving and re-selecting the tab lets the grid pick up the new shift. Today's cell then
        // lists the day number, an empty text and 白, the first character of the shift.
        activity.selectTab(0); activity.selectTab(MainActivity.TAB_CALENDAR); idle()
        val today = cell(v, cal().get(Calendar.DAY_OF_MONTH))
        assertEquals(listOf(cal().get(Calendar.DAY_OF_MONTH).toString(), "", "白"), texts(today))
    }

    @Test
    fun formsRejectBadDateBlankShiftAndBlankCaregiver() {
        val v = open()
        // An impossible date, a date without zero padding and an empty date all fail the date
        // check. A blank shift and an empty caregiver each fail their own check.
        val cases = listOf(
            listOf("2026-02-30", "白班", "张") to "请输入有效日期（yyyy-MM-dd）",
            listOf("2026-2-3", "白班", "张") to "请输入有效日期（yyyy-MM-dd）",
            listOf("", "白班", "张") to "请输入有效日期（yyyy-MM-dd）",
            listOf(key(0), " ", "张") to "请填写班次",
            listOf(key(0), "夜班", "") to "请填写照护人"
        )
        for ((fields, toast) in cases) {
            submit(v, 0, *fields.toTypedArray())
            // fields.toString() is the assertion message, so a failure names its case.
            assertEquals(fields.toString(), toast, ShadowToast.getTextOfLatestToast())
        }
        // An appointment date with slashes fails the same date check.
        submit(v, 1, "2026/03/01", "市医院")
        assertEquals("请输入有效日期（yyyy-MM-dd）", ShadowToast.getTextOfLatestToast())
        // None of the rejected forms saved anything.
        assertTrue(ScheduleStore.allSchedules.isEmpty() && AppointmentStore.all.isEmpty())
        assertTrue(v.findViewById<View>(R.id.sc_today_shifts_empty).isShown)
    }

    @Test
    fun addAppointmentShowsInUpcomingWithCountdown() {
        val v = open()
        assertTrue(v.findViewById<View>(R.id.sc_upcoming_empty).isShown)
        // The appointment form takes date, hospital, department and one more field left empty;
        // tomorrow's item shows the countdown 明天.
        submit(v, 1, key(1), "市第一医院", "心内科", "")
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(key(1), "市第一医院 · 心内科", "明天", "×"), shown(v, R.id.sc_upcoming_container))
    }

    @Test
    fun upcomingKeepsPendingSoonestFirstAndFoldListsAll() {
        // The items are added out of order and include yesterday, to test both the sorting and the
        // cut-off.
        for (off in listOf(8, -1, 7, 0, 3)) AppointmentStore.addAppointment(AppointmentItem(date = key(off), doctor = "医$off"))
        val v = open()
        val up = shown(v, R.id.sc_upcoming_container)
        // Upcoming leaves out yesterday and sorts the rest soonest first. Items 0, 3 and 7 days
        // out get a countdown, while the one 8 days out shows its date again in that slot.
        assertEquals(listOf(key(0), "复诊 · 医0", "今天", "×", key(3), "复诊 · 医3", "3 天后", "×",
            key(7), "复诊 · 医7", "7 天后", "×", key(8), "复诊 · 医8", key(8), "×"), up)

        assertTrue(shown(v, R.id.sc_appts_container).isEmpty())
        v.findViewById<View>(R.id.sc_appts_header).performClick()
        // The expanded full list includes the past item, sorts by date ascending and has no
        // countdown text.
        assertEquals(listOf(-1, 0, 3, 7, 8).flatMap { listOf(key(it), "复诊 · 医$it", "×") }, shown(v, R.id.sc_appts_container))
        v.findViewById<View>(R.id.sc_appts_header).performClick()
        assertTrue(shown(v, R.id.sc_appts_container).isEmpty())
    }

    @Test
    fun deleteAsksFirstThenRemovesShiftAndAppointment() {
        ScheduleStore.addSchedule(ScheduleItem(date = key(0), shift = "夜班", caregiverName = "李明"))
        AppointmentStore.addAppointment(AppointmentItem(date = key(2), hospital = "社区医院"))
        val v = open()
        // Cancelling the confirm dialog keeps the shift.
        tapDelete(v.findViewById(R.id.sc_today_shifts_container), confirm = false)
        assertEquals(1, ScheduleStore.allSchedules.size)
        tapDelete(v.findViewById(R.id.sc_today_shifts_container), confirm = true)
        // The first × in upcoming belongs to the appointment two days out.
        tapDelete(v.findViewById(R.id.sc_upcoming_container), confirm = true)
        assertEquals("已删除", ShadowToast.getTextOfLatestToast())
        assertTrue(ScheduleStore.allSchedules.isEmpty() && AppointmentStore.all.isEmpty())
        assertTrue(v.findViewById<View>(R.id.sc_today_shifts_empty).isShown && v.findViewById<View>(R.id.sc_upcoming_empty).isShown)
    }

    @Test
    fun weekChipPicksTheDayAndHistoryFoldListsEarlierShifts() {
        // Shifts three days ago, in two days and tomorrow, added out of date order.
        ScheduleStore.addSchedule(ScheduleItem(date = key(-3), shift = "休息", caregiverName = "王芳"))
        ScheduleStore.addSchedule(ScheduleItem(date = key(2), shift = "夜班", caregiverName = "李明"))
        ScheduleStore.addSchedule(ScheduleItem(date = key(1), shift = "白班", caregiverName = "赵强"))
        val v = open()
        val week = v.findViewById<ViewGroup>(R.id.sc_week_row)
        // Chip 2 shows the date two days ahead, so the row starts at today.
        assertEquals(7, week.childCount)
        assertEquals(cal(2).get(Calendar.DAY_OF_MONTH).toString(), texts(week.getChildAt(2))[1])
        // The marker is the chip's third child: VISIBLE on a day with a shift, INVISIBLE
        // otherwise.
        assertEquals(View.VISIBLE, (week.getChildAt(2) as ViewGroup).getChildAt(2).visibility)
        assertEquals(View.INVISIBLE, (week.getChildAt(3) as ViewGroup).getChildAt(2).visibility)

        week.getChildAt(2).performClick()
        assertEquals("李明", shown(v, R.id.sc_today_shifts_container)[1])
        v.findViewById<View>(R.id.sc_history_header).performClick()
        // Each history row yields three texts (title, caregiver, ×), so index 1 of each triple is
        // the caregiver. The rows are shifts before the selected day, newest first.
        assertEquals(listOf("赵强", "王芳"), shown(v, R.id.sc_history_container).filterIndexed { i, _ -> i % 3 == 1 })
        week.getChildAt(0).performClick()
        // With today selected, only the shift from three days ago is earlier, and the fold stays
        // open across the chip change.
        assertEquals(listOf("${key(-3)} · 休息", "王芳", "×"), shown(v, R.id.sc_history_container))
        v.findViewById<View>(R.id.sc_history_header).performClick()
        assertTrue(shown(v, R.id.sc_history_container).isEmpty())
    }

    @Test
    fun monthGridDotsSelectionAndNavigationAcrossYears() {
        // Noon on the 1st of the current month; day(d) clones it so each date keeps that hour.
        val first = cal().apply { set(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 12) }
        fun day(d: Int) = (first.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, d) }
        DayNoteStore.set(key(day(1)), "头晕")
        DayNoteStore.set(key(day(2)), " ")
        HandoverStore.addRecord(HandoverStore.HandoverRecord(keyPoints = "交班", createdAt = day(3).timeInMillis))
        VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = 120, diastolic = 80, createdAt = day(4).timeInMillis))
        val v = open()
        val dots = (1..5).map { cell(v, it).findViewById<View>(R.id.cal_cell_dot).visibility == View.VISIBLE }
        // A note marks its day only when it is not blank. A handover record or a vital also marks
        // its day, and day 5 has nothing.
        assertEquals(listOf(true, false, true, true, false), dots)

        fun bg(c: View) = shadowOf(c.background).createdFromResId
        val todayCell = cell(v, cal().get(Calendar.DAY_OF_MONTH))
        assertEquals(R.drawable.bg_date_cell_selected, bg(todayCell))
        // Picks a day other than today: 5, or 6 when today is the 5th.
        val other = if (cal().get(Calendar.DAY_OF_MONTH) == 5) 6 else 5
        cell(v, other).performClick()
        assertEquals(R.drawable.bg_date_cell_selected, bg(cell(v, other)))
        // Selecting another day moves the selected background off today's cell.
        assertEquals(R.drawable.bg_date_cell_unselected, bg(cell(v, cal().get(Calendar.DAY_OF_MONTH))))

        // To February 2028 (leap year, starts on a Tuesday), then back across the new year.
        val label = v.findViewById<TextView>(R.id.cal_month_label)
        // Counts the month steps from the current month to February 2028; a negative count means
        // going back.
        val steps = (2028 - first.get(Calendar.YEAR)) * 12 + (Calendar.FEBRUARY - first.get(Calendar.MONTH))
        repeat(Math.abs(steps)) { v.findViewById<View>(if (steps > 0) R.id.cal_next else R.id.cal_prev).performClick() }
        assertEquals("2028年2月", label.text)
        val grid = v.findViewById<GridLayout>(R.id.cal_grid)
        // February 2028 has 2 leading cells before its 29 days, so there are 31 children and the
        // last reads 29.
        assertEquals(2 + 29, grid.childCount)
        assertEquals("29", texts(grid.getChildAt(30))[0])
        repeat(2) { v.findViewById<View>(R.id.cal_prev).performClick() }
        assertEquals("2027年12月", label.text)
        // December 2027 has 3 leading cells before its 31 days.
        assertEquals(3 + 31, grid.childCount)
    }
}
