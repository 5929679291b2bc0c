/*
 * Tests the record-journal tab (index 3) of MainActivity: the observation and diary sheets, the
 * journal flow list, the care-matrix segment and the vitals shortcut. The lazily built activity
 * `a` is shared by all helpers, and JUnit makes a new test instance per method, so each test gets
 * its own activity. flowRows lays out the RecyclerView, then flattens each row's visible TextViews
 * into "date | type | mood | body". Sheets are DialogFragments found by tag. save reports whether
 * a given warning text is visible anywhere in the sheet's window.
 */
package com.privifen.eldercaremanager.ui.main

import android.view.*
import android.widget.*
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.main.home.VitalsRecordActivity
import com.privifen.eldercaremanager.ui.widget.SegmentedControl
import com.privifen.eldercaremanager.util.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RecordJournalTest {

    private val a by lazy {
        // Tab 3 is selected and the looper idled on first access, so the tab's fragment is in
        // place before any lookup.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { it.selectTab(3); ShadowLooper.idleMainLooper() }
    }

    /**
     * Depth-first, so the texts come out in view order; EditTexts and Buttons count too because
     * they are TextViews.
     */
    private fun texts(v: View): List<String> = when {
        // A hidden or gone view drops its whole subtree, so hidden labels and warnings never
        // appear.
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Each flow row's shown texts: date | type | mood | body. */
    private fun flowRows(): List<String> {
        val list = a.findViewById<RecyclerView>(R.id.rj_flow_list)
        // RecyclerView creates its row views only during layout; measuring with spec 0
        // (UNSPECIFIED) and laying out in a 4000-pixel box binds every row.
        list.measure(0, 0)
        list.layout(0, 0, 4000, 4000)
        return (0 until list.childCount).map { texts(list.getChildAt(it)).joinToString(" | ") }
    }

    /**
     * Returns null when no fragment has that tag, which is how tests check that a sheet was
     * dismissed.
     */
    private fun sheet(tag: String) = a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    private fun open(buttonId: Int, tag: String): View {
        a.findViewById<View>(buttonId).performClick()
        ShadowLooper.idleMainLooper()
        // Fails with a NullPointerException if the tap did not show a sheet with this tag.
        return sheet(tag)!!.requireView()
    }

    /** Taps the chips with these (unique) labels. */
    private fun View.tap(vararg labels: String) = labels.forEach { l ->
        ArrayList<View>().also { findViewsWithText(it, l, View.FIND_VIEWS_WITH_TEXT) }.single { it is Chip }.performClick()
    }

    private fun View.type(id: Int, text: String) { findViewById<TextView>(id).text = text }

    /** Taps save; true when the warning shows. */
    private fun View.save(id: Int, warning: Int = 0): Boolean {
        findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
        // With the default warning of 0 it returns false without looking, for saves that are
        // expected to succeed.
        return warning != 0 && texts(rootView).contains(a.getString(warning))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun observationSheetRejectsMissingChoicesThenSavesIntoFlow() {
        val v = open(R.id.rj_quick_obs, "obs_sheet")
        val chip = ArrayList<View>().also { v.findViewsWithText(it, "焦虑", View.FIND_VIEWS_WITH_TEXT) }.single() as Chip
        assertEquals(a.resources.getDimensionPixelSize(R.dimen.rec_chip_height), chip.minimumHeight)
        assertEquals(a.resources.getDimension(R.dimen.rec_chip_radius), chip.chipCornerRadius, 0f)
        // Saving with nothing chosen shows the core-choice warning.
        assertTrue(v.save(R.id.bs_obs_save, R.string.rj_obs_require_core))
        // Mood, appetite and activity satisfy the core check, and the sheet then asks for a focus
        // area.
        v.tap("焦虑", "偏少", "卧床")
        assertTrue(v.save(R.id.bs_obs_save, R.string.rj_obs_require_focus))
        assertEquals(0, ObservationStore.getCount())
        // A rejected save leaves the sheet open and stores nothing.
        assertTrue(sheet("obs_sheet")!!.dialog!!.isShowing)

        // 皮肤 and 睡眠 are focus chips and 便秘 is the excretion choice; the row lists 睡眠 before 皮肤
        // even though 皮肤 was tapped first.
        v.tap("皮肤", "睡眠", "便秘")
        v.findViewById<SeekBar>(R.id.bs_obs_pain_seek).progress = 4
        // The skin note is trimmed before it is shown.
        v.type(R.id.bs_obs_skin, " 骶尾部发红 ")
        v.save(R.id.bs_obs_save)

        assertNull(sheet("obs_sheet"))
        // The expected time comes from the stored createdAt, so the row check does not depend on
        // when the assertion runs.
        val time = SimpleDateFormat("HH:mm").format(Date(ObservationStore.getAll().single().createdAt))
        assertEquals(
            "今天 $time | 观察 | 焦虑 | 食欲 偏少 · 活动 卧床\n重点关注：睡眠、皮肤\n疼痛 4 分 · 排泄 便秘 · 皮肤 骶尾部发红",
            flowRows().single()
        )
    }

    @Test
    fun diarySheetChecksTypeMoodAndLengthThenSyncsMoodAndDayNote() {
        // The day note already has text, so the test can see the entry appended after it.
        DayNoteStore.set(JournalEntryStore.today(), "早上量过血压")
        val v = open(R.id.rj_quick_diary, "diary_sheet")
        v.type(R.id.bs_diary_summary, "午睡很好")
        // A summary alone is rejected until a type and a mood are chosen.
        assertTrue(v.save(R.id.bs_diary_save, R.string.rj_diary_require_type_mood))
        v.tap("护理", "疲累")
        // Trimmed summary under 4 and detail under 8 characters: rejected.
        v.type(R.id.bs_diary_summary, " 洗澡 ")
        v.type(R.id.bs_diary_detail, "一二三四五六七 ")
        assertTrue(v.save(R.id.bs_diary_save, R.string.rj_diary_require_content))
        assertTrue(JournalEntryStore.getAll().isEmpty())

        // A short summary passes once the detail reaches 8 characters.
        v.type(R.id.bs_diary_detail, "一二三四五六七八")
        v.tap("复诊")
        // The sync-mood option copies the diary mood into TodayMoodStore.
        v.findViewById<View>(R.id.bs_diary_sync_mood).performClick()
        v.save(R.id.bs_diary_save)

        assertTrue(JournalEntryStore.getAll().single().syncMood)
        assertEquals("疲累", TodayMoodStore.getTodayMood())
        // The entry is added below the day's earlier note.
        assertEquals("早上量过血压\n\n【护理】洗澡\n一二三四五六七八\n待跟进：复诊", DayNoteStore.get(JournalEntryStore.today()))
        assertTrue(flowRows().single().endsWith("| 护理 | 疲累 | 洗澡\n一二三四五六七八\n待跟进：复诊"))
    }

    @Test
    fun flowShowsPlaceholderWhenEmptyThenNewestFirstWithDayLabels() {
        // The empty flow shows one placeholder row for today, with a dash in place of type and
        // mood.
        assertEquals(listOf("今天 | — | " + a.getString(R.string.rj_empty_note)), flowRows())

        // 86 400 000 ms is 24 hours, so the observation is dated yesterday.
        val yesterday = System.currentTimeMillis() - 86_400_000L
        ObservationStore.add(ObservationStore.Observation(mood = "", appetite = "正常", activity = "卧床", createdAt = yesterday))
        // Written now but dated back: sorted by when it was written, labelled by its date.
        JournalEntryStore.add(JournalEntry(date = "2020-01-02", type = "日常", mood = "平静", summary = "散步", detail = ""))
        // Switching to another tab and back makes the tab reload its lists from the stores.
        a.selectTab(0); a.selectTab(3)
        ShadowLooper.idleMainLooper()
        val rows = flowRows()
        assertEquals(2, rows.size)
        // A date that is neither today nor yesterday shows as the raw yyyy-MM-dd string; this
        // entry comes first because it was written after the observation.
        assertTrue(rows[0], rows[0].startsWith("2020-01-02 ") && rows[0].endsWith("| 日常 | 平静 | 散步"))
        // No mood shows a dash; with no focus and no optional items the body is one line.
        assertTrue(rows[1], rows[1].startsWith("昨天 ") && rows[1].endsWith("| 观察 | — | 食欲 正常 · 活动 卧床"))
    }

    @Test
    fun segmentSwitchesToCareMatrixWhichRefreshesOnReturn() {
        val seg = a.findViewById<SegmentedControl>(R.id.rj_segment)
        // isShown is true only if the view and all its ancestors are visible.
        fun shown() = listOf(R.id.rj_flow_list, R.id.rj_matrix_scroll).map { a.findViewById<View>(it).isShown }
        seg.getChildAt(1).performClick()
        assertEquals(listOf(false, true), shown())
        val table = a.findViewById<TableLayout>(R.id.rj_matrix_table)
        fun row(i: Int) = texts(table.getChildAt(i) as TableRow)
        // One header row plus four item rows.
        assertEquals(5, table.childCount)
        assertEquals(listOf("项目", "早", "午", "晚", "夜"), row(0))
        // Before any upsert, the matrix already holds these blood-pressure readings, and an empty
        // cell shows "—".
        assertEquals(listOf("血压", "120/76", "128/78", "125/80", "—"), row(3))

        CareMatrixStore.upsert(MatrixCell("血压", "夜", "118/70"))
        // idleMainLooper with a duration also moves the clock forward and runs tasks delayed by up
        // to one second, letting the refresh on return take effect.
        for (tab in listOf(4, 3)) { a.selectTab(tab); ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) }
        // Still five rows, so the refresh replaces the rows instead of adding to them.
        assertEquals(5, table.childCount)
        assertEquals(listOf("血压", "120/76", "128/78", "125/80", "118/70"), row(3))

        seg.getChildAt(0).performClick()
        assertEquals(listOf(true, false), shown())
    }

    @Test
    fun vitalsQuickActionStartsVitalsRecordActivity() {
        a.findViewById<View>(R.id.rj_quick_vitals).performClick()
        // The click only records the intent; the activity is built from it by hand.
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(VitalsRecordActivity::class.java.name, intent.component!!.className)
        val vitals = Robolectric.buildActivity(VitalsRecordActivity::class.java, intent).setup().get()
        // The activity stays open when built from the intent the tab recorded.
        assertFalse(vitals.isFinishing)
    }
}
