/*
 * Shows one room's checklist in two views built from the same item list read from
 * RoomChecklistStore: category groups that collapse on a header tap, and a RecyclerView where a
 * left swipe marks an item done. Every change (tap, swipe, note edit) writes to the store first
 * and then calls render, which reads the store again and rebuilds the progress bar and both views
 * from scratch. Finishing the inspection marks every item done, marks the room done in
 * RoomRouteStore and closes the screen. roomId must be set before setupSwipe and render run,
 * because every handler keys its store calls on it.
 */
package com.privifen.eldercaremanager.ui.main.room

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.widget.AppSnackbar
import com.privifen.eldercaremanager.ui.widget.BottomSheetForm
import com.privifen.eldercaremanager.util.RoomChecklistStore
import com.privifen.eldercaremanager.util.RoomInspectItem
import com.privifen.eldercaremanager.util.RoomRouteStore

/**
 * 单房间巡检清单。双形态同源：分组折叠清单 + 左滑即完成。
 */
class RoomInspectionActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_ROOM = "room_id"
        const val EXTRA_TITLE = "room_title"
    }

    /**
     * Read once in onCreate. Every store call in this class uses it as the key.
     */
    lateinit var roomId: String
    private lateinit var progress: ProgressBar
    private lateinit var groups: LinearLayout
    private lateinit var swipeList: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room_inspection)
        // A missing extra is not rejected here; the store is still queried with the resulting key.
        roomId = intent.getStringExtra(EXTRA_ROOM).orEmpty()
        findViewById<TextView>(R.id.ri_title).text =
            intent.getStringExtra(EXTRA_TITLE) ?: getString(R.string.room_inspect_title)
        findViewById<ImageView>(R.id.ri_back).setOnClickListener { finish() }
        progress = findViewById(R.id.ri_progress)
        groups = findViewById(R.id.ri_groups)
        swipeList = findViewById(R.id.ri_swipe_list)
        findViewById<TextView>(R.id.ri_complete).setOnClickListener { completeInspection() }
        // setupSwipe only attaches the touch helper; the adapter it works with is installed by
        // render, which runs again after each change.
        setupSwipe()
        render()
    }

    private fun setupSwipe() {
        swipeList.layoutManager = LinearLayoutManager(this)
        // Drag flags 0 and swipe flag LEFT: rows cannot be dragged, and only a left swipe triggers
        // onSwiped.
        val helper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT
        ) {
            // Returning false means a drag never reorders the list.
            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, t: RecyclerView.ViewHolder) = false
            override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {
                // The adapter built in render only creates RowVH, and onBindViewHolder sets its
                // item before the row can be swiped.
                val item = (vh as RowVH).item
                // A swipe always sets done to true, unlike a tap, which flips it. Swiping a
                // finished item leaves it finished. render then installs a new adapter, which
                // rebuilds the row that was swiped out.
                RoomChecklistStore.toggle(roomId, item.id, true)
                AppSnackbar.show(findViewById(android.R.id.content), getString(R.string.today_task_done))
                render()
            }
        })
        helper.attachToRecyclerView(swipeList)
    }

    /** 以当前现场存储状态渲染两个形态。 */
    fun render() {
        val items = RoomChecklistStore.getItems(roomId)
        val done = items.count { it.done }
        // The max is never below 1: with 0 items the bar is max 1, progress 0; with 5 items and 2
        // done it is 2 of 5.
        progress.max = items.size.coerceAtLeast(1)
        progress.progress = done

        // 分组折叠清单
        groups.removeAllViews()
        val inflater = LayoutInflater.from(this)
        // groupBy keeps categories in order of first appearance and rows in store order:
        // categories A, B, A give group A (items 1 and 3), then group B (item 2).
        items.groupBy { it.category }.forEach { (category, rows) ->
            val group = inflater.inflate(R.layout.item_room_inspect_group, groups, false)
            group.findViewById<TextView>(R.id.ig_title).text = category
            val body = group.findViewById<LinearLayout>(R.id.ig_body)
            // Each group keeps its own flag, captured by its header listener, and starts expanded.
            var expanded = true
            group.findViewById<View>(R.id.ig_header).setOnClickListener {
                expanded = !expanded
                body.visibility = if (expanded) View.VISIBLE else View.GONE
            }
            rows.forEach { row -> body.addView(buildRow(inflater, body, row)) }
            groups.addView(group)
        }

        // 左滑队列
        swipeList.adapter = object : RecyclerView.Adapter<RowVH>() {
            override fun onCreateViewHolder(parent: ViewGroup, vt: Int) =
                RowVH(inflater.inflate(R.layout.item_room_inspect_row, parent, false))
            override fun onBindViewHolder(holder: RowVH, position: Int) {
                // Stored on the holder so that onSwiped can tell which item the row shows.
                holder.item = items[position]
                bindRow(holder.itemView, items[position])
            }
            override fun getItemCount() = items.size
        }
    }

    private fun buildRow(
        inflater: LayoutInflater, parent: LinearLayout, item: RoomInspectItem
    ): View {
        val row = inflater.inflate(R.layout.item_room_inspect_row, parent, false)
        bindRow(row, item)
        return row
    }

    /** 同一行视图：点击切换完成，长按打开核对note。 */
    fun bindRow(row: View, item: RoomInspectItem) {
        row.findViewById<TextView>(R.id.ir_title).text = item.title
        row.findViewById<TextView>(R.id.ir_note).apply {
            // A blank note hides the text line instead of leaving an empty gap.
            visibility = if (item.note.isBlank()) View.GONE else View.VISIBLE
            text = item.note
        }
        // Done rows show the check at full opacity; pending rows dim it to 0.35.
        row.findViewById<View>(R.id.ir_check).alpha = if (item.done) 1f else 0.35f
        row.setOnClickListener {
            RoomChecklistStore.toggle(roomId, item.id, !item.done)
            render()
        }
        row.setOnLongClickListener {
            // Long press opens a one-field form prefilled with the current note. onSubmit saves
            // the first value, or an empty string if the list is empty, then renders again.
            BottomSheetForm()
                .configure(
                    title = getString(R.string.today_task_action_note),
                    fields = listOf(
                        BottomSheetForm.Field(
                            getString(R.string.rj_empty_note), initial = item.note
                        )
                    ),
                    onSubmit = { values ->
                        RoomChecklistStore.setNote(roomId, item.id, values.firstOrNull().orEmpty())
                        render()
                    }
                ).show(supportFragmentManager, "ri_note")
            // Returning true consumes the long press, so the click toggle does not also fire.
            true
        }
    }

    private fun completeInspection() {
        // Writes the whole list back with every item done in one save, rather than toggling each
        // item.
        val items = RoomChecklistStore.getItems(roomId).map { it.copy(done = true) }
        RoomChecklistStore.saveItems(roomId, items)
        RoomRouteStore.markDone(roomId)
        // A toast outlives this screen, which closes at once.
        Toast.makeText(this, R.string.room_inspect_done, Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * item is lateinit and is only valid after onBindViewHolder has run for this holder.
     */
    private class RowVH(v: View) : RecyclerView.ViewHolder(v) {
        lateinit var item: RoomInspectItem
    }
}
