/*
 * Shows a home safety checklist grouped by area, where tapping a row flips that item's saved
 * checked state and the counts update right away. onCreate binds the header views and buttons,
 * renderSections builds one card per ChecklistStore section id with one row per item id, and
 * renderProgress fills the overall counter, percentage, bar and message. ChecklistStore holds the
 * checked states, so every view is redrawn from it rather than from fields in this class. The
 * reset button asks for confirmation before clearing all items and rebuilding both the rows and
 * the progress.
 */
package com.privifen.eldercaremanager.ui.main.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.util.ChecklistStore

/**
 * 「安全检查」：按区显示检查项，点击切换勾选状态，顶部显示总体进度。
 *
 * 持久化：使用 ChecklistStore。
 */
class SafetyChecklistActivity : AppCompatActivity() {

    /**
     * Header views are assigned in onCreate, and renderProgress writes to them, so it must not run
     * before they are found.
     */
    private lateinit var counter: TextView
    private lateinit var percent: TextView
    private lateinit var progress: ProgressBar
    private lateinit var progressDesc: TextView
    private lateinit var sectionsContainer: LinearLayout

    // 每区的标题资源 id（ChecklistStore.SECTION_IDS 的顺序对齐）
    private val sectionTitles = listOf(
        R.string.guidelines_section_living,
        R.string.guidelines_section_bedroom,
        R.string.guidelines_section_bathroom,
        R.string.guidelines_section_corridor,
        R.string.guidelines_section_entrance
    )

    // 每区检查项的标题资源 id（按 ChecklistStore.SECTION_IDS 顺序，每区 3 个）
    private val itemTitles: List<List<Int>> = listOf(
        listOf(R.string.assess_check_item_living_1_title,   R.string.assess_check_item_living_2_title,   R.string.assess_check_item_living_3_title),
        listOf(R.string.assess_check_item_bedroom_1_title,  R.string.assess_check_item_bedroom_2_title,  R.string.assess_check_item_bedroom_3_title),
        listOf(R.string.assess_check_item_bathroom_1_title, R.string.assess_check_item_bathroom_2_title, R.string.assess_check_item_bathroom_3_title),
        listOf(R.string.assess_check_item_corridor_1_title, R.string.assess_check_item_corridor_2_title, R.string.assess_check_item_corridor_3_title),
        listOf(R.string.assess_check_item_entrance_1_title, R.string.assess_check_item_entrance_2_title, R.string.assess_check_item_entrance_3_title)
    )

