package com.privifen.eldercaremanager.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 药品清单与每日服药打卡。
 * 打卡只记当天：存当天日期和已打卡的 "药品id|时段" 列表，日期变了就视为全部未打卡。
 * 时段取值：早晨 / 午间 / 晚间 / 睡前。
 */
object MedicineStore {

    data class MedicineItem(
        val id: String = UUID.randomUUID().toString(),
        val name: String,
        val dosage: String = "",
        val periodMorning: Boolean = false,   // 早晨
        val periodNoon: Boolean = false,      // 午间
        val periodEvening: Boolean = false,   // 晚间
        val periodNight: Boolean = false,     // 睡前
        val createdAt: Long = System.currentTimeMillis()
    )

    private const val KEY_LIST = "medicine_item_list"
    private const val KEY_CHECKIN_DATE = "medicine_checkin_date"
    private const val KEY_CHECKIN_LIST = "medicine_checkin_list"
    private val gson = Gson()

    /** In the order the medicines were added. */
    fun getMedicineList(): List<MedicineItem> {
        val json = MMKVStore.getString(KEY_LIST, "[]")
        return try {
            val type = object : TypeToken<List<MedicineItem>>() {}.type
            gson.fromJson<List<MedicineItem>>(json, type) ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    fun hasMedicines(): Boolean = getMedicineList().isNotEmpty()

    fun addMedicine(item: MedicineItem) {
        val list = getMedicineList().toMutableList()
        list.add(item)
        MMKVStore.putString(KEY_LIST, gson.toJson(list))
    }

    fun deleteMedicine(id: String) {
        val list = getMedicineList().toMutableList()
        list.removeAll { it.id == id }
        MMKVStore.putString(KEY_LIST, gson.toJson(list))
    }

    fun isPeriodChecked(id: String, period: String): Boolean = "$id|$period" in todayCheckins()

    /** Checks the period in for today, or unchecks it when already checked. */
    fun toggleCheckin(id: String, period: String) {
        val set = todayCheckins().toMutableSet()
        val key = "$id|$period"
        if (!set.remove(key)) set.add(key)
        MMKVStore.putString(KEY_CHECKIN_DATE, today())
        MMKVStore.putString(KEY_CHECKIN_LIST, gson.toJson(set.toList()))
    }

    /** Checked periods today, counting only medicines that still exist and periods they take. */
    fun getTodayCheckedCount(): Int {
        val checked = todayCheckins()
        return getMedicineList().sumOf { m -> enabledPeriods(m).count { "${m.id}|$it" in checked } }
    }

    /** Every enabled period of every medicine. */
    fun getTodayTotalCount(): Int = getMedicineList().sumOf { enabledPeriods(it).size }

    fun isTodayAllChecked(): Boolean = getTodayCheckedCount() >= getTodayTotalCount()

    private fun enabledPeriods(m: MedicineItem): List<String> = listOfNotNull(
        "早晨".takeIf { m.periodMorning },
        "午间".takeIf { m.periodNoon },
        "晚间".takeIf { m.periodEvening },
        "睡前".takeIf { m.periodNight }
    )

    private fun todayCheckins(): Set<String> {
        // Check-ins saved on an earlier date read as none.
        if (MMKVStore.getString(KEY_CHECKIN_DATE, "") != today()) return emptySet()
        val json = MMKVStore.getString(KEY_CHECKIN_LIST, "[]")
        return try {
            val type = object : TypeToken<List<String>>() {}.type
            gson.fromJson<List<String>>(json, type)?.toSet() ?: emptySet()
        } catch (e: Exception) { emptySet() }
    }

    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
}
