/*
 * Drives the vitals recording screen end to end under Robolectric. Each test reaches
 * VitalsRecordActivity the way a user would: it opens MainActivity, switches to tab 3, clicks the
 * quick-vitals entry, and builds the activity from the intent that click started. The helpers type
 * into fields, click and then drain the main looper, and read history rows only after the list
 * adapter holds what VitalsStore returns for the visible type. The first test expects the store to
 * start with no records. The second seeds one record itself and counts records straight from
 * VitalsStore.
 */
package com.privifen.eldercaremanager.ui.main.home

import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.main.MainActivity
import com.privifen.eldercaremanager.util.VitalsStore
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.text.SimpleDateFormat
import java.util.*
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VitalsRecordTest {

    /**
     * Set only by open(), so open() must run before any helper that reads it.
     */
    private lateinit var a: VitalsRecordActivity

    private fun open() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.selectTab(3)
        ShadowLooper.idleMainLooper()
        main.findViewById<View>(R.id.rj_quick_vitals).performClick()
        // nextStartedActivity hands over the intent the click recorded and removes it from the
        // queue, so the activity gets the same extras the real flow passes.
        a = Robolectric.buildActivity(VitalsRecordActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun type(id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
    /**
     * Each click drains the looper, so toasts, dialogs and list updates posted by the click exist
     * before the test asserts on them.
     */
    private fun tap(id: Int) = a.findViewById<View>(id).performClick().also { ShadowLooper.idleMainLooper() }
    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false.
     */
    private fun shown(id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    private fun row(i: Int): View {
        val list = a.findViewById<RecyclerView>(R.id.rv_history)
        // The expected list follows whichever input panel is showing: "bp" while input_bp is
        // visible, "glucose" otherwise.
        val stored = VitalsStore.getHistoryByType(if (shown(R.id.input_bp)) "bp" else "glucose")
        // ListAdapter diffs on a background thread: wait until it holds the stored list, then let
        // the list lay out and finish its animations.
        var tries = 0
        // Waits at most 100 rounds of 20 ms, about 2 s, then goes on even if the lists never
        // matched. getChildAt may then return null.
        while ((list.adapter as VitalRecordAdapter).currentList != stored && tries++ < 100) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        // Advancing the clock one second lets pending layout and item animations run to the end.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The index is a layout child index, not an adapter position.
        return list.getChildAt(i)
    }
    /**
     * Every rejected input is expected to show this one message.
     */
    private fun invalid() = a.getString(R.string.vitals_input_invalid)
    private fun rowValue(i: Int) = row(i).findViewById<TextView>(R.id.item_value).text.toString()

    @Test
    fun savesListsAndChartsBothTypes() {
        open()
        val chart = a.findViewById<WebView>(R.id.webview_chart)
        assertEquals("file:///android_asset/vitals_chart.html", shadowOf(chart).lastLoadedUrl)
        // The test fires onPageFinished itself, so the activity acts as if the chart page had
        // loaded.
        shadowOf(chart).webViewClient.onPageFinished(chart, shadowOf(chart).lastLoadedUrl)
        assertTrue(shown(R.id.tv_empty))

        // The note is padded with spaces; the row check below expects it trimmed.
        type(R.id.et_systolic, "120"); type(R.id.et_diastolic, "80"); type(R.id.et_note_bp, " 晨起 ")
        tap(R.id.btn_save_bp)
        assertEquals(a.getString(R.string.vitals_save_success), ShadowToast.getTextOfLatestToast())
        assertFalse(shown(R.id.tv_empty))
        assertEquals("120 / 80 mmHg", rowValue(0))
        assertEquals("晨起", row(0).findViewById<TextView>(R.id.item_note).text.toString())
        val today = SimpleDateFormat("MM-dd", Locale.getDefault()).format(Date())
        // The last script call ends with the JSON point list and the type argument, so the newest
        // point must be today's 120/80 under an MM-dd label.
        assertTrue(shadowOf(chart).lastEvaluatedJavascript.endsWith("{\"date\":\"$today\",\"sys\":120,\"dia\":80}], 'bp')"))

        tap(R.id.tab_glucose)
        // History and empty state are per type: the saved bp record does not show on the glucose
        // tab.
        assertTrue(shown(R.id.input_glucose) && !shown(R.id.input_bp) && shown(R.id.tv_empty))
        type(R.id.et_glucose, "5.6")
        tap(R.id.btn_save_glucose)
        assertEquals("5.6 mmol/L", rowValue(0))
        assertTrue(shadowOf(chart).lastEvaluatedJavascript.endsWith("\"glucose\":5.6}], 'glucose')"))
    }

    @Test
    fun rejectsOutOfRangeAndDeleteAsksFirst() {
        // Seeded before open(), so the list starts with one row and the store count starts at 1.
        VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = 130, diastolic = 85))
        open()
        // Each pair has one field out of range or blank, and every one must be refused with the
        // same toast.
        for ((sys, dia) in listOf("49" to "80", "130" to "201", "" to "80")) {
            type(R.id.et_systolic, sys); type(R.id.et_diastolic, dia); tap(R.id.btn_save_bp)
            assertEquals(invalid(), ShadowToast.getTextOfLatestToast())
        }
        tap(R.id.tab_glucose)
        type(R.id.et_glucose, "40.1"); tap(R.id.btn_save_glucose)
        assertEquals(invalid(), ShadowToast.getTextOfLatestToast())
        // The count is still the seeded one, so none of the four refused saves wrote anything.
        assertEquals(1, VitalsStore.getAllVitals().size)

        tap(R.id.tab_bp)
        // Cancel runs first, and the count check at the top of the second pass proves it kept the
        // record. Confirm then removes it.
        for (button in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            assertEquals(1, VitalsStore.getAllVitals().size)
            row(0).findViewById<View>(R.id.item_delete).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            ShadowLooper.idleMainLooper()
        }
        // With the only record gone, the store is empty and the list falls back to its empty view.
        assertTrue(VitalsStore.getAllVitals().isEmpty())
        assertTrue(shown(R.id.tv_empty))
    }
}