    // 每区检查项的说明资源 id（与 itemTitles 一一对应）
    private val itemDescs: List<List<Int>> = listOf(
        listOf(R.string.assess_check_item_living_1_desc,   R.string.assess_check_item_living_2_desc,   R.string.assess_check_item_living_3_desc),
        listOf(R.string.assess_check_item_bedroom_1_desc,  R.string.assess_check_item_bedroom_2_desc,  R.string.assess_check_item_bedroom_3_desc),
        listOf(R.string.assess_check_item_bathroom_1_desc, R.string.assess_check_item_bathroom_2_desc, R.string.assess_check_item_bathroom_3_desc),
        listOf(R.string.assess_check_item_corridor_1_desc, R.string.assess_check_item_corridor_2_desc, R.string.assess_check_item_corridor_3_desc),
        listOf(R.string.assess_check_item_entrance_1_desc, R.string.assess_check_item_entrance_2_desc, R.string.assess_check_item_entrance_3_desc)
    )


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safety_checklist)

        counter = findViewById(R.id.sc_kit_counter)
        percent = findViewById(R.id.sc_kit_percent)
        progress = findViewById(R.id.sc_kit_progress)
        progressDesc = findViewById(R.id.sc_kit_progress_desc)
        sectionsContainer = findViewById(R.id.sc_kit_sections)

        findViewById<View>(R.id.sc_kit_back).setOnClickListener { finish() }
        findViewById<View>(R.id.sc_kit_reset).setOnClickListener { confirmReset() }

        renderSections()
        renderProgress()
    }

    // ---------- 渲染 ----------

    private fun renderSections() {
        // Clearing first lets this method run again after a reset without stacking a second copy
        // of every card.
        sectionsContainer.removeAllViews()
        val inflater = LayoutInflater.from(this)

        // sIdx picks from the title and description lists by position, so sectionTitles,
        // itemTitles and itemDescs must list areas in the same order as SECTION_IDS.
        ChecklistStore.SECTION_IDS.forEachIndexed { sIdx, sectionId ->
            // 区标题
            val section = inflater.inflate(
                R.layout.item_safety_checklist_section, sectionsContainer, false
            )
            val sectionTitle = section.findViewById<TextView>(R.id.sc_kit_section_title)
            // If SECTION_IDS has more entries than sectionTitles, the extra cards fall back to the
            // living-room title instead of throwing.
            sectionTitle.setText(sectionTitles.getOrElse(sIdx) {
                R.string.guidelines_section_living
            })
            // Each row's click handler captures this view, so a tap refreshes only this card's
            // count.
            val sectionCount = section.findViewById<TextView>(R.id.sc_kit_section_count)

            // 区内检查项
            val itemsContainer = section.findViewById<LinearLayout>(R.id.sc_kit_section_items)
            // Every section uses the same ITEM_IDS, so each card gets ITEM_IDS.size rows, and iIdx
            // indexes the inner title and description lists.
            ChecklistStore.ITEM_IDS.forEachIndexed { iIdx, itemId ->
                val row = inflater.inflate(R.layout.item_safety_checklist, itemsContainer, false)
                // A missing entry at either level falls back to the first entrance item's strings,
                // e.g. a fourth item id would show that text.
                val t = itemTitles.getOrNull(sIdx)?.getOrNull(iIdx) ?: R.string.assess_check_item_entrance_1_title
                val d = itemDescs.getOrNull(sIdx)?.getOrNull(iIdx) ?: R.string.assess_check_item_entrance_1_desc
                row.findViewById<TextView>(R.id.sc_kit_item_title).setText(t)
                row.findViewById<TextView>(R.id.sc_kit_item_desc).setText(d)

                val box = row.findViewById<View>(R.id.sc_kit_box)
                val boxIcon = row.findViewById<ImageView>(R.id.sc_kit_box_icon)
                // The initial look comes from the stored state, so reopening the screen shows
                // earlier ticks.
                refreshItemRow(box, boxIcon, ChecklistStore.isChecked(sectionId, itemId))

                row.setOnClickListener {
                    // toggleChecked returns the new state, which drives the row directly; then the
                    // overall progress and this section's count are redrawn without rebuilding the
                    // list.
                    val newState = ChecklistStore.toggleChecked(sectionId, itemId)
                    refreshItemRow(box, boxIcon, newState)
                    renderProgress()
                    refreshSectionCount(sectionCount, sectionId)
                }
                itemsContainer.addView(row)
            }
            // This is set once after all rows are added, so the card opens showing the stored
            // count.
            refreshSectionCount(sectionCount, sectionId)
            sectionsContainer.addView(section)
        }
    }

    /**
     * Shows checked over total for one section, where total is the per-section item count, e.g. 2
     * checked with three item ids passes 2 and 3 to the format string.
     */
    private fun refreshSectionCount(sectionCount: TextView, sectionId: String) {
        val checked = ChecklistStore.getSectionCheckedCount(sectionId)
        val total = ChecklistStore.ITEM_IDS.size
        sectionCount.text = getString(R.string.assess_checklist_progress, checked, total)
    }

    /**
     * Checked rows get the gold box and a visible tick, while unchecked rows use GONE so the icon
     * takes no space.
     */
    private fun refreshItemRow(box: View, boxIcon: ImageView, checked: Boolean) {
        if (checked) {
            box.setBackgroundResource(R.drawable.bg_checkbox_checked_gold)
            boxIcon.visibility = View.VISIBLE
        } else {
            box.setBackgroundResource(R.drawable.bg_checkbox_unchecked)
            boxIcon.visibility = View.GONE
        }
    }

    /** 刷新总体进度：计数、百分比、进度条与说明文字 */
    private fun renderProgress() {
        // The count across all sections is read from the store on every call, so it stays correct
        // after toggles and resets.
        val done = ChecklistStore.getTotalCheckedCount()
        // Integer division rounds the percentage down, so 7 done gives 700 / 15 = 46.
        val total = ChecklistStore.TOTAL_ITEMS
        val pct = (done * 100) / total

        counter.text = getString(R.string.assess_checklist_progress, done, total)
        percent.text = getString(R.string.safety_checklist_percent, pct)
        progress.progress = pct

        // 说明文字根据完成度变化
        progressDesc.text = when (done) {
            // done is compared with total as a value: 0 gives the empty message, a full count
            // gives the finished one, and anything between gives the partial message with the
            // remaining count, e.g. total 10 and done 7 passes 3.
            0 -> getString(R.string.safety_checklist_progress_none)
            total -> getString(R.string.safety_checklist_progress_all)
            else -> getString(R.string.safety_checklist_progress_partial, total - done)
        }
    }

    // ---------- 操作 ----------

    private fun confirmReset() {
        // The negative button has no listener, so cancelling only closes the dialog and leaves the
        // store unchanged.
        AlertDialog.Builder(this)
            .setTitle(R.string.safety_checklist_reset)
            .setMessage(R.string.safety_checklist_reset_msg)
            .setNegativeButton(R.string.record_cancel, null)
            .setPositiveButton(R.string.record_confirm) { _, _ ->
                // 将所有检查项设为未勾选
                ChecklistStore.SECTION_IDS.forEach { s ->
                    ChecklistStore.ITEM_IDS.forEach { i ->
                        ChecklistStore.setChecked(s, i, false)
                    }
                }
                // Rows keep the look they had when they were built, so after every section and
                // item pair is cleared the whole list is rebuilt, not just the progress.
                renderSections()
                renderProgress()
            }
            .show()
    }
}
