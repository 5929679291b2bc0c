/*
 * Drives the assessment tab of MainActivity under Robolectric. Each test opens tab 5, taps a card,
 * starts the activity the tab asked for and works that screen. It then pauses and resumes the main
 * activity so the tab re-reads the stores. openAssessTab must run first, because open, backToTab
 * and clip all use main and tab. Saved results are read back from FallAssessmentStore,
 * CognitiveAssessmentStore and ChecklistStore.
 */
package com.privifen.eldercaremanager.ui.main

import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.*
import androidx.appcompat.app.AlertDialog
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.main.home.*
import com.privifen.eldercaremanager.util.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class AssessTest {

    private lateinit var main: ActivityController<MainActivity>
    private lateinit var tab: View

    // Idling the main looper lets the fragment transaction from selectTab commit, so
    // AssessFragment and its view exist; single fails unless there is exactly one.
    private fun openAssessTab() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().selectTab(5)
        ShadowLooper.idleMainLooper()
        tab = main.get().supportFragmentManager.fragments.single { it is AssessFragment }.requireView()
    }

    /** Taps a card and starts the activity it asked for. */
    private fun <T : Activity> open(cardId: Int, cls: Class<T>): T {
        tab.findViewById<View>(cardId).performClick()
        // The click only records the intent on the shadow. The activity is built by hand from that
        // same intent so its extras reach it.
        val intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Back from a screen: the tab refreshes on resume. */
    private fun backToTab() = main.pause().resume()
    private fun View.t(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.t(id: Int) = window.decorView.t(id)
    // Reads the first clip item as text; the !! fails the test when nothing was copied.
    private fun clip() = main.get().getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
    // Question rows are the direct children of the container in question order, so index 0 is
    // question 1.
    private fun row(a: Activity, i: Int) = a.findViewById<LinearLayout>(R.id.ll_questions_container).getChildAt(i)

    /** Ticks questions 1..6: the live badges cross the 2/3 and 5/6 bounds. */
    private fun tickSix(a: Activity, badgeId: Int) = (0 until 6).map { row(a, it).performClick(); a.t(badgeId) }

    @Test
    fun fallAssessmentScoresLiveSavesAndReportIsCopied() {
        openAssessTab()
        // Before any assessment, the fall report button is disabled and the empty-report hint is
        // shown.
        assertFalse(tab.findViewById<View>(R.id.as_report_fall_btn).isEnabled)
        assertTrue(tab.findViewById<View>(R.id.as_report_empty).isShown)
        val a = open(R.id.as_fall_card, FallAssessmentActivity::class.java)
        assertEquals(10, a.findViewById<LinearLayout>(R.id.ll_questions_container).childCount)
        // Badges after 1 to 6 ticks: scores 1–2 are low, 3–5 medium and 6 high.
        assertEquals(listOf("低危", "低危", "中危", "中危", "中危", "高危"), tickSix(a, R.id.tv_risk_badge))
        assertEquals(a.getString(R.string.fall_score_label, 6), a.t(R.id.tv_score))
        a.findViewById<View>(R.id.btn_submit).performClick()

        val saved = FallAssessmentStore.getLatestAssessment()!!
        // Ticking rows 0..5 stores ids 1..6, so question ids start at 1.
        assertEquals(Triple((1..6).toSet(), 6, "高危"), saved.run { Triple(checkedIds, totalScore, riskLevel) })
        assertEquals(a.getString(R.string.fall_suggestion_high), a.t(R.id.tv_saved_suggestion))

        backToTab()
        assertEquals("高危", tab.t(R.id.as_fall_badge))
        assertFalse(tab.findViewById<View>(R.id.as_report_empty).isShown)
        // Only a fall result exists, so the cognitive report button stays disabled. The fall
        // report copies a text that starts with its title and carries the level and score out of
        // 10.
        assertFalse(tab.findViewById<View>(R.id.as_report_cog_btn).isEnabled)
        tab.findViewById<View>(R.id.as_report_fall_btn).performClick()
        assertTrue(clip().startsWith("【跌倒风险评估报告】") && clip().contains("风险等级：高危（6/10）"))
        assertEquals(a.getString(R.string.assess_report_copied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cognitiveAssessmentLevelsSaveAndReportIsCopied() {
        openAssessTab()
        val a = open(R.id.as_cog_card, CognitiveAssessmentActivity::class.java)
        assertEquals(8, a.findViewById<LinearLayout>(R.id.ll_questions_container).childCount)
        // Cognitive levels: 1–2 good, 3–5 mild decline, 6 marked decline.
        assertEquals(listOf("认知良好", "认知良好", "轻度下降", "轻度下降", "轻度下降", "明显下降"),
            tickSix(a, R.id.tv_level_badge))
        row(a, 0).performClick() // untick: back to 5
        assertEquals("轻度下降" to a.getString(R.string.cognitive_score_label, 5), a.t(R.id.tv_level_badge) to a.t(R.id.tv_score))
        a.findViewById<View>(R.id.btn_submit).performClick()

        val saved = CognitiveAssessmentStore.getLatestAssessment()!!
        // After question 1 is unticked, ids 2..6 remain, so the stored set, score and level all
        // reflect the untick.
        assertEquals(Triple((2..6).toSet(), 5, "轻度下降"), saved.run { Triple(selectedQuestionIds, totalScore, level) })
        assertEquals(a.getString(R.string.cognitive_suggestion_mild), a.t(R.id.tv_saved_suggestion))

        backToTab()
        assertEquals("轻度下降", tab.t(R.id.as_cog_badge))
        // The meta line must match the store's own time formatter exactly.
        assertEquals(a.getString(R.string.assess_last_time, CognitiveAssessmentStore.formatSavedTime(saved.createdAt)),
            tab.t(R.id.as_cog_meta))
        tab.findViewById<View>(R.id.as_report_cog_btn).performClick()
        assertTrue(clip().contains("评估等级：轻度下降（5/8）"))
    }

    @Test
    fun safetyChecklistTogglesCountsAndResets() {
        openAssessTab()
        // Fifteen items in all, in five sections of three, counted from zero.
        assertEquals("0/15", tab.t(R.id.as_check_progress_badge))
        val a = open(R.id.as_check_card, SafetyChecklistActivity::class.java)
        val sections = a.findViewById<LinearLayout>(R.id.sc_kit_sections)
        fun item(s: Int, i: Int) = sections.getChildAt(s).findViewById<LinearLayout>(R.id.sc_kit_section_items).getChildAt(i)
        fun progress() = listOf(a.t(R.id.sc_kit_counter), a.t(R.id.sc_kit_percent), a.t(R.id.sc_kit_progress_desc))

        // Sections are children of sc_kit_sections, and each section's items sit under its own
        // sc_kit_section_items.
        for (s in 0 until 5) for (i in 0 until 3) item(s, i).performClick()
        assertEquals(listOf("15/15", "100%", a.getString(R.string.safety_checklist_progress_all)), progress())
        item(2, 1).performClick()
        // 14 of 15 is 93.3%, shown as 93%, and the partial text reports 1 item left.
        assertEquals(listOf("14/15", "93%", a.getString(R.string.safety_checklist_progress_partial, 1)), progress())
        assertEquals("2/3", sections.getChildAt(2).t(R.id.sc_kit_section_count))
        assertFalse(item(2, 1).findViewById<View>(R.id.sc_kit_box_icon).isShown)
        backToTab()
        assertEquals("14/15", tab.t(R.id.as_check_progress_badge))

        // Reset asks first. Only the positive button clears the store, and idling lets the screen
        // refresh.
        a.findViewById<View>(R.id.sc_kit_reset).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(0, ChecklistStore.getTotalCheckedCount())
        assertEquals(listOf("0/15", "0%", a.getString(R.string.safety_checklist_progress_none)), progress())
        assertFalse(item(0, 0).findViewById<View>(R.id.sc_kit_box_icon).isShown)
        backToTab()
        // With nothing ticked, the tab shows the not-started text instead of a count.
        assertEquals(a.getString(R.string.assess_checklist_not_started), tab.t(R.id.as_check_meta))
    }
}
