/*
 * Checks MainActivity's tab switching. The bottom bar has eight tabs and the workbench is shown
 * first. Tapping the last tab shows MineFragment and marks that tab selected. navigateToSchedule
 * then shows CalendarFragment, while the fragment shown before is only hidden. The second test
 * switches quickly away and back while a slide animation runs.
 */
package com.privifen.eldercaremanager.ui.main

import android.widget.LinearLayout
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.widget.BottomNavTabView
import com.privifen.eldercaremanager.ui.widget.SegmentedControl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun tabsSwitchFragmentsAndWorkbenchNavigatesToCalendar() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bar = activity.findViewById<LinearLayout>(R.id.bottom_nav)
        assertEquals(8, bar.childCount)
        val fm = activity.supportFragmentManager
        assertTrue(fm.findFragmentById(R.id.fragment_container) is WorkbenchFragment)

        bar.getChildAt(7).performClick()
        ShadowLooper.idleMainLooper()
        // Tab fragments are hidden, not removed, so the visible one has to be picked out of all
        // added fragments.
        val mine = fm.fragments.single { it.isVisible }
        assertTrue(mine is MineFragment)
        assertTrue((bar.getChildAt(7) as BottomNavTabView).isSelected)

        activity.navigateToSchedule()
        ShadowLooper.idleMainLooper()
        // The fragment_container filter ignores visible fragments hosted elsewhere.
        assertTrue(fm.fragments.single { it.isVisible && it.id == R.id.fragment_container } is CalendarFragment)
        assertTrue(mine.isHidden)
    }

    @Test
    fun quickSwitchBackShowsThePageThatSlidOut() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.selectTab(3)
        // Switching the segment makes the Records page slide when it is hidden or shown.
        activity.findViewById<SegmentedControl>(R.id.rj_segment).getChildAt(1).performClick()
        activity.selectTab(4)
        activity.selectTab(3)
        // Two seconds of looper time let the slide animations finish before visibility is checked.
        // The fragments are looked up by their tab_N tags.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val fm = activity.supportFragmentManager
        assertTrue(fm.findFragmentByTag("tab_3")!!.requireView().isShown)
        assertTrue(!fm.findFragmentByTag("tab_4")!!.requireView().isShown)
    }
}
