/*
 * Keeps daily care observations as one JSON array string under a single MMKV key, decoding the
 * whole list with Gson on every read and re-encoding it on every write. add and delete each load
 * the full list, change it in memory and save it back. Records are kept newest first, so the today
 * lookups see the latest entry for the current local date first.
 */
package com.privifen.eldercaremanager.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object ObservationStore {

    data class Observation(
        val id: String = UUID.randomUUID().toString(),
        val mood: String,
        val appetite: String,
        val activity: String,
        val note: String = "",
        val focusTags: List<String> = emptyList(),  // 本次重点关注的方面
        val sleepQuality: String = "",       // 睡眠质量
        val painLevel: Int = -1,             // 疼痛程度，-1=未填写
        val consciousness: String = "",      // 意识状态
        val excretion: String = "",          // 排便情况
        val skinNote: String = "",           // 皮肤情况
        val createdAt: Long = System.currentTimeMillis()
    )

    private const val KEY_OBSERVATION_LIST = "observation_record_list"

    fun getAll(): List<Observation> {
        // The "[]" default makes a fresh install decode to an empty list.
        val json = MMKVStore.getString(KEY_OBSERVATION_LIST, "[]")
        return try {
            val type = object : TypeToken<List<Observation>>() {}.type
            // A null decode or any parse error also yields an empty list, so unreadable stored
            // data reads as no records and the next add replaces it.
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveList(list: List<Observation>) {
        MMKVStore.putString(KEY_OBSERVATION_LIST, Gson().toJson(list))
    }

    fun add(observation: Observation) {
        val list = getAll().toMutableList()
        // Inserting at index 0 keeps the list newest first, which todayObservation depends on.
        list.add(0, observation)  // 新记录排在前面
        saveList(list)
    }

    fun delete(id: String) {
        val list = getAll().toMutableList()
        // Every entry with a matching id is removed; an unknown id leaves the list unchanged but
        // still rewrites it.
        list.removeAll { it.id == id }
        saveList(list)
    }

    fun getCount(): Int = getAll().size

    /**
     * 判断今天是否已经记录过观察事项
     */
    fun isRecordedToday(): Boolean {
        val todayDateString = getTodayDateString()
        // Compares yyyy-MM-dd strings in the device time zone, so a record made at 23:30 yesterday
        // does not count.
        return getAll().any { getDateOnlyString(it.createdAt) == todayDateString }
    }

    /**
     * 获取今天的观察记录（如果存在）
     */
    fun todayObservation(): Observation? {
        val todayDateString = getTodayDateString()
        // On the newest-first list this returns the most recently added record from today.
        return getAll().firstOrNull { getDateOnlyString(it.createdAt) == todayDateString }
    }

    private fun getDateString(timestamp: Long): String {
        // A new formatter is built on each call, so no formatter is shared between callers.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    private fun getDateOnlyString(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    private fun getTodayDateString(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.format(Date())
    }

    /**
     * Public form of the minute-precision format, using the device locale and time zone.
     */
    fun getDateStringOf(timestamp: Long): String = getDateString(timestamp)
}
