/*
 * A tab fragment that rebuilds a daily dashboard from several stores: a greeting chosen by hour, a
 * tappable mood row with a seven-day line, the task timeline with its completion ring, three room
 * inspection cells and up to five duty rows. Each render step clears its container and re-reads
 * its store, so refreshAll can run on view creation, on every resume and whenever the fragment is
 * shown again without piling up views. The ring and timeline fields are set in onViewCreated
 * before the first refreshAll. Mood and task taps write to their stores and then re-render in
 * place.
 */
package com.privifen.eldercaremanager.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.widget.PillTimeline
import com.privifen.eldercaremanager.ui.widget.RingProgressView
import com.privifen.eldercaremanager.ui.widget.SparkView
import com.privifen.eldercaremanager.ui.widget.TabFragmentShell
import com.privifen.eldercaremanager.util.DutyAssign
import com.privifen.eldercaremanager.util.HomeDutyAssignStore
import com.privifen.eldercaremanager.util.RoomChecklistStore
import com.privifen.eldercaremanager.util.TodayCareTaskStore
import com.privifen.eldercaremanager.util.TodayMoodStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 工作台：今日问候、心情、任务时间线、房间巡检与值班概览。
 */
class WorkbenchFragment : Fragment() {

    /**
     * Lateinit, so reading it before onViewCreated assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ring: RingProgressView
    private lateinit var timeline: PillTimeline

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = TabFragmentShell.inflateWrapped(
        inflater,
        container,
        R.layout.fragment_workbench,
        R.drawable.bg_tab_workbench,
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabFragmentShell.attachPromo(
            view,
            R.drawable.img_tab_promo_duty,
            R.string.tab_promo_duty_title,
            R.string.tab_promo_duty_subtitle,
        )
        // Assigned before refreshAll because refreshAll ends by calling ring.setProgress.
        ring = view.findViewById(R.id.today_task_ring)
        timeline = view.findViewById(R.id.today_pill_timeline)
        refreshAll(view)
    }

    override fun onResume() {
        super.onResume()
        // Skips the refresh when the fragment currently has no view.
        view?.let { refreshAll(it) }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Show and hide transactions do not trigger onResume, so a fragment that becomes visible
        // again refreshes here.
        if (!hidden) view?.let { refreshAll(it) }
    }

    private fun refreshAll(view: View) {
        renderGreeting(view)
        renderMood(view)
        renderTimeline()
        renderRoomPreview(view)
        renderDuties(view)
        ring.setProgress(TodayCareTaskStore.completionPercent())
    }

    private fun renderGreeting(view: View) {
        // Uses the hour in the default time zone: 11 gives morning, 12 gives afternoon, and both
        // 18 and 4 fall to evening.
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val res = when (h) {
            in 5..11 -> R.string.today_greeting_morning
            in 12..17 -> R.string.today_greeting_afternoon
            else -> R.string.today_greeting_evening
        }
        view.findViewById<TextView>(R.id.today_greeting).text = getString(res)
    }

    private fun renderMood(view: View) {
        val row = view.findViewById<LinearLayout>(R.id.today_mood_row)
        // Cleared first because each mood tap calls this method again and would otherwise append a
        // second row of labels.
        row.removeAllViews()
        val moods = listOf("平静", "愉快", "疲累", "焦虑", "低落", "亢奋")
        val current = TodayMoodStore.getTodayMood()
        // Converts 6 dp to pixels; at density 2.0 this is 12 px, giving 24 px horizontal padding,
        // 12 px vertical padding and a 12 px gap, with toInt truncating any fraction.
        val padDp = (6 * resources.displayMetrics.density).toInt()
        moods.forEach { m ->
            val tv = TextView(requireContext())
            tv.text = m
            // Only the label equal to the stored mood is highlighted; when no mood is stored, none
            // is.
            val selected = m == current
            tv.textSize = if (selected) 15f else 13f
            tv.setPadding(padDp * 2, padDp, padDp * 2, padDp)
            tv.setBackgroundResource(
                if (selected) R.drawable.bg_theme_segment_selected
                else R.drawable.bg_theme_segment_unselected,
            )
            // Toggles the stored mood, then rebuilds the whole mood section, including the spark
            // line, and updates the ring from the task store.
            tv.setOnClickListener {
                TodayMoodStore.toggle(m)
                renderMood(view)
                ring.setProgress(TodayCareTaskStore.completionPercent())
            }
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            lp.marginEnd = padDp
            row.addView(tv, lp)
        }

        // 近 7 天心情折线
        val series = SparkView.Series(
            TodayMoodStore.last7Scores(),
            current ?: "",
            ContextCompat.getColor(requireContext(), R.color.primary),
        )
        // The single series uses the last seven scores and is labelled with today's mood, or an
        // empty label when none is set.
        view.findViewById<SparkView>(R.id.today_mood_spark).setSeries(listOf(series))
    }

    /** 把今日任务渲染进 PillTimeline；点 pill 弹出任务面板，回调后刷新。 */
    private fun renderTimeline() {
        // Tasks are read from the store on every call, so the timeline reflects edits made in the
        // sheet.
        val tasks = TodayCareTaskStore.getTodayTasks()
        timeline.bindTasks(tasks) { task ->
            TodayCareTaskSheet.show(this, task) {
                // 回调后刷新时间线与进度环
                renderTimeline()
                // The sheet callback can run after the view is gone; the check then skips the ring
                // update while the timeline is still rebound.
                view?.let { ring.setProgress(TodayCareTaskStore.completionPercent()) }
            }
        }
    }

