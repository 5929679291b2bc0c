package com.privifen.eldercaremanager.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 复诊/就医预约：整张列表是一个 JSON 数组。日期统一为 yyyy-MM-dd，按设备默认时区计算天数。
 */
object AppointmentStore {

    data class AppointmentItem(
        val id: String = UUID.randomUUID().toString(),
        val date: String,            // yyyy-MM-dd
        val hospital: String = "",
        val department: String = "",
        val doctor: String = "",
        val notes: String = "",
        val createdAt: Long = System.currentTimeMillis()
    )

    private const val KEY = "appointment_item_list"
    private val gson = Gson()

    val all: List<AppointmentItem>
        get() {
            val json = MMKVStore.getString(KEY, "[]")
            return try {
                val type = object : TypeToken<List<AppointmentItem>>() {}.type
                gson.fromJson<List<AppointmentItem>>(json, type) ?: emptyList()
            } catch (e: Exception) { emptyList() }
        }

    /** Appointments dated today or later, soonest first. */
    val pending: List<AppointmentItem>
        get() {
            val today = dayFormat().format(Date())
            // Zero-padded yyyy-MM-dd text compares in date order.
            return all.filter { isValidDate(it.date) && it.date >= today }.sortedBy { it.date }
        }

    fun addAppointment(item: AppointmentItem) {
        val list = all.toMutableList()
        list.add(0, item)
        MMKVStore.putString(KEY, gson.toJson(list))
    }

    fun deleteAppointment(id: String) {
        val list = all.toMutableList()
        list.removeAll { it.id == id }
        MMKVStore.putString(KEY, gson.toJson(list))
    }

    /** Strict yyyy-MM-dd: four-two-two digits and a real calendar day (2024-02-30 is rejected). */
    fun isValidDate(date: String): Boolean {
        if (!Regex("""\d{4}-\d{2}-\d{2}""").matches(date)) return false
        return try {
            dayFormat().parse(date) != null
        } catch (e: Exception) { false }
    }

    /**
     * Whole calendar days from today to date: 0 today, 1 tomorrow, negative when past.
     * An unreadable date gives Int.MAX_VALUE.
     */
    fun daysDiff(date: String): Int {
        val target = try { dayFormat().parse(date) } catch (e: Exception) { null } ?: return Int.MAX_VALUE
        val today = dayFormat().parse(dayFormat().format(Date()))!!
        // Rounding absorbs the hour a daylight-saving change adds or removes.
        return Math.round((target.time - today.time) / 86_400_000.0).toInt()
    }

    private fun dayFormat() = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply { isLenient = false }
}
