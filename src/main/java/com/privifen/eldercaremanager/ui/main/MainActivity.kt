package com.privifen.eldercaremanager.ui.main

import android.os.Bundle
import android.transition.TransitionManager
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.widget.BottomNavTabView

/**
 * 主界面：底部 8 个 Tab，Fragment 以 add/hide/show 切换（各页在 onHiddenChanged 中刷新）。
 */
class MainActivity : AppCompatActivity() {

    private class Tab(val labelRes: Int, val iconRes: Int, val create: () -> Fragment)

    private val tabs = listOf(
        Tab(R.string.tab_workbench, R.drawable.ic_tab_workbench) { WorkbenchFragment() },
        Tab(R.string.tab_calendar, R.drawable.ic_tab_schedule) { CalendarFragment() },
        Tab(R.string.tab_record, R.drawable.ic_tab_record) { RecordFragment() },
        Tab(R.string.tab_records, R.drawable.ic_tab_records) { RecordJournalFragment() },
        Tab(R.string.tab_room, R.drawable.ic_tab_room) { RoomFragment() },
        Tab(R.string.tab_assess, R.drawable.ic_tab_assess) { AssessFragment() },
        Tab(R.string.tab_profile, R.drawable.ic_tab_profile) { ProfileFragment() },
        Tab(R.string.tab_mine, R.drawable.ic_tab_mine) { MineFragment() },
    )

    private val tabViews = mutableListOf<BottomNavTabView>()
    private var currentTab = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val bar = findViewById<LinearLayout>(R.id.bottom_nav)
        tabs.forEachIndexed { index, tab ->
            val tabView = BottomNavTabView(this)
            tabView.bind(tab.iconRes, getString(tab.labelRes))
            tabView.setOnClickListener { selectTab(index) }
            bar.addView(tabView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            tabViews.add(tabView)
        }
        selectTab(savedInstanceState?.getInt(KEY_TAB) ?: 0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB, currentTab)
    }

    fun selectTab(index: Int) {
        if (index == currentTab) return
        // A page that switched its segment hides and shows with a slide; a tab switch within it
        // would be undone by its end, so it ends at once first.
        TransitionManager.endTransitions(findViewById(R.id.fragment_container))
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        fm.findFragmentByTag(tagOf(currentTab))?.let { transaction.hide(it) }
        val existing = fm.findFragmentByTag(tagOf(index))
        if (existing == null) {
            transaction.add(R.id.fragment_container, tabs[index].create(), tagOf(index))
        } else {
            transaction.show(existing)
        }
        transaction.commitNow()
        currentTab = index
        tabViews.forEachIndexed { i, view -> view.isSelected = i == index }
    }

    /** 工作台的房间预览等入口跳到日历（排班）Tab。 */
    fun navigateToSchedule() = selectTab(TAB_CALENDAR)

    private fun tagOf(index: Int) = "tab_$index"

    companion object {
        private const val KEY_TAB = "current_tab"
        const val TAB_CALENDAR = 1
    }
}
