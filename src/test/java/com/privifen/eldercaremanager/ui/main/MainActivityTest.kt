package com.privifen.eldercaremanager.ui.main

import android.widget.LinearLayout
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.widget.BottomNavTabView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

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
        val mine = fm.fragments.single { it.isVisible }
        assertTrue(mine is MineFragment)
        assertTrue((bar.getChildAt(7) as BottomNavTabView).isSelected)

        activity.navigateToSchedule()
        ShadowLooper.idleMainLooper()
        assertTrue(fm.fragments.single { it.isVisible && it.id == R.id.fragment_container } is CalendarFragment)
        assertTrue(mine.isHidden)
    }
}
