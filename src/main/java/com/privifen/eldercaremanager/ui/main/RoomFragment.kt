/*
 * Shows four fixed rooms as cards in a two-column grid, each with checklist progress from
 * RoomChecklistStore, and switches between a plain grid mode and a numbered route mode. The
 * routeMode flag is shared by the mode tabs, the click handlers and refreshGrid, which redraws the
 * cards, the route hint and the button text from it. refreshGrid rebuilds everything when the view
 * is created, on each mode tap and on every resume, so progress saved by the other screens shows
 * on return.
 */
package com.privifen.eldercaremanager.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.main.room.RoomInspectionActivity
import com.privifen.eldercaremanager.ui.main.room.RoomRouteGuideActivity
import com.privifen.eldercaremanager.util.RoomChecklistStore
import com.privifen.eldercaremanager.util.RoomRouteStore

class RoomFragment : Fragment() {

    /**
     * Read when a click happens, not when a card is built, so handlers follow the current mode; it
     * lives in the fragment instance, not in saved state.
     */
    private var routeMode = false

    /**
     * List order sets both grid position and route numbers; each id is the RoomChecklistStore key
     * and the EXTRA_ROOM value passed on.
     */
    private val spaces: List<RoomSpace> = listOf(
        RoomSpace("living", R.string.guidelines_section_living, R.drawable.ic_tab_schedule_new),
        RoomSpace("bedroom", R.string.guidelines_section_bedroom, R.drawable.ic_mine_vitals),
        RoomSpace("bathroom", R.string.guidelines_section_bathroom, R.drawable.ic_task_drop),
        RoomSpace("bed", R.string.room_space_bed, R.drawable.ic_icon_clipboard)
    )

    private data class RoomSpace(val id: String, val title: Int, val icon: Int)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_room, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val grid = view.findViewById<GridLayout>(R.id.room_grid)
        val routeHint = view.findViewById<TextView>(R.id.room_route_hint)
        val modeGrid = view.findViewById<TextView>(R.id.room_mode_grid)
        val modeRoute = view.findViewById<TextView>(R.id.room_mode_route)
        val cta = view.findViewById<TextView>(R.id.room_open_checklist)

        // Each tab sets routeMode before calling refreshGrid, which reads it, and swaps the two
        // text colors so the active tab shows dark.
        modeGrid.setOnClickListener {
            routeMode = false
            modeGrid.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_dark))
            modeRoute.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary))
            refreshGrid(grid, routeHint, cta)
        }
        modeRoute.setOnClickListener {
            routeMode = true
            modeRoute.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_dark))
            modeGrid.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary))
            refreshGrid(grid, routeHint, cta)
        }
        // In grid mode the bottom button always opens the living room inspection; in route mode it
        // opens the route guide with no room extra.
        cta.setOnClickListener {
            if (routeMode) {
                startActivity(Intent(requireContext(), RoomRouteGuideActivity::class.java))
            } else {
                startActivity(
                    Intent(requireContext(), RoomInspectionActivity::class.java)
                        .putExtra(RoomInspectionActivity.EXTRA_ROOM, "living")
                        .putExtra(RoomInspectionActivity.EXTRA_TITLE, getString(R.string.guidelines_section_living))
                )
            }
        }
        refreshGrid(grid, routeHint, cta)
    }

    /** Back from an inspection or the route guide, the cards and route hint show the new progress. */
    override fun onResume() {
        super.onResume()
        // With no view there is nothing to redraw; otherwise the three views are looked up again
        // because onViewCreated keeps them only as locals.
        val v = view ?: return
        refreshGrid(v.findViewById(R.id.room_grid), v.findViewById(R.id.room_route_hint), v.findViewById(R.id.room_open_checklist))
    }

    private fun refreshGrid(grid: GridLayout, routeHint: TextView, cta: TextView) {
        // Cleared first so repeated calls replace the cards instead of adding a second set.
        grid.removeAllViews()
        val margin = (6 * resources.displayMetrics.density).toInt()
        spaces.forEachIndexed { index, space ->
            val (done, total) = RoomChecklistStore.getProgress(space.id)
            // Clamped so a count past the total never shows a negative badge: done 5 of 4 gives
            // left 0 and hides the badge.
            val left = (total - done).coerceAtLeast(0)
            val card = layoutInflater.inflate(R.layout.item_room_space_card, grid, false)
            card.findViewById<TextView>(R.id.room_card_title).setText(space.title)
            card.findViewById<ImageView>(R.id.room_card_icon).setImageResource(space.icon)
            card.findViewById<TextView>(R.id.room_card_progress).text =
                getString(R.string.room_progress_fmt, done, total)
            card.findViewById<TextView>(R.id.room_card_badge).apply {
                visibility = if (left > 0) View.VISIBLE else View.GONE
                text = left.toString()
            }
            // The dot is full only when done equals total exactly, so 0 of 0 counts as complete
            // while 5 of 4 stays dimmed.
            card.findViewById<View>(R.id.room_card_dot).alpha = if (done == total) 1f else 0.35f
            // Route mode prefixes a 1-based step number, e.g. index 2 shows "3. " before the
            // bathroom title.
            if (routeMode) {
                card.findViewById<TextView>(R.id.room_card_title).text =
                    "${index + 1}. ${getString(space.title)}"
            }
            card.setOnClickListener {
                if (routeMode) {
                    startActivity(
                        Intent(requireContext(), RoomRouteGuideActivity::class.java)
                            .putExtra(RoomRouteGuideActivity.EXTRA_ROOM, space.id)
                    )
                } else {
                    startActivity(
                        Intent(requireContext(), RoomInspectionActivity::class.java)
                            .putExtra(RoomInspectionActivity.EXTRA_ROOM, space.id)
                            .putExtra(RoomInspectionActivity.EXTRA_TITLE, getString(space.title))
                    )
                }
            }
            // Width 0 with column weight 1 splits the width evenly between two columns; index 3
            // lands at column 1, row 1, completing the 2 by 2 grid.
            val lp = GridLayout.LayoutParams().apply {
                width = 0
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                columnSpec = GridLayout.spec(index % 2, 1f)
                rowSpec = GridLayout.spec(index / 2, 1f)
                setMargins(margin, margin, margin, margin)
            }
            grid.addView(card, lp)
        }
        routeHint.visibility = if (routeMode) View.VISIBLE else View.GONE
        if (routeMode) {
            val next = RoomRouteStore.nextRoom()
            // If the next room id matches no space, the hint names the living room instead.
            val title = spaces.find { it.id == next }?.title ?: R.string.guidelines_section_living
            routeHint.text = getString(
                R.string.room_route_progress,
                RoomRouteStore.progress(),
                getString(title)
            )
        }
        cta.text = getString(
            if (routeMode) R.string.room_start_route else R.string.safety_checklist_title
        )
    }
}
