package com.privifen.eldercaremanager.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/**
 * 排班记录：整张列表是一个 JSON 数组，每次新增或删除都重写整张列表。
 */
object ScheduleStore {

    data class ScheduleItem(
        val id: String = UUID.randomUUID().toString(),
        val date: String,            // yyyy-MM-dd
        val shift: String,           // 白班 / 夜班 / 休息 ...
        val caregiverName: String,
        val note: String = "",
        val createdAt: Long = System.currentTimeMillis()
    )

    private const val KEY = "schedule_item_list"
    private val gson = Gson()

    val allSchedules: List<ScheduleItem>
        get() {
            val json = MMKVStore.getString(KEY, "[]")
            return try {
                val type = object : TypeToken<List<ScheduleItem>>() {}.type
                gson.fromJson<List<ScheduleItem>>(json, type) ?: emptyList()
            } catch (e: Exception) { emptyList() }
        }

    fun addSchedule(item: ScheduleItem) {
        val list = allSchedules.toMutableList()
        // Newest first.
        list.add(0, item)
        MMKVStore.putString(KEY, gson.toJson(list))
    }

    fun deleteSchedule(id: String) {
        val list = allSchedules.toMutableList()
        list.removeAll { it.id == id }
        MMKVStore.putString(KEY, gson.toJson(list))
    }
}
