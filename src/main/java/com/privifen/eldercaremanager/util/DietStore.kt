package com.privifen.eldercaremanager.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 饮食、疼痛、睡眠三类记录：每类一个 JSON 数组，新记录排在前面。
 */
object DietStore {

    data class DietRecord(
        val id: String = UUID.randomUUID().toString(),
        val mealType: String,        // 早餐 / 午餐 / 晚餐 / 加餐
        val appetite: String,
        val content: String,
        val createdAt: Long = System.currentTimeMillis()
    )

    data class PainRecord(
        val id: String = UUID.randomUUID().toString(),
        val level: Int,
        val part: String,
        val createdAt: Long = System.currentTimeMillis()
    )

    data class SleepRecord(
        val id: String = UUID.randomUUID().toString(),
        val quality: String,
        val hours: Float,
        val createdAt: Long = System.currentTimeMillis()
    )

    /** One row of the merged history. */
    data class RecentRecord(
        val title: String,
        val subtitle: String,
        val createdAt: Long
    )

    private const val KEY_DIET = "diet_record_list"
    private const val KEY_PAIN = "pain_record_list"
    private const val KEY_SLEEP = "sleep_record_list"
    private val gson = Gson()

    val allDietRecords: List<DietRecord>
        get() = read(KEY_DIET, object : TypeToken<List<DietRecord>>() {})

    val allPainRecords: List<PainRecord>
        get() = read(KEY_PAIN, object : TypeToken<List<PainRecord>>() {})

    val allSleepRecords: List<SleepRecord>
        get() = read(KEY_SLEEP, object : TypeToken<List<SleepRecord>>() {})

    fun addDietRecord(record: DietRecord) {
        MMKVStore.putString(KEY_DIET, gson.toJson(listOf(record) + allDietRecords))
    }

    fun addPainRecord(record: PainRecord) {
        MMKVStore.putString(KEY_PAIN, gson.toJson(listOf(record) + allPainRecords))
    }

    fun addSleepRecord(record: SleepRecord) {
        MMKVStore.putString(KEY_SLEEP, gson.toJson(listOf(record) + allSleepRecords))
    }

    /**
     * True when any diet record was made today: the record tab's diet step. Pain and sleep do not
     * count (saving them leaves the tab's counter as it is).
     */
    fun isAnyRecordedToday(): Boolean {
        val today = dayKey(System.currentTimeMillis())
        return allDietRecords.any { dayKey(it.createdAt) == today }
    }

    /** All three kinds merged, newest first, at most limit rows. */
    fun getRecentRecords(limit: Int): List<RecentRecord> {
        val rows = allDietRecords.map {
            RecentRecord(it.mealType, "食欲${it.appetite}" + if (it.content.isNotBlank()) "，${it.content}" else "", it.createdAt)
        } + allPainRecords.map {
            RecentRecord("疼痛（${it.part}）", "程度 ${it.level}", it.createdAt)
        } + allSleepRecords.map {
            RecentRecord("睡眠", "${it.quality}，${String.format(Locale.getDefault(), "%.1f", it.hours)} 小时", it.createdAt)
        }
        return rows.sortedByDescending { it.createdAt }.take(limit)
    }

    private fun <T> read(key: String, token: TypeToken<List<T>>): List<T> {
        val json = MMKVStore.getString(key, "[]")
        return try {
            gson.fromJson<List<T>>(json, token.type) ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    private fun dayKey(ts: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(ts))
}
