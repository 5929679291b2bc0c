/*
 * Tests the home workbench page, the fragment tagged "tab_0": the greeting by local hour, the mood
 * chips and their seven-day line, the task timeline and the actions of its task sheet, and the
 * room and duty previews. Sheets are DialogFragments found by tag, and buttons are tapped by their
 * visible text. Two custom views keep their state in private fields (`percent`, `series`), which
 * the tests read by reflection. localHour changes the JVM default TimeZone, and restoreTz puts
 * back the zone captured when the test instance was created.
 */
package com.privifen.eldercaremanager.ui.main

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.widget.RingProgressView
import com.privifen.eldercaremanager.ui.widget.SparkView
import com.privifen.eldercaremanager.util.HomeDutyAssignStore
import com.privifen.eldercaremanager.util.RoomChecklistStore
import com.privifen.eldercaremanager.util.TodayCareTaskStore
import com.privifen.eldercaremanager.util.TodayMoodStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class WorkbenchTest {

    /**
     * Captured when the instance is built, before any test changes the zone.
     */
    private val defaultTz = TimeZone.getDefault()

    @After
    fun restoreTz() = TimeZone.setDefault(defaultTz)

    /**
     * setup() runs create through resume; idling then applies the page's posted updates.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { ShadowLooper.idleMainLooper() }

    private fun MainActivity.page(): View = supportFragmentManager.findFragmentByTag("tab_0")!!.requireView()

    private fun texts(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun tap(root: View, text: String) {
        // first picks the earliest match in depth-first order when the same text appears more than
        // once.
        texts(root).first { it.text.toString() == text }.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun MainActivity.sheet(tag: String) =
        (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()

    /**
     * Reads RingProgressView's private `percent` field; renaming that field breaks this helper.
     */
    private fun ringPercent(a: MainActivity) = RingProgressView::class.java.getDeclaredField("percent")
        .apply { isAccessible = true }.get(a.page().findViewById(R.id.today_task_ring)) as Int

    private fun rows(a: MainActivity) = a.page().findViewById<LinearLayout>(R.id.today_pill_timeline)

    /** Sets the zone so that the local hour now is [hour]; a roll to the next hour keeps the same greeting. */
    private fun localHour(hour: Int) {
        // Whole hours since the epoch, taken modulo 24, give the current UTC hour.
        val utcHour = ((System.currentTimeMillis() / 3_600_000) % 24).toInt()
        // The offset always falls in −12..+11; for hour 8 at UTC 22, (8 − 22 + 36) % 24 − 12 = 10,
        // and 22 + 10 = 32 ≡ 8.
        val off = ((hour - utcHour + 36) % 24) - 12
        // Builds a zone id such as "GMT+10" or "GMT-5" from whole hours.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (if (off >= 0) "+" else "-") + Math.abs(off)))
    }

    @Test
    fun greetingFollowsTheHourWithSmallHoursAsEvening() {
        localHour(8)
        val a = start()
        val greeting = { a.page().findViewById<TextView>(R.id.today_greeting).text.toString() }
        assertEquals("早上好", greeting())
        // 2 a.m. is greeted with the evening word, as is 20:00.
        listOf(14 to "下午好", 2 to "晚上好", 20 to "晚上好").forEach { (h, word) ->
            localHour(h)
            // Leaving for tab 7 and coming back re-renders the page, so the greeting follows the
            // new zone.
            a.selectTab(7); ShadowLooper.idleMainLooper()
            a.selectTab(0); ShadowLooper.idleMainLooper()
            assertEquals(word, greeting())
        }
    }

    @Test
    fun moodChipSelectsFeedsTheLineAndTogglesOff() {
        val a = start()
        tap(a.page().findViewById(R.id.today_mood_row), "愉快")
        assertEquals("愉快", TodayMoodStore.getTodayMood())
        val chip = texts(a.page().findViewById(R.id.today_mood_row)).first { it.text == "愉快" }
        // Dividing by scaledDensity turns pixels back into sp: the chip text is 15 sp.
        assertEquals(15f, chip.textSize / a.resources.displayMetrics.scaledDensity, 0.01f)
        @Suppress("UNCHECKED_CAST")
        val series = SparkView::class.java.getDeclaredField("series").apply { isAccessible = true }
            .get(a.page().findViewById(R.id.today_mood_spark)) as List<SparkView.Series>
        // Seven days with today last; only today has a value, and 愉快 scores 5.
        assertEquals(listOf<Float?>(null, null, null, null, null, null, 5f), series.single().values)
        assertEquals("愉快", series.single().label)
        val header = texts(a.page().findViewById(R.id.shell_mood_row)).first { it.text == "愉快" }
        // The same mood in the page header is underlined once chosen.
        assertTrue(header.paint.isUnderlineText)

        tap(a.page().findViewById(R.id.today_mood_row), "愉快")
        assertNull(TodayMoodStore.getTodayMood())
        // Tapping the chosen chip again clears today's mood, and all seven scores become null.
        assertEquals(List<Float?>(7) { null }, TodayMoodStore.last7Scores())
    }

    @Test
    fun taskSheetMarksDoneDelaysTransfersAndNotes() {
        val a = start()
        // The five default tasks in timeline order.
        assertEquals(listOf("晨间饮水与服药", "客厅安全巡检", "午餐与血压记录", "午后休息监护", "晚间照护日记"),
            texts(rows(a)).filter { it.id == R.id.pt_title }.map { it.text.toString() })
        assertEquals(0, ringPercent(a))

        rows(a).getChildAt(0).performClick(); ShadowLooper.idleMainLooper()
        tap(a.sheet("today_task"), "标记完成")
        assertEquals("已完成", rows(a).getChildAt(0).findViewById<TextView>(R.id.pt_status).text)
        // One of five tasks done gives 20%.
        assertEquals(20, ringPercent(a))

        repeat(2) {
            rows(a).getChildAt(1).performClick(); ShadowLooper.idleMainLooper()
            tap(a.sheet("today_task"), "延后 15 分钟")
        }
        val late = rows(a).getChildAt(1)
        // Two 15-minute delays add up to "+30m" after the original 09:00.
        assertEquals("09:00 +30m", late.findViewById<TextView>(R.id.pt_time).text)
        assertEquals("已延后", late.findViewById<TextView>(R.id.pt_status).text)

        rows(a).getChildAt(3).performClick(); ShadowLooper.idleMainLooper()
        tap(a.sheet("today_task"), "转交他人")
        texts(a.sheet("bottom_sheet_form")).filterIsInstance<EditText>().single().setText(" 李先生 ")
        tap(a.sheet("bottom_sheet_form"), "确定")
        // The transfer name is trimmed before it is stored as the assignee.
        assertEquals("李先生", TodayCareTaskStore.getTodayTasks()[3].assignee)

        rows(a).getChildAt(4).performClick(); ShadowLooper.idleMainLooper()
        tap(a.sheet("today_task"), "添加备注")
        texts(a.sheet("bottom_sheet_form")).filterIsInstance<EditText>().single().setText("已写好")
        tap(a.sheet("bottom_sheet_form"), "确定")
        val note = rows(a).getChildAt(4).findViewById<TextView>(R.id.pt_note)
        assertEquals(View.VISIBLE, note.visibility)
        assertEquals("已写好", note.text)
        // Transferring a task or adding a note leaves the ring at 20%.
        assertEquals(20, ringPercent(a))
    }

    @Test
    fun roomPreviewCountsAndOpensCalendarAndDutiesGetAPlaceholder() {
        // One living-room item and all three bedroom items are ticked before the page starts.
        RoomChecklistStore.toggle("living", "l1", true)
        listOf("b1", "b2", "b3").forEach { RoomChecklistStore.toggle("bedroom", it, true) }
        val a = start()
        val cells = a.page().findViewById<LinearLayout>(R.id.today_room_preview)
        val living = cells.getChildAt(0)
        // With 1 of 3 done the badge shows 2; a room with 3/3 hides its badge.
        assertEquals("2", living.findViewById<TextView>(R.id.trp_badge).text)
        assertEquals("1/3 · 未巡检", living.findViewById<TextView>(R.id.trp_meta).text)
        assertEquals(View.GONE, cells.getChildAt(1).findViewById<TextView>(R.id.trp_badge).visibility)
        assertTrue(cells.getChildAt(1).findViewById<TextView>(R.id.trp_meta).text.startsWith("3/3 · "))

        val duties = a.page().findViewById<LinearLayout>(R.id.today_duty_list)
        assertEquals(listOf("陪同复诊", "家属", "待办"), texts(duties).map { it.text.toString() })
        // After start the duty store holds exactly one entry, shown as three texts.
        assertEquals(1, HomeDutyAssignStore.getAll().size)

        living.performClick(); ShadowLooper.idleMainLooper()
        // Tapping a room cell switches to CalendarFragment as the only visible fragment.
        assertTrue(a.supportFragmentManager.fragments.single { it.isVisible } is CalendarFragment)
    }
}
