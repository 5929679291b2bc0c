/*
 * Drives MainActivity to its profile tab under Robolectric and follows each screen the tab opens:
 * profile editing, emergency contacts, the weekly report and the routine sheet. Each test first
 * seeds stores such as ProfileStore, VitalsStore or RoutineStore, then opens the tab. It taps
 * views, reads the intent the tap recorded, builds the target activity from that intent, and
 * checks toasts, store contents and shown text. The helpers share the `main` controller, so
 * openProfileTab must run before `tab` or `open` is used. Pausing and resuming a controller is how
 * a test makes a screen reread the stores.
 */
package com.privifen.eldercaremanager.ui.main

import android.app.Activity
import android.content.ClipboardManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.*
import androidx.core.view.children
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.main.home.*
import com.privifen.eldercaremanager.ui.profile.*
import com.privifen.eldercaremanager.ui.widget.RangeSliderView
import com.privifen.eldercaremanager.util.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ProfileTabTest {

    /**
     * Assigned only by openProfileTab; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var main: ActivityController<MainActivity>
    /**
     * Looked up again on every read, so after a pause/resume it returns the current fragment's
     * view; `single` throws unless exactly one ProfileFragment exists.
     */
    private val tab get() = main.get().supportFragmentManager.fragments.single { it is ProfileFragment }.requireView()

    private fun openProfileTab() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Idling runs the pending fragment transaction, so the profile view exists before any
        // findViewById.
        main.get().selectTab(6)
        ShadowLooper.idleMainLooper()
    }

    /** Taps [id] (in the tab or [from]) and starts the activity it asked for. */
    private fun <T : Activity> open(id: Int, cls: Class<T>, from: Activity? = null): ActivityController<T> {
        (from?.window?.decorView ?: tab).findViewById<View>(id).performClick()
        // The click only records the intent on the shadow of `from`, or of main when `from` is
        // null; no activity starts until it is built below.
        val intent = shadowOf(from ?: main.get()).nextStartedActivity
        // A tap that opens the wrong screen fails here, before anything is built from its intent.
        assertEquals(cls.name, intent.component!!.className)
        // Building from the recorded intent keeps any extras the tapped screen attached.
        return Robolectric.buildActivity(cls, intent).setup()
    }

    private fun View.t(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.t(id: Int) = window.decorView.t(id)
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun Activity.tap(id: Int): String? {
        findViewById<View>(id).performClick()
        // Robolectric keeps the last toast shown, so a tap that shows none returns the text of an
        // earlier toast.
        return ShadowToast.getTextOfLatestToast()?.toString()
    }

    @Test
    fun profileEditRequiresNameThenSavesAndShows() {
        // The age is stored before the tab opens, so the setup screen starts with "80" already
        // filled in.
        ProfileStore.setAge("80")
        openProfileTab()
        assertEquals(main.get().getString(R.string.profile_empty_name), tab.t(R.id.pf_name))
        val view = open(R.id.pf_edit, ProfileViewActivity::class.java)
        val setup = open(R.id.tv_edit, ProfileSetupActivity::class.java, view.get()).get()
        assertEquals("80", setup.t(R.id.et_age))

        // A name of only spaces is rejected, and the gender typed with it is not saved either.
        setup.type(R.id.et_name, "   ")
        setup.type(R.id.et_gender, "女")
        assertEquals(setup.getString(R.string.profile_toast_name_required), setup.tap(R.id.btn_save))
        assertEquals("" to "", ProfileStore.getName() to ProfileStore.getGender())
        assertFalse(setup.isFinishing || ProfileStore.isProfileFilled())

        // Spaces around the name are trimmed before saving, as the assertion below shows.
        setup.type(R.id.et_name, " 王秀兰 ")
        setup.tap(R.id.btn_save)
        assertTrue(setup.isFinishing && ProfileStore.isProfileFilled())
        assertEquals("王秀兰" to "女", ProfileStore.getName() to ProfileStore.getGender())

        // After a resume the view screen shows age and gender together, so age "80" and gender "女"
        // read "80岁 女".
        view.pause().resume()
        assertEquals("王秀兰" to "80岁 女", view.get().t(R.id.tv_pv_name) to view.get().t(R.id.tv_pv_age_gender))
        main.pause().resume()
        assertEquals("王秀兰", tab.t(R.id.pf_name))
    }

    @Test
    fun emergencyContactEditChecksInputThenSaves() {
        openProfileTab()
        val e = open(R.id.pf_contacts_add, EmergencyContactEditActivity::class.java).get()
        // The ids line up with the positional arguments of save: name, relation and phone of
        // contact 1, then of contact 2.
        val ids = listOf(R.id.ece_name1, R.id.ece_relation1, R.id.ece_phone1, R.id.ece_name2, R.id.ece_relation2, R.id.ece_phone2)
        fun save(vararg f: String): String? {
            // zip stops at the shorter list, so each call passes all six values to clear the
            // fields left over from the last call.
            ids.zip(f).forEach { (id, s) -> e.type(id, s) }
            return e.tap(R.id.ece_save)
        }
        val needOne = e.getString(R.string.emergency_contact_need_one)
        assertEquals(needOne, save(" ", "", "", "", "", ""))
        assertEquals(needOne, save("王明", "儿子", "", "", "", ""))
        // Contact 1 is complete here, yet a second contact holding only a relation still gets the
        // need-one toast.
        assertEquals(needOne, save("王明", "儿子", "13800138000", "", "女儿", ""))
        // A 10-digit phone gets the invalid-phone toast instead.
        assertEquals(e.getString(R.string.emergency_contact_phone_invalid), save("王明", "", "1380013800", "", "", ""))
        assertFalse(e.isFinishing || ProfileStore.getContact1Name().isNotEmpty())

        // Contact 1 has no relation, and its card line below shows no parentheses; contact 2's
        // relation appears as "(女儿)".
        assertEquals(e.getString(R.string.emergency_contact_saved), save("王明", "", "13800138000", "李芳", "女儿", "13900139000"))
        assertTrue(e.isFinishing && ProfileStore.getContact1Phone() == "13800138000")
        val card = open(R.id.pf_sec_contacts, EmergencyContactActivity::class.java).get()
        assertEquals("王明 13800138000" to "李芳 (女儿) 13900139000", card.t(R.id.tv_c1) to card.t(R.id.tv_c2))
    }

    @Test
    fun weeklyReportCountsThisWeekAndCopies() {
        ProfileStore.setName("王秀兰")
        // Each call stores one blood-pressure vital dated `daysAgo` days before now.
        fun bp(s: Int, d: Int, daysAgo: Int) = VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = s,
            diastolic = d, createdAt = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -daysAgo) }.timeInMillis))
        // Only the readings from 0 and 6 days ago are counted: average systolic (150+140)/2 = 145,
        // diastolic (90+80)/2 = 85, maximum 150. The 190/110 reading from 7 days ago would have
        // raised that maximum.
        bp(150, 90, 0); bp(140, 80, 6); bp(190, 110, 7)
        FallAssessmentStore.saveAssessment(FallAssessmentStore.FallAssessment(checkedIds = setOf(1, 2, 3), totalScore = 3, riskLevel = "中危"))
        openProfileTab()
        val a = open(R.id.pf_tool_weekly, WeeklyReportActivity::class.java).get()
        val report = a.t(R.id.tv_report_content)
        // Each line is checked as a substring, so the order and the rest of the report are not
        // fixed by this test.
        listOf("长辈：王秀兰", "血压：2 次，平均 145/85 mmHg，最高收缩压 150", "血糖：本周无记录",
            "跌倒风险：中危（3/10，", "认知能力：尚未评估").forEach { assertTrue(it, report.contains(it)) }

        assertEquals(a.getString(R.string.weekly_report_copied), a.tap(R.id.btn_copy_report))
        // The clipboard holds exactly the text the report shows.
        assertEquals(report, a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun routineSheetSavesSliderTimesAndWeekRate() {
        // Seven logged days before this week do not count toward the week rate.
        for (d in 7..13) RoutineStore.logHit(String.format("%tF", Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -d) }))
        openProfileTab()
        tab.findViewById<View>(R.id.pf_routine_edit).performClick()
        ShadowLooper.idleMainLooper()
        val fm = main.get().supportFragmentManager
        // The sheet is a fragment tagged "routine_edit", and the sliders are looked for only among
        // its root's direct children.
        val root = fm.findFragmentByTag("routine_edit")!!.requireView() as ViewGroup
        val sliders = root.children.filterIsInstance<RangeSliderView>().toList()
        // These are the default times before any drag.
        assertEquals(listOf("07:00", "13:00", "21:00"), sliders.map { it.formatHm() })

        // A DOWN and an UP at the same x, at y = 10, move the thumb to that spot.
        fun drag(v: View, x: Float) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
            .forEach { v.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, 10f, 0)) }
        // Half the slider width lands on 12:00.
        drag(sliders[1], sliders[1].width / 2f)  // mid-day
        drag(sliders[2], sliders[2].width + 50f) // past the end stops at 23:59
        // The save button is the root's last child.
        root.getChildAt(root.childCount - 1).performClick()
        ShadowLooper.idleMainLooper()

        // The untouched first slider keeps 07:00.
        assertEquals(RoutineConfig("07:00", "12:00", "23:59"), RoutineStore.getConfig())
        // Saving dismisses the sheet.
        assertNull(fm.findFragmentByTag("routine_edit"))
        assertEquals(main.get().getString(R.string.routine_summary_fmt, "07:00", "12:00", "23:59"), tab.t(R.id.pf_routine_summary))
        // 100 × 1/7 ≈ 14.3, which the bar shows as 14.
        assertEquals(14, tab.findViewById<ProgressBar>(R.id.pf_routine_progress).progress) // 1/7 days
    }
}
