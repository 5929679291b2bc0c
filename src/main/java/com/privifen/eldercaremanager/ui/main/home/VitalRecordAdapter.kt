/*
 * Binds a list of vital-sign records to rows that show the formatted reading, the time it was
 * recorded, an optional note and a delete button. ListAdapter compares each submitted list through
 * DIFF and calls onBindViewHolder for changed rows; each bind reads one VitalItem and hands delete
 * taps back to the owner through onDelete.
 */
package com.privifen.eldercaremanager.ui.main.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.util.VitalsStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 体征记录列表适配器，绑定指标记录到列表项。
 */
class VitalRecordAdapter(
    private val onDelete: (VitalsStore.VitalItem) -> Unit
) : ListAdapter<VitalsStore.VitalItem, VitalRecordAdapter.VH>(DIFF) {

    companion object {
        /**
         * One formatter is shared by all rows, e.g. a record at 14:05 on 3 March renders as 03-03
         * 14:05.
         */
        private val TIME_FORMAT = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

        private val DIFF = object : DiffUtil.ItemCallback<VitalsStore.VitalItem>() {
            // Rows are matched by id, then redrawn only when equals reports that the two items
            // differ.
            override fun areItemsTheSame(oldItem: VitalsStore.VitalItem, newItem: VitalsStore.VitalItem): Boolean =
                oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: VitalsStore.VitalItem, newItem: VitalsStore.VitalItem): Boolean =
                oldItem == newItem
        }
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconContainer: FrameLayout = itemView.findViewById(R.id.item_icon_container)
        val icon: ImageView = itemView.findViewById(R.id.item_icon)
        val value: TextView = itemView.findViewById(R.id.item_value)
        val time: TextView = itemView.findViewById(R.id.item_time)
        val note: TextView = itemView.findViewById(R.id.item_note)
        val deleteBtn: ImageView = itemView.findViewById(R.id.item_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_vital_record, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        val ctx = holder.itemView.context

        // 指标类型
        when (item.type) {
            "bp" -> {
                // Null pressure parts show as --, e.g. systolic 120 with no diastolic gives 120 /
                // -- mmHg.
                holder.value.text = "${item.systolic ?: "--"} / ${item.diastolic ?: "--"} mmHg"
                holder.iconContainer.setBackgroundColor(
                    ContextCompat.getColor(ctx, R.color.badge_red)
                )
            }
            "glucose" -> {
                // Glucose is rounded to one decimal, so 5.67 shows as 5.7 mmol/L, and a null value
                // gives -- mmol/L.
                holder.value.text = "${item.glucose?.let { "%.1f".format(it) } ?: "--"} mmol/L"
                holder.iconContainer.setBackgroundColor(
                    ContextCompat.getColor(ctx, R.color.mine_icon_orange)
                )
            }
            else -> holder.value.text = "--"
        }

        // createdAt is passed to Date(Long), so it is read as milliseconds since the epoch.
        holder.time.text = TIME_FORMAT.format(Date(item.createdAt))

        // 备注
        if (item.note.isNotBlank()) {
            holder.note.visibility = View.VISIBLE
            holder.note.text = item.note
        } else {
            // Hiding must be explicit because a recycled holder may still show an earlier record's
            // note.
            holder.note.visibility = View.GONE
        }

        // The listener is replaced on every bind and captures this item, so a tap passes the
        // record the row shows now to onDelete.
        holder.deleteBtn.setOnClickListener { onDelete(item) }
    }
}
