/*
 * Tests the daily record tab (index 2) of MainActivity: the observation chips, the medicine list,
 * water intake, the vitals dialogs, and the diet, pain and sleep entries with their history. The
 * header counter "今日已完成 n/5 项" is checked after each section to show which saves count as a
 * finished item. Dialog inputs are filled by position, pairing values with the EditTexts found
 * depth-first in the latest AlertDialog. Validation is checked against the literal toast texts
 * held in `required` and `invalid`.
 */
package com.privifen.eldercaremanager.ui.main

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.*
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.util.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class RecordTest {

    // Both fields are set by open(), which every test calls first.
    private lateinit var main: MainActivity
    private lateinit var v: View
    // Literal toast texts the record screen shows; they are compared with the exact strings.
    private val required = "请先选择必填项"
    private val invalid = "数值无效，请检查后重新输入"

    private fun open() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.selectTab(2)
        ShadowLooper.idleMainLooper()
        v = main.supportFragmentManager.fragments.single { it is RecordFragment }.requireView()
    }

    // Collects every view of type c depth-first, the root included, in view order; this order
    // decides which value goes into which field in submit.
    private fun <T : View> all(root: View, c: Class<T>): List<T> = listOfNotNull(c.takeIf { it.isInstance(root) }?.cast(root)) +
        if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it), c) } else emptyList()

    // Idling after the click lets posted UI updates and dialogs appear before the next check.
    private fun tap(id: Int) = v.findViewById<View>(id).performClick().also { ShadowLooper.idleMainLooper() }
    private fun text(id: Int) = v.findViewById<TextView>(id).text.toString()
    // The label must match exactly one TextView under root, or single throws.
    private fun tapText(root: View, label: String) = all(root, TextView::class.java).single { it.text == label }.performClick()
    private fun chip(group: Int, label: String) = tapText(v.findViewById(group), label)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun shown(id: Int) = v.findViewById<View>(id).visibility == View.VISIBLE
    private fun counter(n: Int) = assertEquals("今日已完成 $n/5 项", text(R.id.rec_counter))
    // The cast throws if the latest dialog is not a framework AlertDialog.
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun submit(vararg values: String) {
        // With fewer values than fields, only the leading fields are filled; submit() with none
        // just confirms.
        all(dialog().window!!.decorView, EditText::class.java).zip(values).forEach { (e, s) -> e.setText(s) }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun observationNeedsThreeChips() {
        open()
        chip(R.id.rec_mood_group, "平静")
        chip(R.id.rec_appetite_group, "很好")
        // Spaces around the note are trimmed when it is stored.
        v.findViewById<EditText>(R.id.rec_obs_note).setText(" 午睡后精神好 ")
        tap(R.id.rec_obs_save)
        // Two of the three required chip groups are not enough.
        assertEquals(required, toast())
        assertNull(ObservationStore.todayObservation())

        chip(R.id.rec_activity_group, "卧床")
        tap(R.id.rec_obs_save)
        val o = ObservationStore.todayObservation()!!
        assertEquals(listOf("平静", "很好", "卧床", "午睡后精神好"), listOf(o.mood, o.appetite, o.activity, o.note))
        counter(1)

        // Once any water is stored, the reloaded tab counts water as a finished item.
        WaterIntakeStore.addWater(150)
        main.selectTab(0); main.selectTab(2)
        ShadowLooper.idleMainLooper()
        counter(2)
    }

    @Test
    fun medicineAddCheckInDelete() {
        open()
        // A blank name is rejected before the period check, which rejects a name with no period
        // chosen.
        tap(R.id.rec_med_add); submit("  ")
        assertEquals("请填写药品名称", toast())
        tap(R.id.rec_med_add); submit("阿司匹林")
        assertEquals("请至少选择一个服药时段", toast())
        assertFalse(MedicineStore.hasMedicines())

        tap(R.id.rec_med_add)
        tapText(dialog().window!!.decorView, "早晨")
        tapText(dialog().window!!.decorView, "睡前")
        // Morning and bedtime are ticked, so only those two flags are true and the medicine has
        // two doses for today.
        submit(" 阿司匹林 ", "1 片")
        val m = MedicineStore.getMedicineList().single()
        assertEquals(listOf("阿司匹林", "1 片", true, false, false, true),
            listOf(m.name, m.dosage, m.periodMorning, m.periodNoon, m.periodEvening, m.periodNight))
        // Taking one of the two doses shows 1/2 and leaves the counter at 0; the item counts only
        // once both doses are taken.
        tapText(v.findViewById(R.id.rec_med_periods), "早晨")
        assertEquals("今日已服 1/2", text(R.id.rec_med_progress))
        counter(0)
        tapText(v.findViewById(R.id.rec_med_periods), "睡前")
        counter(1)

        // The delete confirmation has no input, so submit() just presses OK; the empty placeholder
        // then returns.
        tap(R.id.rec_med_delete); submit()
        assertTrue(shown(R.id.rec_med_empty))
        counter(0)
    }

    @Test
    fun waterAddCustomReset() {
        open()
        tap(R.id.rec_water_add_100); tap(R.id.rec_water_add_200); tap(R.id.rec_water_add_300)
        // 100 + 200 + 300 = 600 ml, shown with 40 as the bar's progress.
        assertEquals("600 ml", text(R.id.rec_water_value))
        assertEquals(40, v.findViewById<ProgressBar>(R.id.rec_water_progress).progress)
        // 0 ml is rejected as invalid.
        tap(R.id.rec_water_add_custom); submit("0")
        assertEquals(invalid, toast())
        tap(R.id.rec_water_add_custom); submit("1000")
        assertEquals("1600 ml", text(R.id.rec_water_value))
        // 1600 ml still shows 100, so the bar does not go past full.
        assertEquals(100, v.findViewById<ProgressBar>(R.id.rec_water_progress).progress)
        tap(R.id.rec_water_reset); submit()
        assertEquals(0, WaterIntakeStore.getTodayWaterMl())
    }

    @Test
    fun vitalsDialogRanges() {
        open()
        // Each pair is just outside the accepted range: systolic 49 and 261, diastolic 29 and 201,
        // and "120/" splits into "120" and an empty diastolic.
        for (bp in listOf("49/80", "261/80", "120/29", "120/201", "120/")) {
            tap(R.id.rec_vitals_bp); submit(*bp.split("/").toTypedArray())
            assertEquals(invalid, toast())
        }
        tap(R.id.rec_vitals_glucose); submit("40.1")
        assertEquals(invalid, toast())
        assertFalse(VitalsStore.isAnyVitalRecordedToday())
        // 260/30 sits on the accepted edges and is saved.
        tap(R.id.rec_vitals_bp); submit("260", "30")
        tap(R.id.rec_vitals_glucose); submit("5.6")
        assertEquals("260/30 mmHg", text(R.id.rec_vitals_bp_value))
        assertEquals("5.6 mmol/L", text(R.id.rec_vitals_glucose_value))
        // Blood pressure and glucose together raise the counter by only one item.
        counter(1)
    }

    @Test
    fun dietPainSleepAndHistory() {
        open()
        assertTrue(shown(R.id.rec_history_empty))
        v.findViewById<SeekBar>(R.id.rec_pain_seek).progress = 6
        // The seek bar's progress is shown directly as the pain level.
        assertEquals("疼痛程度：6", text(R.id.rec_pain_level))
        tap(R.id.rec_pain_save)
        // Saving pain needs a body part chosen.
        assertEquals(required, toast())
        chip(R.id.rec_pain_part_group, "腰背")
        tap(R.id.rec_pain_save)

        v.findViewById<SeekBar>(R.id.rec_sleep_seek).progress = 7
        // Progress 7 reads as 7.0 hours.
        assertEquals("睡眠 7.0 小时", text(R.id.rec_sleep_hours))
        chip(R.id.rec_sleep_quality_group, "睡得好")
        tap(R.id.rec_sleep_save)

        chip(R.id.rec_meal_group, "午餐")
        tap(R.id.rec_diet_save)
        // A meal with no appetite choice is rejected.
        assertEquals(required, toast())
        chip(R.id.rec_diet_appetite_group, "偏少")
        v.findViewById<EditText>(R.id.rec_diet_content).setText("米饭 青菜")
        tap(R.id.rec_diet_save)
        // The content field is cleared after a successful save.
        assertEquals("", text(R.id.rec_diet_content))
        // The pain, sleep and diet saves together bring the counter to only 1.
        counter(1)

        // Each history row's first 13 characters are dropped, and the rest is compared as a set,
        // so row order does not matter.
        val rows = all(v.findViewById(R.id.rec_history_container), TextView::class.java).map { it.text.substring(13) }
        assertEquals(setOf("午餐 · 食欲偏少，米饭 青菜", "疼痛（腰背） · 程度 6", "睡眠 · 睡得好，7.0 小时"), rows.toSet())
    }
}
