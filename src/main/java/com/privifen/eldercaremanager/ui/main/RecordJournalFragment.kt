/*
 * Shows a records tab whose segmented control switches between a newest-first list of observations
 * and diary entries and a grid of care-matrix values. onViewCreated finds the list and table,
 * wires the segment and the quick-action buttons, and fills both views. onResume and
 * onHiddenChanged rebuild both, so store changes appear when the page comes back. The list is
 * rebuilt by reading ObservationStore and JournalEntryStore into FlowRow values, sorting them and
 * installing a fresh adapter; the matrix is rebuilt by clearing the table and re-adding rows from
 * CareMatrixStore.
 */
package com.privifen.eldercaremanager.ui.main

import android.content.Intent
import android.os.Bundle
import android.transition.TransitionInflater
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.main.home.VitalsRecordActivity
import com.privifen.eldercaremanager.ui.main.record.DiarySheet
import com.privifen.eldercaremanager.ui.main.record.ObservationSheet
import com.privifen.eldercaremanager.ui.widget.SegmentedControl
import com.privifen.eldercaremanager.ui.widget.TabFragmentShell
import com.privifen.eldercaremanager.util.CareMatrixStore
import com.privifen.eldercaremanager.util.JournalEntryStore
import com.privifen.eldercaremanager.util.ObservationFormat
import com.privifen.eldercaremanager.util.ObservationStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Records page: observations, diaries, care matrix.
 */
class RecordJournalFragment : Fragment() {

    /**
     * Kept as fields so the refresh methods can reach them from lifecycle and sheet callbacks;
     * both stay null until onViewCreated assigns them, and refreshes before then do nothing.
     */
    private var flowList: RecyclerView? = null
    private var matrixTable: TableLayout? = null

    /**
     * EMPTY marks the single placeholder row added only when both stores return nothing.
     */
    private enum class FlowKind { OBSERVATION, DIARY, EMPTY }

