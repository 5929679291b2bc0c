/*
 * Keeps one list of care tasks per calendar day, stored as a JSON map from "yyyy-MM-dd" to task
 * list in MMKVStore. getTodayTasks seeds and saves the five default tasks the first time a day is
 * read. markDone, delay, transfer and setNote look a task up by id and hand a copy to update,
 * which rewrites today's entry. Every call reloads the map from storage, and entries for earlier
 * days are kept.
 */
package com.privifen.eldercaremanager.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TodayCareTaskStore {
    private const val KEY = "today_care_tasks"
    private val gson = Gson()
    private val slots = listOf("07:00", "09:00", "12:00", "15:00", "20:00")

    fun getTodayTasks(): List<TodayCareTask> {
        val all = loadMap()
        val today = todayKey()
        // A missing day gets the defaults written right away, so later reads return the same ids
        // t1 to t5.
        return all[today] ?: defaultTasks().also { saveForDay(today, it) }
    }

    fun completionPercent(): Int {
        val list = getTodayTasks()
        if (list.isEmpty()) return 0
        // Integer division rounds down: 2 of 5 done gives 200 / 5 = 40, and 1 of 3 gives 33.
        return list.count { it.done } * 100 / list.size
    }

    fun update(task: TodayCareTask) {
        val map = loadMap().toMutableMap()
        val list = getTodayTasks().toMutableList()
        val idx = list.indexOfFirst { it.id == task.id }
        // An unknown id leaves the list unchanged, but the list is still saved.
        if (idx >= 0) list[idx] = task
        map[todayKey()] = list
        MMKVStore.putString(KEY, gson.toJson(map))
    }

    /**
     * An unknown id makes these return null without writing anything.
     */
    fun markDone(id: String) = getTodayTasks().firstOrNull { it.id == id }?.let { update(it.copy(done = true)) }

    fun delay(id: String, minutes: Int) = getTodayTasks().firstOrNull { it.id == id }?.let {
        update(it.copy(delayedMinutes = it.delayedMinutes + minutes))
    }

    fun transfer(id: String, assignee: String) = getTodayTasks().firstOrNull { it.id == id }?.let {
        update(it.copy(assignee = assignee))
    }

    fun setNote(id: String, note: String) = getTodayTasks().firstOrNull { it.id == id }?.let {
        update(it.copy(note = note))
    }

    private fun defaultTasks() = listOf(
        TodayCareTask("t1", "07:00", "晨间饮水与服药", assignee = "主照护"),
        TodayCareTask("t2", "09:00", "客厅安全巡检", assignee = "主照护"),
        TodayCareTask("t3", "12:00", "午餐与血压记录", assignee = "主照护"),
        TodayCareTask("t4", "15:00", "午后休息监护", assignee = "家属"),
        TodayCareTask("t5", "20:00", "晚间照护日记", assignee = "主照护")
    )

    private fun todayKey() = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    private fun loadMap(): Map<String, List<TodayCareTask>> {
        val str = MMKVStore.getString(KEY, "{}")
        return try {
            val type = object : TypeToken<Map<String, List<TodayCareTask>>>() {}.type
            gson.fromJson(str, type) ?: emptyMap()
        } catch (_: Exception) { emptyMap() }
    }

    private fun saveForDay(day: String, list: List<TodayCareTask>) {
        val map = loadMap().toMutableMap()
        map[day] = list
        MMKVStore.putString(KEY, gson.toJson(map))
    }
}
