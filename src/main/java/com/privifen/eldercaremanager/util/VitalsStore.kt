package com.privifen.eldercaremanager.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 生命体征（血压 / 血糖）记录：整张列表是一个 JSON 数组，读出时按 createdAt 最新在前。
 */
object VitalsStore {

    data class VitalItem(
        val id: String = UUID.randomUUID().toString(),
        val type: String,                // "bp" 血压 / "glucose" 血糖
        val systolic: Int? = null,       // 收缩压 mmHg
        val diastolic: Int? = null,      // 舒张压 mmHg
        val glucose: Float? = null,      // 血糖 mmol/L
        val note: String = "",
        val createdAt: Long = System.currentTimeMillis()
    )

    private const val KEY = "vital_item_list"
    private val gson = Gson()

    fun getAllVitals(): List<VitalItem> {
        val json = MMKVStore.getString(KEY, "[]")
        return try {
            val type = object : TypeToken<List<VitalItem>>() {}.type
            (gson.fromJson<List<VitalItem>>(json, type) ?: emptyList()).sortedByDescending { it.createdAt }
        } catch (e: Exception) { emptyList() }
    }

    fun addVital(item: VitalItem) {
        val list = getAllVitals().toMutableList()
        list.add(0, item)
        MMKVStore.putString(KEY, gson.toJson(list))
    }

    fun deleteVital(id: String) {
        val list = getAllVitals().toMutableList()
        list.removeAll { it.id == id }
        MMKVStore.putString(KEY, gson.toJson(list))
    }

    fun getTodayVitals(): List<VitalItem> {
        val today = dayKey(System.currentTimeMillis())
        return getAllVitals().filter { dayKey(it.createdAt) == today }
    }

    fun isAnyVitalRecordedToday(): Boolean = getTodayVitals().isNotEmpty()

    /**
     * Seven entries keyed yyyy-MM-dd in insertion order, six days ago first and today last; each
     * value is that day's latest item of the type, or null when the day has none.
     */
    fun getLast7DaysByType(type: String): Map<String, VitalItem?> {
        val byDay = getHistoryByType(type).groupBy { dayKey(it.createdAt) }
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, -6)
        val result = LinkedHashMap<String, VitalItem?>()
        repeat(7) {
            val key = dayKey(cal.timeInMillis)
            // The history is newest first, so the first item of a day is its latest.
            result[key] = byDay[key]?.firstOrNull()
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        return result
    }

    /** All items of the type, newest first. */
    fun getHistoryByType(type: String): List<VitalItem> = getAllVitals().filter { it.type == type }

    private fun dayKey(ts: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(ts))
}