    /**
     * sortKey is a creation time in milliseconds used for newest-first ordering; a blank typeLabel
     * hides the type view, and a blank meta is shown as a dash.
     */
    private data class FlowRow(
        val kind: FlowKind,
        val sortKey: Long,
        val dateLabel: String,
        val typeLabel: String,
        val body: String,
        val meta: String
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return TabFragmentShell.inflateWrapped(
            inflater,
            container,
            R.layout.fragment_record_journal,
            R.drawable.bg_tab_record
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        TabFragmentShell.attachPromo(
            view,
            R.drawable.img_tab_promo_med,
            R.string.tab_promo_med_title,
            R.string.tab_promo_med_subtitle
        )

        val segment = view.findViewById<SegmentedControl>(R.id.rj_segment)
        // The order of this list fixes the indexes switchView tests: 0 is the flow list and 1 is
        // the matrix.
        segment.setSegments(
            listOf(getString(R.string.rj_mode_observation), getString(R.string.rj_mode_matrix)),
            0
        )

        flowList = view.findViewById(R.id.rj_flow_list)
        val matrixScroll = view.findViewById<HorizontalScrollView>(R.id.rj_matrix_scroll)
        matrixTable = view.findViewById(R.id.rj_matrix_table)
        // The RecyclerView needs a layout manager before refreshFlow sets an adapter, or it lays
        // out no rows.
        flowList?.layoutManager = LinearLayoutManager(requireContext())

        segment.setOnSelectionChanged { index ->
            switchView(matrixScroll, view, index)
        }

        // Both views are filled up front, so a segment switch only toggles visibility and loads no
        // data.
        refreshFlow()
        matrixTable?.let { refreshMatrix(it) }
        wireQuickActions()
    }

    /**
     * Both transitions are inflated on every switch because addTarget changes the transition it is
     * called on, so reusing one would keep the targets of earlier switches.
     */
    private fun switchView(matrixScroll: HorizontalScrollView, host: View, index: Int) {
        val slideRight = TransitionInflater.from(requireContext())
            .inflateTransition(android.R.transition.slide_right)
        val slideLeft = TransitionInflater.from(requireContext())
            .inflateTransition(android.R.transition.slide_left)

        // The view shown slides in from the right and the one hidden slides out to the left.
        TransitionManager.beginDelayedTransition(
            host.findViewById(R.id.rj_view_host),
            TransitionSet()
                .addTransition(slideRight.addTarget(if (index == 0) flowList else matrixScroll))
                .addTransition(slideLeft.addTarget(if (index == 0) matrixScroll else flowList))
        )
        // Any index other than 0 hides the list and only index 1 shows the matrix, so an index
        // outside 0..1 would hide both.
        flowList?.visibility = if (index == 0) View.VISIBLE else View.GONE
        matrixScroll.visibility = if (index == 1) View.VISIBLE else View.GONE
    }

    /**
     * Rebuilds both views on each resume, so entries written while another screen was on top, such
     * as the vitals activity, show up here.
     */
    override fun onResume() {
        super.onResume()
        refreshFlow()
        matrixTable?.let { refreshMatrix(it) }
    }

    /**
     * show/hide 不会触发 onResume，须单独刷新。
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            refreshFlow()
            matrixTable?.let { refreshMatrix(it) }
        }
    }

    private fun wireQuickActions() {
        // getView is already set when onViewCreated calls this; if it were null, no buttons would
        // get listeners.
        val v = view ?: return
        v.findViewById<View>(R.id.rj_quick_obs).setOnClickListener {
            // The sheets call back into refreshFlow, so the list is rebuilt without waiting for
            // onResume; the vitals action below relies on onResume instead.
            ObservationSheet.show(this) { refreshFlow() }
        }
        v.findViewById<View>(R.id.rj_quick_diary).setOnClickListener {
            DiarySheet.show(this) { refreshFlow() }
        }
        v.findViewById<View>(R.id.rj_quick_vitals).setOnClickListener {
            startActivity(Intent(requireContext(), VitalsRecordActivity::class.java))
        }
    }

    /**
     * Days are labelled by comparing formatted yyyy-MM-dd strings with today's and yesterday's.
     * Yesterday is now minus 86,400,000 ms, so at 10:00 on the 5th it formats as the 4th and
     * entries from the 4th read as yesterday.
     */
    private fun buildFlowItems(): List<FlowRow> {
        val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        val todayStr = dayFmt.format(Date())
        val yDay = System.currentTimeMillis() - 86400000L
        val yStr = dayFmt.format(Date(yDay))

        val out = ArrayList<FlowRow>()
        for (o in ObservationStore.getAll()) {
            val ds = dayFmt.format(Date(o.createdAt)).let {
                when (it) {
                    todayStr -> getString(R.string.record_today)
                    yStr -> getString(R.string.record_yesterday)
                    else -> it
                }
            }
            out.add(
                FlowRow(
                    kind = FlowKind.OBSERVATION,
                    sortKey = o.createdAt,
                    dateLabel = "$ds ${timeFmt.format(Date(o.createdAt))}",
                    typeLabel = getString(R.string.rj_flow_type_obs),
                    body = ObservationFormat.toFlowBody(requireContext(), o),
                    meta = o.mood
                )
            )
        }

        for (e in JournalEntryStore.getAll()) {
            // Diary rows match on their stored date string, which only gets the today or yesterday
            // label if it uses the same yyyy-MM-dd form; the time still comes from createdAt.
            val ds = when (e.date) {
                todayStr -> getString(R.string.record_today)
                yStr -> getString(R.string.record_yesterday)
                else -> e.date
            }
            // A summary "A" with a blank detail and follow-ups x and y gives "A", a newline, then
            // the rj_flow_follow text with "x" and "y" joined by the separator.
            val body = buildString {
                append(e.summary)
                if (e.detail.isNotBlank()) append("\n").append(e.detail)
                if (e.followUps.isNotEmpty()) {
                    append("\n").append(getString(R.string.rj_flow_follow, e.followUps.joinToString("、")))
                }
            }
            out.add(
                FlowRow(
                    kind = FlowKind.DIARY,
                    sortKey = e.createdAt,
                    dateLabel = "$ds ${timeFmt.format(Date(e.createdAt))}",
                    typeLabel = e.type,
                    body = body,
                    meta = e.mood
                )
            )
        }

        // The placeholder is added only when no real rows exist, so its sortKey of 0 never sorts
        // among real entries.
        if (out.isEmpty()) {
            out.add(
                FlowRow(
                    kind = FlowKind.EMPTY,
                    sortKey = 0L,
                    dateLabel = getString(R.string.record_today),
                    typeLabel = "",
                    body = getString(R.string.rj_empty_note),
                    meta = ""
                )
            )
        }

        // sortedByDescending is stable, so rows with equal createdAt keep observations ahead of
        // diaries.
        return out.sortedByDescending { it.sortKey }
    }

    private fun refreshFlow() {
        val list = flowList ?: return
        val items = buildFlowItems()
        // A new adapter capturing this items list replaces the old one on every refresh, so all
        // visible rows are rebound instead of diffed.
        list.adapter = object : RecyclerView.Adapter<VH>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_record_journal_row, parent, false)
                return VH(v)
            }