    private fun renderRoomPreview(view: View) {
        val holder = view.findViewById<LinearLayout>(R.id.today_room_preview)
        holder.removeAllViews()
        val inf = LayoutInflater.from(requireContext())
        listOf(
            Triple("living", R.string.guidelines_section_living, R.drawable.ic_tab_schedule_new),
            Triple("bedroom", R.string.guidelines_section_bedroom, R.drawable.ic_mine_vitals),
            Triple("bathroom", R.string.guidelines_section_bathroom, R.drawable.ic_task_drop),
        ).forEach { (key, titleRes, iconRes) ->
            val (done, total) = RoomChecklistStore.getProgress(key)
            // Clamped so the count never goes negative: done 5 of total 3 gives 0 and hides the
            // badge.
            val remaining = (total - done).coerceAtLeast(0)
            // Inflated against the holder without attaching, so its layout params can be replaced
            // before addView.
            val cell = inf.inflate(R.layout.item_today_room_preview, holder, false)
            // Zero width with weight 1 splits the row equally among the three cells.
            cell.layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f,
            )
            cell.findViewById<TextView>(R.id.trp_title).setText(titleRes)
            cell.findViewById<ImageView>(R.id.trp_icon).setImageResource(iconRes)
            val lastAt = RoomChecklistStore.lastInspectAt(key)
            // A timestamp of zero or less is shown as never inspected.
            val timeStr = if (lastAt > 0L) {
                SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(lastAt))
            } else {
                getString(R.string.today_room_never)
            }
            cell.findViewById<TextView>(R.id.trp_meta).text =
                getString(R.string.today_room_progress_fmt, done, total, timeStr)
            cell.findViewById<TextView>(R.id.trp_badge).apply {
                visibility = if (remaining > 0) View.VISIBLE else View.GONE
                text = remaining.toString()
            }
            // Navigation happens only when the host is MainActivity; in any other host the tap
            // does nothing.
            cell.setOnClickListener {
                (activity as? MainActivity)?.navigateToSchedule()
            }
            holder.addView(cell)
        }
    }

    private fun renderDuties(view: View) {
        val holder = view.findViewById<LinearLayout>(R.id.today_duty_list)
        holder.removeAllViews()
        // When the store is empty, one sample duty dated today is added, so this seeding repeats
        // whenever the store is emptied again.
        if (HomeDutyAssignStore.getAll().isEmpty()) {
            HomeDutyAssignStore.add(
                DutyAssign(
                    "d1",
                    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()),
                    "陪同复诊",
                    "家属",
                    System.currentTimeMillis(),
                    "待办",
                ),
            )
        }
        val inf = LayoutInflater.from(requireContext())
        // Only the first five duties in store order are shown.
        HomeDutyAssignStore.getAll().take(5).forEach { a ->
            val v = inf.inflate(R.layout.item_duty_assign_row, holder, false)
            v.findViewById<TextView>(R.id.duty_title).text = a.title
            v.findViewById<TextView>(R.id.duty_meta).text = a.assignee
            v.findViewById<TextView>(R.id.duty_status).text = a.status
            holder.addView(v)
        }
    }
}