            override fun onBindViewHolder(holder: VH, position: Int) {
                val row = items[position]
                holder.date.text = row.dateLabel
                holder.body.text = row.body
                holder.mood.text = row.meta.ifBlank { "—" }
                if (row.typeLabel.isBlank()) {
                    holder.type.visibility = View.GONE
                } else {
                    holder.type.visibility = View.VISIBLE
                    holder.type.text = row.typeLabel
                }
                // A recycled holder may still be expanded from its last row.
                holder.body.maxLines = 3
                holder.body.setOnClickListener {
                    // A body with more than 3 lines counts as expanded: one tap sets 30 lines and
                    // the next tap returns it to 3. The expanded state is not stored per row.
                    val expanded = holder.body.maxLines > 3
                    holder.body.maxLines = if (expanded) 3 else 30
                }
            }

            override fun getItemCount() = items.size
        }
        // Scrolls back to the top so the newest entry is visible after each rebuild.
        list.scrollToPosition(0)
    }

    private fun refreshMatrix(table: TableLayout) {
        // Cleared first because this runs on every resume and unhide; without it the header and
        // rows would be added again.
        table.removeAllViews()
        val periods = listOf("早", "午", "晚", "夜")
        val dims = listOf("饮水", "服药", "血压", "情绪")
        // Keys join dimension then period, matching the dim + p lookup below; if two records share
        // a key, associateBy keeps the later one from getAll.
        val matrix = CareMatrixStore.getAll().associateBy { it.dimension + it.period }

        // The header has a leading label cell plus one cell per period, giving five columns that
        // line up with each dimension row.
        val head = TableRow(requireContext())
        for (label in listOf("项目") + periods) {
            val tv = TextView(requireContext()).apply {
                text = label
                // setPadding takes pixels, so the cell spacing does not scale with screen density;
                // only header cells get the bg_card background.
                setPadding(24, 24, 24, 24)
                setBackgroundResource(R.drawable.bg_card)
                textSize = 13f
                setTextColor(requireContext().getColor(R.color.text_dark))
            }
            head.addView(tv)
        }
        table.addView(head)

        for (dim in dims) {
            val row = TableRow(requireContext())
            row.addView(TextView(requireContext()).apply {
                text = dim
                setPadding(24, 24, 24, 24)
                textSize = 13f
            })
            for (p in periods) {
                row.addView(TextView(requireContext()).apply {
                    // A dimension and period pair with no stored record shows a dash.
                    text = matrix[dim + p]?.value ?: "—"
                    setPadding(24, 24, 24, 24)
                    textSize = 13f
                })
            }
            table.addView(row)
        }
    }

    /**
     * The holder looks up its four views once when created, so binding only sets text and
     * visibility.
     */
    private class VH(v: View) : RecyclerView.ViewHolder(v) {
        val date: TextView = v.findViewById(R.id.rjr_date)
        val type: TextView = v.findViewById(R.id.rjr_type)
        val body: TextView = v.findViewById(R.id.rjr_body)
        val mood: TextView = v.findViewById(R.id.rjr_mood)
    }
}
